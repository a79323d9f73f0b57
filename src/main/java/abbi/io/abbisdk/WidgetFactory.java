/*
 * Builds the native view for one input question from its inputType: a rating view, a vertical
 * checkbox or radio group whose children come from PromotionViewBuilder.createView, or a text
 * field. After a recognised type is built, the widget receives the question and any preset value,
 * and is handed to the listener when the listener also implements ValueChangeListener. Unknown or
 * null input types yield null. Any exception is logged and whatever view result already holds is
 * returned, so a failure inside a case gives null while a failure after the case still returns the
 * built view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.ViewCompat;

import org.json.JSONArray;

/**
 * Builds native Android views for input widgets.
 * <p>
 * All public methods are {@code static}.
 */
public class WidgetFactory {


    // ── Factory ────────────────────────────────────────────────────

    @SuppressLint("RestrictedApi")
    public static View create(Context context, WMPromotionObject proxy,
                              ElementData data,
                              RelativeLayout.LayoutParams layout, ActionHandler.CtaListener listener) {

        // data must be an InputQuestion; this cast sits outside the try, so a mismatch reaches the
        // caller as a ClassCastException.
        InputQuestion question  = (InputQuestion) data;
        View          result    = null;
        FormWidget    widget    = null;

        try {
            PromotionConfig   style = ViewStyleParser.parseViewStyle(question.style);
            // A null inputType is mapped to an empty string, which matches no case, so the method
            // returns null.
            switch (question.inputType != null ? question.inputType : "") {

                case "rate": {
                    RatingQuestionView rating = new RatingQuestionView(context);
                    widget = rating;
                    PromotionViewBuilder.applyBackground(rating, layout, style);
                    // The fallback sizes are read from rating.getLayoutParams() after
                    // applyBackground has run; a new view has no layout params until some are set,
                    // and a null here is caught below and ends in null.
                    rating.createWidget(question.ratingType,
                            question.minOptions, question.maxOptions,
                            ViewHelper3.parseDimension("width",  style.width,
                                    rating.getLayoutParams().width),
                            ViewHelper3.parseDimension("height", style.height,
                                    rating.getLayoutParams().height),
                            style);
                    rating.setMandatory(question.mandatory);
                    rating.setCtaId(question.ctaId);
                    result = rating;
                    break;
                }

                case "checkbox": {
                    CheckboxGroupWidget group = new CheckboxGroupWidget(context);
                    widget = group;
                    group.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewBuilder.applyBackground(group, layout, style);
                    if (question.widgets != null) {
                        for (ElementData child : question.widgets) {
                            // Every child is built with the group's own layout params; the casts
                            // below expect a checkbox with RelativeLayout params, and any other
                            // type ends the whole method through the catch with null.
                            RelativeLayout.LayoutParams lp =
                                    (RelativeLayout.LayoutParams) group.getLayoutParams();
                            AppCompatCheckBox checkBox = (AppCompatCheckBox)
                                    PromotionViewBuilder.createView(context, proxy, child, lp, listener);
                            if (checkBox != null) {
                                RelativeLayout.LayoutParams boxParams =
                                        (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
                                // Margins are zeroed on each child before it is added to the
                                // vertical group.
                                boxParams.setMargins(0, 0, 0, 0);
                                checkBox.setLayoutParams(boxParams);
                                checkBox.setEnabled(true);
                                // Only the exact string rtl flips direction; a null mDirection
                                // throws and the catch returns null.
                                if (proxy.mDirection.equals("rtl"))
                                    ViewCompat.setLayoutDirection(checkBox,
                                            ViewCompat.LAYOUT_DIRECTION_RTL);
                                if (style.checkboxColors != null) {
                                    // Empty colours fall back to blue when checked and white when
                                    // unchecked; a string that Color.parseColor rejects throws and
                                    // aborts the build.
                                    int checked   = TextUtils.isEmpty((String) style.checkboxColors.checkedColor)
                                            ? Color.BLUE : Color.parseColor((String) style.checkboxColors.checkedColor);
                                    int unchecked = TextUtils.isEmpty((String) style.checkboxColors.uncheckedColor)
                                            ? Color.WHITE : Color.parseColor((String) style.checkboxColors.uncheckedColor);
                                    // ColorStateList takes the first state set that matches, so
                                    // the unchecked set at index 0 maps to unchecked and the
                                    // checked set at index 1 maps to checked.
                                    checkBox.setSupportButtonTintList(new ColorStateList(
                                            new int[][]{{-android.R.attr.state_checked},
                                                    {android.R.attr.state_checked}},
                                            new int[]{unchecked, checked}));
                                }
                                // checkBoxes and answers grow together with one false entry per
                                // box, so answer i belongs to checkbox i; the group itself listens
                                // for check changes.
                                group.checkBoxes.add(checkBox);
                                checkBox.setOnCheckedChangeListener(group);
                                group.addView(checkBox);
                                // answers is created on the first box if the group has none yet.
                                if (group.answers == null)
                                    group.answers = new JSONArray();
                                group.answers.put(false);
                            }
                        }
                    }
                    group.setMandatory(question.mandatory);
                    group.setCtaId(question.ctaId);
                    result = group;
                    break;
                }

                case "radio": {
                    // Built like the checkbox group, but buttons are only added as children; no
                    // answers array or per-button listener is set up here.
                    RadioInputGroup group = new RadioInputGroup(context);
                    widget = group;
                    group.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewBuilder.applyBackground(group, layout, style);
                    if (question.widgets != null) {
                        for (ElementData child : question.widgets) {
                            RelativeLayout.LayoutParams lp =
                                    (RelativeLayout.LayoutParams) group.getLayoutParams();
                            AppCompatRadioButton radioBtn = (AppCompatRadioButton)
                                    PromotionViewBuilder.createView(context, proxy, child, lp, listener);
                            if (radioBtn != null) {
                                RelativeLayout.LayoutParams buttonParams =
                                        (RelativeLayout.LayoutParams) radioBtn.getLayoutParams();
                                buttonParams.setMargins(0, 0, 0, 0);
                                radioBtn.setLayoutParams(buttonParams);
                                radioBtn.setEnabled(true);
                                if (proxy.mDirection.equals("rtl"))
                                    ViewCompat.setLayoutDirection(radioBtn,
                                            ViewCompat.LAYOUT_DIRECTION_RTL);
                                if (style.checkboxColors != null) {
                                    int checked   = TextUtils.isEmpty((String) style.checkboxColors.checkedColor)
                                            ? Color.BLUE : Color.parseColor((String) style.checkboxColors.checkedColor);
                                    int unchecked = TextUtils.isEmpty((String) style.checkboxColors.uncheckedColor)
                                            ? Color.WHITE : Color.parseColor((String) style.checkboxColors.uncheckedColor);
                                    radioBtn.setSupportButtonTintList(new ColorStateList(
                                            new int[][]{{-android.R.attr.state_checked},
                                                    {android.R.attr.state_checked}},
                                            new int[]{unchecked, checked}));
                                }
                                group.addView(radioBtn);
                            }
                        }
                    }
                    group.setMandatory(question.mandatory);
                    group.setCtaId(question.ctaId);
                    result = group;
                    break;
                }

                case "text": {
                    TextFieldWidget textField = new TextFieldWidget(context);
                    // applyBackground runs before bindTextElement, which receives the same layout,
                    // style and listener.
                    PromotionViewBuilder.applyBackground(textField, layout, style);
                    PromotionViewBuilder.bindTextElement(context, textField, question,
                            style, proxy, layout, listener);
                    textField.setEnabled(true);
                    textField.setFocusableInTouchMode(true);
                    textField.setCtaId(question.ctaId);
                    // A non-empty translated placeholder wins; an empty translation falls back to
                    // the raw placeholder text.
                    if (!TextUtils.isEmpty(question.placeholder)) {
                        String translated = LanguageTranslator.getInstance()
                                .translate(question.translatableFields, "placeholder");
                        textField.setHint(TextUtils.isEmpty(translated)
                                ? question.placeholder : translated);
                    }
                    // hintColor is parsed only when non-empty; an invalid colour throws, and
                    // because result is not yet set the method returns null.
                    if (!TextUtils.isEmpty(style.hintColor))
                        textField.setHintTextColor(Color.parseColor(style.hintColor));
                    textField.setMandatory(question.mandatory);
                    widget = textField;
                    result = textField;
                    break;
                }
            }
            // widget is set in every case, so null here means no case matched and result is null
            // too.
            if (widget == null) return result;
            widget.setWidget(question);
            // A null value leaves the widget in the state its case built.
            if (question.value != null) widget.setValue(question.value);
            // instanceof is false for a null listener, so no callback is made then.
            if (listener instanceof ValueChangeListener)
                ((ValueChangeListener) listener).onWidgetBound(widget);

        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return result;
    }
}
