/*
 * Image-load callback that shows the loaded bitmap in the wrapped ImageView and does nothing if
 * getTarget returns null.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BubbleIconTarget extends ImageTarget<ImageView> {

    public BubbleIconTarget(ImageView imgView) {
        super(imgView);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageView imgView = getTarget();
        if (imgView != null) {
            imgView.setImageBitmap(bitmap);
        }
    }
}
