package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.minetor.pro.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * A Walk-Thru held by the server stand-in plays over MainActivity's views: a balloon on the host's
 * "Pay" button (first scrolled into sight), a spotlight on it, each left by a tap on the button, a
 * popup step whose "Done" button ends the walkthrough (the balloon, a skippable step, stays while its element is
 * there); then a walkthrough whose element is not on the screen is given up.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {
  static final int PAY_ID = 4242;

  /** A step element captured on a view: its id, class and text (CaptureTask type 2). */
  static String element(int viewId, String text) throws Exception {
    String data = new JSONObject().put("type", 2).put("id", viewId).put("className", "android.widget.Button")
        .put("text", text).toString();
    return new JSONObject().put("id", "10").put("name", text).put("data", data).toString();
  }

  /** A balloon step (type 1) on element 10, with its text. */
  static String balloon(int uuid, String element, String next) {
    return "{\"step_uuid\":" + uuid + ",\"stepType\":1,\"filter_view\":\"MainActivity\",\"elementid\":10,\"elements\":{\"10\":"
        + element + "},\"components\":{\"0\":{\"type\":\"tooltip\",\"elementid\":10,\"canvasid\":0}},"
        + "\"canvas\":{\"0\":{\"style\":{},\"widgets\":{\"0\":{\"type\":\"text\",\"text\":\"Tap Pay\"}}}}" + next + "}";
  }

  static JSONObject campaign(String cls, String steps) throws Exception {
    return new JSONObject("{\"cls\":\"" + cls + "\",\"version\":1,\"initial_step_id\":1,\"steps\":[" + steps + "]}");
  }

  static JSONObject entry(String id, int priority) throws Exception {
    return new JSONObject("{\"_id\":\"" + id + "\",\"revision_id\":\"1\",\"trigger\":1,\"priority\":" + priority
        + ",\"cap\":5,\"enabled\":true}");
  }

  static JSONObject app() throws Exception {
    return new JSONObject("{\"enabled\":true,\"__ctx__\":{\"caps\":{},\"app\":{\"runtime_config\":{\"events\":{\"enabled\":true}}}}}");
  }

  static <T extends View> T shown(View view, Class<T> cls) {
    if (cls.isInstance(view)) {
      return cls.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = shown(((ViewGroup) view).getChildAt(i), cls);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  static CtaButton button(View view, String text) {
    if (view instanceof CtaButton && text.equals(((CtaButton) view).getText().toString())) {
      return (CtaButton) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      CtaButton found = button(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The user's tap on a view, through the window as a finger would. */
  static void tap(View decor, View view) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    long t = SystemClock.uptimeMillis();
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
  }

  /** Like SdkHarness.await, with the looper clock moving 500 ms a turn (step retries, sleeps). */
  static void awaitFast(String what, BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(20);
    }
    assertTrue("timed out waiting for: " + what, condition.getAsBoolean());
  }

  static List<String> of(List<JSONObject> events, String promotionId, String key) {
    List<String> values = new ArrayList<>();
    for (JSONObject e : events) {
      if (promotionId.equals(e.optString("promotion_id"))) {
        values.add(e.optString(key));
      }
    }
    return values;
  }

  @Test
  public void walkthroughPlaysStepByStepOverTheHostViewsAndIsGivenUpWithoutItsElement() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", app());
    String spotlight = "{\"step_uuid\":2,\"stepType\":0,\"elementid\":10,\"elements\":{\"10\":" + element(PAY_ID, "Pay")
        + "},\"components\":{\"0\":{\"type\":\"mask\",\"elementid\":10,\"canvasid\":0}},\"canvas\":{\"0\":{\"style\":{},\"widgets\":{}}}}";
    String done = "{\"step_uuid\":3,\"stepType\":2,\"components\":{\"0\":{\"type\":\"promotion\",\"canvasid\":0}},"
        + "\"canvas\":{\"0\":{\"style\":{},\"widgets\":{\"0\":{\"type\":\"btn\",\"text\":\"Done\",\"cta\":\"abbi://wt/step\",\"cta_id\":7,\"style\":{}}}}}}";
    String skippablePay = new JSONObject(element(PAY_ID, "Pay")).put("skippable", true).toString();
    server.addCampaign(entry("201", 5), campaign("WALKTHROUGH", balloon(1, skippablePay, "") + "," + spotlight + "," + done));
    server.addCampaign(entry("202", 1), campaign("WALKTHROUGH", balloon(1, element(777, "Gone"), "")));
    server.campaignContext = new JSONObject("{\"promotions\":{\"201\":{\"filter\":{}},\"202\":{\"filter\":{}}}}");
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");

    // The host's screen: a "Pay" button below the fold of a scrolled column.
    MainActivity activity = sdk.activity.get();
    ScrollView scroll = new ScrollView(activity);
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    column.addView(new View(activity), new LinearLayout.LayoutParams(300, 2000));
    Button pay = new Button(activity);
    pay.setId(PAY_ID);
    pay.setText("Pay");
    column.addView(pay, new LinearLayout.LayoutParams(300, 120));
    scroll.addView(column);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(scroll);
    View decor = activity.getWindow().getDecorView();

    // Step 1: the button is scrolled into sight, then the balloon points at it.
    SdkHarness.await("balloon on Pay", () -> shown(decor, WalkthroughTooltipView.class) != null);
    assertSame(pay, shown(decor, WalkthroughTooltipView.class).anchorView);
    assertTrue(scroll.getScrollY() > 0);
    SdkHarness.await("impressions", () -> of(server.events("promo_imp"), "201", "type").size() == 1
        && of(server.events("step_imp"), "201", "step_idx").size() == 1);
    // The step is skippable, but its element is on the screen: when the system shows the window and
    // gives it the focus, the visibility check leaves the balloon in place. (The window is hidden
    // again after, as the rest of the run has it.)
    WalkthroughTooltipView balloon = shown(decor, WalkthroughTooltipView.class);
    decor.getViewRootImpl().dispatchAppVisibility(true);
    shadowOf(Looper.getMainLooper()).idle();
    long ran = TaskExecutors.parallelExecutor.getCompletedTaskCount();
    decor.dispatchWindowFocusChanged(true);
    SdkHarness.await("visibility check done", () -> TaskExecutors.parallelExecutor.getCompletedTaskCount() > ran
        && TaskExecutors.parallelExecutor.getActiveCount() == 0 && TaskExecutors.parallelExecutor.getQueue().isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertSame(balloon, shown(decor, WalkthroughTooltipView.class));
    assertEquals(1, of(server.events("step_imp"), "201", "step_idx").size());
    decor.getViewRootImpl().dispatchAppVisibility(false);
    shadowOf(Looper.getMainLooper()).idle();

    // A tap on the button moves to the spotlight step on it, the next tap to the popup step.
    tap(decor, pay);
    SdkHarness.await("spotlight on Pay", () -> shown(decor, PromotionOverlayView.class) != null);
    assertNull(shown(decor, WalkthroughTooltipView.class));
    assertSame(pay, shown(decor, PromotionOverlayView.class).anchorView);
    tap(decor, pay);
    SdkHarness.await("popup step", () -> button(decor, "Done") != null);
    assertNull(shown(decor, PromotionOverlayView.class));
    assertEquals("[abbi://wt/step, abbi://wt/step]", of(sdk.awaitEvents("step_clk", 2), "201", "clk_type").toString());

    // Its button ends the walkthrough: the end is posted and nothing stays on the screen.
    button(decor, "Done").performClick();
    SdkHarness.await("walkthrough end", () -> of(server.events("promo_clk"), "201", "clk_type").contains("abbi://ok"));
    SdkHarness.await("popup gone", () -> shown(decor, PromotionView3.class) == null);
    SdkHarness.await("3 step clicks", () -> of(server.events("step_clk"), "201", "step_idx").size() == 3);
    assertEquals("[1, 2, 3]", of(server.events("step_imp"), "201", "step_idx").toString());
    assertEquals("[1, 2, 3]", of(server.events("step_clk"), "201", "step_idx").toString());

    // The next walkthrough's element is nowhere: after its retries it is given up unseen.
    SdkHarness.await("second walkthrough", () -> PromotionManager2.getInstance().walkthroughPlayer != null
        && PromotionManager2.getInstance().walkthroughPlayer.promotion != null
        && "202".equals(PromotionManager2.getInstance().walkthroughPlayer.promotion.mPromotionId));
    awaitFast("walkthrough given up", () -> PromotionManager2.getInstance().walkthroughPlayer == null);
    assertNull(shown(decor, WalkthroughTooltipView.class));
    assertTrue(of(server.events("step_imp"), "202", "type").isEmpty());
    assertTrue(of(server.events("promo_imp"), "202", "type").isEmpty());
  }
}
