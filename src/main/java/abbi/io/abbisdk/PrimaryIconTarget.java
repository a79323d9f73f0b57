/*
 * Load callback that hands the loaded bitmap to the BitmapHolder from getTarget, doing nothing
 * when that is null.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

public class PrimaryIconTarget extends WeakTarget<BitmapHolder> {
    public PrimaryIconTarget(BitmapHolder bitmapHolder) {
        super(bitmapHolder);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        BitmapHolder h = getTarget();
        if (h != null)
            h.setBitmap(bitmap);
    }
}
