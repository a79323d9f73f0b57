/*
 * Shows the green main bubble in state 4, with the progress tracker and highlight driven by the
 * PromotionState passed in. The layout step also checks the manager's current promotion and shows
 * the secondary bubble in state 3 once a walkthrough's state is dismissed. A promotionClass of 3
 * suppresses the secondary bubble, the tracker contents and the highlight.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.view.View;

public class PromoBubbleState extends ViewState.DefaultBubbleState {
    public final PromotionState promotion;
    public PromoBubbleState(PromotionState promotion) {
        super();
        this.promotion = promotion;
    }
    @Override
    public void apply(BubbleLayout layout) {
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setMainBubbleState(4);
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorGreen));

        // This local shadows the field. The this. prefix below reaches the constructor's
        // PromotionState.
        WMPromotionObject promotion = PromotionManager2.getInstance().currentPromotion;
        if (promotion != null && promotion.isWalkthrough()) {
            if (this.promotion != null && this.promotion.isDismissed && this.promotion.promotionClass != 3) {
                StatusBubbleView bv = layout.getSecondaryBubbleView();
                bv.setVisibility(View.VISIBLE);
                bv.setState(3);
            }
        }
    }
    @Override
    public void apply(ProgressTrackerView progressView) {
        progressView.setVisibility(View.GONE);
        if (this.promotion != null) {
            // Class 3 hides the tracker with INVISIBLE, so it keeps its space. Other classes show
            // the tracker and refresh it from the state.
            if (this.promotion.promotionClass == 3) {
                progressView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.VISIBLE);
                // For previews the tracker is reset first, so updateData starts from a reset
                // tracker.
                if(this.promotion.isPreview) {
                    progressView.reset();
                }
                progressView.updateData(this.promotion);
            }
        }
    }
    @Override
    public void apply(HighlightView2 highlightView) {
        highlightView.setVisibility(View.GONE);
        if (promotion != null) {
            // Unlike BadgeBubbleState, class 3 promotions never show the highlight. They fall to
            // the else branch, which hides a highlight that is still shown.
            if (promotion.isVisible && promotion.promotionClass != 3) {
                highlightView.bind(promotion);
                highlightView.show();
            } else if (highlightView.isShown && highlightView.target != null) {
                highlightView.hide();
                WindowViewUtils.removeFromDecor(highlightView.target);
            }
        }
    }
}
