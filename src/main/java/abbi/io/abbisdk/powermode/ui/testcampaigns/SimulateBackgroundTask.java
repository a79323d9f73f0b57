/*
 * Recolours the activity's toolbar with the given colour. In simulate state 2 it also swaps the
 * simulate menu item's icon. Each step is skipped when its view is null, so the task can run
 * before the menu exists.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import android.graphics.drawable.Drawable;

public class SimulateBackgroundTask implements Runnable {
    @Override
    public void run() {

        if (activity.toolbar != null) {
            activity.toolbar.setBackgroundColor(color);
        }

        if (activity.activityState == 2) {
            if (activity.simulateItem != null) {
                activity.simulateItem.setIcon(icon);
            }
        }
    }

    public final WMPromotionsActivity activity;
    public final int color;
    public final Drawable icon;

    public SimulateBackgroundTask(WMPromotionsActivity activity, int color, Drawable icon) {
        this.activity = activity;
        this.color = color;
        this.icon = icon;
    }
}
