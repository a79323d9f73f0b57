/*
 * Static settings and keys shared across the process, plus a Base64 credential string that is
 * built from the app and user keys on first request and then reused until encodedCredentials is
 * set back to null.
 */
package abbi.io.abbisdk;

import android.util.Base64;

public class AuthCache {

    static public String appKey = "-1";
    static public String userKey = "-1";
    static public long sessionTimeout = 1800L;
    static public boolean enabled = true;
    static public boolean debugEnabled;
    static public boolean initialized = false;
    static public ABBI.WMCampaignInfoListener campaignInfoListener;/*Handle only one WMCampaignInfoListener*/
    static public WMListeners.WMAnalyticsListener analyticsListener;/*Handle only one WMAnalyticsListener*/
    public static String encodedCredentials;

    /**
     * Joins appKey and userKey with a semicolon, encodes the UTF-8 bytes as Base64 without line
     * breaks (for example "a;b" gives "YTti"), and on failure logs the error and returns null.
     */
    public static String getEncodedCredentials() {
        if(encodedCredentials == null) {
            try {
                String credentials = appKey + ";" + userKey;
                encodedCredentials = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch(Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
        return encodedCredentials;
    }
}
