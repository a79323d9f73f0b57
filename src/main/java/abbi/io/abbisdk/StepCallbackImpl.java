package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

/**
 * The callback StepAction hands to the handler of a step: the handler, how many attempts it has
 * had, and which playback run it belongs to. Results of a run that is no longer current are
 * dropped, and only the first result of each attempt counts.
 */
public class StepCallbackImpl implements StepCallback {
    public final StepAction owner;
    public final PromotionStep step;
    public final StepHandler handler;
    public final int run;
    public int attempts;
    public int answered;

    public StepCallbackImpl(StepAction owner, PromotionStep step, StepHandler handler, int run) {
        this.owner = owner;
        this.step = step;
        this.handler = handler;
        this.run = run;
    }

    public StepHandler getHandler() {
        return handler;
    }

    @Override
    public PromotionStep getStep() {
        return step;
    }

    @Override
    public String getCurrentScreenId() {
        return owner.startScreenId;
    }

    /** False when this attempt has already been answered. */
    public synchronized boolean answer() {
        if (answered == attempts) return false;
        answered = attempts;
        return true;
    }

    @Override
    public void onResult(Boolean result) {
        if (answer()) owner.onHandlerResult(this, result);
    }

    @Override
    public void onResolved(PlaybackState state) {
        if (answer()) owner.onHandlerResolved(this, state);
    }
}
