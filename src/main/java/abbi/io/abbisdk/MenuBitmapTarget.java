/*
 * Image cache callback that puts a loaded bitmap on a menu icon, and does nothing if the target no
 * longer has an ImageView.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class MenuBitmapTarget extends ImageTarget<ImageView> {


    public MenuBitmapTarget(ImageView view) {
        super(view);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageView iv = get();

        if (iv != null) {
            iv.setImageBitmap(bitmap);
        }
    }
}
