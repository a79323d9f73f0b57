/*
 * Turns a configuration JSON into public fields, with a default for each value that is missing.
 * The constructor reads the "__ctx__" object and its "app" child, then calls the parse helpers in
 * a fixed order. parseAccountSettings must run before parseMultiLangData, because it sets the
 * multiLanguageEnabled flag that the later call checks. Parsing also has process-wide side
 * effects: it may set SdkSettings.enableHiddenMode, install a default uncaught exception handler
 * and add event names to the AppInspector singleton.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDefinition extends JSONObject {

    public final JSONObject rootJson;
    public JSONObject contextJson;

    public JSONObject caps = new JSONObject();

    public JSONArray actions = new JSONArray();

    public ArrayList<ActionItem> attributes = new ArrayList<>();
    public ArrayList<CaptureTask> ignoredViews = new ArrayList<>();

    public JSONObject elements = new JSONObject();
    public boolean enabled;
    public int powerModeIntervalMs = 5000;
    public int numOfTaps = 5;
    public String passwordVersion = "1";
    public boolean accessibilityEnabled = false, requestAccessibilityFocus = false;
    public boolean customBalloonEnabled = false;
    public boolean globalStorageEnabled = false;
    public ScreenIgnoreRules feFlags = null;
    public String maybeFrequencyType;
    public int maybeInterval;
    public int offlineNumDays;
    public int offlineNumFiles;
    public int offlineNumRecords;
    public long fetchInterval = 1800;
    public boolean updateSwtFootprintOnFirstUiStep = true;

    public boolean ctaManagerStorageEnabled = true;
    public boolean eventsEnabled = false;

    public int windowMinWidth = 20;
    public int windowMinHeight = 20;

    public String screenshotMode = "off";

    public boolean disablePromoCaching = false;

    public boolean accountApprovalEnabled = false;
    public boolean multiLanguageEnabled = false;
    public JSONObject langNames;
    public JSONObject locales;
    public JSONObject lists;
    public AppDefinition(JSONObject rootJson)
    {
        this.rootJson = rootJson;

        try {

            // A null root or a missing "__ctx__" leaves contextJson null, which sends parsing to
            // the defaults branch further down.
            contextJson = rootJson != null ? rootJson.optJSONObject("__ctx__") : null; // GET __ctx__ from json

            int appType = 10; // app type, default 10

            // check if context exists
            if (contextJson != null){
                // optJSONObject returns null for a missing key, so this replaces the empty default
                // object with null when "caps" is absent; the same holds for actions and elements
                // below.
                caps = contextJson.optJSONObject("caps");

                // get the app object from context json
                JSONObject app = contextJson.optJSONObject("app");
                if (app != null){
                    actions = app.optJSONArray("actions");
                    elements = app.optJSONObject("elements");

                    // Only the value 11 changes behaviour further down; any other type, including
                    // this default of 10, leaves hidden mode untouched.
                    appType = app.optInt("type", 10); // get app type, default 10

                    // If "attributes" is missing, jsonArray is null and length() throws, which the
                    // catch absorbs, leaving the empty default list. The list is assigned only
                    // after the loop, so one bad entry discards every entry.
                    try {
                        ArrayList<ActionItem> bindings = new ArrayList<>();
                        JSONArray jsonArray = app.optJSONArray("attributes");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ActionItem binding = new ActionItem(jsonObject);
                            bindings.add(binding);
                        }
                        attributes = bindings;
                    } catch (Exception ignored) {
                    }

                    // Each ignored_views entry is a string holding JSON text that is parsed again
                    // here; empty strings are skipped. Entries are added straight to the field, so
                    // a parse failure keeps the ones already added and stops at the bad one.
                    try {
                        JSONObject captureConfig = app.optJSONObject("capture_config");
                        if (captureConfig != null) {
                            JSONArray ignoredViews = captureConfig.optJSONArray("ignored_views");
                            if (ignoredViews != null) {
                                for (int i = 0; i < ignoredViews.length(); i++) {
                                    String viewJsonStr = ignoredViews.getString(i);
                                    if (!TextUtils.isEmpty(viewJsonStr)) {
                                        JSONObject viewJson = new JSONObject(viewJsonStr);
                                        this.ignoredViews.add(new CaptureTask(viewJson));
                                    }
                                }
                            }
                        }
                    }catch (Exception ignored){
                    }

                    // get power mode attributes from "app" object
                    JSONObject powerMode = app.optJSONObject("power_mode");
                    if (powerMode != null){
                        int interval = powerMode.optInt("interval", -1);
                        // The server sends seconds; for example, 3 becomes 3000 ms, while 0, a
                        // negative value or a missing key (read as -1) falls back to 5000 ms.
                        powerModeIntervalMs = interval > 0 ? interval * 1000 : 5000; // default 5 sec
                        numOfTaps = powerMode.optInt("num_of_taps", 5); // default 5 taps
                        passwordVersion = powerMode.optString("password_version", "1");
                    }

                    parseRuntimeConfig(app);

                    // The defaults apply only when the whole block is absent; when the block is
                    // present, each missing key reads as 0 from optInt.
                    JSONObject offlineData = app.optJSONObject("offline_mode");
                    if (offlineData == null) { // if offline doesnt exist
                        offlineNumDays = 5; // max num of days
                        offlineNumFiles = 1000; // max num of files
                        offlineNumRecords = 10; // max num of records
                    } else {
                        offlineNumDays = offlineData.optInt("num_of_days");
                        offlineNumFiles = offlineData.optInt("num_of_files");
                        offlineNumRecords = offlineData.optInt("num_of_records");
                    }
                    // Each optional block has its own try, so a failure in one leaves the others
                    // parsed and keeps its own fields at their defaults.
                    try {
                        JSONObject accessibility = app.optJSONObject("accessibility");
                        if (accessibility != null) {
                            accessibilityEnabled = accessibility.optBoolean("enabled", false);
                            requestAccessibilityFocus = accessibility.optBoolean("requestAccessibilityFocus", false);
                        }
                    }
                    catch (Exception e) {
                        SynoTorLog.error("parseAccessibility failed");
                    }

                    try{
                        JSONObject customBalloon = app.optJSONObject("custom_balloon");
                        if (customBalloon != null) {
                            customBalloonEnabled = customBalloon.optBoolean("enabled", false);
                        }
                    }
                    catch (Exception e) {
                        SynoTorLog.error("parseCustomBalloon failed");
                    }
                    try{
                        JSONObject globalStorageJson = app.optJSONObject("global_storage");
                        if (globalStorageJson != null) {
                            globalStorageEnabled = globalStorageJson.optBoolean("enabled", false);
                        }
                    }
                    catch (Exception e) {
                        SynoTorLog.error("parseCustomBalloon failed");
                    }

                    parseMaybeFrequency(app);
                    // Must stay ahead of parseMultiLangData in the constructor, which reads the
                    // multiLanguageEnabled flag set here.
                    parseAccountSettings(app);
                    try{
                        JSONObject feFlags = app.optJSONObject("fe_flags");
                        // If the constructor throws, feFlags stays null; callers must handle both
                        // a null field and rules built from a null "fe_flags" object.
                        this.feFlags = new ScreenIgnoreRules(feFlags);
                    }
                    catch (Exception ignored){}
                    JSONObject monitoring = app.optJSONObject("monitoring");
                    boolean captureSwt = app.optBoolean("capture_swt");
                    screenshotMode = app.optString("screenshotMode", "off");
                    disablePromoCaching = app.optBoolean("disable_promo_caching", false);
                }
            }
            else {
                // Without a context, caps keeps its own empty object and gets fixed limits: 30000
                // ms between impressions and at most 10 per session.
                caps.put("imps_delta", 30*1000); // delta 30 sec
                caps.put("max_session_imps", 10); // max 10 records
            }

            // Computed in both branches; it is true only when the root exists and its "enabled"
            // value reads true.
            enabled = rootJson != null && rootJson.optBoolean("enabled", false);

            parseMultiLangData();
            if (contextJson != null) {
                // Read from contextJson, while the language data above comes from the root object.
                lists = contextJson.optJSONObject("lists");
            }

            // app type 11 turns on hidden mode
            if (appType == 11) {
                // Only ever set to true here; nothing in this class resets it when a later
                // definition has a different type.
                SdkSettings.enableHiddenMode = true;
            }

        }
        catch (Exception ignored){
            // Any exception that escapes the inner try blocks stops the rest of parsing; fields
            // keep whatever values were set before the failure.
            SynoTorLog.error("=== ERR Failed parse app def model");
        }

    }

    // PARSE EVENTS TO IGNORE
    public final void parseEventsToIgnore(JSONObject runtime_config) {
        // Names are collected first and appended to AppInspector's pendingItems only after the
        // whole array reads cleanly, so a bad element adds nothing. Entries are added, never
        // replaced, so earlier names remain.
        ArrayList<String> eventsToIgnore = new ArrayList<>();
        try{
            JSONArray itemsToIgnore = runtime_config.optJSONArray("filtered_sdk_events");
            if(itemsToIgnore != null && itemsToIgnore.length() > 0 ){ // if list not empty
                // CONVERT JSON LIST TO STRING ARRARY LIST
                for (int i = 0; i < itemsToIgnore.length(); i++) {
                    eventsToIgnore.add(itemsToIgnore.getString(i));
                }
                AppInspector.getInstance().pendingItems.addAll(eventsToIgnore);
            }
        }
        catch(Exception e){
            SynoTorLog.error("parseEventsToIgnore failed " + e.getMessage());
        }
    }

    /**
     * All values here change from their field defaults only when "runtime_config" exists.
     */
    public final void parseRuntimeConfig(JSONObject app) {
        try {
            JSONObject runtime_config = app.optJSONObject("runtime_config");
             if (runtime_config != null) {
                 fetchInterval = runtime_config.optLong("fetch_interval", 1800);
                 ctaManagerStorageEnabled = runtime_config.optBoolean("cta_manager_storage_enabled", true);
                 updateSwtFootprintOnFirstUiStep = runtime_config.optBoolean("update_swt_footprint_on_first_ui_step", true);
                 JSONObject events = runtime_config.optJSONObject("events");
                 if(events != null){
                     // The default differs by case: with no "events" object eventsEnabled stays
                     // false, but with an "events" object that lacks "enabled" it becomes true.
                     eventsEnabled = events.optBoolean("enabled", true);
                 }

                 JSONObject errorHandling = runtime_config.optJSONObject("error_handling");
                 // The crash handler is installed when "error_handling" is absent or enabled,
                 // replacing the process-wide default handler for every thread.
                 if(errorHandling == null || errorHandling.optBoolean("enabled", true)){
                     AppInspector activityTracker = AppInspector.getInstance();

                     Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(activityTracker));
                 }

                 parseEventsToIgnore(runtime_config);

                 // The two limits change only when this object is present; each missing key inside
                 // it falls back to 20.
                 JSONObject windowMinPercents = runtime_config.optJSONObject("window_min_percents");
                 if(windowMinPercents != null){
                     windowMinWidth = windowMinPercents.optInt("width", 20);
                     windowMinHeight = windowMinPercents.optInt("height", 20);
                 }
            }

        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Does nothing unless multiLanguageEnabled is already true, so parseAccountSettings has to run
     * first; the "languages" object is read from the root, not from "__ctx__".
     */
    public final void parseMultiLangData() {
        try {
            if(rootJson != null && multiLanguageEnabled){
                JSONObject languages = rootJson.optJSONObject("languages");
                if (languages != null) {
                    langNames = languages.optJSONObject("lang_name");
                    locales = languages.optJSONObject("locales");
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to parse MultiLangData" + e.getMessage());
        }
    }

    public final void parseAccountSettings(JSONObject app) {
        try{
            JSONObject accSettings = app.optJSONObject("account_settings");
            if (accSettings != null) {
                // optBoolean without a default reads a missing key as false.
                accountApprovalEnabled = accSettings.optBoolean("account_approval_enabled");
                multiLanguageEnabled = accSettings.optBoolean("multi_language_enabled");
            }
        }
        catch(Exception e){
            SynoTorLog.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    /**
     * optString returns an empty string for a missing "type", so the equals call cannot throw. The
     * interval is read only for types other than "random", which leave maybeInterval unchanged, at
     * 0 unless set earlier.
     */
    public final void parseMaybeFrequency(JSONObject app) {
        try{
            JSONObject maybeFrequency = app.optJSONObject("maybe_frequency");
            if (maybeFrequency != null){
                maybeFrequencyType = maybeFrequency.optString("type");
                if (!maybeFrequencyType.equals("random")) {
                    maybeInterval = maybeFrequency.optInt("interval");
                }
            }
        }
        catch(Exception e){
            SynoTorLog.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }
}
