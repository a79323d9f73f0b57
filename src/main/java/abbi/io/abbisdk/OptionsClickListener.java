/*
 * Carries out the option tapped in the element menu built by ElementOverlay.onClose. A choice
 * first detaches the spotlight overlay if it is attached, and then ends by stopping polling and
 * dismissing the menu.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

import java.util.List;

public class OptionsClickListener implements DialogInterface.OnClickListener {
    public final ElementOverlay owner;
    /**
     * The same list the menu was built from, so which indexes straight into it.
     */
    public final List items;

    public OptionsClickListener(ElementOverlay owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (owner.parentView != null && owner.overlay3 != null && owner.overlay3.getParent() != null) {
                owner.parentView.removeView(owner.overlay3);
            }

            String selected = (String) items.get(which);
            switch (selected) {
                case "Stop Element View": {
                    // Clears campaigns and returns to the power-mode menu.
                    owner.dismissAllCampaigns();
                    owner.replaceCurrent(new PowerModeMenu(owner.host));
                }break;
                case "Refresh Element": {
                    // Sets the (true, false) state before reloading; ElementReloadCallback then
                    // restarts polling or shows an error.
                    owner.updateState(new AlertBubbleState(true, false));

                    if (owner.host != null) {
                        ApiUploader apiManager = new ApiUploader();
                        SessionInfo cfg = (SessionInfo) owner.host.sessionInfo;
                        ElementReloadCallback callback = new ElementReloadCallback(owner);
                        apiManager.loadElementsAndViews(cfg.appId, cfg.token, callback);
                    }
                }break;
                case "Re-Capture": {
                    if (owner.element != null) {
                        // Swaps in a capture presenter for this element's id.
                        owner.replaceCurrent(new ElementCapturePresenter(owner.host, owner.element.id, true));
                    }

                }break;
                case "Back to Items List": {
                    SynoTorLog.debug("showElementDialog - Back to Items List");
                    ApiUploader apiManager = new ApiUploader();
                    SessionInfo cfg = (SessionInfo) owner.host.sessionInfo;
                    // ElementsBackCallback switches to the list screen once the load answers.
                    apiManager.loadElementsAndViews(cfg.appId, cfg.token, new ElementsBackCallback(owner));
                }break;
            }
            // Runs after every option, including a label that matches no case.
            owner.stopPolling();
            dialog.dismiss();
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
