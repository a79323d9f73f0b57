/*
 * Handles the elements-and-views reload started by the Refresh Element option, restarting the
 * overlay's search with fresh data or reporting that the element is gone.
 */
package abbi.io.abbisdk;

import java.util.List;

public class ElementReloadCallback implements ApiUploader.ElementsCallback {
    public final ElementOverlay owner;

    public ElementReloadCallback(ElementOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onLoaded(List<ElementInfo> updated, List<ChatEvent> screens) {
        // The loaded list replaces the repository's campaigns before the element is looked up
        // again by its id.
        List<ModelHolder> campaigns = ScreenEntry.convertPromoList(updated);
        PromotionRepository.getInstance().campaigns = campaigns;
        // With no element, the lookup is skipped and any earlier elementInfo is kept.
        if (owner.element != null) {
            owner.elementInfo = PromotionRepository.getInstance().findCampaignById(owner.element.id);
        }

        if (owner.elementInfo != null) {
            owner.element = owner.elementInfo.config;
            // Polling restarts with the refreshed config and a full retry budget.
            owner.startPolling();
        } else {
            ElementOverlay.showErrorDialog(owner,"Element no longer available");
        }
    }

    @Override
    public void onError(Error error) {
        // A null error or null message shows the dialog. A non-numeric message makes parseInt
        // throw, which also shows the dialog.
        try {
            // A 403 response is not reported to the user
            if ((error == null || error.getMessage() == null ||
                    (error.getMessage() != null && Integer.parseInt(error.getMessage()) != 403))) {
                // For example, a message of "500" parses to a number other than 403 and lands
                // here.
                ElementOverlay.showErrorDialog(owner,"Element no longer available");
            }
        } catch (NumberFormatException e) {
            ElementOverlay.showErrorDialog(owner,"Element no longer available");
        } catch (Exception e) {
            SynoTorLog.error("failed to handle with onElementsAndScreensErrorResponse " + e.getMessage());
        }
    }
}
