/*
 * Step handler that reports a null result at once and gives fixed retry settings: a count of 40
 * and a timeout of 500.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class DefaultPollingPolicy implements StepHandler {


    @Override
    public void execute(PromotionStep step, StepCallback callback) {
        callback.onResult(null);
    }

    @Override
    public int getRetryCount() {
        return 40;
    }

    @Override
    public int getTimeout() {
        return 500;
    }

}
