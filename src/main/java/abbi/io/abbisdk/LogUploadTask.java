/*
 * Uploads a log file as a multipart form part on a background thread, shows a success toast on the
 * main thread, and removes the local file afterwards.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class LogUploadTask implements Runnable {
    public final String url;
    public final String authToken;
    public final String appKey;
    public final File logFile;

    public LogUploadTask(String uri, String authToken, String appKey, File logFile) {
        this.url = uri;
        this.authToken = authToken;
        this.appKey = appKey;
        this.logFile = logFile;
    }

    @Override
    public void run() {
        try {
            SynoTorLog.debug("=== VENDOR SEND LOGS " + url);

            MultipartRequest request = new MultipartRequest(url, "UTF-8", authToken, appKey);

            request.writeFilePart("userfile", logFile, "logs.txt");

            request.readResponseLines();

            // Reached only when the request and the response read did not throw; Toast must be
            // shown from the main looper, hence the Handler.
            new Handler(Looper.getMainLooper()).post(new LogUploadSuccessNotifier());
        } catch (Exception ex) {
            SynoTorLog.error("Failed to upload log file: " + ex.getLocalizedMessage());
        } finally {
            // Runs on success and failure alike, so a failed upload does not keep the file for a
            // retry.
            logFile.delete();
        }
    }
}
