/*
 * Stand-in for Play Billing's option holders; kind 21 is pending purchases, kind 15 flow options.
 */
package unnamed;

public final class BillingOptions {
    public final byte kind;

    public BillingOptions(byte kind) {
        this.kind = kind;
    }
}
