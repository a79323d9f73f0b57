/*
 * Reads tap-effect settings from JSON: enabled and tap_effect default to false and delay to 400
 * when absent. pressed always starts false.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class TapEffectConfig {
    public int delay;
    public boolean enabled;
    public boolean pressed;
    public boolean tapEffect;

    public TapEffectConfig(JSONObject json) {
        try {
            this.enabled = json.optBoolean("enabled");
            this.delay = json.optInt("delay", 400);
            this.tapEffect = json.optBoolean("tap_effect");
            this.pressed = false;
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
