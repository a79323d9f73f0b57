package abbi.io.abbisdk;

import abbi.io.abbisdk.db.WMDatabase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage behind PromoStore. Each user's stored "preference files" are rows of the WMUserData
 * table (key = file name, tableId = user file, content = the file as JSON text, encrypted while
 * AuthCache.initialized is set). It also keeps the cached campaigns (Promotion table) and their
 * translations (WMTranslation table), and, through PreferenceStore, the plain shared preferences.
 * Database work must not run on the main thread.
 */
public class StorageHelper extends PreferenceStore {
    public final Context context;
    /**
     * Campaign contents that could not be written to the database, by promotion id; PromoStore
     * falls back to them when the database gives nothing.
     */
    public final Map<String, String> memoryCache = new HashMap<>();
    public volatile WMDatabase database;

    public StorageHelper(Context context) {
        super(context);
        this.context = context != null ? context.getApplicationContext() : null;
    }

    /**
     * Opens the database on first use. Null when there is no context or opening fails.
     */
    public WMDatabase getDatabase() {
        if (database == null && context != null) {
            synchronized (this) {
                if (database == null) {
                    try {
                        database = Room.databaseBuilder(context, WMDatabase.class, "synotor").build();
                    } catch (Exception e) {
                        SynoTorLog.error("failed to open database " + e.getMessage());
                    }
                }
            }
        }
        return database;
    }

    // ── Preference files kept in the database ──────────────────────────────

