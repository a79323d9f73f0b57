/*
 * Broadcasts the show-element event with the bundle given at construction; the activity posts it
 * 200 ms after calling finish.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.EventBroadcaster;

import android.os.Bundle;

public class ShowElementTask implements Runnable {
    @Override
    public void run() {
        EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", bundle);
    }

    public final Bundle bundle;

    public ShowElementTask(Bundle bundle) {
        this.bundle = bundle;
    }
}
