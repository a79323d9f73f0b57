/*
 * Provides string helpers. appendPair builds request URLs such as NetworkClient.statsUrl plus
 * "events", appendClassName adds a class name, and name maps levels 1 to 4 to letters.
 */
package abbi.io.abbisdk.api;

public final class StringBuilderUtils {

    public static String appendClassName(Class<?> o, StringBuilder builder) {
        builder.append(o.getName());
        return builder.toString();
    }

    /**
     * Returns the whole builder text, so anything already in the builder stays in front;
     * ApiManager passes a new builder each time.
     */
    public static String appendPair(StringBuilder builder, String key, String value) {
        builder.append(key);
        builder.append(value);
        return builder.toString();
    }

    public static String name(int errorCorrectionLevel) {
        switch (errorCorrectionLevel) {
            case 1:
                return "L";
            case 2:
                return "M";
            case 3:
                return "Q";
            case 4:
                return "H";
            default:
                // Values other than 1 to 4 throw a NullPointerException.
                throw null;
        }
    }

    public static final int[] FOR_BITS = new int[] {2, 1, 4, 3};
}
