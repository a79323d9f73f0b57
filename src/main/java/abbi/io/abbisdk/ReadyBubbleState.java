/*
 * Base reset, then a visible main bubble in state 1 on green. This matches MinimalBubbleState's
 * state but adds a background, and it hides the progress tracker instead of leaving it alone.
 */
package abbi.io.abbisdk;

import android.view.View;

public class ReadyBubbleState extends ViewState.DefaultBubbleState {
    @Override
    public void apply(BubbleLayout layout) {
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setMainBubbleState(1);
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorGreen));
    }
    @Override
    public void apply(ProgressTrackerView progressView) {
        progressView.setVisibility(View.GONE);
    }
}
