/*
 * Image view for a promotion that carries CTA data and routes both ordinary clicks and
 * accessibility click events to a CTA listener. Before display, bitmaps go through
 * PromotionViewBuilder.applyCornerMask whenever the promotion config sets a border colour, a
 * corner radius or a border width.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PromotionImageView extends AppCompatImageView implements ActionHandler {

    public boolean appAccessibilityEnabled;
    public CtaListener ctaListener;
    public String promotionId = "";
    public PromotionConfig promotion;
    public String cta;
    public long ctaId;

    public PromotionImageView(Context context, PromotionConfig promotion) {
        super(context, null, 0);

        this.promotion = promotion;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap or a null config skips masking and reaches the superclass unchanged.
        if (bitmap != null && this.promotion != null && (this.promotion.borderColor != null || this.promotion.cornerRadius > 0 || this.promotion.getBorderWidth() > 0)) {
            bitmap = PromotionViewBuilder.applyCornerMask(bitmap, this.promotion);
        }
        super.setImageBitmap(bitmap);
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // Fires only when app accessibility is on, a listener is set, the event is a view click
        // and the API level is above N. The superclass populates the event first either way.
        if (appAccessibilityEnabled
                && ctaListener != null
                && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ctaListener.onCtaClicked(this);
        }
    }

    public void setAppAccessibilityEnabled(boolean appAccessibilityEnabled) {
        this.appAccessibilityEnabled = appAccessibilityEnabled;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
        // Each call installs a new click listener. It reads the field at click time, so passing
        // null later stops clicks from reaching any listener.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CtaListener listener = PromotionImageView.this.ctaListener;
                if (listener != null) {
                    listener.onCtaClicked(PromotionImageView.this);
                }
            }
        });
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }
}
