package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Root of every campaign view added over the host screen (tag "SYNOTOR_VIEW"). The container,
 * its inner builder layout, shadow overlay, transition and presenter listener come from
 * PopupContainerView.
 */
@SuppressLint("ViewConstructor")
public class SynoTorView extends PopupContainerView {

    public SynoTorView(Context context, RelativeLayout.LayoutParams params) {
        super(context, params);
    }
}
