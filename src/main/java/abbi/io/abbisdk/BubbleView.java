/*
 * Builds a round white bubble that holds a centered icon, sized and spaced in dp from the
 * constructor arguments. setState records a state number. For states 2 and 3 it asks ImageCache
 * for the matching asset, and a BubbleImageCallback puts the loaded bitmap into bubbleImage.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

public class BubbleView extends RelativeLayout {

    public GradientDrawable bubbleBackground;
    public ImageView bubbleImage;
    public int state;

    @SuppressLint("NewApi")
    public BubbleView(Context context, int rawSize, int rawMargins) {
        super(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = WindowViewUtils.dpToPx(rawMargins);
        layoutParams.rightMargin = WindowViewUtils.dpToPx(rawMargins);
        this.setLayoutParams(layoutParams);

        // The same pixel size drives both the oval background and the image's layout params, so
        // the icon area matches the circle; for example, rawSize 50 gives a 50dp square for both.
        int size = WindowViewUtils.dpToPx(rawSize);
        bubbleBackground = new GradientDrawable();
        bubbleBackground.setShape(GradientDrawable.OVAL);
        bubbleBackground.setSize(size, size);
        bubbleBackground.setColor(Color.WHITE);

        bubbleImage = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(size, size);
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        bubbleImage.setCropToPadding(true);
        bubbleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The 10dp padding, together with CENTER_INSIDE and crop-to-padding, keeps the icon inside
        // the circle's edge.
        int padding = WindowViewUtils.dpToPx(10);
        bubbleImage.setPadding(padding, padding, padding, padding);
        bubbleImage.setLayoutParams(layoutParams1);
        ViewCompat.setElevation(bubbleImage, bubbleImageElevation);

        addView(bubbleImage);
    }

    private static final float bubbleImageElevation = 12;

    public int getState() {
        return state;
    }

    /**
     * Stores the value first, then reapplies the oval background on every call. Only 2 and 3 pick
     * an asset; any other value logs an error and leaves the current image as it is.
     */
    public void setState(int value) {
        state = value;
        String path = null;
        switch (value) {
            case 2:
                path = BubbleAssetKeys.navigatePath;
                break;
            case 3:
                path = BubbleAssetKeys.capturePath;
                break;
        }
        WindowViewUtils.setViewBackground(bubbleImage, bubbleBackground);
        if (path != null) {
            BubbleImageCallback callback = new BubbleImageCallback(bubbleImage);
            ImageCache.getInstance().loadImage(path, callback);
        }
        else {
            SynoTorLog.error("Failed to load secondary bubble image");
        }
    }
}
