package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.DynamicFromObject;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * Rule-based goals from the app definition, sampled while the app is in the foreground, and the
 * onboarding list of a fetched campaign whose items (under a title) wait for those goals.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsTest {
  static final String APP = "{'enabled':true,'__ctx__':{'app':{'runtime_config':{'events':{'enabled':true}},'actions':["
      + "{'type':'send_goal','goal_id':'g-gold','expression':\"APP_PUBLIC(plan) == 'gold'\","
      + "'attributes':{'plan':'APP_PUBLIC(plan)','os':'ABBI(system_name)','source':'web'}},"
      + "{'type':'send_tracked_event','goal_id':'g-twice','expression':'GOAL_REACHED(%s)','attributes':{}}]}}}";
  // g-gold reached at least twice in this session with plan "gold"
  static final String TWICE = "{'name':'g-gold','session':'current','operator':'>=','value':'2',"
      + "'attributes':[{'key':'plan','operator':'==','value':'gold'}]}";
  // a title among the list's two items
  static final String LIST = "{'cls':'PROMOTION_BUILDER','version':0,'style':{},'widgets':{'0':{'type':'group',"
      + "'groupType':'onboarding-list','widgets':{'0':{'type':'text','text':'Get started','style':{}},"
      + "'1':{'type':'group','groupType':'onboarding-list-item','uuid':'item-1','style':{'completionGoal':'g-gold'}},"
      + "'2':{'type':'group','groupType':'onboarding-list-item','uuid':'item-2','style':{'completionGoal':'g-other'}}}}}}";

  @Test
  public void aRuleTurningTrueSendsItsGoalOnceAndCompletesTheOnboardingItem() throws Exception {
    SdkServer server = new SdkServer();
    String twice = Base64.getEncoder().encodeToString(new JSONObject(TWICE).toString().getBytes("UTF-8"));
    server.addApp("app-key", new JSONObject(String.format(APP, twice)));
    server.addCampaign(new JSONObject("{'_id':'101','revision_id':'1','priority':1,'trigger':1,'cap':5,'enabled':true}"),
        new JSONObject(LIST));
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    SdkHarness.await("the list's progress seeded", () -> oblist(server) == 0);

    sdk.module.setUserAttribute("plan", new DynamicFromObject("gold"));
    JSONObject goal = sdk.awaitEvents("goal", 1).get(0);
    assertEquals("g-gold", goal.getString("goal_id"));
    assertEquals("RBG", goal.getString("trigger"));
    JSONObject attributes = goal.getJSONObject("__attributes__");
    assertEquals("gold", attributes.getString("plan"));
    assertEquals("Android", attributes.getString("os"));
    assertEquals("web", attributes.getString("source"));

    // one of the list's two items is done
    JSONObject completed = sdk.awaitEvents("ob_itm_completed", 1).get(0);
    assertEquals("g-gold", completed.getString("goal_id"));
    assertEquals("101", completed.getString("promotion_id"));
    SdkHarness.await("the list's progress at 50", () -> oblist(server) == 50);

    // while the rule stays true nothing more is sent; turning false then true sends it again,
    // and the goal reached twice with that plan fulfils the rule counting it
    sdk.module.setUserAttribute("plan", new DynamicFromObject("silver"));
    SdkHarness.await("a rule pass on silver", () -> !AppInspector.getInstance().sessionSettings.rules.get(0).enabled);
    sdk.module.setUserAttribute("plan", new DynamicFromObject("gold"));
    sdk.awaitEvents("goal", 3);
    assertEquals(2, server.events("goal").stream().filter(e -> "g-gold".equals(e.optString("goal_id"))).count());
    assertEquals(1, server.events("goal").stream().filter(e -> "g-twice".equals(e.optString("goal_id"))).count());
    assertEquals(1, server.events("ob_itm_completed").size());
  }

  static int oblist(SdkServer server) {
    JSONObject user = UserAttributesTest.posted(server, "oblist_101");
    return user == null ? -1 : user.optJSONObject("__attributes__").optInt("oblist_101", -1);
  }
}
