package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Plays one kind of walkthrough step (element lookup, wait condition, split, action, data).
 * StepAction calls execute after getDelay() ms and again every getTimeout() ms while the result is
 * false, at most getRetryCount() times.
 */
public interface StepHandler {

    void execute(PromotionStep step, StepCallback callback);

    /** Among handlers run for the same step, higher runs first. */
    default int getPriority() {
        return 0;
    }

    default int getDelay() {
        return 0;
    }

    default int getTimeout() {
        return 500;
    }

    default int getRetryCount() {
        return 40;
    }
}
