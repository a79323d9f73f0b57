/*
 * Broadcasts the recapture-screen event with the bundle given at construction; the activity posts
 * it 200 ms after calling finish.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.EventBroadcaster;

import android.os.Bundle;

public class RecaptureScreenTask implements Runnable {
    @Override
    public void run() {
        EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", bundle);
    }

    public final Bundle bundle;

    public RecaptureScreenTask(Bundle bundle) {
        this.bundle = bundle;
    }
}
