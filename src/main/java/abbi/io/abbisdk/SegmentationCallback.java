/*
 * Handles the reply to a goals request. A success parses data[0].goals into GoalItems and appends
 * them to the loader's segmentations. Each goal becomes a ScreenEntry; the entries are sorted with
 * TimestampComparator, stored in PromotionRepository, and the promotions activity is opened. A
 * failure whose message is not 403 posts a SimulateErrorRunnable to the main thread. The callback
 * passed in must be a SimulateErrorCallback, since both paths cast it outside their try blocks.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SegmentationCallback implements ResponseCallback {
    public final ApiUploader loader;
    public final ApiUploader.SimulateCallback callback;

    @Override
    public void onError(JSONObject jsonObject, Error error) {
        SynoTorLog.debug("getPromotions httpCallCompletedWithOk");

        SimulateErrorCallback simulateCallback = (SimulateErrorCallback) callback;
        try {
            // A message of "403" stays silent. Any other error posts the error task to the main
            // looper.
            if (error == null || error.getMessage() == null ||
                    !"403".equals(error.getMessage())) {
                new Handler(Looper.getMainLooper()).post(new SimulateErrorRunnable(simulateCallback));
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to handle with onPowerModeApiGoalsErrorResponse " + e.getMessage());
        }
    }

    @Override
    public void onResponse(JSONObject responseJson, Map<String, List<String>> responseHeaders) {
        SynoTorLog.debug("getPromotions httpCallCompletedWithOk");
        ArrayList<GoalItem> goals = new ArrayList<>();
        try {
            // A null body or any missing level throws inside the try and leaves goals empty; the
            // activity still opens, with an empty list.
            JSONArray selectedGoals = responseJson.optJSONArray("data").optJSONObject(0).optJSONArray("goals");
            if (selectedGoals != null && selectedGoals.length() != 0) {
                for (int i = 0; i < selectedGoals.length(); i++) {
                    GoalItem goal = new GoalItem();
                    goal.id = selectedGoals.optJSONObject(i).optString("id");
                    goal.name = selectedGoals.optJSONObject(i).optString("name");
                    goal.type = selectedGoals.optJSONObject(i).optString("type");
                    goal.modificationTs = selectedGoals.optJSONObject(i).optLong("modification_ts", 0);
                    // enabled is read as text: a JSON true or the string TRUE gives true, while
                    // false, a missing key or any other text gives false.
                    goal.enabled = Boolean.parseBoolean(selectedGoals.optJSONObject(i).optString("enabled"));
                    goals.add(goal);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        // Appends without clearing, so goals from earlier replies stay in segmentations.
        loader.segmentations.addAll(goals);
        SimulateErrorCallback simulateCallback = ((SimulateErrorCallback)callback);

        ArrayList<ScreenEntry> entries = new ArrayList<>();
        try {
            if (goals.size() != 0) {
                for (int i = 0; i < goals.size(); i++) {
                    GoalItem screenObject = goals.get(i);
                    ScreenEntry screenEntry = new ScreenEntry();
                    screenEntry.key = screenObject.id;
                    screenEntry.title = screenObject.name;
                    String screenType = screenObject.type;
                    String screenDescription = "API Event";
                    // Only type RBG is labelled a rule based event; every other type, or none,
                    // stays an API event.
                    if (screenType != null && screenType.equals("RBG")) {
                        screenDescription = "Rule Based Event";
                    }
                    screenEntry.description = screenDescription;
                    screenEntry.lastUpdated = screenObject.modificationTs;
                    screenEntry.flag = screenObject.enabled;
                    entries.add(screenEntry);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        Collections.sort(entries, new TimestampComparator());
        // Replaces the repository's list rather than adding to it.
        PromotionRepository.getInstance().promotionItems = entries;

        // Opens the activity for the owner held by the cast callback, whether or not any goals
        // were parsed.
        PowerModeMenu.launchPromotionsActivity(simulateCallback.owner, 2);
    }

    public SegmentationCallback(ApiUploader loader, ApiUploader.SimulateCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }
}
