/*
 * Adapter for a checklist-style promotion that adds a progress readout to the base
 * PromotionAdapter. The constructor reads colors, height and font settings for the bar and the
 * text from the "progressBar" object in the cgm JSON. It counts onboarding-list-item groups as the
 * total and checks each item's completionGoal with GoalsManager, recording one completed flag per
 * item. It also starts a GoalEventTask for each completed item that has a uuid, then styles the
 * "Completed N%" text and the bar. onCreateViewHolder reads the recorded flags to strike through,
 * dim and re-icon the CTA of completed items.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProgressListAdapter extends PromotionAdapter {

    /**
     * Copies of the constructor arguments that this class reads itself in onCreateViewHolder.
     */
    public WMPromotionObject promotion2;
    public List<ElementData> items2;
    public ActionHandler.CtaListener renderConfig;
    public RelativeLayout.LayoutParams layoutParams2;
    public Context context2;
    /**
     * Indexed by item position, so each flag lines up with the element at the same index in
     * items2.
     */
    public List<Boolean> completedFlags;
    /**
     * The number of GroupWidget items with groupType "onboarding-list-item". It is the denominator
     * of the percentage and the maximum of the bar.
     */
    public int itemCount = 0;
    /**
     * The number of items whose completion goal is already met. It is counted over every styled
     * item, not only the onboarding-list-item groups counted in itemCount.
     */
    public int completedCount = 0;


    public ProgressListAdapter(Context context, List<ElementData> items,
                        WMPromotionObject promotion, RelativeLayout.LayoutParams params,
                        ActionHandler.CtaListener renderConfig, TextView progressText,
                        ProgressBar progressBar, JSONObject cgm) {
        super(context, items, promotion, params, renderConfig);
        this.context2 = context;
        this.promotion2 = promotion;
        this.layoutParams2 = params;
        this.renderConfig = renderConfig;
        items2 = items;
        // Holds one flag per item, appended in item order while counting completions; items
        // without a style are flagged as not completed.
        completedFlags = new ArrayList<>(items2.size());

        // Color strings are later given to Color.parseColor, and dimension strings such as "8px"
        // to ViewHelper3.parseDimension.
        String backgroundColor = "#C2EDD1";
        String completedColor = "#00A132";
        String height = "8px";
        String color = "#000000";
        String customFontName = "";
        String fontSize = "16px";

        // The defaults above survive when "progressBar", its "textProperties" or a given key in
        // them is absent.
        try {
            JSONObject progressBarProps = cgm.optJSONObject("progressBar");

            if (progressBarProps != null) {
                backgroundColor = progressBarProps.optString("background-color", backgroundColor);
                completedColor = progressBarProps.optString("color", completedColor);
                height = progressBarProps.optString("height", height);

                JSONObject progressTextProps = progressBarProps.optJSONObject("textProperties");

                if (progressTextProps != null) {
                    color = progressTextProps.optString("color", color);  // text
                    // color
                    fontSize = progressTextProps.optString("font-size", fontSize);
                    customFontName = progressTextProps.optString("font-family", customFontName);
                }
            }
        } catch (Exception ex) {
            // If reading fails partway, values read before the exception are kept and the rest
            // stay at their defaults.
            SynoTorLog.error("failed to get progress Bar params " + ex.getMessage());
        }

        if (items2 != null) {
            for (int i = 0; i < items2.size(); i++) {
                // Only GroupWidget items whose groupType is "onboarding-list-item" count toward
                // the total; any other item is ignored here.
                String groupType = (items2.get(i) instanceof GroupWidget && ((GroupWidget) items2.get(i)).groupType != null) ? ((GroupWidget)items2.get(i)).groupType : null;
                if (groupType != null) {
                    if (groupType.equals("onboarding-list-item")) {
                        itemCount++;
                    }
                }
            }
        }

        // count the items whose completion goal is already reached
        if (items2 != null) {
            for (int i = 0; i < items2.size(); i++) {
                // The completion goal lives in the item's style JSON, and a null item or a missing
                // style is flagged as not completed.
                JSONObject goalsObj = (items2.get(i) != null && items2.get(i).style != null) ? items2.get(i).style : null;

                if (goalsObj != null) {
                    String completionGoal = goalsObj.optString("completionGoal", "");
                    // The goal string is checked with the scope "any" and null for the other
                    // arguments, and a count above zero counts as met. A missing completionGoal
                    // key sends an empty string.
                    int status = GoalsManager.getInstance().countValidGoalAtts(completionGoal, "any", null, null, null);

                    if (status > 0) {
                        // Inserting at index i is the same as appending here, because each pass
                        // adds exactly one flag. This keeps each flag's index equal to its item's
                        // index.
                        completedFlags.add(i, true);
                        String uuid = (items2.get(i) != null && items2.get(i).uuid != null) ? items2.get(i).uuid : null;

                        if (uuid != null) {
                            GoalsManager goalsManager =
                                    GoalsManager.getInstance();
                            String promoId = promotion2.mPromotionId;

                            // Runs on the parallel executor, so the constructor does not wait for
                            // the goal event to finish.
                            TaskExecutors.executeParallel(new GoalEventTask(goalsManager,
                                    uuid, completionGoal, promoId));
                        }
                        completedCount++;
                    } else {
                        completedFlags.add(i, false);
                    }
                } else {
                    completedFlags.add(i, false);
                }
            }
        }

        if (progressText != null) {
            RelativeLayout.LayoutParams paramsText =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsText.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressText.setLayoutParams(paramsText);
            // Integer percentage rounded down: 2 of 3 completed gives 200 / 3 = 66%. When
            // itemCount is 0 the text shows 0% instead of dividing by zero.
            progressText.setText("Completed " + (itemCount > 0 ? ((completedCount * 100) / itemCount) : 0) + "%");
            progressText.setTextColor(Color.parseColor(color));
            // The font-size string is parsed by parseDimension, converted with pxToDp, and then
            // applied in sp units.
            progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    WindowViewUtils.pxToDp(ViewHelper3.parseDimension("fontSize",
                            fontSize, 1)));

            try {
                // A custom typeface is tried only when a font-family was given, and a failed
                // lookup keeps the default font.
                if (!TextUtils.isEmpty(customFontName)) {
                    Typeface customFont =
                            FontsCache.getInstance().getTypeface(context, customFontName);
                    progressText.setTypeface(customFont);
                }
            } catch (Exception ex) {
                SynoTorLog.info("==ERR Failed to apply custom font [" + customFontName
                        + "] ==> Default Font" + ex.getMessage());
            }
        }

        if (progressBar != null) {
            // The bar height in the layout params and its vertical scale both come from the same
            // parsed height.
            RelativeLayout.LayoutParams paramsBar =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            ViewHelper3.parseDimension("height", height, 1));

            if (progressText != null) {
                // The bar is placed below the text only when a text view exists.
                paramsBar.addRule(RelativeLayout.BELOW, progressText.getId());
            }
            // The scale is the parsed height divided by 14, so a parsed height of 14 keeps scale 1
            // and 7 halves the drawn thickness.
            progressBar.setScaleY(ViewHelper3.parseDimension("height", height,
                    1) / 14f);
            progressBar.setLayoutParams(paramsBar);
            // The bar counts items rather than percent, so it fills when completedCount reaches
            // itemCount.
            progressBar.setMax(itemCount);

            // Assumes the progress drawable is a LayerDrawable with at least three layers: layer 0
            // is tinted as the track and layer 2 as the filled part, and layer 1 is left as it is.
            LayerDrawable bgShape = (LayerDrawable) progressBar.getProgressDrawable();
            Drawable background = bgShape.getDrawable(0);
            Drawable progress = bgShape.getDrawable(2);
            // SRC paints the track fully in the background color, while SRC_IN keeps the progress
            // layer's shape and only recolors it.
            background.setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.SRC);
            progress.setColorFilter(Color.parseColor(completedColor), PorterDuff.Mode.SRC_IN);

            // Adds to the current progress, so the bar shows completedCount when it starts from
            // zero.
            progressBar.incrementProgressBy(completedCount);
        }
    }


    @Override
    public PromotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is used as the item position, indexing both items2 and completedFlags.
        View holder = PromotionViewBuilder.createView(context2, promotion2,
                items2.get(viewType), layoutParams2, renderConfig);

        // Done styling is applied only when the item is flagged completed and the built view is a
        // RelativeLayout whose first child is a CtaButton. Any other view is returned as built.
        if (completedFlags.get(viewType) && (holder instanceof RelativeLayout)) {
            RelativeLayout viewHolderView = (RelativeLayout) holder;
            if (viewHolderView.getChildAt(0) instanceof CtaButton) {
                CtaButton el = (CtaButton) viewHolderView.getChildAt(0);

                JSONObject iconProps = null;

                try {
                    CharSequence ctaLabel = el.getText();
                    SpannableString spanString = new SpannableString(ctaLabel);

                    PromotionConfig config = (items2.get(viewType) instanceof DoneStyledElement)
                            ? ((DoneStyledElement) items2.get(viewType)).doneStyle : null;

                    // The label is struck through unless the item is a DoneStyledElement whose
                    // doneStyle exists and has completed set to false.
                    if (items2 == null || !(items2.get(viewType) instanceof DoneStyledElement)
                            || config == null || config.completed){
                        spanString.setSpan(new StrikethroughSpan(),
                                0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    el.setText(spanString);

                    DoneStyledElement doneStyledElement = (items2 != null && (items2.get(viewType) instanceof DoneStyledElement)) ? (DoneStyledElement) items2.get(
                            viewType) : null;
                    int color = el.getCurrentTextColor();
                    // Opacity is doneStyle.alpha when present, or 0.5 otherwise, and is applied to
                    // the button's current text color through withAlpha.
                    float opacity = (doneStyledElement != null && doneStyledElement.doneStyle != null && doneStyledElement.doneStyle.alpha != null) ? doneStyledElement.doneStyle.alpha : 0.5f;
                    el.setTextColor(WindowViewUtils.withAlpha(color, opacity));
                }
                catch (Exception ex) {
                    SynoTorLog.error("failed to get done params " + ex.getMessage());
                }

                try {
                    // For a GroupWidget that has widgets, the icon settings come from the first
                    // child widget's style; otherwise they come from the item's own style. With no
                    // "icon" object anywhere, the icon and accessibility steps are skipped.
                    iconProps = (items2 != null && (items2.get(viewType) instanceof GroupWidget)) ? (
                            (GroupWidget) items2.get(viewType) != null && ((GroupWidget) items2.get(
                                    viewType)).widgets != null && ((GroupWidget) items2.get(
                                    viewType)).widgets.size() > 0 && ((GroupWidget) items2.get(
                                    viewType)).widgets.get(0).style != null ? ((GroupWidget) (
                                            items2.get(viewType))).widgets.get(0).style.optJSONObject(
                                            "icon") : null)
                            : (((items2 != null && items2.get(viewType) != null) && items2.get(
                                    viewType).style != null) ? items2.get(viewType).style.optJSONObject(
                                    "icon") : null);

                    if (iconProps != null) {
                        String doneImageProp = iconProps.optString("doneUrl");
                        // The done icon replaces the CTA's icon whenever ImageCache delivers the
                        // bitmap to DoneIconTarget.
                        DoneIconTarget iconTarget = new DoneIconTarget(el);
                        ImageCache.getInstance().loadImage(doneImageProp, iconTarget);

                        if (items2  != null && (items2.get(viewType) instanceof GroupWidget) && (((GroupWidget)items2.get(viewType)) != null && ((GroupWidget)items2.get(viewType)).widgets != null && ((GroupWidget)items2.get(viewType)).widgets.size() > 0 )) {
                            // Only for GroupWidget items: the translated "doneAccessibilityLabel"
                            // of the first child widget is used, falling back to the raw icon
                            // property. The content description is set only when the result is not
                            // empty.
                            String accessibilityLabel =
                                    LanguageTranslator.getInstance().translate(((GroupWidget)(items2.get(viewType))).widgets.get(0).translatableFields,
                                            "doneAccessibilityLabel");

                            accessibilityLabel = TextUtils.isEmpty(accessibilityLabel) ? iconProps.optString(
                                    "doneAccessibilityLabel") : accessibilityLabel;

                            if (!TextUtils.isEmpty(accessibilityLabel)) {
                                el.setContentDescription(accessibilityLabel);
                            }
                        }
                    }
                } catch (Exception ex) {
                    SynoTorLog.error("failed to get new img " + ex.getMessage());
                }
            }
        } return new PromotionViewHolder(holder);
    }
}
