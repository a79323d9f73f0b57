/*
 * Small helpers: concat appends an int to a string, and checkCast throws ClassCastException for
 * any non-null argument and does nothing for null.
 */
package abbi.io.abbisdk;

public final class ViewFinder$$ExternalSyntheticOutline0 {
    public static String concat(String str, int i) {
        return str + i;
    }

    public static void checkCast(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }
}
