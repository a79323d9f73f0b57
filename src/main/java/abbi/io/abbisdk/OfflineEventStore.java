/*
 * Buffers JSON events in memory, writes each batch as one encrypted file under the app's
 * files/events directory, and reads back the oldest file. addOfflineEvent fills the buffer and
 * calls flushEvents once it reaches maxPendingEvents; flushEvents clears the buffer under the
 * instance lock and does the trim, encryption and write in a background task. Files are named by
 * UTC epoch seconds and sorted by modification time, so listEventFiles, readEvents and the delete
 * tasks treat index 0 as the oldest batch. The constructor starts either a full wipe or an expiry
 * sweep.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineEventStore {
    /**
     * Static, so every instance shares the directory set by the most recent constructor that found
     * a Context; it stays null when none did, and then listing and writing are skipped.
     */
    public static String eventsDirectory;
    /**
     * Shared calendar used here and by DeleteExpiredFilesTask; each use sets it to the current
     * time before reading it.
     */
    public static final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    public KeyStoreCipher encryptor;
    public ArrayList<JSONObject> pendingEvents;
    public int maxAgeDays;
    public int maxFileCount;
    public int maxPendingEvents;
    public boolean disabled;

    public OfflineEventStore(int maxAgeDays, int maxFileCount, int maxPendingEvents) {
        Application application = ApplicationHolder.getApplication();
        // Falls back to the current Activity when no Application is registered; with neither, no
        // encryptor or directory is set up.
        Context context = application != null ? application.getApplicationContext() : AppInspector.getInstance().findCurrentActivity();
        if (context != null) {
            encryptor = new KeyStoreCipher(context);
            eventsDirectory = context.getFilesDir().toString() + "/events";
        }
        pendingEvents = new ArrayList<>();
        this.maxAgeDays = maxAgeDays;
        this.maxFileCount = maxFileCount;
        this.maxPendingEvents = maxPendingEvents;

        // A zero file limit or a zero pending-event limit turns offline storage off: stored files
        // are removed and addOfflineEvent ignores further events.
        if (maxFileCount == 0 || maxPendingEvents == 0) {
            Thread thread = new Thread(new DeleteAllFilesTask(this));
            thread.start();
            disabled = true;
        } else {
            Thread expThread = new Thread(new DeleteExpiredFilesTask(this));
            expThread.start();
        }
    }

    public synchronized void flushEvents() {
        if (pendingEvents.size() > 0) {
            // The batch is serialized before clearing, so the background task writes a fixed
            // snapshot while new events keep arriving in the emptied list.
            final String json = new JSONArray(pendingEvents).toString();

            pendingEvents.clear();

            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(json)) {
                        //At each flush that hits write , trigger a cleanup run
                        synchronized (OfflineEventStore.this) {
                            // Started once per non-empty flush; it runs on its own thread and
                            // removes at most one oldest file.
                            Thread triThread = new Thread(new TrimFilesTask(OfflineEventStore.this));
                            triThread.start();
                        }
                        try {
                            if (!TextUtils.isEmpty(eventsDirectory)) {
                                File eventDir = new File(eventsDirectory);
                                eventDir.mkdirs();

                                utcCalendar.setTime(new Date());
                                // Milliseconds divided by 1000 give whole epoch seconds, so a
                                // flush at 12,345,678 ms names its file 12345.
                                String indexTime = Long.toString(utcCalendar.getTimeInMillis() / 1000);

                                // Without an encryptor nothing is written; empty ciphertext is
                                // also skipped.
                                if (encryptor != null) {
                                    String encryptedString = encryptor.encryptString(json);
                                    if (!TextUtils.isEmpty(encryptedString)) {
                                        writeEventsFile(eventsDirectory + "/" + indexTime, encryptedString);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            SynoTorLog.error("Couldn't create events directory: " + e.getLocalizedMessage());
                        } catch (Exception e) {
                            SynoTorLog.error("Couldn't encrypt events file: " + e);
                        }
                    }
                }
            });
        }
    }

    public final synchronized void writeEventsFile(String fileName, String contents) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(fileName));
            writer.write(contents);
            // Closing here flushes the buffer; the finally block matters only when write throws,
            // and a second close after success has no effect.
            writer.close();
            SynoTorLog.info("Offline - flushed events to file successfully");
        } catch (Exception e) {
            SynoTorLog.error("Couldn't write events to file: " + e.getLocalizedMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void addOfflineEvent(JSONObject event) {
        try {
            if (!disabled) {
                // Each stored event is tagged offline=1 in place, so the caller's JSONObject is
                // changed too.
                event.put("offline", "1");
                pendingEvents.add(event);

                SynoTorLog.info("Offline - added event of type: " + event.optString("type"));

                // Equality suffices because flushEvents empties the list; with maxPendingEvents 5,
                // the fifth event triggers the flush. The lock is reentrant, so the nested
                // synchronized call does not block.
                if (pendingEvents.size() == maxPendingEvents) {
                    flushEvents();
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("Could not add offline event: " + e.getLocalizedMessage());
        }
    }

    public final File[] listEventFiles() {
        if (TextUtils.isEmpty(eventsDirectory)) {
            return null;
        }

        File eventDir = new File(eventsDirectory);
        File[] list = eventDir.listFiles();

        // listFiles gives null for a missing directory; callers get null rather than an empty
        // array in both cases, which is why each caller checks for both.
        if (list == null || list.length == 0) {
            return null;
        }

        Arrays.sort(list, new FileModifiedComparator());

        return list;
    }

    public JSONArray readEvents() {
        FileInputStream is = null;
        try {
            File[] fileList = listEventFiles();
            //No files in the events directory
            if (fileList == null || fileList.length == 0) {
                return null;
            }
            File firstInLine = fileList[0];
            String indexFile = firstInLine.getName();
            //Read the first file in the queue
            if (TextUtils.isEmpty(eventsDirectory)) {
                return null;
            }
            // Only the oldest file is read, and it is not deleted here; the buffer is sized to the
            // file's length.
            byte[] buffer = new byte[(int)firstInLine.length()];
            is = new FileInputStream(eventsDirectory + "/" + indexFile);
            is.read(buffer);
            String str = new String(buffer, Charset.defaultCharset());
            if (encryptor != null) {
                // Returns null when no encryptor exists; any read, decrypt or parse failure is
                // logged and also ends in null.
                str = encryptor.decryptString(str);
                return new JSONArray(str);
            }

        } catch (IOException | JSONException e) {
            SynoTorLog.error("Couldn't read events from file: " + e.getLocalizedMessage());
        } catch (Exception e) {
            SynoTorLog.error("Couldn't decrypt events file: " + e.getLocalizedMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                SynoTorLog.error("failed to close inputStream " + e);
            }
        }

        return null;
    }
}
