/*
 * Runs on the main thread once the tooltip's anchor has stopped moving. It walks each component of
 * the owner view's current step, showing the tooltip for tooltip components and posting a
 * background style task for mask or backcover components. It then sets the view's transition
 * config from the step's animation, falling back to the promotion's animation.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionElement;
import abbi.io.abbisdk.model.PromotionStep;

import android.os.Handler;
import android.os.Looper;

public class ElementActionRunnable implements Runnable {
    private final StablePositionTask task;

    public ElementActionRunnable(StablePositionTask stablePositionTask) {
        this.task = stablePositionTask;
    }

    @Override
    public void run() {

        WalkthroughTooltipView promotionView = task.owner;

        try {
            PromotionStep meta = promotionView.promotionMeta;
            if (meta != null) {

                for (PromotionElement item : meta.components) {

                    // Components whose canvas id has no entry in the step's canvas map are skipped
                    // without effect.
                    int id = item.canvasId;
                    Screen canvasItem = meta.canvas.get(id);
                    if (canvasItem == null) continue;

                    PromotionConfig config = ViewStyleParser.parseViewStyle(canvasItem.style);

                    switch (item.type) {
                        case abbi.io.abbisdk.model.ElementType.TypeTooltip: {
                            promotionView.showStep(meta, id);
                            break;
                        }

                        case abbi.io.abbisdk.model.ElementType.TypeMask: case abbi.io.abbisdk.model.ElementType.TypeBackcover: {
                            // Posted to the main looper rather than run inline, so the style task
                            // runs after this runnable returns.
                            new Handler(Looper.getMainLooper()).post(new BackgroundStyleTask(promotionView, config));
                            break;
                        }

                        default:
                            break;
                    }

                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }

        // Reached even when the component loop throws, because that exception is caught and logged
        // above.
        PromotionStep step = promotionView.promotionMeta;
        TransitionConfig anim = step != null && step.animation != null ? step.animation : task.promotion.animation;
        promotionView.config = anim;
        promotionView.applyConfig(anim);

    }
}
