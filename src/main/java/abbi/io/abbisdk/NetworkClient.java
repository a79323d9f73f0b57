package abbi.io.abbisdk;

import android.text.TextUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 * Client used to perform the API calls of the SDK
 */
public class NetworkClient {
    /**
     * Only "STAGING" and "QA" change the URLs in setEnvironment. Any other value is stored here
     * and the current URLs stay as they are.
     */
    public static String environment = "PRODUCTION";

    /**
     * These base URLs are static and shared by every instance. Both updateServers and
     * setEnvironment overwrite them in place.
     */
    public static String statsUrl = "https://stats.vendor.example/api/";
    public static String apiUrl = "https://rtapi.vendor.example/api/";
    public static String appUrl = "https://dtapi.vendor.example/api/";
    public static String assetsUrl = "https://assets.vendor.example/sdk/";
    public static String sdkUrl = "https://assets.vendor.example/sdk/";

    public static String currentApiUrl;
    public static String overrideApiUrl;
    public static String defaultKey;
    public static String sdkKey;

    /**
     * Append request url with params for device ID and OS ID
     *
     * @param url request url
     */
    public String appendDeviceIds(String url) {
        try {
            // The url must not already contain a query string, because "?" is always added. If
            // this throws, the url is returned unchanged.
            url = url + "?did=" + UserData.getInstance().deviceModel + "&osid=" + UserData.getInstance().osVersion;
        } catch (Exception e) {
            SynoTorLog.error("failed to add data " + e);
        }
        return url;
    }

    public static void updateServers(JSONObject servers) {
        String stats = servers.optString("stats_server");
        if (!TextUtils.isEmpty(stats)) {
            statsUrl = "https://" + stats + "/api/";
        }

        String api = servers.optString("api_server");
        if (!TextUtils.isEmpty(api)) {
            apiUrl = "https://" + api + "/api/";
        }

        String app = servers.optString("app_server");
        if (!TextUtils.isEmpty(app)) {
            appUrl = "https://" + app + "/api/";
        }

        String assets = servers.optString("assets");
        if (!TextUtils.isEmpty(assets)) {
            // One "assets" host sets both assetsUrl and sdkUrl.
            assetsUrl = "https://" + assets + "/sdk/";
            sdkUrl = "https://" + assets + "/sdk/";
        }
    }

    public static void setEnvironment(String env) {
        environment = env;

        if (env.equals("STAGING") || env.equals("QA")) {
            statsUrl = "https://ENV-stats.vendor.example/api/".replace("ENV", env.toLowerCase());
            apiUrl = "https://ENV-rtapi.vendor.example/api/".replace("ENV", env.toLowerCase());
            appUrl = "https://ENV-dtapi.vendor.example/api/".replace("ENV", env.toLowerCase());
            assetsUrl = "https://ENV-assets.vendor.example/sdk/".replace("ENV", env.toLowerCase());
            sdkUrl = "https://ENV-assets.vendor.example/sdk/".replace("ENV", env.toLowerCase());
        }
    }

    /**
     * Send Http POST call using the default key
     *
     * @param postData request post body
     * @param uri request url
     * @param callback callback to send the response back to
     */
    public void post(Object postData, String uri, ResponseCallback callback) {
        // Always uses defaultKey with rawData set to false.
        postRequest(postData, uri, defaultKey, false, callback);
    }

    /**
     * Send Http POST call
     *
     * @param postData request post body
     * @param uri request url
     * @param apiKey key passed to the request
     * @param rawData flag passed to the request
     * @param callback callback to send the response back to
     */
    public void postRequest(Object postData, String uri, String apiKey, boolean rawData, ResponseCallback callback) {
        try {
            // A malformed uri throws here. The error is only logged, and the callback is never
            // called.
            URL url = new URL(uri);
            TaskExecutors.executeParallelTask(new HttpRequestTask(url, apiKey, postData, 2, rawData, sdkKey, new PostResponseCallback(callback)));
        } catch (Exception e) {
            SynoTorLog.logException(e);
            SynoTorLog.errorStage(2, "==ERR Failed do post http" + e);
        }
    }

    /**
     * Send Http POST call as JSON `postData` to `uri`
     *
     * @param postData request post body
     * @param uri request url
     * @param callback callback to respond back to
     */
    public void postJson(JSONObject postData, String uri, ResponseCallback callback) {
        try {
            URL url = new URL(uri);
            TaskExecutors.executeParallelTask(new HttpRequestTask(url, currentApiUrl, postData, 3, false, sdkKey, new JsonPostResponseCallback(callback)));
        } catch (Exception e) {
            SynoTorLog.logException(e);
            SynoTorLog.errorStage(2, "==ERR Failed do post http" + e);
        }
    }

    /**
     * Send Http GET call
     *
     * @param getData get data
     * @param uri request url
     * @param forDataCollection flag passed to the request
     * @param callback callback to send the response back to
     */
    public void get(JSONObject getData, String uri, boolean forDataCollection, ResponseCallback callback) {
        try {
            URL url = new URL(uri);
            TaskExecutors.executeParallelTask(new HttpRequestTask(url, currentApiUrl, getData, 1, forDataCollection, sdkKey, new GetResponseCallback(callback)));
        } catch (Exception e) {
            SynoTorLog.logException(e);
            SynoTorLog.errorStage(2, "==ERR Failed do get http" + e);
        }
    }

    public String getActiveApiUrl() {
        // A non-null override always wins over apiUrl.
        return overrideApiUrl == null ? apiUrl : overrideApiUrl;
    }
}
