/*
 * Holds per-screen rules: whether the screen is ignored, optional web rules and optional native
 * rules, built from JSON, copied and written back to JSON. Native rule fields are nullable, so a
 * key missing from JSON stays unset. merge fills unset fields from another rule set, and the
 * getters turn unset values into false, an empty regex or method 2. Web rules are plain booleans,
 * and IsIgnoreId defaults to true when absent.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ScreenIgnoreRules {
    public boolean ignoreScreen;
    public WebIgnoreRules web;
    public NativeIgnoreRules nativeRules;

    /**
     * Defaults: screen not ignored, no web rules, native rules all false with no regex and fe
     * method 2.
     */
    public ScreenIgnoreRules() {
        this.ignoreScreen = false;
        this.web = null;
        this.nativeRules = new NativeIgnoreRules(false, null, false, false, false, 2);
    }

    /**
     * Deep copy. Native fields are read through the getters, so unset values become false, an
     * empty string or 2 in the copy, and merge can then no longer fill them.
     */
    public ScreenIgnoreRules(ScreenIgnoreRules rules) {
        this.ignoreScreen = rules.ignoreScreen;
        this.web = rules.web != null ? new WebIgnoreRules(rules.web) : null;
        this.nativeRules = rules.nativeRules != null ?
                new NativeIgnoreRules(
                        rules.nativeRules.isIgnoreText(),
                        rules.nativeRules.getTextMatchRegex(),
                        rules.nativeRules.isIgnoreId(),
                        rules.nativeRules.isMatchAccessibilityId(),
                        rules.nativeRules.isIgnoreClassName(),
                        rules.nativeRules.getFeMethod()) : null;
    }

    /**
     * Each native field is set only if its key is present; for example native with only ignore_id
     * true gives ignoreId true and leaves the other five null. The ternaries box to Boolean or
     * Integer, so a missing key yields null rather than false or 0.
     */
    public ScreenIgnoreRules(JSONObject screenRules) {
        this.ignoreScreen = screenRules.optBoolean("ignore_screen");
        this.web = screenRules.optJSONObject("web") != null ? new WebIgnoreRules(screenRules.optJSONObject("web")) : null;
        this.nativeRules = screenRules.optJSONObject("native") != null ?
                new NativeIgnoreRules(
                        screenRules.optJSONObject("native").has("ignore_text") ?
                                screenRules.optJSONObject("native").optBoolean("ignore_text") : null,
                        screenRules.optJSONObject("native").has("text_match_regex") ?
                                screenRules.optJSONObject("native").optString("text_match_regex") : null,
                        screenRules.optJSONObject("native").has("ignore_id") ?
                                screenRules.optJSONObject("native").optBoolean("ignore_id") : null,
                        screenRules.optJSONObject("native").has("match_accessibility_id") ?
                                screenRules.optJSONObject("native").optBoolean("match_accessibility_id") : null,
                        screenRules.optJSONObject("native").has("ignore_class_name") ?
                                screenRules.optJSONObject("native").optBoolean("ignore_class_name") : null,
                        screenRules.optJSONObject("native").has("fe_method") ?
                                screenRules.optJSONObject("native").optInt("fe_method") : null) : null;

    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ignore_screen", this.ignoreScreen);
            // Web and native sections are omitted when absent, which the JSON constructor reads
            // back as null.
            if (this.web != null) {
                json.put("web", this.web.toJson());
            }
            if (this.nativeRules != null) {
                json.put("native", this.nativeRules.toJson());
            }
        } catch (Exception e) {
            SynoTorLog.error("Exception: " + e.getMessage());
        }
        return json;
    }

    public static class WebIgnoreRules {

        public boolean ignoreId;
        public boolean identifyByText;
        public boolean ignoreText;

        public WebIgnoreRules(WebIgnoreRules rules) {
            boolean ignoreText = rules.ignoreText;
            boolean identifyByText = rules.identifyByText;
            boolean ignoreId = rules.ignoreId;

            this.ignoreText = ignoreText;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public WebIgnoreRules(JSONObject jsonObject) {
            boolean ignoreText = jsonObject.optBoolean("IsIgnoreText");
            boolean identifyByText = jsonObject.optBoolean("IsIdentifyByText");
            // IsIgnoreId is true when absent; the other two default to false.
            boolean ignoreId = jsonObject.optBoolean("IsIgnoreId", true);

            this.ignoreText = ignoreText;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("IsIgnoreText", this.ignoreText);
                json.put("IsIdentifyByText", this.identifyByText);
                json.put("IsIgnoreId", this.ignoreId);
            } catch (Exception e) {
                SynoTorLog.error("Exception: " + e.getMessage());
            }
            return json;
        }
    }

    public static class NativeIgnoreRules {

        public Boolean ignoreText;
        public String textMatchRegex;
        public Boolean ignoreId;
        public Boolean matchAccessibilityId;
        public Boolean ignoreClassName;
        public Integer feMethod;

        public NativeIgnoreRules(Boolean ignoreText, String textMatchRegex, Boolean ignoreId, Boolean matchAccessibilityId, Boolean ignoreClassName, Integer feMethod) {
            this.ignoreText = ignoreText;
            this.textMatchRegex = textMatchRegex;
            this.ignoreId = ignoreId;
            this.matchAccessibilityId = matchAccessibilityId;
            this.ignoreClassName = ignoreClassName;
            this.feMethod = feMethod;
        }

        /**
         * rules2 takes priority: each of its unset fields is filled from rules1's getter, so a
         * field unset in both ends as false, an empty string or 2. rules2 is changed in place and
         * returned. For example rules1 with ignoreText true and feMethod 3, and rules2 with
         * ignoreText false and feMethod null, give ignoreText false and feMethod 3.
         */
        public static NativeIgnoreRules merge(NativeIgnoreRules rules1, NativeIgnoreRules rules2) {
            // If either side is null, the other is returned unchanged, and that result may itself
            // be null.
            if (rules1 == null) {
                return rules2;
            } else if (rules2 == null) {
                return rules1;
            }

            if (rules2.ignoreText == null) rules2.ignoreText = rules1.isIgnoreText();
            if (rules2.textMatchRegex == null) rules2.textMatchRegex = rules1.getTextMatchRegex();
            if (rules2.ignoreId == null) rules2.ignoreId = rules1.isIgnoreId();
            if (rules2.matchAccessibilityId == null)
                rules2.matchAccessibilityId = rules1.isMatchAccessibilityId();
            if (rules2.ignoreClassName == null)
                rules2.ignoreClassName = rules1.isIgnoreClassName();
            if (rules2.feMethod == null) rules2.feMethod = rules1.getFeMethod();

            return rules2;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so unset fields are left out
                // and read back as unset.
                json.put("ignore_text", this.ignoreText);
                json.put("text_match_regex", this.textMatchRegex);
                json.put("ignore_id", this.ignoreId);
                json.put("match_accessibility_id", this.matchAccessibilityId);
                json.put("ignore_class_name", this.ignoreClassName);
                json.put("fe_method", this.feMethod);
            } catch (Exception e) {
                SynoTorLog.error("Exception: " + e.getMessage());
            }
            return json;
        }

        /**
         * The getters give false, an empty regex or method 2 for unset fields.
         */
        public boolean isIgnoreText() {
            return ignoreText != null ? ignoreText : false;
        }

        public String getTextMatchRegex() {
            return textMatchRegex != null ? textMatchRegex : "";
        }

        public boolean isIgnoreId() {
            return ignoreId != null ? ignoreId : false;
        }

        public boolean isMatchAccessibilityId() {
            return matchAccessibilityId != null ? matchAccessibilityId : false;
        }

        public boolean isIgnoreClassName() {
            return ignoreClassName != null ? ignoreClassName : false;
        }

        public int getFeMethod() {
            return feMethod != null ? feMethod : 2;
        }
    }
}
