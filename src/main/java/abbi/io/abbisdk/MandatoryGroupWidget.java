/*
 * Adds a mandatory flag to a group and copies it onto each InputQuestion child, after the parent
 * constructor has built them.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class MandatoryGroupWidget extends GroupWidget {
    public boolean mandatory;

    public MandatoryGroupWidget(JSONObject jsonObject, String eventId) {
        super(jsonObject, eventId);

        // optBoolean yields false when the key is absent, so a group without it makes its inputs
        // optional.
        mandatory = jsonObject.optBoolean("mandatory");

        // Pass the mandatory value to the inner inputs
        if (widgets != null) {
            for (ElementData e : widgets) {
                if (e instanceof InputQuestion) {
                    ((InputQuestion)e).mandatory = mandatory;
                }
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            obj.put("mandatory", mandatory);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return obj;
    }
}
