/*
 * Tests power mode's entry on MainActivity, as set by the server's app definition: a hold of 3
 * fingers for 2 s. A hold with too few fingers or too short a time opens nothing, while a valid
 * hold opens the login dialog. A refused login shows the server's error and a Retry, and a good
 * login reaches PowerModeMenu with the token stored. Expired tokens are then tested twice: once
 * from a refused protected call and once from the whoAmI check when the app returns to the
 * foreground. The static helpers (hold, awaitNewDialog, fillAndLogin, hasText) are also used by
 * PowerModeMenuTest.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.SdkServer;

/** Power mode's entry: the configured multi-finger hold, the login dialog and request, the expired token. */
@RunWith(RobolectricTestRunner.class)
public class PowerModeLoginTest {

  @Test
  public void holdLogsInAndAnExpiredTokenAsksAgain() throws Exception {
    SdkServer server = new SdkServer();
    // interval 2 and num_of_taps 3 give the hold's seconds and finger count, which the three holds
    // below probe: 2 fingers for 2100 ms, 3 for 1900 ms and 3 for 2100 ms.
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{\"power_mode\":{\"interval\":2,\"num_of_taps\":3}}}}"));
    server.accounts.put("admin@example.com", new JSONObject().put("password", "pw-1").put("user",
        new JSONObject("{\"account_id\":\"3\",\"role\":[\"contentEditor\"],\"sdk\":{\"app_id\":\"7\"}}")));
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    SdkHarness.await("app definition", () -> AppInspector.getInstance().remoteConfig != null);
    Activity activity = sdk.activity.get();
    // The hold's touches are dispatched to the decor view, so they reach the SDK only once its
    // WindowCallback is installed.
    SdkHarness.await("window followed", () -> activity.getWindow().getCallback() instanceof WindowCallback);

    // Two fingers, or three lifted before the configured 2 s, open nothing.
    hold(activity, 2, 2100);
    hold(activity, 3, 1900);
    // No dialog has been shown at all since start.
    assertNull(ShadowDialog.getLatestDialog());

    hold(activity, 3, 2100);
    // A null previous accepts any dialog that is showing.
    Dialog login = awaitNewDialog(null);
    assertTrue(SessionStateHolder.getInstance().state instanceof ResetPowerModeEvent);

    // A refused login shows the server's message; Retry asks again.
    fillAndLogin(login, "admin@example.com", "wrong");
    // Passing login makes the wait skip the login dialog and take only the error dialog shown
    // after it.
    Dialog failed = awaitNewDialog(login);
    assertTrue(hasText(failed.getWindow().getDecorView(), "Wrong email or password"));
    ((AlertDialog) failed).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Dialog again = awaitNewDialog(failed);

    fillAndLogin(again, "admin@example.com", "pw-1");
    SdkHarness.await("power-mode menu", () -> SessionStateHolder.getInstance().state instanceof PowerModeMenu);
    // The token the server issued for this login.
    String token = server.tokens.keySet().iterator().next();
    assertEquals(token, SecureDataStore.getInstance().readSecureJson("POWER_MODE_TOKEN").getString("token"));
    assertEquals(token, NetworkClient.sdkKey);
    // The app id comes from the user's sdk.app_id in the account set up above.
    assertEquals("7", ((SessionInfo) ((PowerModeMenu) SessionStateHolder.getInstance().state).host.sessionInfo).appId);

