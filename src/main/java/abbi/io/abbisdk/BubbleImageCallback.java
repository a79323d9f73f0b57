/*
 * Receives a loaded bitmap and shows it in the ImageView given at construction, doing nothing when
 * get() returns no view.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BubbleImageCallback extends ImageTarget<ImageView> {

    public BubbleImageCallback(ImageView refrent) {
        super(refrent);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageView imageView = get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
