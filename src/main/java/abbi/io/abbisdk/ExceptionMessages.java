package abbi.io.abbisdk;

/**
 * Log text helper: appends the exception's message to the builder and returns the whole text.
 * A null message appends "null".
 */
public final class ExceptionMessages {

    public static String build(Throwable e, StringBuilder message) {
        message.append(e.getMessage());
        return message.toString();
    }

    public static String append(Throwable e, StringBuilder message) {
        return build(e, message);
    }
}
