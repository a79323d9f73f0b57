/*
 * Routes a choice from the power-mode action dialog built in PowerModeMenu.onClose to the owning
 * menu: capture options, campaign fetches for Preview (type 1) and Simulate (type 2), the
 * captured-items fetch, the promotions screen in state 3, or a session reset.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class MenuItemClickListener implements DialogInterface.OnClickListener {
    public final PowerModeMenu owner;
    /**
     * The activity the dialog was built on; it is the capture dialog's and the intent's context,
     * unlike owner.context.
     */
    public final Context context;

    public MenuItemClickListener(PowerModeMenu powerModeMenu, Context activity) {
        owner = powerModeMenu;
        context = activity;
    }

    public void onClick(DialogInterface dialog, int position) {
        // Positions follow the items array order in onClose; values outside 0 to 5 do nothing.
        switch (position) {
            case 0:
                SynoTorLog.debug("showSelectAdminActionDialog - Capture");
                owner.showCaptureOptions(context);
                break;
            case 1:
                SynoTorLog.debug("showSelectAdminActionDialog - preview");
                owner.fetchCampaigns(1);
                break;
            case 2:
                SynoTorLog.debug("showSelectAdminActionDialog - Simulate");
                owner.fetchCampaigns(2);
                break;
            case 3:
                SynoTorLog.debug("showSelectAdminActionDialog - Captured Items");
                owner.fetchElementsAndScreens();
                break;
            case 4:    // App Info
                try {
                    SynoTorLog.debug("showSelectAdminActionDialog - App Info");
                    // Any exception in this case, such as a ClassCastException from this cast, is
                    // logged below and no screen opens.
                    SessionInfo session = (SessionInfo) owner.context.sessionInfo;
                    boolean allowToEdit = session.canEditContent();
                    Intent intent = new Intent(context, WMPromotionsActivity.class);
                    intent.putExtra("activity_state", 3);
                    intent.putExtra("is_allow_to_edit", allowToEdit);
                    context.startActivity(intent);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
                break;
            case 5:    // Exit Power Mode
                SynoTorLog.debug("showSelectAdminActionDialog - Exit Power Mode");
                owner.resetSession();
                break;
        }
    }
}
