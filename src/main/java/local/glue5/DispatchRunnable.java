/*
 * Runs a deferred call picked by kind and casts target to match: 0 initialises mobile ads on a
 * VibeBanner, 1 requests its banner, and any other value finishes a billing disconnect.
 */
package local.glue5;

public final class DispatchRunnable implements Runnable {
    public final byte kind;
    public final Object target;

    public DispatchRunnable(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> VibeBanner.initMobileAds((VibeBanner)target);
            case 1 -> VibeBanner.requestBanner((VibeBanner)target);
            default -> VibeBilling$1.finishDisconnect((VibeBilling$1)target);
        }
    }
}
