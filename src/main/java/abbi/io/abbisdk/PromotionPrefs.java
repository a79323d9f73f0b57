/*
 * Keeps per-name SharedPreferences files in step with a JSON object of remote configs. A manager
 * prefs file records, for each name, the version last sent for fetching. syncPromotionPrefs starts
 * a background ConfigFetchTask for each name whose version differs or whose stored "content" is
 * missing. readPromotionContent returns the "content" string of one name's file, or null when it
 * is absent.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PromotionPrefs {

    public static void syncPromotionPrefs(Context context, JSONObject content) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("SynoTorSDK_Manager", 0);
            SharedPreferences.Editor editor = prefs.edit();
            Map<String, ?> managerMap = prefs.getAll();

            if (content != null) {

                Iterator<String> iterator = content.keys();

                while(iterator.hasNext()) {
                    String name = iterator.next();

                    // Versions are stored with putInt, so the stored value is read back as an
                    // Integer; a name seen for the first time gives null and is always fetched.
                    Integer currentVersion = (Integer) managerMap.get(name);

                    RemoteConfig newConfig = new RemoteConfig(content.getJSONObject(name));

                    // For example, a stored version 3 and an incoming version 3 skip the fetch
                    // only if "content" is present; if content is missing, the config is fetched
                    // again.
                    if (currentVersion != null && currentVersion == newConfig.version && context.getSharedPreferences("SynoTorSDK_" + name, 0).getString("content", null) != null) {
                        continue;
                    }

                    SharedPreferences prefsInstance = context.getSharedPreferences("SynoTorSDK_" + name, 0);

                    // The config holds its prefs only through a weak reference.
                    newConfig.prefsRef = new WeakReference<>(prefsInstance);

                    RemoteConfig.ConfigFetchTask task = new RemoteConfig.ConfigFetchTask(newConfig, newConfig.url);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // The version is recorded when the fetch is started, not when it completes.
                    editor.putInt(name, newConfig.version);

                }
            }

            editor.apply();
        }

        catch (Exception e) {
            // Any exception, such as a malformed JSON entry, skips the remaining names and the
            // apply call, so none of the versions from this pass are saved.
            SynoTorLog.error(e.getMessage());
        }
    }

    public static String readPromotionContent(Context context, String id) {
        SharedPreferences prefsInstance = context.getSharedPreferences("SynoTorSDK_" + id, 0);

        return prefsInstance.getString("content", null);
    }
}
