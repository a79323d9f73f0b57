/*
 * Shows the main bubble in state 10 on white, with the navigate bubble in state 3 and the cancel
 * bubble in state 2, while hiding the step label and the precise capture view.
 */
package abbi.io.abbisdk;

import android.view.View;

public class HiddenNavigateBubbleState extends ViewState.DefaultBubbleState {
    @Override
    public void apply(BubbleLayout layout) {
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        StatusBubbleView cancelButton = layout.getSecondaryBubbleView();
        // Without a super call, the navigate bubble only gets its state set, not its visibility,
        // so it keeps whatever visibility the previous handler left.
        BubbleView bubbleNavigate = layout.getNavigateBubbleView();

        mainButton.setVisibility(View.VISIBLE);
        layout.getEditWtBadge().setVisibility(View.GONE);
        layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
        layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
        bubbleNavigate.setState(3);
        mainButton.setMainBubbleState(10);
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorWhite));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setState(2);
    }
    @Override
    public void apply(StepLabelView v) {
        // INVISIBLE keeps the label's space in the layout, unlike GONE.
        v.setVisibility(View.INVISIBLE);
    }
    @Override
    public void apply(PreciseCaptureView view) {
        view.setVisibility(View.GONE);
        // The view is reset as well as hidden, unlike the base handler, which only hides it.
        view.reset();
    }
}
