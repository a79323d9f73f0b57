/*
 * Hosts popup content in a centred RelativeLayout. It animates itself, its content view and its
 * overlay in on applyConfig, and animates them out on dismiss before detaching itself from its
 * parent. applyConfig stores the transition config that dismiss later reuses for the content view,
 * so applyConfig should run before dismiss. The container itself is always animated with a null
 * config. Callers set innerView and overlay through the public fields, and overlay is animated
 * only when innerView is also set.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class PopupContainerView extends RelativeLayout {

    public RelativeLayout.LayoutParams layoutParams;
    public PromotionCallbackBase listener;
    public PromotionBuilderLayout innerView;
    public FrameLayout overlay;

    public TransitionConfig config;

    public PopupContainerView(Context context, RelativeLayout.LayoutParams params) {
        super(context);
        setLayoutParams(params);
        // params is changed after setLayoutParams, but it is the same object, so the centring rule
        // still reaches this view's layout.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams = params;
        setTag("SYNOTOR_VIEW");
    }

    public void setListener(PromotionCallbackBase listener) {
        this.listener = listener;
    }

    public void applyConfig(TransitionConfig config) {
        this.config = config;
        animateView(this, null);

        // the content views are animated only once they exist
        if (innerView != null) {
            animateView(innerView, config);
            if (overlay != null) {
                animateView(overlay, config);
            }
        }
    }

    public void animateView(View view, TransitionConfig config) {
        try {
            // The last argument is true for the entrance animation, while animateOutAndRemove
            // passes false for the exit. A null animator means nothing is started.
            ObjectAnimator animator = TooltipAnimations.createTooltipAnimator(view, config, true);

            if (animator != null)
                animator.start();

        } catch (Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }

    public final void animateOutAndRemove(View view, TransitionConfig config) {
        try {
            final ObjectAnimator animator = TooltipAnimations.createTooltipAnimator(view, config, false);
            // removeSelf runs from onAnimationEnd, so the view stays attached until the exit
            // finishes; without an animator it is removed at once.
            if (animator != null) {
                // animate it out of view and when complete detach this view from its parent
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeSelf();
                    }
                });
                animator.start();
            } else
                removeSelf();
        } catch (Exception e){
            SynoTorLog.error(e.getMessage());
            // Removing after a failure keeps the popup from staying on screen when no exit
            // animation can run.
            removeSelf();
        }
    }

    public final void removeSelf() {
        try {
            // A null parent means the view is already detached, so later calls such as the second
            // one from dismiss do nothing.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(PopupContainerView.this);
            }
        } catch (Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }

    public void dismiss() {
        // Both the content view and the container run exit animations, and whichever ends first
        // detaches the container; the other removeSelf then finds no parent.
        if (innerView != null)
            animateOutAndRemove(innerView, config);
        animateOutAndRemove(this, null);
    }

    public void onShown() {
    }
}
