/*
 * Copies each animator frame's value into the SpotlightView's animationProgress and invalidates
 * the view so onDraw repaints the cover at that opacity; the animator must produce Float values
 * for the cast to work.
 */
package abbi.io.abbisdk;

import android.animation.ValueAnimator;

public class SpotlightAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final SpotlightView owner;

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        owner.animationProgress = (float)valueAnimator.getAnimatedValue();
        owner.invalidate();
    }

    public SpotlightAnimatorListener(SpotlightView owner) {
        this.owner = owner;
    }
}
