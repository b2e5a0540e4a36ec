/*
 * Stand-in for the Mobile Ads FullScreenContentCallback.
 */
package unnamed;

/**
 * Has no onAdImpression or onAdClicked hooks, unlike the SDK's FullScreenContentCallback.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
