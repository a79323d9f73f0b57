/*
 * Copies a WMPromotion's name, trigger, label, current step, current step id, step counts, step
 * list and class into public fields, next to three visibility flags given by the caller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import java.util.List;

/**
 * A snapshot of a WMPromotion taken at construction. steps holds the same list reference, not a
 * copy.
 */
public class PromotionState {
    public String name;
    public int priority;
    public String eventsKey;
    public PromotionStep promotion;
    public int currentStepId;
    public int stepCount;
    public List<PromotionStep> steps;
    public int editedStepCount;

    public boolean isVisible;
    public boolean isDismissed;
    public boolean isPreview;
    public int promotionClass;

    public PromotionState(WMPromotion promotionSteps, boolean isVisible, boolean isDismissed, boolean isPreview) {
        this.name = promotionSteps.mName;
        // priority comes from the events trigger value and eventsKey from the events label.
        this.priority = promotionSteps.mPromotionEventsData.trigger;
        this.eventsKey = promotionSteps.mPromotionEventsData.label;
        this.promotion = promotionSteps.getCurrentStep();
        // The current step and its id are read together, so they match at construction.
        this.currentStepId = promotionSteps.currentStepId;
        this.stepCount = promotionSteps.getStepCount();
        this.steps = promotionSteps.steps;
        // The edited-step count is computed once here and does not follow later edits to the
        // shared step list.
        this.editedStepCount = promotionSteps.countEditedSteps();

        this.isVisible = isVisible;
        this.isDismissed = isDismissed;
        this.isPreview = isPreview;
        this.promotionClass = promotionSteps.mCls;
    }
}
