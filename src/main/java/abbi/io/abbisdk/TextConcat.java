package abbi.io.abbisdk;

/**
 * Log text helper: a new builder holding the three parts in order, with no separator.
 */
public final class TextConcat {

    public static StringBuilder build(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }
}
