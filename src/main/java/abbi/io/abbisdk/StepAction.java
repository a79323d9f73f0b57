package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;

/**
 * Plays one walkthrough step for the player (PromotionEventBus): picks the step's handler by step
 * type, runs it on the step worker thread (handlers read the campaign store, which refuses the
 * main thread, and post their view work to the main thread themselves) with its retries and
 * interval, and reports back: the step is
 * ready to be shown (onA11yEvent, with the element found on screen, if any), a step that shows
 * nothing is done (advance), a split chose its branch (playStepAtIndex2), or the step could not be
 * played (stop).
 */
public class StepAction {

    public interface PlaybackListener {
        void onA11yEvent(PlaybackState state);

        void advance();

        void playStepAtIndex2(int stepIndex);

        void stop();
    }

    /** Set by showStep; cleared by the player to drop the results of the step being played. */
    public PlaybackListener playbackListener;
    public final PlaybackListener owner;
    /** One worker for every player: steps are played one at a time. */
    public static final BackgroundWorker worker = new BackgroundWorker("WTS");
    public volatile int run;
    public String startScreenId;

    public StepAction(PlaybackListener owner) {
        this.owner = owner;
    }

    public void showStep(PromotionStep step) {
        if (step == null) return;
        playbackListener = owner;
        run++;
        startScreenId = ApiManager.getInstance().getCurrentView();
        schedule(new StepCallbackImpl(this, step, handlerFor(step), run), 0);
    }

    /**
     * By step type (PromotionTracker.stepTypeName): 3 wait, 4 wm-data, 5 split, 6 pending capture,
     * 7 connected, 8 swt-action; the others (0 spotlight, 1 balloon, 2 popup) look up their
     * element, or show without one.
     */
    public StepHandler handlerFor(PromotionStep step) {
        switch (step.stepType) {
            case 3:
                return new PromotionStepWaiter();
            case 4:
                return new StepDataHandler();
            case 5:
                return new SplitPromotionHandler();
            case 6:
                return new DefaultPromotionHandler();
            case 7:
            case -1:
                return new NoOpWidgetAdapter();
            case 8:
                return new SwtActionStep();
            default:
                return step.getElement() != null ? new PromotionLoader() : new DefaultPollingPolicy();
        }
    }

    /** Steps that show nothing of their own (all but spotlight, balloon and popup steps). */
    public static boolean isHeadless(PromotionStep step) {
        return step.stepType < 0 || step.stepType > 2;
    }

    public final void schedule(final StepCallbackImpl callback, int delayMs) {
        worker.runOnWorkerThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCurrent(callback)) return;
                synchronized (callback) {
                    callback.attempts++;
                }
                try {
                    callback.getHandler().execute(callback.step, callback);
                } catch (Exception e) {
                    SynoTorLog.error("step handler failed " + e.getMessage());
                    callback.onResult(false);
                }
            }
        }, Math.max(0, delayMs));
    }

    public final boolean isCurrent(StepCallbackImpl callback) {
        return playbackListener != null && callback.run == run;
    }

    /** null or true: the step is done; false: tried again, or cancelled once out of attempts. */
    public void onHandlerResult(final StepCallbackImpl callback, final Boolean result) {
        if (!onWorker()) {
            worker.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    onHandlerResult(callback, result);
                }
            });
            return;
        }
        if (!isCurrent(callback)) return;
        if (result != null && !result) {
            if (callback.attempts <= callback.getHandler().getRetryCount()) {
                schedule(callback, callback.getHandler().getTimeout());
            } else {
                SynoTorLog.debug("step %s could not be played", callback.step.stepUuid);
                playbackListener.stop();
            }
            return;
        }
        done(callback, null);
    }

    public void onHandlerResolved(final StepCallbackImpl callback, final PlaybackState state) {
        if (!onWorker()) {
            worker.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    onHandlerResolved(callback, state);
                }
            });
            return;
        }
        if (!isCurrent(callback)) return;
        if (state instanceof ActionConfig) {
            // split: the "yes" branch when the condition matched, else "no"; a branch without a
            // next step ends the playback
            PromotionStep step = callback.step;
            Integer nextId = step.nextStepMap != null
                    ? step.nextStepMap.get(((ActionConfig) state).automationEnabled ? "yes" : "no") : null;
            playbackListener.onA11yEvent(null);
            if (!isCurrent(callback)) return;
            if (nextId != null) {
                playbackListener.playStepAtIndex2(nextId);
            } else {
                playbackListener.stop();
            }
        } else if (state instanceof LoadResult && ((LoadResult) state).getView() != null) {
            LoadResult result = (LoadResult) state;
            ViewElementRef ref = result instanceof ViewElementRef ? (ViewElementRef) result
                    : new ViewElementRef(result.getView(), result.step);
            ref.ready = result.ready;
            done(callback, ref);
        } else {
            // the element was not found: tried again like a false result
            onHandlerResult(callback, false);
        }
    }

    public static boolean onWorker() {
        return Thread.currentThread() == worker.workerThread;
    }

    /** The step is ready: shown on its element (or on its own), then left at once if headless. */
    private void done(StepCallbackImpl callback, ViewElementRef ref) {
        playbackListener.onA11yEvent(ref);
        if (isHeadless(callback.step) && isCurrent(callback)) {
            playbackListener.advance();
        }
    }
}
