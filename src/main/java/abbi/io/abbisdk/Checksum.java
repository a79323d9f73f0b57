package abbi.io.abbisdk;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Checksum sent as the "crc" query parameter after session_id (HttpRequestTask): the CRC-32 of
 * the text's UTF-8 bytes, as a decimal number.
 */
public final class Checksum {

    public static String calculate(String text) {
        CRC32 crc = new CRC32();
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        crc.update(bytes, 0, bytes.length);
        return Long.toString(crc.getValue());
    }
}
