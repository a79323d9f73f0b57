/*
 * Shared base for the controller states. Each instance subscribes to a fixed set of bus keys when
 * it is built, joins the touch dispatcher in register, and leaves both in unregister.
 * replaceCurrent moves SessionStateHolder.state from one controller to the next, and resetSession
 * and handleLinkedPromotions use it to fall back to StopSimulateEvent or PowerModeMenu. Bus events
 * for configuration changes, fetched data and token expiry are handled here by reshowing the
 * tracked dialog, clearing campaigns or resetting the session. showStyledDialog and trackDialog
 * keep the dialog field pointing at the dialog on screen, so it can be shown again after a
 * configuration change.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Base for controllers that get touch, bus and bubble-click callbacks. replaceCurrent makes one
 * controller SessionStateHolder.state, and only that one is in the touch dispatcher.
 */
public abstract class BaseController implements TouchEventDispatcher.TouchListener,
  EventBroadcaster.Listener,
  BubbleClickListener {
  /**
   * View that AddOverlayRunnable attaches to the decor view and that RemoveOverlayRunnable
   * detaches; both set it to null after a removal.
   */
  public   View overlay;
  /**
   * Set just before a configuration-change dismiss so that the dismiss listener keeps the dialog
   * field; that listener resets it to false on the next dismiss.
   */
  public boolean         reshowing = false;
  public             SdkContext host;
  /**
   * Dialog last shown through showStyledDialog. It is cleared on a normal dismiss or a cancel, and
   * it is used to reshow the dialog when the configuration changes.
   */
  public AlertDialog dialog;

  /**
   * The bus subscription happens only here; register adds touch events alone, while unregister
   * removes both.
   */
  public BaseController(SdkContext host) {
    this.host = host;

    EventBroadcaster.instance.register(this, "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED",
      "synotor.sdk.BUS_KEY_PROMOTION_CHOSEN", "synotor.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
      "synotor.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE"
      , "synotor.sdk.KEY_SHOUTOUT_STARTED", "synotor.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
      "synotor.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN",
      "BUS_KEY_TOKEN_EXPIRED", "synotor.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", "synotor.sdk.KEY_SEND_LOGS",
      "synotor.sdk.DATA_FETCHED", "synotor.sdk.KEY_SYNC_APP", "synotor.sdk.IS_APP_FOREGROUND",
      "BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN"
    );
  }

  /**
   * Returns true only when an overlay exists and its highlight view was open and has now been
   * dismissed; every other case returns false.
   */
  public boolean dismissPanelIfOpen() {
    if (hasActivePresenter()) {
      final OverlayController presenter = host.getOverlay();
      HighlightView2 targetElement = presenter.highlightView;
      boolean dismissed = false;
      if (targetElement != null && targetElement.isOpen) {
        targetElement.dismiss();
        dismissed = true;
      }

      if (dismissed) {
        return dismissed;
      }
    }
    return false;
  }

  /**
   * The pending and active promotion references and the pending walkthrough are cleared before
   * destroyAllCampaigns runs. An exception from any step is logged and the steps after it are
   * skipped.
   */
  public void dismissAllCampaigns() {
    try {
      PromotionDataManager.instance.pendingPromotion = null;
      PromotionDataManager.instance.activePromotion = null;
      PromotionManager2.getInstance().pendingWalkthrough = null;
      PromotionManager2.getInstance().destroyAllCampaigns();
    } catch (Exception ex) {
      SynoTorLog.error("dismissAllActiveCampaigns " + ex.getMessage());
    }
  }

  /**
   * The contains check keeps at most one entry for this controller in the dispatcher's listener
   * list.
   */
  public void register() {
    final TouchEventDispatcher dispatcher = TouchEventDispatcher.getInstance();
    if (dispatcher.listeners.contains(this) == false) {
      dispatcher.listeners.add(this);
    }
  }

  /**
   * Besides leaving the touch dispatcher and the bus, this detaches the bubble listener and the
   * precise capture listener from the overlay, when an overlay exists.
   */
  public void unregister() {
    TouchEventDispatcher.getInstance().removeListener(this);
    EventBroadcaster.instance.unregister(this);

    if (hasActivePresenter()) {
      host.getOverlay().bubbleListener = null;
      host.getOverlay().setPreciseCaptureListener2(null);
    }
  }

  /**
   * The host is released and the session is cleared before StopSimulateEvent becomes current;
   * replaceCurrent then unregisters whichever controller was current, which may be this one.
   */
  public void resetSession() {
    host.release();
    ((SessionInfo) host.sessionInfo).clearSession();

    replaceCurrent(new StopSimulateEvent(host));
  }

  /**
   * Reads host.overlay directly, while the other methods go through host.getOverlay() once this
   * check passes.
   */
  public boolean hasActivePresenter() {
    return host.overlay != null;
  }

  /**
   * Does nothing when there is no overlay. The overlay is captured at call time, so the posted
   * work targets that overlay even if the host's overlay changes before it runs.
   */
  public void setCurrentStep(final BubbleStateHandler callback) {
    if (hasActivePresenter()) {
      final OverlayController presenter = host.getOverlay();
      // Posted to the main looper because it works on views. The state is set there too, so states
      // set from other threads are applied one by one, in order, and none is skipped.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          presenter.overlayCallback = callback;
          new ViewAttachNotifier(presenter).run();
        }
      });
    }
  }

  /**
   * A null payload skips the session load, but the clean-up still runs in the order shown:
   * promotions cleared, three stored simulate keys and goal names removed, loader hidden,
   * campaigns dismissed, then PowerModeMenu made current. An exception part-way is logged at debug
   * level, and the current controller is left unchanged if it happens before replaceCurrent.
   */
  public void handleLinkedPromotions(JSONObject payload) {
    try {
      if (payload != null) {
        ((SessionInfo) host.sessionInfo).loadFromJson(payload);
      }

      ApplicationHolder.cancel(1739);
      PromotionDataManager.instance.clearAllPromotions();
      PromoStore promoStore = PromoStore.getInstance();
      promoStore.storage.remove(promoStore.prefs, "POWER_MODE_SIMULATE_DEVICE_ID");
      promoStore.storage.remove(promoStore.prefs, "POWER_MODE_SIMULATE_PROMOTIONS");
      promoStore.storage.remove(promoStore.prefs, "POWER_MODE_SIMULATE_GOALS_IDS");
      promoStore.clearGoalNames();
      hideLoader();
      dismissAllCampaigns();
      replaceCurrent(new PowerModeMenu(host));
    } catch (Exception ex) {
      SynoTorLog.debug("===ERR handleLinkedPromotions add linked promotion " + ex.getMessage(),
        new Object[]{PromotionDataManager.class.getName(), 6});
    }
  }

  /**
   * The old state is unregistered before the new one is registered, so it stops getting touch and
   * bus events. A null presenter throws on register; the exception is logged and the state stays
   * null.
   */
  public void replaceCurrent(BaseController presenter) {
    try {
      SessionStateHolder state = (SessionStateHolder) host.sessionState;
      if (state.state != null) {
        state.state.unregister();
      }
      state.state = presenter;
      state.state.register();
    } catch (Exception ex) {
      SynoTorLog.error("" + ex.getMessage());
    }
  }

  /**
   * Passes no title, so the builder's own title is kept and the black title color is not used.
   */
  public void showDialog(AlertDialog.Builder builder) {
    showStyledDialog(builder, null, null, Color.BLACK);
  }

  /**
   * Each key is checked in its own if block, and keys not handled here are ignored.
   */
  @Override
  public void onBroadcastEvent2(String key, Bundle value) {

    if ("synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED".equals(key) ) {
      try {
        // Dismissing and then showing in finally brings the dialog back even if dismiss throws,
        // and reshowing makes the dismiss listener keep the field.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              if (dialog != null) {
                try {
                  reshowing = true;
                  dialog.dismiss();
                } catch (Exception ex) {
                  SynoTorLog.error("focus change on presented alert:  " + ex);
                } finally {
                  dialog.show();
                }
              }
            } catch (Exception ex) {
              SynoTorLog.error(ex.getMessage());
            }
          }
        });
      } catch (Exception ex) {
        SynoTorLog.error("something went wrong with configuration change " + ex.getMessage());
      }
    }

    if ("synotor.sdk.DATA_FETCHED".equals(key)) {
      // Promotions are cleared only outside the stop-simulate, tracking and simulator states, so
      // fetched data does not interrupt those sessions.
      if (SessionStateHolder.getInstance().isNotStopSimulateState() && !SessionStateHolder.getInstance().hasTrackingState() && !SessionStateHolder.getInstance().hasSimulatorState()) {
        PromotionDataManager.instance.clearAllPromotions();
        dismissAllCampaigns();
      }
    }

    if ("BUS_KEY_TOKEN_EXPIRED".equals(key)) {
      if (SessionStateHolder.getInstance().isNotStopSimulateState()) {
        dismissAllCampaigns();
        resetSession();
      }
    }

    if ("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN".equals(key)) {
      if (SessionStateHolder.getInstance().isNotStopSimulateState()) {
        dismissAllCampaigns();
        resetSession();
        // The dialog is built on the main looper after resetSession has already made
        // StopSimulateEvent current.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              Activity activity = AppInspector.getInstance().findCurrentActivity();
              final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme).setTitle("Token Expired").setMessage(
                  "Your login has expired. Please re-login in order to continue using Power Mode");

              builder.setNegativeButton("Cancel", new DismissClickListener());
              builder.setPositiveButton("Login", new LoginClickListener(BaseController.this));

              // The dialog is shown through the controller that is current now, so its dialog
              // field is the one that tracks it; this controller is used only when no state is
              // set.
              BaseController current = ((SessionStateHolder) host.sessionState).state;
              (current != null ? current : BaseController.this).showStyledDialog(builder, null, null, Color.BLACK);
            } catch (Exception ex) {
              SynoTorLog.error(ex.getMessage());
            }
          }
        });
      }
    }
  }

  /**
   * A dialog already showing is dismissed first, so this controller has one dialog on screen at a
   * time; that dismiss clears the field unless reshowing is set.
   */
  public void showStyledDialog(AlertDialog.Builder builder, String title, String text, int color) {
    try {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      final AlertDialog alertDialog = builder.create();
      ListView lv = alertDialog.getListView();
      if (lv != null) {
        try {
          // Layout and text direction are forced left-to-right on the list items; a Throwable here
          // is logged and styling continues.
          lv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
          lv.setTextDirection(View.TEXT_DIRECTION_LTR);
        } catch (Throwable tt) {
          SynoTorLog.error("" + tt.getMessage());
        }
        lv.setDivider(new ColorDrawable(Color.parseColor(ThemeConstants.colorLightGray))); // Divider between options
        lv.setDividerHeight(2);// Divider height
      }
      // With cancel on outside touch and back disabled, only the dialog's buttons close it.
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.setCancelable(false);
      alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        // The buttons are colored in onShow because AlertDialog creates them only once it is
        // shown; the field is set again here as well.
        @Override
        public void onShow(DialogInterface dialog) {
          BaseController.this.dialog = alertDialog;
          final Button cancelBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
          if (cancelBtn != null) {
            cancelBtn.setTextColor(Color.parseColor(ThemeConstants.colorGray));
          }

          final Button okBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
          if (okBtn != null) {
            okBtn.setTextColor(Color.parseColor(ThemeConstants.colorBlue));
          }
        }
      });

      // The custom title is built only for a non-empty title, so subtitle text given without a
      // title is dropped.
      if (!TextUtils.isEmpty(title)) {
        final LinearLayout rootLayout = new LinearLayout(AppInspector.getInstance().findCurrentActivity());
        try {
          rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
          rootLayout.setTextDirection(View.TEXT_DIRECTION_LTR);
        } catch (Throwable tt) {
          SynoTorLog.error("" + tt.getMessage());
        }
        // Example: the outer layout gets 5 dp padding on every side, and the inner layout gets a
        // 10 dp left margin and 5 dp on the other sides.
        int padding = WindowViewUtils.dpToPx(5);
        rootLayout.setPadding(padding, padding, padding, padding);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout linearLayout = new LinearLayout(AppInspector.getInstance().findCurrentActivity());
        final LinearLayout.LayoutParams layoutParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        padding = WindowViewUtils.dpToPx(5);
        layoutParams.setMargins(WindowViewUtils.dpToPx(10), padding, padding, padding);
        linearLayout.setLayoutParams(layoutParams);

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView titleTextView = new TextView(AppInspector.getInstance().findCurrentActivity());
        titleTextView.setTextSize(20);
        titleTextView.setLineSpacing(1, 1);
        titleTextView.setText(title);
        titleTextView.setTypeface(null, Typeface.BOLD);

        titleTextView.setTextColor(color);
        linearLayout.addView(titleTextView);

        if (!TextUtils.isEmpty(text)) {
          final TextView subTitleTextView = new TextView(AppInspector.getInstance().findCurrentActivity());
          subTitleTextView.setTextSize(18);
          subTitleTextView.setLineSpacing(1, 1);
          subTitleTextView.setText(text);
          linearLayout.addView(subTitleTextView);
        }

        rootLayout.addView(linearLayout);

        alertDialog.setCustomTitle(rootLayout);
      }

      // The dialog is shown before trackDialog, so the tag and the delayed styling apply to a
      // decor view that exists.
      alertDialog.show();
      trackDialog(alertDialog);
    } catch (Exception ex) {
      SynoTorLog.error("setDialogStyle " + ex.getMessage());
    }
  }

  public OverlayController getPresenter() {
    return host.getOverlay();
  }

  /**
   * Removal is posted to the main looper because it runs fragment transactions.
   */
  public void hideLoader() {
    new Handler(Looper.getMainLooper()).post(new RemoveLoaderFragmentRunnable());
  }

  /**
   * Returns false while AppInspector reports tracking as paused, and true otherwise.
   */
  public boolean isDirectionAllowed() {
    final boolean keyboard = AppInspector.getInstance().trackingPaused;
    return !keyboard;
  }

  @Override
  public void onReady() {
    // can be override by other controller.
  }

  /**
   * Walks the view tree recursively. Each TextView, buttons included, is forced left-to-right, and
   * white text is turned black; views that are neither TextViews nor groups are left alone.
   */
  public final void applyTextStyles(View parent) {
    if (parent instanceof TextView) {
      try {
        if (((TextView) parent).getCurrentTextColor() == Color.WHITE) {
          ((TextView) parent).setTextColor(Color.BLACK);
        }
        ((TextView) parent).setTextDirection(View.TEXT_DIRECTION_LTR);
        ((TextView) parent).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      } catch (Throwable t) {
        SynoTorLog.error("" + t.getMessage());
      }
      return;
    }
    if (parent instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
        applyTextStyles(((ViewGroup) parent).getChildAt(i));
      }
    }
  }

  /**
   * Tags the dialog's decor view with a fixed string and sets the dismiss and cancel listeners
   * that keep the dialog field in step with what is on screen.
   */
  public void trackDialog(final AlertDialog alertDialog) {
    try {
      View decorView = null;
      if (alertDialog.getWindow() != null) {
        decorView = alertDialog.getWindow().peekDecorView();
      }
      if (decorView != null) {
        decorView.setTag("SYNOTOR_VIEW");
      }
      final Handler handler = new Handler(Looper.getMainLooper());
      // Text styling runs 50 ms later on the main looper, after the current show call has finished
      // laying out the dialog's content.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            final View decorView = alertDialog.getWindow().peekDecorView();
            if (decorView != null) {
              View view = WindowViewUtils.getContentViewOrSelf(decorView);
              if (view != null) {
                BaseController.this.applyTextStyles(view);
              }
            }
          } catch (Exception ex) {
            SynoTorLog.error("" + ex.getMessage());
          }
        }
      }, 50);
      dialog = alertDialog;
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          // A dismiss made for a configuration-change reshow consumes the flag and keeps the
          // field; any other dismiss clears it.
          if (reshowing) {
            reshowing = false;
          } else {
            BaseController.this.dialog = null;
          }
        }
      });
      // Because the dialog is not cancelable, this runs only when cancel is called in code.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          BaseController.this.dialog = null;
        }
      });
    } catch (Exception ex) {
      // tracking is best effort; failures are ignored
    }
  }

  /**
   * Overlay views are refreshed only when an overlay exists and the session is not in the
   * stop-simulate state.
   */
  @Override
  public void onVisibilityChanged(boolean isVisible) {
    if (hasActivePresenter() && SessionStateHolder.getInstance().isNotStopSimulateState()) {
      host.getOverlay().refreshViews();
    }
  }

  /**
   * These callbacks do nothing by default; subclasses override the ones they need.
   */
  @Override
  public void onGlobalTouch(MotionEvent event) {

  }

  @Override
  public void onVisibilityChanged2(boolean isVisible) {

  }

  @Override
  public void onClose() {

  }
}
