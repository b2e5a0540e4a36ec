/*
 * Bundles a billing result with its payload so VibeBilling can post it to the UI thread and apply
 * it there.
 */
package local.glue5;

import java.util.List;

import unnamed.BillingStatus;
import unnamed.ProductList;

public final class BillingTask implements Runnable {
    public final byte kind;
    public final VibeBilling billing;
    public final BillingStatus details;
    public final Object payload;

    public BillingTask(VibeBilling billing, BillingStatus details, Object payload, byte kind) {
        this.kind = kind;
        this.billing = billing;
        this.details = details;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Kind 0 carries a ProductList for applyProductDetails; any other kind carries a purchase
        // list for applyPurchaseUpdate.
        switch (kind) {
            case 0 -> {
                VibeBilling.applyProductDetails(billing, details, (ProductList)payload);
            }
            default -> {
                VibeBilling.applyPurchaseUpdate(billing, details, (List)payload);
            }
        }
    }
}
