package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import java.util.List;

/**
 * The callback StepAction hands to each handler of a step: which handler of the step's chain is
 * running, how many attempts it has had, and which playback run it belongs to. Results of a run
 * that is no longer current are dropped.
 */
public class StepCallbackImpl implements StepCallback {
    public final StepAction owner;
    public final PromotionStep step;
    public final List<StepHandler> handlers;
    public final int handlerIndex;
    public final int run;
    public int attempts;

    public StepCallbackImpl(StepAction owner, PromotionStep step, List<StepHandler> handlers, int handlerIndex, int run) {
        this.owner = owner;
        this.step = step;
        this.handlers = handlers;
        this.handlerIndex = handlerIndex;
        this.run = run;
    }

    public StepHandler getHandler() {
        return handlers.get(handlerIndex);
    }

    @Override
    public PromotionStep getStep() {
        return step;
    }

    @Override
    public String getCurrentScreenId() {
        return owner.startScreenId;
    }

    @Override
    public void onResult(Boolean result) {
        owner.onHandlerResult(this, result);
    }

    @Override
    public void onResolved(PlaybackState state) {
        owner.onHandlerResolved(this, state);
    }
}
