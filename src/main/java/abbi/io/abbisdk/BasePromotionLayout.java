package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Base of the campaign views that only host prepared content, such as the survey banner
 * (PromotionBannerView).
 */
@SuppressLint("ViewConstructor")
public abstract class BasePromotionLayout extends SynoTorView {

    public BasePromotionLayout(Context context, RelativeLayout.LayoutParams params) {
        super(context, params);
    }
}
