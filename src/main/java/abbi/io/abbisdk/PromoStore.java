/*
 * Keeps per-user promotion state as a process-wide singleton: a status with a timestamp for each
 * promotion, an impression count, and a counter of sessions since the last impression. The
 * constructor loads this state from StorageHelper, and each change is written back through
 * saveMapToDb. Before loading, the constructor migrates older storage. It names the app-level
 * preferences file from the app key hash, fills it from the legacy default file when it is empty,
 * and moves the old user file into the file named by encodedUserId. It then moves that file's
 * string entries into the database. Database reads refuse to run on the main thread, while saves
 * made on the main thread are handed to TaskExecutors.executeParallel. The three maps are plain
 * HashMaps with no locking.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.db.WMDatabase;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class PromoStore {
    /**
     * Set in the constructor from prefsHelper.getOrCreateDeviceId and used to build encodedUserId.
     */
    public String userId;
    /**
     * URL-encoded userId + "__wm__" + app key hash. It names the user's preferences file and is
     * the first argument of every storage read and write in this class. It stays null if encoding
     * throws.
     */
    public String encodedUserId;
    /**
     * Volatile, so the unlocked read in getInstance sees a fully constructed object.
     */
    public static volatile PromoStore instance = null;
    public static final Object lock = new Object();
    public final StorageHelper storage, database;
    public final PreferenceStore prefsHelper = new PreferenceStore();
    public final String prefsName;
    /** Other names callers use for prefsName (app-level files) and for encodedUserId (user files). */
    public final String context, prefs, preferences, powerModePrefsName;
    /**
     * Both are set to encodedUserId by encodeUserId.
     */
    public String mainPrefsName, namespace;
    /**
     * Keyed by promotion id and persisted under ABBI_SDK_PROMOS.
     */
    public final Map<String, TimedState> promoStatuses = new HashMap<>();
    /**
     * Keyed by promotion id and persisted under ABBI_SDK_PROMOTIONS_IMPRESSION; a missing id
     * counts as 0.
     */
    public final Map<String, Integer> impressionCounts = new HashMap<>();
    /**
     * Sessions since the last impression of each promotion, persisted under
     * ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER.
     */
    public final Map<String, Integer> sessionCounts = new HashMap<>();

    /**
     * Double-checked locking: after the first creation, calls return without taking the lock.
     */
    public static PromoStore getInstance() {
        PromoStore result = instance;
        if (result != null) {
            return result;
        }
        synchronized (lock) {
            if (instance == null) {
                instance = new PromoStore();
            }
            return instance;
        }
    }

    /**
     * The order matters: prefsName is needed for the legacy copy, userId is needed for
     * encodeUserId, and encodedUserId is needed for the user-file migration and for loading the
     * three maps.
     */
    public PromoStore() {
        Context context = WindowViewUtils.getAppContext();
        storage = database = new StorageHelper(context);
        // The app-level file name is the legacy default name plus "__wm__" and the app key hash.
        prefsName = "io.abbi.abbisdk.default" + "__wm__" + Hasher.hash(AuthCache.appKey);
        this.context = prefs = preferences = powerModePrefsName = prefsName;

        Application app = ApplicationHolder.getApplication();
        if (app != null) {
            // Sets the static PreferenceStore.sharedPrefs, which getDeviceId also reads; it stays
            // as before when no Application is available.
            PreferenceStore.sharedPrefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        // If the shared prefs are not available or empty, let's try and gather them from the default file
        if (PreferenceStore.sharedPrefs == null || PreferenceStore.sharedPrefs.getAll().isEmpty()) {
            prefsHelper.copyLegacyPreferences("io.abbi.abbisdk.default", prefsName);
        }

        userId = prefsHelper.getOrCreateDeviceId();
        encodeUserId();

        // Copy the whole storage from the old username encoding to the new (which is now encoded after appkey)
        String oldStorageUserName = prefsHelper.getStoredUserId();
        String newStorageUserName = encodedUserId;
        prefsHelper.copyLegacyPreferences(oldStorageUserName, newStorageUserName);

        // After moving the old storage to the new User ID, we clear up the old storage
        prefsHelper.clearPreferences(prefsHelper.getStoredUserId());
        // The legacy default file is cleared after its contents were copied into prefsName above.
        prefsHelper.clearPreferences("io.abbi.abbisdk.default");

        // Remove the old SDK key from the preferences file if it is still there
        boolean contains = false;
        try {
            Application app1 = ApplicationHolder.getApplication();
            if (prefsName != null && app1 != null) {
                contains = app1.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains("io.abbi.abbisdk");
            }
        } catch (Exception e) {
            SynoTorLog.error(
                    ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("failed to check "))
            );
        }
        if (contains) {
            prefsHelper.removePreference(prefsName, "io.abbi.abbisdk");
        }

        // A failed encodeUserId leaves this null, which skips the whole user-file migration.
        if (encodedUserId != null) {
            // Let's keep the SynoTorUser object on a separated variable
            JSONObject synoTorUserJsonObj = new JSONObject();
            Map<String, ?> prefMap = null;
            try {
                Application app1 = ApplicationHolder.getApplication();
                if (app1 != null) {
                    SharedPreferences userPrefs = app1.getSharedPreferences(encodedUserId, Context.MODE_PRIVATE);
                    // A null object means no SynoTorUser entry, and the migration block below is
                    // skipped. If parsing throws, the empty object from above remains, so the
                    // migration runs and writes no user fields back.
                    if (!userPrefs.contains("SynoTorUser")) {
                        synoTorUserJsonObj = null;
                    } else {
                        Object synoTorUser = userPrefs.getAll().get("SynoTorUser");
                        try {
                            // Decryption is tried only once AuthCache is initialized. If
                            // decryption throws, the raw stored value is parsed instead.
                            if (AuthCache.initialized && synoTorUser != null) {
                                synoTorUser = prefsHelper.cipher.decryptString(synoTorUser.toString());
                            }
                        } catch (Exception e) {
                            SynoTorLog.error(e.getMessage());
                        }
                        if (synoTorUser instanceof String) {
                            synoTorUserJsonObj = new JSONObject((String) synoTorUser);
                        } else {
                            // A SynoTorUser stored as a non-String value yields an empty object,
                            // so no user fields are written back.
                            synoTorUserJsonObj = new JSONObject();
                        }
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }

            // Move the string entries of the user's preferences into the database,
            // then write the SynoTorUser values back into the cleared preferences file
            if (synoTorUserJsonObj != null) {
                String destinationSharedPrefName = encodedUserId;
                try {
                    Application app1 = ApplicationHolder.getApplication();
                    if (app1 != null) {
                        SharedPreferences sourcePrefs = app1.getSharedPreferences(destinationSharedPrefName, Context.MODE_PRIVATE);
                        // An empty user file leaves prefMap null, which skips both the database
                        // copy and the clear below.
                        if (sourcePrefs != null && !sourcePrefs.getAll().isEmpty()) {
                            prefMap = sourcePrefs.getAll();
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e,
                            ABBI$$ExternalSyntheticOutline2.m("failed to getSharedPreferencesToCopyFrom ")));
                }
                if (prefMap != null) {
                    String userFile = encodedUserId;
                    for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
                        String key = entry.getKey();
                        // SynoTorUser is left out here because its fields are rewritten after the
                        // file is cleared.
                        if (!"SynoTorUser".equals(key)) {
                            Object value = entry.getValue();
                            // Only String values move to the database; other value types are not
                            // copied and are removed by the clear below.
                            if (value instanceof String) {
                                String stringValue = (String) value;
                                // The row records whether AuthCache was initialized when it was
                                // written.
                                boolean encrypted = AuthCache.initialized;
                                try {
                                    WMDatabase db = storage.getDatabase();
                                    if (db != null) {
                                        db.storageDao().insert(new LabeledValue(key, userFile, stringValue, encrypted));
                                    }
                                } catch (Exception e) {
                                    SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e,
                                            ABBI$$ExternalSyntheticOutline2.m("failed to insert and save data ")));
                                }
                            }
                        }
                    }
                    // The clear runs only after every entry has been tried, so a crash mid-loop
                    // leaves the preferences file intact.
                    prefsHelper.clearPreferences(encodedUserId);
                    try {
                        Application app1 = ApplicationHolder.getApplication();
                        if (app1 != null) {
                            SharedPreferences.Editor editor = app1.getSharedPreferences(destinationSharedPrefName, Context.MODE_PRIVATE).edit();
                            Iterator<String> iterator = synoTorUserJsonObj.keys();
                            while (iterator.hasNext()) {
                                String name = iterator.next();
                                // Each field is written back as its own entry, not as one
                                // SynoTorUser entry. optString turns non-string values into text,
                                // so 3 becomes "3".
                                editor.putString(name, synoTorUserJsonObj.optString(name));
                            }
                            // apply commits in memory at once and writes to disk asynchronously.
                            editor.apply();
                        }
                    } catch (Exception e) {
                        SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e,
                                ABBI$$ExternalSyntheticOutline2.m("failed to copySharedPreferences ")));
                    }
                }
            }
        }

        // Each of the three loads has its own try block, so a bad promos entry does not stop the
        // counts from loading. A map may be left partly filled when an entry throws.
        try {
            JSONObject jsonPromoStatuses = storage.readJsonObject(encodedUserId,
                    "io.abbi.abbisdk",
                    "ABBI_SDK_PROMOS");
            if (jsonPromoStatuses != null) {
                Iterator<String> iterator = jsonPromoStatuses.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each status is stored as a JSON string nested inside the object, such as
                    // {"p1":"{...}"}; values that are not strings are skipped.
                    if (jsonPromoStatuses.opt(key) instanceof String) {
                        JSONObject promoStatus = new JSONObject(jsonPromoStatuses.opt(key).toString());
                        TimedState timedPromoStatus = new TimedState();
                        timedPromoStatus.fromJson(promoStatus);
                        promoStatuses.put(key, timedPromoStatus);
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }

        try {
            JSONObject jsonImpressionCounts = storage.readJsonObject(encodedUserId,
                    "io.abbi.abbisdk",
                    "ABBI_SDK_PROMOTIONS_IMPRESSION");
            if (jsonImpressionCounts != null) {
                Iterator<String> iterator = jsonImpressionCounts.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Only Integer values are kept, so {"p1":3} gives p1=3, while a count stored
                    // as a string or a Long is skipped.
                    if (jsonImpressionCounts.opt(key) instanceof Integer) {
                        impressionCounts.put(key, (Integer) jsonImpressionCounts.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }

        try {
            JSONObject jsonSessionCounts = storage.readJsonObject(encodedUserId,
                    "io.abbi.abbisdk",
                    "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");
            if (jsonSessionCounts != null) {
                Iterator<String> iterator = jsonSessionCounts.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (jsonSessionCounts.opt(key) instanceof Integer) {
                        sessionCounts.put(key, (Integer) jsonSessionCounts.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Adds one to every promotion already in the map, so {p1:0, p2:4} becomes {p1:1, p2:5}.
     * Promotions enter the map only through recordImpression or the load in the constructor.
     * Replacing a value for an existing key is not a structural change, so the keySet loop is not
     * disturbed.
     */
    public void incrementSessionCounts() {
        for (String promotionId : sessionCounts.keySet()) {
            Integer sessionCount = sessionCounts.get(promotionId);
            sessionCount = sessionCount != null ? sessionCount : 0;
            sessionCounts.put(promotionId, ++sessionCount);
        }
        // The map is passed to the save. From the main thread a copy is taken and the save runs
        // later on another thread.
        saveMapToDb(encodedUserId, "io.abbi.abbisdk", "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounts);
    }

    /**
     * Counts one impression, stamps the promotion with the current time, and resets its session
     * counter to 0. The three maps are saved separately. Example: an impression count of 2 becomes
     * 3.
     */
    public void recordImpression(String promotionId) {
        int impressionCount = getImpressionCount(promotionId);
        impressionCounts.put(promotionId, ++impressionCount);
        saveMapToDb(encodedUserId, "io.abbi.abbisdk", "ABBI_SDK_PROMOTIONS_IMPRESSION", impressionCounts);

        // set promo status
        TimedState promoStatus = new TimedState();
        promoStatus.time = new Date().getTime();
        promoStatuses.put(promotionId, promoStatus);
        saveMapToDb(encodedUserId, "io.abbi.abbisdk", "ABBI_SDK_PROMOS", promoStatuses);

        sessionCounts.put(promotionId, 0);
        saveMapToDb(encodedUserId, "io.abbi.abbisdk", "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounts);
    }

    /**
     * Tries userId, then deviceId from the shared preferences, and then the Android ID. It returns
     * null when sharedPrefs or the Application is missing, or on any exception.
     */
    public String getDeviceId() {
        try {
            SharedPreferences prefs = PreferenceStore.sharedPrefs;
            if (prefs != null) {
                if (prefs.contains("userId")) {
                    return prefsHelper.readPreference(PreferenceStore.sharedPrefs, "userId");
                }
                if (PreferenceStore.sharedPrefs.contains("deviceId")) {
                    return prefsHelper.readPreference(PreferenceStore.sharedPrefs, "deviceId");
                }
                Application app = ApplicationHolder.getApplication();
                if (app != null) {
                    return Settings.Secure.getString(app.getContentResolver(), "android_id");
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("failed to update device id ")));
        }
        return null;
    }

    /**
     * Returns the decrypted key/value rows stored for this promotion id. It returns null on the
     * main thread, without a database, or when there are no rows. If a row fails to decrypt, the
     * rows already added are returned.
     */
    public Map<String, String> getDbPromoMap(String promotionId) {
        // do not allow it on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SynoTorLog.error("Tried to get data from db on main thread");
            return null;
        }

        // get json map from db
        HashMap<String, String> map = null;
        StorageHelper storage = this.storage;
        WMDatabase db = storage.getDatabase();
        if (db != null) {
            try {
                List<ImpressionRow> entries = db.promoMapDao().getByContextId(promotionId);
                if (entries != null && !entries.isEmpty()) {
                    map = new HashMap<>();
                    for (ImpressionRow entry : entries) {
                        map.put(entry.key, storage.cipher.decryptString(entry.value));
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
        return map;
    }

    /**
     * Returns the decrypted body of the promotion's content row, falling back to the memory cache
     * when no row yields a value. The main-thread early return skips that fallback.
     */
    public String getDbValue(String promotionId) {
        // do not allow it on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SynoTorLog.error("Tried to get data from db on main thread");
            return null;
        }
        String result = null;
        StorageHelper storage = this.storage;
        WMDatabase db = storage.getDatabase();
        if (db != null) {
            try {
                List<PromotionContent> contents = db.promotionDao().getByPromotionId(promotionId);
                // When several rows share the id, only the first one is used.
                PromotionContent content = contents.size() > 0 ? contents.get(0) : null;
                if (content != null) {
                    result = storage.cipher.decryptString(content.body);
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
        // fall back to the values kept in memory
        return result == null && storage.memoryCache.containsKey(promotionId)
                ? storage.memoryCache.get(promotionId) : result;
    }

    /**
     * Reads the raw stored value of any type, without decryption and without a main-thread check;
     * it returns null when the key or the Application is absent.
     */
    public Object getPrefValue(String preferenceFile, String key) {
        Object value = null;
        try {
            Application app = ApplicationHolder.getApplication();
            if (app != null) {
                SharedPreferences prefs = app.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
                if (prefs.contains(key)) {
                    value = prefs.getAll().get(key);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(String.format("Failed to get object : %s : %s , %s ", preferenceFile, key, e.getMessage()));
        }
        return value;
    }

    /**
     * Looks the key up in the user's copy of the named preference file. optString gives "" for a
     * missing key, and that is returned as null.
     */
    public String getPrefString(String preferenceFile, String key) {
        // do not allow it on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SynoTorLog.error("Tried to get data from db on main thread");
            return null;
        }
        String result = null;
        try {
            JSONObject json = storage.readPreferenceFile(encodedUserId, preferenceFile);
            if (json != null && !TextUtils.isEmpty(json.optString(key))) {
                result = json.optString(key);
            }
        } catch (Exception e) {
            SynoTorLog.error(String.format("Failed to get object : %s : %s , %s ", preferenceFile, key, e.getMessage()));
        }
        return result;
    }


    /**
     * Unlike the other reads, there is no try/catch here, so database exceptions reach the caller.
     */
    public String getDbValueByKey(String key) {
        // do not allow it on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SynoTorLog.error("Tried to get data from db on main thread");
            return null;
        }
        String result = null;

        // get value from db
        WMDatabase db = storage.getDatabase();
        if (db != null) {
            result = db.promotionDao().getContextId(key);
        }
        return result;
    }

    /**
     * Returns null for an unknown promotion and also when the entry was made by recordImpression,
     * which sets no state.
     */
    public String getPromoStatus(String promotionId) {
        return promoStatuses.containsKey(promotionId) ? promoStatuses.get(promotionId).state : null;
    }

    public void setPromoStatus(String promotionId, String state) {
        TimedState promoState = new TimedState();
        promoState.state = state;

        long time;
        if (state.equals("abbi://maybe")) {
            AppDefinition def = AppInspector.getInstance().remoteConfig;
            int maybeInterval;
            // With frequency type "days" and maybeInterval 3, the stored time is three days from
            // now. Otherwise nextInt(5)+1 picks 1 to 5 days.
            if (def != null && def.maybeFrequencyType != null && def.maybeFrequencyType.equals("days")) {
                maybeInterval = def.maybeInterval;
            } else {
                maybeInterval = new Random().nextInt(5) + 1;
            }

            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, maybeInterval);
            time = cal.getTime().getTime();
        } else {
            time = new Date().getTime();
        }

        promoState.time = time;
        promoStatuses.put(promotionId, promoState);
        SynoTorLog.debug("updated promotionId: " + promotionId + " promoStatus : " + promoState);
        // save changes to db
        saveMapToDb(encodedUserId, "io.abbi.abbisdk", "ABBI_SDK_PROMOS", promoStatuses);
    }

    /**
     * Compares promoStatus with the parentId of the first stored content row. It returns true on
     * the main thread, without a database, or when the previous value is null or "-1". Examples:
     * "a" to "b" is true, "a" to "a" is false, and "a" to "-1" is false. Database exceptions are
     * not caught here.
     */
    public boolean isPromoChanged(String promotionId, String promoStatus) {
        // do not allow it on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SynoTorLog.error("Tried to get data from db on main thread");
            return true;
        }
        boolean change = true;
        // get previous state from db
        StorageHelper storage = this.storage;
        WMDatabase db = storage.getDatabase();
        if (db != null) {
            String prevState = null;
            List<PromotionContent> translations = db.promotionDao().getByPromotionId(promotionId);
            PromotionContent trans = translations.size() > 0 ? translations.get(0) : null;
            if (trans != null) {
                prevState = trans.parentId;
            }

            if ((prevState == null) || prevState.equals("-1")) {
                change = true;
            } else {
                change = !prevState.equals(promoStatus) && !promoStatus.equals("-1");
            }
        }
        return change;
    }

    public int getImpressionCount(String promotionId) {
        return impressionCounts.containsKey(promotionId) ?
               impressionCounts.get(promotionId) : 0;
    }

    /**
     * On the main thread the value object itself goes to the background save, so changes the
     * caller makes before the save runs are included.
     */
    public void saveObjectToDb(final String preferenceFile, final String key, final Object value) {
        // if an object is sent on the main thread, put it on a separate one
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    storage.saveObject(encodedUserId, preferenceFile, key, value);
                }
            });
        } else {
            storage.saveObject(encodedUserId, preferenceFile, key, value);
        }
    }

    /**
     * The caller chooses the user file, whereas saveObjectToDb always uses encodedUserId.
     */
    public void saveToDb(final String synoTorUserEndcoded,final String preferenceFile, final String key, final String value) {
        // if an object is sent on the main thread, put it on a separate one
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                  storage.saveString(synoTorUserEndcoded, preferenceFile, key, value);
                }
            });
        } else {
            storage.saveString(synoTorUserEndcoded, preferenceFile, key, value);
        }
    }

    public final void saveMapToDb(final String synoTorUserEncoded,final String preferenceFile,
                             final String key,final Map values) {
        // if an object is sent on the main thread, put it on a separate one
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The save works on a shallow copy, so later changes to the map, such as the next
            // increment, do not affect a save that is still pending. The TimedState objects are
            // shared with the copy.
            final Map snapshot = values == null ? null : new HashMap(values);
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    storage.saveMap(synoTorUserEncoded,preferenceFile, key, snapshot);
                }
            });
        } else {
            storage.saveMap(synoTorUserEncoded, preferenceFile, key, values);
        }
    }

    /**
     * Returns null on the main thread; otherwise it reads from the user file named by
     * encodedUserId.
     */
    public Object getPrefObject(String preferenceFile, String key) {
        // do not allow it on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SynoTorLog.error("Tried to get data from db on main thread");
            return null;
        }

        // get object from file
        StorageHelper storage = this.storage;
        return storage.readObject(encodedUserId, preferenceFile, key);
    }

    /**
     * URLEncoder turns spaces into "+" and leaves underscores as they are, so userId "a b" becomes
     * "a+b__wm__" followed by the hash. On failure both the encoded id and its aliases keep their
     * earlier values.
     */
    public final void encodeUserId() {
        try {
            encodedUserId = URLEncoder.encode(userId + "__wm__" + Hasher.hash(AuthCache.appKey), "UTF-8");
            mainPrefsName = namespace = encodedUserId;
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

    }

    /**
     * Parses a JSON object stored in the app-level file that maps goal ids to names, so
     * {"12":"Signup"} gives {12L:"Signup"}. A missing or empty value gives an empty map. A key
     * that is not a number throws, and the method then returns null.
     */
    public HashMap<Long, String> getGoalNames() {
        try {
            HashMap<Long, String> goalNames = new HashMap<>();
            String goalsJson = prefsHelper.getPreference(prefsName, "POWER_MODE_SIMULATE_GOALS_NAMES");
            JSONObject goals = !TextUtils.isEmpty(goalsJson) ? new JSONObject(goalsJson) : null;
            if (goals != null) {
                Iterator<String> iterator = goals.keys();
                while (iterator.hasNext()) {
                    String goalId = iterator.next();
                    if (goals.opt(goalId) instanceof String) {
                        goalNames.put(Long.valueOf(goalId), (String) goals.opt(goalId));
                    }
                }
            }
            return goalNames;
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return null;
    }

    public void clearGoalNames() {
        prefsHelper.removePreference(prefsName, "POWER_MODE_SIMULATE_GOALS_NAMES");
    }

}
