package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapTarget extends ImageTarget<ImageView> {

	public BitmapTarget(ImageView v) {
		super(v);
	}

	@Override
	public void onBitmapReady(Bitmap bitmap) {
		// get() can return null; the bitmap is then not shown.
		ImageView v = get();
		if (v != null)
			v.setImageBitmap(bitmap);
	}
}
