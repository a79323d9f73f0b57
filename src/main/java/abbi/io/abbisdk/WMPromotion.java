/*
 * Promotion model parsed from JSON that keeps its steps in two forms: a list by position and, when
 * isSWT holds, a map keyed by each step's stepUuid. currentStepId is read as a list index or as a
 * map key depending on isSWT, and getCurrentStep, the edit-counting methods and serialization pick
 * the same form. The constructor also registers element ids referenced by steps_filter and
 * start_point with ElementStateTracker. setRenderer records whether the highlighted view sits
 * inside a NavigationMenuView or NavigationView.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WMPromotion extends WMPromotionObject {
    public SpotlightHighlight renderer;
    public List<PromotionStep> steps = new ArrayList();
    /**
     * Filled only for SWT promotions and for steps with a uuid, and a repeated uuid keeps the last
     * step; its values are the same objects as the list entries.
     */
    public HashMap<Integer, PromotionStep> stepsById = new HashMap<>();
    public Integer initialStepId;
    /**
     * A list index for ordinary promotions, a stepsById key for SWT ones.
     */
    public int currentStepId;
    public TransitionConfig animation;
    public JSONObject context;
    public JSONObject stepsFilter;
    public JSONObject startPoint;
    public boolean hasNavigationMenu;

    public int getStepCount() {
        return this.steps.size();
    }

    public void clearEdits() {
        // Going through the list also covers stepsById, since the map holds the same step objects.
        if (this.steps != null) {
            for (int i = 0; i < this.steps.size(); i++) {
                if (this.steps.get(i).hasLayoutFlags()) {
                    this.steps.get(i).captureData = null;
                    this.steps.get(i).layoutFlags = 0;
                    SynoTorLog.debug("step " + i + " clear edit");
                }
            }
        }
    }

    public WMPromotion(JSONObject p, int version) {
        super(p);
        JSONArray stepObjects = p.optJSONArray("steps");
        // A step that fails to parse is logged and skipped, so later steps shift down one index.
        if (stepObjects != null && stepObjects.length() != 0) {
            for (int i = 0; i < stepObjects.length(); i++) {
                try {
                    PromotionStep step = new PromotionStep(stepObjects.getJSONObject(i), version, this.mPromotionId);
                    this.steps.add(step);
                    if (step.stepUuid != null && isSWT()) {
                        this.stepsById.put(step.stepUuid, step);
                    }
                } catch (Exception e) {
                    SynoTorLog.error("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }
        // optInt gives 0 when the key is missing or not numeric; ordinary promotions keep
        // currentStepId 0, the first list entry.
        this.initialStepId = p.optInt("initial_step_id");
        if (isSWT()) {
            this.currentStepId = this.initialStepId;
        }
        this.stepsFilter = p.optJSONObject("steps_filter");
        JSONObject elements = p.optJSONObject("elements");
        bindElements(elements, this.stepsFilter);
        this.startPoint = p.optJSONObject("start_point");
        // Both filters are matched against the same elements object; either call is skipped when
        // its filter or elements is absent.
        bindElements(elements, this.startPoint);
        try {
            JSONObject animationPayload = p.optJSONObject("animation");
            this.animation = animationPayload != null ? new TransitionConfig(animationPayload) : null;
        } catch (Exception e2) {
            SynoTorLog.error("" + e2.getMessage());
        }

        this.context = p.optJSONObject("context");

    }

    public int countEditedSteps() {
        int count = 0;
        // SWT steps without a uuid are outside stepsById and so are not counted.
        if (!isSWT() || this.stepsById == null) {
            if (this.steps != null) {
                for (int i = 0; i < this.steps.size(); i++) {
                    if (this.steps.get(i).hasLayoutFlags()) {
                        SynoTorLog.debug("step " + i + " was edited");
                        count++;
                    }
                }
            }
            return count;
        }
        for (Map.Entry<Integer, PromotionStep> entry : this.stepsById.entrySet()) {
            if (entry.getValue().hasLayoutFlags()) {
                SynoTorLog.debug("step " + entry.getKey() + " was edited");
                count++;
            }
        }
        return count;
    }

    public CaptureTask getCurrentStyle() {
        return (getCurrentStep() == null || getCurrentStep().getElement() == null) ? null : getCurrentStep().getElement().captureTask;
    }

    public boolean isCurrentStepLocked() {
        try {
            return getCurrentStep() != null && getCurrentStep().getElement() != null && getCurrentStep().getElement().isHybrid;
        } catch (Exception e) {
            // Exceptions, such as an index beyond the list in getCurrentStep, give false.
            return false;
        }
    }

    public void setRenderer(SpotlightHighlight renderer){
        this.renderer = renderer;
        try {
            // A null renderer throws inside the try and leaves the flag false, though the field is
            // still assigned.
            if (
                    renderer.getView() != null
                    && WindowViewUtils.findAncestorOf(
                            renderer.getView(),
                            new Class[]{NavigationMenuView.class, NavigationView.class}
                    ) != null
            ) {
                this.hasNavigationMenu = true;
            } else {
                this.hasNavigationMenu = false;
            }
        } catch (Exception e){
            this.hasNavigationMenu = false;
        }

    }

    public void setCurrentStyle(CaptureTask style) {
        // When there is no current step or element, the style is dropped without notice.
        if (!(getCurrentStep() == null || getCurrentStep().getElement() == null)) {
            getCurrentStep().getElement().captureTask = style;
        }
    }

    public PromotionStep getStep(int index) {
        return this.steps.get(index);
    }

    public PromotionStep getStepById(Integer stepId) {
        return this.stepsById.get(stepId);
    }

    public final void bindElements(JSONObject elements, JSONObject stepsFilter2) {
        if (elements != null && stepsFilter2 != null) {
            ArrayList elementIds = new ArrayList<>();
            try {
                Iterator<String> keys = stepsFilter2.keys();
                // Every value of the filter object is parsed for element ids, whatever its key.
                while (keys.hasNext()) {
                    elementIds.addAll(ViewHelper3.extractElementIds(stepsFilter2.optString(keys.next())));
                }
                ElementStateTracker.getInstance().updateElements(elementIds, elements);
            } catch (Exception e) {
                SynoTorLog.error("" + e.getMessage());
            }
        }
    }

    public PromotionStep getCurrentStep() {
        // An SWT lookup returns null for an unknown id; an ordinary lookup throws when the index
        // is out of range.
        return (PromotionStep) (isSWT() ? this.stepsById.get(this.currentStepId) : this.steps.get(this.currentStepId));
    }

    public final JSONObject toJsonWithSteps() {
        JSONObject edited = toJson();
        try {
            // Style is reset to an empty object only when at least one step exists; steps are
            // written in list order, or in HashMap order for SWT, and version is set to 1 either
            // way.
            if (!isSWT() || this.stepsById == null) {
                if (this.steps != null) {
                    JSONArray stepsJSON = new JSONArray();
                    for (int i = 0; i < this.steps.size(); i++) {
                        edited.put("style", new JSONObject());
                        stepsJSON.put(this.steps.get(i).toJson());
                    }
                    edited.put("steps", stepsJSON);
                    edited.put("version", 1);
                }
            } else {
                JSONArray stepsJSON2 = new JSONArray();
                for (Map.Entry<Integer, PromotionStep> step : this.stepsById.entrySet()) {
                    edited.put("style", new JSONObject());
                    stepsJSON2.put(step.getValue().toJson());
                }
                edited.put("steps", stepsJSON2);
                edited.put("version", 1);
                // Only this SWT branch writes initial_step_id.
                if (this.initialStepId != null) {
                    edited.put("initial_step_id", this.initialStepId);
                }
            }
        } catch (Exception e) {
            // On an exception the partly filled object is still returned.
            SynoTorLog.error("Exception: " + e.getMessage());
        }
        return edited;
    }
}
