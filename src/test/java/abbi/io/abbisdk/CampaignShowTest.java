/*
 * Builds campaign definitions as JSON strings with static helpers and registers them with an
 * SdkServer, together with a PNG and a GIF asset. It then starts the SDK over the activity and
 * drives the views it shows. The view helpers walk the decor view tree depth-first in child order,
 * so the first match is the outermost, earliest-added view. The event helper keeps the last
 * matching event. The single test depends on call order: each step awaits a view or an event count
 * before acting on it. CampaignRulesTest and DeepLinkTest reuse these static helpers.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * Campaigns held by the server stand-in, decided and shown over MainActivity one after the other:
 * the launcher (static) beside a ShoutOut, a form survey reached by the ShoutOut's link CTA, a banner
 * survey and the native rate-us, with their impression and click events and the campaign listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignShowTest {
  /**
   * String.format turns each "%%" into a single "%", so "80%%" ends as "80%" in the JSON, and "%s"
   * is where content puts the widget map. The widgets sit under canvas 1, which component 0 points
   * at through canvasid.
   */
  static final String CANVAS = "\"components\":{\"0\":{\"type\":\"promotion\",\"canvasid\":1}},\"canvas\":{\"1\":{\"style\":{\"width\":\"80%%\",\"height\":\"60%%\"},\"widgets\":{%s}}}";

  /**
   * Wraps a widget map in a version-1 campaign of the given class. The widgets argument must be a
   * run of "key":object pairs without outer braces, since CANVAS supplies them.
   */
  public static JSONObject content(String cls, String widgets) throws Exception {
    return new JSONObject("{\"cls\":\"" + cls + "\",\"version\":1," + String.format(CANVAS, widgets) + "}");
  }

  /**
   * Gives every entry revision 1, a cap of 5 and enabled; only trigger and priority vary. Here
   * trigger 0 marks 102, which is reached only by a link. A higher priority is played first: 101
   * (9), then 103 (5), then 104 (3).
   */
  public static JSONObject entry(String id, int trigger, int priority) throws Exception {
    return new JSONObject("{\"_id\":\"" + id + "\",\"revision_id\":\"1\",\"trigger\":" + trigger
        + ",\"priority\":" + priority + ",\"cap\":5,\"enabled\":true}");
  }

  /**
   * Returns one button widget as a JSON object string, not a keyed pair, so callers prefix it with
   * its key, such as "\"0\":". Text and cta are inserted without escaping, so they must not
   * contain quotes.
   */
  static String button(String text, String cta, int ctaId) {
    return "{\"type\":\"btn\",\"text\":\"" + text + "\",\"cta\":\"" + cta + "\",\"cta_id\":" + ctaId + ",\"style\":{}}";
  }

  /**
   * Adds view itself when it matches, then recurses into each child in order. It returns the same
   * found list, so one list accumulates the whole walk.
   */
  static <T extends View> List<T> all(View view, Class<T> cls, List<T> found) {
    if (cls.isInstance(view)) {
      found.add(cls.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        all(((ViewGroup) view).getChildAt(i), cls, found);
      }
    }
    return found;
  }

  /**
   * Returns the first view of cls in the walk's order, or null when none is attached. The awaits
   * use that null to wait for a campaign to appear or leave.
   */
  static <T extends View> T shown(View decor, Class<T> cls) {
    List<T> found = all(decor, cls, new CopyOnWriteArrayList<T>());
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * Matches the label exactly. With two buttons of the same text, the first in tree order wins;
   * when none matches, the result is null.
   */
  static CtaButton button(View root, String text) {
    for (CtaButton b : all(root, CtaButton.class, new CopyOnWriteArrayList<CtaButton>())) {
      if (text.equals(b.getText().toString())) {
        return b;
      }
    }
    return null;
  }

  /**
   * Keeps overwriting found, so the latest event for promotionId is returned; for example, after
   * clicks on 100 and then 101, asking for 100 still gives its single click. Events without
   * promotion_id give "" from optString and never match a real id.
   */
  static JSONObject last(List<JSONObject> events, String promotionId) {
    JSONObject found = null;
    for (JSONObject e : events) {
      if (promotionId.equals(e.optString("promotion_id"))) {
        found = e;
      }
    }
    return found;
  }

  @Test
  public void campaignsAreDecidedShownAndTheirCtasAct() throws Exception {
    SdkServer server = new SdkServer();
    // The width 6 is what the image await below uses to tell this downloaded picture from any
    // other bitmap.
    BufferedImage picture = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(picture, "png", png);
    // Assets are keyed by their path under /assets/, the same path the img widgets' URLs end with.
    server.assets.put("img/pic.png", png.toByteArray());
    // A 1x1 GIF with its graphic control block, one frame.
    server.assets.put("img/anim.gif", new byte[] {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B});
    // Events are enabled in the runtime config; the assertions below read promo_imp, promo_clk and
    // step_clk events from the SDK.
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"caps\":{},\"app\":{\"actions\":[],\"elements\":{},"
        + "\"runtime_config\":{\"events\":{\"enabled\":true}}}}}"));
    // 100 is the launcher, played statically beside the delayed campaigns, with a close CTA
    // labelled Help.
    server.addCampaign(entry("100", 1, 1), content("LAUNCHER", "\"0\":" + button("Help", "abbi://close", 1)));
    // The ShoutOut holds a link CTA to 102, both images, and a two-slide carousel whose first
    // slide has a next-slide CTA. It also holds two onboarding lists: the first gives its bar
    // colours and height, the second only show and showText.
    server.addCampaign(entry("101", 1, 9), content("PROMOTION_BUILDER",
        "\"0\":{\"type\":\"text\",\"text\":\"Hello\",\"style\":{}},\"1\":" + button("Tell us", "abbi://promotion/102", 2)
            + ",\"2\":{\"type\":\"img\",\"url\":\"" + server.baseUrl() + "/assets/img/pic.png\",\"style\":{}}"
            + ",\"3\":{\"type\":\"img\",\"url\":\"" + server.baseUrl() + "/assets/img/anim.gif\",\"style\":{}}"
            + ",\"4\":{\"type\":\"group\",\"groupType\":\"carousel\",\"style\":{},\"widgets\":{"
            + "\"0\":{\"type\":\"group\",\"groupType\":\"slide\",\"style\":{},\"widgets\":{\"0\":" + button("Next", "abbi://nextSlide", 4) + "}},"
            + "\"1\":{\"type\":\"group\",\"groupType\":\"slide\",\"style\":{},\"widgets\":{\"0\":{\"type\":\"text\",\"text\":\"Two\",\"style\":{}}}}}}"
            + ",\"5\":{\"type\":\"group\",\"groupType\":\"onboarding-list\",\"style\":{\"progressBar\":{\"showText\":true,"
            + "\"background-color\":\"#C2EDD1\",\"color\":\"#00A132\",\"height\":\"8px\"}},\"widgets\":{"
            + "\"0\":{\"type\":\"group\",\"groupType\":\"onboarding-list-item\",\"style\":{},\"widgets\":{}}}}"
            + ",\"6\":{\"type\":\"group\",\"groupType\":\"onboarding-list\",\"style\":{\"progressBar\":{\"show\":true,\"showText\":true}},"
            + "\"widgets\":{\"0\":{\"type\":\"group\",\"groupType\":\"onboarding-list-item\",\"style\":{},\"widgets\":{}}}}"));
    // Each survey-item's cta_id becomes the middle of its answer key; for example, cta_id 11 with
    // a text input gives survey_102_11_text. Only item 0 is mandatory, and it holds Send disabled
    // while its text is empty.
    server.addCampaign(entry("102", 0, 1), content("NATIVE_SURVEY",
        "\"0\":{\"type\":\"group\",\"groupType\":\"survey-item\",\"mandatory\":true,\"cta_id\":11,\"style\":{},\"widgets\":{"
            + "\"0\":{\"type\":\"input\",\"inputType\":\"text\",\"placeholder\":\"name\",\"style\":{}}}},"
            + "\"1\":{\"type\":\"group\",\"groupType\":\"survey-item\",\"cta_id\":12,\"style\":{},\"widgets\":{"
            + "\"0\":{\"type\":\"input\",\"inputType\":\"radio\",\"style\":{},\"widgets\":{"
            + "\"0\":{\"type\":\"radio-item\",\"text\":\"Yes\",\"style\":{}},\"1\":{\"type\":\"radio-item\",\"text\":\"No\",\"style\":{}}}}}},"
            + "\"2\":{\"type\":\"group\",\"groupType\":\"survey-item\",\"cta_id\":13,\"style\":{},\"widgets\":{"
            + "\"0\":{\"type\":\"input\",\"inputType\":\"checkbox\",\"style\":{},\"widgets\":{"
            + "\"0\":{\"type\":\"checkbox-item\",\"text\":\"A\",\"style\":{}}}}}},"
            + "\"3\":{\"type\":\"group\",\"groupType\":\"survey-item\",\"cta_id\":14,\"style\":{},\"widgets\":{"
            + "\"0\":{\"type\":\"input\",\"inputType\":\"rate\",\"ratingType\":\"stars\",\"minOptions\":1,\"maxOptions\":5,\"style\":{}}}},"
            + "\"4\":" + button("Send", "abbi://submit", 20)));
    // A single url widget, shown below as a banner whose WebView loads the uri.
    server.addCampaign(entry("103", 1, 5), content("SURVEY",
        "\"0\":{\"type\":\"url\",\"uri\":\"" + server.baseUrl() + "/assets/survey.html\",\"style\":{}}"));
    // The rate-us has no canvas; its CTA and cta_id sit at the top level.
    server.addCampaign(entry("104", 1, 3), new JSONObject("{\"cls\":\"NATIVE_RATE_US\",\"cta\":\"abbi://ok\",\"cta_id\":9}"));
    // Every campaign gets an empty filter, so no expression holds one back. The filters go in the
    // campaign context under promotions, keyed by id.
    JSONObject filters = new JSONObject();
    for (String id : new String[] {"100", "101", "102", "103", "104"}) {
      filters.put(id, new JSONObject("{\"filter\":{}}"));
    }
    server.campaignContext = new JSONObject().put("promotions", filters);

    // A copy-on-write list, since the listener's calls and the awaits that read told may run on
    // different threads.
    final List<String> told = new CopyOnWriteArrayList<>();
    ABBI.setCampaignInfoListener(new ABBI.WMCampaignInfoListener() {
      public void onCampaignPresented(WMCampaignInfo info) {
        told.add("presented " + info.mCampaignId);
      }

      public void onCampaignDismissed(WMCampaignInfo info) {
        told.add("dismissed " + info.mCampaignId);
      }

      public void onCampaignAction(WMCampaignInfo info, String type, String[] args, ABBI.WMCampaignActionListener l) {
        told.add("action " + type);
      }
    });
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    final View decor = sdk.activity.get().getWindow().getDecorView();

    // The launcher (static) and the highest-priority delayed campaign, the ShoutOut, side by side.
    SdkHarness.await("launcher and ShoutOut shown", () -> shown(decor, PromotionView4.class) != null
        && shown(decor, PromotionView3.class) != null);
    // Waits for two impressions, the launcher's and the ShoutOut's. 101's impression reports its
    // trigger as static.
    assertEquals("static", last(sdk.awaitEvents("promo_imp", 2), "101").optString("trigger"));
    assertTrue(told.contains("presented 101"));
    // Its image comes from the assets host, is kept in app storage and shown.
    SdkHarness.await("image shown", () -> {
      for (PromotionImageView image : all(decor, PromotionImageView.class, new CopyOnWriteArrayList<PromotionImageView>())) {
        if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 6) {
          return true;
        }
      }
      return false;
    });
    // The downloaded picture is also stored in the app's files directory under its file name.
    assertTrue(sdk.activity.get().getFileStreamPath("pic.png").exists());
    AnimatedGifView animation = shown(decor, AnimatedGifView.class);
    SdkHarness.await("GIF decoded", () -> animation.decoder.frameCount == 1);
    // The onboarding list with its progress, and the carousel's next-slide CTA.
    assertTrue(shown(decor, DividerRecyclerView.class).getAdapter() instanceof ProgressListAdapter);
    // A second list shows its bar with the default colours and height, its style naming none.
    List<DividerRecyclerView> lists = all(decor, DividerRecyclerView.class, new CopyOnWriteArrayList<DividerRecyclerView>());
    // Exactly two lists exist, widgets 5 and 6, in tree order. Index 1 is widget 6, whose style
    // sets only show and showText.
    assertEquals(2, lists.size());
    assertTrue(lists.get(1).getAdapter() instanceof ProgressListAdapter);
    // The bar is searched for from the list's parent view, not from the list itself.
    assertTrue(shown((View) lists.get(1).getParent(), ProgressBar.class) != null);
    SlideCarouselView carousel = shown(decor, SlideCarouselView.class);
    button(carousel, "Next").performClick();
    SdkHarness.await("second slide", () -> carousel.getCurrentItem() == 1);
    assertEquals("abbi://SlideChanged", sdk.awaitEvents("step_clk", 1).get(0).optString("clk_type"));

    // The launcher's close CTA removes it for the session.
    button(shown(decor, PromotionView4.class), "Help").performClick();
    SdkHarness.await("launcher gone", () -> shown(decor, PromotionView4.class) == null);
    // The close is the test's first click, so one promo_clk is enough; last picks the launcher's
    // click by id.
    assertEquals("abbi://close", last(sdk.awaitEvents("promo_clk", 1), "100").optString("clk_type"));
    // Besides removing the view, the close drops 100 from the promotion state's static ids.
    assertFalse(PromotionDataManager.instance.promoState.staticIds.contains("100"));

    // The ShoutOut's link CTA opens the form survey.
    button(decor, "Tell us").performClick();
    // The form takes the ShoutOut's place, and 103's banner is not shown alongside it.
    SdkHarness.await("form shown", () -> shown(decor, PromotionFormView.class) != null);
    assertNull(shown(decor, PromotionBannerView.class));
    // The click records the link CTA itself as the ShoutOut's clk_type.
    assertEquals("abbi://promotion/102", last(sdk.awaitEvents("promo_clk", 2), "101").optString("clk_type"));
    PromotionFormView form = shown(decor, PromotionFormView.class);
    CtaButton send = button(form, "Send");
    // The required name is empty: the submit button is refused until it is filled.
    assertFalse(send.isEnabled());
    // This clicks the first radio item, Yes, which is stored below as index 0.
    shown(form, RadioButton.class).performClick();
    shown(form, CheckBox.class).performClick();
    // Index 3 is the fourth star, stored below as the rating 4.
    all(form, StarView.class, new CopyOnWriteArrayList<StarView>()).get(3).performClick();
    assertFalse(send.isEnabled());
    // Only the text in the mandatory item enables Send; the radio, checkbox and stars answered
    // above left it disabled.
    shown(form, TextFieldWidget.class).setText("Ann");
    assertTrue(send.isEnabled());
    send.performClick();
    SdkHarness.await("form gone", () -> shown(decor, PromotionFormView.class) == null);
    assertEquals("abbi://submit", last(sdk.awaitEvents("promo_clk", 3), "102").optString("clk_type"));
    // The answers are kept as the user's attributes, keyed by campaign, question CTA and kind.
    Map<String, Object> answers = UserData.getInstance().userAttributes.attributes;
    // Each answer keeps its own kind of value: text as the typed string, radio as an int index,
    // checkbox as the string "true", and stars as an int count.
    assertEquals("Ann", answers.get("survey_102_11_text"));
    assertEquals(0, answers.get("survey_102_12_radio"));
    assertEquals("true", answers.get("survey_102_13_checkbox"));
    assertEquals(4, answers.get("survey_102_14_rate"));
    // The answers reach the server in a users post, matched here as a substring of the posts'
    // JSON.
    SdkHarness.await("answers posted", () -> server.users.toString().contains("\"survey_102_11_text\":\"Ann\""));
    SdkHarness.await("listener told of the dismissal", () -> told.contains("dismissed 102"));

    // Next delayed campaign: the banner survey; the back key cancels it.
    SdkHarness.await("banner shown", () -> shown(decor, PromotionBannerView.class) != null);
    // The banner's WebView loads the url widget's uri exactly as given.
    assertEquals(server.baseUrl() + "/assets/survey.html", shadowOf(shown(decor, WebView.class)).getLastLoadedUrl());
    sdk.activity.get().getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    SdkHarness.await("banner gone", () -> shown(decor, PromotionBannerView.class) == null);
    // This is the fourth click: launcher close, ShoutOut link, form submit, then this cancel.
    assertEquals("abbi://cancel", last(sdk.awaitEvents("promo_clk", 4), "103").optString("clk_type"));

    // Then the native rate-us: the Play review library answers (no store on this host).
    SdkHarness.await("rate-us presented", () -> last(sdk.events("promo_imp"), "104") != null);
    // The rate-us is checked through the manager's currentShoutout; the cast fails the test if
    // another campaign is current.
    InAppReviewPromotion review = (InAppReviewPromotion) PromotionManager2.getInstance().currentShoutout;
    assertEquals("104", review.promotion.mPromotionId);
    // The review state holds the harness's activity, the one the rate-us was started over.
    assertTrue(review.reviewState != null && review.reviewState.activityRef.get() == sdk.activity.get());
  }
}
