/*
 * Receives the condition string produced by StepConditionEvaluator and resolves the pending split
 * step. A non-empty string is evaluated by ExpressionEvaluator2, and its result goes to the
 * callback inside an ActionConfig. A null or empty string resolves the step false.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import android.text.TextUtils;

public class SplitStepListener implements StepConditionEvaluator.ResultListener {
    private final PromotionStep step;
    private final StepCallback callback;

    public SplitStepListener(PromotionStep step, StepCallback callback){
        this.step = step;
        this.callback = callback;
    }
    @Override
    public void onResult(String conditionExpression, String screenName) {
        if (conditionExpression != null && !TextUtils.isEmpty(conditionExpression)) {
            SynoTorLog.debugStage(4, "start to eval split step: " + conditionExpression, new Object[0]);
            ActionConfig config = new ActionConfig(step, ExpressionEvaluator2.evaluate(conditionExpression).result);
            callback.onResolved(config);
        } else {
            ActionConfig config = new ActionConfig(step, false);
            callback.onResolved(config);
        }
    }
}
