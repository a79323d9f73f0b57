/*
 * Holds one mutable Bitmap, which starts as a blank 100x100 ARGB_8888 image until setBitmap
 * replaces it.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

public class BitmapHolder {
    public Bitmap bitmap;

    public BitmapHolder() {
        bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
