/*
 * Computes MD5 digests of byte arrays and renders them as lower-case hex.
 */
package com.jalradex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5HashUtil {

    private final MessageDigest mDigest;

    public MD5HashUtil() throws NoSuchAlgorithmException {
        mDigest = MessageDigest.getInstance("MD5");
    }

    /**
     * Synchronized because the shared MessageDigest is stateful; digest() resets it, so calls stay
     * independent.
     */
    public synchronized String getMd5HashFromByteArray(byte[] data) {
        final byte[] hash = mDigest.digest(data);
        final StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking makes the byte unsigned: -1 prints "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
