/*
 * Holds static helpers. typeName turns the integer event types used by ApiManager and its
 * callbacks into the names sent as the event type, concat joins five values into a StringBuilder,
 * and name maps a colour type to its label.
 */
package abbi.io.abbisdk.api;

public final class EventTypeUtils {

    public static String typeName(int eventType) {
        switch (eventType) {
            case 1:
                return "session_started";
            case 2:
                return "session_stopped";
            case 3:
                return "app_entered_fg";
            case 4:
                return "app_entered_bg";
            case 5:
                return "promo_imp";
            case 6:
                return "promo_clk";
            case 7:
                return "step_imp";
            case 8:
                return "step_clk";
            case 9:
                return "goal";
            case 10:
                return "view_transition";
            case 11:
                return "users";
            case 12:
                return "ob_itm_completed";
            default:
                // Any number outside 1 to 12 throws a NullPointerException, so callers must pass a
                // known type.
                throw null;
        }
    }

    /**
     * Appends the arguments in order with no separators added, so concat("w", 3, "/", 4, "px")
     * gives "w3/4px".
     */
    public static StringBuilder concat(String key, int value, String separator, int divisor, String unit) {
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append(value);
        sb.append(separator);
        sb.append(divisor);
        sb.append(unit);
        return sb;
    }

    public static String name(int colorType) {
        switch (colorType) {
            case 1:
                return "RGB";
            default:
                // Only 1 is known; any other value throws a NullPointerException.
                throw null;
        }
    }
}
