/*
 * Reads and writes string values in the app's SharedPreferences, encrypting them with a
 * KeyStoreCipher on write and decrypting them on read whenever AuthCache.initialized is true at
 * that moment. Named stores are opened through ApplicationHolder's application, and most calls do
 * nothing or return null when it is absent. The device id comes from a simulated id in the
 * per-app-key default store, then stored userId, then uuid, and only then is generated;
 * getOrCreateDeviceId needs the static sharedPrefs set first.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;

public class PreferenceStore {
    /**
     * Shared by every instance; getOrCreateDeviceId reads it only when it is non-null.
     */
    public static SharedPreferences sharedPrefs;
    /**
     * Last id resolved by getOrCreateDeviceId; it stays null while sharedPrefs is unset.
     */
    public String deviceId;
    public final KeyStoreCipher cipher;

    /**
     * Builds the cipher from whatever activity AppInspector reports as current.
     */
    public PreferenceStore() {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        cipher = new KeyStoreCipher(activity);
    }

    public PreferenceStore(Context context) {
        cipher = new KeyStoreCipher(context);
    }

    public final void copyLegacyPreferences(String oldSharedPreferences, String sharedPreferences) {
        try {
            // Copies only when both store names are non-empty; failures are logged, not thrown.
            if (!TextUtils.isEmpty(oldSharedPreferences) && !TextUtils.isEmpty(sharedPreferences)) {
                copyPreferences(oldSharedPreferences, sharedPreferences);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to copy old shared preferences " + e.getMessage());
        }
    }

    public String getOrCreateDeviceId() {
        if (sharedPrefs != null) {
            // A simulated id takes priority over any stored one.
            if (!TextUtils.isEmpty(getDefaultPreference("POWER_MODE_SIMULATE_DEVICE_ID"))) {
                deviceId = getDefaultPreference("POWER_MODE_SIMULATE_DEVICE_ID");
            } else if (sharedPrefs.contains("userId")) {
                deviceId = readPreference(sharedPrefs, "userId");
            } else if (sharedPrefs.contains("uuid")) {
                deviceId = readPreference(sharedPrefs, "uuid");
            } else {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                String defaultUserPrefix = "default_";
                // A new id is default_ followed by a 36-character random UUID. It is written under
                // both uuid and deviceId but not userId, so later calls find it through uuid.
                deviceId = new StringBuilder(defaultUserPrefix).append(UUID.randomUUID().toString()).toString();
                putEncryptedString(editor, "uuid", deviceId);

                putEncryptedString(editor, "deviceId", deviceId);
                // apply updates memory at once and writes to disk in the background.
                editor.apply();
            }
        }
        return deviceId;
    }

    public String getStoredUserId() {
        // Uses the same lookup order as getOrCreateDeviceId, but against the fixed
        // io.abbi.abbisdk.default store, and never creates an id; it returns null when nothing is
        // found.
        Application application = ApplicationHolder.getApplication();
        if (application != null) {
            PromoStore promoStore = PromoStore.instance;
            SharedPreferences defaultSp = application.getSharedPreferences("io.abbi.abbisdk.default", Context.MODE_PRIVATE);
            if (defaultSp != null) {
                if (!TextUtils.isEmpty(getDefaultPreference("POWER_MODE_SIMULATE_DEVICE_ID"))) {
                    return getDefaultPreference("POWER_MODE_SIMULATE_DEVICE_ID");
                }
                if (defaultSp.contains("userId")) {
                    return readPreference(defaultSp, "userId");
                } else if (defaultSp.contains("uuid")) {
                    return readPreference(defaultSp, "uuid");
                }
            }
        }
        return null;
    }

    public final String getDefaultPreference(String preference) {
        PromoStore promoStore = PromoStore.instance;
        // The store name carries the formatted app key, so each app key has its own default store.
        return getPreference("io.abbi.abbisdk.default__wm__" + KeyFormatter.format(AuthCache.appKey), preference);
    }

    public String getString(String preference) {
        return getDefaultPreference(preference);
    }

    public String getPreference(String storageName, String preference) {
        Application application = ApplicationHolder.getApplication();
        SharedPreferences sp = null;
        if (application != null) {
            sp = application.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        }
        // Returns null when there is no application or the key is missing.
        return sp != null ? readPreference(sp, preference) : null;
    }

    public void putPreference(String storageName, String preference, String value) {
        Application application = ApplicationHolder.getApplication();
        if (application != null) {
            SharedPreferences sp = application.getSharedPreferences(storageName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            putEncryptedString(editor, preference, value);
            editor.apply();
        }
    }

    public final void putEncryptedString(SharedPreferences.Editor editor, String key, String value) {
        try {
            String enc = value;
            // Before AuthCache is initialized values are stored as given; after that they are
            // encrypted.
            if (AuthCache.initialized) {
                enc = cipher.encryptString(value);
            }
            // A null result, from encryption or from a null value, leaves the key unwritten.
            if (enc != null) {
                editor.putString(key, enc);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    public final String readPreference(SharedPreferences sp, String key) {
        String val = sp.getString(key, null);
        try {
            if (AuthCache.initialized && val != null) {
                // If decryption throws, the error is logged and the raw stored string is returned.
                val = cipher.decryptString(val);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return val;
    }

    public void copyPreferences(String oldSharedPreferences, String sharedPreferences) {
        try {
            Application application = ApplicationHolder.getApplication();
            if (application != null) {
                SharedPreferences sharedPreferencesDb = application.getSharedPreferences(oldSharedPreferences, Context.MODE_PRIVATE);
                // An empty old store is skipped.
                if (sharedPreferencesDb != null && !sharedPreferencesDb.getAll().isEmpty()) {
                    SharedPreferences newSharedPreferences = application.getSharedPreferences(sharedPreferences, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = newSharedPreferences.edit();

                    for (Map.Entry<String, ?> entry : sharedPreferencesDb.getAll().entrySet()) {
                        Object value = entry.getValue();
                        String key = entry.getKey();

                        // Only String entries are copied, as stored and without re-encrypting.
                        // Other types are dropped, the same keys in the target are overwritten,
                        // and the old store is kept.
                        if (value instanceof String) {
                            editor.putString(key, (String) value);
                        }
                    }
                    editor.apply();
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to copySharedPreferences " + e.getMessage());
        }
    }

    public void clearPreferences(String storageName) {
        try {
            Application application = ApplicationHolder.getApplication();
            if (application != null) {
                SharedPreferences sp = application.getSharedPreferences(storageName, Context.MODE_PRIVATE);
                if (sp != null) {
                    SharedPreferences.Editor ed = sp.edit();
                    ed.clear();
                    ed.apply();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the store is left as it was.
            SynoTorLog.error("failed to clear SP " + e.getMessage());
        }
    }

    public void removePreference(String storageName, String preference) {
        try {
            Application application = ApplicationHolder.getApplication();
            if (application != null) {
                SharedPreferences sp = application.getSharedPreferences(storageName, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.remove(preference);
                edit.apply();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
