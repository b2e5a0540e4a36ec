/*
 * Stand-in for Play Billing's BillingClient: the calls VibeBilling makes.
 */
package unnamed;

import android.app.Activity;

import local.glue5.BillingListener;
import local.glue5.BillingProgressListener;

public abstract class BillingClientBase {
    public abstract void startConnection(SetupListener listener);

    public abstract BillingStatus launchFlow(Activity activity, FlowParams params);

    public abstract void endConnection();

    public abstract void acknowledge(ParamsBuilder params, BillingProgressListener callback);

    public abstract void queryProducts(ProductQuery query, BillingListener listener);
}
