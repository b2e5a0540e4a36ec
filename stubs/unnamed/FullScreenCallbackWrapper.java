/*
 * Stand-in for the Mobile Ads full-screen callback wrapper handed to the remote ad.
 */
package unnamed;

public final class FullScreenCallbackWrapper {
    final FullScreenContentCallback callback;

    public FullScreenCallbackWrapper(FullScreenContentCallback callback) {
        this.callback = callback;
    }
}
