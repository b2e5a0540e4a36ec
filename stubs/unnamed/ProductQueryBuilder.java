/*
 * Stand-in for Play Billing's QueryProductDetailsParams.Builder.
 */
package unnamed;

import java.util.List;

/**
 * Unlike Play Billing's builder, this stub has no setProductList or build method; callers assign
 * products directly.
 */
public final class ProductQueryBuilder {
    public final byte kind;
    public List products;

    public ProductQueryBuilder(byte kind) {
        this.kind = kind;
    }
}
