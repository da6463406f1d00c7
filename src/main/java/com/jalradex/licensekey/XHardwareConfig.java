/*
 * Loads the instrument's hardware configuration once per process from a JSON file, verifies its
 * signature with the trusted key, and exposes the analyzer type and feature flags through static
 * getters. init and initForEmulator share a lock and set the instance only while it is still null,
 * so whichever runs first wins and later calls do nothing. The getters return null or false until
 * one of them has run.
 */
package com.jalradex.licensekey;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.jalradex.CollectionUtil;
import com.jalradex.JSONFile;
import com.jalradex.StringUtils;
import com.jalradex.exception.ConfigFileException;

import java.io.File;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

final public class XHardwareConfig extends SignatureFile{
    /**
     * An analyzer type ending in this suffix counts as tungsten anode, so "ABCW" qualifies and
     * "ABC" does not.
     */
    private static final String TUNGSTEN_ANODE_SUFFIX = "W";

    public static void init(String hardwareConfigFilePath) throws ConfigFileException {
        synchronized (LOCK) {
            if (sInstance == null) {
                JSONFile<XHardwareConfig> config = new JSONFile<>(new File(hardwareConfigFilePath));
                try {
                    sInstance = config.load(XHardwareConfig.class);
                } catch (Exception e) {
                    throw new ConfigFileException(config.toString(), e);
                }

                // If the load returns null, sInstance stays null, so a later init can try again.
                if (sInstance != null) {
                    //verify
                    try {
                        PublicKey trustedPublicKey = LicenseValidatorUtil.getTrustedPublicKey();
                        com.google.common.base.Preconditions.checkNotNull(sInstance.analyzerType);
                        Preconditions.checkArgument(LicenseScheme.validateSignatureFile(sInstance, trustedPublicKey));
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to generate public key");
                    }
                }
            }
        }
    }

    public static void initForEmulator() {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new XHardwareConfig();
                // The emulator config has no partNumber, has a timestamp of 0, and is never
                // signature checked.
                sInstance.analyzerType = "XEMU";
                sInstance.enabledFeatures = new String[]{"multipleBeamSupportEnabled"};
            }
        }
    }

    public static String getAnalyzerType() {
        if (sInstance == null) {
            return null;
        }
        return sInstance.analyzerType;
    }

    public static boolean isTungstenAnode() {
        String analyzerType = getAnalyzerType();
        return !StringUtils.isEmptyString(analyzerType) && analyzerType.endsWith(TUNGSTEN_ANODE_SUFFIX);
    }

    public static boolean isMultipleBeamSupportEnabled() {
        if (sInstance == null) {
            return false;
        }
        return CollectionUtil.contains(sInstance.enabledFeatures, "multipleBeamSupportEnabled");
    }

    private final static Object LOCK = new Object();
    private static XHardwareConfig sInstance = null;


    public String analyzerType;
    public String partNumber;
    public String [] enabledFeatures;
    public long timestamp;

    private XHardwareConfig() {}

    @Override
    public void updateDataToBeSigned(Signature s) throws SignatureException {
        s.update(Longs.toByteArray(timestamp));
        s.update(analyzerType.getBytes(Charsets.UTF_8));

        // partNumber is signed only when it is non-empty, so configs without one verify as if the
        // field did not exist.
        if (partNumber != null && !partNumber.isEmpty()) {
            s.update(partNumber.getBytes(Charsets.UTF_8));
        }

        // Uses the same sorted order as LicenseConfig; a null features array makes signing or
        // verification fail.
        Arrays.sort(enabledFeatures);
        for (String enabledFeature : enabledFeatures) {
            s.update(enabledFeature.getBytes(Charsets.UTF_8));
        }
    }
}
