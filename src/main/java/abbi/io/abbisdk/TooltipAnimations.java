/*
 * Builds ObjectAnimators for tooltip views. Type 0 fades the view, and type 1 slides it. Anchored
 * TooltipHandle views slide 100 px while fading; other views slide a full screen width or height
 * without fading. Direction 4 means "choose automatically": plain views pick a side from their
 * size and position, handles pick one from their arrow direction. Directions 0 and 1 move along
 * negative X and Y, while 2, 3 and any other value move along positive X or Y.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.Tooltip.ArrowDirection;
import abbi.io.abbisdk.ui.tooltip.TooltipHandle;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Animations used by tooltip based views.
 */
public class TooltipAnimations {

    /**
     * Create and return animation for tooltip's view
     *
     * @param view - tooltip view to animate
     * @param moveOut - animation params
     * @param in - true to animate in, false to animate out
     * @return  - tooltip animation, or null for an unknown type
     */
    public static ObjectAnimator createTooltipAnimator(View view, TransitionConfig moveOut, boolean in)
    {
        // Callers must handle a null animator when there is no view.
        if (view == null) return null;
        // A missing config is replaced by a default TransitionConfig, so its default type and
        // direction decide the animation.
        if (moveOut == null) moveOut = new TransitionConfig();

        if (moveOut.type == 0) { // fade
            ObjectAnimator animator;
            if (in) {
                animator = ObjectAnimator.ofPropertyValuesHolder(view,
                        PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{0, 1}));
                // Handles fade in over 700 ms and other views over 200 ms; fading out always takes
                // 100 ms.
                animator.setDuration(view instanceof TooltipHandle ? 700 : 200);
                animator.setInterpolator(new LinearOutSlowInInterpolator());
            } else {
                animator = ObjectAnimator.ofPropertyValuesHolder(view,
                        PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{1, 0}));
                animator.setDuration(100);
                animator.setInterpolator(new FastOutLinearInInterpolator());
            }

            return animator;
        }
        else if (moveOut.type == 1) { // slide
            if (view instanceof TooltipHandle) {
                if (in) // In
                {
                    // Handles slide in for 250 ms and out for 200 ms, over 100 px with a fade.
                    return createTranslateInAnimator(view, resolveAnchorPlacement(view, moveOut.direction),
                            250, 100, true);
                }
                else { // out
                    return createTranslateOutAnimator(view, resolveAnchorPlacement(view, moveOut.direction),
                            200, 100, true);
                }
            }
            else {
                if (in) {
                    int placement = resolvePlacement(view, moveOut.direction);
                    Point p = WindowViewUtils.getScreenSize();
                    // Placements 0 and 2 are horizontal and use the screen width as the distance;
                    // others use the height. For example, on a 1080x1920 screen, placement 1
                    // starts the view 1920 px above its place.
                    boolean horizontal = placement == 0 || placement == 2;
                    return createTranslateInAnimator(view, placement,
                            300, horizontal ? p.x : p.y, false);
                }
                else {
                    int placement = resolvePlacement(view, moveOut.direction);
                    Point p = WindowViewUtils.getScreenSize();
                    boolean horizontal = placement == 0 || placement == 2;
                    return createTranslateOutAnimator(view,
                            placement, 250, horizontal ? p.x : p.y, false);
                }
            }

        }
        // Any type other than 0 or 1 yields null.
        return null;
    }


    /**
     * Create in animator from side
     *
     * @param view - view to animate
     * @param dir - direction
     * @param duration - time
     * @param from - from where to animate
     * @param alpha - fade in
     * @return - animation
     */
    public static ObjectAnimator createTranslateInAnimator(View view, int dir, long duration, float from, boolean alpha)
    {
        PropertyValuesHolder pvhAnimation;
        // The animation starts offset by from on the chosen axis and ends at the view's current
        // translation, so the view lands where it already is.
        switch (dir) {
            case 0:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -from, view.getTranslationX());
                break;
            case 1:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -from, view.getTranslationY());
                break;
            case 2:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, from, view.getTranslationX());
                break;
            case 3:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, from, view.getTranslationY());
                break;
            default:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, from, view.getTranslationX());
                break;
        }


        ObjectAnimator animator;
        if (alpha) {
            animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    pvhAnimation,
                    PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{0, 1}));
        }
        else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    pvhAnimation);
        }

        animator.setDuration(duration);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        return animator;
    }

    /**
     * Create animator to move view out
     *
     * @param view - view to animate
     * @param dir - direction
     * @param duration - time
     * @param to - to where to animate
     * @param alpha - fade out
     * @return - animation
     */
    public static ObjectAnimator createTranslateOutAnimator(View view, int dir, long duration, float to, boolean alpha)
    {
        PropertyValuesHolder pvhAnimation;

        // The slide starts at translation 0, not at the view's current translation, and ends
        // offset by to on the chosen axis.
        switch (dir) {
            case 0:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -to);
                break;
            case 1:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -to);
                break;
            case 2:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, to);
                break;
            case 3:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, to);
                break;
            default:
                pvhAnimation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, to);
                break;
        }

        ObjectAnimator animator;
        if (alpha) {
            animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    pvhAnimation,
                    PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{1, 0}));
        }
        else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    pvhAnimation);
        }

        animator.setDuration(duration);
        animator.setInterpolator(new FastOutLinearInInterpolator());
        return animator;
    }

    /**
     * Resolve the automatic direction (4) based on view position
     *
     * @param view - tooltip
     * @param dir - abstract direction
     * @return - concrete direction
     */
    public static int resolvePlacement(View view, int dir)
    {
        // A view slides vertically only if it is measured and has less free room horizontally than
        // vertically. Then a top below mid-screen gives 3, otherwise 1. For example, on 1080x1920
        // a 1000x300 view at y 1200 gives 80 < 1620; 1200 > 960, so 3. Unmeasured views and all
        // other cases give 0.
        if (dir == 4)
        {
            Point screen = WindowViewUtils.getScreenSize();
            // less free room horizontally than vertically: slide from top or bottom
            if (view.getWidth() > 0 && view.getHeight() > 0
                    && screen.x - view.getWidth() < screen.y - view.getHeight()) {
                int half = screen.y / 2;
                return view.getY() > half ? 3 : 1;
            }
            return 0;
        }
        else return dir;
    }

    public static int resolveAnchorPlacement(View view, int dir)
    {
        if (dir == 4) {
            // The cast requires a TooltipHandle whenever dir is 4; other views would throw
            // ClassCastException.
            ArrowDirection arrow = ((TooltipHandle)view).getArrowDirection();
            if (arrow != null) {
                // maps the arrow direction to a slide direction
                switch (arrow.ordinal()) {
                    case 0:
                        return 2;
                    case 2:
                        return 3;
                    case 3:
                        return 1;
                    default:
                        return 0;
                }
            }
        }
        return dir;
    }

}
