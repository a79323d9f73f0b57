/*
 * Stores the simulate icon bitmap and, if the activity's simulate menu item already exists, shows
 * it there at once. A bitmap loaded earlier is picked up when the menu is built.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.BitmapHolder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class SimulateIconHolder extends BitmapHolder {

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (activity.simulateItem != null) {
            activity.simulateItem.setIcon(new BitmapDrawable(activity.getResources(), bitmap));
        }
    }

    public final WMPromotionsActivity activity;

    public SimulateIconHolder(WMPromotionsActivity activity) {
        this.activity = activity;
    }
}
