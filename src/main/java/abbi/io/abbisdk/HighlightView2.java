package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Preview highlight of the overlay (OverlayController.highlightView). While a previewed walkthrough
 * is visible it frames the screen in the highlight color and shows a card with the campaign name
 * and the current step (target, attached to the decor on its own). Touches pass through it.
 */
@SuppressLint("ViewConstructor")
public class HighlightView2 extends FrameLayout {

    /**
     * The owner of the highlight (the overlay controller).
     */
    public interface HighlightListener {
    }

    public HighlightListener listener;
    public PromotionState state;
    // The card with the campaign name and step; null until show() builds it.
    public View target;
    // True from show() until hide() or dismiss().
    public boolean isShown = false;
    // True while the card is on screen.
    public boolean isOpen = false;

    public HighlightView2(Context context, HighlightListener listener) {
        super(context);
        this.listener = listener;
        setClickable(false);
        setFocusable(false);
        setTag("SYNOTOR_VIEW");
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke(WindowViewUtils.dpToPx(3), Color.parseColor(ThemeConstants.colorGreen));
        WindowViewUtils.setViewBackground(this, frame);
    }

    /**
     * Keeps the walkthrough state the next show() displays.
     */
    public void bind(PromotionState state) {
        this.state = state;
    }

    public void show() {
        isShown = true;
        setVisibility(View.VISIBLE);
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity == null || state == null) {
            return;
        }
        if (target == null) {
            TextView card = new TextView(activity);
            card.setTag("SYNOTOR_VIEW");
            card.setTextColor(Color.WHITE);
            card.setTextSize(12f);
            card.setTypeface(null, Typeface.BOLD);
            card.setGravity(Gravity.CENTER);
            int padding = WindowViewUtils.dpToPx(6);
            card.setPadding(padding * 2, padding, padding * 2, padding);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(WindowViewUtils.dpToPx(12));
            background.setColor(Color.parseColor(ThemeConstants.colorGreen));
            card.setBackground(background);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = WindowViewUtils.dpToPx(24);
            card.setLayoutParams(params);
            target = card;
        }
        // Step numbers are shown 1-based, e.g. currentStepId 0 of 4 steps gives "1/4".
        String name = TextUtils.isEmpty(state.name) ? "" : state.name + "  ";
        ((TextView) target).setText(name + (state.currentStepId + 1) + "/" + state.stepCount);
        WindowViewUtils.addViewToDecor(activity, target, true);
        isOpen = true;
    }

    /**
     * Hides the frame; the caller takes the card off the decor.
     */
    public void hide() {
        isShown = false;
        isOpen = false;
        setVisibility(View.GONE);
    }

    /**
     * Hides the frame and takes the card off the decor.
     */
    public void dismiss() {
        hide();
        WindowViewUtils.removeFromDecor(target);
    }
}
