/*
 * Stand-in for Play Billing's argument checks: each throws IllegalArgumentException.
 */
package unnamed;

public final class BillingChecks {
    private BillingChecks() {}

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failRequired(String message) {
        fail(message);
    }
}
