/*
 * Receives the result of an asynchronous element lookup for one step and records on its owning
 * evaluator whether the step condition holds.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class StepResultCallback implements PromotionLoaderUtil.FindCallback {

    public final StepConditionEvaluator owner;
    public final boolean expectedResult;
    public final PromotionStep step;

    public StepResultCallback(StepConditionEvaluator owner, boolean expectedResult, PromotionStep step) {
        this.owner = owner;
        this.expectedResult = expectedResult;
        this.step = step;
    }

    @Override
    public void onResult(ViewElementRef ref) {
        // Null means not found; a found element that is not ready fails only when visibility was
        // expected.
        boolean ret = true;
        if (ref == null) {
            ret = false;
        } else if (expectedResult && !ref.ready) {
            ret = false;
        }
        owner.setStepResult(step.stepUuid, ret);
    }
}
