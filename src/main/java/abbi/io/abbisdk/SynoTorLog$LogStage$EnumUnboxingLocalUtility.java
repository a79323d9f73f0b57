/*
 * Helpers for building log text: appendParts appends four strings to a builder in the order given,
 * and stringValueOf maps stage codes 1 to 4 to stage names, returning the text "null" for any
 * other code.
 */
package abbi.io.abbisdk;

public final class SynoTorLog$LogStage$EnumUnboxingLocalUtility {
    public static void appendParts(StringBuilder stringBuilder, String first, String second, String third, String fourth) {
        stringBuilder.append(first);
        stringBuilder.append(second);
        stringBuilder.append(third);
        stringBuilder.append(fourth);
    }

    public static String stringValueOf(int i) {
        if (i == 1) {
            return "FIND_ELEMENT";
        }
        if (i == 2) {
            return "NETWORK";
        }
        if (i == 3) {
            return "SEGMENTATION";
        }
        if (i == 4) {
            return "SWT";
        }
        return "null";
    }
}
