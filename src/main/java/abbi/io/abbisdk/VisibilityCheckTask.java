/*
 * Re-checks a skippable step after a visibility change and decides whether to skip it. The step is
 * skipped at once when the anchor is missing, its window is GONE, or the overlay has no parent.
 * Otherwise the element is looked up again in the current activity. A skip marks the step's event
 * data as ignored and fires the element's CTA.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class VisibilityCheckTask implements Runnable {
    public final PromotionOverlayView2 owner;

    public VisibilityCheckTask(PromotionOverlayView2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        StepElement element = owner.promotionMeta != null ? owner.promotionMeta.getElement() : null;

        if(element != null && element.skippable) {
            boolean shouldSkip;

            if(owner.anchorView == null || owner.anchorView.getWindowVisibility() == View.GONE || owner.getParent() == null) {
                shouldSkip = true;
            } else {
                Activity activity = AppInspector.getInstance().findCurrentActivity();

                if(activity != null) {
                    WeakReference<Activity> parent = new WeakReference<>(activity);

                    LoadResult finder = PromotionLoaderUtil.load(parent, element, false, false);

                    // The step is skipped when the element lookup returns no result or an error.
                    // With no current activity, it is not skipped.
                    shouldSkip = finder == null || finder.getError() != null;
                } else {
                    shouldSkip = false;
                }
            }

            if(shouldSkip) {
                // Without an action listener, the step is neither marked as ignored nor advanced,
                // even when the check says to skip it.
                if (owner.promotionMeta != null && owner.actionListener != null) {
                    owner.promotionMeta.mPromotionEventsData.vodIgnored = true;
                    owner.actionListener.onCtaTriggered(element.ctaId, element.cta, owner.promotion.mPromotionId);
                }
            }


        }

    }
}
