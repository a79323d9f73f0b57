package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;

import org.json.JSONObject;

public class PromotionEventBus implements StepAction.PlaybackListener {
    public WMPromotion promotion;
    public List<WalkthroughListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>(); // also added from bus threads (KEY_SHOUTOUT_STARTED)
    public int stepIndex; //current step

    public ArrayList<Integer> stepHistory = new ArrayList<>();

    public PromotionStep currentStep;
    public PromotionStep previousStep;
    public int startStepIndex;

    /**
     * Pending evaluations of the step a smart walkthrough should start from. They are run
     * asynchronously, after a short delay.
     **/
    public ArrayList<StepConditionEvaluator> pendingRequests = new ArrayList<>();
    public boolean startNotified = false;
    public boolean finishNotified = false;
    public boolean finished = false;


    public StepAction stepController;
    /*
     * True for a smart walkthrough: steps are then looked up by their id and the next step is
     * taken from the current step, instead of moving on by position.
     * */
    public boolean walkThroughMode = false;

    /**
     * walkthrough playback callbacks
     */
    public interface WalkthroughListener {

        /**
         * notify that the walkthrough has started
         */
        void onStart(WMPromotion wtp);

        /**
         * notify to listener about step that should be ignore
         */
        void onStepCancelled(WMPromotion wtp, PromotionStep trigger);

        /**
         * when moving from step to step
         */
        void onStepChanged(WMPromotion wtp, PromotionStep fromStep, PromotionStep toStep, ViewElementRef startViewRef);

        /**
         * notify that the walkthrough has finished
         *
         * @param wtp    the finished walkthrough
         * @param action
         */
        void onFinished(WMPromotion wtp, String action);

        /**
         * when we actually played a promotion
         */
        void onPromotionShown(WMPromotion wtp);

        /**
         * when promotion playback was stopped
         */
        void onDismissed(WMPromotion wtp);


        /**
         * notify that a new step has been shown
         */
        void onStepShown(WMPromotion wtp);
    }

    public PromotionEventBus(WalkthroughListener listener) {
        listeners.add(listener);
        previousStep = null;
        stepHistory.clear();
        currentStep = null;
        stepController = new StepAction(this);
    }

    /**
     * move to next step of currently promoted promotion
     * if no currently promoted promotion exists, will return quietly
     */
    public void advance() {

        if (promotion == null) {
            return;
        }

        int nextStepIndex;

        if (!finished) {
            //start was not notified yet: play the current step again
            if (!startNotified && currentStep != null) {
                playStep(currentStep);
                return;
            }

            if (!walkThroughMode && stepIndex < promotion.getStepCount() - 1) {
                // If there is next step
                nextStepIndex = stepIndex + 1;
            } else {
                if (!walkThroughMode || promotion.getCurrentStep() == null ||
                  promotion.getCurrentStep().nextStepMap == null
                    && (promotion.getCurrentStep().nextStepId == null || promotion.getCurrentStep().nextStepId <= 0)) {
                    // Walkthrough finished
                    for (WalkthroughListener listener : listeners) {
                        listener.onFinished(promotion, null);
                    }
                    finished = true;
                    reset();
                    return;
                }
                if(walkThroughMode){
                    //Check null
                    int nextStepID = -1;
                    if(promotion != null && promotion.getCurrentStep() != null){
                        if(promotion.getCurrentStep().nextStepId != null) {
                            nextStepID = promotion.getCurrentStep().nextStepId;
                        }
                    }else{
                        if(currentStep != null) {
                            nextStepID = currentStep.stepUuid;
                        }
                    }
                    nextStepIndex = nextStepID;
                }else{
                    nextStepIndex = stepIndex + 1;
                }
            }

            stepIndex = nextStepIndex;
            playStepAtIndex2(nextStepIndex);
        }
    }


    public final void reset() {
        stepController.playbackListener = null;
        currentStep = previousStep = null;
        stepHistory.clear();
        startStepIndex = stepIndex = 0;
        startNotified = finishNotified = false;
    }

    /**
     * play a step at a certain index (at this point we know step is valid)
     */
    public final void playStepAtIndex2(int stepIndex) {

        if (promotion == null) {
            SynoTorLog.error("playStepAtIndex() called with empty step object at index: " + stepIndex);
            return;
        }

        PromotionStep nextStep = null;
        if(walkThroughMode){
            nextStep = promotion.getStepById(stepIndex);
        }else{
            nextStep = promotion.steps.get(stepIndex);
        }

        if (nextStep == null || promotion == null || promotion.getCurrentStep() == null) {
            return;
        }

        promotion.getCurrentStep().mPromotionEventsData.startType = promotion.getCurrentStep().mPromotionEventsData.restarted ? 3 : 1;
        this.stepIndex = stepIndex;
        promotion.currentStepId = stepIndex;
        playStep(nextStep);
    }

    /**
     * start playing a promotion according to its walkthrough mode
     */

