/*
 * Draws only the outline of a given rectangle with an anti-aliased stroke; draw ignores the
 * drawable's own bounds and uses the stored rectangle.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

public class StrokeRectDrawable extends Drawable {
    /**
     * Kept by reference, so mutating this RectF moves the outline on the next draw.
     */
    public final RectF bounds;
    public Paint paint;

    public StrokeRectDrawable(@ColorInt int color, int strokeWidth,
                              RectF bounds) {
        this.bounds = bounds;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);

        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rectangle's edges, so half its width falls outside them.
        this.paint.setStrokeWidth(strokeWidth);
    }


    // draw the rectangle outline
    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
