/*
 * Buffers log lines in memory and appends them in batches to a text file in the app's files
 * directory. Each LogEntryTask fills the next slot of buffer; when all 200 slots are full, or when
 * the app is reported as moving to the background while logging is enabled, flushBuffer hands the
 * array to a WriteLogTask and starts a fresh one. The static semaphore serialises appends from
 * concurrent tasks. copyTail copies at most the last maxTailBytes of a file to another file.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLogger implements EventBroadcaster.Listener {

    /**
     * One permit, shared by every instance, so only one WriteLogTask appends to the file at a
     * time.
     */
    public static Semaphore fileLock = new Semaphore(1);
    /**
     * Index of the next free buffer slot, and so the number of entries waiting to be written.
     */
    public AtomicInteger pendingCount = new AtomicInteger(0);
    public long maxTailBytes = 5000000L;
    public static String logFileName = "WMLogger.txt";
    public BackgroundWorker worker = null;
    /**
     * Fixed at 200 slots; LogEntryTask flushes when the count reaches this size.
     */
    public String[] buffer = new String[200];


    public FileLogger() {

        EventBroadcaster.instance.register(this, "synotor.sdk.IS_APP_FOREGROUND");

    }

    public static class WriteLogTask extends AsyncTask<String[], Void, Void> {


        @Override
        protected Void doInBackground(String[]... logEntries) {
            if(logEntries[0] != null) {
                Context context = ApplicationHolder.getContext();
                if (context != null) {

                    FileOutputStream outputStream = null;
                    OutputStreamWriter writer = null;
                    boolean locked = false;
                    try {

                        fileLock.acquire();
                        locked = true;
                        File logFile = new File(context.getFilesDir(), logFileName);
                        // The write below opens the file in append mode, so each batch adds to
                        // earlier ones.
                        if (!logFile.exists()) {
                            logFile.createNewFile();
                        }
                        outputStream = new FileOutputStream(logFile, true);
                        writer = new OutputStreamWriter(outputStream, Charset.defaultCharset());
                        for(String logEntry:logEntries[0]) {
                            // A background flush can send a partly filled array, so its empty
                            // slots are skipped.
                            if(logEntry != null) {
                                writer.append(logEntry);
                                writer.append("\n");
                            }
                        }
                        writer.close();
                        outputStream.close();
                        fileLock.release();
                        locked = false;
                    } catch (Exception e) {
                        e.getMessage();
                    } finally {
                        try {
                            if (writer != null) {
                                writer.close();
                            }
                        } catch (Exception e) {

                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (Exception e) {

                        }
                        // a failed write must not keep the lock, or later writes would block forever
                        if (locked) {
                            fileLock.release();
                        }
                    }
                }
            }
            return null;
        }

    }

    public final void copyTail(File source, File destination) {
        RandomAccessFile raf = null;
        FileOutputStream out = null;

        try {
            raf = new RandomAccessFile(source, "r");
            // Starts reading maxTailBytes from the end, or at zero for smaller files. For a
            // 7,000,000-byte file the seek goes to 2,000,000 and copies the last 5,000,000 bytes.
            raf.seek(raf.length() - maxTailBytes > 0 ? raf.length() - maxTailBytes : 0);
            // The destination is opened without append, so it is replaced by the tail.
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];

            int i = -1;
            while ((i = raf.read(buffer)) > 0) {
                out.write(buffer, 0, i );
            }

        }catch (Exception e){
            e.getMessage();
        }finally {
            try {
                if (out != null) {
                    out.close();

                }
            }catch (Exception e){

            }
            try {
                if (raf != null) {
                    raf.close();
                }
            }catch (Exception e){

            }
        }
    }

    @Override
    public void onBroadcastEvent2(String event, Bundle data) {
        switch (event) {

            case "synotor.sdk.IS_APP_FOREGROUND":
                // If the flag is missing, the app counts as in the foreground and nothing is
                // flushed.
                boolean foreground = data.getBoolean("synotor.sdk.IS_APP_FOREGROUND", true);
                if (!foreground && SynoTorLog.enabled) {
                    try {
                        flushBuffer();
                    }
                    catch (Exception e){
                        e.getMessage();
                    }
                }
                break;
        }
    }

    public final void flushBuffer(){

        // The old array goes to the task and a new one is created, so later entries cannot change
        // what the task writes.
        new WriteLogTask().execute(buffer);
        buffer = new String[200];
        pendingCount.set(0);

    }
}
