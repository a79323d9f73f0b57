/*
 * Sends one accessibility focus event for a shown promotion when run: it gets the view to focus
 * from ViewHelper3 using the promotion id and sends that view a focused event.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityNotifier implements Runnable {
  public final SynoTorView promotionView;
  public final WMPromotionObject promotion;

  @Override
  public void run() {
    try {
      View viewToFocus = ViewHelper3.findAccessibilityViewToFocus(promotionView, promotion.mPromotionId);
      if (viewToFocus != null) {
        viewToFocus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
      }
    } catch (Exception e) {
      // Exceptions are logged and not rethrown, so this delayed task does not pass them to the
      // looper.
      SynoTorLog.error("failed to setImportantForAccessibility " + e.getMessage());
    }
  }

  public AccessibilityNotifier(SynoTorView promotionView, WMPromotionObject promotion) {
    this.promotionView = promotionView;
    this.promotion = promotion;
  }
}
