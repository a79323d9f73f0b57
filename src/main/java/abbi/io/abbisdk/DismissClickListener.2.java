package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Closes the dialog and does nothing else.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(final DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
