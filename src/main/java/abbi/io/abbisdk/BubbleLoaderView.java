/*
 * A square bubble that holds an image icon and a white spinning loader, both centered, and shows
 * one of them at a time. The constructor sizes the bubble from dp values, builds both children and
 * adds them, then calls setMainBubbleState(0) so the bubble starts on the logo. Each later call to
 * setMainBubbleState hides both children, records the new state in the public state field, and
 * reveals the spinner or loads the icon asset that belongs to that state.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

public class BubbleLoaderView extends RelativeLayout {

	public final ImageView imageView;
	public final ProgressBar progressBar;
	public final RelativeLayout.LayoutParams imageParams;
	
	public int state;

	public BubbleLoaderView(Context context, int radius, int imageRadius, int margin) {
		super(context);

		int imageRadiusScaled = WindowViewUtils.dpToPx(imageRadius);
		radius = WindowViewUtils.dpToPx(radius);
		// The width and height are both the scaled radius, so the bubble is square. The params are
		// LinearLayout ones, which the parent layout must accept.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(radius, radius);
		lp.leftMargin = WindowViewUtils.dpToPx(margin);
		lp.rightMargin = WindowViewUtils.dpToPx(margin);
		setLayoutParams(lp);

		imageView = new ImageView(context);
		// The large inverse spinner style is later tinted white. Because it is wrapped in the
		// bubble, it is centered and padded.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);

		imageParams = new RelativeLayout.LayoutParams(imageRadiusScaled, imageRadiusScaled);
		imageParams.addRule(CENTER_IN_PARENT);

		// ViewCompat.setElevation takes pixels, and 15 is passed without dp scaling.
		ViewCompat.setElevation(this, 15);

		// If styling the spinner throws, the error is only logged. The bar is still added below
		// with whatever settings were applied before the failure.
		try {
			int padding = WindowViewUtils.dpToPx(10);

			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pbParams.addRule(CENTER_IN_PARENT);
			progressBar.setLayoutParams(pbParams);
			progressBar.setPadding(padding, padding, padding, padding);
			// SRC_IN keeps the drawable's shape but replaces all of its colour with white.
			progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
		} catch (Exception e) {
			SynoTorLog.error("setLoaderView error: " + e);
		}

		// The spinner is added last, so it is drawn above the image if both are ever visible.
		addView(imageView);
		addView(progressBar);

		// Starting in state 0 means a new bubble shows the logo rather than an empty view.
		setMainBubbleState(0);
	}

	public int getState() {
		return state;
	}

	// Shows either the loader or the icon that belongs to the given state
	public void setMainBubbleState(int state) {
		// The state is stored even when it matches no case, so getState can return a value that
		// shows nothing.
		this.state = state;
		imageView.setVisibility(GONE);
		progressBar.setVisibility(GONE);
		// The image params are reset on every call, because states 3, 9 and 10 swap in
		// MATCH_PARENT params. Without the reset, the next state would keep the full-bubble size.
		imageView.setLayoutParams(imageParams);

		String img;
		int padding;
		switch (state) {
			case 0:
				// Here the padding is a raw 3 and is not dp-scaled, unlike the other states.
				ViewHelper3.loadImageInto(3, BubbleAssetKeys.synotorLogoPath, imageView);
				// Only states 0, 6, 7, 9 and 10 animate the alpha back to 1. The other states
				// leave the current alpha unchanged.
				imageView.animate().alpha(1);
				imageView.setVisibility(View.VISIBLE);

				return;
			case 1:
				progressBar.setVisibility(View.VISIBLE);

				return;
			case 2:
				imageView.setVisibility(View.VISIBLE);
				ViewHelper3.loadImageInto(WindowViewUtils.dpToPx(5), BubbleAssetKeys.stopCapturePath, imageView);

				return;
			case 3:
				imageView.setVisibility(View.VISIBLE);
				// In state 3 the image fills the whole bubble with zero padding, not the smaller
				// imageRadius square.
				imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				ViewHelper3.loadImageInto(0, BubbleAssetKeys.captureElementPath, imageView);

				return;
			case 4:
				// States 4 to 8 share the same layout, a 1dp padding inside the centered
				// imageRadius square, and differ only in the asset.
				padding = WindowViewUtils.dpToPx(1);
				img = BubbleAssetKeys.previewIconPath;

				ViewHelper3.loadImageInto(padding, img, imageView);
				imageView.setVisibility(View.VISIBLE);
				return;
			case 5:
				padding = WindowViewUtils.dpToPx(1);
				img = BubbleAssetKeys.simulateIconPath;

				ViewHelper3.loadImageInto(padding, img, imageView);
				imageView.setVisibility(View.VISIBLE);
				return;
			case 6:
				padding = WindowViewUtils.dpToPx(1);
				img = BubbleAssetKeys.checkmarkPath;

				ViewHelper3.loadImageInto(padding, img, imageView);
				imageView.animate().alpha(1);

				imageView.setVisibility(View.VISIBLE);
				return;
			case 7:
				padding = WindowViewUtils.dpToPx(1);
				img = BubbleAssetKeys.editPath;

				ViewHelper3.loadImageInto(padding, img, imageView);
				imageView.animate().alpha(1);
				imageView.setVisibility(View.VISIBLE);
				return;
			case 8:
				padding = WindowViewUtils.dpToPx(1);
				img = BubbleAssetKeys.elementStatePath;

				ViewHelper3.loadImageInto(padding, img, imageView);
				imageView.setVisibility(View.VISIBLE);
				return;
			case 9:
				// States 9 and 10 fill the bubble and use 5dp padding.
				imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				padding = WindowViewUtils.dpToPx(5);
				img = BubbleAssetKeys.navigatingPwmPath;

				ViewHelper3.loadImageInto(padding, img, imageView);
				imageView.animate().alpha(1);

				imageView.setVisibility(View.VISIBLE);
				return;
			case 10:
				imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				padding = WindowViewUtils.dpToPx(5);
				img = BubbleAssetKeys.capturingPwmPath;

				ViewHelper3.loadImageInto(padding, img, imageView);
				imageView.animate().alpha(1);

				imageView.setVisibility(View.VISIBLE);
				return;
			default:
				// For any other value both children stay hidden.
				return;
		}
	}

}
