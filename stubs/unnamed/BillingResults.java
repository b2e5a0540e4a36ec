/*
 * Stand-in for Play Billing's shared BillingResult constants.
 */
package unnamed;

public final class BillingResults {
    public static final BillingStatus ok = create(0, "");
    public static final BillingStatus serviceTimeout = create(-3, "Timeout communicating with service.");
    public static final BillingStatus serviceDisconnected = create(-1, "Service connection is disconnected.");
    public static final BillingStatus notSupported = create(-2, "Client does not support extra params.");
    public static final BillingStatus emptyPurchaseToken = create(5, "Invalid purchase token.");
    public static final BillingStatus invalidProductType = create(5, "Invalid product type.");
    public static final BillingStatus internalError = create(6, "An internal error occurred.");

    private BillingResults() {}

    public static BillingStatus create(int responseCode, String debugMessage) {
        return new BillingStatus(responseCode, debugMessage);
    }
}
