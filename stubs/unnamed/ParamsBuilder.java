/*
 * Stand-in for Play Billing's parameter builders: kind 2 holds a purchase token to acknowledge, kind 3 a product type to query.
 */
package unnamed;

public final class ParamsBuilder {
    public final byte kind;
    public String value;

    public ParamsBuilder(byte kind) {
        this.kind = kind;
    }
}
