/*
 * Stores a loaded WalkThru icon bitmap in the BitmapHolder given at construction, doing nothing
 * when get() returns no holder.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

public class WalkThruIconCallback extends ImageTarget<BitmapHolder> {

    public WalkThruIconCallback(BitmapHolder refrent) {
        super(refrent);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        BitmapHolder holder = get();
        if (holder != null) {
            holder.setBitmap(bitmap);
        }
    }
}
