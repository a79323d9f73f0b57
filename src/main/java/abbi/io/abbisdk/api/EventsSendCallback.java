/*
 * Handles the reply to one stored batch posted by ApiManager.sendEventsBatch. Success deletes the
 * oldest stored file, resets the manager's shared retry count and schedules StoredEventsTask for
 * the next batch, so batches drain one after another until no more are read. Failure resends the
 * same array a limited number of times.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.DeleteOldestFileTask;
import abbi.io.abbisdk.ResponseCallback;
import abbi.io.abbisdk.TaskExecutors;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsSendCallback implements ResponseCallback {

    public final ApiManager manager;
    public final JSONArray events;

    public EventsSendCallback(ApiManager manager, JSONArray e) {
        this.manager = manager;
        this.events = e;
    }

    @Override
    public void onResponse(JSONObject robject, Map<String, List<String>> headers) {
        if (null != manager.eventStore) {
            // before the next file is read, or the same file is read and sent again
            new DeleteOldestFileTask(manager.eventStore).run();
        }
        manager.retryCount = 0;
        TaskExecutors.executeSerial(new StoredEventsTask(manager));
    }

    @Override
    public void onError(JSONObject ret, Error response) {
        // The count is shared by all batches and cleared only on success. Starting from 0 the
        // batch is resent five times, after which retryCount is 5 and further failures stop
        // resending; a null body means no resend.
        int maxStoredRetries = 5;
        if (ret != null) {
            if (manager.retryCount < maxStoredRetries) {
                manager.retryCount++;
                ApiManager.sendEventsBatch(manager, events);
            }
        }
    }
}
