/*
 * Keeps per-list goal records as one JSON object loaded from the GOALS_MANAGER store, and answers
 * counts and completion percentages over them. countValidGoalAtts picks the "any", "current" or
 * "previous" session subset of a list's goals and counts those whose data field meets a condition.
 * addObGoalEvent searches the promotion state's goal-map-to-promotion table for goal names mapped
 * to a reached value and queues a GoalEventTask for each. Those tasks call countPercentage, which
 * counts goal keys that have a stored value. saveGoals writes goalsJson back under the GOALS key.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalsManager {
    /**
     * Volatile so the double-checked getInstance never hands out a half-built object.
     */
    public static volatile GoalsManager instance;
    public static final Object instanceLock = new Object();
    public JSONObject goalsJson;

    public GoalsManager() {
        Object objgoals = PromoStore.getInstance().getPrefObject("GOALS_MANAGER", "GOALS");
        try {
            // A stored value that is not a String gives an empty object, while a String that fails
            // to parse leaves goalsJson null, which the readers check.
            goalsJson = objgoals instanceof String ? new JSONObject((String) objgoals) : new JSONObject();
        } catch (Exception e) {
            SynoTorLog.error("" + e.getMessage());
        }
    }

    public static GoalsManager getInstance() {
        // Reads the volatile field once into a local, so the fast path costs a single read.
        GoalsManager localInstance = instance;
        if (localInstance == null) {
            synchronized (instanceLock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GoalsManager();
                }
            }
        }
        return localInstance;
    }


    public int countValidGoalAtts(String obName, String session, String key, String condition, String value) {
        int count = 0;
        try {
            JSONArray sessionsGoals = new JSONArray();

            // Any other session string keeps the empty array, so the result is 0.
            switch (session) {
                case "any": {
                    if (goalsJson != null) {
                        sessionsGoals = goalsJson.optJSONArray(obName);
                    }
                    break;
                }
                case "current": {
                    sessionsGoals = filterGoalsBySession(obName, true);
                    break;
                }
                case "previous": {
                    sessionsGoals = filterGoalsBySession(obName, false);
                    break;
                }
            }
            // optJSONArray returns null when the list has no entry.
            if (sessionsGoals == null) {
                return 0;
            }
            // Without a full condition, every goal in the chosen subset counts.
            if (key == null || condition == null || value == null) {
                return sessionsGoals.length();
            }
            for (int index = 0; index < sessionsGoals.length(); index++) {
                JSONObject goal = (JSONObject) sessionsGoals.get(index);
                // A goal without "data" throws here, and the catch returns the count gathered so
                // far.
                String dataval = goal.optJSONObject("data").optString(key, "");
                if (!TextUtils.isEmpty(dataval)) {
                    if ((condition.equals("==") && dataval.equals(value)) ||
                            (condition.equals("!=") && !dataval.equals(value))) {
                        count++;
                    }
                    // Both strings must be numeric for the integer test; for example data "7",
                    // value "5" and condition ">" add one to count.
                    if (ViewHelper3.isNumeric(dataval + "") && ViewHelper3.isNumeric(value + "")) {
                        if ((condition.equals(">") && Integer.parseInt(dataval) > Integer.parseInt(value)) ||
                                (condition.equals("<") && Integer.parseInt(dataval) < Integer.parseInt(value))) {
                            count++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("Failed to get validGoalAtts " + e.getMessage());
        }
        return count;
    }

    public JSONArray filterGoalsBySession(String obName, boolean isCurrent) {
        JSONArray filteredGoals = new JSONArray();
        try {
            if (goalsJson != null) {
                JSONArray sessionsGoals = goalsJson.optJSONArray(obName);
                if (sessionsGoals != null) {
                    for (int index = 0; index < sessionsGoals.length(); index++) {
                        JSONObject goal = (JSONObject) sessionsGoals.get(index);
                        // "current" keeps goals whose session_id equals UserData's sessionId, and
                        // "previous" keeps every other goal.
                        if (isCurrent && goal.optString("session_id").equals(UserData.getInstance().sessionId) ||
                                !isCurrent && !goal.optString("session_id").equals(UserData.getInstance().sessionId)) {
                            filteredGoals.put(goal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("" + e.getMessage());
        }
        return filteredGoals;
    }

    public final void addObGoalEvent(String goalValue) {
        try {
            // Keys are goal-name-to-value maps, and values are the promotion id each map belongs
            // to.
            Map<Map<String, String>, String> promotionsMap = PromotionDataManager.instance.promoState.goalsByList;
            for (Map<String, String> promoGoals : promotionsMap.keySet()) {
                String currentPromoId = promotionsMap.get(promoGoals);
                // containsValue is a quick filter before the per-name scan; one task is queued per
                // matching name, so two names with the same value yield two tasks.
                if (!TextUtils.isEmpty(currentPromoId) && promoGoals.containsValue(goalValue)) {
                    for (String goalName : promoGoals.keySet()) {
                        if (promoGoals.get(goalName) != null && promoGoals.get(goalName).equals(goalValue)) {
                            TaskExecutors.executeParallel(new GoalEventTask(this, goalName, goalValue, currentPromoId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to add OB goal event " + e.getMessage());
        }
    }

    /**
     * Uses the first goal map in iteration order that belongs to promotionId; returns 0 when none
     * matches or on error.
     */
    public int countPercentage(String promotionId) {
        int percentage = 0;
        try {
            Map<Map<String, String>, String> promotionsMap = PromotionDataManager.instance.promoState.goalsByList;
            for (Map<String, String> goalMap : promotionsMap.keySet()) {
                if (promotionsMap.get(goalMap) != null && promotionsMap.get(goalMap).equals(promotionId)) {
                    int size = goalMap.size();
                    int completedGoalCnt = 0;
                    for (String goalKey : goalMap.keySet()) {
                        if (!TextUtils.isEmpty(PromoStore.getInstance().getPrefString("GOALS_MANAGER", goalKey))) {
                            completedGoalCnt++;
                        }
                    }
                    // Example: 2 of 3 keys stored gives 200/3 = 66.67, truncated to 66; an empty
                    // map gives 0/0 = NaN, which casts to 0.
                    int percent = (int) (((float) completedGoalCnt * 100) / size);
                    return percent;
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to countPercentage " + e.getMessage());
        }
        return percentage;
    }

    public final void saveGoals() {
        try {
            // goalsJson is null only when parsing failed in the constructor, and then nothing is
            // written.
            if (goalsJson != null) {
                PromoStore
                        .getInstance()
                        .saveObjectToDb("GOALS_MANAGER", "GOALS", goalsJson.toString());
            }
        } catch (Exception e) {
            SynoTorLog.error("" + e.getMessage());
        }
    }
}
