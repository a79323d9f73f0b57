package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Keeps the ImageView weakly; if it is gone when the bitmap arrives, the bitmap is dropped.
 */
public class BitmapTarget extends WeakTarget<ImageView> {

    public BitmapTarget(ImageView ref) {
        super(ref);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        ImageView view = get();
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
