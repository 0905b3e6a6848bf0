/*
 * Turns a URL into a base-36 key. It first strips a leading prefix matched by the pattern, hashes
 * the rest with MD5, and then prints the digest's magnitude in radix 36.
 */
package com.miui.dalmedor.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHasher {
    private final Pattern urlPattern = Pattern.compile(
            "(http://[ft]\\d+\\.market.vendor.example/)|(http://[ft]\\d+\\.market.vendor-img.example/)");

    private byte[] md5(byte[] sec) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sec);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            Logger.error("getMD5 failed", e);
        }
        return null;
    }

    public String hashUrl(String url) {
        Matcher matcher = urlPattern.matcher(url);
        String origin;
        // lookingAt matches only at the start, so the prefix is removed only when the URL begins
        // with it; otherwise the whole URL is hashed.
        if (matcher.lookingAt()) {
            origin = matcher.replaceFirst("");
        } else {
            origin = url;
        }
        byte[] bytes = md5(origin.getBytes());
        // BigInteger reads the 16-byte digest as signed, so a digest with its top bit set is
        // negative and abs drops the sign. Leading zeros vanish, so the key length can vary.
        return new BigInteger(bytes).abs().toString(Character.MAX_RADIX);
    }
}
