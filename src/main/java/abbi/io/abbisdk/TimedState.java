/*
 * A serializable pair of a state string and a time, read from and written to JSON under the keys
 * "state" and "time".
 */
package abbi.io.abbisdk;

import java.io.Serializable;

import org.json.JSONObject;

public class TimedState implements Serializable {
    public String state;
    public Long time;

    public void fromJson(JSONObject json) {
        try {
            state = json.optString("state");
            // optString and optLong fall back to an empty string and 0 for missing keys, so after
            // fromJson neither field is null.
            time = json.optLong("time");
        } catch (Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("")));
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("state", state);
            json.put("time", time);
        } catch (Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("")));
        }
        return json;
    }


}
