/*
 * Runs when the revision pull-down in PromotionView2 fires. Each frame sets the wrapper's top
 * margin to -30 dp whatever the progress, so the margin jumps rather than slides. Does nothing
 * once refreshLayout is cleared.
 */
package abbi.io.abbisdk;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class RefreshAnimation extends Animation {

    public final PromotionView2 promotionView;

    public RefreshAnimation(PromotionView2 promotionView) {
        this.promotionView = promotionView;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup layout = promotionView.refreshLayout;
        if (layout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.topMargin = -WindowViewUtils.dpToPx(30);
            promotionView.refreshLayout.setLayoutParams(params);
        }
    }
}
