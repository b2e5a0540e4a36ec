/*
 * Stand-in for Play Billing's alternative-billing client; it behaves as the standard one.
 */
package unnamed;

import android.app.Activity;

import local.glue5.BillingListener;

public final class AlternateBillingClient extends StandardBillingClient {
    public AlternateBillingClient(BillingOptions options, Activity activity, BillingListener listener, ClientBuilder builder) {
        super(options, activity, listener, builder);
    }

    public AlternateBillingClient(BillingOptions options, Activity activity, ClientBuilder builder) {
        super(options, activity, builder);
    }
}
