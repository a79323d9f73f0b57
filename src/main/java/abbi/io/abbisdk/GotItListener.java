/*
 * Empty button handler; the alert dialog closes itself after the click.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class GotItListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
