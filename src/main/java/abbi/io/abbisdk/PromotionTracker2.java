/*
 * Keeps promotion impression statistics in one shared TrackingState and starts or stops
 * PromotionManager2's repeating decision task. recordImpression stamps the time, counts capped
 * impressions and counts impressions per promotion id. startSampling2 and stopSampling2 both lock
 * the manager, so a start while a task is set schedules nothing until a stop clears it.
 */
package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.Map;

public class PromotionTracker2 {
    public static final PromotionTracker2 INSTANCE = new PromotionTracker2();
    public TrackingState state = new TrackingState();

    public void recordImpression(String promotionId, int promotionType) {
        int impressionCount;
        // Seconds since the epoch, not milliseconds.
        state.lastImpressionTimestamp = System.currentTimeMillis() / 1000;

        SynoTorLog.verbose("updateLastImpressionTimestamp() new timestamp: %s", state.lastImpressionTimestamp);
        // type 2 is a static promotion, which counts towards the capping
        if (promotionType == 2) {
            state.impressionCount++;

            SynoTorLog.verbose("increaseImpressionsCounter() -- promotion : " + promotionId + " , static, increase capping. cap= %d",
                    state.impressionCount);
        }

        // Example: the first impression of id "p1" stores 1 and the next stores 2.
        if (state.impressionsByPromotion.containsKey(promotionId)) {
            impressionCount = state.impressionsByPromotion.get(promotionId);
        } else {
            impressionCount = 0;
        }
        state.impressionsByPromotion.put(promotionId, impressionCount + 1);
    }

    public void startSampling2() {
        try {
            SynoTorLog.debug("startSampling() called.");
            PromotionManager2 decider = PromotionManager2.getInstance();
            synchronized(decider) {
                // Repeated starts do not stack tasks.
                if (decider.repeatingTask == null) {
                    DecideTask task = new DecideTask(decider);
                    decider.repeatingTask = task;
                    decider.promoDispatcher.runOnWorkerThread(task);
                }
            }
        } catch (Exception e) {
            SynoTorLog.debug(ABBI$$ExternalSyntheticOutline1.m(e,
                    ABBI$$ExternalSyntheticOutline2.m("startSampling#run() error: ")));
        }
    }

    public void stopSampling2() {
        try {
            PromotionManager2 decider = PromotionManager2.getInstance();
            // Clearing the task lets the next startSampling2 schedule a new one. This path takes
            // the manager's lock so clearing the task and quitting the worker happen together.
            synchronized(decider) {
                decider.repeatingTask = null;
                decider.promoDispatcher.quitWorkerThread();
            }
            SynoTorLog.debug("stopSampling() called. Stopping PromotionDecider.");
            // Only the timestamp is reset; impression counts survive a stop.
            state.lastImpressionTimestamp = 0;

        } catch (Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e,
                    ABBI$$ExternalSyntheticOutline2.m("stopSampling#run() error: ")));
        }
    }

    public static class TrackingState {
        public int impressionCount;
        public long lastImpressionTimestamp;
        public Map<String, Integer> impressionsByPromotion;

        public TrackingState() {
            impressionsByPromotion = new HashMap<>();
        }
    }
}
