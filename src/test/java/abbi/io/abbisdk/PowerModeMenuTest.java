/*
 * Walks power mode's bubble panel through every entry for a logged-in content editor, after the
 * server is filled with campaigns, labels, a goal and captured segmentations. Each panel entry
 * starts WMPromotionsActivity with an activity_state extra. open() builds that screen by hand from
 * the started intent. back(), or a manual teardown followed by resuming MainActivity, returns to
 * PowerModeMenu before the next entry is tapped. App Info's Track Logs, Send Logs and Sync are
 * checked against the server's logs and integrations, which are keyed by the session token. Then
 * come the captured-items pages and element view, the preview list with its search and label
 * filter, the simulate tabs, and finally the exit. The helpers at the end (collect, find, texts,
 * listOf) walk view trees depth-first and do the finding and reading for every step.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.SdkServer;

/** Power mode's menu and the test-campaigns screen in each of its states, with the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class PowerModeMenuTest {

  @Test
  public void menuOpensEachStateOfTheScreenAndExits() throws Exception {
    SdkServer server = new SdkServer();
    // interval 1 lets the 1100 ms hold below open the login.
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{\"power_mode\":{\"interval\":1,\"num_of_taps\":3}}}}"));
    server.accounts.put("editor@example.com", new JSONObject().put("password", "pw").put("user", new JSONObject()
        .put("account_id", "3").put("role", new JSONArray().put("contentEditor"))
        .put("sdk", new JSONObject().put("app_id", "7").put("app_url", server.baseUrl() + "/app/${ROUTE}")
            .put("integration_url", server.baseUrl() + "/app/integration?app=7"))));
    // Campaign 11 carries label 1 and campaign 12 carries label 2, so each label in the filter
    // drawer has one campaign.
    server.addCampaign(new JSONObject("{\"_id\":\"11\",\"revision_id\":\"1\",\"campaign_labels\":[1]}"),
        new JSONObject("{\"cls\":\"PROMOTION_BUILDER\",\"_id\":11,\"name\":\"Welcome tour\"}"));
    server.addCampaign(new JSONObject("{\"_id\":\"12\",\"revision_id\":\"1\",\"campaign_labels\":[2]}"),
        new JSONObject("{\"cls\":\"WALKTHROUGH\",\"_id\":12,\"name\":\"Billing help\",\"steps\":[]}"));
    server.campaignLabels.put("1", new JSONObject("{\"name\":\"Onboarding\",\"color\":\"#ff0000\"}"));
    server.campaignLabels.put("2", new JSONObject("{\"name\":\"Onboarding (EU)\",\"color\":\"#0000ff\"}"));
    // The Simulate tab is expected to show this goal as "Paid" with "Rule Based Event".
    server.goals = new JSONArray("[{\"id\":\"7\",\"name\":\"Paid\",\"type\":\"RBG\",\"modification_ts\":5,\"enabled\":true}]");
    server.segmentations.put("101", new JSONObject("{\"id\":\"101\",\"category\":\"element\",\"name\":\"Pay button\",\"data\":\"{}\",\"modification_ts\":3}"));
    server.segmentations.put("201", new JSONObject("{\"id\":\"201\",\"category\":\"view\",\"name\":\"Home screen\",\"data\":\"{}\",\"modification_ts\":4}"));

    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    SdkHarness.await("app definition", () -> AppInspector.getInstance().remoteConfig != null);
    Activity main = sdk.activity.get();
    SdkHarness.await("window followed", () -> main.getWindow().getCallback() instanceof WindowCallback);
    PowerModeLoginTest.hold(main, 3, 1100);
    PowerModeLoginTest.fillAndLogin(PowerModeLoginTest.awaitNewDialog(null), "editor@example.com", "pw");
    SdkHarness.await("power-mode menu", () -> SessionStateHolder.getInstance().state instanceof PowerModeMenu);
    // The session token keys the server's logs and integrations below.
    String token = server.tokens.keySet().iterator().next();

    // A tap on the bubble opens the panel; an editor gets capture and "preview & edit".
    OverlayController overlay = ((PowerModeMenu) SessionStateHolder.getInstance().state).host.getOverlay();
    // tapBubble aims at the bubble's centre, so the bubble must be laid out with a width first.
    SdkHarness.await("bubble", () -> overlay.bubbleView != null && overlay.bubbleView.getMainBubbleView().getWidth() > 0);
    tapBubble(main, overlay);
    // The panel is the menu state's dialog2, and its open flag is set by the bubble tap.
    PowerModeView panel = (PowerModeView) ((PowerModeMenu) SessionStateHolder.getInstance().state).dialog2;
    assertTrue(panel.open);
    for (String item : new String[] {"APP INFO", "EXIT POWER MODE", "NEW CAPTURE", "CAPTURED ITEMS", "PREVIEW & EDIT", "SIMULATE"}) {
      assertNotNull(item, find(panel, item));
    }

    // App info (state 3): its rows, then Send Logs uploads the log with the session's token.
    click(main, "APP INFO");
    ActivityController<WMPromotionsActivity> info = open(main, 3);
    assertEquals("App Info", info.get().toolbar.getTitle());
    List<String> rows = texts(info.get().getWindow().getDecorView());
    // The SDK version label and its value each appear as a separate text.
    assertTrue(rows.toString(), rows.contains("SDK version") && rows.contains("2.16.3"));
    // Track Logs turns the SDK's log on; the next App Info offers Send Logs, which uploads it with the token.
    clickInList(info.get(), "Track Logs");
    // Track Logs both turns the SDK log on and finishes the screen.
    assertTrue(SynoTorLog.enabled && info.get().isFinishing());
    // The hand-built screen is taken down and MainActivity is paused and resumed, so MainActivity
    // is the resumed activity again before the bubble is tapped.
    info.pause().stop().destroy();
    sdk.activity.pause().resume();
    showPanelAndClick(main, "APP INFO");
    info = open(main, 3);
    clickInList(info.get(), "Send Logs");
    SdkHarness.await("logs uploaded", () -> server.logs.containsKey(token));
    info.pause().stop().destroy();
    sdk.activity.pause().resume();

    // Sync uploads the app's icon and fonts to the account's integration address; the menu comes back.
    showPanelAndClick(main, "APP INFO");
    info = open(main, 3);
    clickInList(info.get(), "Sync");
    info.pause().stop().destroy();
    sdk.activity.pause().resume();
    // Uses awaitAdvancing so that delayed tasks on the main looper can run while waiting.
    awaitAdvancing("integrated", () -> server.integrations.containsKey(token));
    assertTrue(server.integrations.get(token).has("app"));
    awaitAdvancing("menu after sync", () -> SessionStateHolder.getInstance().state instanceof PowerModeMenu);

    // Captured items (state 5): elements and screens pages.
    showPanelAndClick(main, "CAPTURED ITEMS");
    ActivityController<WMPromotionsActivity> captured = open(main, 5);
    List<String> capturedTexts = texts(captured.get().getWindow().getDecorView());
    assertTrue(capturedTexts.toString(), capturedTexts.containsAll(List.of("ELEMENTS", "SCREENS", "Pay button", "Home screen")));
    // Choosing an element hands it to the element view; its bubble menu's "Stop Element View" returns to the menu.
    ListView elements = listOf(captured.get());
    // Row 0 of the first list is expected to be the Pay button element.
    elements.performItemClick(elements.getAdapter().getView(0, null, elements), 0, 0);
    awaitAdvancing("element view", () -> SessionStateHolder.getInstance().state instanceof ElementOverlay);
    assertEquals("Pay button", ((ElementOverlay) SessionStateHolder.getInstance().state).element.name);
    assertTrue(captured.get().isFinishing());
    captured.pause().stop().destroy();
    sdk.activity.pause().resume();
    // Gives MainActivity's window the focus back, as back() does.
    main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
    shadowOf(Looper.getMainLooper()).idle();
    tapBubble(main, ((ElementOverlay) SessionStateHolder.getInstance().state).host.getOverlay());
    androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) PowerModeLoginTest.awaitNewDialog(null);
    List<String> optionTexts = texts(options.getWindow().getDecorView());
    // The position is Stop Element View's offset from Back to Items List among the dialog's texts,
    // which takes Back to Items List as row 0. For example, texts at 1 and 3 give position 2.
    options.getListView().performItemClick(null, optionTexts.indexOf("Stop Element View") - optionTexts.indexOf("Back to Items List"), 0);
    SdkHarness.await("menu again", () -> SessionStateHolder.getInstance().state instanceof PowerModeMenu);

    // Preview (state 1): the campaign list; the search narrows it.
    showPanelAndClick(main, "PREVIEW & EDIT");
    ActivityController<WMPromotionsActivity> preview = open(main, 1);
    ListView list = listOf(preview.get());
    // Both campaigns are listed.
    assertEquals(2, list.getAdapter().getCount());
    preview.get().searchView.setQuery("bill", false);
    shadowOf(Looper.getMainLooper()).idle();
    // The query bill leaves one row.
    assertEquals(1, list.getAdapter().getCount());
    preview.get().searchView.setQuery("", false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, list.getAdapter().getCount());
    // The filter drawer lists the server's labels with their use; choosing one keeps its campaigns.
    preview.get().drawerLayout.openDrawer(android.view.Gravity.RIGHT, false);
    // The drawer's list is the first child of the drawer layout's second child.
    ListView drawer = (ListView) ((ViewGroup) preview.get().drawerLayout.getChildAt(1)).getChildAt(0);
    // A drawer row shows the label name followed by its campaign count, here "Onboarding (1)".
    chooseInDrawer(preview.get(), drawer, "Onboarding (1)");
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Welcome tour", texts(list.getAdapter().getView(0, null, list)).get(0));
    // After "Clear filters", a label whose own name holds a parenthesis, "Onboarding (EU) (1)", keeps its campaign.
    preview.get().drawerLayout.openDrawer(android.view.Gravity.RIGHT, false);
    // Row 0 of the drawer is the Clear filters entry.
    drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
    chooseInDrawer(preview.get(), drawer, "Onboarding (EU) (1)");
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Billing help", texts(list.getAdapter().getView(0, null, list)).get(0));
    back(sdk, preview);

    // Simulate (state 2): campaigns and the account's goals on two tabs.
    showPanelAndClick(main, "SIMULATE");
    ActivityController<WMPromotionsActivity> simulate = open(main, 2);
    List<String> simulateTexts = texts(simulate.get().getWindow().getDecorView());
    assertTrue(simulateTexts.toString(), simulateTexts.containsAll(List.of("CAMPAIGNS", "TRACKED EVENTS", "Welcome tour", "Paid", "Rule Based Event")));
    back(sdk, simulate);

    // Exit ends power mode and forgets the session.
    showPanelAndClick(main, "EXIT POWER MODE");
    // Exit returns the session to StopSimulateEvent and removes the stored token.
    SdkHarness.await("idle", () -> SessionStateHolder.getInstance().state instanceof StopSimulateEvent);
    assertNull(SecureDataStore.getInstance().readSecureJson("POWER_MODE_TOKEN"));
  }

  /** Like SdkHarness.await, but lets the main looper's clock run on (delayed tasks). */
  static void awaitAdvancing(String what, java.util.function.BooleanSupplier condition) {
    // Each poll first moves the main looper's clock 200 ms forward, so delayed tasks run between
    // checks.
    SdkHarness.await(what, () -> {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
      return condition.getAsBoolean();
    });
  }

  /**
   * Taps the centre of the bubble's main view in screen coordinates with a DOWN and an UP 50 ms
   * apart. For example, a bubble at (300, 500) sized 80 by 80 is tapped at (340, 540).
   */
  static void tapBubble(Activity main, OverlayController overlay) {
    View bubble = overlay.bubbleView.getMainBubbleView();
    int[] at = new int[2];
    bubble.getLocationOnScreen(at);
    float x = at[0] + bubble.getWidth() / 2f;
    float y = at[1] + bubble.getHeight() / 2f;
    long t = android.os.SystemClock.uptimeMillis();
    main.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    main.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void showPanelAndClick(Activity main, String item) {
    // The session must be in PowerModeMenu, or the cast fails.
    PowerModeMenu menu = (PowerModeMenu) SessionStateHolder.getInstance().state;
    tapBubble(main, menu.host.getOverlay());
    click(main, item);
  }

  /** Clicks a panel entry as a finger would: the entry's clickable container. */
  static void click(Activity main, String item) {
    // Finds the first TextView whose whole text equals item anywhere in MainActivity's window; the
    // error lists every text and the current state.
    View label = find(main.getWindow().getDecorView(), item);
    if (label == null) throw new AssertionError(item + " not in " + texts(main.getWindow().getDecorView()) + " state " + SessionStateHolder.getInstance().state);
    View target = label;
    // The label itself often has no listener, so the search climbs to the nearest ancestor that
    // has one.
    while (!target.hasOnClickListeners()) {
      target = (View) target.getParent();
    }
    target.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the screen the menu started, checks its state and shows it. */
  static ActivityController<WMPromotionsActivity> open(Activity main, int state) {
    // peek only checks that an intent is there; getNextStartedActivity then takes it, so the next
    // open() sees the next screen.
    SdkHarness.await("screen started", () -> shadowOf(main).peekNextStartedActivity() != null);
    Intent intent = shadowOf(main).getNextStartedActivity();
    // A missing extra reads as 0, which matches none of the states used here.
    assertEquals(state, intent.getIntExtra("activity_state", 0));
    ActivityController<WMPromotionsActivity> screen = Robolectric.buildActivity(WMPromotionsActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    relayout(screen.get());
    return screen;
  }

  static void relayout(Activity screen) {
    View decor = screen.getWindow().getDecorView();
    // Measures and lays out the screen at exactly 360 by 1200 px, so its list rows and toolbar get
    // sizes.
    decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 360, 1200);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Back from the screen returns to the menu. */
  static void back(SdkHarness sdk, ActivityController<WMPromotionsActivity> screen) {
    // Pressing back must itself bring the session back to PowerModeMenu before the screen is torn
    // down.
    screen.get().onBackPressed();
    SdkHarness.await("menu again", () -> SessionStateHolder.getInstance().state instanceof PowerModeMenu);
    screen.pause().stop().destroy();
    sdk.activity.pause().resume();
    // Back on top, the app's window gets the focus again, as the system gives it.
    sdk.activity.get().getWindow().getDecorView().dispatchWindowFocusChanged(true);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the filter drawer's row showing text, then closes the drawer. */
  static void chooseInDrawer(WMPromotionsActivity screen, ListView drawer, String text) {
    int row = 0;
    // Asks the adapter for each row in turn until one holds text, so row is the adapter position
    // of that label.
    while (find(drawer.getAdapter().getView(row, null, drawer), text) == null) {
      row++;
    }
    drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, 0);
    screen.drawerLayout.closeDrawer(android.view.Gravity.RIGHT, false);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Each row is built fresh by the adapter, and the first view in any row with that exact text is
   * clicked through the listeners the adapter set.
   */
  static void clickInList(Activity screen, String text) {
    ListView list = listOf(screen);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      View button = find(row, text);
      if (button != null) {
        button.performClick();
        return;
      }
    }
    // On failure, every row's texts go into the error message.
    List<String> all = new ArrayList<>(); for (int i = 0; i < list.getAdapter().getCount(); i++) all.addAll(texts(list.getAdapter().getView(i, null, list)));
    throw new AssertionError("no " + text + " in the list " + all);
  }

  static ListView listOf(Activity screen) {
    List<View> found = new ArrayList<>();
    collect(screen.getWindow().getDecorView(), ListView.class, found);
    // Takes the first ListView in depth-first order from the decor view.
    return (ListView) found.get(0);
  }

  /**
   * Adds the view itself when it matches and still searches its children, so nested matches are
   * gathered in tree order.
   */
  static void collect(View view, Class<?> type, List<View> out) {
    if (type.isInstance(view)) {
      out.add(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), type, out);
      }
    }
  }

  /**
   * Button extends TextView, so buttons are found by their label too.
   */
  static View find(View view, String text) {
    List<View> views = new ArrayList<>();
    collect(view, TextView.class, views);
    for (View v : views) {
      if (text.contentEquals(((TextView) v).getText())) {
        return v;
      }
    }
    return null;
  }

  /**
   * Lists every TextView's text in depth-first tree order, including empty ones.
   */
  static List<String> texts(View view) {
    List<View> views = new ArrayList<>();
    collect(view, TextView.class, views);
    List<String> texts = new ArrayList<>();
    for (View v : views) {
      texts.add(((TextView) v).getText().toString());
    }
    return texts;
  }
}
