/*
 * Collects device, app, session and permission details into one shared instance and turns them
 * into the JSON profile sent with SDK requests. getInstance creates the instance lazily. The
 * constructor gathers per-session data through collectSessionInfo, reads or creates the stored
 * installation id and creation time, and records versions, names and any simulated power mode.
 * Orientation is refreshed on configuration-change broadcasts and accessibility on demand. toJson
 * reads the current field values and computes the session duration at call time. Many fields start
 * as string defaults that stay in place whenever a check is skipped or fails.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserData implements EventBroadcaster.Listener {
    /**
     * volatile, so a thread that sees a non-null reference in getInstance also sees the fully
     * constructed fields; lock guards creation.
     */
    public static volatile UserData instance = null;
    public static final Object lock = new Object();

    public String osVersion;
    public String deviceModel;
    public String appVersion;
    public String appName;
    public String bundleId;
    public String orientation;
    public String locale;
    public String sdkVersion;
    public String appSessionId;
    public long userCreationTs;
    /**
     * Wall-clock start of the session in milliseconds, set by collectSessionInfo; it stays 0 when
     * that method returned early, and getSessionDuration then reports 0.
     */
    public long sessionStartMillis;
    public String sessionId;
    public int sessionIndex;
    /**
     * Kept as text, exactly as passed to setSessionCount.
     */
    public String sessionCount;
    public String networkType;
    public String deviceInfoCache;
    public String uid;
    public String isNewUser;
    public String notificationsEnabled;
    public String timezone;
    public String installationId;
    public AppDefinition config;
    public String language;
    public String userId;
    public long lastActiveMillis;
    public String cameraPermission;
    public String contactsPermission;
    public String locationPermission;
    public String sdkOrganization;
    public String accessibilityState;
    public String biometricState;
    /**
     * Seconds subtracted from the elapsed time in getSessionDuration.
     */
    public long pausedSeconds;

    /**
     * Initialised before the constructor body runs, so stored public attributes load when this
     * instance is created, unless that happens on the main thread.
     */
    public UserAttributes userAttributes = new UserAttributes();

    public UserData() {
        osVersion = "-1";
        appVersion = "NO VERSION";
        sdkVersion = "-1";
        isNewUser = "false";
        notificationsEnabled = "false";
        timezone = "-1";
        networkType = "NA";
        cameraPermission = "false";
        contactsPermission = "false";
        locationPermission = "false";
        installationId = "-1";
        sdkOrganization = "";
        accessibilityState = "unknown";
        biometricState = "not_supported";
        pausedSeconds = 0;

        try {
            // Registration comes first so configuration changes broadcast after this point reach
            // onBroadcastEvent2.
            EventBroadcaster.instance.register(this, "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED");

            // Runs before the new-user check because that check stores sessionStartMillis as the
            // creation time.
            collectSessionInfo();

            PromoStore store = PromoStore.getInstance();
            PreferenceStore storage = store.prefsHelper;
            SharedPreferences preferences = PreferenceStore.sharedPrefs;
            // userId stays null when shared preferences are not available.
            userId = preferences != null ? storage.readPreference(preferences, "userId") : null;

            Application application = ApplicationHolder.getApplication();
            // Falls back to the current activity when no application is held; either may be null,
            // and later steps then skip their context work.
            Context context = application != null ?
                    application.getApplicationContext() :
                    AppInspector.getInstance().findCurrentActivity();

            uid = PromoStore.getInstance().getDeviceId();

            // in case there is a supplied uid (to simulate a device) use that instead
            String uidSupplied = getSimulatedDeviceId();
            // A simulated device id from the power-mode preferences replaces the real one.
            if (uidSupplied != null) {
                uid = uidSupplied;
            }

            // Generated once per instance here, unlike sessionId, which is set in
            // collectSessionInfo.
            appSessionId = UUID.randomUUID().toString();

            PromoStore.getInstance().incrementSessionCounts();

            // check if user is new
            if (store.prefsHelper.getPreference(store.mainPrefsName, "installation_id") == null) {
                // A missing installation id marks a first run: a new random id and the current
                // session start are stored, so later instances see an existing user.
                isNewUser = "true";
                store.prefsHelper.putPreference(store.mainPrefsName, "installation_id", UUID.randomUUID().toString());
                store.prefsHelper.putPreference(store.mainPrefsName, "user_creation_ts", String.valueOf(sessionStartMillis));
            }

            String tmpInstallationId = store.prefsHelper.getPreference(store.mainPrefsName, "installation_id");
            if (tmpInstallationId != null) {
                installationId = tmpInstallationId;
            }

            // If user_creation_ts is missing or not a number, parseLong throws and the outer catch
            // skips every assignment after this one, leaving those fields at their defaults or
            // null; a stored "12345" becomes 12345L.
            userCreationTs = Long.parseLong(store.prefsHelper.getPreference(store.mainPrefsName, "user_creation_ts"));
            sdkVersion = "2.16.3";
            deviceModel = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;

            if (context != null) {
                try {
                    // A failed package lookup sets appVersion to "NO VERSION"; a null context
                    // leaves it unchanged.
                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Exception ignore) {
                    appVersion = "NO VERSION";
                }
            }

            // Null unless simulation preferences are set; otherwise Base64 JSON text.
            powerModeJson = getSimulatedPowerMode();

            if (context != null) {
                bundleId = context.getPackageName();
                try {
                    ApplicationInfo applicationInfo = context.getApplicationInfo();
                    int stringId = applicationInfo.labelRes;
                    // A label resource id of 0 means the label is held as plain text; any
                    // exception here, such as a null plain label, leaves appName null.
                    appName = stringId == 0 ?
                            applicationInfo.nonLocalizedLabel.toString() :
                            context.getString(stringId);
                } catch (Exception ignore) {
                }
            }

            language = store.prefsHelper.getPreference(store.mainPrefsName, "language");
        } catch (Exception e) {
            // Any exception from the steps above ends the constructor early; fields already
            // assigned keep their values.
            SynoTorLog.debug("ABUserData error. message: %s", e.getMessage());
        }
    }

    /**
     * Returns null when the preference is absent or reading it throws.
     */
    public final String getSimulatedDeviceId() {
        try {
            PromoStore store = PromoStore.getInstance();
            return store.prefsHelper.getPreference(store.powerModePrefsName, "POWER_MODE_SIMULATE_DEVICE_ID");
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
            return null;
        }
    }

    /**
     * Returns before touching any field when no application or context is available, so session,
     * network and permission values keep their previous values.
     */
    public void collectSessionInfo() {
        Application application = ApplicationHolder.getApplication();
        if (application == null) {
            return;
        }

        Context context = application.getApplicationContext();
        if (context == null) {
            return;
        }

        Locale locale2;

        this.sessionStartMillis = System.currentTimeMillis();
        this.sessionId = UUID.randomUUID().toString();
        // The session index restarts at 0 with each new sessionId.
        this.sessionIndex = 0;

        locale2 = Locale.getDefault();
        locale = locale2.toString();

        // network
        if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null) {
                        // Wi-Fi gives "WIFI" and mobile gives "3G"; other connection types leave
                        // networkType as it was, and no active network gives "OFFLINE". Without
                        // the network-state permission this block is skipped.
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            networkType = "WIFI";
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            networkType = "3G";
                        }
                    } else {
                        networkType = "OFFLINE";
                    }
                }
            } catch (Exception e) {
                networkType = "NA";
                SynoTorLog.error("Failed to Update Network State");
            }
        }

        // biometrics
        if (PermissionUtils.hasPermission(context, Manifest.permission.USE_FINGERPRINT) ||
                PermissionUtils.hasPermission(context, Manifest.permission.USE_BIOMETRIC)) {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null) {
                    // Enrolled fingerprints give "enabled" and hardware without enrolment gives
                    // "disabled"; with neither, or without either permission, biometricState keeps
                    // its value, "not_supported" by default.
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        biometricState = "enabled";
                    } else {
                        if (fingerprintManager.isHardwareDetected()) {
                            biometricState = "disabled";
                        }
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error("Failed to check fingerprint state " + e.getMessage());
            }
        }

        // check if push enabled or disabled
        try {
            Context context2 = context.getApplicationContext();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context2);
            // A failed check reports "unknown" rather than "false".
            boolean allowed = notificationManager.areNotificationsEnabled();
            notificationsEnabled = allowed ? "true" : "false";
        } catch (Exception e) {
            SynoTorLog.error("failed to check if notifications enabled or disabled " + e.getMessage());
            notificationsEnabled = "unknown";
        }

        // timezone
        TimeZone tz = TimeZone.getDefault();
        timezone = tz.getID();

        updateOrientation();

        // These replace the "false" defaults with "approved", "not_approved" or "unknown" from
        // checkPermission.
        cameraPermission = checkPermission(context, Manifest.permission.CAMERA);
        contactsPermission = checkPermission(context, Manifest.permission.READ_CONTACTS);
        locationPermission = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        updateAccessibilityState(context);
    }

    /**
     * True only when config.actions holds an object named "track_activity_callback" before any
     * entry that getJSONObject cannot read; a null config or empty array gives false, and an
     * exception ends the scan with false.
     */
    public boolean hasTrackActivityCallback() {
        boolean result = false;

        if (config != null) {
            try {
                if (config.actions != null &&
                        config.actions.length() > 0) {
                    for (int i = 0; i < config.actions.length(); i++) {
                        String key = config.actions.getJSONObject(i).optString("name");
                        if (!TextUtils.isEmpty(key) &&
                                key.equals("track_activity_callback")) {
                            result = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignore) {
                SynoTorLog.error(ignore.getMessage());
            }
        }

        return result;
    }

    public void updateOrientation() {
        Application application = ApplicationHolder.getApplication();
        if (application == null) {
            return;
        }

        Context context = application.getApplicationContext();
        if (context != null) {
            int orientation1 = context.getResources().getConfiguration().orientation;
            // Only portrait maps to "PRT_REG"; landscape and an undefined orientation both give
            // "LSL".
            orientation = orientation1 == Configuration.ORIENTATION_PORTRAIT ? "PRT_REG" : "LSL";
        }
    }

    /**
     * Refreshes the cached state first when a context exists; otherwise returns the last stored
     * value.
     */
    public String getAccessibilityState() {
        Application application = ApplicationHolder.getApplication();
        if (application != null) {
            Context context = application.getApplicationContext();
            if (context != null) {
                updateAccessibilityState(context);
            }
        }

        return accessibilityState;
    }

    /**
     * Set in the constructor from getSimulatedPowerMode.
     */
    public String powerModeJson;

    public final String getSimulatedPowerMode() {
        PromoStore store = PromoStore.getInstance();
        String promotions = store.prefsHelper.getPreference(store.powerModePrefsName, "POWER_MODE_SIMULATE_PROMOTIONS");
        String goals = store.prefsHelper.getPreference(store.powerModePrefsName, "POWER_MODE_SIMULATE_GOALS_IDS");

        // Entered when either preference exists, even as an empty string; an empty or missing list
        // yields an empty array.
        if (promotions != null || goals != null) {
            String promotionsValue = promotions != null ? promotions : "";
            String goalsValue = goals != null ? goals : "";
            String jsonText = null;

            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray promotionIds = new JSONArray();

                // support comma delimited list of promotions
                if (!TextUtils.isEmpty(promotionsValue)) {
                    // Example: "12,34" becomes the JSON array [12,34]. A blank or non-numeric
                    // item, as in " 34" or "12,,34", makes Long.valueOf throw, which turns the
                    // whole result into null.
                    String[] promotionsArray = promotionsValue.split(",");
                    Long[] promotionIdsArray = new Long[promotionsArray.length];
                    for (int i = 0; i < promotionsArray.length; i++) {
                        promotionIdsArray[i] = Long.valueOf(promotionsArray[i]);
                        promotionIds.put(promotionIdsArray[i]);
                    }
                }

                JSONArray goalIds = new JSONArray();

                // support comma delimited list of goals
                if (!TextUtils.isEmpty(goalsValue)) {
                    String[] goalsArray = goalsValue.split(",");
                    Long[] goalIdsArray = new Long[goalsArray.length];
                    for (int i = 0; i < goalsArray.length; i++) {
                        goalIdsArray[i] = Long.valueOf(goalsArray[i]);
                        goalIds.put(goalIdsArray[i]);
                    }
                }

                // create json for simulate power mode
                jsonObject.put("action_ids", goalIds);
                // Goal ids go under "action_ids" and promotion ids under "promotion_ids", next to
                // "mode" set to "simulate".
                jsonObject.put("promotion_ids", promotionIds);
                jsonObject.put("mode", "simulate");

                jsonText = jsonObject.toString();
                try {
                    // The JSON text is Base64-encoded from its UTF-8 bytes without line breaks; if
                    // that encoding is unsupported, the plain JSON text is returned instead.
                    jsonText = Base64.encodeToString(jsonText.getBytes("UTF-8"), Base64.NO_WRAP);
                } catch (UnsupportedEncodingException e) {
                    SynoTorLog.logException(e);
                }
            } catch (Exception e) {
                SynoTorLog.debug("parsing error. message: %s", e.getMessage());
                jsonText = null;
            }

            // A non-null result is logged and reported as an event before it is returned.
            if (jsonText != null) {
                SynoTorLog.info("====================== SIMULATE  MODE power mode ====================");
                ApplicationHolder.reportEvent(1739);
                return jsonText;
            }
        }

        return null;
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second read inside the lock stops two threads from both constructing one.
     */
    public static UserData getInstance() {
        UserData localRef = instance;
        if (localRef == null) {
            synchronized (lock) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new UserData();
                }
            }
        }
        return localRef;
    }

    /**
     * Builds a fresh object from the current fields on each call; org.json drops a key whose value
     * is null, so unset fields such as appName or bundleId are left out, and an exception returns
     * the keys added so far.
     */
    @SuppressWarnings("WeakerAccess")
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", uid);
            jsonObject.put("system_name", "Android");
            jsonObject.put("osid", osVersion);
            jsonObject.put("did", deviceModel);
            jsonObject.put("appvid", appVersion);
            jsonObject.put("appn", appName);
            jsonObject.put("dorien", orientation);
            jsonObject.put("locale", this.locale);
            jsonObject.put("sdk_ver", this.sdkVersion);
            jsonObject.put("session_id", sessionId);
            jsonObject.put("app_session_id", appSessionId);
            jsonObject.put("is_new_user", isNewUser);
            jsonObject.put("is_push_enabled", notificationsEnabled);
            // Creation time and session duration are sent as strings, while client_ts goes as a
            // long.
            jsonObject.put("user_creation_ts", userCreationTs + "");
            jsonObject.put("api_ver", "1.4.2");
            jsonObject.put("session_duration", String.valueOf(getSessionDuration()));
            jsonObject.put("network", networkType);
            jsonObject.put("timezone", timezone);
            jsonObject.put("bundle_id", bundleId);
            // Epoch milliseconds; the UTC calendar does not change this value, which is the same
            // in every time zone.
            jsonObject.put("client_ts", (Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getTimeInMillis());
            jsonObject.put("is_camera_enabled", cameraPermission);
            jsonObject.put("is_contacts_enabled", contactsPermission);
            jsonObject.put("is_location_enabled", locationPermission);
            jsonObject.put("installation_id", installationId);
            jsonObject.put("wmSDKOrg", sdkOrganization);
            jsonObject.put("is_biometric_enabled", biometricState);

            if (!TextUtils.isEmpty(language)) {
                jsonObject.put("language", language);
            }

            // Empty ids and ids starting with "default_" are left out of app_user_id.
            if (!TextUtils.isEmpty(userId) && !userId.startsWith("default_")) {
                jsonObject.put("app_user_id", userId);
            }
        } catch (Exception e) {
            SynoTorLog.debug("parsing error. message: %s", e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Maps the platform result to "approved" or "not_approved"; any other value or an exception
     * gives "unknown".
     */
    public final String checkPermission(final Context context, final String permission) {
        try {
            int permissionState = ContextCompat.checkSelfPermission(context, permission);
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                return "approved";
            } else if (permissionState == PackageManager.PERMISSION_DENIED) {
                return "not_approved";
            }
            return "unknown";
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
            return "unknown";
        }
    }

    @Override
    public void onBroadcastEvent2(final String key, final Bundle message) {
        try {
            SynoTorLog.debug("onBroadcastEvent() called with key: %s", key);
            // Only the configuration-change key registered in the constructor triggers work; a
            // null key throws and is logged.
            if (key.equals("synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                updateOrientation();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    public final void updateAccessibilityState(Context context) {
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> serviceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

            boolean accessibilityEnabled = false;
            // Only service ids containing "TalkBackService" or "SelectToSpeakService" count; other
            // enabled services, or none, give "disabled", and a failure gives "unknown".
            for (AccessibilityServiceInfo service : serviceList) {
                if (service.getId().contains("TalkBackService") || service.getId().contains("SelectToSpeakService")) {
                    accessibilityEnabled = true;
                    break;
                }
            }

            accessibilityState = accessibilityEnabled ? "enabled" : "disabled";
        } catch (Exception e) {
            SynoTorLog.error("failed to check if accessibility is on");
            accessibilityState = "unknown";
        }
    }

    public void setSessionCount(String sessionCount) {
        try {
            this.sessionCount = sessionCount;
            SynoTorLog.info("Current session count: " + this.sessionCount + ", " + "Current session ID: " + this.sessionId);
        } catch (Exception e) {
            SynoTorLog.error("failed to set Session counter " + e.getMessage());
        }
    }


    public double getSessionDuration() {
        // Example: a session started at 10,000 ms and read at 75,500 ms with 5 paused seconds
        // gives 65.5 - 5 = 60.5; an unset start of 0 gives 0.
        double sessionDuration = 0;
        try {
            // seconds since the session started, minus the paused time
            sessionDuration = sessionStartMillis > 0 ? (((double) ((System.currentTimeMillis() - sessionStartMillis)) / 1000)) - pausedSeconds : 0;
        } catch (Exception ignore) {
        }
        return sessionDuration;
    }
}
