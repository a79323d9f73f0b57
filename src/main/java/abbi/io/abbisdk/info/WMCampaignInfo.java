/*
 * Builds a campaign record holding the call-to-action name, campaign id and CTA id, plus a data
 * map filled from user properties whose keys start with "survey" and from an optional audience
 * sampling value.
 */
package abbi.io.abbisdk.info;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WMCampaignInfo {

  public String mCampaignCta;
  public String mCampaignId;
  public String mCampaignCtaId;
  /**
   * Stays null unless at least one user property key matched or testSampling was non-null, so
   * readers must null-check it.
   */
  public Map<String,Object> mCampaignData;

  public WMCampaignInfo(final JSONObject js, final String campaignName, final String campaignCtaId, final String campaignId, final String appView,
                        final Map<String,Object> appProperties, final Map<String,Object> uprops, String testSampling){
    mCampaignCta = campaignName;
    mCampaignId = campaignId;
    mCampaignCtaId = campaignCtaId;

    js.optString("uid");
    js.optString("system_name");

    js.optString("osid");
    js.optString("did");
    js.optString("appvid");
    js.optString("appn");

    js.optString("dorien");
    js.optString("locale");

    js.optString("sdk_ver");
    js.optString("session_id");
    js.optString("app_session_id");
    js.optString("is_new_user");
    js.optString("is_push_enabled");
    js.optLong("user_creation_ts");
    js.optDouble("session_duration");

    js.optString("network");
    js.optString("timezone");
    js.optString("installation_id");

    // keep only the survey related user properties
    for (Map.Entry<String, Object> entry : uprops.entrySet()) {
      String key = entry.getKey();
      // The prefix test is case-sensitive, so "Survey_score" is skipped; uprops itself must be
      // non-null or entrySet throws NullPointerException.
      if (key != null && key.startsWith("survey")) {
        // Created lazily on the first match, which is why it can remain null.
        if(mCampaignData==null) {
          mCampaignData = new HashMap<>();
        }

        mCampaignData.put(key, entry.getValue());
      }
    }


    if(testSampling!=null) {
      if(mCampaignData==null) {
        mCampaignData = new HashMap<>();
      }
      // For mCampaignId "42" the key is "wm_promotion_42_audience"; this put runs after the loop,
      // so it replaces a survey property with the same key.
      mCampaignData.put(String.format("wm_promotion_%s_audience", mCampaignId), testSampling);
    }
  }



}
