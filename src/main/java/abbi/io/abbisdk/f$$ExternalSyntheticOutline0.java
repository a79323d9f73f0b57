package abbi.io.abbisdk;

public final class f$$ExternalSyntheticOutline0 {
    /**
     * A new builder holding the three parts in order with no separator.
     */
    public static StringBuilder m(String first, String second, String third) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(first);
        stringBuilder.append(second);
        stringBuilder.append(third);
        return stringBuilder;
    }
}
