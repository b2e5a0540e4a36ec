/*
 * Stand-in for Play Billing's QueryProductDetailsParams.Product.
 */
package unnamed;

public final class ProductEntry {
    public final String productType;

    public ProductEntry(ParamsBuilder params) {
        productType = params.value;
    }
}
