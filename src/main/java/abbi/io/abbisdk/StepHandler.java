package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Plays one kind of walkthrough step (element lookup, wait condition, data, split, action).
 * StepAction calls execute once, then again every getTimeout() ms while the result is false, up
 * to getRetryCount() more times; after that the step is cancelled.
 */
public interface StepHandler {

    void execute(PromotionStep step, StepCallback callback);

    /** How many more attempts follow a false result (0: the first attempt decides). */
    int getRetryCount();

    /** Interval between attempts, in ms. */
    int getTimeout();
}
