/*
 * Shows the main bubble in main-bubble state 5 on a green oval background, after the base reset
 * has hidden the other bubble controls and cleared the layout transition.
 */
package abbi.io.abbisdk;

import android.view.View;

public class ActiveBubbleState extends ViewState.DefaultBubbleState {
    @Override
    public void apply(BubbleLayout layout) {
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setMainBubbleState(5);
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorGreen));
    }
}
