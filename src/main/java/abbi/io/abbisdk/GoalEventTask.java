/*
 * Records one onboarding goal as reached and reports it; GoalsManager.addObGoalEvent runs it on a
 * parallel executor. It compares the stored value for the goal key with the new one. Only when no
 * value is stored or the values differ does it save the value, update the list's
 * completion-percentage user attribute and send the completion event.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.text.TextUtils;

public class GoalEventTask implements Runnable {
    public final GoalsManager owner;
    public final String goalKey;
    public final String goalValue;
    public final String obName;

    public GoalEventTask(GoalsManager owner, String goalKey, String goalValue, String obName) {
        this.owner = owner;
        this.goalKey = goalKey;
        this.goalValue = goalValue;
        this.obName = obName;
    }

    @Override
    public void run() {
        try {
            PromoStore promoStore = PromoStore.getInstance();
            GoalsManager instance = GoalsManager.instance;
            // Locking on the class serializes the read-compare-write across all tasks, so two
            // tasks for the same key cannot both see no stored value and report twice.
            synchronized (GoalEventTask.class) {
            String goalVal = promoStore.getPrefString("GOALS_MANAGER", goalKey);
            if (TextUtils.isEmpty(goalVal) || !goalVal.equals(goalValue)) {
                PromoStore
                        .getInstance()
                        .saveObjectToDb("GOALS_MANAGER", goalKey, goalValue);
                ABBI.setUserAttribute("oblist_" + obName, owner.countPercentage(obName));
                ApiManager.getInstance().sendOnboardingCompleted(goalValue, obName, goalKey);
            }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to send OB goal event " + e.getMessage());
        }
    }
}
