package com.quatavel.hsznserialport;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Conversions between the hex text of commands, the bytes on the wire and the plot text.
 */
final class ByteCodec {
    /**
     * Two hex digits make one byte, in either case. An odd last digit is dropped: "ABC" gives the
     * single byte 0xAB. A non-hex pair throws NumberFormatException.
     */
    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Gives two upper-case digits per byte; & 0xff keeps a negative byte from sign-extending, so
     * {0x0A, (byte) 0xFF} gives "0AFF".
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /** The first count characters of text as numbers. */
    static ArrayList<Integer> toIntList(String text, int count) {
        // Throws if count is larger than text's length. Each char becomes its UTF-16 code unit.
        ArrayList<Integer> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add((int) text.charAt(i));
        }
        return list;
    }

    static byte[] toByteArray(List<Integer> values) {
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            // Only the low 8 bits survive: 300 becomes 44 and -1 becomes 0xFF. A null element
            // throws on unboxing.
            bytes[i] = (byte) (int) values.get(i);
        }
        return bytes;
    }

    /** The four bytes of value, lowest first, as the commands write lengths. */
    static int[] intToBytes(int value) {
        // Here >> binds tighter than &, so each term is (value >> n) & 0xff. For example, 1000
        // gives {232, 3, 0, 0} and -1 gives {255, 255, 255, 255}.
        return new int[]{value & 0xff, value >> 8 & 0xff, value >> 16 & 0xff, value >> 24 & 0xff};
    }

    static List<String> splitByLength(String text, int length) {
        List<String> parts = new ArrayList<>();
        for (int start = 0; start < text.length(); start += length) {
            // The last part may be shorter: "abcde" split by 2 gives ab, cd, e. Empty text gives
            // an empty list. length must be positive, because 0 never advances start.
            parts.add(text.substring(start, Math.min(text.length(), start + length)));
        }
        return parts;
    }

    /** Decrypts plot text sent as AES hex under the given key. */
    static String decrypt(String hex, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES");
        // The key is its UTF-8 bytes, not its chars; init throws InvalidKeyException unless there
        // are 16, 24 or 32 of them.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(hexToBytes(hex)), StandardCharsets.UTF_8);
    }

    /** A machine code is shown as the hex of its bytes. */
    static String decodeId(byte[] bytes) {
        return bytesToHex(bytes);
    }

    static String decodeText(byte[] bytes) {
        // Bytes above 0x7F decode to the replacement character.
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
