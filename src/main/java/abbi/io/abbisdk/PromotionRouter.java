/*
 * Presenter that opens the promotions screen as soon as it is built, then hands control to the
 * next presenter on bus events. The constructor turns local promotions into screen entries, sorts
 * them with TimestampComparator and flags those titled like the current view. It stores them in
 * PromotionRepository before startPromotionsActivity stores the sorted remote promotions and
 * launches WMPromotionsActivity. An exception in any step is logged and skips the remaining steps.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

public class PromotionRouter extends CampaignPresenter {

    public PromotionRouter(final SdkContext host, final List<ElementInfo> remotePromo, final List<ChatEvent> localPromo) {
        super(host);
        try {
            List<ScreenEntry> screens = ScreenEntry.parseScreenObjects(localPromo);
            Collections.sort(screens, new TimestampComparator());
            for (int i = 0; i < screens.size(); i++) {
                // Every matching title is flagged, so duplicate titles give several flagged
                // entries.
                if (ApiManager.getInstance().isCurrentView(screens.get(i).title)) {
                    screens.get(i).flag = true;
                }
            }
            PromotionRepository.getInstance().filteredItems = screens;
            startPromotionsActivity(ScreenEntry.convertPromoList(remotePromo));
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();
        // Without a presenter, this router is neither set as bubble listener nor moved to the idle
        // state.
        if (getPresenter() != null) {
            getPresenter().bubbleListener = this;
            setCurrentStep(new IdleBubbleState());
        }
    }

    public final void startPromotionsActivity(List<ModelHolder> promotions) {
        try {
            Collections.sort(promotions, new TimestampComparator());
            PromotionRepository.getInstance().campaigns = promotions;

            // May be null; then the promotions are stored but no activity is launched.
            Context context = AppInspector.getInstance().findCurrentActivity();
            // If sessionInfo is not a SessionInfo this cast throws, and the catch below skips
            // launching the activity.
            boolean isAllowToEdit = ((SessionInfo) host.sessionInfo).canEditContent();

            Intent i = new Intent(context, WMPromotionsActivity.class);
            i.putExtra("activity_state", 5);
            i.putExtra("is_allow_to_edit", isAllowToEdit);
            if (context != null) {
                context.startActivity(i);
            }

        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onBroadcastEvent2(String broadcastEvent, Bundle event) {
        super.onBroadcastEvent2(broadcastEvent, event);
        try {
            // Each handled event replaces this presenter: a recaptured screen starts a
            // CaptureSaveTask, the activity closing returns to PowerModeMenu, and a chosen element
            // shows an ElementOverlay. Other events are ignored, and a null event name throws into
            // the catch.
            switch (broadcastEvent) {
                case "synotor.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN":
                    String capturedScreen = event.getString("screen");
                    replaceCurrent(new CaptureSaveTask(host, capturedScreen, null, 4, null, null));
                    break;
                case "synotor.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    replaceCurrent(new PowerModeMenu(host));
                    break;
                case "synotor.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN":
                    String elementName = event.getString("element");
                    replaceCurrent(new ElementOverlay(host, elementName));
                    break;
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
