/*
 * Shows the navigate bubble in state 2, a main bubble whose state, colour and enabled flag follow
 * enabled unless an overlay is present, a step label with the text, and the precise capture view.
 * Unlike most handlers it skips the base reset, so it sets each layout part it relies on itself.
 * The precise capture buttons layout only gets its state set to 0, not its visibility.
 */
package abbi.io.abbisdk;

import android.animation.LayoutTransition;
import android.view.View;

public class ConfigBubbleState extends ViewState.DefaultBubbleState {
    public final boolean enabled;
    public final boolean readOnly;
    /**
     * Label text. It must be non-null, because apply(StepLabelView) calls length on it.
     */
    public final String text;
    public ConfigBubbleState(boolean enabled, boolean readOnly, String text) {
        this.enabled = enabled;
        this.readOnly = readOnly;
        this.text = text;
    }
    @Override
    public void apply(BubbleLayout layout) {
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        StatusBubbleView cancelButton = layout.getSecondaryBubbleView();
        BubbleView bubbleNavigate = layout.getNavigateBubbleView();
        bubbleNavigate.setVisibility(View.VISIBLE);
        bubbleNavigate.setState(2);
        mainButton.setVisibility(View.VISIBLE);
        layout.getEditWtBadge().setVisibility(View.GONE);
        layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
        // With an overlay, the main bubble gets state 2 and the error color and the secondary
        // bubble is hidden. The button is enabled and the transition is left unchanged.
        if (WindowViewUtils.hasOverlay()) {
            mainButton.setMainBubbleState(2);
            mainButton.setEnabled(true);
            WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorError));
            cancelButton.setVisibility(View.GONE);
        } else {
            // enabled gives state 6 on the error colour. Disabled gives state 9 on white, with
            // clicks turned off.
            mainButton.setMainBubbleState(enabled ? 6 : 9);
            WindowViewUtils.setViewBackground(mainButton, createBackground(enabled ? ThemeConstants.colorError : ThemeConstants.colorWhite));
            mainButton.setEnabled(enabled);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setState(2);
            // A fresh LayoutTransition animates visibility changes of the layout's children. The
            // base reset clears it to null.
            layout.setLayoutTransition(new LayoutTransition());
        }
    }
    @Override
    public void apply(StepLabelView v) {
        v.setVisibility(View.VISIBLE);
        // readOnly labels are drawn unhighlighted.
        v.setHighlighted(!readOnly);
        // Labels longer than 50 chars are cut to their first 50. For example, a 60-char text shows
        // chars 0 to 49.
        v.setText(text.length() > 50 ? text.substring(0, 50) : text);
    }
    @Override
    public void apply(PreciseCaptureView v) {
        if (WindowViewUtils.hasOverlay()) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            // Only a disabled state resets the capture view. An enabled one keeps whatever the
            // view currently holds.
            if (!enabled) {
                v.reset();
            }
        }
    }

}
