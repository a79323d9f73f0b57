package abbi.io.abbisdk;

public final class ABBI$$ExternalSyntheticOutline2 {
    /**
     * A new builder that starts with str.
     */
    public static StringBuilder m(String str) {
        return new StringBuilder(str);
    }
}
