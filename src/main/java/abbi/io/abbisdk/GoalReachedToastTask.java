/*
 * Shows a short toast naming a reached tracked event over the current activity; nothing is shown
 * without an activity, and any failure is logged rather than thrown.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class GoalReachedToastTask implements Runnable{

    public final String goalName;

    public GoalReachedToastTask(String goalName) {
        this.goalName = goalName;
    }

    @Override
    public void run() {
        try {
            final Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity != null) {
                final Toast toast = Toast.makeText(activity, "Reached Tracked Event " + this.goalName, Toast.LENGTH_SHORT);
                // Placed above centre by a sixth of the screen height: on a 1920-pixel-tall
                // screen, 1920 / 6 = 320, so the toast sits 320 pixels above centre.
                int yOffset = WindowViewUtils.getScreenSize().y / 6;
                toast.setGravity(Gravity.CENTER, 0, -yOffset);
                toast.show();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
