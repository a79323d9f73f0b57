package abbi.io.abbisdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log line queued by SynoTorLog for the log file (FileLogger): its logcat priority, the
 * tagged message and the time it was logged. toString gives the line written to the file, e.g.
 * "2024-01-31 12:00:00.000 D/SynoTorSDK: ...".
 */
public class LogEntry {
    public final int priority;
    public final String message;
    public final long timestamp;

    public LogEntry(int priority, String message, long timestamp) {
        this.priority = priority;
        this.message = message;
        this.timestamp = timestamp;
    }

    /**
     * The logcat letter of the priority (V, D, I, W, E, A); "?" for any other value.
     */
    public String getLevel() {
        switch (priority) {
            case android.util.Log.VERBOSE:
                return "V";
            case android.util.Log.DEBUG:
                return "D";
            case android.util.Log.INFO:
                return "I";
            case android.util.Log.WARN:
                return "W";
            case android.util.Log.ERROR:
                return "E";
            case android.util.Log.ASSERT:
                return "A";
            default:
                return "?";
        }
    }

    @Override
    public String toString() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timestamp));
        return time + " " + getLevel() + "/" + message;
    }
}