    // A protected call refused (403) ends power mode and offers to log in again.
    server.route("GET", "/api/protected/promotions", request -> server.tokens.containsKey(request.header("auth"))
        ? SdkServer.Reply.json(new JSONObject().put("data", new org.json.JSONArray())) : SdkServer.Reply.status(403, "expired"));
    // With the token gone, the route above answers 403 to the next promotions call.
    server.tokens.clear();
    ((PowerModeMenu) SessionStateHolder.getInstance().state).fetchCampaigns(1);
    Dialog expired = awaitNewDialog(again);
    assertTrue(hasText(expired.getWindow().getDecorView(), "Token Expired"));
    // The refused call has already ended power mode when the dialog shows.
    assertTrue(SessionStateHolder.getInstance().state instanceof StopSimulateEvent);
    ((AlertDialog) expired).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Dialog relogin = awaitNewDialog(expired);
    fillAndLogin(relogin, "admin@example.com", "pw-1");
    SdkHarness.await("menu after the new login", () -> SessionStateHolder.getInstance().state instanceof PowerModeMenu);
    // The new login's token is the one the whoAmI check must send.
    token = server.tokens.keySet().iterator().next();

    // Back in the foreground, whoAmI finds the token expired: power mode ends and the stored session goes.
    server.tokens.clear();
    // Going to the background and back is what makes the SDK run whoAmI.
    sdk.activity.pause().stop();
    sdk.activity.restart().resume();
    SdkHarness.await("idle again", () -> SessionStateHolder.getInstance().state instanceof StopSimulateEvent);
    // The token is sent as the auth query parameter of its own whoAmI path.
    assertEquals(token, server.requests("POST", "/whoAmI/" + token).get(0).query.get("auth"));
    assertNull(SecureDataStore.getInstance().readSecureJson("POWER_MODE_TOKEN"));

    // After the session is cleared, the hold still opens a fresh login dialog.
    hold(activity, 3, 2100);
    awaitNewDialog(relogin);
    assertTrue(SessionStateHolder.getInstance().state instanceof ResetPowerModeEvent);
  }

  /** Puts fingers down one by one on MainActivity's window, moves them, holds for ms, lifts them. */
  static void hold(Activity activity, int fingers, long ms) {
    // Example for 3 fingers and 2100 ms: DOWN, POINTER_DOWN at index 1 (2 pointers), POINTER_DOWN
    // at index 2 (3), one MOVE, 2100 ms of looper time, POINTER_UP at index 2, POINTER_UP at index
    // 1, then UP.
    View decor = activity.getWindow().getDecorView();
    long t = SystemClock.uptimeMillis();
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
    for (int i = 0; i < fingers; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      // Fingers sit 50 px apart on one row, at x = 60, 110, 160 and so on.
      coords[i].x = 60 + 50 * i;
      coords[i].y = 300;
    }
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    for (int n = 2; n <= fingers; n++) {
      // The new pointer's index n - 1 goes into the action's pointer-index bits, and the pointer
      // count n makes obtain use only the first n entries of props and coords.
      int action = MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
      decor.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    // Advances the main looper's clock by ms, so any timed check the SDK posted for the hold runs
    // while the fingers are still down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    for (int n = fingers; n >= 2; n--) {
      int action = MotionEvent.ACTION_POINTER_UP | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
      // Fingers are lifted in reverse order, each event time being t + ms, so the gesture's
      // duration matches the hold.
      decor.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    // Runs whatever the release posted, such as showing the login dialog.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Dialog awaitNewDialog(Dialog previous) {
    // Compares by identity, so a dialog other than previous must be the latest, and isShowing
    // rejects one already dismissed.
    SdkHarness.await("a new dialog", () -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  static void fillAndLogin(Dialog dialog, String email, String password) {
    List<EditText> fields = new ArrayList<>();
    collect(dialog.getWindow().getDecorView(), fields);
    // Fields are taken in depth-first tree order, so the first EditText is the email and the
    // second is the password; fewer than two fields throws.
    fields.get(0).setText(email);
    fields.get(1).setText(password);
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /**
   * Gathers EditTexts depth-first; an EditText's own children are not searched.
   */
  static void collect(View view, List<EditText> fields) {
    if (view instanceof EditText) {
      fields.add((EditText) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), fields);
      }
    }
  }

  static boolean hasText(View view, String text) {
    // Needs an exact whole-text match; a TextView holding the text as part of a longer one does
    // not count.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (hasText(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    // Depth-first search that stops at the first match.
    return false;
  }
}
