package abbi.io.abbisdk.powermode.ui.testcampaigns;

import android.graphics.drawable.Drawable;

/**
 * Restyles the campaign list toolbar when the search view expands (white bar) or collapses (blue
 * bar): background colour and navigation icon. Run on the UI thread.
 */
public class ToolbarStyleRunnable implements Runnable {
    public final WMPromotionsActivity activity;
    public final int color;
    public final Drawable navigationIcon;

    public ToolbarStyleRunnable(WMPromotionsActivity activity, int color, Drawable navigationIcon) {
        this.activity = activity;
        this.color = color;
        this.navigationIcon = navigationIcon;
    }

    @Override
    public void run() {
        if (activity.toolbar != null) {
            activity.toolbar.setBackgroundColor(color);
            if (navigationIcon != null) {
                activity.toolbar.setNavigationIcon(navigationIcon);
            }
        }
    }
}
