/*
 * Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams.
 */
package unnamed;

public final class ProductParams {
    public final ProductInfo productDetails;
    public final String offerToken;

    /**
     * Nothing checks that product details were set, which Play Billing's builder requires.
     */
    public ProductParams(ProductParamsBuilder builder) {
        productDetails = (ProductInfo) builder.productDetails;
        offerToken = builder.offerToken;
    }
}
