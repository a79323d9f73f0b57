package abbi.io.abbisdk;

import androidx.appcompat.app.AlertDialog;

/**
 * Posted to the main looper so the owner shows the dialog on the UI thread.
 */
public class ShowDialogRunnable implements Runnable {
    public final ElementOverlay owner;
    public final AlertDialog.Builder builder;

    public ShowDialogRunnable(ElementOverlay owner, AlertDialog.Builder builder) {
        this.owner = owner;
        this.builder = builder;
    }

    @Override
    public void run() {
        owner.showDialog(builder);
    }
}
