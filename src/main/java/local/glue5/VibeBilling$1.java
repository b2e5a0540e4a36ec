/*
 * Receives connection events from the billing client and reposts each one to the UI thread through
 * VibeBilling.postToUi. On the UI thread the connecting flag is cleared first, so refresh() can
 * run again. A setup with response code 0 starts the owned-subscriptions query, while a nonzero
 * code or a disconnect sets status to unavailable and runs the ownership callback.
 */
package local.glue5;

import unnamed.BillingStatus;
import unnamed.SetupListener;

class VibeBilling$1 implements SetupListener {
    final VibeBilling billing;

    public VibeBilling$1(VibeBilling billing) {
        this.billing = billing;
    }

    public static void finishSetup(VibeBilling$1 listener, BillingStatus set) {
        listener.runSetupFinished(set);
    }

    public static void finishDisconnect(VibeBilling$1 listener) {
        listener.runServiceDisconnected();
    }

    private void runServiceDisconnected() {
        VibeBilling.clearConnecting(billing);
        billing.status = "unavailable";
        VibeBilling.ownershipCallback(billing).run();
    }

    private void runSetupFinished(BillingStatus set) {
        VibeBilling.clearConnecting(billing);
        if (set.responseCode == 0) {
            VibeBilling.startQuery(billing);
            return;
        }
        billing.status = "unavailable";
        VibeBilling.ownershipCallback(billing).run();
    }

    @Override
    public void onBillingSetupFinished(BillingStatus set) {
        VibeBilling.postToUi(billing, new UiTask(this, set, (byte)1));
    }

    @Override
    public void onBillingServiceDisconnected() {
        VibeBilling.postToUi(billing, new DispatchRunnable(this, (byte)2));
    }
}
