/*
 * Downloads one named list over HTTP in the background and writes it, line by line, to a text file
 * in the current activity's files directory. It then reports to a shared SessionCallbacks object.
 * Each task removes its own list name from that object's listeners and calls onListsDownloaded
 * when nothing is left after the removal. That bookkeeping also runs when no activity is found,
 * the URL is null, the status is not 200, or the download throws, so a failed list still counts as
 * finished.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class ListDownloadTask extends AsyncTask<Void, Void, Void> {

    public final String listName;
    public final String url;
    public final SdkListener callback;

    public ListDownloadTask(String listName, String url, final SdkListener callback) {
        this.listName = listName;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Void... v) {
        Activity contextActivity = AppInspector.getInstance().findCurrentActivity();
        if (contextActivity != null) {
            HttpURLConnection conn = null;
            InputStream is = null;
            BufferedReader br = null;

            try {
                if (url != null) {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Only a 200 response rewrites the file; any other status leaves an earlier
                    // copy of the list as it was.
                    if (conn.getResponseCode() == 200) {

                        is = new BufferedInputStream(conn.getInputStream());
                        br = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
                        // The path is lists/<listName>.txt under the app's files directory, so
                        // listName "vip" gives files/lists/vip.txt.
                        File listsFile = new File(contextActivity.getFilesDir(), "lists/" + listName + ".txt");

                        if (listsFile.exists()) {
                            listsFile.delete();
                        }
                        // mkdirs creates the lists directory on the first download; the old file
                        // was deleted just above, so createNewFile starts from an empty file.
                        listsFile.getParentFile().mkdirs();
                        listsFile.createNewFile();

                        FileOutputStream fos = new FileOutputStream(listsFile);
                        OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.defaultCharset());

                        try {
                            String line;
                            // readLine strips each line terminator and the loop writes "\n"
                            // instead, so CRLF input is saved with LF endings and the last line
                            // always ends with a newline.
                            while ((line = br.readLine()) != null) {
                                // Appends the string to the file
                                osw.append(line);
                                osw.append("\n");
                            }
                        } finally {
                            // The nested finally closes the FileOutputStream even when closing the
                            // writer throws.
                            try {
                                osw.close();
                            } finally {
                                fos.close();
                            }
                        }
                        is.close();
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the callback step below still runs;
                // lines already written stay in the file.
                SynoTorLog.error("Failed to download and save file " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Close errors are ignored here; the stream may already have been closed after the
                // copy loop.
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        if (callback != null) {
            // The callback must be a SessionCallbacks; any other SdkListener fails with a
            // ClassCastException at this cast.
            SessionCallbacks callbacks = (SessionCallbacks) callback;
            callbacks.listeners.remove(this.listName);
            // all pending lists are downloaded
            if (callbacks.listeners.isEmpty()) {
                callbacks.app.onListsDownloaded();
            }
        }
        return null;
    }
}
