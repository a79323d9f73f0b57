package abbi.io.abbisdk;

/**
 * Log text helper for the secure store: appends the exception's message to the builder and
 * returns the whole text.
 */
public final class SecureErrorMessages {

    public static String build(Throwable e, StringBuilder message) {
        message.append(e.getMessage());
        return message.toString();
    }
}
