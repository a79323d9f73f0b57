/*
 * Builds the view or views that show a promotion in the current activity's windows. It picks a
 * container and its usable size and top offset, adjusting for dialogs, overlays and a
 * walkthrough's highlighted view, then builds one layout params object. It creates a view class
 * chosen by mCls, raises the main view above the container's children, optionally schedules
 * accessibility focus, and adds it to the container. Further views are cover views added to the
 * window just below the top one; null is returned for type 0, an unknown type or no activity.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class PromotionViewFactory2 {
  public static List<SynoTorView> createPromotionViews(
      final WMPromotionObject promo, final ActionHandler.CtaListener ctaListener, final PromotionCallbackBase callback) {
    SynoTorView promoView = null;
    List<SynoTorView> promoViewList = null;
    boolean focusForAccessibility = false;
    if (promo.mCls == 0) {
      SynoTorLog.error("Promotion has no type, can't create new instance of promotion view");
      return null;
    }

    Activity currentActivity = AppInspector.getInstance().findCurrentActivity();
    if (currentActivity == null) {
      return null;
    }

    // The root list serves twice: to detect extra windows such as dialogs, and to choose the
    // window for cover views.
    final List<View> rootViews = WindowViewUtils.getRootViews();
    View contentView = WindowViewUtils.findTopDecorView(currentActivity, true);
    View currentHighlight = null;

    // Types 2 and 3 are cast to WMPromotion, so promotions of those types must be WMPromotion
    // instances. A rendered walkthrough view becomes the highlight, and its root view replaces the
    // activity's decor view.
    if ((promo.mCls == 2
            || promo.mCls == 3)
        && ((WMPromotion) promo).isCurrentStepWT()) {
      WMPromotion promotion = (WMPromotion) promo;
      if (promotion.renderer != null && promotion.renderer.getView() != null) {
        currentHighlight = promotion.renderer.getView();
        contentView = promotion.renderer.getView().getRootView();
      }
    }

    Context finalContext = contentView != null ? contentView.getContext() : currentActivity;
    boolean isActionBar = ViewHelper3.isActionBarActivity(currentActivity);
    boolean hasOverlay = WindowViewUtils.hasOverlay();
    ViewGroup contentViewOrSelf =
        contentView != null ? WindowViewUtils.getContentViewOrSelf(contentView) : null;
    Point usableSize = WindowViewUtils.getUsableViewSize(contentViewOrSelf);
    int topMargin = isActionBar ? WindowViewUtils.getStatusBarTopOffset(currentActivity) : 0;

    // With no overlay but several windows, a container whose context is not an Activity takes size
    // and offset from its display frame. For example, top 400 and bottom 1400 across 1080 pixels
    // gives 1080x1000 with topMargin 400.
    if (!hasOverlay && rootViews.size() > 1 && contentViewOrSelf != null) {
      // if the contentView is NOT the root of the window (meaning it's not an activity) for example
      // a dialog
      if (!(contentViewOrSelf.getContext() instanceof Activity)) {
        Rect rect = ViewHelper2.displayFrame(contentViewOrSelf);
        usableSize.x = rect.width();
        usableSize.y = rect.height();
        topMargin = rect.top;
      }
    }

    if (hasOverlay) {

      // If the highlight lives in the container's window, the container becomes the parent of the
      // highlight's root below the decor view.
      if (currentHighlight != null && contentViewOrSelf == currentHighlight.getRootView()) {

        View view = WindowViewUtils.getRootBelowDecor(currentHighlight);
        if (view.getParent() instanceof ViewGroup) {
          contentViewOrSelf = (ViewGroup) view.getParent();
        }
      }
      // this is the contentview of a popup/dialog
      if (contentViewOrSelf != null
          && contentViewOrSelf.getWidth() > 0
          && contentViewOrSelf.getHeight() > 0) {
        usableSize.x = contentViewOrSelf.getWidth();
        usableSize.y = contentViewOrSelf.getHeight();
      }

      // we put the popup coordinates inside contentview so then the topmargin is set to 0
      topMargin = 0;
    }
    RelativeLayout.LayoutParams layoutParams;
    // For a FrameLayout at API M or lower, no margins are set and the height absorbs topMargin:
    // 1080x1920 with topMargin 63 gives 1080x1983. Otherwise the size stays 1080x1920 with
    // topMargin 63. A left margin equal to the navigation bar height is added when the container's
    // class name contains DecorView.
    if (contentViewOrSelf instanceof FrameLayout
        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
      layoutParams =
              new RelativeLayout.LayoutParams(usableSize.x, usableSize.y + topMargin);
    } else {
      int leftMargin =
          contentViewOrSelf == null
                  || !contentViewOrSelf.getClass().getName().contains("DecorView")
              ? 0
              : WindowViewUtils.getNavigationBarHeight(currentActivity);
      layoutParams =
              new RelativeLayout.LayoutParams(usableSize.x, usableSize.y);
      layoutParams.topMargin = topMargin;
      layoutParams.leftMargin = leftMargin;
    }

    switch (promo.mCls) {
      case 3:
      case 2:
        promoViewList = new ArrayList<>();
        PromotionStep currentStep = ((WMPromotion) promo).getCurrentStep();
        // With no current step, an empty list is returned rather than null.
        if (currentStep != null) {
          if (promo.isCurrentStepWT()) {
            promoView =
                currentStep.hasMainComponent
                    ? new WalkthroughTooltipView(finalContext, layoutParams, promo, ctaListener)
                    : new PromotionOverlayView(finalContext, layoutParams, promo, ctaListener);
          } else {
            promoView = new PromotionView3(finalContext, layoutParams, currentStep, ctaListener, true);
          }

          promoView.setListener(callback);

          if (hasOverlay) {
            // With an overlay the step view starts at elevation 100; the check after the switch
            // can raise it further.
            ViewCompat.setElevation(promoView, 100f);
          }
          promoViewList.add(promoView);
        }

        // The full-screen cover view is kept only when it has a background colour.
        if (hasOverlay
            && promo.isCurrentStepWT()
            && rootViews.size() > 1) { // means the promo is a popup, so we put a cover view
          Point screenSize = WindowViewUtils.getScreenSize();
          RelativeLayout.LayoutParams promotionLayoutParams =
              new RelativeLayout.LayoutParams(screenSize.x,  screenSize.y);

          if (isActionBar) {
            promotionLayoutParams.topMargin =
                WindowViewUtils.getStatusBarTopOffset(currentActivity);
          }
          PromotionView promotionView =
              new PromotionView(finalContext, promo, promotionLayoutParams);
          if (promotionView.hasBackgroundColor) {
            promoViewList.add(promotionView);
          }
        }
        break;
      case 1:
        promoView = new PromotionView3(finalContext, layoutParams, promo, ctaListener, true);
        promoViewList = new ArrayList<>();
        promoViewList.add(promoView);
        // Types 1 and 8 are the only ones that request accessibility focus.
        focusForAccessibility = true;
        break;
      case 6:
        promoView = new PromotionBannerView(finalContext, layoutParams, promo, ctaListener);
        promoViewList = new ArrayList<>();
        promoViewList.add(promoView);
        break;
      case 7:
        promoView = new PromotionView4(finalContext, layoutParams, promo, ctaListener);
        promoViewList = new ArrayList<>();
        promoViewList.add(promoView);
        break;
      case 8:
        promoView = new PromotionFormView(finalContext, layoutParams, promo, ctaListener);
        promoViewList = new ArrayList<>();
        promoViewList.add(promoView);
        focusForAccessibility = true;
        break;
      default:
        return null;
    }

    // Without a container the main view is not attached, but it is still returned in the list.
    if (contentViewOrSelf != null && promoView != null) {

      // Lifts the view one unit above the highest child elevation, so a highest child at 8 gives
      // 9.
      if (ViewHelper2.maxChildElevation(contentViewOrSelf) > ViewCompat.getElevation(promoView)) {
        ViewCompat.setElevation(
            promoView, Math.min(ViewHelper2.maxChildElevation(contentViewOrSelf) + 1, Float.MAX_VALUE));
      }

      if (focusForAccessibility) {
        try {
          AppDefinition remoteConfig = AppInspector.getInstance().remoteConfig;
          // Hiding runs before the promotion is added, so child 0 is existing content. An empty
          // container makes it null, and the resulting exception is caught and logged. The
          // notifier runs 300 ms later on the main looper.
          if (remoteConfig != null
              && remoteConfig.accessibilityEnabled
              && UserData.getInstance()
              .getAccessibilityState()
              .equals("enabled")) {
            // disable accessibility for all other views but promotion
            contentViewOrSelf.getChildAt(0)
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // focus the promotion for accessibility after a short delay
            (new Handler(Looper.getMainLooper()))
                .postDelayed(new AccessibilityNotifier(promoView, promo), 300);
          }
        } catch (Exception e) {
          SynoTorLog.error("failed to setImportantForAccessibility " + e.getMessage());
        }
      }

      contentViewOrSelf.addView(promoView);
    }

    // Entries after the first are cover views, added to the second-highest window; with 3 roots
    // that is rootViews[1]. If that window has no content view, the activity's
    // android.R.id.content is used.
    if (promoViewList != null && promoViewList.size() > 1) {
      int rootIndex = rootViews.size() - 2;
      for (int i = 1; i < promoViewList.size(); i++) {
        SynoTorView coverView = promoViewList.get(i);
        if (rootIndex >= 0) {
          ViewGroup finalRootView = WindowViewUtils.getContentViewOrSelf(rootViews.get(rootIndex));
          if (finalRootView == null) {

            View findViewById =
                    currentActivity.getWindow().peekDecorView();
            if (findViewById != null) {
              finalRootView = (ViewGroup) findViewById.findViewById(android.R.id.content);
            }
          }
          if (finalRootView != null) {
            finalRootView.addView(coverView);
          }
        }
      }
    }

    return promoViewList;
  }
}
