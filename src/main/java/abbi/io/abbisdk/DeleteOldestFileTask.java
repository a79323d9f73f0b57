/*
 * Deletes the single oldest event file; listEventFiles sorts ascending by modification time, so
 * index 0 is the oldest, and an empty or missing directory is a no-op.
 */
package abbi.io.abbisdk;

import java.io.File;

public class DeleteOldestFileTask implements Runnable {
    public final OfflineEventStore store;

    public DeleteOldestFileTask(OfflineEventStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        try {
            File[] eventsList = store.listEventFiles();
            if (eventsList == null || eventsList.length == 0) {
                return;
            }
            eventsList[0].delete();
        } catch (Exception ex) {
            SynoTorLog.error("Couldn't delete event file: " + ex);
        }
    }
}
