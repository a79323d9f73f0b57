package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Returns to the element's overlay only for a recapture with a known element id, and to the menu
 * otherwise. With no host, nothing happens.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    public final ElementInfo elementInfo;
    public final SaveEditsAction owner;

    public CancelClickListener(SaveEditsAction owner2, ElementInfo elementInfo2) {
        this.owner = owner2;
        this.elementInfo = elementInfo2;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (this.owner.host != null) {
            if (this.owner.captureType != 3 || this.elementInfo == null || this.elementInfo.elementId == null) {
                this.owner.replaceCurrent(new PowerModeMenu(this.owner.host));
            } else {
                this.owner.replaceCurrent(new ElementOverlay(this.owner.host, this.elementInfo.elementId));
            }
        }
    }
}
