/*
 * Login button handler for the token-expiry dialog; it makes a ResetPowerModeEvent for the same
 * host the current controller.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class LoginClickListener implements DialogInterface.OnClickListener {
  public final BaseController presenter;

  public LoginClickListener(BaseController presenter) {
    this.presenter = presenter;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    presenter.replaceCurrent(new ResetPowerModeEvent(presenter.host));
  }
}
