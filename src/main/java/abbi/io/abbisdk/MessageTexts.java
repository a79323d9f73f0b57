package abbi.io.abbisdk;

/**
 * Log text helper: a new builder that starts with the given text.
 */
public final class MessageTexts {

    public static StringBuilder build(String text) {
        return new StringBuilder(text);
    }
}
