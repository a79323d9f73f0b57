package abbi.io.abbisdk;

/**
 * Log text helper: a new builder that starts with the given text.
 */
public final class MessageStrings {

    public static StringBuilder create(String text) {
        return new StringBuilder(text);
    }
}
