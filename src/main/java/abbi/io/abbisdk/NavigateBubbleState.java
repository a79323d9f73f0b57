/*
 * Shows navigation controls on a white main bubble, with highlight choosing between two pairings
 * of navigate and main states. When highlighting, the step label and the precise capture view are
 * hidden.
 */
package abbi.io.abbisdk;

import android.view.View;

public class NavigateBubbleState extends ViewState.DefaultBubbleState {
    public final boolean highlight;
    public NavigateBubbleState(boolean highlight) {
        this.highlight = highlight;
    }
    @Override
    public void apply(BubbleLayout layout) {
        // There is no super call, so the navigate bubble gets only its state, not its visibility,
        // and keeps what the previous handler left.
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        StatusBubbleView cancelButton = layout.getSecondaryBubbleView();
        BubbleView bubbleNavigate = layout.getNavigateBubbleView();

        mainButton.setVisibility(View.VISIBLE);
        layout.getEditWtBadge().setVisibility(View.GONE);
        layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
        layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
        // highlight pairs navigate state 3 with main state 10, as HiddenNavigateBubbleState does.
        // Otherwise it pairs 2 with 9.
        if (highlight) {
            bubbleNavigate.setState(3);
            mainButton.setMainBubbleState(10);
        } else {
            bubbleNavigate.setState(2);
            mainButton.setMainBubbleState(9);
        }
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorWhite));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setState(2);

    }
    @Override
    public void apply(StepLabelView v) {
        v.setVisibility(highlight ? View.INVISIBLE : View.VISIBLE);
    }
    @Override
    public void apply(PreciseCaptureView view) {
        // Hidden when an overlay exists or highlight is set, and reset in every case.
        view.setVisibility(WindowViewUtils.hasOverlay() || highlight ? View.GONE : View.VISIBLE);
        view.reset();
    }
}
