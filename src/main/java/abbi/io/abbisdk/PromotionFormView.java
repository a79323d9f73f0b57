/*
 * Shows a promotion containing form widgets and keeps its submit controls in step with the
 * answers. Widgets report first through onWidgetBound, which records each CTA's validity in
 * ctaStates. They then report through onValueChanged, which stores the answer in surveyValues and
 * updates that validity. Each update sets the views added by registerSubmitView enabled only if
 * every recorded CTA is valid. Binding an EditText switches the activity to ADJUST_RESIZE and
 * registers for keyboard toggles, which lift the view above a covered focused field. onCtaClicked
 * undoes the keyboard setup, copies the answers into user attributes on a submit CTA, and forwards
 * the click.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class PromotionFormView extends PromotionView3 implements ValueChangeListener, KeyboardVisibilityListener.KeyboardToggleListener {

    /**
     * Created on the first non-null answer; onCtaClicked copies it only when it holds entries.
     */
    public HashMap<String, Object> surveyValues = null;
    /**
     * Pixels the view was lifted for the keyboard, added back when the keyboard hides.
     */
    public int scrollOffset = 0;
    /**
     * Weak references, so registered views can be collected; cleared entries are skipped but never
     * removed.
     */
    public List<WeakReference<EnableableView>> formViews;
    /**
     * Maps each CTA id to the validity of its widget; null until the first onWidgetBound.
     */
    public Map<Long, Boolean> ctaStates;
    /**
     * Starts at ADJUST_RESIZE so that onCtaClicked restores nothing unless onWidgetBound saved a
     * different mode.
     */
    public int savedSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

    /***
     * Receive an answer from a FormWidget and store it in the local {@link PromotionFormView#surveyValues} object,
     * keyed by promotion id, CTA id and value type.
     * @param view: A FormWidget that is notifying this view that a value has been recorded.
     */
    @Override
    public void onValueChanged(FormWidget view) {
        if (view.getValue() == null) return;
        long ctaId = view.getCtaId();

        Object answer = view.getValue();
        String question = view.getType();

        if (this.surveyValues == null) {
            this.surveyValues = new HashMap<>();
        }
        // Key example: promotion id "p1", CTA 7 and type "text" give "survey_p1_7_text"; a later
        // answer with the same key overwrites it, and null answers (checked above) leave the last
        // one in place.
        this.surveyValues.put(new StringBuilder("survey_").append(promotion.mPromotionId).append("_").append(ctaId).append("_").append(question).toString(), answer);
        // ctaStates exists only after onWidgetBound has run. Every answer re-evaluates all registered
        // views against all CTAs.
        if (this.ctaStates != null) {
            this.ctaStates.put(view.getCtaId(), view.isValid());
            this.setFormViewsEnabled(this.allCtasEnabled());
        }
    }

    /**
     * Handles on/off states for the soft keyboard.
     *
     * @param isVisible True on toggle=ON, false on toggle=OFF
     */
    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {
        try {
            if (isVisible) {
                Rect textViewRect = new Rect();
                EditText focusedEditText = findFocusedEditText(
                        this
                );

                if (focusedEditText != null) {
                    focusedEditText.getGlobalVisibleRect(textViewRect);
                    // Lifts only when the field's bottom lies below the keyboard's top edge:
                    // screen height 2000, keyboard 800 and field bottom 1500 give 1500 > 1200, so
                    // scrollOffset is 300 and the view moves up by 300 over 200 ms. With no
                    // focused field nothing moves.
                    if (textViewRect.bottom > (WindowViewUtils.getScreenRealSize().y
                            - KeyboardVisibilityListener.keyboardHeight)) {
                        scrollOffset = textViewRect.bottom - (WindowViewUtils.getScreenRealSize().y
                                - KeyboardVisibilityListener.keyboardHeight);
                        this.animate().y(getY() - scrollOffset).setDuration(200).start();
                    }
                }
            } else {
                // Hiding restores the position at once, without animation, and zeroes the offset
                // so a second hide does nothing.
                this.setY(getY() + scrollOffset);
                scrollOffset = 0;
            }
        } catch (Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void onCtaClicked(ActionHandler action) {

        try {
            // Clean up KeyboardUtils
            KeyboardVisibilityListener.hideKeyboard();
            KeyboardVisibilityListener.removeListener( this);
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            // Restores the mode saved in onWidgetBound only if it differed from ADJUST_RESIZE.
            if (activity != null && savedSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                activity.getWindow().setSoftInputMode(savedSoftInputMode);
            }
            // End of Cleanup
        } catch (Exception e){
            SynoTorLog.error("failed to initialize KeyboardUtils " + e.getMessage());
        }
        if (action.getCta() != null && action.getCta().startsWith("abbi://submit") && !SessionStateHolder.getInstance().hasTrackingState()) {
            if (this.surveyValues != null && !this.surveyValues.isEmpty()) {
                try {
                    UserData.getInstance().userAttributes.addAttributes(this.surveyValues);
                } catch (Exception e) {
                    SynoTorLog.error("failed to set value " + e.getMessage());
                }
            }
        }
        ActionHandler.CtaListener listener = this.promotionListener;
        if (listener != null) {
            // The listener is called last, after keyboard cleanup and any attribute update, with
            // the CTA id, its string and the promotion id.
            listener.onCtaTriggered(action.getCtaId(), action.getCta(), this.promotion.mPromotionId);
        }
    }

    public PromotionFormView(Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject promotion, ActionHandler.CtaListener promotionListener) {
        super(context, layoutParams, promotion, promotionListener, false);
        // The canvas is built only when style is set.
        if (this.style != null) {
            buildCanvas(context, layoutParams, this, promotion);
        }
    }

    /**
     * Check if the user had an Edit Text focused during when the soft keyboard was shown.
     * Used for detecting active EditText inputs and scrolling the active EditText from behind the
     * Soft Keyboard.
     *
     * @param viewGroup   The ViewGroup that wraps all the EditText views
     * @return EditText   The focused EditText, or NULL if none found.
     */
    public static EditText findFocusedEditText(ViewGroup viewGroup) {
        EditText editText = null;
        try {
            int index = 0;
            // Depth-first over children in order; the loop also ends once a nested call has found
            // a match, so the first focused EditText in tree order is returned. Exceptions are
            // logged and yield null unless a match was already found.
            while (index < viewGroup.getChildCount() && editText == null) {

                // find the text view
                View view = viewGroup.getChildAt(index);
                if (view instanceof EditText && view.isFocused()) {
                    return (EditText) view;
                } else if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                    editText = findFocusedEditText((ViewGroup) view);
                }
                index++;
            }
        } catch (Exception e){
            SynoTorLog.error("failed to getEditTextView" + e.getMessage());
        }

        return editText;
    }

    @Override
    public void onSlideClicked(int child, Integer i, int parent) {
        // Slide clicks and transfers, like CTA triggers, are passed to the listener unchanged and
        // dropped when there is none.
        ActionHandler.CtaListener listener = this.promotionListener;
        if (listener != null) {
            listener.onSlideClicked(child, i, parent);
        }
    }

    @Override
    public void onCtaTriggered(long stepIndex, String promotionId, String ctaName) {
        ActionHandler.CtaListener listener = this.promotionListener;
        if (listener != null) {
            listener.onCtaTriggered(stepIndex, promotionId, ctaName);
        }
    }

    @Override
    public void registerSubmitView(EnableableView view) {
        if (this.formViews == null) {
            this.formViews = new ArrayList<>();
        }
        // The new view receives the current state at once; before any widget is bound,
        // allCtasEnabled is true, so it starts enabled.
        this.formViews.add(new WeakReference<>(view));
        this.setFormViewsEnabled(this.allCtasEnabled());
    }

    @Override
    public void onSlideTransferred(int child, Integer i, int parent) {
        ActionHandler.CtaListener listener = this.promotionListener;
        if (listener != null) {
            listener.onSlideTransferred(child, i, parent);
        }
    }

    @Override
    public void onWidgetBound(FormWidget view) {
        view.setListener(this);

        if (this.ctaStates == null) {
            this.ctaStates = new HashMap<>();
        }
        // A later bind for the same CTA id replaces its earlier validity.
        this.ctaStates.put(view.getCtaId(), view.isValid());

        // Initially disable all surrounding controls when a form has invalid input
        if (!view.isValid()) {
            // A valid widget does not re-enable anything here; enabling happens only through
            // onValueChanged or registerSubmitView.
            this.setFormViewsEnabled(false);
        }

        // Adjust view to account for keyboard Display
        if (view instanceof EditText) {
            try {
                Activity activity = AppInspector.getInstance().findCurrentActivity();
                if (activity != null) {
                    // Each EditText bind reads the window's current mode before forcing
                    // ADJUST_RESIZE; onCtaClicked puts back whatever the last such read stored.
                    savedSoftInputMode = activity.getWindow().getAttributes().softInputMode;
                    if (savedSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error("failed to get and modify SoftInputMode " + e.getMessage());
            }

            // Registered even if the mode could not be read or changed; the activity is passed in
            // a WeakReference.
            KeyboardVisibilityListener.addListener(
                    new WeakReference<>(AppInspector.getInstance().findCurrentActivity()),
                    this
            );
        }
    }
    
    public final void setFormViewsEnabled(boolean isEnabled) {
        if (this.formViews != null) {
            for (WeakReference<EnableableView> view : this.formViews) {
                if (view.get() != null) {
                    view.get().setIsEnabled(isEnabled);
                }
            }
        }
    }

    /**
     * True when nothing is recorded or no value is false, with null values ignored; for example
     * {1: true, 2: false} gives false, which disables every registered view.
     */
    public final boolean allCtasEnabled() {
        if (this.ctaStates != null) {
            for (Long ctaId : this.ctaStates.keySet()) {
                Boolean enabled = this.ctaStates.get(ctaId);
                if (enabled != null && !enabled) {
                    return false;
                }
            }
        }
        return true;
    }
}
