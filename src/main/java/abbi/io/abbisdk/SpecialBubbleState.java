/*
 * Base reset, then a visible main bubble in state 6 on blue, the same state
 * PromoHighlightBubbleState uses on pink. The progress tracker is left as it was.
 */
package abbi.io.abbisdk;

import android.view.View;

public class SpecialBubbleState extends ViewState.DefaultBubbleState {
    @Override
    public void apply(BubbleLayout layout) {
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setMainBubbleState(6);
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorBlue));
    }
    @Override
    public void apply(ProgressTrackerView progressView) {
        // leave it as-is
    }
}
