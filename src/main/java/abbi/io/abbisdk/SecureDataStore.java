/*
 * Encrypts and decrypts named string values through a shared KeyStoreCipher and keeps them in one
 * of two PromoStore backends. saveSecureString, readSecureValue, readSecureJson and
 * deleteSecureString use the preferences helper; storeSecureData, readSecureString and
 * readJsonFile use the database under "io.abbi.abbisdk". A value must be read back through the
 * backend it was written to. When the remote config sets disablePromoCaching, the "PROMOTION_DATA"
 * entry is neither written to nor read from the database. Errors are logged, and a failed read
 * returns null.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;

public class SecureDataStore {

    public static SecureDataStore instance;
    public KeyStoreCipher crypto;
    /**
     * The cipher is made only if a context exists at construction; without it every read below
     * returns null and every write passes null as content.
     */
    public SecureDataStore() {
        if (getContext() != null)
            crypto = new KeyStoreCipher(getContext());
    }

    /**
     * Prefers the current activity and falls back to the application context; returns null when
     * neither is available.
     */
    public final Context getContext() {
        Context ctx = AppInspector.getInstance().findCurrentActivity();

        if (ctx == null) {
            Application application = ApplicationHolder.getApplication();

            if (application != null) {
                ctx = application.getApplicationContext();
            }
        }

        return ctx;
    }

    /**
     * Lazily creates the instance; synchronized so that concurrent first calls through this method
     * do not each create one.
     */
    public static synchronized SecureDataStore getInstance(){
        if (instance == null) {
            instance = new SecureDataStore();
        }

        return instance;
    }

    public JSONObject readSecureJson(String filename) {
        try {
            String sjson = readSecureValue(filename);

            if (sjson != null) {
                return new JSONObject(sjson);
            }
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, ABBI$$ExternalSyntheticOutline2.m("getJsonFromFile ")));
        }

        return null;
    }

    /**
     * Reads the database copy through readSecureString and parses it; a null string or a parse
     * error yields null.
     */
    public JSONObject readJsonFile(String filename) {
        try {
            AppDefinition appDefinition = AppInspector.getInstance().remoteConfig;

            if (appDefinition != null && appDefinition.disablePromoCaching && filename.equals("PROMOTION_DATA")) {
                return null;
            } else {
                String sjson = readSecureString(filename);

                if (sjson != null) {
                    return new JSONObject(sjson);
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, ABBI$$ExternalSyntheticOutline2.m("getJsonFromFile ")));
        }

        return null;
    }

    public final String readSecureString(String filename) {
        try {
            PromoStore store = PromoStore.getInstance();
            Object val;

            // database reads are not allowed on the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                SynoTorLog.error("Tried to get data from db on main thread");
                val = null;
            } else {
                val = store.database.readObject(store.context, "io.abbi.abbisdk", filename);
            }

            // On the main thread no read is made, and null is handed to the cipher instead.
            String data = (String) val;

            return crypto != null ? crypto.decryptString(data) : null;
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, TextConcat.build("get secured string ", filename, " ")));
        }

        return null;
    }

    /**
     * Counterpart of saveSecureString: reads the encrypted preference and decrypts it.
     */
    public final String readSecureValue(String filename) {
        try {
            PromoStore store = PromoStore.getInstance();
            String data = store.prefsHelper.getPreference(store.context, filename);

            return crypto != null ? crypto.decryptString(data) : null;
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, TextConcat.build("get secured string ", filename, " ")));
        }

        return null;
    }

    /**
     * Only the preferences entry is removed; database entries written by storeSecureData are not
     * touched.
     */
    public void deleteSecureString(String filename) {
        try {
            PromoStore store = PromoStore.getInstance();
            store.prefsHelper.removePreference(store.context, filename);
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, PrefixMessages.build("delete secured string ", filename)));
        }
    }

    /**
     * Writes to preferences directly on the calling thread, with no main-thread check, unlike
     * storeSecureData.
     */
    public void saveSecureString(String filename, String content) {
        try {
            PromoStore store = PromoStore.getInstance();

            content = crypto != null ? crypto.encryptString(content) : null;

            store.prefsHelper.putPreference(store.context, filename, content);
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, PrefixMessages.build("save secured string ", filename)));
        }
    }

    /**
     * Encryption happens on the calling thread before any hand-off, so PutRunnable receives the
     * encrypted string.
     */
    public void storeSecureData(String filename, String content) {
        try {
            AppDefinition appDefinition = AppInspector.getInstance().remoteConfig;

            if ( appDefinition != null && appDefinition.disablePromoCaching && filename.equals("PROMOTION_DATA")) {
                //don't save promotion_data
            } else {
                PromoStore store = PromoStore.getInstance();

                content = crypto != null ? crypto.encryptString(content) : null;

                // database writes from the main thread are moved to a background task
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    TaskExecutors.executeParallel(new PutRunnable(store, "io.abbi.abbisdk", filename, content));
                } else {
                    store.database.saveObject(store.context, "io.abbi.abbisdk", filename, (Object) content);
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, PrefixMessages.build("save secured string ", filename)));
        }
    }
}
