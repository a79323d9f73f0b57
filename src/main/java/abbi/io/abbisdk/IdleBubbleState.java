/*
 * Base reset plus a visible main bubble in state 0 on blue. The progress tracker is hidden and
 * also reset, unlike the base handler, which only hides it.
 */
package abbi.io.abbisdk;

import android.view.View;

public class IdleBubbleState extends ViewState.DefaultBubbleState {
    @Override
    public void apply(BubbleLayout layout) {
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setMainBubbleState(0);
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorBlue));
    }

    @Override
    public void apply(ProgressTrackerView progressView) {
        progressView.setVisibility(View.GONE);
        progressView.reset();
    }
}
