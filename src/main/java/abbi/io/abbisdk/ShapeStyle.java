package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * The "shape" entry of a view style, used by rating stars: its "type" and its colour ("color"),
 * held in value.
 */
public class ShapeStyle {
    public String type;
    public Object value;

    public ShapeStyle(JSONObject json) {
        type = json.optString("type", null);
        value = json.optString("color", null);
    }
}
