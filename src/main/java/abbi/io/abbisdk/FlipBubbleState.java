/*
 * Toggles or restores the progress tracker's hidden flag while keeping the main bubble visible and
 * leaving the highlight untouched.
 */
package abbi.io.abbisdk;

import android.view.View;

public class FlipBubbleState extends ViewState.DefaultBubbleState {
    public final boolean flip;
    public FlipBubbleState(boolean flip) {
        this.flip = flip;
    }
    @Override
    public void apply(BubbleLayout layout) {
        // There is no super call, so only the main bubble's visibility changes and every other
        // control keeps its prior state.
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
    }
    @Override
    public void apply(ProgressTrackerView progressView) {
        // flip inverts isHidden each time this handler is applied, and the other path forces it to
        // false. Both paths invalidate so the tracker redraws.
        if (flip) {
            progressView.isHidden = !progressView.isHidden;
            progressView.invalidate();
        } else {
            progressView.isHidden = false;
            progressView.invalidate();
        }
    }
    @Override
    public void apply(HighlightView2 highlightView) {
        // highlight is left unchanged
    }
}
