package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Plays one walkthrough step for the player (PromotionEventBus): picks the handlers for the step,
 * runs them on the main thread with their delay, retries and interval, and reports back: the
 * step's element was found (onA11yEvent), a step without a view is done (advance), a split chose
 * its branch (playStepAtIndex2), or the step could not be played (stop).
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
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int run;
    public String startScreenId;

    public StepAction(PlaybackListener owner) {
        this.owner = owner;
    }

    public void showStep(PromotionStep step) {
        if (step == null) return;
        playbackListener = owner;
        run++;
        startScreenId = ApiManager.getInstance().getCurrentView();
        List<StepHandler> handlers = handlersFor(step);
        schedule(new StepCallbackImpl(this, step, handlers, 0, run), handlers.get(0).getDelay());
    }

    /**
     * Step actions (stepActions) run first; then by step type: 4 waits for its condition, 5 is a
     * split, 7 an action, 6 a step whose element is not captured yet; other steps look up their
     * element, or show without one.
     */
    public List<StepHandler> handlersFor(PromotionStep step) {
        List<StepHandler> handlers = new ArrayList<>();
        if (step.stepActions != null && step.stepActions.length() > 0) {
            handlers.add(new StepDataHandler());
        }
        switch (step.stepType) {
            case -1:
                handlers.add(new NoOpWidgetAdapter());
                break;
            case 4:
                handlers.add(new PromotionStepWaiter());
                break;
            case 5:
                handlers.add(new SplitPromotionHandler());
                break;
            case 6:
                handlers.add(new DefaultPromotionHandler());
                break;
            case 7:
                handlers.add(new SwtActionStep());
                break;
            default:
                handlers.add(step.getElement() != null ? new PromotionLoader() : new DefaultPollingPolicy());
                break;
        }
        Collections.sort(handlers, new Comparator<StepHandler>() {
            @Override
            public int compare(StepHandler a, StepHandler b) {
                return b.getPriority() - a.getPriority();
            }
        });
        return handlers;
    }

    /** Steps that show no view of their own: when their handlers are done the player moves on. */
    public static boolean isHeadless(PromotionStep step) {
        return step.stepType == -1 || step.stepType == 4 || step.stepType == 5 || step.stepType == 7;
    }

    public final void schedule(final StepCallbackImpl callback, int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCurrent(callback)) return;
                callback.attempts++;
                try {
                    callback.getHandler().execute(callback.step, callback);
                } catch (Exception e) {
                    SynoTorLog.error("step handler failed " + e.getMessage());
                    onHandlerResult(callback, false);
                }
            }
        }, Math.max(0, delayMs));
    }

    public final boolean isCurrent(StepCallbackImpl callback) {
        return playbackListener != null && callback.run == run;
    }

    public void onHandlerResult(final StepCallbackImpl callback, final Boolean result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onHandlerResult(callback, result);
                }
            });
            return;
        }
        if (!isCurrent(callback)) return;
        StepHandler current = callback.getHandler();
        if (result != null && !result) {
            if (callback.attempts < current.getRetryCount()) {
                schedule(callback, current.getTimeout());
            } else {
                SynoTorLog.debug("step %s could not be played", callback.step.stepUuid);
                playbackListener.stop();
            }
            return;
        }
        int next = callback.handlerIndex + 1;
        if (next < callback.handlers.size()) {
            StepHandler nextHandler = callback.handlers.get(next);
            schedule(new StepCallbackImpl(this, callback.step, callback.handlers, next, callback.run), nextHandler.getDelay());
        } else if (isHeadless(callback.step)) {
            playbackListener.advance();
        } else {
            // no element to anchor to: the step is shown on its own (modal and cover steps)
            playbackListener.onA11yEvent(null);
        }
    }

    public void onHandlerResolved(final StepCallbackImpl callback, final PlaybackState state) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onHandlerResolved(callback, state);
                }
            });
            return;
        }
        if (!isCurrent(callback)) return;
        if (state instanceof ActionConfig) {
            // split: "yes" branch when the condition matched, else "no"
            PromotionStep step = callback.step;
            Integer nextId = step.nextStepMap != null
                    ? step.nextStepMap.get(((ActionConfig) state).automationEnabled ? "yes" : "no") : null;
            if (nextId != null) {
                playbackListener.playStepAtIndex2(nextId);
            } else {
                playbackListener.stop();
            }
        } else if (state instanceof ViewElementRef) {
            playbackListener.onA11yEvent(state);
        } else if (state instanceof LoadResult) {
            LoadResult result = (LoadResult) state;
            ViewElementRef ref = new ViewElementRef(result.getView(), result.step);
            ref.ready = result.ready;
            playbackListener.onA11yEvent(ref);
        } else {
            onHandlerResult(callback, null);
        }
    }
}
