package abbi.io.abbisdk;

/**
 * Log text helper: starts a message builder with the given text (see ExceptionMessage).
 */
public final class TextMessage {

    public static StringBuilder build(String text) {
        return new StringBuilder(text);
    }
}
