package abbi.io.abbisdk;

/**
 * Log text helper: a new builder holding the prefix followed by the detail, with no separator.
 */
public final class PrefixMessages {

    public static StringBuilder build(String prefix, String detail) {
        return new StringBuilder().append(prefix).append(detail);
    }
}
