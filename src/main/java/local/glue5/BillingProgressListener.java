/*
 * Stateless callback: progress reports go to EnginePack.ignoreProgress, and acknowledgement
 * results are handed statically to VibeBilling.finishAcknowledge.
 */
package local.glue5;

import unnamed.BillingStatus;

public final class BillingProgressListener implements EnginePack.Progress {
    public BillingProgressListener() {}

    @Override
    public void set(String state, long current, long total) {
        EnginePack.ignoreProgress(state, current, total);
    }

    public static void acknowledge(BillingStatus set) {
        VibeBilling.finishAcknowledge(set);
    }
}
