/*
 * A question model that reads its input settings from a JSON payload, on top of what
 * MandatoryGroupWidget parses, and writes the same keys back in toJson.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class InputQuestion extends MandatoryGroupWidget {

    public String inputType;
    public String placeholder;
    public String ratingType;
    public int minOptions, maxOptions;

    public InputQuestion(JSONObject payload, String type) {
        super(payload, type);
        // Missing keys give "" for strings and 0 for the option counts.
        this.inputType = payload.optString("inputType");
        this.placeholder = payload.optString("placeholder");
        this.minOptions = payload.optInt("minOptions");
        this.maxOptions = payload.optInt("maxOptions");
        this.ratingType = payload.optString("ratingType");
    }

    /**
     * Holds the answer a widget writes back; CheckboxGroupWidget stores its serialized checkbox
     * string here.
     */
    public Object value;

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        // If a put fails, the error is logged and the parent's JSON is returned with any keys
        // added so far.
        try {
            json.put("inputType", inputType);
            json.put("placeholder", placeholder);
            json.put("minOptions", minOptions);
            json.put("maxOptions", maxOptions);
            json.put("ratingType", ratingType);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return json;
    }
}
