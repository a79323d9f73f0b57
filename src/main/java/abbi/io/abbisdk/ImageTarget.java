package abbi.io.abbisdk;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * A receiver for a bitmap loaded by ImageCache.loadImage. It keeps only a weak reference to the
 * object the bitmap is meant for (a view or a BitmapHolder), so a pending load does not keep a
 * view alive; get()/getTarget() return null once that object is gone and the bitmap is dropped.
 */
public abstract class ImageTarget<T> {

    public final WeakReference<T> reference;

    public ImageTarget(T target) {
        this.reference = new WeakReference<>(target);
    }

    /** The object the bitmap is for, or null when it was collected. */
    public T get() {
        return reference.get();
    }

    /** Same as get(). */
    public T getTarget() {
        return reference.get();
    }

    /** Called on the main thread by ImageCache once the bitmap for the requested file is ready. */
    public abstract void onBitmapLoaded(Bitmap bitmap);
}
