/*
 * Sets the toolbar's navigation icon from whatever bitmap navigationIcon holds when the task runs.
 * It is posted shortly after the toolbar is built and skips when either field is null.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import android.graphics.drawable.BitmapDrawable;

public class NavigationIconTask implements Runnable {
    @Override
    public void run() {
        if (activity.toolbar != null && activity.navigationIcon != null) {
            activity.toolbar.setNavigationIcon(new BitmapDrawable(activity.getResources(), activity.navigationIcon.bitmap));
        }
    }

    public final WMPromotionsActivity activity;

    public NavigationIconTask(WMPromotionsActivity activity) {
        this.activity = activity;
    }
}
