/*
 * Holds one element of a promotion and converts it to and from JSON, using ElementType to
 * translate the type between its int code and its string name.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.SynoTorLog;

import org.json.JSONObject;

/**
 * Represents an element of a promotion
 */

public class PromotionElement {
	public long elementId;
	/**
	 * visibility of this element; visible by default
	 */
	public boolean isVisible = true;
	public int type; //tooltip, mask, backcover, promotion
	public int canvasId;
	public boolean hideOnTap;

	public PromotionElement(long elementId, int type, int canvasId, boolean hideOnTap) {
		this.elementId = elementId;
		this.type = type;
		this.canvasId = canvasId;
		this.hideOnTap = hideOnTap;
	}

	/**
	 * Fields are put in order, so if toJsonName throws for an unknown type, the exception is
	 * logged and the returned object holds only "elementid"; isVisible is never written.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("elementid", elementId);
			object.put("type", ElementType.toJsonName(type));
			object.put("canvasid", canvasId);
			object.put("hideOnTap", hideOnTap);
		} catch (Exception e) {
			SynoTorLog.error("Exception: " + e.getMessage());
		}
		return object;
	}

	public PromotionElement(JSONObject object) {
		elementId = object.optLong("elementid");
		switch (object.optString("type")) {
			case "tooltip":
				type = ElementType.TypeTooltip;
				break;
			case "mask":
				type = ElementType.TypeMask;
				break;
			case "backcover":
				type = ElementType.TypeBackcover;
				break;
			// Any unrecognised or missing type string, "promotion" included, becomes
			// TypePromotion.
			default:
				type = ElementType.TypePromotion;
		}

		canvasId = object.optInt("canvasid");
		hideOnTap = object.optBoolean("hideOnTap");
		isVisible = object.optBoolean("isVisible", true);

	}


}
