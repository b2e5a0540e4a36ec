/*
 * Stand-in for the Mobile Ads InterstitialAdLoadCallback.
 */
package unnamed;

public abstract class fm {
    public void onAdLoaded(em ad) {
    }

    public void onAdFailedToLoad(AdLoadError error) {
    }
}
