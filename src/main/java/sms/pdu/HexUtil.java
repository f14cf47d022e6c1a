package sms.pdu;

import java.nio.charset.StandardCharsets;

/**
 * Hex and SMS character coding used by the PDU classes (3GPP TS 23.038 / 23.040).
 */
public class HexUtil {

    // GSM 7-bit default alphabet, indexed by septet value.
    private static final String GSM_ALPHABET = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /**
     * The two hex characters at the given character offset, or "" past the end.
     */
    public static String octetAt(String hex, int offset) {
        if (hex == null || offset < 0 || offset + 2 > hex.length()) {
            return "";
        }
        return hex.substring(offset, offset + 2);
    }

    /**
     * The value of the octet at the given character offset, or 0 past the end.
     */
    public static int parseHex(String hex, int offset) {
        String octet = octetAt(hex, offset);
        if (octet.length() == 0) {
            return 0;
        }
        return Integer.parseInt(octet, 16);
    }

    public static String byteToHex(byte b) {
        return String.format("%02X", b & 0xff);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    /**
     * Null when the string is null or has an odd length.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) parseHex(hex, i * 2);
        }
        return bytes;
    }

    /**
     * Unpacks count septets from the packed bytes of src into one byte each in dst.
     *
     * @return the number of septets unpacked
     */
    public static int unpackSeptets(byte[] src, int srcOffset, byte[] dst, int dstOffset, int count) {
        for (int i = 0; i < count; i++) {
            int bit = i * 7;
            int index = srcOffset + bit / 8;
            int shift = bit % 8;
            int value = (src[index] & 0xff) >> shift;
            if (shift > 1) {
                value |= (src[index + 1] & 0xff) << (8 - shift);
            }
            dst[dstOffset + i] = (byte) (value & 0x7f);
        }
        return count;
    }

    /**
     * Maps GSM default alphabet codes to their characters in place; a character outside ASCII
     * becomes '?'.
     */
    public static void mapGsmAlphabet(byte[] buf, int length) {
        for (int i = 0; i < length; i++) {
            char c = GSM_ALPHABET.charAt(buf[i] & 0x7f);
            buf[i] = (byte) (c < 0x80 ? c : '?');
        }
    }

    public static String decodeUcs2(String hex) {
        byte[] bytes = hexToBytes(hex);
        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_16BE);
    }

    /**
     * Reads at most the given number of octets as digits, low nibble first; an F nibble is filler.
     */
    public static String decodeSemiOctets(int octets, String hex) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < octets && i * 2 + 2 <= hex.length(); i++) {
            char low = hex.charAt(i * 2 + 1);
            char high = hex.charAt(i * 2);
            if (low != 'F' && low != 'f') {
                digits.append(low);
            }
            if (high != 'F' && high != 'f') {
                digits.append(high);
            }
        }
        return digits.toString();
    }

    /**
     * Pads the digits with an F filler to an even count.
     */
    public static String prepareDigits(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    /**
     * Packs pairs of digits into octets, the first digit in the low nibble.
     */
    public static byte[] encodeSemiOctets(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int low = Character.digit(digits.charAt(i * 2), 16);
            int high = Character.digit(digits.charAt(i * 2 + 1), 16);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
