package com.dalmedor.smartcard;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Conversions between bytes, hex text, numbers and Base64, and the digests the app sends to its
 * servers. Hex output is uppercase, two characters per byte.
 */
public final class Coder {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Coder() {
    }

    /** "" for null or no bytes. */
    public static String bytesToHexString(byte... bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Reads hex text in either case; spaces are skipped. An odd number of digits reads as if a
     * leading 0 stood before them ("ABC" gives 0A BC). Null gives an empty array.
     *
     * @throws IllegalArgumentException on a character that is not a hex digit
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replace(" ", "");
        if ((s.length() & 1) != 0) {
            s = "0" + s;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((digit(s.charAt(i * 2)) << 4) | digit(s.charAt(i * 2 + 1)));
        }
        return out;
    }

    private static int digit(char c) {
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IllegalArgumentException("not a hex digit: " + c);
        }
        return d;
    }

    /**
     * The bytes as an unsigned big-endian number; only the last four bytes count. No bytes give 0.
     */
    public static int bytesToInt(byte... bytes) {
        int value = 0;
        if (bytes == null) {
            return value;
        }
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int hexStringToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /** The UTF-8 bytes of the text, as hex. */
    public static String stringToHexString(String text) {
        return text == null ? "" : bytesToHexString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 on one line, as request parameters carry it. */
    public static String encodeBase64Coder(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The UTF-8 bytes of the text, Base64 on one line. */
    public static String encodeBase64NoWrap(String text) {
        return text == null ? null : encodeBase64Coder(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decodeBase64ToByteArray(String base64) {
        return base64 == null ? null : Base64.decode(base64, Base64.DEFAULT);
    }

    /** Base64 back to the UTF-8 text it encodes. */
    public static String decodeBase64(String base64) {
        byte[] data = decodeBase64ToByteArray(base64);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** MD5 of the UTF-8 text, as uppercase hex; null for null text. */
    public static String encodeMD5(String text) {
        return text == null ? null : digest("MD5", text);
    }

    /** The device id as the servers receive it: SHA-256 of the id, as uppercase hex. */
    public static String hashDeviceInfo(String deviceInfo) {
        return deviceInfo == null ? null : digest("SHA-256", deviceInfo);
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return bytesToHexString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm.toLowerCase(Locale.ROOT) + " unavailable", e);
        }
    }
}
