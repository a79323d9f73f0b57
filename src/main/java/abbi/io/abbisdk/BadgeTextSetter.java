/*
 * Runnable that writes a fixed count into a badge TextView as decimal text when run, so callers
 * can post the update to a Handler.
 */
package abbi.io.abbisdk;

import android.widget.TextView;

public class BadgeTextSetter implements Runnable {
    public final TextView badgeView;
    public final int count;

    public BadgeTextSetter(TextView badgeView, int count) {
        this.badgeView = badgeView;
        this.count = count;
    }

    @Override
    public void run() {
        badgeView.setText(String.valueOf(count));
    }
}
