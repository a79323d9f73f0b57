/*
 * Deletes the oldest event file when the store holds more than maxFileCount files; flushEvents
 * starts it on each non-empty flush, so each run removes at most one file.
 */
package abbi.io.abbisdk;

import java.io.File;

public class TrimFilesTask implements Runnable {
    public final OfflineEventStore store;

    public TrimFilesTask(OfflineEventStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        try {
            File[] currentFiles = store.listEventFiles();
            // Example: with maxFileCount 10 and 12 files on disk, this run deletes only the
            // oldest, leaving 11.
            boolean exceedsMaxCount = currentFiles != null && currentFiles.length > store.maxFileCount;

            if (exceedsMaxCount) {
                File[] eventsList = store.listEventFiles();

                if (eventsList != null && eventsList.length > 0) {
                    File fileToDelete = eventsList[0];
                    fileToDelete.delete();
                    SynoTorLog.info("Offline - deleted a file after reaching max size allowed");
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("Couldn't delete event file: " + ex);
        }
    }
}
