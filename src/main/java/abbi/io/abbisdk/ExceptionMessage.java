package abbi.io.abbisdk;

/**
 * Log text helper: appends the exception's message to the builder (from TextMessage.build) and
 * returns the whole text. A null message appends "null".
 */
public final class ExceptionMessage {

    public static String build(Throwable e, StringBuilder message) {
        message.append(e.getMessage());
        return message.toString();
    }
}
