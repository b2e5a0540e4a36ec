/*
 * Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams.Builder.
 */
package unnamed;

public final class ProductParamsBuilder {
    public final byte kind;
    public Object productDetails;
    public String offerToken;

    public ProductParamsBuilder(byte kind, boolean unused) {
        this.kind = kind;
    }
}
