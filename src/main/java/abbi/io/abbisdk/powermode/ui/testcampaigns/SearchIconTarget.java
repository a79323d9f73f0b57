/*
 * Receives a loaded bitmap and passes it to the BitmapHolder given at construction; when get()
 * yields null the bitmap is discarded.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.BitmapHolder;
import abbi.io.abbisdk.ImageTarget;

import android.graphics.Bitmap;

public class SearchIconTarget extends ImageTarget<BitmapHolder> {
    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        BitmapHolder holder = get();

        if (holder != null) {
            holder.setBitmap(bitmap);
        }
    }

    public SearchIconTarget(BitmapHolder pHolder) {
        super(pHolder);
    }
}
