package abbi.io.abbisdk.api;

import org.json.JSONArray;

/**
 * Reads stored offline events and posts them as one batch. It does nothing without a store or
 * data, and errors are only logged.
 */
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
                if (finalObj != null) {
                    ApiManager.sendEventsBatch(manager, finalObj);
                }
            }
        } catch (Exception e) {
            abbi.io.abbisdk.SynoTorLog.error(abbi.io.abbisdk.ExceptionFormatter.format(e, abbi.io.abbisdk.MessagePrefixes.prefix("failed to sendEventsStored ")));
        }
    }
}
