package abbi.io.abbisdk;

public final class ABBI$$ExternalSyntheticOutline1 {
    /**
     * Appends the throwable's message to the builder and returns the text; a null message
     * appends "null".
     */
    public static String m(Throwable e, StringBuilder stringBuilder) {
        stringBuilder.append(e.getMessage());
        return stringBuilder.toString();
    }
}
