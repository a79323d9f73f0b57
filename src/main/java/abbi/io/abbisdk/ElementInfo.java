/*
 * Describes a captured screen element by id, name, timestamp, capture task and ignore rules. It
 * can be built empty, from a task and rules, as a copy of another element, or from server JSON.
 * toJson writes back the id, name, data and fe_flags layout that the JSON constructor reads.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class ElementInfo {

    public ElementInfo() {
    }

    public ElementInfo(ElementInfo element){
        this.captureTask = new CaptureTask(element.captureTask);
        this.name = element.name;
        this.id = element.id;
        this.ignoreRules = element.ignoreRules != null ? new ScreenIgnoreRules(element.ignoreRules) : null;
    }

    public ElementInfo(CaptureTask task, ScreenIgnoreRules rules) {
        this.captureTask = task;
        this.ignoreRules = rules;
    }

    public ElementInfo(JSONObject measurements) {
        try {
            String measurements3 = measurements.optString("data");
            JSONObject rules = measurements.optJSONObject("fe_flags");

            this.name = measurements.optString("name");
            this.id = measurements.optString("id");
            this.modificationTs = measurements.optLong("modification_ts", 0);

            // data holds the task as a JSON string, not an object; when the key is missing
            // optString gives an empty string, which leaves the task null.
            this.captureTask = measurements3 != null && !TextUtils.isEmpty(measurements3) ?
                    new CaptureTask(new JSONObject(measurements3)) : null;

            this.ignoreRules = rules != null ? new ScreenIgnoreRules(rules) : null;

            // Applies the ignore rules' web flags to the element's descriptor
            if (this.captureTask != null && this.ignoreRules != null && this.ignoreRules.web != null
                    && this.captureTask.descriptor != null) {
                this.captureTask.descriptor.updateOptions(this.ignoreRules.web);
            }
        } catch (Exception e) {
            // A data string that is not valid JSON throws, keeping name, id and timestamp but
            // leaving the task and rules null.
            SynoTorLog.error(e.getMessage());
        }
    }

    public CaptureTask captureTask;
    public ScreenIgnoreRules ignoreRules;
    public String name;
    public String id;
    public long modificationTs;

    public JSONObject toJson() {
        JSONObject response = new JSONObject();

        try {
            response.put("id", id);
            response.put("name", name);
            if (captureTask != null) {
                captureTask.toJson();
                // Written as a string so the output matches what the JSON constructor parses back.
                response.put("data", captureTask.toJson().toString());
            }
            if (ignoreRules != null) {
                response.put("fe_flags", ignoreRules.toJson());
            }

        } catch (Exception ignored) {
        }

        return response;
    }
}
