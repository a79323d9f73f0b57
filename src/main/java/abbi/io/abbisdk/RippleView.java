/*
 * Draws an expanding, fading blue ripple around a fixed point. startRipple runs two 600 ms
 * animators, one for a filled circle and one for a 4 px outline, each growing from 3 dp to 40 dp
 * while opacity falls from 255 to 0. Each update stores the new radius, sets the paint alpha and
 * invalidates the view, and onDraw paints whichever circles have a radius. The view draws nothing
 * until startRipple is first called.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class RippleView extends View {
    public Paint fillPaint;
    public Paint strokePaint;
    /**
     * -1 marks a circle that has not started, and onDraw skips it.
     */
    public int fillRadius = -1;
    public int strokeRadius = -1;
    public int centerX;
    public int centerY;

    /**
     * Converted from dp once, when the class is first loaded.
     */
    public static int minRadius = WindowViewUtils.dpToPx(3);
    public static int maxRadius = WindowViewUtils.dpToPx(40);


    public RippleView(Context context, int centerX, int centerY) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        this.centerX = centerX;
        this.centerY = centerY;

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#3393D2"));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#3393D2"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);
    }

    public void startRipple() {
        try {
            // This is ValueAnimator's static factory reached through ObjectAnimator, so there is
            // no target object. The names "opacity" and "radius" only key the values that the
            // listener reads back.
            ValueAnimator fillAnimation = ObjectAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("opacity", 255, 0),
                    PropertyValuesHolder.ofInt("radius", minRadius, maxRadius));
            // The fill eases in and grows slowly at first, while the outline's LinearOutSlowIn
            // curve leads early, so the two rings separate during the animation.
            fillAnimation.setInterpolator(new FastOutLinearInInterpolator());
            fillAnimation.setDuration(600);
            fillAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fillRadius = (int) animation.getAnimatedValue("radius");
                    // The Integer cast matches the int holders, and invalidate schedules onDraw
                    // with the new radius and alpha.
                    fillPaint.setAlpha((Integer) animation.getAnimatedValue("opacity"));
                    invalidate();
                }
            });
            fillAnimation.start();

            ValueAnimator strokeAnimation = ObjectAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("opacity", 255, 0),
                    PropertyValuesHolder.ofInt("radius", minRadius, maxRadius));
            strokeAnimation.setInterpolator(new LinearOutSlowInInterpolator());
            strokeAnimation.setDuration(600);
            strokeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    strokeRadius = (int) animation.getAnimatedValue("radius");
                    strokePaint.setAlpha((Integer) animation.getAnimatedValue("opacity"));
                    invalidate();
                }
            });
            // Both animators start together with the same duration, so the fill and the outline
            // finish at the same moment.
            strokeAnimation.start();
        }
        catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circles keep their last radius and alpha after the animation ends; at opacity 0 they
        // stay in place but cannot be seen.
        if (fillRadius != -1) {
            canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        }
        if (strokeRadius != -1) {
            canvas.drawCircle(centerX, centerY, strokeRadius, strokePaint);
        }
    }
}