    public final void startPromotion(WMPromotion promotion) {
        Integer startIndex;

        try {
            if (promotion.isSWT()) {
                TaskExecutors.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getStartStepIDIfSWT(promotion);
                    }
                }, 100L);

            } else {
                startIndex = findStartStepIndex(promotion, true);
                if (startIndex != null) {
                    SynoTorLog.info("Walkthrough will start from relevant step index (%s)", startIndex + 1);
                    promotion.getStep(startIndex).mPromotionEventsData.startType = (startIndex > 0) ? 4 : 1;

                    playWalkThrough2(promotion, startIndex);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to getStartStep " + e.getMessage());
        }
    }

    private void getStartStepIDIfSWT(final WMPromotion promotion) {
        try {
            final HashMap results = new HashMap();
            JSONObject startFrom = promotion.startPoint;
            if (startFrom == null) {
                playWalkThrough2(promotion, promotion.initialStepId);
                return;
            }
            final List stepIds = new DecisionTreeLayout(promotion.stepsById, promotion.initialStepId, 0, promotion.mPromotionEventsData.isEmpty()).getNodeIds();
            for (int index = 0; index < stepIds.size(); index++) {
                String expression = startFrom.optString(String.valueOf(stepIds.get(index)), null);
                StepConditionEvaluator evaluator = new StepConditionEvaluator(expression, String.valueOf(stepIds.get(index)), new StartStepResolver(this, results, stepIds, promotion));
                pendingRequests.add(evaluator);
                evaluator.evaluate(promotion.mPromotionId);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to getStartFromStepId " + e.getMessage());
            playWalkThrough2(promotion, promotion.initialStepId);
        }
    }

    /**
     * play a walkthrough starting from a certain step
     *
     * @param wtp
     * @param startIndex
     */
    public void playWalkThrough2(WMPromotion wtp, Integer startIndex) {
        reset();

        if (wtp == null) {
            SynoTorLog.error("playWalkThrough() failed with wt promotion object == null!!");
            return;
        }

        walkThroughMode = wtp.isSWT();
        finished = false;

        promotion = wtp;
        stepIndex = startStepIndex = startIndex;
        currentStep = walkThroughMode ? wtp.stepsById.get(startIndex) : wtp.getStep(startIndex);
        wtp.currentStepId = startIndex;

        playStep(currentStep);
    }

    /**
     * play a single step in the list
     *
     * @param step
     */
    public void playStep(final PromotionStep step) {
        try {

            if (step == null || promotion == null) {
                SynoTorLog.error("PlayStep() called with empty step object or mWtPromotionObject is null");
                return;
            }

            if (currentStep != null && (currentStep != step || previousStep == null)) {
                stepHistory.add(currentStep.stepUuid);
                previousStep = currentStep;
            }

            currentStep = step;

            if (step.stepType == 3 || step.stepType == 4
               || step.stepType == 5 || step.stepType == 7) {
                PromotionTracker.recordStep(promotion, step, previousStep);

            }

            stepController.showStep(step);

            //Trigger Listeners
            for (WalkthroughListener listener : listeners) {
                listener.onStepShown(promotion);
            }

        } catch (Exception e) {
            SynoTorLog.error("failed to play step " + e.getMessage());
        }
    }


    /**
     * find the index of the first step the walkthrough can start from
     *
     * @param wtp
     * @return the step index, or null if none was found
     */
    public static Integer findStartStepIndex(WMPromotion wtp, boolean performMeetConditionsCheck) {
        Integer result = null;
        int stepIndex = 0;

        try {
            if (wtp.isSWT()) {
                result = wtp.initialStepId;
            } else {
                while (stepIndex < wtp.getStepCount()) {
                    PromotionStep step = wtp.getStep(stepIndex);

                    boolean noSelectorButMeetsConditions = performMeetConditionsCheck && step != null &&
                      (wtp.stepsFilter != null && wtp.stepsFilter.optString(step.filterId).length() > 0 && ExpressionEvaluator2.evaluate(wtp.stepsFilter.optString(step.filterId)).result);


                    if (step != null &&
                      (noSelectorButMeetsConditions || (step.filterView != null && ApiManager.getInstance().isCurrentView(step.filterView)) ||
                      step.isBeaconStep())) {

                        // A modal step is only taken when its popup state matches the current window
                        if (!step.isModalStep() || (step.getElement() != null && step.getElement().captureTask != null && WindowViewUtils.hasPopupRoot() == step.getElement().captureTask.onDialog)) {
                            // We found the step we want to resume
                            return stepIndex;
                        }
                    }

                    stepIndex++;
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return result;
    }

    public void onA11yEvent(PlaybackState state) {

        if (promotion == null) {
            return;
        }

        if (stepIndex == startStepIndex) {
            for (WalkthroughListener listener : listeners) {
                listener.onStart(promotion);
                startNotified = true;
            }
        }

        if (!finishNotified) {
            for (WalkthroughListener listener : listeners) {
                listener.onPromotionShown(promotion);
                finishNotified = true;
            }
        }

        for (WalkthroughListener listener : listeners) {
            if (previousStep != null && currentStep != null) {
                listener.onStepChanged(promotion, previousStep, currentStep, (ViewElementRef) state);
            }
        }
    }

    /**
     * stop whatever's currently playing
     */
    public void stop() {

        if (promotion == null) {
            return;
        }

        //notify listeners and reset the playback state
        for (WalkthroughListener listener : listeners) {
            if (currentStep != null) {
                listener.onStepCancelled(promotion, currentStep);
            }
            listener.onDismissed(promotion);
        }
        reset();
    }


    /**
     * play the current step again
     */
    public void replay() {
        if (currentStep != null) {
            currentStep.mPromotionEventsData.restarted = true;
            playStep(currentStep);
        }
    }

}
