/*
 * Resolves a promotion's split step to true or false for a StepCallback. execute finds the
 * promotion and reads the step's condition from its stepsFilter under the step's filterId. It
 * hands that condition to StepConditionEvaluator, whose result goes to a SplitStepListener that
 * evaluates it and calls the callback. A missing promotion, an empty expression or any exception
 * resolves the step false at once.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

/**
 * Handles split promotion steps
 */
public class SplitPromotionHandler implements PromotionProvider {

    /**
     * Split steps declare no retries and a zero timeout.
     */
    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public void execute(PromotionStep promotionStep, StepCallback callback) {
        try {
            // Look up the promotion from the repository or from the registry cache
            WMPromotionObject promotion;
            // Tracking state switches the lookup from the cache to the repository.
            if (SessionStateHolder.getInstance().hasTrackingState()) {
                promotion = PromotionRepository.getInstance().findPromotionById(promotionStep.mPromotionId);
            } else {
                promotion = PromotionDataManager.instance.loadPromotionFromCache(promotionStep.mPromotionId);
            }

            // instanceof is false for null, so an unknown id also resolves the step false.
            if (promotion instanceof WMPromotion) {
                WMPromotion promo = (WMPromotion) promotion;
                // Get the split expression from the promotion object
                String expression = promo.stepsFilter.optString(promotionStep.filterId, null);
                if (!TextUtils.isEmpty(expression)) {

                    String stepId = promotionStep.filterId;
                    SynoTorLog.debugStage(4, "start to parse split step: " + expression, new Object[0]);
                    if (stepId != null) {
                        StepConditionEvaluator evaluator = new StepConditionEvaluator(expression, stepId, new SplitStepListener(promotionStep, callback));
                        evaluator.evaluate(promotionStep.mPromotionId);
                    }
                } else {
                    // If the expression is empty, report false
                    ActionConfig config = new ActionConfig(promotionStep, false);
                    callback.onResolved(config);
                }
            } else {
                ActionConfig config = new ActionConfig(promotionStep, false);
                callback.onResolved(config);
            }
        } catch (Exception e) {
            ActionConfig config = new ActionConfig(promotionStep, false);
            callback.onResolved(config);
        }
    }

}
