/*
 * Timer task that polls the position of the owner view's anchor in its window on each tick. It
 * keeps the previous tick's location in the owner's anchorLocation and counts consecutive
 * unchanged ticks in the owner's stableCount. Once that count passes 3, it posts an
 * ElementActionRunnable to the main thread and cancels the owner's timer.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.TimerTask;

public class StablePositionTask extends TimerTask {

    public final WMPromotion promotion;
    public final WalkthroughTooltipView owner;

    public StablePositionTask(WalkthroughTooltipView view, WMPromotion proms) {
        this.owner = view;
        this.promotion = proms;
    }

    @Override
    public void run() {
        // once the anchor stays in place for several ticks, apply the step's elements and stop polling
        try {
            View anchorView = owner.anchorView;
            if (anchorView == null) return;

            int[] location = new int[2];
            anchorView.getLocationInWindow(location);

            // Any movement resets the count to 0. Example: four further ticks at the same spot
            // raise it 0, 1, 2, 3, 4, and 4 passes the check below.
            owner.stableCount = location[0] == owner.anchorLocation[0] && location[1] == owner.anchorLocation[1]
                    ? owner.stableCount + 1 : 0;
            owner.anchorLocation[0] = location[0];
            owner.anchorLocation[1] = location[1];


            if (owner.stableCount > 3)  {

                new Handler(Looper.getMainLooper()).post(new ElementActionRunnable(this));

                // Cancelling the timer stops later ticks, so the runnable is posted once per
                // stable period instead of on every tick.
                if (owner.timer != null) {
                    owner.timer.cancel();
                    owner.timer = null;
                }

            }
        } catch (Exception e){
            SynoTorLog.error(e.toString());
        }

    }
}
