/*
 * Stand-in for the Mobile Ads AdFormat.
 */
package unnamed;

public enum AdType {
    INTERSTITIAL,
    REWARDED,
    APP_OPEN_AD
}
