/*
 * Pairs a promotion step with a flag saying whether automation is on, as a playback state.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class ActionConfig implements PlaybackState {
    public boolean automationEnabled;
    public PromotionStep step;

    public ActionConfig(PromotionStep step, boolean automationEnabled) {
        this.automationEnabled = automationEnabled;
        this.step = step;
    }
}
