/*
 * Fixes the shared scheme for license files: base64 text encoding, UTF-8, RSA keys and SHA1withRSA
 * signatures. Serialization goes through one Gson instance and sorts features first, so the JSON
 * lists them in the order that signing uses. Signing and verifying both let the SignatureFile feed
 * its own bytes into the Signature, so the two sides match only when updateDataToBeSigned produces
 * the same bytes each time.
 */
package com.jalradex.licensekey;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralize the algorithm used for sign/verify, keylength, string encoding!
 */
final public class LicenseScheme {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseScheme.class);

    public static final BaseEncoding STRING_ENCODER = BaseEncoding.base64();
    public static final int KEY_LENGTH = 2096;
    public static final String ENCRYPTION_ALGORITHM = "RSA";
    /**
     * Signing and verifying must use the same algorithm; changing it invalidates every existing
     * signature.
     */
    private static final String SIGNING_ALGORITHM = "SHA1withRSA";
    public final static Charset STRING_CHARSET = Charsets.UTF_8;

    private LicenseScheme () {
    }

    private static final Gson GSON = new GsonBuilder().create();
    public static final Function<LicenseConfig, String> LICENSEFILE_SERIALIZE = new Function<LicenseConfig, String>() {
        @Override
        public String apply(LicenseConfig input) {
            // Sorts in place before writing, so the JSON feature order equals the order in which
            // features are signed.
            Arrays.sort(input.enabledFeatures);
            String retval = GSON.toJson(input);
            return retval;
        }
    };
    public static final Function<String, LicenseConfig> LICENSEFILE_DESERIALIZE = new Function<String, LicenseConfig>() {
        @Override
        public LicenseConfig apply(String input) {
            LicenseConfig retval = GSON.fromJson(input, LicenseConfig.class);
            return retval;
        }
    };

    public static void signSignatureFile(SignatureFile signatureFile, PrivateKey privateKey) throws BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature s = Signature.getInstance(SIGNING_ALGORITHM);
        s.initSign(privateKey);
        signatureFile.updateDataToBeSigned(s);

        // Overwrites any previous signature with the base64 text of the new one.
        signatureFile.signature = LicenseScheme.STRING_ENCODER.encode(s.sign());
    }

    /**
     * Returns false instead of throwing on any failure, such as malformed base64, a missing id or
     * features array, or an unusable key; the cause is only logged.
     */
    public static boolean validateSignatureFile(SignatureFile signatureFile, PublicKey trustedPublicKey) {
        try {
            Signature s = Signature.getInstance(SIGNING_ALGORITHM);
            s.initVerify(trustedPublicKey);
            signatureFile.updateDataToBeSigned(s);

            return s.verify(LicenseScheme.STRING_ENCODER.decode(signatureFile.signature));
        } catch (Exception e) {
            LOGGER.error("", e);
            return false;
        }
    }
}
