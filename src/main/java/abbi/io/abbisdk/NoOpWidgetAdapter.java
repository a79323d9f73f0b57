/*
 * Handles a step by doing nothing: it reports a null result at once and asks for zero retries and
 * zero timeout.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class NoOpWidgetAdapter implements StepHandler {

    @Override
    public void execute(PromotionStep step, StepCallback proxy) {
        proxy.onResult(null);
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

}
