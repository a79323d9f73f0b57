/*
 * Shows the pink main bubble and, outside WMPromotionsActivity, a secondary bubble and a white
 * badge with the count from countEditedSteps. Its layout step reads the live promotion from
 * PromotionManager2. The progress and highlight steps combine that with the PromotionState passed
 * in. The badge text is posted to the main looper through BadgeTextSetter rather than set
 * directly.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class BadgeBubbleState extends ViewState.DefaultBubbleState {
    /**
     * Snapshot handed in by the caller. It may be null, in which case the progress and highlight
     * steps only hide their views.
     */
    public final PromotionState promotion;
    public BadgeBubbleState(PromotionState promotion) {
        super();
        this.promotion = promotion;
    }
    @Override
    public void apply(BubbleLayout layout) {
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setMainBubbleState(7);
        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorPinkDark));

        final Activity activity = AppInspector.getInstance().findCurrentActivity();
        TextView badge = layout.getEditWtBadge();
        // On the promotions screen the badge stays hidden and the secondary bubble is not shown.
        if (activity instanceof WMPromotionsActivity) {
            badge.setVisibility(View.GONE);
        } else {
            // This local shadows the promotion field. Here it is the manager's current promotion,
            // not the constructor's PromotionState.
            WMPromotionObject promotion = PromotionManager2.getInstance().currentPromotion;
            if (promotion != null && promotion.isWalkthrough()) {
                // An mCls of 3 skips both the secondary bubble and the badge.
                if (promotion.mCls != 3) {
                    StatusBubbleView bv = layout.getSecondaryBubbleView();
                    bv.setVisibility(View.VISIBLE);
                    bv.setState(4);

                    int N = ((WMPromotion) promotion).countEditedSteps();
                    // With zero edited steps the badge keeps the GONE set by the base reset.
                    if (N > 0) {
                        GradientDrawable shape = new GradientDrawable();
                        shape.setCornerRadius(100f);
                        shape.setColor(Color.WHITE);
                        badge.setTextColor(Color.parseColor(ThemeConstants.colorPinkDark));
                        badge.setBackground(shape);
                        badge.setVisibility(View.VISIBLE);
                        // Posting to the main looper means the count text is written on a later
                        // pass of the message queue, after this apply returns, even when apply
                        // already runs on the main thread.
                        new Handler(Looper.getMainLooper()).post(new BadgeTextSetter(badge, N));
                    }
                }
            }
        }
    }
    @Override
    public void apply(ProgressTrackerView progressView) {
        progressView.setVisibility(View.GONE);
        WMPromotionObject promotion = PromotionManager2.getInstance().currentPromotion;
        if (promotion != null && promotion.isWalkthrough()) {
            // Both objects are needed. The tracker is filled from the field, but it is only shown
            // when the manager's current promotion is a walkthrough whose mCls isn't 3.
            if (promotion.mCls != 3 && this.promotion != null) {
                progressView.setVisibility(View.VISIBLE);
                progressView.updateData(this.promotion);
            }
        }
    }
    @Override
    public void apply(HighlightView2 highlightView) {
        highlightView.setVisibility(View.GONE);
        // After the GONE above, a visible promotion binds and calls show. Otherwise a highlight
        // still flagged isShown with a target is hidden, and its target is detached through
        // removeFromDecor.
        if (promotion != null) {
            if (promotion.isVisible) {
                highlightView.bind(promotion);
                highlightView.show();
            } else if (highlightView.isShown && highlightView.target != null) {
                highlightView.hide();
                WindowViewUtils.removeFromDecor(highlightView.target);
            }
        }
    }
}
