/*
 * Base reset followed by a visible main bubble in state 6 on the dark pink background. The other
 * views keep the base handler's hidden defaults.
 */
package abbi.io.abbisdk;

import android.view.View;

public class PromoHighlightBubbleState extends ViewState.DefaultBubbleState {
    @Override
    public void apply(BubbleLayout layout) {
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setMainBubbleState(6);
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorPinkDark));
    }
}
