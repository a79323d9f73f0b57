/*
 * Keeps a user's public attributes in memory, saves each new one, and holds the ones not yet sent
 * so they can be attached once to an outgoing JSON payload. The constructor loads saved attributes
 * from the main preferences file into the attributes map, but only when it runs off the main
 * thread. addAttributes writes into both attributes and pendingAttributes and saves each key.
 * attachPendingAttributes drains pendingAttributes into a copy of a payload. getAttribute checks
 * global storage, then dotted preference keys, then the in-memory map, then a default preferences
 * name.
 */
package abbi.io.abbisdk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import abbi.io.abbisdk.api.WMContentProvider;

import org.json.JSONObject;

public class UserAttributes {

    /**
     * Every attribute known in this process, loaded at construction and extended by addAttributes;
     * a later value for a key overwrites the earlier one.
     */
    public final Map<String, Object> attributes = new HashMap<>();
    /**
     * Attributes added since the last successful attachPendingAttributes call; they accumulate
     * across addAttributes calls until drained.
     */
    public final Map<String, Object> pendingAttributes = new HashMap<>();
    public final Map<String, Object> allAttributes = new HashMap<>();
    /** The public attributes map under the name some callers use. */
    public final Map<String, Object> values = attributes;

    public UserAttributes() {
        PromoStore store = PromoStore.getInstance();
        Map<String, Object> storedAttributes = null;

        // Loading runs only off the main thread; on the main thread nothing is read, the
        // attributes map starts empty and an error is logged.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SynoTorLog.error("Tried to get data from db on main thread");
        } else {
            StorageHelper database = store.database;
            String prefsName = store.mainPrefsName;
            try {
                Map<String, Object> loaded = new HashMap<>();
                JSONObject json = database.readPreferenceFile(prefsName, "SP_PUBLIC_ATTRIBUTE");
                // storedAttributes stays null when the file yields no JSON or any step throws, so
                // a partly read file adds nothing and no listing is logged.
                if (json != null) {
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        loaded.put(key, json.opt(key));
                    }
                    storedAttributes = loaded;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }

        if (storedAttributes != null) {
            StringBuilder prefsAsString = new StringBuilder("List of public user attributes:\n");
            for (String key : storedAttributes.keySet()) {
                prefsAsString.append("Key: " + key + " ; Value: " + storedAttributes.get(key) + "\n");
                // Each stored pair is copied into attributes only, not into pendingAttributes, so
                // values loaded from disk are not sent again by attachPendingAttributes.
                attributes.put(key, storedAttributes.get(key));
            }

            SynoTorLog.info(prefsAsString.toString());
        }
    }

    /**
     * Lookup order: global storage when enabled, then a "prefs.field" key, then in-memory
     * attributes, then the "com.synotor.sp" preferences. A key is split at its first dot, so
     * "a.b.c" reads field "b.c" from prefs "a", and dotted keys never reach the in-memory map.
     */
    public Object getAttribute(String key) {
        // Global storage is consulted only when remote config exists with the flag set and an
        // activity is current; a missing row, a missing "value" column or any exception falls
        // through to the local lookups below.
        if (AppInspector.getInstance().remoteConfig != null && AppInspector.getInstance().remoteConfig.globalStorageEnabled) {
            Context context = AppInspector.getInstance().findCurrentActivity();
            if (context != null) {
                try {
                    Uri uri = WMContentProvider.CONTENT_URI;
                    if (uri != null) {
                        ContentResolver contentResolver = context.getContentResolver();
                        // The key is passed as the selection argument; only the "value" column of
                        // the first row is read.
                        Cursor cursor = contentResolver.query(uri,
                                null, key,
                                null,
                                null);
                        try {
                        if (cursor != null && cursor.moveToFirst()) {
                            String value;
                            int valueIndex = cursor.getColumnIndex("value");
                            if (valueIndex >= 0) {
                                value = cursor.getString(valueIndex);
                                return value;
                            }
                        }
                        } finally {
                            // Runs on the early return too, so the cursor is closed whether or not
                            // a value was found.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error("failed to get data from global storage " + e.getMessage());
                }
            }
        }

        try {
            int splitIndex = key.indexOf(".");
            if (!TextUtils.isEmpty(key) && splitIndex != -1) {
                String prefsName = key.substring(0, splitIndex);
                String fieldKey = key.substring(splitIndex + 1);
                // If getPrefValue throws, the catch logs it and the lookup goes on to the
                // in-memory map and the default preferences.
                return PromoStore.getInstance().getPrefValue(prefsName, fieldKey);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to handle with user's attribute " + e.getMessage());
        }

        // For an undotted key, a key present in the map returns its value even when that value is
        // null; otherwise the default preferences are read.
        return attributes.containsKey(key) ? attributes.get(key) : PromoStore.getInstance().getPrefValue("com.synotor.sp", key);
    }

    /**
     * Returns null when nothing is pending or copying fails; otherwise returns a copy of dataObj,
     * made through its string form so the caller's object is unchanged, with the pending map under
     * "__attributes__" and "type" set to "users".
     */
    public JSONObject attachPendingAttributes(JSONObject dataObj){
        JSONObject result = null;

        try {
            if (!pendingAttributes.isEmpty()) {
                result = new JSONObject(dataObj.toString());
                result.put("__attributes__", new JSONObject(pendingAttributes));
                // Cleared only after the attributes were written into the copy, so an earlier
                // failure, including a null dataObj, keeps them for the next call.
                pendingAttributes.clear();
                result.put("type", "users");
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to add to JSON " + e.getMessage());
        }

        return result;
    }

    public void addAttributes(Map<String, Object> newAttributes) {
        // Adds to both maps first, then saves the entries one key at a time under the same
        // "SP_PUBLIC_ATTRIBUTE" name the constructor reads from.
        attributes.putAll(newAttributes);
        pendingAttributes.putAll(newAttributes);
        for (String key:newAttributes.keySet()) {
            PromoStore.getInstance().saveObjectToDb("SP_PUBLIC_ATTRIBUTE", key, newAttributes.get(key));
        }
    }
}
