/*
 * Gathers each candidate step's start-condition result into a map shared by all evaluators of one
 * start request and, once every listed step id has reported, starts the walkthrough from the last
 * id in list order whose condition held, or from the initial step if none held.
 */
package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.List;

public class StartStepResolver implements StepConditionEvaluator.ResultListener {

    public final HashMap results;
    public final List stepIds;
    public final WMPromotion promotion;
    public final PromotionEventBus outer;

    public StartStepResolver(PromotionEventBus eventBus, HashMap results, List stepIds, WMPromotion promotion) {
        outer = eventBus;
        this.results = results;
        this.stepIds = stepIds;
        this.promotion = promotion;
    }

    @Override
    public void onResult(String requestId, String stepId) {
        // Keys are step id strings, so a repeated report for one id overwrites its entry and the
        // size check below passes only after each distinct id has answered.
        results.put(stepId, ExpressionEvaluator2.evaluate(requestId).result);

        if (results.size() == stepIds.size()) {
            for (int index = stepIds.size() - 1; index >= 0; index--) {
                Boolean hasChangeBeforeCurrentStep = (Boolean) results.get(String.valueOf(stepIds.get(index)));
                if (hasChangeBeforeCurrentStep != null && hasChangeBeforeCurrentStep) {
                    outer.playWalkThrough2(promotion, (Integer) stepIds.get(index));
                    return;
                }
            }
            outer.playWalkThrough2(promotion, promotion.initialStepId);
        }
    }
}
