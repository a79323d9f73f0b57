/*
 * Tracks the app moving between foreground and background to pause, resume or fully restart a
 * tracking session. The constructor starts a session at once. setAppInBackground(true) pauses only
 * an active session and records the pause time. setAppInBackground(false) measures the seconds
 * away and chooses between resuming, restarting in place on a serial executor, or fetching data.
 * Start, resume and pause notify the weakly held listener and set sessionActive in a finally
 * block, so both change even when the tracking calls fail.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.os.Bundle;

import java.lang.ref.WeakReference;

public class SessionManager {
    /**
     * Minimum seconds in the background before a return counts as a new session rather than a
     * resume.
     */
    public long minRestartSeconds;
    /**
     * Seconds away beyond which a new session fetches data instead of restarting with what is
     * loaded.
     */
    public long fetchThresholdSeconds;
    /**
     * Stays -1 until the first pause, so a foreground call before any pause counts no time away.
     */
    public long lastPauseTime = -1;
    /**
     * Held weakly, so each notification first checks get() for null.
     */
    public WeakReference<SessionListener> listener;
    public boolean sessionActive;
    /**
     * Rules reloaded on a restart without a fetch; may be null.
     */
    public RuleBasedGoalTracker sessionCache;

    public SessionManager(SessionListener listener, long minRestartSeconds, long fetchThreshold, RuleBasedGoalTracker sessionCache) {
        this.listener = new WeakReference<>(listener);
        this.minRestartSeconds = minRestartSeconds;
        this.fetchThresholdSeconds = fetchThreshold;
        this.sessionActive = true;
        this.sessionCache = sessionCache;
        startSession();
    }

    public final void startSession() {
        SynoTorLog.debug("startSession");
        SynoTorLog.debug("##### New Session #####");
        try {
            // Triggers are saved and the counter advanced before the impression counts reset and
            // sampling restarts.
            CtaTriggerTracker.getInstance().saveTriggers();
            setSessionCounter();
            // reset impression slot
            PromotionTracker2 tracker = PromotionTracker2.INSTANCE;
            PromotionTracker2.TrackingState slot = tracker.state;
            // Per-session impression counts restart from zero, both the total and the
            // per-promotion counts.
            slot.impressionCount = 0;
            slot.impressionsByPromotion.clear();
            tracker.startSampling2();
        } catch (Exception | Error e) {
            SynoTorLog.error("startSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionResumed();
            }
            sessionActive = true;
        }

    }

    public final void resumeSession() {
        SynoTorLog.debug("session resumed");
        try {
            PromotionTracker2.INSTANCE.startSampling2();
        } catch (Exception | Error e) {
            SynoTorLog.error("startSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionResumed();
            }
            sessionActive = true;
        }
    }

    public final void pauseSession() {
        triggerAppStateUpdate(false);
        SynoTorLog.debug("pauseSession");

        try {
            lastPauseTime = System.currentTimeMillis();

            PromotionTracker2.INSTANCE.stopSampling2();
            ApiManager.getInstance().resetViewTracking();


        } catch (Exception | Error e) {
            SynoTorLog.error("pauseSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionPaused();
            }
            sessionActive = false;
        }

    }

    public final void setSessionCounter() {
        try {
            PromoStore store = PromoStore.getInstance();
            // The stored counter is a decimal string, so "4" becomes "5". Without a stored value
            // the promoState count is used as it is, not incremented. Text that does not parse is
            // logged, and nothing is set or persisted.
            String counter = store.storage.getData(store.namespace, "session_counter");

            if (counter != null) {
                counter = Integer.toString(Integer.parseInt(counter.trim()) + 1);
            } else {
                counter = PromotionDataManager.instance.promoState.sessionCount;
            }
            UserData.getInstance().setSessionCount(counter);
            PromoStore updatedStore = PromoStore.getInstance();
            updatedStore.storage.persist(updatedStore.namespace, "session_counter", counter);
        } catch (Exception e) {
            SynoTorLog.error("failed to set session counter " + e.getMessage());
        }
    }

    /**
     * Synchronized, so overlapping foreground and background calls run one at a time.
     */
    synchronized public void setAppInBackground(boolean isBackground) {
        SynoTorLog.debug("setAppInBackground: " + isBackground);
        if (isBackground) {
            // A second background call with no foreground call in between sends nothing, since the
            // pause already cleared sessionActive.
            if (sessionActive) {
                ApiManager.getInstance().sendEvent(4, null);
                pauseSession();
            }
        } else {
            // Seconds away, rounded down: a pause 125500 ms ago gives 125. Before any pause the
            // value is 0, which can reach the restart branch only if minRestartSeconds is 0 or
            // less.
            long timePassed = lastPauseTime < 0 ? 0 : (System.currentTimeMillis() - lastPauseTime) / 1000;
            UserData.getInstance().pausedSeconds += timePassed;
            triggerAppStateUpdate(true);
            ApiManager.getInstance().sendEvent(3, null);

            // A restart needs enough time away and either no session hold or a hold that allows
            // restarting; otherwise the session just resumes.
            if (timePassed >= minRestartSeconds
                    && (!SessionStateHolder.getInstance().isSessionHeld()
                    || SessionStateHolder.getInstance().canRestartSession())) {
                // The comparison is strict, so exactly fetchThresholdSeconds restarts without
                // fetching. With minRestartSeconds 30 and a threshold of 600, 45 seconds restarts
                // locally, 700 fetches and 20 resumes.
                if (timePassed > fetchThresholdSeconds) {
                    SynoTorLog.debug("time passed: " + timePassed + " should fetch the data");
                    // This branch calls neither startSession nor resumeSession itself.
                    ApplicationHolder.fetchData(false);
                } else {


                    SynoTorLog.debug("time passed: " + timePassed + " restart session without fetching the data");

                    // The restart runs off the calling thread on a serial executor, in this order:
                    // broadcast the dismiss event, fresh UserData, API re-init, new
                    // ElementStateTracker, reloaded rules, restarted promo data, saved pause time,
                    // then startSession.
                    TaskExecutors.executeSerial(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                EventBroadcaster.instance.broadcastEvent("synotor.sdk.PROMOTION_CALL_DISMISS", null);
                                // Clearing the singleton and then calling getInstance builds a
                                // fresh UserData for the new session.
                                UserData.instance = null;
                                UserData.getInstance();

                                ApiManager.getInstance().initialize();
                                // The old tracker is stopped before it is replaced.
                                if (ElementStateTracker.INSTANCE != null) {
                                    ElementStateTracker.INSTANCE.stop();
                                }
                                ElementStateTracker.INSTANCE = new ElementStateTracker();

                                if (sessionCache != null) {
                                    sessionCache.rules.clear();
                                    sessionCache.loadRules();
                                    sessionCache.loadExpressions();
                                }

                                PromotionDataManager.instance.restartPromoData2();
                                // The pause time is stored as the end of the previous session
                                // before the new one starts.
                                PromoStore.getInstance().saveObjectToDb("io.abbi.app", "user.last_session_end_ts", lastPauseTime);
                                ApiManager.getInstance().sendEvent(1, null);

                                startSession();
                            } catch (Exception e) {
                                SynoTorLog.error("Failed to reset session " + e.getMessage());
                            }
                        }
                    });
                }
            } else
                resumeSession();
        }
    }

    /**
     * pauseSession sends false and a foreground call sends true, each before any session change.
     */
    public final void triggerAppStateUpdate(boolean isInForeground) {
        Bundle data = new Bundle();
        data.putBoolean("synotor.sdk.IS_APP_FOREGROUND", isInForeground);
        EventBroadcaster.instance.broadcastEvent("synotor.sdk.IS_APP_FOREGROUND", data);
    }

    public interface SessionListener {
        void onSessionResumed();
        void onSessionPaused();
    }
}
