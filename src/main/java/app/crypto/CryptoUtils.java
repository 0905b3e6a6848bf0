/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the key from getKey
 * and the IV from getIv, and carries ciphertext as uppercase hex. encrypt runs the text's bytes
 * through aesEncrypt and toHex; decrypt reverses this with hexToBytes and aesDecrypt. Both return
 * null instead of throwing when any step fails.
 */
package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static String encrypt(String content) {
        byte[] encrypted = null;
        try {
            // getBytes() here and new String(...) in decrypt use the platform default charset, so
            // both ends need the same one for text to round-trip.
            encrypted = aesEncrypt(CryptoUtils.getKey(), content.getBytes());
        } catch (Exception exception) {
        }
        if (encrypted != null) {
            return toHex(encrypted);
        }
        return null;
    }

    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        // Two hex characters per byte, so the capacity is exact.
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int j = 0; j < data.length; j++) {
            appendHexByte(sb, data[j]);
        }
        return sb.toString();
    }

    public static void appendHexByte(StringBuffer sb, byte data) {
        // High nibble first: the byte 0x3C gives "3" then "C". The mask after the shift drops
        // sign-extended bits, so byte 0xFF gives "F" rather than a negative index.
        sb.append("0123456789ABCDEF".charAt(0xF & data >> 4));
        sb.append("0123456789ABCDEF".charAt(data & 0xF));
    }

    public static byte[] getKey() throws Exception {
        return ByteDecoder.decode(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    public static byte[] aesEncrypt(byte[] key, byte[] clear) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, secretKeySpec, new IvParameterSpec(getIv()));
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }


    public static byte[] getIv() {
        try {
            byte[] ivBytes=Base64Coder.decode("IUQSvE6r1TfFPdPEjfklLw==".getBytes("UTF-8"), 2);
            if (ivBytes != null) {
                return ByteDecoder.decode(ivBytes);
            }
        } catch (Exception exception) {
        }
        // Falls back to 16 bytes, the AES block size, when decoding throws or returns null.
        return new byte[16];
    }

    public static byte[] hexToBytes(String hex) {
        // Reads two hex digits per byte: "3CFF" gives {0x3C, (byte) 0xFF}, since 255 narrows to
        // -1. An odd trailing digit is ignored, and a non-hex digit throws NumberFormatException.
        byte[] bArray = new byte[hex.length() / 2];
        for (int i = 0; i < bArray.length; i++) {
            bArray[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return bArray;
    }


    public static byte[] aesDecrypt(byte[] key, byte[] bytes) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE; decryption works only with the same IV used to encrypt,
        // which getIv returns on each call.
        cipher.init(2, secretKeySpec, new IvParameterSpec(getIv()));
        return cipher.doFinal(bytes);
    }

    public static String decrypt(String str) {
        try {
            return new String(aesDecrypt(CryptoUtils.getKey(), hexToBytes(str)));
        } catch (Exception e) {
            return null;
        }
    }


}
