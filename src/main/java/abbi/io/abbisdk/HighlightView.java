package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-size view that outlines one rectangle (the probed element) with a border of the given
 * width in pixels, centred on the rectangle's edges. Touches pass through.
 */
@SuppressLint("ViewConstructor")
public class HighlightView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF rect;

    public HighlightView(Context context, int borderWidth) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(false);
        setTag("SYNOTOR_VIEW");
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(Color.RED);
    }

    public RectF getRect() {
        return rect;
    }

    /**
     * rect is in window coordinates, the same space this full-window view draws in.
     */
    public void setRect(RectF rect) {
        this.rect = new RectF(rect);
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setBorderColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rect != null) {
            canvas.drawRect(rect, paint);
        }
    }
}
