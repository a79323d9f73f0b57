package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A bitmap that arrives after the target has been cleared (null) is ignored.
 */
public class ImageViewTarget extends WeakTarget<ImageView> {


    public ImageViewTarget(ImageView base) {
        super(base);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageView imageView = getTarget();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

}
