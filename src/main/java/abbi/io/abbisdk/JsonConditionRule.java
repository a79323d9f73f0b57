package abbi.io.abbisdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConditionRule extends ZeroDefaultRule {

    @Override
    public boolean isTargetType() {
        return true;
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> inputs) {

        try {
            // Any failure falls to return 0: an empty input list, an empty attribute array, or a
            // non-numeric "value".
            String input = inputs.get(0).value;
            if (input != null) {
                // The input is Base64-encoded JSON holding the goal name, session, comparison
                // operator, optional attributes and target value.
                JSONObject id = ViewHelper3.decodeBase64Json(input);
                if (id != null) {
                    String goal       = id.optString("name");
                    String session    = id.optString("session");
                    String comparison = id.optString("operator");
                    JSONArray array    = id.optJSONArray("attributes");

                    int atts = 0;
                    if (array != null) {
                        // Only the first attribute filters the count; any others are ignored.
                        JSONObject item = (JSONObject)array.get(0);
                        String key = item.optString("key");
                        String oprt = item.optString("operator");
                        String value = item.optString("value");

                        atts = GoalsManager.getInstance().countValidGoalAtts(goal, session, key, oprt,  value);
                    }
                    else {
                        atts = GoalsManager.getInstance().countValidGoalAtts(goal, session, null, null, null);

                    }

                    int right = Integer.parseInt(id.optString("value"));
                    if (ExpressionEvaluator.operators.containsKey(comparison)) {
                        // The configured value is passed first and the count second. For example,
                        // value "3" and 5 valid goal attributes give evaluate("3", "5"). An
                        // unknown operator gives 0.
                        Integer res =  ExpressionEvaluator.operators.get(
                                comparison).evaluate(String.valueOf(right), String.valueOf(atts));

                        return res;
                    }
                }

            }
        }
        catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return 0;
    }
}
