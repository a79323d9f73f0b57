/*
 * Resolves a step condition expression and reports it to a listener as a string. Expressions
 * without STEP_ELEMENT_VISIBLE or STEP_ELEMENT_EXISTS are passed on after mention resolution.
 * Otherwise evaluateSteps collects the referenced step ids, looks up each step's element,
 * synchronously or through StepResultCallback, and records a boolean per step. Once every expected
 * step has a result, each call is replaced by its boolean and the rewritten expression goes to the
 * listener. Errors in evaluate or setStepResult report "false".
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StepConditionEvaluator {

    public String expression;
    public String callbackTag;

    public interface ResultListener {
        void onResult(String expression, String callbackTag);
    }

    /**
     * Held weakly so a pending evaluation does not keep the listener alive; every report checks it
     * first and is dropped if it has been collected.
     */
    public WeakReference<ResultListener> listener;

    public StepConditionEvaluator(String expression, String callbackTag, ResultListener listener) {
        this.listener = new WeakReference<>(listener);
        this.callbackTag = callbackTag;
        // Null or empty input becomes "", which evaluate reports as "false".
        this.expression = !TextUtils.isEmpty(expression) ? MentionUtils.resolveMentions(expression) : "";
    }

    public final Boolean getStepResult(Integer key) {
        // A step without a recorded result reads as false.
        return !stepResults.containsKey(key) ? false : stepResults.get(key);
    }

    public final void setStepResult(Integer key, Boolean result) {
        try {
            stepResults.put(key, result);
            // Returns early while any expected step id lacks a result, so the listener fires only
            // once all are in; each later call fires it again.
            for (int k : expectedResults.keySet()) {
                if (!stepResults.containsKey(k)) {
                    return;
                }
            }
            if (this.listener.get() != null) {
                this.listener.get().onResult(replaceStepPlaceholders(expression), callbackTag);
            }
        } catch (Exception ex) {
            // In case of error return result of expression as false
            if (this.listener.get() != null) {
                this.listener.get().onResult(String.valueOf(false), callbackTag);
            }
        }
    }


    /**
     * Step id to required state (true: visible, false: exists), filled by evaluateSteps; its keys
     * decide when setStepResult reports.
     */
    public HashMap<Integer, Boolean> expectedResults = new HashMap<>();
    /**
     * Recorded outcome per step, written only through setStepResult.
     */
    public HashMap<Integer,Boolean> stepResults = new HashMap<>();

    /**
     * Without a reachable listener nothing is evaluated and no report is sent.
     */
    public void evaluate(String workflowId) {
        if (this.listener.get() != null) {
            try {
                if (!TextUtils.isEmpty(expression)) {
                    // No step functions: the expression is handed over unchanged for the listener
                    // to use.
                    if (!expression.contains("STEP_ELEMENT_VISIBLE") && !expression.contains("STEP_ELEMENT_EXISTS")) {
                        this.listener.get().onResult(expression, callbackTag);
                    } else {
                        evaluateSteps(workflowId);
                    }
                } else {
                    this.listener.get().onResult(String.valueOf(false), callbackTag);
                }
            } catch (Exception ex) {
                this.listener.get().onResult(String.valueOf(false), callbackTag);
            }
        }
    }

    /**
     * Replaces each STEP_ELEMENT_VISIBLE(n) and STEP_ELEMENT_EXISTS(n) with the recorded result
     * for n. With step 4 true and step 7 unrecorded, "STEP_ELEMENT_VISIBLE(4) &&
     * STEP_ELEMENT_EXISTS(7)" becomes "true && false". A non-numeric id makes Integer.valueOf
     * throw, which setStepResult turns into a "false" report.
     */
    public final String replaceStepPlaceholders(String expression) {
        if (expression.contains("STEP_ELEMENT_VISIBLE")){
            Matcher matcher = Pattern.compile("STEP_ELEMENT_VISIBLE\\((.*?)\\)").matcher(expression);
            while (matcher.find()) {
                String group = matcher.group();
                // skip "STEP_ELEMENT_VISIBLE("
                int start = 21;
                int end = group.lastIndexOf(')');
                // The matcher scans the original string while replaceFirst rewrites the leftmost
                // remaining call, so both move through the calls in the same order.
                expression = expression.replaceFirst("STEP_ELEMENT_VISIBLE\\((.*?)\\)", String.valueOf(getStepResult(Integer.valueOf(group.substring(start, end)))));
            }
        }
        if (expression.contains("STEP_ELEMENT_EXISTS")){
            Matcher matcher = Pattern.compile("STEP_ELEMENT_EXISTS\\((.*?)\\)").matcher(expression);
            while (matcher.find()) {
                String group = matcher.group();
                // skip "STEP_ELEMENT_EXISTS("
                int start = 20;
                int end = group.lastIndexOf(')');
                expression = expression.replaceFirst("STEP_ELEMENT_EXISTS\\((.*?)\\)", String.valueOf(getStepResult(Integer.valueOf(group.substring(start, end)))));
            }
        }
        return expression;
    }

    /**
     * true means the element must be visible (ready), false means it only has to exist. A step
     * listed under both ends up false, because EXISTS is scanned last. If the promotion or step
     * isn't found, its result is recorded as false.
     */
    public final void evaluateSteps(String workflowId) {

        // Both scans read the original expression; an id repeated within one function just
        // overwrites its own entry.
        if (this.expression.contains("STEP_ELEMENT_VISIBLE")) {
            Matcher matcher = Pattern.compile("STEP_ELEMENT_VISIBLE\\((.*?)\\)").matcher(expression);
            while (matcher.find()) {
                String group = matcher.group();
                int start = 21;
                int end = group.lastIndexOf(')');
                int stepId = Integer.parseInt(group.substring(start, end));
                expectedResults.put(stepId, true);
            }
        }
        if (this.expression.contains("STEP_ELEMENT_EXISTS")) {
            Matcher matcher = Pattern.compile("STEP_ELEMENT_EXISTS\\((.*?)\\)").matcher(expression);
            while (matcher.find()) {
                String group = matcher.group();
                int start = 20;
                int end = group.lastIndexOf(')');
                int stepId = Integer.parseInt(group.substring(start, end));
                expectedResults.put(stepId, false);
            }
        }


        for (int stepId : expectedResults.keySet()) {

            Boolean expectedResult = expectedResults.get(stepId);
            WMPromotionObject wmPromotionObject;
            // The promotion comes from the live repository while tracking state exists, otherwise
            // from the cache; it is looked up again for every step.
            if (SessionStateHolder.getInstance().hasTrackingState()) {
                wmPromotionObject = PromotionRepository.getInstance().findPromotionById(workflowId);
            } else {
                wmPromotionObject = PromotionDataManager.instance.loadPromotionFromCache(workflowId);
            }

            PromotionStep step = null;

            if (wmPromotionObject != null) {
                step = ((WMPromotion) wmPromotionObject).stepsById.get(stepId);
            }

            if (step != null && step.getElement() != null) {
                CaptureTask task = step.getElement().captureTask;
                // Async capture: StepResultCallback records the result later, so the listener may
                // fire after this method returns.
                if (task != null && step.getElement().captureTask.isAsync()) {
                    try {
                        StepElement element = step.getElement();
                        if (element != null) {
                            PromotionLoaderUtil.findElementViaBridge(element, true,
                                    new StepResultCallback(this, expectedResult, step));
                        }
                    } catch (Exception e) {
                        // A failure to start the lookup records false for the step at once.
                        setStepResult(step.stepUuid, false);
                        SynoTorLog.logException(e);
                    }
                } else {
                    if (step.getElement() != null) {
                        boolean ret = true;
                        try {
                            // Synchronous lookup in the current activity; when visibility is
                            // expected, an element that is found but not ready still counts as
                            // false.
                            ViewElementRef elementRef = PromotionLoaderUtil.findElement(new WeakReference<Activity>(AppInspector.getInstance().findCurrentActivity()),
                                    step.getElement(), false, expectedResult);
                            if (elementRef == null || elementRef.getView() == null) {
                                // Element not found
                                ret = false;
                            } else {
                                // Element Found
                                if (expectedResult && !elementRef.ready) {
                                    // We expect element to be visible but it is not
                                    ret = false;
                                }
                            }
                        } catch (Exception ex) {
                            SynoTorLog.error(ex.toString());
                            ret = false;
                        }
                        setStepResult(step.stepUuid, ret);
                    }
                }
            } else {
                // A missing promotion, step or element records false under the id taken from the
                // expression.
                setStepResult(stepId, false);
            }
        }
    }




}
