package abbi.io.abbisdk;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shallow merge of two JSON objects into a new one.
 */
public final class JsonMerger {

    /**
     * A new object with every key of base, then every key of overlay; a key in both takes the
     * overlay's value. Neither argument is changed (nested values are shared, not copied).
     */
    public static JSONObject merge(JSONObject base, JSONObject overlay) throws JSONException {
        JSONObject merged = new JSONObject();
        Iterator<String> keys = base.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, base.get(key));
        }
        keys = overlay.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, overlay.get(key));
        }
        return merged;
    }
}
