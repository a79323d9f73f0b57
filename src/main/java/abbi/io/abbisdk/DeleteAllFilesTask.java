/*
 * Deletes every file the offline event store lists; the store starts it on its own thread when it
 * is created with a zero file limit or a zero pending-event limit.
 */
package abbi.io.abbisdk;

import java.io.File;

public class DeleteAllFilesTask implements Runnable {
    public final OfflineEventStore store;

    public DeleteAllFilesTask(OfflineEventStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        try {
            SynoTorLog.info("Offline - feature flag - delete all files");
            File[] eventsList = store.listEventFiles();

            // listEventFiles yields null, not an empty array, when there is nothing to delete.
            if (eventsList == null || eventsList.length == 0) {
                return;
            }

            for (File file : eventsList) {
                file.delete();
            }
        } catch (Exception ex) {
            SynoTorLog.error("Couldn't delete event file: " + ex);
        }
    }
}
