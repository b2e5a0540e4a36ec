/*
 * Stand-in for Play Billing's BillingResult.Builder.
 */
package unnamed;

public final class BillingOutcomeBuilder {
    public int responseCode;
    public String debugMessage = "";

    public BillingStatus build() {
        return new BillingStatus(responseCode, debugMessage);
    }
}
