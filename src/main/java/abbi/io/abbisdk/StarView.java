package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * One star of a "stars" rating question: a five-pointed star in the rating colour, drawn filled
 * once its rank is reached (setIsFilled(true)) and as an outline otherwise.
 */
@SuppressLint("ViewConstructor")
public class StarView extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public boolean isFilled = false;

    public StarView(Context context, int color) {
        super(context);
        paint.setColor(color);
        paint.setStrokeWidth(WindowViewUtils.dpToPx(1));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setIsFilled(boolean filled) {
        if (isFilled != filled) {
            isFilled = filled;
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ten points alternating between the outer and the inner radius, the first at the top.
        path.reset();
        float cx = w / 2f;
        float cy = h / 2f;
        float outer = Math.min(w, h) / 2f - paint.getStrokeWidth();
        float inner = outer * 0.4f;
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
