package abbi.io.abbisdk;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Hashes for ids and storage names (the prefs file named after the app key, captured artifacts),
 * and the between-sessions cap of a campaign.
 */
public final class Hasher {

    /** The MD5 of the text's UTF-8 bytes in lowercase hex; null for null text. */
    public static String hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            SynoTorLog.error("hash failed " + e.getMessage());
            return String.valueOf(text.hashCode());
        }
    }

    /**
     * A campaign may show again once at least {@code interval} sessions have started since its last
     * impression (PromoStore.sessionCounts, reset to 0 by an impression). One never shown has no count.
     */
    public static boolean isAllowedBySessions(String promotionId, int interval, String type) {
        Integer sessionsSince = PromoStore.getInstance().sessionCounts.get(promotionId);
        return sessionsSince == null || sessionsSince >= interval;
    }
}
