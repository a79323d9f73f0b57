package abbi.io.abbisdk;

/**
 * Log text helper: starts a message builder with the given prefix, to which callers append the
 * details (or an exception text through ExceptionFormatter / ExceptionDescriber).
 */
public final class MessagePrefixes {

    public static StringBuilder prefix(String text) {
        return new StringBuilder(text);
    }
}
