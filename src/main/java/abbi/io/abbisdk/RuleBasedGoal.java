/*
 * Builds a goal from JSON by reading an id, an expression and attributes. Missing strings become
 * empty, and missing attributes become null. The enabled flag starts false and is not changed
 * here.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class RuleBasedGoal extends GoalItem {
    public String goalId;
    public String expression;
    public JSONObject attributes;
    public boolean enabled = false;

    public RuleBasedGoal(JSONObject jsonObject) {
        super(jsonObject);
        try {
            this.goalId = jsonObject.optString("goal_id");
            this.expression = jsonObject.optString("expression");
            this.attributes = jsonObject.optJSONObject("attributes");
        } catch (Exception e) {
            SynoTorLog.error("WMRuleBasedGoalObject " + e);
        }
    }
}
