/*
 * Draws a round target marker: a translucent filled dot, at half the ring's radius, inside a
 * stroked ring, both in one colour taken from the theme. The drawable reports a 32 dp square as
 * its size but scales its shape to whatever bounds it is given. One alpha value fades both parts
 * together, with the dot always at half the ring's opacity.
 */
package abbi.io.abbisdk.ui.tooltip;

import abbi.io.abbisdk.ThemeConstants;
import abbi.io.abbisdk.WindowViewUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Target marker shown over a tooltip's anchor (TooltipImageView): a filled dot inside a ring, in
 * the theme's highlight colour.
 */
public class TooltipOverlayDrawable extends Drawable {

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int size;
    public int alpha = 255;

    public TooltipOverlayDrawable(Context context) {
        int color;
        try {
            // An unparseable or missing theme colour string makes parseColor throw, and the catch
            // falls back to white so the marker still draws.
            color = Color.parseColor(ThemeConstants.highlightColor);
        } catch (Exception e) {
            color = Color.WHITE;
        }
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(WindowViewUtils.dpToPx(2));
        ringPaint.setColor(color);
        size = WindowViewUtils.dpToPx(32);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // The ring's stroke is centred on the radius, so subtracting its width keeps the ring
        // inside the bounds. For example, 96 px bounds with a 6 px stroke give a 42 px ring and a
        // 21 px dot; bounds too small for that leave the canvas untouched.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - ringPaint.getStrokeWidth();
        if (radius <= 0) return;
        fillPaint.setAlpha(alpha / 2);
        canvas.drawCircle(cx, cy, radius / 2f, fillPaint);
        ringPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        ringPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
