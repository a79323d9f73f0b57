/*
 * Puts a bitmap from the image cache onto the greyed start-precise button, held weakly through
 * WeakTarget.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class StartPreciseGreyedIconTarget extends WeakTarget<ImageView> {

    public StartPreciseGreyedIconTarget(ImageView imageView) {
        super(imageView);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageView imageView = getTarget();
        // The button may already be gone when the image arrives; the bitmap is then dropped.
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
