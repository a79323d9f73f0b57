/*
 * Declares hooks a subclass must supply: building a Path between two points, reporting a font
 * result or failure code, and running work on disk I/O or the main thread.
 */
package abbi.io.abbisdk;

import android.graphics.Path;
import android.graphics.Typeface;

public abstract class FontExecutorCallbacks {

    public abstract Path getPath(float x1, float y1, float x2, float y2);

    public abstract void onFontRetrievalFailed(int reason);
    public abstract void onFontRetrieved(Typeface typeface, boolean hasError);
    public abstract void executeOnDiskIO(Runnable runnable);
    public abstract void postToMainThread(Runnable runnable);

    public abstract boolean isMainThread();
}
