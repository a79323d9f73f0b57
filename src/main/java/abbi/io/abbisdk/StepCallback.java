package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * Given to a StepHandler for one attempt at a walkthrough step.
 */
public interface StepCallback {

    PromotionStep getStep();

    /** The screen shown when the step started playing. */
    String getCurrentScreenId();

    /**
     * The attempt ended: null or true = done, go on; false = not yet (tried again until the
     * handler's retry count runs out, then the step is cancelled).
     */
    void onResult(Boolean result);

    /** The attempt produced a state: the step's element was found, or a split was decided. */
    void onResolved(PlaybackState state);
}
