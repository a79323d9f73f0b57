/*
 * Decides whether a promotion's wait-for-step condition holds. It rewrites the calls in a filter
 * expression into true or false literals and hands the result to ExpressionEvaluator2. execute
 * finds the promotion and its stepsFilter entry, optionally preprocesses it, and runs
 * evaluateExpression. It then reports null to the callback on a match and false otherwise.
 * stepStates and sleepRemainingMs live on the instance, so repeated execute calls advance SLEEP
 * countdowns and pick up results that async loads, touches and keyboard toggles stored in between.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PromotionStepWaiter implements PromotionProvider, KeyboardVisibilityListener.KeyboardToggleListener, TouchEventDispatcher.TouchListener {
    /**
     * Baseline screen id, captured on the first SCREEN_WAS_CHANGED pass. Later passes compare the
     * current view against it.
     */
    public String lastScreenId = null;
    public double sleepRemainingMs = 0;
    /**
     * Held weakly, so the callback is not kept alive. If it has been cleared, NEXT_STEP_VISIBLE
     * finds no step and the baseline screen id comes from ApiManager instead.
     */
    public WeakReference<StepCallback> waitCallback = new WeakReference<>(null);
    public String promotionId = "";
    /**
     * Keys are either call names or, for STEP_ELEMENT_* calls, the full call text such as
     * "STEP_ELEMENT_VISIBLE(5)". An absent key means the check has not started yet, which differs
     * from a stored false.
     */
    public final HashMap<String, Boolean> stepStates = new HashMap<>();

    @Override
    public void onGlobalTouch(MotionEvent event) {
        // Only ACTION_DOWN counts. It records the interaction and unregisters from both sources,
        // so later touches and keyboard toggles change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stepStates.put("SCREEN_WAS_INTERACTED", true);
            KeyboardVisibilityListener.removeListener(this);
            TouchEventDispatcher.getInstance().removeListener(this);
        }
    }

    @Override
    public void onToggleSoftKeyboard(boolean visible) {
        // Hiding the keyboard also counts as interaction; showing it is ignored.
        if (!visible) {
            stepStates.put("SCREEN_WAS_INTERACTED", true);
            KeyboardVisibilityListener.removeListener(this);
            TouchEventDispatcher.getInstance().removeListener(this);
        }
    }

    @Override
    public int getRetryCount() {
        // Together with getTimeout this allows 600 attempts at 500 each. evaluateExpression
        // subtracts the same 500 from sleepRemainingMs on every pass.
        return 600;
    }

    @Override
    public int getTimeout() {
        return 500;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void execute(PromotionStep step, StepCallback callback) {
        String expression;
        try {
            this.waitCallback = new WeakReference<>(callback);
            this.promotionId = step.mPromotionId;
            // In tracking state the promotion comes from the repository, otherwise from the cache.
            // A null result fails the step at once.
            WMPromotionObject promo = SessionStateHolder.getInstance().hasTrackingState() ? PromotionRepository.getInstance().findPromotionById(promotionId) : PromotionDataManager.instance.loadPromotionFromCache(promotionId);
            if (promo == null) {
                SynoTorLog.errorStage(4, "failed to eval promotion: promoId is empty", new Object[0]);
                callback.onResult(false);
                return;
            }

            // If promo is not a WMPromotion the cast throws, and the outer catch reports false.
            JSONObject stepsFilter = ((WMPromotion) promo).stepsFilter;
            boolean matched = false;
            if (stepsFilter != null) {
                // A missing filterId entry becomes "", which fails the step immediately.
                expression = stepsFilter.optString(step.filterId, "");
                if (TextUtils.isEmpty(expression)) {
                    callback.onResult(false);
                    return;
                }
                PromotionManager.getInstance();
                try {
                    SynoTorLog.verboseStage(3, "Eval promotion expression", new Object[0]);
                    // Preprocessing runs only in tracking state. If it throws, the unprocessed
                    // expression is still evaluated.
                    if (SessionStateHolder.getInstance().hasTrackingState()) {
                        expression = PromotionManager.preprocessExpression(expression);
                    }
                } catch (Exception exc) {
                    SynoTorLog.errorStage(3, "parsedStepExpression() error: %s", new Object[]{exc.getMessage()});
                }
                expression = evaluateExpression(expression);

                SynoTorLog.debugStage(4, "start to eval wait for step: " + expression, new Object[0]);
                // Success is signalled with onResult(null). Every other path reports false,
                // including a null stepsFilter or a false evaluation.
                if (ExpressionEvaluator2.evaluate(expression).result) {
                    callback.onResult(null);
                    matched = true;
                }
            }
            if (!matched) {
                callback.onResult(false);
            }
        } catch (Exception exc) {
            SynoTorLog.error("failed to handle with wait for step " + exc.getMessage());
            callback.onResult(false);
        }
    }

    /**
     * Rewrites the calls in a fixed order: SLEEP, NEXT_STEP_VISIBLE, STEP_ELEMENT_VISIBLE,
     * STEP_ELEMENT_EXISTS, SCREEN_WAS_CHANGED, then SCREEN_WAS_INTERACTED. Other text passes
     * through unchanged.
     */
    public final String evaluateExpression(String input) {
        Pattern pattern;
        Matcher matcher;
        String group;
        if (input.contains("SLEEP")) {
            pattern = Pattern.compile("SLEEP\\((.*?)\\)");
            matcher = pattern.matcher(input);
            while (matcher.find()) {
                if (getStepState("SLEEP") == null) {
                    group = matcher.group();
                    // "SLEEP(" is 6 characters and 41 is the code of ')'. For example, SLEEP(2.5)
                    // parses "2.5" into 2500 ms. This happens only while the "SLEEP" key is
                    // absent, so the countdown starts once.
                    this.sleepRemainingMs = Double.parseDouble(group.substring(6, group.lastIndexOf(41))) * 1000.0;
                    this.stepStates.put("SLEEP", false);
                }
                // Every SLEEP call in the expression shares this one countdown, and each subtracts
                // 500 on every pass. SLEEP(1) stores false after the first pass (500 left) and
                // true on the second (0 left).
                this.sleepRemainingMs = this.sleepRemainingMs - ((double) 500);
                if (this.sleepRemainingMs <= 0.0) {
                    this.stepStates.put("SLEEP", true);
                }
                // Once SLEEP becomes true it stays true for this instance, because nothing resets
                // the key.
                input = input.replaceFirst("SLEEP\\((.*?)\\)", String.valueOf(getStepState("SLEEP")));
            }
        }
        if (input.contains("NEXT_STEP_VISIBLE")) {
            PromotionStep currentStep;
            Boolean isVisible = false;
            // The step comes from the callback. If the callback or its step is null, the value
            // stays false.
            if (waitCallback.get() == null) {
                currentStep = null;
            } else {
                currentStep = waitCallback.get().getStep();
            }
            if (currentStep != null) {
                isVisible = checkStepElement(currentStep, true, "NEXT_STEP_VISIBLE");
            }
            // A null result means an async load has started. The earlier stored value is kept, or
            // false is stored if none exists, until the load listener writes the real result.
            if (isVisible == null) {
                if (this.stepStates.get("NEXT_STEP_VISIBLE") == null) {
                    this.stepStates.put("NEXT_STEP_VISIBLE", false);
                }
            } else {
                this.stepStates.put("NEXT_STEP_VISIBLE", isVisible);
            }
            // Every NEXT_STEP_VISIBLE() occurrence gets the same stored value.
            matcher = Pattern.compile("NEXT_STEP_VISIBLE\\(\\)").matcher(input);
            while (matcher.find()) {
                input = input.replaceFirst("NEXT_STEP_VISIBLE\\(\\)", String.valueOf(getStepState("NEXT_STEP_VISIBLE")));
            }
        }

        String key;
        if (input.contains("STEP_ELEMENT_VISIBLE")) {
            matcher = Pattern.compile("STEP_ELEMENT_VISIBLE\\((.*?)\\)").matcher(input);
            while (matcher.find()) {
                key = matcher.group();
                // "STEP_ELEMENT_VISIBLE(" is 21 characters, so STEP_ELEMENT_VISIBLE(12) gives step
                // id 12. A non-integer argument throws, and execute reports false.
                Integer stepId = Integer.valueOf(key.substring(21, key.lastIndexOf(41)));
                // The full call text is the key, so each step id keeps its own result. The async
                // listener in checkStepElement writes to that same key.
                Boolean check = checkStepElementById(stepId, true, key);
                if (check == null) {
                    if (stepStates.get(key) == null) {
                        stepStates.put(key, false);
                    }
                } else {
                    stepStates.put(key, check);
                }
                input = input.replaceFirst("STEP_ELEMENT_VISIBLE\\((.*?)\\)", String.valueOf(getStepState(key)));
            }
        }

        if (input.contains("STEP_ELEMENT_EXISTS")) {
            matcher = Pattern.compile("STEP_ELEMENT_EXISTS\\((.*?)\\)").matcher(input);
            while (matcher.find()) {
                key = matcher.group();
                // "STEP_ELEMENT_EXISTS(" is 20 characters. Passing false drops the ready
                // requirement, so any loaded element counts.
                Integer stepId = Integer.valueOf(key.substring(20, key.lastIndexOf(41)));
                Boolean check = checkStepElementById(stepId, false, key);
                if (check == null) {
                    if (this.stepStates.get(key) == null) {
                        this.stepStates.put(key, false);
                    }
                } else {
                    this.stepStates.put(key, check);
                }
                input = input.replaceFirst("STEP_ELEMENT_EXISTS\\((.*?)\\)", String.valueOf(getStepState(key)));
            }
        }

        boolean current;
        if (input.contains("SCREEN_WAS_CHANGED")) {
            matcher = Pattern.compile("SCREEN_WAS_CHANGED\\(\\)").matcher(input);
            while (matcher.find()) {
                // A recorded true is final, so a change seen once stays true even if the user
                // returns to the first screen.
                if (getStepState("SCREEN_WAS_CHANGED") == Boolean.TRUE) {
                    current = true;
                } else {
                    String currentScreenId = ApiManager.getInstance().getCurrentView();
                    current = false;
                    // The first pass only records a baseline (the callback's screen id, else the
                    // current view) and yields false. Later passes store whether isCurrentView no
                    // longer matches that baseline.
                    if (this.lastScreenId != null) {
                        current = !ApiManager.getInstance().isCurrentView(this.lastScreenId);
                        this.stepStates.put("SCREEN_WAS_CHANGED", current);
                    } else {
                        if (waitCallback.get() != null) {
                            this.lastScreenId = waitCallback.get().getCurrentScreenId();
                        }
                        group = this.lastScreenId;
                        if (group == null) {
                            this.lastScreenId = currentScreenId;
                        }
                    }
                }
                input = input.replaceFirst("SCREEN_WAS_CHANGED\\(\\)", String.valueOf(current));
            }
        }

        if (input.contains("SCREEN_WAS_INTERACTED")) {
            matcher = Pattern.compile("SCREEN_WAS_INTERACTED\\(\\)").matcher(input);
            while (matcher.find()) {
                // The first pass stores false and registers for touch and keyboard events. Because
                // the key then exists, later false passes do not register again. The listeners
                // store true later.
                if (getStepState("SCREEN_WAS_INTERACTED") == Boolean.TRUE) {
                    current = true;
                } else {
                    current = false;
                    if (getStepState("SCREEN_WAS_INTERACTED") == null) {
                        stepStates.put("SCREEN_WAS_INTERACTED", false);
                        // Start listening for touches and keyboard changes on the current screen
                        TouchEventDispatcher dispatcher = TouchEventDispatcher.getInstance();
                        // This guard stops the waiter being added to the dispatcher twice.
                        if (!dispatcher.listeners.contains(this)) {
                            dispatcher.listeners.add(this);
                        }
                        KeyboardVisibilityListener.addListener(new WeakReference<Activity>(AppInspector.getInstance().findCurrentActivity()), this);
                    }
                }
                input = input.replaceFirst("SCREEN_WAS_INTERACTED\\(\\)", String.valueOf(current));
            }
        }

        return input;
    }

    // Returns null while the element is being loaded asynchronously; the result is stored under the key later
    public final Boolean checkStepElement(PromotionStep step, final boolean checkVisibility, final String key) {
        boolean isAvailable = false;
        try {
            if (step.getElement() != null) {
                CaptureTask element = step.getElement().captureTask;
                // The listener stores false for a null result, or for a not-ready result when
                // visibility is required; otherwise it stores true. It does not check the result's
                // view.
                if (element != null && element.isAsync()) {
                    PromotionLoaderUtil.loadAsync(step.getElement(), false, new PromotionLoaderUtil.LoadListener() {
                        @Override
                        public void onResult(LoadResult loadResult) {
                            stepStates.put(key, (loadResult == null || checkVisibility && !loadResult.ready) ? false : true);
                        }
                    });
                    return null;
                }
                // On the synchronous path, true requires a live view and, when checkVisibility is
                // set, the ready flag. Exceptions are logged and return false.
                LoadResult loadResult = PromotionLoaderUtil.load(new WeakReference<Activity>(AppInspector.getInstance().findCurrentActivity()), step.getElement(), false, checkVisibility);
                if (loadResult != null && loadResult.getView() != null && (!checkVisibility || loadResult.ready)) {
                    isAvailable = true;
                }
            }
        } catch (Exception exc) {
            SynoTorLog.error(exc.toString());
        }
        return isAvailable;
    }

    public final Boolean checkStepElementById(Integer stepId, boolean visibility, String info) {
        Boolean output = false;
        WMPromotion promo = (WMPromotion) (SessionStateHolder.getInstance().hasTrackingState() ? PromotionRepository.getInstance().findPromotionById(promotionId) : PromotionDataManager.instance.loadPromotionFromCache(promotionId));
        // An unknown promotion or step id gives false, never null, so no async load is pending for
        // that key.
        if (promo != null && promo.stepsById.get(stepId) != null) {
            PromotionStep step = promo.stepsById.get(stepId);
            if (step != null) {
                output = checkStepElement(step, visibility, info);
            }
        }
        return output;
    }

    public final Boolean getStepState(String str) {
        // Returns null only for a key that was never stored, which callers treat as "check not yet
        // started".
        return !this.stepStates.containsKey(str) ? null : this.stepStates.get(str);
    }
}
