/*
 * Two static helpers that join a label with an error code or with an exception's localized message
 * into one string.
 */
package abbi.io.abbisdk;

public final class MessageBuilder {

    public static String build(int initialCapacity, String initialLable, int errorMessage) {
        return new StringBuilder(initialCapacity)
                .append(initialLable)
                .append(errorMessage).toString();
    }


    /**
     * Appends to the caller's builder, so that builder keeps the added message after the call.
     */
    public static String appendMessage(Exception e, StringBuilder initialLable) {
        return initialLable
                .append(e.getLocalizedMessage()).toString();
    }
}
