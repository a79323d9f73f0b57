/*
 * Shows a loaded bitmap in the ImageView held by ImageTarget, and does nothing when get() returns
 * null.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Sets a loaded bitmap on an {@link ImageView}.
 */
public class ImageViewTarget extends ImageTarget<ImageView> {

    public ImageViewTarget(ImageView view) {
        super(view);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageView root = get();
        if (root != null)
            root.setImageBitmap(bitmap);
    }
}
