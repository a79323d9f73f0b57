package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageButton;

/**
 * Puts the loaded "+" icon on the capture button of the highlight overlay; skipped when the
 * button is gone.
 */
public class PlusButtonIconTarget extends WeakTarget<ImageButton> {

    public PlusButtonIconTarget(ImageButton button) {
        super(button);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageButton button = getTarget();
        if (button != null) {
            button.setImageBitmap(bitmap);
        }
    }
}
