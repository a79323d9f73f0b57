/*
 * Load callback that passes the loaded bitmap to the BitmapHolder from getTarget, and does nothing
 * when that is null.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

public class SecondaryIconTarget extends WeakTarget<BitmapHolder> {
    public SecondaryIconTarget(BitmapHolder bitmapHolder) {
        super(bitmapHolder);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        BitmapHolder h = getTarget();
        if (h != null) {
            h.setBitmap(bitmap);
        }
    }
}
