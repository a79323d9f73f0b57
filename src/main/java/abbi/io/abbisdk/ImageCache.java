/*
 * Loads bitmaps keyed by the last path segment of an image URL and fans each result out to every
 * target that asked for it. loadImage starts one BitmapLoadTask per file name, handing it
 * bitmapListener, and queues each requesting ImageTarget in the shared static pendingCallbacks
 * map. bitmapListener then passes the bitmap to every queued target and drops the entry. Access
 * goes through a lazily created singleton.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {

    public static final Object lock = new Object(); /* used for synchronization */
    public 	static volatile ImageCache instance; /* singleton access */


    public interface BitmapCallback {
        public void onBitmapLoaded(String fileName, Bitmap bitmap);
    }

    public static final ConcurrentHashMap<String, List<ImageTarget>> pendingCallbacks = new ConcurrentHashMap<>();

    /**
     * Double-checked locking: the volatile instance is read once into r, and the lock is taken
     * only while no instance exists yet.
     */
    public static ImageCache getInstance() {
        ImageCache r = instance;
        if (r == null) {
            synchronized (lock) {
                r = instance;
                if (r == null) {
                    instance = r = new ImageCache();
                }
            }
        }
        return r;
    }


    public final void deleteImage(String fileName) {

        try {
            File file = new File(fileName);
            file.delete();
        } catch (Exception e) {
            SynoTorLog.error("===ERR deleteImage FAILED " + fileName + " , err " + e.getMessage());
        }
    }

    public final static BitmapCallback bitmapListener = new BitmapCallback() {
        @Override
        public void onBitmapLoaded(String fileName, Bitmap bitmap) {
            try {
                // A file name with no queued entry is ignored.
                if (pendingCallbacks.containsKey(fileName)) {

                    List<ImageTarget> pendingList = pendingCallbacks.get(fileName);

                    for(ImageTarget pendingCallback : pendingList) {
                        // A null bitmap reaches no target, but the entry is still removed below.
                        if (pendingCallback != null && bitmap != null)
                            pendingCallback.onBitmapLoaded(bitmap);
                    }

                    // Removing the entry means a later loadImage for the same file name starts a
                    // fresh task instead of waiting on this one.
                    pendingCallbacks.remove(fileName);
                }
            } catch (Exception e) {
                SynoTorLog.error("failed to handle with bitmap " + e.getMessage());
            }
        }
    };




    public void loadImage(String imageUrl, ImageTarget target) {
        try {
            String fileName = extractFileName(imageUrl);

            Application app= ApplicationHolder.getApplication();
            if (app != null) {

                // Only the first request for a file name starts a task. For example,
                // "img/icons/logo.png" and "cdn/logo.png" both key on "logo.png", so the second
                // call only appends its target to the existing list.
                if(!pendingCallbacks.containsKey(fileName)) {
                    List<ImageTarget> pendingCallbacksList = new ArrayList<>();
                    pendingCallbacks.put(fileName, pendingCallbacksList);

                    BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(app, imageUrl, fileName, bitmapListener);
                    bitmapLoadTask.execute(new String[]{fileName});
                }

                // A null target still triggers the load but gets no callback.
                if(target != null) {
                    List<ImageTarget> pendingCallbacks = ImageCache.pendingCallbacks.get(fileName);
                    pendingCallbacks.add(target);
                }
            }

        } catch (Exception e) {
            SynoTorLog.error("failed to get img " + e.getMessage());
        }
    }

    /**
     * Takes the text after the last slash: "a/b/c.png" gives "c.png", and "a/b/" gives "b" because
     * split drops trailing empty strings. Input "/" splits to an empty array, so the index fails
     * and the input itself is returned, as it is for null.
     */
    public final String extractFileName(String imageUrl) {
        try {
            String[] tokens = imageUrl.split("/");
            return tokens[tokens.length-1];
        } catch (Exception e) {
            return imageUrl;
        }
    }



}
