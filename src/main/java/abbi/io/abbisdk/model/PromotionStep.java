/*
 * Models one step of a promotion: its target elements, its components and the canvases (screens)
 * they draw on, its automation settings, and links to the next step or to a connected campaign. A
 * step is built either by parsing server JSON or by copying another step with new capture data and
 * text. The JSON constructor handles two layouts, translating the older style-and-widgets layout
 * into the same components-plus-canvas model. toJson writes the step back to JSON. The lookup
 * helpers read the entry screen, its widgets and the display text by scanning components of type 1
 * or 4 against the canvas map.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.ABBIFlags$EnumUnboxingSharedUtility;
import abbi.io.abbisdk.BubbleAssetKeys;
import abbi.io.abbisdk.CaptureTask;
import abbi.io.abbisdk.ElementData;
import abbi.io.abbisdk.GeneralUtils;
import abbi.io.abbisdk.NamedValue;
import abbi.io.abbisdk.NumericStringComparator;
import abbi.io.abbisdk.PromotionConfig;
import abbi.io.abbisdk.PromotionRepository;
import abbi.io.abbisdk.Screen;
import abbi.io.abbisdk.SafeStartLink;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.StepElement;
import abbi.io.abbisdk.SwitchMap;
import abbi.io.abbisdk.TapEffectConfig;
import abbi.io.abbisdk.TransitionConfig;
import abbi.io.abbisdk.ViewStyleParser;
import abbi.io.abbisdk.WalkthroughElement;
import abbi.io.abbisdk.AuthCache;
import abbi.io.abbisdk.api.ApiManager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionStep extends WMPromotionObject {

    /**
     * Elements keyed by numeric id; the JSON constructor parses each key of the "elements" object
     * with Long.valueOf and skips any key that is not a number. getElement reads the entry under
     * elementId.
     */
    public HashMap<Long, StepElement> elements;
    public long elementId;
    public String viewId;
    public String filterId;
    public String filterView;
    public JSONObject actionData;
    /**
     * Step type code. The JSON constructor sets it to -1 when absent and may derive it afterwards.
     * Code 0 or 1 is modal, 2 beacon, 3 cover, and 5 uses nextStepMap instead of nextStepId.
     */
    public int stepType;
    public JSONArray stepActions;
    public WalkthroughElement captureData;
    public List<PromotionElement> components = new ArrayList<>();
    /**
     * Screens keyed by canvas id; each component's canvasId is looked up here to find what it
     * draws.
     */
    public HashMap<Integer, Screen> canvas = new HashMap<>();
    public int layoutFlags;
    public boolean hasMainComponent;
    public String validation;
    public String groupId;
    public TapEffectConfig automation;
    public Integer stepUuid;
    public Integer nextStepId;
    public String connectedCampaign;
    public String stepDisplayText;
    public String connectedCls;
    /**
     * Filled lazily by getPromotionInfo and only once a connected promotion is found.
     */
    public NamedValue cachedPromotionInfo;
    public String segmentDisplayName;
    /**
     * A value of -1 means no start point segment; toJson writes the field only when it is above
     * -1.
     */
    public Integer startPointSegmentId = -1;
    public String startPointRepresentative;
    public boolean isHighlight;
    /**
     * Used when stepType is 5: maps a key to a next step id, with null for entries whose JSON
     * value was missing, not an int, or -1.
     */
    public HashMap<String, Integer> nextStepMap;
    public String backcoverCta;
    public String lockRotation;
    public TransitionConfig animation;

    /**
     * Builds a step from another one plus new capture data. Any type other than 1 also clears
     * translatable fields and puts stepText into the first text widget; type 1 instead keeps the
     * source's start point segment data.
     */
    public PromotionStep(PromotionStep source, WalkthroughElement data, String stepText, int type) {

        super();

        mCls = source.mCls;
        mTrigger = source.mTrigger;
        // The filter view comes from the view current at copy time, not from the source step.
        filterView = ApiManager.getInstance().getCurrentView();
        viewId = source.viewId;
        HashMap<Integer, Screen> stepCanvas = source.canvas;
        HashMap<Integer, Screen> deepCopy = new HashMap<>();
        // Each Screen goes through its copy constructor, so the new canvas map and its Screen
        // objects are separate from the source's.
        for (Map.Entry<Integer, Screen>element : stepCanvas.entrySet()) {
            Screen newElement = new Screen(element.getValue());
            deepCopy.put(element.getKey(), newElement);
        }
        canvas = deepCopy;
        if (type != 1) {
            // Clears translatableFields on every widget of the copied screens for types other than
            // 1.
            for (Map.Entry<Integer, Screen> element : deepCopy.entrySet()) {
                if (element.getValue().widgets != null) {
                    for (int i=0; i< element.getValue().widgets.size(); i++) {
                        element.getValue().widgets.get(i).translatableFields = null;
                    }
                }
            }
        }
        // The components list is shared with the source step, not copied, so changes to its
        // elements show in both steps.
        components = source.components;
        groupId = source.groupId;
        validation = source.validation;
        mCap = source.mCap;
        hasMainComponent = source.hasMainComponent;
        isHighlight = source.isHighlight;

        captureData = data;
        layoutFlags = source.layoutFlags;
        elements = new HashMap<>();
        // The main element is rebuilt from the source's element and given the position, action and
        // element JSON of the new capture. It is stored under key 0, but elementId is never
        // assigned here and stays 0, so getElement finds it.
        if (source.getElement() != null) {
            StepElement newElement = new StepElement(source.getElement());
            newElement.capturePosition = data.position;
            newElement.action = data.action;
            newElement.captureTask = new CaptureTask(data.elementJson);
            elements.put(0l, newElement);
        }

        ElementData textElement = null;
        // Finds the first non-empty text widget on a screen used by a type 1 or type 4 component;
        // the outer loop stops as soon as one is found.
        for (PromotionElement component : components) {
            if (component.type == 1 || component.type == 4) {
                Screen screen = canvas.get(component.canvasId);
                if (screen == null) {
                    continue;
                }
                List<ElementData> widgets = screen.widgets;
                if (widgets == null) {
                    continue;
                }
                for (ElementData widget : widgets) {
                    if (widget.type.equals("text")
                    && !TextUtils.isEmpty(widget.text)) {
                        textElement = widget;
                        break;
                    }
                }
            }
            if (textElement != null) {
                break;
            }
        }

        if (textElement != null) {
            if (type != 1) {
                textElement.text = stepText;
            }
        }
        if (type == 1) {
            startPointSegmentId = source.startPointSegmentId;
            startPointRepresentative = source.startPointRepresentative;

        }
        stepType = source.stepType;
        // isAutomationEnabled also needs AuthCache.enabled, so when that global flag is off the
        // copy gets no automation config. Otherwise the config is rebuilt from the source's flags
        // and a missing source config gives a delay of 0.
        if (source.isAutomationEnabled()) {
            try {
                JSONObject automationJson = new JSONObject();
                automationJson.put("enabled", true);
                automationJson.put("delay", source.automation != null ? source.automation.delay : 0);
                automationJson.put("paused", source.isAutomationPaused());
                automationJson.put("tap_effect", source.isTapEffectEnabled());
                automation = new TapEffectConfig(automationJson);

            } catch (Exception e) {
                SynoTorLog.error(String.valueOf(e.getMessage()));
            }
        }
        stepUuid = source.stepUuid;
        nextStepId = source.nextStepId;
        // The next step map is copied into a new HashMap so edits to the copy do not reach the
        // source; a null map stays null.
        nextStepMap = source.nextStepMap != null ? new HashMap<>(source.nextStepMap) : null;
    }

    public boolean isAutomationEnabled() {
        // True only when a config exists, its enabled flag is set, and the global
        // AuthCache.enabled flag is on; the two getters below return false whenever this is false.
        return automation != null && automation.enabled && AuthCache.enabled;
    }

    public boolean isAutomationPaused() {
        if (isAutomationEnabled()) {
            // Reports the config's pressed flag as the paused state.
            return automation != null && automation.pressed;
        }
        return false;
    }

    public boolean isTapEffectEnabled() {
        if (isAutomationEnabled()) {
            return automation != null && automation.tapEffect;
        }
        return false;
    }

    /**
     * Creates an empty config when none exists, then sets its enabled flag to the argument.
     * isAutomationEnabled still depends on AuthCache.enabled.
     */
    public void setAutomationEnabled(boolean is_pause) {
        try {
            if (automation == null) {
                automation = new TapEffectConfig(new JSONObject());
            }
            automation.enabled = is_pause;
        } catch (Exception e) {
            SynoTorLog.error(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Parses a step from server JSON. A version of 1 or more reads "components" and "canvas"
     * directly; a lower version builds them from "style" and "widgets". A non-empty promotionId
     * replaces the id read by the superclass, and that id is then handed to every Screen and
     * widget parsed below.
     */
    public PromotionStep(JSONObject stepJson, int version, String promotionId)  {
        super(stepJson);
        elements = new HashMap<>();
        JSONObject elementsObject = stepJson.optJSONObject("elements");
        if (elementsObject != null && elementsObject.length()!=0) {
            Iterator<String> jsonElementKeys = elementsObject.keys();
            while(jsonElementKeys.hasNext()) {
                String key = jsonElementKeys.next();
                try {
                    Long intKey = Long.valueOf(key);
                    JSONObject elementObject = elementsObject.getJSONObject(key);
                    // Each element gets its JSON key as well. A key such as "12" is stored as 12L;
                    // a key such as "abc" throws in Long.valueOf, is logged, and only that entry
                    // is skipped.
                    StepElement promotionElement = new StepElement(elementObject, key);
                    elements.put(intKey, promotionElement);
                } catch (Exception e) {
                    SynoTorLog.error("Can't add element object from JSON - " + e.getMessage());
                }
            }
        }
        elementId = stepJson.optLong("elementid");
        filterView = stepJson.optString("filter_view");
        viewId = stepJson.optString("view_id");
        groupId = stepJson.optString("group_id");
        validation = stepJson.optString("validation");
        isHighlight = stepJson.optBoolean("is_highlight", false);
        filterId = stepJson.optString("filter_id", null);
        stepType = stepJson.optInt("stepType", -1);
        stepActions = stepJson.optJSONArray("step_actions");
        actionData = stepJson.optJSONObject("action_data");
        connectedCampaign = stepJson.optString("connected_campaign", null);
        stepDisplayText = stepJson.optString("stepDisplayText", null);
        connectedCls = stepJson.optString("connectedCls", null);
        startPointSegmentId = stepJson.optInt("startPointSegmentId", -1);
        startPointRepresentative = stepJson.optString("startPointRepresentativeString", null);
        // Reads "text" when it holds a non-empty value, else falls back to the
        // "segmentDisplayName" key. optString gives an empty string when neither key exists.
        String text = TextUtils.isEmpty(stepJson.optString("text")) ? "segmentDisplayName" : "text";
        segmentDisplayName = stepJson.optString(text);

        JSONObject automationObject = stepJson.optJSONObject("automation");
        automation = automationObject != null ? new TapEffectConfig(automationObject) : null;
        if (!TextUtils.isEmpty(promotionId)) {
            mPromotionId = promotionId;
        }
        if (version >= 1.0) {
            components = new ArrayList<>();
            JSONObject componentsObject = stepJson.optJSONObject("components");
            if (componentsObject != null && componentsObject.length()!=0) {
                Iterator<String> jsonComponentKeys = componentsObject.keys();

                while(jsonComponentKeys.hasNext()) {
                    String key = jsonComponentKeys.next();
                    try {
                        JSONObject component = componentsObject.getJSONObject(key);
                        PromotionElement promotionElement = new PromotionElement(component);
                        // Any component of type 1 marks the step as having a main component;
                        // stepType may be derived from this further down.
                        if (promotionElement.type == 1) {
                            hasMainComponent = true;
                        }
                        components.add(promotionElement);
                    } catch (Exception e) {
                        SynoTorLog.error("Can't add component object from JSON - " + e.getMessage());
                    }
                }
            }
            canvas = new HashMap<>();

            JSONObject canvasObject = stepJson.optJSONObject("canvas");
            if (canvasObject != null && canvasObject.length()!=0) {
                Iterator<String> jsonCanvasKeys = canvasObject.keys();
                // Canvas keys are collected and sorted with NumericStringComparator so screens are
                // built in key order. A key that is not an integer still builds its Screen, but
                // Integer.valueOf then throws, so that screen is logged and dropped.
                ArrayList<String> keysList = new ArrayList<>();
                while (jsonCanvasKeys.hasNext()) {
                    String key = jsonCanvasKeys.next();
                    if (key != null) {
                        keysList.add(key);
                    }
                }
                Collections.sort(keysList, new NumericStringComparator());
                for (String key : keysList) {
                    try {
                        JSONObject screenJson = canvasObject.getJSONObject(key);
                        Screen screen = new Screen(screenJson, mPromotionId, key);
                        canvas.put(Integer.valueOf(key), screen);
                    } catch (Exception e) {
                        SynoTorLog.error("Can't add canvas object from JSON - " + e.getMessage());
                    }
                }
            }
        }
        else {
            // Older step format: build components and canvas from style and widgets
            try {
                components = new ArrayList<>();
                canvas = new HashMap<>();
                JSONObject styleObject = stepJson.optJSONObject("style");
                List<ElementData> widgets = new ArrayList<>();
                JSONObject widgetsObject = stepJson.optJSONObject("widgets");
                if (widgetsObject != null && widgetsObject.length()!=0) {
                    Iterator<String> jsonWidgetKeys = widgetsObject.keys();
                    ArrayList<String> keysList = new ArrayList<>();
                    while (jsonWidgetKeys.hasNext()) {
                        String key = jsonWidgetKeys.next();
                        if (key != null) {
                            keysList.add(key);
                        }
                    }
                    Collections.sort(keysList, new NumericStringComparator());
                    for (String key : keysList) {
                        try {
                            JSONObject widget = widgetsObject.getJSONObject(key);
                            ElementData item = GeneralUtils.createItem(widget, mPromotionId);
                            widgets.add(item);
                        } catch (Exception e) {
                            String errorMessage = "Can't add widget object from JSON - " + e.getMessage();
                            SynoTorLog.error(errorMessage);
                        }
                    }
                }
                // The first widget in sorted key order is the mask candidate. It also stays in the
                // widgets list handed to the main screen.
                ElementData maskItem = widgets.isEmpty() ? null : widgets.get(0);
                PromotionConfig promotionConfig = ViewStyleParser.parseViewStyle(styleObject);
                PromotionElement maskComponent =  null;
                Screen maskScreen = null;
                long targetId = 0l;
                // With a mask in the style, the mask component always sits at canvas 0. It
                // defaults to type 3 with target 0. When the first widget has type "mask", it
                // becomes type 2, targets elementId and takes that widget's style.
                if (promotionConfig.hasMask) {
                    int maskType = 3;
                    JSONObject maskStyle = new JSONObject();
                    if (maskItem != null && maskItem.type.equals("mask")) {
                        targetId = elementId;
                        maskType = 2;
                        maskStyle = maskItem.style;
                    }
                    maskScreen = new Screen(maskStyle, null, 0);
                    maskComponent = new PromotionElement(targetId, maskType, 0, false);
                    components.add(maskComponent);
                    canvas.put(0, maskScreen);
                }
                // The main component is type 4 and targets elementId. Its third argument is 1 when
                // a mask was added and 0 otherwise, matching the canvas key its screen is stored
                // under at the end of this block.
                PromotionElement mainComponent = new PromotionElement(elementId, 4,
                        maskComponent != null ? 1 : 0, false);

                Screen mainScreen = new Screen(styleObject, widgets,  0);
                components.add(mainComponent);
                // Example: style with a mask and a first widget of type "mask" gives components
                // [mask type 2 on canvas 0, main type 4 on canvas 1]. Without a mask only the main
                // screen exists, at key 0.
                canvas.put(maskScreen != null ? 1 : 0, mainScreen);
                backcoverCta = stepJson.optString("backcover_cta");
            } catch (Exception e) {
                SynoTorLog.error("Parse to new model failed with exception: " + e.getMessage());
            }
        }
        lockRotation = stepJson.optString("lock_rotation");
        // When the JSON gave no stepType and at least one element was parsed, the type becomes 1
        // if a type 1 component exists and 0 otherwise. With no elements it stays -1. Since
        // hasMainComponent is only set in the newer layout, older-layout steps end up as 0 here.
        if (stepType==-1) {
            if (elements.size() > 0) {
                stepType = hasMainComponent ? 1 : 0;
            }
        }
        // optInt gives 0 when "step_uuid" is absent, so stepUuid is never null after parsing.
        stepUuid = stepJson.optInt("step_uuid");
        // Type 5 steps read a branch map and leave nextStepId null. All other types read a single
        // next step id and also convert -1 or a missing value to null.
        if (stepType == 5) {
            nextStepMap = new HashMap<>();
            try {
                JSONObject nextJson = stepJson.optJSONObject("next_step_map");
                if (nextJson != null) {
                    if (nextStepMap == null) {
                        nextStepMap = new HashMap<>();
                    }
                    Iterator<String> jsonNextKeys = nextJson.keys();
                    while (jsonNextKeys.hasNext()) {
                        String key = jsonNextKeys.next();
                        // optInt returns the fallback -1 for missing or non-numeric values, so
                        // those entries are kept with a null value rather than dropped.
                        int value = nextJson.optInt(key, -1);
                        nextStepMap.put(key, value != -1 ? value : null);
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error("failed tp parse Next Step Map " + e.getMessage());
            }
        }
        else {
            nextStepId = stepJson.optInt("next_step_id", -1);
            if (nextStepId == -1) {
                nextStepId = null;
            }
        }
        try {
            // A failure while building the animation config is logged, and the step stays usable
            // with whatever animation value was set before the failure.
            JSONObject animationObject = stepJson.optJSONObject("animation");
            animation = animationObject != null ? new TransitionConfig(animationObject) : null;
        }catch (Exception e) {
            SynoTorLog.error(String.valueOf(e.getMessage()));
        }


    }

    public boolean isStepType4() {
        return stepType == 4;
    }

    public boolean isModalStep() {
        return  (stepType == 0 || stepType == 1);
    }

    public boolean isBeaconStep() {
        return stepType == 2;
    }

    public boolean isCoverStep() {
        return stepType == 3;
    }

    public boolean isLandscapeLocked() {
        // Rotation lock is an exact, case-sensitive string match; an empty or unknown value locks
        // neither way.
        return "LANDSCAPE".equals(lockRotation);
    }

    public boolean isPortraitLocked() {
        return "PORTRAIT".equals(lockRotation);
    }

    public boolean hasLayoutFlags() {
        return layoutFlags != 0;
    }

    public StepElement getElement() {
        // Returns null when the map is empty or has no entry under elementId.
        return !elements.isEmpty() ? elements.get(elementId) : null;
    }

    /**
     * Resolves the connected campaign string to a promotion and returns its name with an icon path
     * chosen by the promotion's class. The result is cached only when a promotion is found, so a
     * miss repeats the link parsing and repository lookup on the next call.
     */
    public NamedValue getPromotionInfo() {
        if (cachedPromotionInfo == null) {
            if (connectedCampaign != null) {
                String promotionId = null;
                // A safestart link is parsed by SafeStartLink. A promotion link is split on
                // "promotion/" and the text after the first occurrence is taken, up to any second
                // occurrence. For example, a link ending in "promotion/42" yields "42". Other
                // prefixes leave promotionId null.
                if (connectedCampaign.startsWith("abbi://safestart")) {
                    SafeStartLink link = new SafeStartLink(connectedCampaign);
                    promotionId = !TextUtils.isEmpty(link.promotionId) ? link.promotionId : null;
                } else if (connectedCampaign.startsWith("abbi://promotion")) {
                    String[] linkParams = connectedCampaign.split("promotion/");
                    if (linkParams.length > 1) {
                        promotionId = linkParams[1];
                    }
                }
                if (!TextUtils.isEmpty(promotionId)) {
                    WMPromotionObject promotion = PromotionRepository.getInstance().findPromotionById(promotionId);
                    String promotionIconUrl = null;
                    if (promotion != null) {
                        // A class value of 0 skips the switch, so the icon path stays null while
                        // the name is still cached.
                        if (promotion.mCls != 0) {
                            // Pick the icon path matching the connected promotion's class
                            switch (SwitchMap.clsCases[ABBIFlags$EnumUnboxingSharedUtility.ordinal(promotion.mCls)]) {
                                case 1:
                                    promotionIconUrl = BubbleAssetKeys.connectedLauncherPath;
                                    break;
                                case 2:
                                    promotionIconUrl = BubbleAssetKeys.connectedShoutoutPath;
                                    break;
                                case 3:
                                    promotionIconUrl = BubbleAssetKeys.connectedSwtPath;
                                    break;
                                case 4:
                                    promotionIconUrl = BubbleAssetKeys.connectedWtPath;
                                    break;
                                // Cases 5 and 6 share the survey icon; unmatched cases leave the
                                // icon path null.
                                case 5:
                                case 6:
                                    promotionIconUrl = BubbleAssetKeys.connectedSurveyPath;
                                    break;
                                default:
                                    break;
                            }
                        }
                        cachedPromotionInfo = new NamedValue(promotion.mName, promotionIconUrl);
                    }
                }
            }
        }
        return cachedPromotionInfo;
    }

    /**
     * Returns the style of the first visible type 4 or type 1 component's screen. The result is
     * null when no such component is visible or its canvas id has no screen.
     */
    public JSONObject getEntryCanvas() {
        JSONObject canvas = null;
        int canvasId = -1;
        for (PromotionElement element : components) {
            if (element.type == 4 || element.type == 1) {
                if (element.isVisible) {
                    canvasId = element.canvasId;
                    break;
                }
            }
        }
        Screen screen = this.canvas.get(canvasId);
        if (canvasId != -1 && screen != null) {
            canvas = screen.style;
        }
        return canvas;
    }

    /**
     * Unlike getEntryCanvas, visibility is not checked. The first type 4 or type 1 component whose
     * canvas id has a screen supplies the widgets, which may themselves be null.
     */
    public List<ElementData> getEntryWidgets() {
        for (PromotionElement element : components) {
            Screen screen = canvas.get(element.canvasId);
            if (screen != null) {
                if (element.type == 4 || element.type == 1) {
                    return screen.widgets;
                }
            }
        }
        return null;
    }

    @Override
    public JSONObject toJson() {
        JSONObject retVal = new JSONObject();
        try {
            retVal = super.toJson();
            if (!TextUtils.isEmpty(viewId)) {
                retVal.put("view_id", Integer.valueOf(viewId));
            }

            if (elements != null) {
                StepElement element = elements.get(elementId);
                if (element != null) {
                    retVal.put("elementid", element.elementId);
                }
            }

            // The type is always written as 0 and promotion_id below as 0, whatever the step
            // holds.
            retVal.put("type", 0);

            retVal.put("showEdit", false);

            if (canvas != null) {
                if (canvas.entrySet().iterator().hasNext()) {
                    // Keeps the last screen, in map iteration order, whose style has both width
                    // and height set, and writes those two values as the step size.
                    Screen maxCanvas = null;
                    for (Map.Entry<Integer, Screen> profile : canvas.entrySet()) {
                        if (profile.getValue().style != null && !TextUtils.isEmpty(profile.getValue().style.optString("width")) && !TextUtils.isEmpty(profile.getValue().style.optString("height"))) {
                            maxCanvas = profile.getValue();
                        }
                    }
                    if (maxCanvas != null) {
                        retVal.put("width", maxCanvas.style.optString("width"));
                        retVal.put("height", maxCanvas.style.optString("height"));
                    }
                }
            }

            retVal.put("promotion_id", 0);
            retVal.put("stepType", stepType);

            retVal.put("is_highlight", isHighlight);

            if (filterView != null) {
                retVal.put("filter_view", filterView);
            }

            if (filterId != null) {
                retVal.put("filter_id", filterId);
            }

            if (segmentDisplayName != null) {
                retVal.put("segmentDisplayName", segmentDisplayName);
            }

            // Only the main element (the one under elementId) is written, keyed by its own
            // elementId rather than by the map key.
            if (elements != null) {
                StepElement element = elements.get(elementId);
                if (element != null) {
                    JSONObject elementsJson = new JSONObject();
                    elementsJson.put(element.elementId, element.toJson());
                    retVal.put("elements", elementsJson);
                }
            }
            if (stepActions != null) {
                retVal.put("step_actions", stepActions);
            }

            if (actionData != null) {
                retVal.put("action_data", actionData);
            }

            if (components != null && !components.isEmpty()) {
                JSONObject componentsJson = new JSONObject();
                // Component keys are rewritten as list indexes "0", "1", and so on, so the
                // original JSON component keys are not kept.
                for (int i=0; i< components.size(); i++) {
                    PromotionElement component = components.get(i);
                    JSONObject componentJson = component.toJson();
                    componentsJson.put(String.valueOf(i), componentJson);
                }
                retVal.put("components", componentsJson);
            }

            if (canvas != null) {
                JSONObject canvasJson = new JSONObject();
                for (Map.Entry<Integer, Screen> profile: canvas.entrySet()) {
                    Screen screen = profile.getValue();
                    JSONObject screenJson = screen.toJson();
                    canvasJson.put(String.valueOf(profile.getKey()), screenJson);
                }
                retVal.put("canvas", canvasJson);
            }
            if (captureData != null) {
                retVal.put("capture_data", captureData.toJson());
            }

            // Only enabled, delay and tap_effect are written for automation.
            if (automation != null) {
                JSONObject automationObject = new JSONObject();
                try {
                    automationObject.put("enabled", automation.enabled);
                    automationObject.put("delay", automation.delay);
                    automationObject.put("tap_effect", automation.tapEffect);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
                retVal.put("automation", automationObject);
            }

            retVal.put("step_uuid", stepUuid);
            // A single next step id takes precedence; the branch map is written only when
            // nextStepId is null.
            if (nextStepId != null) {
                retVal.put("next_step_id", nextStepId);
            }
            else if (nextStepMap != null) {
                JSONObject nextStepMapObject = new JSONObject();
                for (Map.Entry<String, Integer> next : nextStepMap.entrySet()) {
                    nextStepMapObject.put(next.getKey(), next.getValue());
                }
                retVal.put("next_step_map", nextStepMapObject);
            }

            if (connectedCampaign != null) {
                retVal.put("connected_campaign", connectedCampaign);
            }

            if (stepDisplayText != null) {
                retVal.put("stepDisplayText", stepDisplayText);
            }

            if (connectedCls != null) {
                retVal.put("connectedCls", connectedCls);
            }
            if (startPointSegmentId > -1) {
                retVal.put("startPointSegmentId", startPointSegmentId);
            }

            if (startPointRepresentative != null) {
                retVal.put("startPointRepresentativeString", startPointRepresentative);
            }

        } catch (Exception e) {
            SynoTorLog.error(String.valueOf(e.getMessage()));
        }
        return retVal;
    }

    /**
     * Prefers segmentDisplayName. Otherwise it returns the first non-empty text widget found on
     * the screens of type 1 or type 4 components, in component order. It returns an empty string
     * when nothing matches or when any exception is thrown.
     */
    public String getDisplayText() {
        try {
            if (!TextUtils.isEmpty(segmentDisplayName)) {
                return segmentDisplayName;
            }
            for (PromotionElement component : components) {
                if (component.type == 1 || component.type == 4) {
                    Screen canvasItem = canvas.get(component.canvasId);
                    if (canvasItem == null) {
                        continue;
                    }
                    List<ElementData> widgets = canvasItem.widgets;
                    if (widgets == null) {
                        continue;
                    }

                    for (ElementData widget : widgets) {
                        if (widget.type.equals("text")
                        && !TextUtils.isEmpty(widget.text))
                            return widget.text;
                    }
                }
            }
            return "";
        } catch (Exception e) {
            SynoTorLog.error(String.valueOf(e.getMessage()));
        }
        return "";
    }
}
