package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Sets a loaded bitmap on an {@link ImageView}.
 */
public class ImageViewTarget extends WeakTarget<ImageView> {

  public ImageViewTarget(ImageView target) {
    super(target);
  }

  /**
   * Does nothing when get() returns no view; otherwise the bitmap replaces the image.
   */
  @Override
  public void onBitmapLoaded(Bitmap bitmap) {
    ImageView imageView = get();
    if (imageView != null) {
      imageView.setImageBitmap(bitmap);
    }
  }

}
