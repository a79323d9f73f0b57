/*
 * Implements a dialog button click listener that does nothing when a button is pressed.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class ClickListenerFirst implements  DialogInterface.OnClickListener {
    @Override public void onClick(DialogInterface dialog, int button) {
        // No action on click.
    }
}
