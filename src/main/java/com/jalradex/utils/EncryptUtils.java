package com.jalradex.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of single text fields of the user database. The AES key is the SHA-256 of
 * the storage's key bytes, so a key of any length works. Each value gets a fresh IV, stored ahead
 * of the cipher text, and the whole is Base64 text, so it can sit in a VARCHAR column or a quoted
 * SQL literal. Null values pass through as null. Callers encrypt only when the storage holds a
 * key; a null key is never passed here.
 */
public class EncryptUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom sRandom = new SecureRandom();

    public static String encrypt(byte[] key, String value) {
        if (value == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, toAesKey(key), new GCMParameterSpec(TAG_BITS, iv));
            final byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            final byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /**
     * Throws IllegalStateException when the value was not encrypted with this key.
     */
    public static String decrypt(byte[] key, String value) {
        if (value == null) {
            return null;
        }
        try {
            final byte[] in = Base64.getDecoder().decode(value);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, toAesKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("decryption failed", e);
        }
    }

    private static SecretKeySpec toAesKey(byte[] key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }
}
