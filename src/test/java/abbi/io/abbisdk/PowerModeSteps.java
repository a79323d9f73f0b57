package abbi.io.abbisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import stubs.SdkServer;

/**
 * What a power-mode user does, for the capture, preview and simulate tests: enter power mode (the
 * gesture, then the login dialog against the server's login route), pick from dialogs, touch views.
 */
final class PowerModeSteps {
  static final String APP = "{'enabled':true,'__ctx__':{'app':{%s'power_mode':{'interval':1,'num_of_taps':5},'runtime_config':{'events':{'enabled':true}}}}}";

  /** The account the login route answers for ann@example.com: app 7 of account 3, its capture URL. */
  static JSONObject account(SdkServer server) throws Exception {
    return new JSONObject("{'token':'tok-1','login_time':1,'user':{'account_id':'3','role':['contentEditor'],'sdk':{'app_id':'7',"
        + "'capture_url':'" + server.baseUrl() + "/app/private/apps/7/segmentations?qsrc=sdk',"
        + "'app_url':'" + server.baseUrl() + "/app/${ROUTE}'}}}");
  }

  /** Starts the app with this app definition ("app" entries) and logs in to power mode. */
  static SdkHarness startInPowerMode(SdkServer server, String appEntries) throws Exception {
    server.addApp("app-key", new JSONObject(String.format(APP, appEntries)));
    JSONObject account = account(server);
    server.route("POST", "/app/login", req -> "ann@example.com".equals(((JSONObject) req.data()).optString("email"))
        ? SdkServer.Reply.json(account) : SdkServer.Reply.status(401, "no such account"));
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    // The gesture reaches the SDK only once it follows the window (WindowCallback, set after the definition).
    SdkHarness.await("app definition", () -> AppInspector.getInstance().remoteConfig != null
        && sdk.activity.get().getWindow().getCallback() instanceof WindowCallback);
    long t = SystemClock.uptimeMillis();
    sdk.activity.get().getWindow().getCallback().dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1));
    sdk.activity.get().getWindow().getCallback().dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 5));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    AlertDialog login = dialog("login dialog", d -> find(d.getWindow().getDecorView(), "Email", true) != null);
    ((EditText) find(login.getWindow().getDecorView(), "Email", true)).setText("ann@example.com");
    ((EditText) find(login.getWindow().getDecorView(), "Password", true)).setText("pw");
    login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    awaitState(PowerModeMenu.class);
    return sdk;
  }

  static BaseController state() {
    return SessionStateHolder.getInstance().state;
  }

  /** Waits (running the main looper, its clock included) until the current controller is one of these. */
  @SuppressWarnings("unchecked")
  static <T extends BaseController> T awaitState(Class<T> type) {
    awaitRunning(type.getSimpleName(), () -> type.isInstance(state()));
    return (T) state();
  }

  /** Like SdkHarness.await, but lets the main looper's clock run, for the SDK's delayed steps. */
  static void awaitRunning(String what, BooleanSupplier condition) {
    SdkHarness.await(what, () -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return condition.getAsBoolean();
    });
  }

  interface DialogTest {
    boolean test(AlertDialog dialog);
  }

  /** Waits for a showing dialog that passes the test, and returns it. */
  static AlertDialog dialog(String what, DialogTest test) {
    AlertDialog[] found = new AlertDialog[1];
    awaitRunning(what, () -> {
      Dialog latest = ShadowDialog.getLatestDialog();
      if (latest instanceof AlertDialog && latest.isShowing() && test.test((AlertDialog) latest)) {
        found[0] = (AlertDialog) latest;
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** Waits for a dialog titled so, and returns it. */
  static AlertDialog dialogTitled(String title) {
    return dialog("dialog " + title, d -> find(d.getWindow().getDecorView(), title, false) != null);
  }

  /** Picks the list item with this label in a list dialog. */
  static void pick(AlertDialog dialog, String item) {
    for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
      if (item.equals(String.valueOf(dialog.getListView().getAdapter().getItem(i)))) {
        shadowOf(dialog.getListView()).performItemClick(i);
        return;
      }
    }
    throw new AssertionError("no item " + item);
  }

  /** Types a name into the dialog's field and presses its positive button. */
  static void name(AlertDialog dialog, String name) {
    ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(name);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /** Opens the power-mode panel with a tap on the bubble and presses the entry with this label. */
  static void menu(SdkHarness sdk, String label) {
    awaitRunning("bubble", () -> state().host.getOverlay().bubbleView != null
        && state().host.getOverlay().bubbleView.getMainBubbleView().isShown());
    tapBubble();
    View[] entry = new View[1];
    awaitRunning("menu entry " + label, () -> {
      View found = clickTarget(sdk.activity.get().getWindow().getDecorView(), label);
      entry[0] = found != null && found.isShown() ? found : null;
      return entry[0] != null;
    });
    entry[0].performClick();
  }

  /** The view that takes the click for the entry with this label under root (the label's view or a parent); null when none. */
  static View clickTarget(View root, String label) {
    View found = find(root, label, false);
    while (found != null && !found.hasOnClickListeners()) {
      found = (View) found.getParent();
    }
    return found;
  }

  /** A tap (down, up) on the view, dispatched at its centre to target (the view itself or a view over it). */
  static void tap(View target, View at) {
    int[] loc = new int[2];
    at.getLocationOnScreen(loc);
    float x = loc[0] + at.getWidth() / 2f;
    float y = loc[1] + at.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** The capture an edit-menu entry opened: a tap on the view in the capture layer, then the bubble hands it to the editor. */
  static WalkthroughEditor capture(View view) {
    OverlayController overlay = awaitState(CaptureStepPresenter.class).host.getOverlay();
    awaitRunning("capture view", () -> overlay.resultView != null && overlay.resultView.isShown());
    tap(overlay.resultView, view);
    awaitRunning("probed", () -> overlay.getResult2() != null && overlay.getResult2().currentView() == view);
    tapBubble();
    return awaitState(WalkthroughEditor.class);
  }

  /** A tap on the power-mode bubble's main button (as the bubble's touch listener gets it). */
  static void tapBubble() {
    OverlayController overlay = state().host.getOverlay();
    awaitRunning("bubble enabled", () -> overlay.bubbleView.getMainBubbleView().isEnabled());
    View main = overlay.bubbleView.getMainBubbleView();
    float x = main.getLeft() + main.getWidth() / 2f;
    float y = main.getTop() + main.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    overlay.onTouch(overlay.bubbleView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    overlay.onTouch(overlay.bubbleView, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  static MotionEvent touch(long t, int action, int fingers) {
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
    for (int i = 0; i < fingers; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = 50 + 40 * i;
      coords[i].y = 300;
    }
    return MotionEvent.obtain(t, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** The view showing text (or, for an input, hinting it) under root; null when there is none. */
  static View find(View root, String text, boolean hint) {
    if (root instanceof TextView) {
      CharSequence s = hint ? ((TextView) root).getHint() : ((TextView) root).getText();
      if (s != null && text.contentEquals(s)) {
        return root;
      }
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), text, hint);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static View find(View root, Class<?> type) {
    if (type.isInstance(root)) {
      return root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static String text(AlertDialog dialog, int id) {
    return String.valueOf(((TextView) dialog.findViewById(id)).getText());
  }

  private PowerModeSteps() {
  }
}
