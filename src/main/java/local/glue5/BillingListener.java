/*
 * Forwards callbacks to the owner it was built with, casting it on each call. Progress reports go
 * to GameFiles.reportProgress, while purchase updates, queried subscriptions and product details
 * go to the static deliver methods of VibeBilling. An owner of the wrong type for a callback
 * causes a ClassCastException.
 */
package local.glue5;

import java.io.InterruptedIOException;
import java.util.List;

import unnamed.BillingStatus;
import unnamed.ProductList;

public final class BillingListener implements EnginePack.Progress {
    public final Object owner;

    public BillingListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public void set(String state, long current, long total) throws InterruptedIOException {
        GameFiles.reportProgress((GameFiles)owner, state, current, total);
    }

    public void onPurchasesUpdated(BillingStatus set, List list) {
        VibeBilling.deliverPurchaseUpdate((VibeBilling)owner, set, list);
    }

    public void onSubscriptionsQueried(BillingStatus set, List list) {
        VibeBilling.deliverSubscriptionPurchases((VibeBilling)owner, set, list);
    }

    public void onProductDetails(BillingStatus set, ProductList result) {
        VibeBilling.deliverProductDetails((VibeBilling)owner, set, result);
    }
}
