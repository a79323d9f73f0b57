/*
 * A circular status badge. The constructor gives the badge dp margins for a LinearLayout parent
 * and centers an elevated square icon view of the given dp size inside it. setState chooses a fill
 * color, padding and icon path for the state, sets the oval as the icon's background, and loads
 * the icon through ImageCache into a BubbleIconTarget.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

public class StatusBubbleView extends RelativeLayout {

    public int state;
    public ImageView iconView;
    public GradientDrawable bubbleDrawable;

    public StatusBubbleView(Context context, int size, int margin) {
        super(context);

        // The params are LinearLayout params, so the badge is laid out with side margins inside a
        // LinearLayout parent; size and margin are given in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = WindowViewUtils.dpToPx(margin);
        params.rightMargin = WindowViewUtils.dpToPx(margin);
        setLayoutParams(params);

        int sizePx = WindowViewUtils.dpToPx(size);
        bubbleDrawable = new GradientDrawable();
        bubbleDrawable.setShape(GradientDrawable.OVAL);
        // The intrinsic size of the oval matches the icon view's fixed size, so the background
        // fills it as a circle.
        bubbleDrawable.setSize(sizePx, sizePx);

        iconView = new ImageView(context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(sizePx, sizePx);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconView.setLayoutParams(iconParams);
        // The elevation lifts the icon view, which carries the colored oval, above its siblings.
        ViewCompat.setElevation(iconView, 12);

        addView(iconView);
    }

    public int getState() {
        return state;
    }

    /**
     * States 3 and 4 show the info icon on green or dark pink, with 7 dp padding except 5 dp on
     * the left. State 2 shows the white cancel icon on the error color and leaves padding as it
     * was. Any other state keeps the previous color, padding and icon, loads nothing and logs an
     * error.
     */
    public void setState(int state) {
        this.state = state;

        String url = null;
        int padding = 0;
        switch (state) {
            case 3:
                bubbleDrawable.setColor(Color.parseColor(ThemeConstants.colorGreen));
                padding = WindowViewUtils.dpToPx(7);
                iconView.setPadding(WindowViewUtils.dpToPx(5), padding, padding, padding);
                url = BubbleAssetKeys.infoPath;
                break;
            case 4:
                bubbleDrawable.setColor(Color.parseColor(ThemeConstants.colorPinkDark));
                padding = WindowViewUtils.dpToPx(7);
                iconView.setPadding(WindowViewUtils.dpToPx(5), padding, padding, padding);
                url = BubbleAssetKeys.infoPath;
                break;
            case 2:
                bubbleDrawable.setColor(Color.parseColor(ThemeConstants.colorError));
                url = BubbleAssetKeys.cancelWhitePath;
                break;
        }
        // Applied on every call, including unknown states, so the oval always backs the icon view.
        WindowViewUtils.setViewBackground(iconView, bubbleDrawable);

        if (url != null) {
            BubbleIconTarget iconTarget = new BubbleIconTarget(iconView);
            ImageCache.getInstance().loadImage(url, iconTarget);
        } else {
            SynoTorLog.error("Failed to load secondary bubble image");
        }
    }
}
