/*
 * Runnable that shows a prepared alert dialog builder through its power mode owner, so callers can
 * post the display to the main thread.
 */
package abbi.io.abbisdk;

import androidx.appcompat.app.AlertDialog;

public class ShowDialogTask implements Runnable{

    public final AlertDialog.Builder builder;
    public final PowerModeSimulator owner;

    public ShowDialogTask(PowerModeSimulator owner, AlertDialog.Builder builder){
        this.owner = owner;
        this.builder = builder;
    }

    @Override
    public void run() {
        owner.showDialog(builder);
    }
}
