/*
 * Empty click handler; the alert dialog dismisses itself after the click.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class NoOpCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
