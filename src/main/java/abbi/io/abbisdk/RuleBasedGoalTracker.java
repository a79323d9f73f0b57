/*
 * Turns server-sent actions into rule-based goals and fires a tracked event each time a goal's
 * expression goes from false to true. The constructor collects rules, gives the element ids named
 * in expressions to ElementStateTracker, and starts a repeating worker task. Every
 * sampleIntervalMs that task evaluates each rule and calls applyResult. applyResult resolves the
 * rule's attributes, adds the user attributes, and sends the event. Foreground and background
 * broadcasts start and stop this sampling.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleBasedGoalTracker implements  EventBroadcaster.Listener {
    public AppDefinition config;
    public ArrayList<RuleBasedGoal> rules = new ArrayList<>(); /* rule-based goals received from the server */
    public BackgroundWorker scheduler;

    public Runnable sampleTask = null;
    public int sampleIntervalMs = 1000;

    /**
     * Order matters here: rules must be loaded and scheduler created before startSampling, which
     * returns early while rules is empty.
     */
    public RuleBasedGoalTracker(AppDefinition config) {
        EventBroadcaster.instance.register(this, "synotor.sdk.IS_APP_FOREGROUND");
        this.config = config;
        loadRules();
        loadExpressions();
        scheduler = new BackgroundWorker("RuleBasedGoal");
        startSampling();
    }

    public final void loadRules() {

        try {
            JSONArray actionsArr = config.actions;
            if (actionsArr == null)
                return;

            JSONObject actionItem;
            for (int i = 0; i < actionsArr.length(); i++) {
                actionItem = actionsArr.getJSONObject(i);
                // Only actions of these two types that carry a non-empty goal_id become rules;
                // other actions are skipped.
                if ((actionItem.optString("type").equals("send_goal") ||
                        actionItem.optString("type").equals("send_tracked_event") ) &&
                        !TextUtils.isEmpty(actionItem.optString("goal_id"))) {
                    RuleBasedGoal ruleBasedGoal = new RuleBasedGoal(actionItem);
                    rules.add(ruleBasedGoal);

                    SynoTorLog.info(
                            "Start tracking rule-based goal from server: " +
                                    "\n" +
                                    "ID: " + ruleBasedGoal.goalId +
                                    " ; Expression: " + (ruleBasedGoal.expression != null ? ruleBasedGoal.expression : "") +
                                    " ; Atts: " + (ruleBasedGoal.attributes != null ? ruleBasedGoal.attributes : ""));
                }
            }

        } catch (Exception e) {
            SynoTorLog.error("setRuleBaseArrayList, " + e.toString());
        }
    }

    /**
     * Expressions are read from every action, not only those kept as rules. An action without an
     * "expression" key throws at getString, which is logged, and the loop goes on to the next
     * action.
     */
    public final void loadExpressions() {

        List<String> elements = new ArrayList<>();
        String elementsCsv;
        JSONArray actionsArr = config.actions;

        for (int i = 0; actionsArr != null && i < actionsArr.length(); i++) {
            JSONObject actionItem = null;
            try {
                actionItem = actionsArr.getJSONObject(i);
                elementsCsv = actionItem.getString("expression");
                elements.addAll(ViewHelper3.extractElementIds(elementsCsv));
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
        // Runs even when no ids were found, passing an empty list.
        ElementStateTracker.getInstance().updateElements(elements, config.elements);
    }

    /**
     * evaluate the expressions for each sample tick
     * and send a rule's goal when its expression turns true.
     */
    public static void evaluateAll(RuleBasedGoalTracker ruleBasedGoalTracker) {


        // The try wraps the whole loop, so one failing rule ends evaluation of the remaining rules
        // for this tick.
        try {
            for (RuleBasedGoal ruleBaseGoal : ruleBasedGoalTracker.rules) {

                String expression = ruleBaseGoal.expression;

                if (null == expression)
                    continue;

                // The result carries the boolean outcome and, possibly, a rewritten expression
                // that applyResult stores for later ticks.
                ExpressionEvaluator.ParseResult parseResult = ExpressionEvaluator2.evaluate(expression);
                ruleBasedGoalTracker.applyResult(parseResult, ruleBaseGoal);

            }
        } catch (Exception e) {
            SynoTorLog.error("evalExpr, " + e.toString());
        }
    }

    /**
     * The token's second underscore-separated part names a configured attribute: "$ATT_color"
     * looks up "color". A token without "_" fails the index and yields "". Resolver results return
     * at the first match, but plain values keep the loop going, so a later duplicate name
     * overwrites an earlier one.
     */
    public final String resolveAttributeValue(String token) {

        String result = "";

        try {
            String targetAttributeName = token.split("_")[1];
            ArrayList<ActionItem> attributes = config.attributes;
            if (attributes != null) {
                for (int i = 0; i < attributes.size(); i++) {
                    String attName = attributes.get(i).name;
                    if (attName != null && attName.equals(targetAttributeName)) {
                        String attValue = attributes.get(i).value;
                        if (attValue != null) {
                            if (attValue.startsWith("ABBI")) {
                              return AttributeResolver.resolveAbbiValue(attValue);
                            } else if (attValue.startsWith("APP_PUBLIC")) {
                                return AttributeResolver.resolveAppPublicValue(attValue);
                            } else if (attValue.startsWith("APP")) {
                                return AttributeResolver.resolveAppValue(attValue);
                            } else {
                                result = attValue;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("stopSampling#run() error: " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns null when the rule has no attributes or when any value fails to resolve. In either
     * case applyResult sends no event.
     */
    public final HashMap<String, Object> buildAttributes(RuleBasedGoal ruleBaseGoal) {

        HashMap<String, Object> values = null;

        try {
            JSONObject attributes = ruleBaseGoal.attributes;

            if (attributes == null)
                return null;

            String value;
            Iterator<String> iterator = attributes.keys();
            values = new HashMap<>();

            while (iterator.hasNext()) {
                String key = iterator.next();
                value = ruleBaseGoal.attributes.getString(key);
                // Same prefix order as resolveAttributeValue; "$ATT" values are resolved through
                // the app's configured attributes.
                if (value.startsWith("ABBI")) {
                     value = AttributeResolver.resolveAbbiValue(value);
                } else if (value.startsWith("APP_PUBLIC")) {
                    value = AttributeResolver.resolveAppPublicValue(value);
                } else if (value.startsWith("APP")) {
                    value = AttributeResolver.resolveAppValue(value);
                } else if (value.startsWith("$ATT")) {
                    value = resolveAttributeValue(value);
                }
                values.put(key, value);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
            return null;
        }

        return values;
    }

    /**
     * Edge-triggered: enabled holds the previous result, so results false, true, true, false, true
     * send events only on the second and fifth ticks.
     */
    public final void applyResult(ExpressionEvaluator.ParseResult parseResult, RuleBasedGoal ruleBaseGoal) {

        try {
            boolean wasEnabled = ruleBaseGoal.enabled;

            if (parseResult.hasModifiedExpression) {
                ruleBaseGoal.expression = parseResult.expression;
            }

            if (!wasEnabled && parseResult.result) { /* RBG were false before - now it's true */
                Map<String, Object> attributes = buildAttributes(ruleBaseGoal);
                Map<String, Object> userAttributes = UserData.getInstance().userAttributes.values;
                // When attributes are null no event is sent, yet enabled is still set to true
                // below. The goal then cannot fire again until its expression turns false.
                if (null != attributes) {
                    // The user attribute map is nested under the "users" key of the event
                    // attributes.
                    attributes.put("users", userAttributes);
                    ApplicationHolder.trackEvent(ruleBaseGoal.goalId, attributes, "RBG");
                    String attCsv = attributes.toString();
                    SynoTorLog.debug("Rule Base Goals Event Sent, goal-id:" + ruleBaseGoal.goalId + " Attribute: " + attCsv);
                }
            }

            ruleBaseGoal.enabled = parseResult.result;

        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    @Override
    public void onBroadcastEvent2(String key, Bundle bundle) {
        SynoTorLog.debug("onBroadcastEvent() called with key: %s", new Object[]{key});
        switch (key) {
            case "synotor.sdk.IS_APP_FOREGROUND": {
                // A bundle missing the flag counts as foreground and starts sampling.
                if (bundle.getBoolean("synotor.sdk.IS_APP_FOREGROUND", true)) {
                    SynoTorLog.debug("foreground startSample");
                    startSampling();
                } else {
                    SynoTorLog.debug("background stopSampling");
                    stopSampling();
                }
            }
            break;

        }
    }

    /**
     * Synchronized so that concurrent callers cannot create two tasks. Does nothing when there are
     * no rules or a task already exists.
     */
    public final synchronized void startSampling() {

        try {

            if (rules.isEmpty()) /* no rules were configured for this app */
                return;

            if (null != sampleTask) {
                return; /* sampling is already active */
            }

            sampleTask = new Runnable() {
                public void run() {
                    try {
                        evaluateAll(RuleBasedGoalTracker.this);
                        // Re-reading the field on each run lets stopSampling end the loop: once
                        // sampleTask is null, no further run is scheduled.
                        Runnable task = sampleTask;
                        if (null != task) {
                            scheduler.runOnWorkerThreadDelayed(task, sampleIntervalMs);
                        }
                    } catch (Exception e) {
                        SynoTorLog.error(e.getMessage());
                    }
                }
            };

            // The first evaluation runs at once. Each later one is queued sampleIntervalMs, 1000
            // ms by default, after the previous run finishes.
            scheduler.runOnWorkerThread(sampleTask);
        } catch (Exception e) {
            SynoTorLog.error("failed to start sample " + e.getMessage());
        }
    }

    public void stopSampling() {
        try {
            // Clearing the field first stops a running task from rescheduling itself and lets a
            // later startSampling create a new task.
            sampleTask = null;
            scheduler.quitWorkerThread();
        } catch (Exception e) {
            SynoTorLog.error("failed to stop sample " + e.getMessage());
        }
    }

}
