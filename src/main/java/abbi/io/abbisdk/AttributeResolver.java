package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Resolves the attribute references of rule-based goals to their current text values:
 * "ABBI(name)" reads the SDK's own user data (the fields sent with every request, such as
 * session_id or locale), "APP_PUBLIC(name)" a public user attribute, and "APP(name)" a private
 * one (falling back to the public attributes and stored preferences). The name may also follow
 * the prefix after '.', '_' or ':'. An unknown or missing value gives "".
 */
public final class AttributeResolver {

    public static String resolveAbbiValue(String reference) {
        try {
            JSONObject userData = UserData.getInstance().toJson();
            String name = referenceName(reference, "ABBI");
            if (userData != null && name.length() > 0 && !userData.isNull(name)) {
                return userData.optString(name);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to resolve " + reference + " " + e.getMessage());
        }
        return "";
    }

    public static String resolveAppPublicValue(String reference) {
        try {
            String name = referenceName(reference, "APP_PUBLIC");
            if (name.length() > 0) {
                return textOf(UserData.getInstance().userAttributes.getAttribute(name));
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to resolve " + reference + " " + e.getMessage());
        }
        return "";
    }

    public static String resolveAppValue(String reference) {
        try {
            String name = referenceName(reference, "APP");
            if (name.length() > 0) {
                UserAttributes attributes = UserData.getInstance().userAttributes;
                Object value = attributes.allAttributes.get(name);
                return textOf(value != null ? value : attributes.getAttribute(name));
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to resolve " + reference + " " + e.getMessage());
        }
        return "";
    }

    /**
     * "APP(color)", "APP.color", "APP_color" and "APP:color" all give "color".
     */
    public static String referenceName(String reference, String prefix) {
        if (reference == null) {
            return "";
        }
        String rest = reference.trim();
        if (rest.startsWith(prefix)) {
            rest = rest.substring(prefix.length());
        }
        int open = rest.indexOf('(');
        int close = rest.lastIndexOf(')');
        if (open == 0 && close > open) {
            return rest.substring(open + 1, close).trim();
        }
        while (rest.length() > 0 && ".:_".indexOf(rest.charAt(0)) >= 0) {
            rest = rest.substring(1);
        }
        return rest.trim();
    }

    public static String textOf(Object value) {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }
}
