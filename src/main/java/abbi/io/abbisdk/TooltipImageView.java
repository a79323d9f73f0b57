/*
 * An image view that shows a TooltipOverlayDrawable and exposes a fixed 8dp margin, converted to
 * pixels once in the constructor and read through getLayoutMargins.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class TooltipImageView extends AppCompatImageView {

    public int layoutMargins;

    public TooltipImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, null, defStyleAttr);
        setImageDrawable(new TooltipOverlayDrawable(context));
        layoutMargins = WindowViewUtils.dpToPx(8);
    }

    public int getLayoutMargins() {
        return layoutMargins;
    }

}
