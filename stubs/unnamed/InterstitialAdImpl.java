/*
 * Stand-in for the Mobile Ads interstitial implementation: show() shows a full-screen placeholder that reports shown, and dismissed once closed.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public final class InterstitialAdImpl extends InterstitialAd {
    public final String adUnitId;
    public final RemoteInterstitial remote = new RemoteInterstitial();
    private boolean shown;

    InterstitialAdImpl(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public void show(Activity activity) {
        FullScreenContentCallback callback = remote.callback;
        if (shown || activity.isFinishing() || activity.isDestroyed()) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad can not be shown."));
            return;
        }
        shown = true;
        // An in-app Dialog stands in for the SDK's own ad activity, and a tap only closes it, with
        // no click or impression callback.
        Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setTextColor(0xFF202124);
        placeholder.setBackgroundColor(0xFFE8EAED);
        placeholder.setGravity(android.view.Gravity.CENTER);
        placeholder.setOnClickListener(view -> screen.dismiss());
        screen.setContentView(placeholder);
        screen.setOnDismissListener(dialog -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        screen.show();
        if (callback != null) callback.onAdShowedFullScreenContent();
    }
}
