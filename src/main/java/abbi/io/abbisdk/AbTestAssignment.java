/*
 * Assigns users to A/B test variants and keeps a queue of completion listeners, using the same two
 * untyped fields for both jobs. The JSONObject constructor uses data as a map from test id to
 * chosen variant, loaded from and saved back to PromoStore storage. It uses lock as a list of
 * variant names the user was not given, reports each new pick as a user attribute and then sends a
 * users event. The no-argument constructor makes lock a plain monitor, so data can become a queue
 * that dispatchListeners drains with dispatching as its busy flag.
 */
package abbi.io.abbisdk;

import android.util.Pair;

import abbi.io.abbisdk.api.ApiManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

import org.json.JSONObject;

public class AbTestAssignment {
    /**
     * Monitor for the listener queue, or, after the JSONObject constructor, the list of variant
     * names left out for this user.
     */
    public final Object lock;
    /**
     * Set while dispatchListeners drains the queue; in the JSONObject constructor it records that
     * at least one new variant was drawn.
     */
    public boolean dispatching;
    public Object data;

    public AbTestAssignment() {
        lock = new Object();
    }

    @SuppressWarnings("unchecked")
    public AbTestAssignment(JSONObject abTests) {
        this.lock = new ArrayList<String>();
        PromoStore promoStore = PromoStore.getInstance();
        Map<String, String> dbMap = new HashMap<>();
        try {
            JSONObject json = promoStore.storage.readJsonObject(promoStore.context, "io.abbi.abbisdk", "ABBI_SDK_PROMOTION_FOR_AB_TEST");
            if (json != null) {
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (json.opt(key) instanceof String) {
                        dbMap.put(key, json.optString(key));
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        data = dbMap;

        dispatching = false;

        // For each test whose value is an object of variants, a stored choice is reused; otherwise
        // a variant is drawn by weight.
        Iterator<String> keys = abTests.keys();
        while (keys.hasNext()) {
            String testId = keys.next();
            JSONObject assignment = abTests.optJSONObject(testId);
            if (assignment != null) {
                List<String> toRemove = new ArrayList<>();
                if (((Map<?, ?>) data).containsKey(testId)) {
                    String dbValue = (String) ((Map<?, ?>) data).get(testId);
                    Iterator<String> assignments = assignment.keys();
                    while (assignments.hasNext()) {
                        String variantName = assignments.next();
                        // With a stored choice, every variant other than that choice and control
                        // goes on the excluded list.
                        if (!variantName.equals(dbValue) && !"control".equals(variantName)) {
                            toRemove.add(variantName);
                        }
                    }
                } else {
                    try {
                        List<Pair<Integer, String>> ranges = new ArrayList<>();
                        // Builds cumulative upper bounds from each variant's amount in key order;
                        // for example control 50, A 30, B 20 gives bounds 50, 80 and 100.
                        int currentEnd = 0;
                        Iterator<String> assignments = assignment.keys();
                        while (assignments.hasNext()) {
                            String variantName = assignments.next();
                            JSONObject variantJson = assignment.optJSONObject(variantName);
                            if (variantJson != null) {
                                int variantPercent = variantJson.optInt("amount");
                                currentEnd += variantPercent;
                                ranges.add(new Pair<>(currentEnd, variantName));
                            }
                            // Every non-control variant starts out excluded, and only the drawn
                            // one is taken off the list again below.
                            if (!variantName.equals("control")) {
                                toRemove.add(variantName);
                            }
                        }
                        Random rand = new Random();
                        // A value from 1 to 100 is matched against the first bound at or above it,
                        // so with the bounds above 65 picks A. If the amounts total less than the
                        // value, nothing is picked or stored for this test.
                        int randomValue = rand.nextInt(100) + 1;

                        for (Pair<Integer, String> range : ranges) {
                            if (range.first >= randomValue) {
                                toRemove.remove(range.second);

                                ((Map<String, String>) data).put(testId, range.second);
                                SynoTorLog.debug("A/B Testing: for Test " + testId + " - " + range.second + " was chosen");
                                // New picks are reported with eligibility false, and the
                                // dispatching flag makes them trigger a users event after saving.
                                setAbTestUserAttribute(testId, range.second, false);
                                dispatching = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        SynoTorLog.error(e.getMessage());
                    }
                }
                ((List<String>) lock).addAll(toRemove);
            }
        }

        // Drops each stored variant name from the excluded list; List.remove takes out only the
        // first match, so a name added by two tests is still listed once.
        for (String key : ((Map<String, String>) data).keySet()) {
            ((List<String>) lock).remove(((Map<String, String>) data).get(key));
        }

        // Saves the whole map, including stored choices for tests that are absent from abTests.
        Map<String, String> abTestsForDB = (Map<String, String>) data;
        PromoStore store = PromoStore.getInstance();
        try {
            store.saveMapToDb(store.context, "io.abbi.abbisdk", "ABBI_SDK_PROMOTION_FOR_AB_TEST", abTestsForDB);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        if (dispatching) {
            ApiManager.getInstance().sendUsersEvent(null);
        }
    }

    /*
     * Queues a listener to be notified by dispatchListeners.
     */
    public void enqueueListener(OnCompleteListener listener) {
        // The queue is created on first use under the same lock that dispatchListeners holds.
        synchronized (lock) {
            if ((Queue) data == null) {
                data = new ArrayDeque<>();
            }
            ((Queue) data).add(listener);
        }
    }

    /*
     * Hands the task to every queued listener until the queue is empty.
     */
    @SuppressWarnings("unchecked")
    public void dispatchListeners(Task task) {
        synchronized (lock) {
            if ((Queue) data == null) {
                // Nothing was queued.
                return;
            }
            if (dispatching) {
                // Another call is already dispatching.
                return;
            }
            dispatching = true;
        }

        // Each listener is polled under the lock but run outside it, so a listener may enqueue
        // more and this loop will run it too; dispatching is cleared under the lock only once the
        // queue is found empty.
        while (true) {
            OnCompleteListener listener;
            synchronized (lock) {
                listener = (OnCompleteListener) ((Queue) data).poll();
                if (listener == null) {
                    dispatching = false;
                    break;
                }
            }

            listener.onComplete(task);
        }
    }

    /**
     * Sets user attribute abtest_ plus testId to a JSON object with campaign and eligibility; for
     * test t1 and variant A that is abtest_t1 with campaign A. Errors are logged, not thrown.
     */
    public void setAbTestUserAttribute(String testId, String campaignId, boolean eligibility) {
        try {
            JSONObject campaign = new JSONObject();
            campaign.put("campaign", campaignId);
            campaign.put("eligibility", eligibility);
            ABBI.setUserAttribute("abtest_" + testId, campaign);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
