/*
 * Stand-in for the Mobile Ads AdView: a View that shows a plain placeholder banner once loaded.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class BannerView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BannerSize size;
    private String adUnitId;
    private AdEventListener listener;
    private boolean loaded;
    private boolean paused;
    private boolean released;

    public BannerView(Activity activity) {
        super(activity);
    }

    /**
     * This can be set again here, while the SDK's AdView throws IllegalStateException on a second
     * setAdSize.
     */
    public void setAdSize(BannerSize size) {
        this.size = size;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored, and there is no check that size and ad unit ID are set, which the
     * SDK's loadAd requires.
     */
    public void loadRequest(BannerRequest request) {
        handler.post(() -> {
            if (released || listener == null) return;
            if (AdsSettingManager.noFill) {
                listener.onAdFailedToLoad(AdLoadError.noFill());
                return;
            }
            loaded = true;
            invalidate();
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void release() {
        released = true;
        loaded = false;
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) return;
        paint.setColor(0xFFE8EAED);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xFF202124);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() * 0.4f);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.65f, paint);
    }
}
