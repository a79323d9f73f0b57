/*
 * A centered, unpadded button for a call to action. It carries its cta text, id, promotion id and
 * a listener, and a CtaClickListener bound in the constructor passes the button to that listener
 * on click. setStyle must run before setIcon, because setIcon reads the style's direction, size
 * and paddings once to build the icon.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class CtaButton extends AppCompatButton implements ActionHandler, EnableableView {

    public Bitmap icon;
    public HeaderButton style;
    public String cta;
    public long ctaId;
    public CtaListener ctaListener;
    public String promotionId = "";

    public CtaButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, null, defStyleAttr);
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        setOnClickListener(new CtaClickListener(this));
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        // A later setStyle does not redraw the icon, though the bitmap is still kept in the field.
        if (icon != null && style != null) {
            try {
                // Any direction other than "left" puts the icon at the end. A null direction
                // throws here, and the catch leaves the button without an icon.
                boolean isLeft = style.direction.equals("left");

                Drawable drawable = new BitmapDrawable(getResources(), icon);
                int iconSize = WindowViewUtils.dpToPx(style.size);
                int padding = WindowViewUtils.dpToPx(style.paddingLeft);
                int paddingRight = WindowViewUtils.dpToPx(style.paddingRight);
                // With an icon size of 48px and paddings of 16px and 8px, the drawable reports a
                // height of 48px and a width of 72px. That leaves a 48px-wide box for the bitmap
                // between the insets.
                drawable = new InsetDrawableWithSize(drawable, padding, 0, paddingRight, 0, iconSize, padding, paddingRight);
                if (isLeft)
                    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                else
                    setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } catch (Exception ignore) {}
        }
    }

    public void setIsEnabled(boolean enabled) {
        setEnabled(enabled);
        // A disabled button stays visible but is dimmed to 40% opacity.
        setAlpha(enabled ? 1.0f : 0.4f);
    }

    public void setStyle(HeaderButton style) {
        this.style = style;
    }

    public String getCta() {
        return cta;
    }

    public long getCtaId() {
        return ctaId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }
}
