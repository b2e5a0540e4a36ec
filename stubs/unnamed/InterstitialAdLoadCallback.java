/*
 * Stand-in for the Mobile Ads InterstitialAdLoadCallback.
 */
package unnamed;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(AdLoadError error) {
    }
}
