/*
 * Maps the four element type codes to JSON names and display labels; toJsonName throws for any
 * other code, while displayName falls back to the string "null".
 */
package abbi.io.abbisdk.model;

public final class ElementType {
	public final static int TypeTooltip = 1;
	public final static int TypeMask = 2;
	public final static int TypeBackcover = 3;
	public final static int TypePromotion = 4;

	static public String toJsonName(int type) {
		switch (type) {
			case TypeTooltip:
				return "tooltip";
			case TypeMask:
				return "mask";
			case TypeBackcover:
				return "backcover";
			case TypePromotion:
				return "promotion";
			default:
				// Codes outside 1 to 4 end here, so callers must pass one of the constants above.
				throw new NullPointerException();
		}
	}

	static public String displayName(int type) {
		switch (type) {
			case TypeTooltip:
				return "EXPONENTIAL";
			case TypeMask:
				return "LINEAR";
			default:
				return "null";
		}
	}
}
