/*
 * Saves a bitmap as a JPEG in a temporary cache file and uploads it as a multipart form part to a
 * URL carrying device and OS query parameters. It then deletes the temporary file whether or not
 * the upload succeeded. Nothing happens when no Application is registered, since the cache
 * directory comes from it.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotUploadTask implements Runnable {
    /**
     * Used only for appendDeviceIds, which adds did and osid query parameters to the upload URL.
     */
    public final NetworkClient owner;
    public final String screenshotName;
    public final Bitmap bitmap;
    public final String uploadUrl;
    public final String authToken;
    public final String appKey;

    public ScreenshotUploadTask(NetworkClient owner, String screenshotName, Bitmap bitmap, String uploadUrl, String authToken, String appKey) {
        this.owner = owner;
        this.screenshotName = screenshotName;
        this.bitmap = bitmap;
        this.uploadUrl = uploadUrl;
        this.authToken = authToken;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        // create a file to write bitmap data
        FileOutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        File screenshotFile = null;
        Application application = ApplicationHolder.getApplication();

        if (application != null) {
            try {
                // With a null suffix, createTempFile appends .tmp, so the cache file name is the
                // prefix, a generated part, then .tmp; the name the server sees is set separately
                // below.
                screenshotFile = File.createTempFile("screenshot_" + screenshotName + ".jpg", null, application.getApplicationContext().getCacheDir());
                outputStream = new FileOutputStream(screenshotFile);

                bufferedOutputStream = new BufferedOutputStream(outputStream);
                // Quality 40 on the 0 to 100 JPEG scale trades image detail for a smaller upload.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bufferedOutputStream);
                // Flushing pushes the buffered bytes into the file before the file is read for the
                // upload.
                bufferedOutputStream.flush();

                // full uri
                String effectiveUrl = owner.appendDeviceIds(uploadUrl);

                MultipartRequest multipartRequest = new MultipartRequest(effectiveUrl, "UTF-8", this.authToken, this.appKey);

                // The server receives the file under the field userfile, named screenshotName plus
                // .jpg, not under the temporary file's name.
                multipartRequest.writeFilePart("userfile", screenshotFile, screenshotName + ".jpg");

                multipartRequest.readResponseLines();

                SynoTorLog.info("Screenshot sent!");
            } catch (Exception ex) {
                SynoTorLog.error("Failed to upload image! " + ex.getMessage());
            } finally {
                // The streams are closed here and the temporary file is removed from the cache
                // directory.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }

                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                } catch (IOException ioe) {
                    SynoTorLog.error("Failed to close OutPutStream or FileOutputStream!");
                }
                if (screenshotFile != null) {
                    screenshotFile.delete();
                }
            }
        }
    }
}
