/*
 * Takes each bitmap delivered to onBitmapLoaded and sets it on the ImageView held by ImageTarget,
 * skipping the call when getTarget() returns null.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class LanguageIconTarget extends ImageTarget<ImageView> {

    public LanguageIconTarget(ImageView imageView) {
        super(imageView);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageView imageView = getTarget();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

}
