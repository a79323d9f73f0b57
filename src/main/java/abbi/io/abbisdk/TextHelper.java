/*
 * Static text helpers that join a string, an int and a string, name touch action codes 1 to 4 as
 * plain and JS event names, and compute a linear ratio.
 */
package abbi.io.abbisdk;

public final class TextHelper {
    /**
     * Example: ("a", 5, "b") gives "a5b"; a null string is appended as "null".
     */
    public static String concat(String str1, int str2, String str3) {
        StringBuilder sb = new StringBuilder();
        return sb
                .append(str1)
                .append(str2)
                .append(str3)
                .toString();
    }

    public static String stringValueOf(int touchAction){
        // Codes outside 1 to 4 return the text "null", not a null reference.
        String actionName = "null";
        switch (touchAction){
            case 1:
                actionName = "START";
                break;
            case 2:
                actionName = "END";
                break;
            case 3:
                actionName = "MOVE";
                break;
            case 4:
                actionName = "CANCEL";
                break;
        }
        return actionName;
    }

    public static String getMJsName(int touchAction){
        String jsName;
        switch (touchAction) {
            case 1:
                jsName = "topTouchStart";
                break;
            case 2:
                jsName = "topTouchEnd";
                break;
            case 3:
                jsName = "topTouchMove";
                break;
            case 4:
                jsName = "topTouchCancel";
                break;
            default:
                // Unlike stringValueOf, an unknown code throws instead of returning a fallback.
                throw new NullPointerException();
        }
        return jsName;
    }

    public static double computeRatio(double targetX, double ratioPercent, double ratioUnit, double startPoint) {
        // Example: (2 × 0.5 + 1) / 4 = 0.5; a zero startPoint gives infinity or NaN, not an
        // exception.
        return ((targetX * ratioPercent) + ratioUnit) / startPoint;
    }
}
