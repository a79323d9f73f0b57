/*
 * Handles choices from the simulate dialog: every choice first resets the simulation and dismisses
 * all campaigns, then index 1 ends the session and index 0 replaces the current step with a
 * stop-simulate event.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class SimulateActionListener implements DialogInterface.OnClickListener {

    public final PowerModeSimulator owner;

    public SimulateActionListener(PowerModeSimulator owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        try {
            PowerModeSimulator.resetSimulation(owner);
            owner.dismissAllCampaigns();
            // Any other index skips both branches and just dismisses; if an earlier step throws,
            // the error is logged and the dialog is not dismissed here.
            switch (which) {
                case 1:
                    SynoTorLog.debug("showSelectAdminActionDialog - Exit Power Mode");
                    owner.resetSession();
                    break;
                case 0:
                    SynoTorLog.debug("showSelectAdminActionDialog - Stop Simulate");
                    owner.replaceCurrent(new StopSimulateEvent(owner.host));
                    break;
            }
            dialogInterface.dismiss();
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }
}
