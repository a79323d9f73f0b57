/*
 * Turns a byte array into uppercase hex, two characters per byte.
 */
package fr.minetor.pro.billeo;

public class Utils {

    public static String stringFromBytes(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexArrayChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking undoes sign extension. Byte -2 becomes 254, giving 'F' (254>>>4 = 15) and
            // 'E' (254&15 = 14), so "FE".
            int byteAsInt = bytes[j] & 0xFF;
            hexArrayChars[j * 2] = hexArray[byteAsInt >>> 4];
            hexArrayChars[j * 2 + 1] = hexArray[byteAsInt & 0x0F];
        }
	return new String(hexArrayChars);
    }
}
