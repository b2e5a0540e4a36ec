/*
 * Stand-in for Play Billing's product details query result.
 */
package unnamed;

import java.util.List;

public final class ProductList {
    public final List products;

    public ProductList(List products) {
        this.products = products;
    }
}
