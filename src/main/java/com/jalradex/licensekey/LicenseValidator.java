/*
 * Turns a license file into a fixed set of answers: which features are enabled, whether the
 * license id and signature checked out, whether activation applies, and an activation code to
 * compare against. The Builder collects the instrument id, trusted key and license, then create()
 * verifies the signature through LicenseScheme, compares ids, and grants the license's features
 * only when both pass. In emulate mode a fixed feature list is granted with no checks. The
 * activation code is derived from the license signature and stored only as a hash, so callers pass
 * hashed input to isActivationCodeValid.
 */
package com.jalradex.licensekey;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.jalradex.StringUtils;

import java.security.PublicKey;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class LicenseValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseValidator.class.getSimpleName());

    /**
     * Only a license whose rgn equals this exact string enables activation.
     */
    private static final String RESTRICTED_REGION = "91";

    /**
     * Setters may be called in any order, and create() reads them all. The instrument id, key and
     * license file are required unless emulate() was called; the license file is needed because
     * its fields are read directly.
     */
    public static class Builder {
        private String mInstrumentId;
        private PublicKey mTrustedPublicKey;
        private LicenseConfig mLicenseFile;
        private boolean mEmulate;

        /**
         * Once set, create() ignores every other builder setting and performs no verification.
         */
        public Builder emulate() {
            mEmulate = true;
            return this;
        }

        public Builder instrumentId(String id) {
            mInstrumentId = id;
            return this;
        }

        public Builder trustedPublicKey(PublicKey publicKey) {
            mTrustedPublicKey = publicKey;
            return this;
        }

        public Builder licenseConfigFile(LicenseConfig f) {
            mLicenseFile = f;
            return this;
        }

        public LicenseValidator create() {
            // Emulated validators report id and signature as valid and activation as off, and they
            // use an empty activation code.
            if (mEmulate) {
                String [] features = new String [] {
                        "Haynes",
                        "android.jalradex.com.updater.Updater",
                        "com.android.browser.BrowserActivity",
                        "com.android.calculator2.Calculator",
                        "com.android.calendar.AllInOneActivity",
                        "com.android.contacts.activities.DialtactsActivity",
                        "com.android.contacts.activities.PeopleActivity",
                        "com.android.deskclock.DeskClock",
                        "com.android.development.Development",
                        "com.android.email.activity.Welcome",
                        "com.android.music.MusicBrowserActivity",
                        "com.android.providers.downloads.ui.DownloadList",
                        "com.android.quicksearchbox.SearchActivity",
                        "com.android.settings.Settings",
                        "com.android.soundrecorder.SoundRecorder",
                        "com.android.speechrecorder.SpeechRecorderActivity",
                        "com.cyanogenmod.filemanager.activities.NavigationActivity",
                        "com.example.android.beam.Beam",
                        "com.sand.airdroid.ui.splash.SplashActivity_",
                        "com.jalradex.phenix.android.activities.MainActivity",
                        "com.jalradex.xrf.AdvancedSettingsActivity",
                        "com.jalradex.xrf.AlloyTestActivity",
                        "com.jalradex.xrf.ApplicationConfigActivity",
                        "com.jalradex.xrf.BoatPaintTestActivity",
                        "com.jalradex.xrf.CameraSettingsActivity",
                        "com.jalradex.xrf.ChemTesterActivity",
                        "com.jalradex.xrf.CoatingsDriftCorrectionActivity",
                        "com.jalradex.xrf.CoatingsTestActivity",
                        "com.jalradex.xrf.DataBaseManagementActivity",
                        "com.jalradex.xrf.EmpiricalTestActivity",
                        "com.jalradex.xrf.FactorySettingsActivity",
                        "com.jalradex.xrf.CalCheckSettingsActivity",
                        "com.jalradex.xrf.EmpiricalAnalysisActivity",
                        "com.jalradex.xrf.FastAlTestActivity",
                        "com.jalradex.xrf.AlloyAnalysisActivity",
                        "com.jalradex.xrf.FastAlloyAnalysisActivity",
                        "com.jalradex.xrf.AluminumAnalysisActivity",
                        "com.jalradex.xrf.FastAlAnalysisActivity",
                        "com.jalradex.xrf.MiningAnalysisActivity",
                        "com.jalradex.xrf.X505AlloyAnalysisActivity",
                        "com.jalradex.xrf.ResidualsAnalysisActivity",
                        "com.jalradex.xrf.SulfidicCorrosionAnalysisActivity",
                        "com.jalradex.xrf.PreciousMetalsAnalysisActivity",
                        "com.jalradex.xrf.PreciousMetalsPlusAnalysisActivity",
                        "com.jalradex.xrf.ReeAnalysisActivity",
                        "com.jalradex.xrf.RohsAnalysisActivity",
                        "com.jalradex.xrf.FastAlloyTestActivity",
                        "com.jalradex.xrf.FastFPCalibrationActivity",
                        "com.jalradex.xrf.FingerprintActivity",
                        "com.jalradex.xrf.FingerprintManager",
                        "com.jalradex.xrf.GeochemTestActivity",
                        "com.jalradex.xrf.MiningTestActivity",
                        "com.jalradex.xrf.PVCSortingTestActivity",
                        "com.jalradex.xrf.PassFailTestActivity",
                        "com.jalradex.xrf.PasswordManagerActivity",
                        "com.jalradex.xrf.PeripheralsActivity",
                        "com.jalradex.xrf.PreciousMetalsTestActivity",
                        "com.jalradex.xrf.RareEarthElementsTestActivity",
                        "com.jalradex.xrf.RemoteServiceActivity",
                        "com.jalradex.xrf.ResultExportActivity",
                        "com.jalradex.xrf.ResultsViewActivity",
                        "com.jalradex.xrf.RohsTestActivity",
                        "com.jalradex.xrf.RoutineInspectionActivity",
                        "com.jalradex.xrf.SafetySettingsActivity",
                        "com.jalradex.xrf.SoilTestActivity",
                        "com.jalradex.xrf.SoilAnalysisActivity",
                        "com.jalradex.xrf.ThresholdManager",
                        "com.jalradex.xrf.TrampTestActivity",
                        "com.jalradex.xrf.TurningTestActivity",
                        "com.jalradex.xrf.UpgradeDatabaseActivity",
                        "com.jalradex.xrf.gps.GPSMainActivity",
                        "com.ti.bluetoothSCOapp.connect",
                        "com.ti.fmrxapp.FmRxApp",
                        "com.ti.fmtxapp.FmTx",
                        "multipleBeamSupportEnabled",
                        "org.jtb.alogcat.LogActivity",
                        "rohsconfigapp.com.jalradex.rohsconfigapp.MainActivity",
                        "rohsconfigapp.com.jalradex.rohsconfigapp.ModelPickerActivity",
                        "jalradex.com.sciapscentral.MainActivity",
                        "jalradex.com.thresholdparser.AppSelectScreenActivity",
                        "jalradex.com.thresholdparser.MainActivity",
                        "sensor.test.com.android.sensor.Main",
                };

                // copyOf drops duplicate names and yields an unmodifiable set.
                ImmutableSet<String> enabledFeatures = ImmutableSet.copyOf(features);
                return new LicenseValidator(enabledFeatures, true, true, false, "");
            }

            // These throw NullPointerException before any verification. The license file is not
            // checked here, but its fields are dereferenced below.
            Preconditions.checkNotNull(mInstrumentId);
            Preconditions.checkNotNull(mTrustedPublicKey);

            // A bad signature is logged, not thrown, so the validator is still built with
            // isSignatureValid false.
            boolean isSignatureValid = LicenseScheme.validateSignatureFile(mLicenseFile, mTrustedPublicKey);
            if (!isSignatureValid) {
                LOGGER.error("Signature is invalid");
            }

            // equals is called on the instrument id, so a null license id yields false instead of
            // an exception.
            boolean isIdValid = mInstrumentId.equals(mLicenseFile.id);
            if (!isIdValid) {
                LOGGER.error("Id is invalid: license id: {}, instrument id: {}", mLicenseFile.id, mInstrumentId);
            }

            // Either failed check leaves the feature set empty, so isFeatureEnabled returns false
            // for every name while the flags still show which check failed.
            ImmutableSet<String> enabledFeatures = ImmutableSet.of();
            if (isSignatureValid && isIdValid) {
                enabledFeatures = ImmutableSet.copyOf(mLicenseFile.enabledFeatures);
            }

            // Activation depends only on rgn, not on the signature or id results; the emptiness
            // check runs before equals.
            boolean isActivationEnabled = !StringUtils.isEmptyString(mLicenseFile.rgn) && mLicenseFile.rgn.equals(RESTRICTED_REGION);

            // The code is built from the hash of the signature text, so each signed license gets
            // its own code; the constructor then hashes it again for storage.
            String activationCode = formatActivationCode(LicenseValidatorUtil.hash(mLicenseFile.signature));

            return new LicenseValidator(
                    enabledFeatures,
                    isIdValid,
                    isSignatureValid,
                    isActivationEnabled,
                    activationCode
            );
        }
    }

    /**
     * Maps each of the first three characters of the hash to two digits: its char code modulo 100,
     * zero padded. For example '4', 'a', 'f' have codes 52, 97, 102, which give 52, 97 and 02, so
     * the code is "529702". It throws if the hash is shorter than three characters. The digits
     * follow the default locale, so the text can differ between locales.
     */
    private static String formatActivationCode(final String hashedSignature) {
        return String
                .format(
                        Locale.getDefault(),
                        "%02d%02d%02d",
                        (int) hashedSignature.charAt(0) % 100,
                        (int) hashedSignature.charAt(1) % 100,
                        (int) hashedSignature.charAt(2) % 100
                )
                .substring(
                        0,
                        6
                );
    }

    /**
     * Gives a validator that grants nothing and reports every check as failed, with no license or
     * key needed.
     */
    public static LicenseValidator emptyValidator() {
        ImmutableSet<String> enabledFeatures = ImmutableSet.of();
        return new LicenseValidator(enabledFeatures, false, false, false,"");
    }

    private final ImmutableSet<String> mEnabledFeatures;
    private final boolean mIsIdValid;
    private final boolean mIsSignatureValid;
    private final boolean mIsActivationEnabled;
    /**
     * Holds the hash of the activation code, never the plain code.
     */
    private final String mHashedActivationCode;

    private LicenseValidator(
            ImmutableSet<String> enabledFeatures,
            boolean isIdValid,
            boolean isSignatureValid,
            boolean isActivationEnabled,
            final String activationCode
    ) {
        mEnabledFeatures = enabledFeatures;
        mIsIdValid = isIdValid;
        mIsSignatureValid = isSignatureValid;
        mIsActivationEnabled = isActivationEnabled;
        // Because the code is hashed here, isActivationCodeValid compares hash with hash; emulated
        // and empty validators store the hash of the empty string.
        mHashedActivationCode = LicenseValidatorUtil.hash(activationCode);
    }

    /**
     * Uses an exact, case-sensitive match against the granted set.
     */
    public boolean isFeatureEnabled(String feature) {
        return mEnabledFeatures.contains(feature);
    }

    public boolean isIdValid() {
        return mIsIdValid;
    }

    public boolean isSignatureValid() {
        return mIsSignatureValid;
    }

    public boolean isActivationEnabled() {return mIsActivationEnabled;}

    /**
     * The caller must hash the entered code with LicenseValidatorUtil.hash first; the plain
     * six-digit code would not match.
     */
    public boolean isActivationCodeValid(final String hashedCode) {return mHashedActivationCode.equals(hashedCode);}
}
