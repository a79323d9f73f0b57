/*
 * Clickable container for a promotion that holds CTA data, forwards taps and accessibility clicks
 * to a CTA listener, and dims itself when disabled.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

public class PromotionLayout extends RelativeLayout implements ActionHandler, EnableableView {

  public boolean appAccessibilityEnabled;
  public CtaListener ctaListener;
  public String cta;
  public String promotionId = "";
  public long ctaId;

  public PromotionLayout(Context context) {
    super(context);
    // Installed once here. ClickListener reads ctaListener on each click, so the listener can be
    // set at any time afterwards.
    setOnClickListener(new ClickListener(this));
  }

  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    // The superclass's return value is discarded. True comes back only when the CTA listener was
    // invoked, which needs app accessibility on, a listener, a click event and an API level above
    // N.
    super.dispatchPopulateAccessibilityEvent(event);
    if (appAccessibilityEnabled
      && ctaListener != null
      && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
      && Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
      ctaListener.onCtaClicked(this);
      return true;
    }
    return false;
  }

  @Override
  public String getCta() {
    return this.cta;
  }

  @Override
  public long getCtaId() {
    return this.ctaId;
  }

  public String getPromotionId() {
    return this.promotionId;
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
  }

  @Override
  public void setIsEnabled(boolean isEnabled) {
    setEnabled(isEnabled);
    // A disabled layout is drawn at 40% opacity; an enabled one is fully opaque.
    setAlpha(isEnabled ? 1.0f : 0.4f);
  }

  public void setPromotionId(String promotionId) {
    this.promotionId = promotionId;
  }
}
