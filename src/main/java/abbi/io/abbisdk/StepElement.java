/*
 * Models one step's target element, adding on top of ElementInfo the step fields for action, call
 * to action, swipe settings and input triggers. It is built from JSON plus an element id, copied
 * from another StepElement, or made as a plain grid cell from layout values. toJson writes the
 * step fields back under the same key names on top of the superclass JSON. The JSON constructor
 * and toJson work as a pair: swipe sensitivity is held inverted and restored on write, and
 * next_step_trigger is read whenever present but written only for input actions.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;

import org.json.JSONObject;

public class StepElement extends ElementInfo implements BaseModel {
    // As a grid cell: a step tile draws its own connectors (StepBadgeView.draw), so lines routed
    // through its cell are not kept.
    public void addLine(String line) {
    }

    public String action;
    public String cta;
    public String capturePosition;
    public int ctaId;
    public boolean isHybrid;
    public boolean inputAutoFocus;
    public boolean skippable;
    public boolean ignoreScreen;
    public boolean keyboardClosed;
    public boolean focusLost;
    public boolean keyboardEnterClicked;
    public String uuid;
    public String swipeDirection;
    public int swipeSensitivity;
    public boolean dismissOnAnyTap;
    public String label;
    public String type;
    // id of the captured element this step points at (key of the step's elements map)
    public String elementId;

    // Set by the grid constructor below; the other constructors leave them at their defaults.
    public int width;
    public boolean isVisible;
    public boolean isDismissible;
    public Point position;
    public Integer priority;
    public int height;
    public boolean isAnimated;
    public String title;
    public boolean isRepeatable;
    public int maxDisplays;
    public boolean isModal;
    public boolean isCancelable;
    public boolean isEnabled;
    public boolean isDimmed;

    public boolean isSwipe() {
        // Null-safe; only the exact lowercase "swipe" counts.
        return action != null && action.equals("swipe");
    }

    /**
     * Plain data holder for one cell of the step grid (DecisionTreeLayout).
     */
    public StepElement(int min_width, String name, boolean is_visible, boolean dismissable, Point position,
                       Integer priority, int min_height, boolean animation, String title, boolean is_modal,
                       boolean is_cancelable)
    {
        // Sets only the grid fields and name, so the step fields keep Java defaults, such as a
        // null cta and a swipeSensitivity of 0.
        this.width = min_width;
        this.name = name;
        this.isVisible = is_visible;
        this.isDismissible = dismissable;
        this.position = position;
        this.priority = priority;
        this.height = min_height;
        this.isAnimated = animation;
        this.title = title;
        this.isModal = is_modal;
        this.isCancelable = is_cancelable;
    }

    public StepElement(StepElement stepElement) {
        super(stepElement);
        // The copies below overwrite these defaults except dismissOnAnyTap, which stays false;
        // uuid is not copied either, so a copy has a null uuid.
        this.keyboardClosed = true;
        this.focusLost = true;
        this.keyboardEnterClicked = true;
        this.dismissOnAnyTap = false;
        this.swipeDirection = "any_side";

        this.label = stepElement.label;
        this.type = stepElement.type;
        this.action = stepElement.action;

        this.cta = stepElement.cta;
        // A null or empty cta falls back to the default step cta, so a copy always carries a
        // non-empty one.
        if (TextUtils.isEmpty(this.cta)) {
            this.cta = "abbi://wt/step";
        }

        this.capturePosition = stepElement.capturePosition;
        this.ctaId = stepElement.ctaId;

        this.isHybrid = stepElement.isHybrid;
        this.inputAutoFocus = stepElement.inputAutoFocus;
        this.skippable = stepElement.skippable;
        this.ignoreScreen = stepElement.ignoreScreen;

        this.keyboardClosed = stepElement.keyboardClosed;
        this.focusLost = stepElement.focusLost;
        this.keyboardEnterClicked = stepElement.keyboardEnterClicked;
        this.swipeDirection = stepElement.swipeDirection;
        this.swipeSensitivity = stepElement.swipeSensitivity;
        this.elementId = stepElement.elementId;

    }

    @Override
    public JSONObject toJson() {
        // If super.toJson throws, this empty object is returned; a later throw returns the object
        // filled up to that point.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = super.toJson();
            // The capture task is nested as a JSON string; put with a null value removes the key,
            // so "data" is left out, as is any null label, type or action.
            jsonObject.put("data", this.captureTask != null ? this.captureTask.toJson().toString() : null);
            jsonObject.put("label", this.label);
            jsonObject.put("type", this.type);
            jsonObject.put("action", this.action);
            if (isSwipe()) {
                jsonObject.put("swipe_direction", this.swipeDirection);
                // Writes the inverted value as a string: a stored 70 becomes "30", which the JSON
                // constructor reads with optInt as 30 and stores again as 70.
                jsonObject.put("swipe_sensitivity", Integer.toString(100 - this.swipeSensitivity));
            }
            if (this.action != null &&
                    this.action.equals("input")) {
                JSONObject nextStepTrigger = new JSONObject();
                nextStepTrigger.put("keyboard_closed", this.keyboardClosed);
                nextStepTrigger.put("focus_lost", this.focusLost);
                nextStepTrigger.put("keyboard_enter_clicked", this.keyboardEnterClicked);
                jsonObject.put("next_step_trigger", nextStepTrigger);
            }
            // After JSON parsing uuid is at least "", so only grid-built or copied elements leave
            // this key out.
            if (this.uuid != null) {
                jsonObject.put("uuid", this.uuid);
            }
            jsonObject.put("cta", this.cta);
            jsonObject.put("capture_position", this.capturePosition);
            jsonObject.put("cta_id", this.ctaId);
            jsonObject.put("elementid", this.elementId);
            jsonObject.put("is_hybrid", this.isHybrid);
            jsonObject.put("input_auto_focus", this.inputAutoFocus);
            jsonObject.put("skippable", this.skippable);
            jsonObject.put("dismiss_on_any_tap", this.dismissOnAnyTap);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return jsonObject;
    }

    public StepElement(JSONObject json, String elementId) {
        super(json);
        // Defaults are set before the try, so any field not reached when parsing throws keeps
        // them, and elementId, set after the catch, is always assigned.
        this.keyboardClosed = true;
        this.focusLost = true;
        this.keyboardEnterClicked = true;
        this.dismissOnAnyTap = false;
        this.swipeDirection = "any_side";
        try {
            // optString gives "" for a missing key, and the same holds for uuid and
            // capture_position below.
            this.label = json.optString("label");
            this.type = json.optString("type");
            this.action = json.optString("action");

            this.cta = json.optString("cta");
            if (TextUtils.isEmpty(this.cta)) {
                this.cta = "abbi://wt/step";
            }

            this.capturePosition = json.optString("capture_position");
            this.ctaId = json.optInt("cta_id");
            this.isHybrid = json.optBoolean("is_hybrid");

            // inputAutoFocus defaults to true when absent, while skippable, dismissOnAnyTap and
            // ignoreScreen default to false.
            this.inputAutoFocus = json.optBoolean("input_auto_focus", true);
            this.skippable = json.optBoolean("skippable", false);
            this.dismissOnAnyTap = json.optBoolean("dismiss_on_any_tap", false);
            this.ignoreScreen = json.optBoolean("ignore_screen", false);

            // Stored inverted; toJson() converts it back
            this.swipeSensitivity = 100 - json.optInt("swipe_sensitivity", 50);
            this.swipeDirection = json.optString("swipe_direction", "any_side");
            this.uuid = json.optString("uuid");
            JSONObject trigger = json.optJSONObject("next_step_trigger");
            // An absent or empty trigger keeps all three flags true, and a present one fills each
            // missing flag with true.
            if (trigger != null && trigger.length() != 0) {
                this.keyboardClosed = trigger.optBoolean("keyboard_closed", true);
                this.focusLost = trigger.optBoolean("focus_lost", true);
                this.keyboardEnterClicked = trigger.optBoolean("keyboard_enter_clicked", true);
            }

        } catch (Exception e) {
            SynoTorLog.error("Couldn't parse element object: " + e.toString());
        }
        this.elementId = elementId;
    }
}
