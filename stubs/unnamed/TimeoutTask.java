/*
 * Stand-in for Play Billing's timeout actions; kind 14 answers a subscription query that ran out of time.
 */
package unnamed;

import local.glue5.BillingListener;

public final class TimeoutTask implements Runnable {
    public final byte kind;
    final StandardBillingClient client;
    final BillingListener listener;

    public TimeoutTask(StandardBillingClient client, BillingListener listener, byte kind) {
        this.kind = kind;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        client.logFailure(24, 9, BillingResults.serviceTimeout);
        listener.onSubscriptionsQueried(BillingResults.serviceTimeout, ImmutableArrayList.EMPTY);
    }
}
