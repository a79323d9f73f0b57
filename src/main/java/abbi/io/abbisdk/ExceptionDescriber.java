package abbi.io.abbisdk;

/**
 * Log text helper: appends the exception's localized message to the builder and returns the
 * whole text. A null message appends "null".
 */
public final class ExceptionDescriber {

    public static String describe(Throwable e, StringBuilder message) {
        message.append(e.getLocalizedMessage());
        return message.toString();
    }
}
