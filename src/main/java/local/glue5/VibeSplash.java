/*
 * Paints the splash: optional center-cropped background art under a gradient, then a logo, a
 * title, a status caption and a rounded progress bar, all sized from one scale factor. A redraw is
 * requested every frame, which drives the indeterminate animation. update() replaces the caption
 * and progress, and dismiss() fades the view out before removing it from its parent.
 */
package local.glue5;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

public final class VibeSplash extends View {
    private final Bitmap art;
    private final Bitmap logo;
    private final Typeface title = Typeface.create("sans-serif-condensed",
        Typeface.BOLD_ITALIC);
    private final Typeface caption = Typeface.create("sans-serif-medium",
        Typeface.NORMAL);
    private final Paint paint = new Paint(
        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Compact mode draws a smaller logo and title and never loads background art.
     */
    private final boolean compact;
    private final long began = SystemClock.uptimeMillis();
    private String status;
    /**
     * Negative means indeterminate; values above 1 draw as a full bar.
     */
    private float progress = -1f;

    public VibeSplash(Activity activity,
        boolean compact, String status) {
        super(activity);
        this.compact = compact;
        this.status = status;
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.vibe_logo);
        Bitmap image = null;
        // Only the full layout decodes the city.webp asset, so art is null in compact mode or when
        // decoding fails.
        if (!compact)
            try (InputStream stream = activity.getAssets().open("city.webp")) {
                image = BitmapFactory.decodeStream(stream);
            }
            // Without the background art the plain backdrop is drawn.
            catch (Exception ignored) {}
        art = image;
        // Clickable, so touches are consumed here instead of reaching views beneath.
        setClickable(true);
        setContentDescription(status);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static void removeFromParent(VibeSplash splash) {
        splash.removeSelf();
    }

    private void removeSelf() {
        if (getParent() instanceof ViewGroup parent)
            parent.removeView(this);
    }

    public void dismiss() {
        if (getParent() == null) return;
        // A 160 ms fade to transparent, after which removeSelf detaches the view.
        animate().alpha(0f).setDuration(160)
            .withEndAction(this::removeSelf).start();
    }

    public void update(String status, float progress) {
        // Nothing is invalidated here; the frame already scheduled by onDraw shows the new values.
        if (!status.equals(this.status)) {
            this.status = status;
            setContentDescription(status);
        }
        this.progress = progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        // Design units are 900 by 500, and the smaller ratio keeps everything inside the view.
        // Example: an 1800 by 500 view gives min(2, 1) = 1.
        float scale = Math.min(width / 900f, height / 500f);
        float time = (SystemClock.uptimeMillis() - began) / 1000f;
        canvas.drawColor(0xFF101812);
        paint.setShader(null);
        paint.setColor(0xFFFFFFFF);
        if (art != null) {
            // Center-crop: the larger ratio covers the view. Example: 1000 by 500 art in a 900 by
            // 500 view gives factor 1 and is drawn from x = -50 to 950.
            float factor = Math.max(width / art.getWidth(),
                height / art.getHeight());
            float imageWidth = art.getWidth() * factor;
            float imageHeight = art.getHeight() * factor;
            canvas.drawBitmap(art, null, new RectF(
                (width - imageWidth) / 2f,
                (height - imageHeight) / 2f,
                (width + imageWidth) / 2f,
                (height + imageHeight) / 2f), paint);
            paint.setShader(new LinearGradient(
                0, 0, width, height, 0xCF091810, 0xB5101910,
                Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            // The shader is cleared so the logo and text draw in flat colors.
            paint.setShader(null);
        }
        float logoSize = scale * (compact ? 70f : 81f);
        float centerX = width * .5f;
        // The logo's bottom edge sits at 46% of the height, and every element below it is offset
        // from it in scaled units.
        float bottom = height * .46f;
        canvas.drawBitmap(logo, null, new RectF(
            centerX - logoSize / 2f, bottom - logoSize,
            centerX + logoSize / 2f, bottom), paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(title);
        paint.setColor(0xFFC5F749);
        paint.setTextSize(scale * (compact ? 36f : 48f));
        canvas.drawText("GTA VIBE", centerX, bottom + 47f * scale, paint);
        paint.setTypeface(caption);
        paint.setTextSize(14f * scale);
        paint.setColor(0xFFEEF4E7);
        canvas.drawText(status, centerX, bottom + 78f * scale, paint);
        float barWidth = scale * 235f;
        float barLeft = centerX - barWidth / 2f;
        float barTop = bottom + 93f * scale;
        float barRadius = 2f * scale;
        paint.setColor(0xFF354A3B);
        canvas.drawRoundRect(barLeft, barTop,
            barLeft + barWidth, barTop + 2f * barRadius,
            barRadius, barRadius, paint);
        paint.setColor(0xFFC5F749);
        // The fill is barWidth times progress, capped at 1: progress 0.25 at scale 1 fills 58.75
        // of 235.
        if (progress >= 0)
            canvas.drawRoundRect(barLeft, barTop,
                barLeft + barWidth * Math.min(1, progress),
                barTop + 2f * barRadius, barRadius, barRadius, paint);
        else {
            // The segment is 30% of the bar, and its left edge swings from 0 to 70% of the bar and
            // back as 0.5 - 0.5·cos(4t) goes from 0 to 1 and back, once every π/2 s (about 1.57
            // s).
            float travel = .7f * barWidth * (float)(0.5
                - .5 * Math.cos(time * 4));
            canvas.drawRoundRect(barLeft + travel, barTop,
                barLeft + travel + .3f * barWidth,
                barTop + 2f * barRadius, barRadius, barRadius, paint);
        }
        postInvalidateOnAnimation();
    }
}
