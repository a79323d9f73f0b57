/*
 * Holds a version and URL read from JSON, and fetches a URL's body off the main thread with a
 * nested AsyncTask. doInBackground opens an HTTP connection and reads the body line by line into
 * one string. It returns null on a non-200 status or any exception. onPostExecute then runs on the
 * UI thread and writes the owner's url, version and the fetched body into the SharedPreferences
 * that prefsRef points at, if that object is still reachable.
 */
package abbi.io.abbisdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class RemoteConfig {

    public final int version;
    public final String url;
    /**
     * Starts empty, so nothing is saved until a caller puts a SharedPreferences here; being weak,
     * the reference lets that object be collected in the meantime.
     */
    public WeakReference<SharedPreferences> prefsRef = new WeakReference<>(null);
    
    public RemoteConfig(JSONObject json) {
        // optInt falls back to -532 when "version" is missing or not numeric, and optString gives
        // "" when "url" is missing.
        this.version = json.optInt("version", -532);
        this.url = json.optString("url");
    }

    public static class ConfigFetchTask extends AsyncTask<Void, Void, String> {
        public final RemoteConfig owner;
        public final String url;
        

        public ConfigFetchTask(RemoteConfig owner, String url) {
            this.url = url;
            this.owner = owner;
        }

        @Override
        public String doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            BufferedReader reader = null;
            StringBuilder content = new StringBuilder();
            try {
                // With a null url no request is made and the empty builder is returned as "", not
                // null.
                if (url != null) {
                    URL targetUrl = new URL(url);

                    urlConnection = (HttpURLConnection) targetUrl.openConnection();
                    // Only an HTTP 200 body is read. Any other status yields null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));

                        String line;
                        // readLine strips line terminators, so a multi-line body is joined without
                        // newlines.
                        while ((line = reader.readLine()) != null) {
                            content.append(line);
                        }
                        
                        in.close();
                    } else {
                        SynoTorLog.error("Failed to request data. status: %d", urlConnection.getResponseCode());
                        return null;
                    }
                }
            } catch (Exception e) {
                // On failure null is returned.
                SynoTorLog.error("Failed to request data. error: %s", e.getMessage());
                return null;
            } finally {
                // Runs whether the read succeeded or threw; the connection is disconnected and
                // close errors are swallowed.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored) {
                }
            }

            return content.toString();
        }
        
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // result is null when the fetch failed; the stored config is kept then.
            if (result == null) {
                return;
            }
            // An empty body is only logged and is still stored below like any other result.
            if (result.isEmpty() && url != null) {
                SynoTorLog.error("Url '%s' returned empty.", url);
            }

            SynoTorLog.debug("sendPurchaseEvent Success: %s", result);
        
            if (owner.prefsRef.get() != null) {
                SharedPreferences.Editor editor = owner.prefsRef.get().edit();
                // Saves the owner's url and version beside the body; the task's own url field is
                // not stored.
                editor.putString("url", owner.url);
                editor.putInt("version", owner.version);
                editor.putString("content", result);
                editor.apply();
            }
        }
     }
}
