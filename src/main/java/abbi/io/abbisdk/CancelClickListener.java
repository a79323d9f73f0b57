package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Cancel button of several dialogs; the constructor used decides what it does.
 * With no arguments (power mode menu, Simulate dialog, element overlay) it only dismisses the
 * dialog; the overlay and polling are left as they are.
 * With an AppIntegrationStep it dismisses the dialog and, without a payload, returns to
 * PowerModeMenu, otherwise to StopSimulateEvent; any failure is only logged.
 * With a SaveEditsAction it returns to the element's overlay only for a recapture with a known
 * element id, and to the menu otherwise. With no host, nothing happens.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    public final ElementInfo elementInfo;
    public final SaveEditsAction owner;
    public final AppIntegrationStep host;

    public CancelClickListener() {
        this.owner = null;
        this.elementInfo = null;
        this.host = null;
    }

    public CancelClickListener(AppIntegrationStep host) {
        this.owner = null;
        this.elementInfo = null;
        this.host = host;
    }

    public CancelClickListener(SaveEditsAction owner2, ElementInfo elementInfo2) {
        this.owner = owner2;
        this.elementInfo = elementInfo2;
        this.host = null;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (this.host != null) {
            try {

                dialog.dismiss();

                host.replaceCurrent((host.payload == null) ? new PowerModeMenu(host.host) : new StopSimulateEvent(host.host));
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        } else if (this.owner != null) {
            if (this.owner.host != null) {
                if (this.owner.captureType != 3 || this.elementInfo == null || this.elementInfo.id == null) {
                    this.owner.replaceCurrent(new PowerModeMenu(this.owner.host));
                } else {
                    this.owner.replaceCurrent(new ElementOverlay(this.owner.host, this.elementInfo.id));
                }
            }
        } else {
            dialog.dismiss();
        }
    }
}
