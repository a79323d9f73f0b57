/*
 * Presents one promotion and relays its user actions. show subscribes to back-button and
 * stop-campaign broadcasts and builds the promotion views on the main thread. CTA and slide
 * callbacks are forwarded to the promotion manager. destroy tears the views down, unsubscribes and
 * announces the end. Views are created and removed in posted runnables, so elements is null until
 * show's runnable has run and again after destroy's runnable.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class PromotionPresenter implements ActionHandler.CtaListener, EventBroadcaster.Listener, PromotionCallbackBase {

  public WMPromotionObject promotion;

  /**
   * Set on the main thread by show's runnable and cleared by destroy's runnable.
   */
  public List<SynoTorView> elements;

  public Listener listener;

  public boolean hideFromAccessibility;

  @Override
  public void onCtaTriggered(long ctaId, String cta, String trackingUrl) {
    sendCta(ctaId, cta);
  }

  @Override
  public void onCtaClicked(ActionHandler handler) {
    sendCta(handler.getCtaId(), handler.getCta());
  }

  /**
   * Reports through the manager singleton rather than through listener, so it still works after
   * destroy has cleared listener; failures are logged.
   */
  @Override
  public void onSlideClicked(int id, Integer index, int promotionId) {
    try {
      PromotionManager2.getInstance().reportSlideChanged(promotion, id, index, promotionId);
    } catch (Exception e) {
      SynoTorLog.error("failed to send slide clicked " + e);
    }
  }

  @Override
  public void onSlideTransferred(int id, Integer index, int promotionId) {
    try {
      PromotionManager2.getInstance().reportSlideViewed(promotion, id, index, promotionId);
    } catch (Exception e) {
      SynoTorLog.error("failed to send transfer slide" + e);
    }
  }

  public PromotionPresenter(WMPromotionObject promotion, Listener listener, boolean hideFromAccessibility) {
    this.promotion = promotion;
    this.listener = listener;
    this.hideFromAccessibility = hideFromAccessibility;
  }

  /**
   * Registration happens at once while view creation is posted, so a broadcast can arrive before
   * any view exists.
   */
  public void show() {
    EventBroadcaster.instance.register(this, "synotor.sdk.BACK_BUTTON_PRESSED",
            "synotor.sdk.BUS_KEY_STOP_CAMPAIGN");
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          elements = PromotionViewFactory2.createPromotionViews(promotion, PromotionPresenter.this, PromotionPresenter.this);
        } catch (Exception e) {
          SynoTorLog.error(e.getMessage());
        }
      }
    });
  }

  /**
   * Requires listener to be a PromotionManager2; it hides the shoutout and stops the walkthrough
   * player only while a current activity can be found.
   */
  public void dismiss() {

    if (listener != null) {
      PromotionManager2 manager = (PromotionManager2) listener;
      manager.dismissShoutout();
      if (manager.walkthroughPlayer != null) {
        if (AppInspector.getInstance().findCurrentActivity() != null) {
          manager.walkthroughPlayer.stop();
        }
      }
    }
  }

  /**
   * Only the view teardown is posted; clearing listener, unregistering and the destroyed broadcast
   * happen right away, so CTAs sent after this call are dropped.
   */
  public void destroy() {

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (elements != null) {
          for (SynoTorView view : elements) {
            try {
              if (hideFromAccessibility) {
                // With hideFromAccessibility, the first child of each view's parent goes back to
                // auto accessibility importance and gets a focus event 300 ms later.
                final View neutralView = ((ViewGroup)view.getParent()).getChildAt(0);
                neutralView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

                // hands the accessibility focus back to the underlying content after a short delay
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      neutralView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    } catch (Exception e) {
                      SynoTorLog.error("failed to sendAccessibilityEvent " + e.getMessage());
                    }
                  }
                }, 300);
              }
            } catch (Exception e) {
              SynoTorLog.error("failed to setImportantForAccessibility " + e.getMessage());
            }
            // Runs even if the accessibility step threw, so every view is dismissed before the
            // list is cleared.
            view.dismiss();
          }
          elements.clear();
          elements = null;
        }
      }
    });
    listener = null;
    EventBroadcaster.instance.unregister(this);
    Bundle bundle = new Bundle();
    bundle.putString("promotion_id", promotion.mPromotionId);
    // The bundle carries the promotion id so receivers can tell which promotion ended.
    EventBroadcaster.instance.broadcastEvent("synotor.sdk.PROMOTION_DESTROYED", bundle);
  }

  /**
   * Calls onShown on every current view; does nothing before show's runnable has filled elements.
   */
  public void release() {
    try {
      if (elements != null) {
        for (SynoTorView view : elements) {
          view.onShown();
        }
      }
    } catch (Exception e) {
      SynoTorLog.error("" + e.getMessage());
    }
  }

  public void sendCta(long ctaId, String cta) {
    try {
      // Drops the CTA once the presenter is destroyed (listener is null) or when there is no CTA
      // string.
      if (null != listener && null != cta) {
        WMPromotionObject proObj = promotion;
        ((PromotionManager2) listener).handleCtaClick(proObj, cta, ctaId);
      }
    } catch (Exception ex) {

    }
  }

  @Override
  public void onBroadcastEvent2(String key, Bundle bundle) {
    try {
      SynoTorLog.debug("onBroadcastEvent() called with key: %s", key);

      switch (key) {
        case "synotor.sdk.BACK_BUTTON_PRESSED":
        case "synotor.sdk.BUS_KEY_STOP_CAMPAIGN":
          // Launcher promotions ignore back and stop events; other promotions are cancelled
          // through the CTA path with id -1.
          if (promotion.isLauncher()) return;
          sendCta(-1, "abbi://cancel");
          return;
        default:
      }
    } catch (Exception e) {
      SynoTorLog.error(e.getMessage());
      return;
    }
  }

  /**
   * Declares no methods; the code here casts it to PromotionManager2.
   */
  public interface Listener {
  }
}
