package abbi.io.abbisdk;

public final class b0$$ExternalSyntheticOutline0 {
    /**
     * Appends the exception's localized message to the builder and returns the text.
     */
    public static String m(Exception e, StringBuilder stringBuilder) {
        return MessageBuilder.appendMessage(e, stringBuilder);
    }
}
