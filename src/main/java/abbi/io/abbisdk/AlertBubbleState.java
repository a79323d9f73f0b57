/*
 * Shows the green main bubble, whose state depends on active, and can add a bold gold "!" badge on
 * a rounded graphite background. The base reset runs first, so every other control stays hidden.
 */
package abbi.io.abbisdk;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

public class AlertBubbleState extends ViewState.DefaultBubbleState {
    public final boolean active;
    public final boolean showBadge;
    public AlertBubbleState(boolean active, boolean showBadge) {
        this.active = active;
        this.showBadge = showBadge;
    }
    @Override
    public void apply(BubbleLayout layout) {
        // Runs first so the badge and the other controls start hidden. The showBadge branch below
        // then changes only the badge.
        super.apply(layout);
        BubbleLoaderView mainButton = layout.getMainBubbleView();
        mainButton.setVisibility(View.VISIBLE);

        WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorGreen));
        TextView badge = layout.getEditWtBadge();
        if (active) {
            mainButton.setMainBubbleState(1);
        } else {
            mainButton.setMainBubbleState(8);
        }
        if (showBadge) {
            badge.setVisibility(View.VISIBLE);
            badge.setTextColor(Color.parseColor(ThemeConstants.colorGold));
            badge.setTypeface(null, Typeface.BOLD);
            badge.setText("!");
            GradientDrawable shape = new GradientDrawable();
            // A radius this large rounds the badge's corners fully into a pill or circle shape.
            shape.setCornerRadius(100f);
            shape.setColor(Color.parseColor(ThemeConstants.colorGraphite));
            badge.setBackground(shape);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
