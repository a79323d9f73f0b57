/*
 * Image-load callback that sets the loaded bitmap as the icon of the wrapped CtaButton and skips
 * this if the target is gone.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

public class DoneIconTarget extends ImageTarget<CtaButton> {

    public DoneIconTarget(CtaButton taggedImageView) {
        super(taggedImageView);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        CtaButton imgView = getTarget();
        if (imgView != null) {
            imgView.setIcon(bitmap);
        }
    }
}
