package abbi.io.abbisdk;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Reads the "content" field of a campaign as the server sends it (Base64 of the campaign JSON,
 * as PromotionContentCallback reads it too).
 */
public final class ContentParser {

    /**
     * Returns the campaign JSON, or null when the content is empty or is not Base64 JSON.
     */
    public static JSONObject parse(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            byte[] decoded = Base64.decode(content.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
            return new JSONObject(new String(decoded, "UTF-8"));
        } catch (Exception e) {
            SynoTorLog.error("failed to parse campaign content " + e.getMessage());
            return null;
        }
    }
}
