package abbi.io.abbisdk;

/**
 * Log text helper: appends the exception's localized message to the builder (from
 * TextMessage.build) and returns the whole text. A null message appends "null".
 */
public final class ExceptionMessageAlt {

    public static String build(Throwable e, StringBuilder message) {
        message.append(e.getLocalizedMessage());
        return message.toString();
    }
}
