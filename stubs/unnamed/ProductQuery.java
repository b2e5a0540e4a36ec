/*
 * Stand-in for Play Billing's QueryProductDetailsParams.
 */
package unnamed;

import java.util.List;

public final class ProductQuery {
    public final List products;

    /**
     * Nothing rejects an empty product list or mixed product types, as Play Billing's builder
     * does.
     */
    public ProductQuery(ProductQueryBuilder builder) {
        products = builder.products;
    }
}
