/*
 * Parses a deep link whose JSON payload follows a "safestart/" marker into public fields; any
 * failure is logged and leaves the fields as set so far.
 */
package abbi.io.abbisdk;

import android.app.Application;

import org.json.JSONObject;

public class SafeStartLink {

    public String url;
    public String promotionId;
    public String ctaPackage;
    public int stepId;

    public SafeStartLink(String link) {
        try {
            // Only the text between the first marker and any second one is parsed; with no marker,
            // the strings stay null and stepId stays 0.
            String[] split = link.split("safestart/");
            if (split.length <=1 ) return;

            JSONObject jsonObject = ViewHelper3.toJsonObject(split[1]);
            if (jsonObject == null) return;

            url = jsonObject.optString("url");
            promotionId = jsonObject.optString("promotion_id");
            // -1 marks a link without a step id.
            stepId = jsonObject.optInt("step_id", -1);

            ctaPackage = "";
            Application app = ApplicationHolder.getApplication();

            // when enabled, the CTA package is taken from the link, defaulting to this app's package
            boolean internalCtaEnabled = jsonObject.optBoolean("ctaInternalPackageEnabled", false);
            if (internalCtaEnabled && app != null) ctaPackage = jsonObject.optString("ctaInternalPackage", app.getPackageName());

        } catch (Exception e) {
            SynoTorLog.error("Error: %s", e.getMessage());
        }
    }

}
