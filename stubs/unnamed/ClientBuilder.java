/*
 * Stand-in for Play Billing's BillingClient.Builder.
 */
package unnamed;

import android.app.Activity;

import local.glue5.BillingListener;

public final class ClientBuilder {
    public final Activity activity;
    public BillingListener listener;
    public BillingOptions pendingOptions;
    public boolean enabled;

    public ClientBuilder(Activity activity) {
        this.activity = activity;
    }

    /** Alternative billing is never enabled on this builder. */
    public boolean alternateClient() {
        return false;
    }
}
