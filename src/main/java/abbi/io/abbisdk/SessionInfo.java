/*
 * Holds a session parsed from JSON: token, account id, SDK URLs and user roles, plus role checks
 * for editing and full access. loadFromJson also copies the token into NetworkClient.sdkKey and
 * stores the whole JSON in SecureDataStore under POWER_MODE_TOKEN. getStoredSession reads that
 * entry back and clearSession deletes it.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionInfo {
    public String accountId;
    public String appId;
    public String appUrl;
    public String captureUrl;
    public String integrationUrl;
    public boolean loggedIn = false;
    public ArrayList<UserRole> roles = new ArrayList<>();
    public String sessionId;
    public String token;
    public String userName;

    public enum UserRole {
        ADMIN,
        PUBLISHER,
        CONTENT_EDITOR,
        UNKNOWN
    }

    public void loadFromJson(JSONObject json) {
        try {
            this.token = json.optString("token");
            NetworkClient.sdkKey = this.token;
            // getJSONObject throws when "user" is absent. The outer catch then skips roles, the
            // SDK URLs and the stored copy, while token and sdkKey are already set.
            this.accountId = json.getJSONObject("user").optString("account_id");
            JSONObject _user = json.getJSONObject("user");
            if (_user != null) {
                JSONArray _roles = _user.optJSONArray("role");
                // Roles are replaced only when a role array is present; otherwise the previous
                // list stays.
                if (_roles != null) {
                    this.roles = parseRoles(_roles);
                }
                JSONObject _sdk = _user.optJSONObject("sdk");
                if (_sdk != null) {
                    this.captureUrl = _sdk.optString("capture_url");
                    this.appId = _sdk.optString("app_id");
                    // appUrl and integrationUrl become null when missing, while captureUrl and
                    // appId become "".
                    this.appUrl = _sdk.optString("app_url", null);
                    this.integrationUrl = _sdk.optString("integration_url", null);
                }
            }
            long loginTime = json.optLong("login_time");
            Long currentTime = System.currentTimeMillis();
            try {
                String _session = json.toString();
                if (!TextUtils.isEmpty(_session)) {
                    SecureDataStore.getInstance().saveSecureString("POWER_MODE_TOKEN", _session);
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getLocalizedMessage());
            }
        } catch (Exception e2) {
            SynoTorLog.error(e2.getLocalizedMessage());
        }
    }

    /**
     * Maps each role string to an enum value. Hash matches are confirmed with equals, and
     * unmatched strings become UNKNOWN, so ["admin", "viewer"] gives [ADMIN, UNKNOWN]. A
     * non-string element throws; it is logged and the roles parsed so far are returned.
     */
    public final ArrayList<UserRole> parseRoles(JSONArray rolesArray) {
        ArrayList<UserRole> roles = new ArrayList<>();
        try {
            for (int i = 0; i < rolesArray.length(); i++) {
                String role = (String) rolesArray.get(i);
                char c = '\uffff';
                int hashCode = role.hashCode();
                if (hashCode != -742177978) {
                    if (hashCode != 92668751) {
                        if (hashCode == 1447404028 && role.equals("publisher")) {
                            c = 1;
                        }
                    } else if (role.equals("admin")) {
                        c = 0;
                    }
                } else if (role.equals("contentEditor")) {
                    c = 2;
                }

                roles.add(c != 0 ? c != 1 ? c != 2 ? UserRole.UNKNOWN : UserRole.CONTENT_EDITOR : UserRole.PUBLISHER : UserRole.ADMIN);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to parse role " + e.getMessage());
        }
        return roles;
    }

    public void clearSession() {
        try {
            SecureDataStore.getInstance().deleteSecureString("POWER_MODE_TOKEN");
        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
        }
    }

    public JSONObject getStoredSession() {
        JSONObject sessionJson = null;
        try {
            return SecureDataStore.getInstance().readSecureJson("POWER_MODE_TOKEN");
        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
            return sessionJson;
        }

    }

    public String getSessionId() {
        if (this.sessionId == null) {
            // The value is cached after the first call. A null result is not cached, so the next
            // call asks AuthCache again.
            this.sessionId = AuthCache.getEncodedCredentials();
        }
        return this.sessionId;
    }

    public boolean canEditContent() {
        // An empty role list grants edit rights; otherwise CONTENT_EDITOR is required.
        return this.roles.size() == 0 || this.roles.contains(UserRole.CONTENT_EDITOR);
    }

    public boolean hasFullAccess() {
        // An empty list also grants full access. Otherwise both CONTENT_EDITOR and PUBLISHER are
        // needed, so ADMIN alone does not qualify.
        return this.roles.size() == 0 || (this.roles.contains(UserRole.CONTENT_EDITOR) && this.roles.contains(UserRole.PUBLISHER));
    }
}
