/*
 * Adds the draggable-bubble options to a promotion step parsed from JSON. After the base
 * constructor reads the model, the docking string comes from the "draggable" object and the
 * dismiss action from the "dismissible" object. Each lookup has its own try block, so a failure in
 * one is logged without stopping the other.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import org.json.JSONObject;

public class DraggableBubbleModel extends PromotionStep {
  /**
   * Stays null when its JSON object is absent; optString gives "" when only the key is missing.
   */
  public String docking = null;
  public Float offsetX = null;
  public Float offsetY = null;
  public String dismissAction = null;

  public DraggableBubbleModel(JSONObject model, int clientId, String screenId) {
    super(model, clientId, screenId);
    try {
      JSONObject draggableModel = model.optJSONObject("draggable");
      if (draggableModel != null) {
        docking = draggableModel.optString("docking");
      }
    } catch (Exception e) {
      SynoTorLog.error(e.getMessage());
    }

    try {
      JSONObject dismiss = model.optJSONObject("dismissible");
      if (dismiss != null) {
        dismissAction = dismiss.optString("action");
      }
    } catch (Exception e) {
      SynoTorLog.error(e.getMessage());
    }
  }
}
