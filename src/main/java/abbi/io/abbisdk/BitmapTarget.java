package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * If the ImageView is gone when the bitmap arrives, the bitmap is dropped.
 */
public class BitmapTarget extends ImageTarget<ImageView> {

    public BitmapTarget(ImageView ref) {
        super(ref);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageView view = get();
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
