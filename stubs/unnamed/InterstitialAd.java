/*
 * Stand-in for the Mobile Ads InterstitialAd: load() loads one, show() shows it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, BannerRequest request, InterstitialAdLoadCallback callback) {
        // No main-thread or null-argument checks are made here, unlike the SDK's
        // InterstitialAd.load.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdsSettingManager.noFill) callback.onAdFailedToLoad(AdLoadError.noFill());
            else callback.onAdLoaded(new InterstitialAdImpl(adUnitId));
        });
    }

    public abstract void show(Activity activity);
}
