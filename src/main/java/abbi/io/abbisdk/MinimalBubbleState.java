/*
 * Shows the main bubble in state 1 after the base reset, without setting a background, and leaves
 * the progress tracker exactly as it was.
 */
package abbi.io.abbisdk;

import android.view.View;

public class MinimalBubbleState extends ViewState.DefaultBubbleState {
    @Override
    public void apply(BubbleLayout layout) {
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setMainBubbleState(1);
    }
    @Override
    public void apply(ProgressTrackerView progressView) {
        // leave it as-is
    }
}
