/*
 * Stand-in for the Mobile Ads FullScreenContentCallback.
 */
package unnamed;

public abstract class ci {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(z0 error) {
    }
}
