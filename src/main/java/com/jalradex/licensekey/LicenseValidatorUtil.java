/*
 * Supplies the trusted RSA public key that verifies license and hardware files, and a salted hash
 * that is used for activation codes. The key is rebuilt from embedded base64 X.509 data on every
 * call. The hash appends a constant salt and passes the result to an MD5HashUtil that is created
 * lazily and then reused.
 */
package com.jalradex.licensekey;

import com.jalradex.MD5HashUtil;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseValidatorUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseValidatorUtil.class.getSimpleName());
    private static final String SALT = "REPLACE_WITH_SALT";

    public static PublicKey getTrustedPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance(LicenseScheme.ENCRYPTION_ALGORITHM);
        String publicKey = "MIIBKDANBgkqhkiG9w0BAQEFAAOCARUAMIIBEAKCAQcAyMksHAfHR0c6MOhN3PzkAWVyiZP5CYLOep3PThTjBvU+MzW6FA8DRvS4RY+FqZ+sxH4PSsY88BAlIeSXgruu3UkiU7EbJbYN4Iu8aSKbarsuMjkDf6Pd3AFzRVYP/etmQIFw0usgoEQ3CL0OlP97VE4oS80F3ZUht67qAh8lW74+PBtjOpGfOU6U0FK3t88nJBLRCN8KkdNzfjFyzlNtz/1lCu51YAV+Ir2cnp1YcDnke9GLeONpSIfeCW34Ue+If0WnBC28M27bZpbBGuxh29JvVsHa0d9k1G00Hfms3qFgllQt80BaFIXW0/1to83y9hSt84LToayIoDJuAFUYt7I8QMjimwIDAQAB";
        EncodedKeySpec spec = new X509EncodedKeySpec(LicenseScheme.STRING_ENCODER.decode(publicKey));
        return kf.generatePublic(spec);
    }

    private static MD5HashUtil sMd5HashUtil = null;
    /**
     * Returns an empty string instead of throwing when the hash algorithm is unavailable. getBytes
     * uses the platform default charset, so non-ASCII input can hash differently on different
     * platforms.
     */
    public static String hash(final String clearText) {
        try {
            if (sMd5HashUtil == null) {
                sMd5HashUtil = new MD5HashUtil();
            }

            // The salt is appended, not prepended; changing it changes every activation hash.
            final String password = clearText + SALT;
            return sMd5HashUtil.getMd5HashFromByteArray(password.getBytes());
        } catch (NoSuchAlgorithmException exception) {
            LOGGER.error("Can't calculate hash. Reason: ", exception);
        }

        return "";
    }

    private LicenseValidatorUtil() {}
}
