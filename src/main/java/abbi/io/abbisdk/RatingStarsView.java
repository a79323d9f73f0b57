/*
 * Row of clickable star images that serves as a rating input. Style 2 builds images tagged 2 and 4
 * and halves the stored value when it is read. Other styles build images tagged 1 to 5. A click
 * stores the tag as the rating, notifies the listener and swaps the images. setValue does the same
 * without notifying.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.Locale;

public class RatingStarsView extends LinearLayout implements View.OnClickListener, RatingInput {

	public final int style;
	/**
	 * -1 means no rating is chosen, and getValue returns it unchanged in every style.
	 */
	public int rating = -1;
	public RatingBar.OnRatingBarChangeListener changeListener;

	public RatingStarsView(Context context, int style) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		this.style = style;
		int max = 5;
		int step = 1;
		final int PADDING_FIVE_DP = WindowViewUtils.dpToPx(5);
		// style 2 shows every second image and stores doubled values
		if (style == 2) {
			max = 4;
			step = 2;
			this.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			setPadding(PADDING_FIVE_DP, 0, PADDING_FIVE_DP, 0);
		}

		ImageView imageView;
		// Example: style 2 gives i = 2 and 4, so there are two images with descriptions 1 and 2.
		// Other styles give i = 1 to 5 with matching descriptions.
		for (int i = step; i <= max; i+= step) {

			imageView = new SquareImageView(context);
			imageView.setContentDescription(Integer.toString(i / step));
			// Asset paths are formatted with the raw tag, so style 2 loads the assets for 2 and 4.
			String path = String.format(Locale.US, BubbleAssetKeys.ratePath, i);
			ImageCache.getInstance().loadImage(path, new UnselectedStarTarget(imageView));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1f;
			params.setMargins(PADDING_FIVE_DP, 5, PADDING_FIVE_DP, 5);
			// Style 2 discards the weighted params and uses fixed 72 dp squares with 16 dp side
			// margins instead.
			if (this.style == 2) {
				int size = WindowViewUtils.dpToPx(72);
				params = new LinearLayout.LayoutParams(size, size);
				int margin = WindowViewUtils.dpToPx(16);
				params.setMargins(margin, 0, margin, 0);
			}

			imageView.setTag(i);
			imageView.setOnClickListener(this);
			this.addView(imageView, params);

			path = String.format(Locale.US, BubbleAssetKeys.rateFillPath, i);
			// The filled asset is requested with no target, so nothing is shown from this call.
			ImageCache.getInstance().loadImage(path, null);
		}
	}


	private void setSelectedImage(int value) {
		ImageView currentView;
		for (int i = 0; i < this.getChildCount(); i++) {
			currentView = (ImageView) this.getChildAt(i);
			int tag = (int) currentView.getTag();
			// Only the image whose tag equals the value gets the filled asset and all others get
			// the plain one, so at most one star looks selected.
			String path = String.format(Locale.US, tag == value ? BubbleAssetKeys.rateFillPath : BubbleAssetKeys.ratePath, tag);
			ImageCache.getInstance().loadImage(path, new SelectedStarTarget(currentView));
		}
	}

	@Override
	public int getValue() {
		// Example: style 2 with rating 4 returns 2, and rating -1 stays -1.
		return this.style == 2 && this.rating != -1 ? this.rating / 2 : this.rating;
	}

	@Override
	public void onClick(View v) {
		try {
			this.rating = (int) v.getTag();
			if (this.changeListener != null) {
				// The listener gets the raw tag. In style 2 it sees 2 or 4, while getValue returns
				// 1 or 2.
				this.changeListener.onRatingChanged(null, this.rating, false);
			}
			setSelectedImage(this.rating);
		} catch (Exception e) {
			SynoTorLog.error(e.getMessage());
		}
	}

	@Override
	public void setListener(RatingBar.OnRatingBarChangeListener listener) {
		this.changeListener = listener;
	}

	public void setValue(int value) {
		this.rating = value;
		if (this.style == 2) {
			// In style 2 the input is doubled to match the tags, so setValue(2) selects the image
			// tagged 4.
			this.rating = rating * 2;
		}
		setSelectedImage(this.rating);
	}
}
