/*
 * Image load target that puts a loaded bitmap into its ImageView and skips it when getTarget
 * returns null. RatingStarsView uses it for the first plain images set when the stars are built.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class UnselectedStarTarget extends ImageTarget<ImageView> {

	public UnselectedStarTarget(ImageView view) {
		super(view);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		ImageView view = this.getTarget();
		if (view != null) {
			view.setImageBitmap(bitmap);
		}
	}
}
