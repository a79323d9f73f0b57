/*
 * Adds a log entry's text to the logger's buffer in the next free slot and flushes the buffer once
 * the count reaches its 200-slot capacity.
 */
package abbi.io.abbisdk;

public class LogEntryTask implements Runnable {
    public final FileLogger logger;
    public final LogEntry entry;

    public LogEntryTask(FileLogger logger, LogEntry entry) {
        this.logger = logger;
        this.entry = entry;
    }

    @Override
    public void run() {
        try {
            logger.buffer[logger.pendingCount.getAndIncrement()] = this.entry.toString();
            int syncIndex = logger.pendingCount.get();
            if ((syncIndex == 200)) {
                logger.flushBuffer();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
