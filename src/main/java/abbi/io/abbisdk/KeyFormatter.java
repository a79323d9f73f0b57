package abbi.io.abbisdk;

/**
 * Formats the app key for the default preferences file name. It must give the same text as
 * PromoStore's prefsName suffix, since both name the same file.
 */
public final class KeyFormatter {

    public static String format(String appKey) {
        return Hasher.hash(appKey);
    }
}
