package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Base of the campaign views that handle their own touches over the host screen: the launcher
 * (PromotionView4) and the anchored walkthrough overlays (PromotionOverlayView2).
 */
@SuppressLint("ViewConstructor")
public abstract class PromotionBaseView extends SynoTorView {

    public PromotionBaseView(Context context, RelativeLayout.LayoutParams params) {
        super(context, params);
    }
}
