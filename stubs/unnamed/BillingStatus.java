/*
 * Stand-in for Play Billing's BillingResult: a response code and its debug message.
 */
package unnamed;

public final class BillingStatus {
    public final int responseCode;
    public final String debugMessage;

    public BillingStatus(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public static BillingOutcomeBuilder newBuilder() {
        return new BillingOutcomeBuilder();
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
