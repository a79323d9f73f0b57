/*
 * Maps small int codes to fixed strings and bytes; codes outside each method's range either throw
 * or fall back to a default.
 */
package app.notifications.support;

import abbi.io.abbisdk.ABBIFlags$EnumUnboxingSharedUtility;

public final class ValueConverter$$ExternalSyntheticCheckNotZero0 {
    public static void checkNotZero(int i) {
        if (i == 0) {
            throw new AssertionError();
        }
    }

    /**
     * Goes through getType, so codes outside 1 to 13 throw NullPointerException; a code whose name
     * has no case here, such as 4 (SWT_SPLIT), returns an empty string, while 3 gives "Smart
     * Walk-Thru".
     */
    public static String label(int i) {
        switch (getType(i)) {
            case "PROMOTION_BUILDER":
                return "ShoutOut";
            case "WALKTHROUGH":
                return "Walk-Thru";
            case "SWT":
                return "Smart Walk-Thru";
            case "SURVEY":
            case "NATIVE_SURVEY":
                return "Survey";
            case "LAUNCHER":
                return "Launcher";
            case "NATIVE_RATE_US":
                return "NATIVE_RATE_US";
            default:
                return "";
        }
    }

    public static int[] unboxedValues() {
        return ABBIFlags$EnumUnboxingSharedUtility.values(13);
    }

    public static String getType(int i) {
        switch (i) {
            case 1:
                return "PROMOTION_BUILDER";
            case 2:
                return "WALKTHROUGH";
            case 3:
                return "SWT";
            case 4:
                return "SWT_SPLIT";
            case 5:
                return "SWT_PENDING";
            case 6:
                return "SURVEY";
            case 7:
                return "LAUNCHER";
            case 8:
                return "NATIVE_SURVEY";
            case 9:
                return "WAIT_FOR";
            case 10:
                return "WM_DATA";
            case 11:
                return "SWT_CONNECTED";
            case 12:
                return "SWT_ACTION";
            case 13:
                return "NATIVE_RATE_US";
            default:
                // throw null raises a NullPointerException for any code outside 1 to 13.
                throw null;
        }
    }

    /**
     * Codes 1, 2 and 3 map to -1, 0 and 1; anything else throws NullPointerException.
     */
    public static byte getValue(int i) {
        if (i != 1) {
            if (i == 2) {
                return (byte) 0;
            }
            if (i == 3) {
                return (byte) 1;
            }
            throw null;
        }
        return (byte) -1;
    }

    public static String stringValueOf(int i) {
        // Codes 1 to 4 give OPACITY, SCALE_X, SCALE_Y and SCALE_XY; every other code gives the
        // four-letter string "null", not a null reference.
        return i != 1 ? i != 2 ? i != 3 ? i != 4 ? "null" : "SCALE_XY" : "SCALE_Y" : "SCALE_X" : "OPACITY";
    }
}
