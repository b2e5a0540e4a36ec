/*
 * Stand-in for the Mobile Ads interstitial implementation: b() shows a full-screen placeholder that reports shown, and dismissed once closed.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public final class pb1 extends em {
    public final String adUnitId;
    public final ze1 b = new ze1();
    private boolean shown;

    pb1(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public void b(Activity activity) {
        ci callback = b.callback;
        if (shown || activity.isFinishing() || activity.isDestroyed()) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new z0(1, "The ad can not be shown."));
            return;
        }
        shown = true;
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