    /**
     * The whole stored file as JSON, or null when nothing is stored or it cannot be read.
     */
    public JSONObject readPreferenceFile(String userFile, String preferenceFile) {
        WMDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        try {
            LabeledValue row = db.storageDao().getByKeyAndTableId(preferenceFile, userFile);
            if (row != null) {
                String content = row.encrypted ? cipher.decryptString(row.content) : row.content;
                if (!TextUtils.isEmpty(content)) {
                    return new JSONObject(content);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to read " + preferenceFile + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Replaces the stored file with json, encrypted when AuthCache.initialized is set. If
     * encryption gives nothing, the text is stored plain and marked so.
     */
    public synchronized void writePreferenceFile(String userFile, String preferenceFile, JSONObject json) {
        WMDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            String content = json.toString();
            boolean encrypted = false;
            if (AuthCache.initialized) {
                String enc = cipher.encryptString(content);
                if (enc != null) {
                    content = enc;
                    encrypted = true;
                }
            }
            UserDataDao dao = db.storageDao();
            LabeledValue row = new LabeledValue(preferenceFile, userFile, content, encrypted);
            LabeledValue existing = dao.getByKeyAndTableId(preferenceFile, userFile);
            if (existing != null) {
                row.uid = existing.uid;
                dao.update(row);
            } else {
                dao.insert(row);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to save " + preferenceFile + " " + e.getMessage());
        }
    }

    public Object readObject(String userFile, String preferenceFile, String key) {
        JSONObject json = readPreferenceFile(userFile, preferenceFile);
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    /**
     * A value stored as JSON text is parsed. Null when absent or not an object.
     */
    public JSONObject readJsonObject(String userFile, String preferenceFile, String key) {
        Object value = readObject(userFile, preferenceFile, key);
        try {
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                return new JSONObject((String) value);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to parse " + key + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Sets one key of the stored file. Numbers, booleans, strings and JSON keep their type; any
     * other value is stored as its toString() text (a set as "[a, b]"). Null removes the key.
     */
    public synchronized void saveObject(String userFile, String preferenceFile, String key, Object value) {
        try {
            JSONObject json = readPreferenceFile(userFile, preferenceFile);
            if (json == null) {
                json = new JSONObject();
            }
            json.put(key, toStoredValue(value));
            writePreferenceFile(userFile, preferenceFile, json);
        } catch (Exception e) {
            SynoTorLog.error("failed to save object " + key + " " + e.getMessage());
        }
    }

    /**
     * Stores the map as one JSON object under key. A TimedState entry is stored as its JSON
     * text, which is how PromoStore reads the statuses back.
     */
    public void saveMap(String userFile, String preferenceFile, String key, Map values) {
        try {
            JSONObject json = new JSONObject();
            if (values != null) {
                for (Object entryObj : new ArrayList<Object>(values.entrySet())) {
                    Map.Entry entry = (Map.Entry) entryObj;
                    Object value = entry.getValue();
                    if (value instanceof TimedState) {
                        value = ((TimedState) value).toJson().toString();
                    }
                    json.put(String.valueOf(entry.getKey()), toStoredValue(value));
                }
            }
            saveObject(userFile, preferenceFile, key, json);
        } catch (Exception e) {
            SynoTorLog.error("failed to save map " + key + " " + e.getMessage());
        }
    }

    public final Object toStoredValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        return value.toString();
    }

    // ── Cached campaigns ───────────────────────────────────────────────────

    /**
     * Saves a fetched campaign with its revision and context id; the content is kept encrypted.
     * An existing row of the same promotion id is replaced in place. If the write fails the
     * content is kept in memory.
     */
    public synchronized void saveString(String promotionId, String revisionId, String contextId, String content) {
        WMDatabase db = getDatabase();
        if (db == null) {
            memoryCache.put(promotionId, content);
            return;
        }
        try {
            PromotionDao dao = db.promotionDao();
            String encrypted = cipher.encryptString(content);
            if (encrypted == null) {
                memoryCache.put(promotionId, content);
                return;
            }
            PromotionContent row = new PromotionContent(promotionId, revisionId, contextId, encrypted);
            List<PromotionContent> existing = dao.getByPromotionId(promotionId);
            if (existing != null && !existing.isEmpty()) {
                row.index = existing.get(0).index;
                dao.update(row);
            } else {
                dao.insert(row);
            }
            memoryCache.remove(promotionId);
        } catch (Exception e) {
            SynoTorLog.error("failed to save promotion " + promotionId + " " + e.getMessage());
            memoryCache.put(promotionId, content);
        }
    }

    /**
     * Records the context id of a campaign. A campaign with no row yet gets one with no revision
     * and no content, so the next fetch loads it again.
     */
    public synchronized void saveId(String promotionId, String contextId) {
        WMDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            PromotionDao dao = db.promotionDao();
            List<PromotionContent> existing = dao.getByPromotionId(promotionId);
            if (existing != null && !existing.isEmpty()) {
                PromotionContent row = existing.get(0);
                row.title = contextId == null ? "" : contextId;
                dao.update(row);
            } else {
                dao.insert(new PromotionContent(promotionId, null, contextId, null));
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to save promotion id " + promotionId + " " + e.getMessage());
        }
    }

    /**
     * Drops the cached campaigns whose ids are not in the given set.
     */
    public synchronized void keepPromotions(Collection<String> promotionIds) {
        WMDatabase db = getDatabase();
        if (db == null || promotionIds == null) {
            return;
        }
        try {
            db.promotionDao().deleteNotIn(new ArrayList<String>(promotionIds));
        } catch (Exception e) {
            SynoTorLog.error("failed to delete old promotions " + e.getMessage());
        }
    }

    // ── Translations ───────────────────────────────────────────────────────

    /**
     * Replaces all stored translations with the response, shaped
     * {contextId: {key: text}}. Texts are kept encrypted.
     */
    public synchronized void savePromoData(JSONObject translations) {
        WMDatabase db = getDatabase();
        if (db == null || translations == null) {
            return;
        }
        try {
            TranslationDao dao = db.promoMapDao();
            dao.deleteAll();
            Iterator<String> contextIds = translations.keys();
            while (contextIds.hasNext()) {
                String contextId = contextIds.next();
                JSONObject texts = translations.optJSONObject(contextId);
                if (texts == null) {
                    continue;
                }
                Iterator<String> keys = texts.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        dao.insert(new ImpressionRow(contextId, key, cipher.encryptString(texts.optString(key))));
                    } catch (Exception e) {
                        SynoTorLog.error("failed to save translation " + key + " " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to save translations " + e.getMessage());
        }
    }

    public void saveJson(JSONObject translations) {
        savePromoData(translations);
    }

    // ── Shared preferences ─────────────────────────────────────────────────

    public String getValue(String storageName, String key) {
        return getPreference(storageName, key);
    }

    public String getData(String storageName, String key) {
        return getPreference(storageName, key);
    }

    public void persist(String storageName, String key, String value) {
        putPreference(storageName, key, value);
    }

    public void remove(String storageName, String key) {
        removePreference(storageName, key);
    }

    /**
     * Writes into the app key's default preferences file.
     */
    public void updatePreference(String key, String value) {
        putPreference(PromoStore.getInstance().prefsName, key, value);
    }

    /**
     * The real user id ("userId", else the generated "uuid", else "deviceId"), leaving out any
     * simulated device id. Null when nothing is stored.
     */
    public String getUserId() {
        SharedPreferences sp = PreferenceStore.sharedPrefs;
        if (sp == null) {
            return null;
        }
        if (sp.contains("userId")) {
            return readPreference(sp, "userId");
        }
        if (sp.contains("uuid")) {
            return readPreference(sp, "uuid");
        }
        return sp.contains("deviceId") ? readPreference(sp, "deviceId") : null;
    }
}
