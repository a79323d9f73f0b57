package abbi.io.abbisdk;

/**
 * Log text helper: appends the exception's message to the builder and returns the whole text.
 * A null message appends "null".
 */
public final class ExceptionFormatter {

    public static String format(Throwable e, StringBuilder message) {
        message.append(e.getMessage());
        return message.toString();
    }
}
