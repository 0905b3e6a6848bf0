/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64 through Coder. One key string supplies both the key and the IV, so encryptDes and
 * decryptDes reverse each other only when given the same key. Every JCE error is thrown on to the
 * caller as is.
 */
package com.miui.tsmclient.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.dalmedor.smartcard.Coder;

public class DesUtils {

    public static String decryptDes(String encrypted, String key) throws
            NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidKeySpecException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException {
        byte[] encryptedBytes = Coder.decodeBase64ToByteArray(encrypted);
        Cipher localCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // DESKeySpec reads the first 8 bytes of the UTF-8 key and throws if there are fewer. The
        // IV takes all the bytes, and DES-CBC accepts only an 8-byte IV, so the key must encode to
        // exactly 8 bytes: an 8-character ASCII key works, while a 9-character one fails at init.
        DESKeySpec localDESKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance("DES");
        IvParameterSpec localIvParameterSpec = new IvParameterSpec(key.getBytes("UTF-8"));
        localCipher.init(Cipher.DECRYPT_MODE, localSecretKeyFactory.generateSecret(localDESKeySpec), localIvParameterSpec);
        byte[] decrypted = localCipher.doFinal(encryptedBytes);
        // new String without a charset uses the platform default, which on Android is UTF-8,
        // matching the UTF-8 bytes that encryptDes encrypts.
        return new String(decrypted);
    }

    public static String encryptDes(String original, String key) throws
            NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidKeySpecException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher localCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec localDESKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance("DES");
        IvParameterSpec localIvParameterSpec = new IvParameterSpec(key.getBytes("UTF-8"));
        localCipher.init(Cipher.ENCRYPT_MODE, localSecretKeyFactory.generateSecret(localDESKeySpec), localIvParameterSpec);
        // PKCS5 padding always adds 1 to 8 bytes, so n input bytes give (n / 8 + 1) * 8 bytes of
        // ciphertext: 5 bytes give 8, and 8 bytes give 16.
        byte[] encrypted = localCipher.doFinal(original.getBytes("UTF-8"));
        return Coder.encodeBase64Coder(encrypted);
    }
}
