/*
 * Parses a group element whose children sit in a JSON object under "widgets". Each child is built
 * with GeneralUtils.createItem and kept in a list, and toJson writes the group back out.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GroupWidget extends ElementData {

    public String groupType;
    public List<ElementData> widgets;

    public GroupWidget(JSONObject json, String eventId) {
        super(json, eventId);

        groupType = json.optString("groupType");
        JSONObject obj = json.optJSONObject("widgets");
        // widgets stays null when the key is missing or the object is empty; a child that fails to
        // parse is logged and skipped.
        if (obj != null && obj.length() != 0) {
            widgets = new ArrayList<>();
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> ki = obj.keys();
            while ( ki.hasNext() ) {
                String key = ki.next();
                if (key != null) {
                    keys.add(key);
                }
            }
            // Key order in a JSONObject is not fixed, so the keys are sorted with
            // NumericStringComparator before the children are built.
            Collections.sort(keys, new NumericStringComparator());

            for (String key : keys) {
                try {
                    JSONObject widgetObj = obj.getJSONObject(key);
                    widgets.add(GeneralUtils.createItem(widgetObj, eventId));
                } catch (Exception e) {
                    SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("Can't add widget object from JSON - ")));
                }

            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            if (widgets != null) {
                JSONObject widgetsObj = new JSONObject();
                // Children are written under the keys "0", "1" and so on in list order, so the
                // input keys are not kept.
                for (int i = 0; i < widgets.size(); i++) {
                    widgetsObj.put(String.valueOf(i), widgets.get(i).toJson());
                }
                obj.put("widgets", widgetsObj);
            }
            obj.put("groupType", groupType);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return obj;
    }
}
