package abbi.io.abbisdk;

/**
 * Log text helper: a prefix followed by the exception's message.
 */
public final class ErrorMessages {

    /**
     * ("failed to show promotion ", e) gives "failed to show promotion " + e.getMessage().
     */
    public static String format(Throwable e, String prefix) {
        return prefix + e.getMessage();
    }

    /**
     * Like format, with the localized message.
     */
    public static String describe(Throwable e, String prefix) {
        return prefix + e.getLocalizedMessage();
    }
}
