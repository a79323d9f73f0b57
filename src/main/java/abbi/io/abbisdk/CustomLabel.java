/*
 * Holds one campaign label, whose id is its JSON key; a null label object leaves name and color
 * null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class CustomLabel {
    public String id;
    public String color;
    public String name;

    public CustomLabel(String key, JSONObject labels) {
        this.id = key;
        if (labels != null) {
            this.name = labels.optString("name");
            this.color = labels.optString("color");
        }
    }
}
