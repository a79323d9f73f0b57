/*
 * Deletes event files whose last-modified day is more than maxAgeDays whole UTC days before today;
 * the store runs it on a new thread at creation when offline storage is enabled.
 */
package abbi.io.abbisdk;

import java.io.File;
import java.util.Date;

public class DeleteExpiredFilesTask implements Runnable {
    public final OfflineEventStore store;

    public DeleteExpiredFilesTask(OfflineEventStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        try {
            File[] eventsList = store.listEventFiles();

            if (eventsList == null || eventsList.length == 0) {
                return;
            }

            for (File file : eventsList) {
                Date lastModified = new Date(file.lastModified());
                OfflineEventStore.utcCalendar.setTime(new Date());

                // Dividing epoch milliseconds by 86,400,000 gives whole days since the epoch, so
                // with maxAgeDays 7 a file modified 8 days ago is deleted (8 > 7), while one
                // exactly 7 days old stays.
                int lastModifiedDay = (int) (lastModified.getTime() / (1000 * 60 * 60 * 24));
                int todayDay = (int) (OfflineEventStore.utcCalendar.getTime().getTime() / (1000 * 60 * 60 * 24));

                boolean shouldDelete = todayDay - lastModifiedDay > store.maxAgeDays;

                if (shouldDelete) {
                    file.delete();
                    SynoTorLog.info("Offline - deleted a file older than max days allowed");
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("Couldn't delete event file: " + ex);
        }
    }
}
