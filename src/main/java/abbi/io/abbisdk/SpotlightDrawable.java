/*
 * Paints a full-screen dimming overlay with a transparent hole around a highlighted view. Each
 * draw clears an off-screen ARGB bitmap sized to the spotlight's screen dimensions and fills it
 * with the overlay colour. SpotlightHighlight then punches its shape out with a CLEAR-mode paint,
 * and the bitmap is copied onto the target canvas. The view is held weakly, and refresh and
 * updateSpotlightRect redraw only while both the activity and that view are still present.
 * Options, when given, supply the overlay colour, opacity and spotlight radii.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class SpotlightDrawable extends Drawable {
    public Bitmap bitmap;
    public Canvas canvas;
    /**
     * PorterDuff CLEAR sets the covered bitmap pixels to fully transparent, which makes the
     * spotlight shape see-through; anti-aliasing smooths its edge.
     */
    public final Paint clearPaint;
    public SpotlightHighlight spotlight;
    public WeakReference<View> anchorView;
    public PromotionConfig options;

    public SpotlightDrawable(SpotlightHighlight spotlight, PromotionConfig options) {
        this.spotlight = spotlight;
        this.anchorView = new WeakReference<>(spotlight.getView());
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.options = options;
        // Radii in options are in dp and are converted to pixels on the spotlight itself; a null
        // radius in options is copied through as null.
        if (options != null) {
            spotlight.radiusX = options.spotlightRadiusX != null ? WindowViewUtils.dpToPx(options.spotlightRadiusX) : null;
            spotlight.radiusY = options.spotlightRadiusY != null ? WindowViewUtils.dpToPx(options.spotlightRadiusY) : null;
        }
    }

    @Override
    public void draw(Canvas c) {
        try {
            // The bitmap is allocated on the first draw. A later call with a null canvas recycles
            // and reallocates it at the current screen size, without drawing it anywhere.
            if (bitmap == null || c == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (spotlight != null) {
                    bitmap = Bitmap.createBitmap(spotlight.screenWidth, spotlight.screenHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                }
            }
            if (canvas != null) {
                // The bitmap is wiped to transparent before each repaint, so the previous hole
                // does not linger when the spotlight moves.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int blackwallColor = ThemeConstants.colorOverlay;
                // For example, backgroundColor "#000000" with backgroundOpacity "0.7" passes black
                // and 0.7 to withAlpha. A bad colour or a null opacity falls back to the default
                // overlay.
                if (options != null && options.backgroundColor != null) {
                    try {
                        blackwallColor = Color.parseColor(options.backgroundColor);
                        blackwallColor = WindowViewUtils.withAlpha(blackwallColor,
                                Float.parseFloat(options.backgroundOpacity));
                    } catch (Exception ignore) {
                        blackwallColor = ThemeConstants.colorOverlay;
                    }
                }
                canvas.drawColor(blackwallColor);
                if (spotlight != null) {
                    spotlight.draw(canvas, clearPaint);
                }
            }
            if (c != null && bitmap != null) {
                c.drawBitmap(bitmap, 0, 0, null);
            }
        } catch (Exception exception) {
            SynoTorLog.error("Draw spotlight error: %s", exception.getMessage());
        }
    }

    /**
     * Alpha and colour filters are ignored; the overlay's transparency comes only from the options
     * or the default overlay colour.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Reported as translucent because the result mixes a partly transparent overlay with a fully
     * clear hole.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void refresh() {
        // Skips invalidation once the activity or the weakly held anchor view is gone, so no
        // redraw is requested for a dismissed screen.
        if (spotlight == null || spotlight.getActivity() == null || anchorView.get() == null) {
            return;
        }
        try {
            invalidateSelf();
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    public void updateSpotlightRect(RectF rectF) {
        if (spotlight == null || spotlight.getActivity() == null || rectF == null || anchorView.get() == null) {
            return;
        }
        // Replaces the spotlight with one built for the new rect on the same activity and anchor
        // view. The existing bitmap is reused, so it keeps the size it was created with.
        spotlight = new SpotlightHighlight(spotlight.getActivity(), anchorView.get(), rectF);
        invalidateSelf();
    }

    /**
     * Built without options, so the default overlay colour is used and the spotlight's radii are
     * left as they are.
     */
    public SpotlightDrawable(SpotlightHighlight spotlight) {
        this.spotlight = spotlight;
        this.anchorView = new WeakReference<>(spotlight.getView());
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }
}
