/*
 * Converts between byte arrays and hexadecimal text.
 */
package org.melrano.core.util;

import org.melrano.core.api.FormatException;

public class StringUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /** Lowercase hex of the bytes. */
    public static String toHexString(byte[] bytes) {
        char[] c = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops sign extension: byte 0xF0 is -16, -16 >> 4 is -1, and
            // & 0xF gives 15, so f.
            c[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            c[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(c);
    }

    /** The bytes of a hex string of either case. */
    public static byte[] fromHexString(String hex) throws FormatException {
        // Odd lengths cannot pair into bytes; an empty string gives an empty array.
        if (hex.length() % 2 != 0) throw new FormatException();
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int high = digit(hex.charAt(2 * i)), low = digit(hex.charAt(2 * i + 1));
            // For "0A", high is 0 and low is 10, giving byte 10.
            b[i] = (byte) ((high << 4) | low);
        }
        return b;
    }

    private static int digit(char c) throws FormatException {
        // Character.digit also accepts non-ASCII digits, so only chars below 128 are tried.
        int d = c < 128 ? Character.digit(c, 16) : -1;
        if (d == -1) throw new FormatException();
        return d;
    }
}
