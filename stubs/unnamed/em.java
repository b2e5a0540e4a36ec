/*
 * Stand-in for the Mobile Ads InterstitialAd: a() loads one, b() shows it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class em {
    public static void a(Context context, String adUnitId, BannerRequest request, fm callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdsSettingManager.noFill) callback.onAdFailedToLoad(AdLoadError.noFill());
            else callback.onAdLoaded(new pb1(adUnitId));
        });
    }

    public abstract void b(Activity activity);
}
