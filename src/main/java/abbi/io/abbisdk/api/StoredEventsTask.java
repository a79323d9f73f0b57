/*
 * Reads one batch from the manager's offline store and posts it with ApiManager.sendEventsBatch.
 * EventsSendCallback queues a new task after each success, so the store drains batch by batch.
 */
package abbi.io.abbisdk.api;

import org.json.JSONArray;

public class StoredEventsTask implements Runnable {

    public final ApiManager manager;

    public StoredEventsTask(ApiManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            if (manager.eventStore != null) {
                JSONArray finalObj = manager.eventStore.readEvents();
                // A null batch ends the chain; a missing store or any exception also just stops
                // it, and the exception is logged.
                if (finalObj != null) {
                    ApiManager.sendEventsBatch(manager, finalObj);
                }
            }
        } catch (Exception e) {
            abbi.io.abbisdk.SynoTorLog.error(abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1.m(e, abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2.m("failed to sendEventsStored ")));
        }
    }
}
