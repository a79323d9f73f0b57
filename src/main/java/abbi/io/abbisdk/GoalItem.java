/*
 * Holds one segmentation goal; the JSON constructor reads the name from goal_id, while
 * SegmentationCallback fills every field directly and sets enabled itself.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class GoalItem {
    public String id;
    public String name;
    public String type;
    public long modificationTs;
    public boolean enabled = false;

    public GoalItem() {

    }

    public GoalItem(JSONObject serverObject) {
        name = serverObject.optString("goal_id");
        id = serverObject.optString("id");
        modificationTs = serverObject.optLong("modification_ts", 0);
    }
}
