/*
 * Downloads an image in the background, writes its bytes to an app-private file and decodes that
 * file into a Bitmap, then hands the result to a callback on the UI thread. doInBackground opens
 * the connection, estimates the size and checks free memory before it calls saveAndDecode.
 * onPostExecute passes the Bitmap, or null on any failure, to the listener together with the key
 * given at construction.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends AsyncTask {
    /**
     * Receives the decoded Bitmap, which may be null, from onPostExecute; when the listener is
     * null the result is dropped.
     */
    public final ImageCache.BitmapCallback listener;
    /**
     * Passed back unchanged with the Bitmap so the receiver can tell which request finished.
     */
    public final String key;


    public ImageDownloadTask(ImageCache.BitmapCallback listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    /**
     * Copies the whole stream in 8192-byte chunks into a file called name, replacing any existing
     * file under MODE_PRIVATE. It closes the file so every byte is written, then reopens it for
     * decoding. Returns null when no Application is held, when writing or reading throws, or when
     * BitmapFactory cannot decode the bytes.
     */
    public final Bitmap saveAndDecode(InputStream inputStream, String name) {
        FileOutputStream fileOutputStream = null;
        Bitmap img = null;
        FileInputStream isRead = null;

        try {
            final Application application = ApplicationHolder.application;
            if (application == null) {
                return null;
            }
            fileOutputStream = application.openFileOutput(name, Context.MODE_PRIVATE);
            int read;
            byte[] bytes = new byte[8192];
            while ((read = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, read);
            }
            fileOutputStream.close();

            isRead = application.openFileInput(name);
            img = BitmapFactory.decodeStream(isRead);

            isRead.close();

        } catch (Exception e) {
            // Failures are only logged, and img stays null.
            SynoTorLog.error("===ERR saveImage FAILED save image " + name + " , err " + e.getLocalizedMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();

                } catch (Exception e) {
                    // ignore
                }
            }
            if (isRead != null) {
                try {
                    isRead.close();

                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return img;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        InputStream input = null;
        Bitmap result = null;

        try {
            String originUri = null;

            URL url;
            // objects needs at least three elements: [0] is the image address, or the origin URI
            // when [2] holds the address actually fetched, and [1] is the file name for
            // saveAndDecode. With fewer elements this throws and the result is null.
            if (objects[2] != null) {
                url = new URL(objects[2].toString());
                originUri = objects[0].toString();
            } else {
                url = new URL(objects[0].toString());
            }

            URLConnection conn = url.openConnection();
            // The header is sent only when an alternate address was used, so the request still
            // carries the original URI.
            if (!TextUtils.isEmpty(originUri)) {
                conn.setRequestProperty("WM-Origin-Url", originUri);
            }
            conn.connect();
            int fileLength = conn.getContentLength();

            // download the file
            input = conn.getInputStream();

            // getContentLength gives -1 when the length is unknown, so available() serves as the
            // fallback estimate.
            if (fileLength == -1) {
                fileLength = input.available(); // may be some estimation of the size
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size only scales the figure passed to the memory check. For example,
            // 3000000 bytes gives inSampleSize 2 and a check for 1500000.0, and 9000000 gives 4.
            // Any length up to 2097152 leaves the default 0, so the divisor is 1.0.
            if (fileLength > 2097152) {
                if (fileLength < 8388608) {
                    options.inSampleSize = 2;

                } else {
                    options.inSampleSize = 4;
                }
            }

            // check device free memory
            if (!WindowViewUtils.hasFreeMemory(fileLength / (options.inSampleSize > 0 ? options.inSampleSize : 1.0D))) {
                SynoTorLog.error("Not enough memory for saving image!");
                return null;
            }

            InputStream input2 = new BufferedInputStream(input);

            result = saveAndDecode(input2, objects[1].toString());
            input2.close();
            input.close();

        } catch (Exception e) {
            SynoTorLog.error("Failed to retrieve image from S3 " + e.getMessage());
            result = null;

        } finally {
            if (input != null) {
                try {
                    input.close();

                } catch (Exception e2) {
                    // ignore
                }
            }
        }

        // The result is null when the memory check fails or anything throws.
        return result;
    }

    @Override
    public void onPostExecute(Object o) {
        // Runs on the UI thread after doInBackground, and the cast also accepts null.
        Bitmap bitmap = (Bitmap) o;
        super.onPostExecute(bitmap);
        if (null != listener) {
            listener.onBitmapLoaded(key, bitmap);
        }
    }
}
