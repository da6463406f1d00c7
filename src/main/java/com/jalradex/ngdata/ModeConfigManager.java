/*
 * Keeps the analyzer's acquisition modes (ApplicationType) and their beam settings in NGXStorage,
 * and supplies the built-in defaults they start from. A single shared instance is created by
 * getInstance and must get a storage handle through init before storage-backed calls do useful
 * work; init also builds the per-mode beam-name and test-type tables and seeds the default Alloy
 * and X505Alloy configurations. Beam lookups read a ModeConfiguration by mode and model name,
 * falling back to a derivative calibration model where the mode allows it. Writes change the
 * configuration's beam list in place and save it back. Test types are bit flags, so an allowed set
 * is their OR.
 */
package com.jalradex.ngdata;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.jalradex.ApplicationType;
import com.jalradex.Dimension;
import com.jalradex.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage and bookkeeping failures are logged and swallowed, so callers see null, false or empty
 * lists rather than exceptions.
 */
public class ModeConfigManager {
    /**
     * Lazily created by getInstance and cleared by destroyInstance; both are static synchronized
     * and so lock on the class, while the synchronized instance methods lock on the instance.
     */
    private static ModeConfigManager INSTANCE;
    private static final Logger LOGGER = LoggerFactory.getLogger(ModeConfigManager.class.getSimpleName());

    /**
     * Returned by getDefaultBeamTime when a mode has no entry or the index is outside its list.
     */
    public static final String UNSPECIFIED_BEAM_TIME = "-1";
    /**
     * Test types are single bits (1, 2, 4, 8) so they can be OR-ed into a mask; 0 means no test
     * type applies.
     */
    public static final int TEST_TYPE_UNSPECIFIED = 0;
    public static final int TEST_TYPE_AUTO_BEAM = 1;
    public static final int TEST_TYPE_SINGLE_BEAM = 2;
    public static final int TEST_TYPE_TWO_BEAM = 4;
    public static final int TEST_TYPE_THREE_BEAM = 8;
    /**
     * Equals 1 | 2 | 4 = 7; ALLOW_SINGLE_TWO below is 2 | 4 = 6.
     */
    public static final int ALLOW_AUTO_SINGLE_TWO = TEST_TYPE_AUTO_BEAM | TEST_TYPE_SINGLE_BEAM | TEST_TYPE_TWO_BEAM;
    public static final int ALLOW_SINGLE_TWO = TEST_TYPE_SINGLE_BEAM | TEST_TYPE_TWO_BEAM;

    public static final String ALLOY_HIGH_VOLTAGE_BEAM_NAME = "AlloyHighVoltage";
    public static final String ALLOY_LOW_VOLTAGE_BEAM_NAME = "AlloyLowVoltage";
    public static final String ALLOY_LOW_VOLTAGE_AL_BEAM_NAME = "AlloyLowVoltageAl";
    private static final String ALLOY_BEAM_ONE_DEFAULT_TIME = "5";
    private static final String ALLOY_BEAM_TWO_DEFAULT_TIME = "10";

    public static final String ALUMINUM_LOW_VOLTAGE_BEAM_NAME = "AluminumLowVoltage";
    private static final String ALUMINUM_BEAM_ONE_DEFAULT_TIME = "5";
    private static final String ALUMINUM_BEAM_TWO_DEFAULT_TIME = "5";

    private static final String MINING_BEAM_ONE_DEFAULT_TIME = "30";
    private static final String MINING_BEAM_TWO_DEFAULT_TIME = "30";

    private static final String SULFIDIC_CORROSION_BEAM_ONE_DEFAULT_TIME = "2";
    private static final String SULFIDIC_CORROSION_BEAM_TWO_DEFAULT_TIME = "10";

    private static final String RESIDUALS_BEAM_ONE_DEFAULT_TIME = "15";

    private static final String EMPIRICAL_DEFAULT_BEAM_TIME = "30";

    public static final String X505ALLOY_LOW_VOLTAGE_BEAM_NAME = "X505AlloyLowVoltage";
    public static final String X505ALLOY_LOW_VOLTAGE_AL_BEAM_NAME = "X505AlloyLowVoltageAl";
    private static final String X505ALLOY_BEAM_ONE_DEFAULT_TIME = "5";
    private static final String X505ALLOY_BEAM_TWO_DEFAULT_TIME = "10";

    public static final String PRECIOUS_METAL_BEAM_NAME = "PreciousMetalsHighVoltage";
    private static final String PRECIOUS_METAL_BEAM_ONE_DEFAULT_TIME = "10";

    public static final String ROHS_ALLOY_HIGH_VOLTAGE_BEAM_NAME = "RoHSAlloyHighVoltage";
    public static final String ROHS_ALLOY_LOW_VOLTAGE_BEAM_NAME = "RoHSAlloyLowVoltage";
    private static final String ROHS_ALLOY_DEFAULT_BEAM_TIME = "45";

    public static final String ROHS_POLY_HIGH_VOLTAGE_BEAM_NAME = "RoHSPolyHighVoltage";
    public static final String ROHS_POLY_MID_VOLTAGE_BEAM_NAME = "RoHSPolyMidVoltage";
    public static final String ROHS_POLY_LOW_VOLTAGE_BEAM_NAME = "RoHSPolyLowVoltage";
    private static final String ROHS_POLY_DEFAULT_BEAM_TIME = "30";

    private static final String LEAD_PAINT_DEFAULT_BEAM_TIME = "30";
    private static final String TURNINGS_DEFAULT_BEAM_TIME = "5";
    private static final String GEOCHEM_BEAM_ONE_DEFAULT_TIME = "30";
    private static final String GEOCHEM_BEAM_TWO_DEFAULT_TIME = "30";
    private static final String GEOCHEM_BEAM_THREE_DEFAULT_TIME = "30";

    private static final String PHX_ANALYZER_TYPE = "PHX";

    /**
     * Set only by populateDefaults, so it stays false until init has run.
     */
    private boolean mIsMultiBeamSupported;
    /**
     * Default model beam names per mode, filled by populateDefaults and null before it; only the
     * seven modes listed there have entries.
     */
    private Map<ApplicationType, ImmutableList<String>> mBeamNamesPerMode;
    /**
     * Default test type per mode, used by getDefaultTestType and modeHasTestType.
     */
    private Map<ApplicationType, Integer> mDefaultTestTypes;
    /**
     * OR-ed mask of allowed test types per mode, used by getAllowedTestTypes.
     */
    private Map<ApplicationType, Integer> mAllowedTestTypes;

    /**
     * Checked by substring by getDefaultHighVoltage and by prefix by
     * getDefaultLowVoltageLowCountRate; null selects the non-matching branch in both.
     */
    private String mAnalyzerType;

    /**
     * Modes whose default configuration init creates when storage has none.
     */
    private static final ImmutableList<ApplicationType> DEFAULT_MODES =
            ImmutableList.of(ApplicationType.Alloy, ApplicationType.X505Alloy);

    /**
     * Default beam times as strings, one entry per beam position; this table is independent of
     * mBeamNamesPerMode and covers many modes that have no beam names there.
     */
    private static final ImmutableMap<ApplicationType, ImmutableList<String>> BEAM_TIMES_PER_MODE =
            ImmutableMap.<ApplicationType, ImmutableList<String>>builder()
            .put(ApplicationType.Alloy, ImmutableList.of(ALLOY_BEAM_ONE_DEFAULT_TIME, ALLOY_BEAM_TWO_DEFAULT_TIME))
            .put(ApplicationType.Aluminum, ImmutableList.of(ALUMINUM_BEAM_ONE_DEFAULT_TIME, ALUMINUM_BEAM_TWO_DEFAULT_TIME))
            .put(ApplicationType.Mining, ImmutableList.of(MINING_BEAM_ONE_DEFAULT_TIME, MINING_BEAM_TWO_DEFAULT_TIME))
            .put(ApplicationType.SulfidicCorrosion,
                    ImmutableList.of(SULFIDIC_CORROSION_BEAM_ONE_DEFAULT_TIME, SULFIDIC_CORROSION_BEAM_TWO_DEFAULT_TIME))
            .put(ApplicationType.Residuals, ImmutableList.of(RESIDUALS_BEAM_ONE_DEFAULT_TIME))
            .put(ApplicationType.X505Alloy, ImmutableList.of(X505ALLOY_BEAM_ONE_DEFAULT_TIME, X505ALLOY_BEAM_TWO_DEFAULT_TIME))
            .put(ApplicationType.Empirical, ImmutableList.of(GEOCHEM_BEAM_ONE_DEFAULT_TIME, GEOCHEM_BEAM_TWO_DEFAULT_TIME, GEOCHEM_BEAM_THREE_DEFAULT_TIME))
            .put(ApplicationType.Soil, ImmutableList.of(EMPIRICAL_DEFAULT_BEAM_TIME, EMPIRICAL_DEFAULT_BEAM_TIME, EMPIRICAL_DEFAULT_BEAM_TIME))
            .put(ApplicationType.Ree, ImmutableList.of(EMPIRICAL_DEFAULT_BEAM_TIME, EMPIRICAL_DEFAULT_BEAM_TIME, EMPIRICAL_DEFAULT_BEAM_TIME))
            .put(ApplicationType.PreciousMetals, ImmutableList.of(PRECIOUS_METAL_BEAM_ONE_DEFAULT_TIME))
            .put(ApplicationType.RohsAlloy, ImmutableList.of(ROHS_ALLOY_DEFAULT_BEAM_TIME, ROHS_ALLOY_DEFAULT_BEAM_TIME))
            .put(ApplicationType.RohsPolymer, ImmutableList.of(ROHS_POLY_DEFAULT_BEAM_TIME, ROHS_POLY_DEFAULT_BEAM_TIME, ROHS_POLY_DEFAULT_BEAM_TIME))
            .put(ApplicationType.LeadPaint, ImmutableList.of(LEAD_PAINT_DEFAULT_BEAM_TIME))
            .put(ApplicationType.CarCats, ImmutableList.of(LEAD_PAINT_DEFAULT_BEAM_TIME, LEAD_PAINT_DEFAULT_BEAM_TIME))
            .put(ApplicationType.Turnings, ImmutableList.of(TURNINGS_DEFAULT_BEAM_TIME))
            .put(ApplicationType.Coatings, ImmutableList.of(GEOCHEM_BEAM_ONE_DEFAULT_TIME, GEOCHEM_BEAM_TWO_DEFAULT_TIME, GEOCHEM_BEAM_THREE_DEFAULT_TIME))
            .put(ApplicationType.DetectOre, ImmutableList.of(GEOCHEM_BEAM_ONE_DEFAULT_TIME, GEOCHEM_BEAM_TWO_DEFAULT_TIME, GEOCHEM_BEAM_THREE_DEFAULT_TIME))
            .put(ApplicationType.Geochem, ImmutableList.of(GEOCHEM_BEAM_ONE_DEFAULT_TIME, GEOCHEM_BEAM_TWO_DEFAULT_TIME, GEOCHEM_BEAM_THREE_DEFAULT_TIME))
            .put(ApplicationType.Water, ImmutableList.of(GEOCHEM_BEAM_ONE_DEFAULT_TIME, GEOCHEM_BEAM_TWO_DEFAULT_TIME, GEOCHEM_BEAM_THREE_DEFAULT_TIME))
            .build();

    /**
     * Names exist only for the single-bit types, so a combined mask such as 7 has no name.
     */
    private static final ImmutableMap<Integer, String> TEST_TYPE_NAMES = ImmutableMap.<Integer, String>builder()
            .put(TEST_TYPE_AUTO_BEAM, "Auto")
            .put(TEST_TYPE_SINGLE_BEAM, "Single Beam")
            .put(TEST_TYPE_TWO_BEAM, "Two Beam")
            .put(TEST_TYPE_THREE_BEAM, "Three Beam")
            .build();

    /**
     * Assigned by init and cleared by release; storage-backed methods depend on it being set.
     */
    private NGXStorage mDB;

    private ModeConfigManager() {
    }

    /**
     * Creates the shared instance on first call; the caller still has to call init before
     * storage-backed methods return data.
     */
    public static synchronized ModeConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModeConfigManager();
        }
        return INSTANCE;
    }

    /**
     * Drops the shared instance so the next getInstance builds a fresh, uninitialized one.
     */
    public static synchronized void destroyInstance() {
        INSTANCE = null;
    }

    /**
     * Builds the three per-mode tables from the multi-beam flag.
     */
    private void populateDefaults(boolean isMultiBeamsSupported) {
        // Rebuilds only on the first call or when the flag changes, so a release followed by init
        // with the same flag keeps the existing tables.
        if ( mBeamNamesPerMode == null || mIsMultiBeamSupported != isMultiBeamsSupported) {
            mIsMultiBeamSupported = isMultiBeamsSupported;
            // Without multi-beam support Alloy gets only its high-voltage beam, while the other
            // modes keep the same lists either way.
            mBeamNamesPerMode = ImmutableMap.<ApplicationType, ImmutableList<String>>builder()
                    .put(ApplicationType.Alloy,
                            (isMultiBeamsSupported ?
                                    ImmutableList.of(ALLOY_HIGH_VOLTAGE_BEAM_NAME, ALLOY_LOW_VOLTAGE_BEAM_NAME, ALLOY_LOW_VOLTAGE_AL_BEAM_NAME) :
                                    ImmutableList.of(ALLOY_HIGH_VOLTAGE_BEAM_NAME)))
                    .put(ApplicationType.Aluminum,
                            ImmutableList.of(ALUMINUM_LOW_VOLTAGE_BEAM_NAME, ALLOY_HIGH_VOLTAGE_BEAM_NAME, ALLOY_LOW_VOLTAGE_BEAM_NAME))
                    .put(ApplicationType.X505Alloy, ImmutableList.of(X505ALLOY_LOW_VOLTAGE_BEAM_NAME, X505ALLOY_LOW_VOLTAGE_AL_BEAM_NAME))
                    .put(ApplicationType.PreciousMetals, ImmutableList.of(PRECIOUS_METAL_BEAM_NAME))
                    .put(ApplicationType.Residuals, ImmutableList.of(ALLOY_HIGH_VOLTAGE_BEAM_NAME))
                    .put(ApplicationType.SulfidicCorrosion,
                            ImmutableList.of(ALLOY_HIGH_VOLTAGE_BEAM_NAME, ALLOY_LOW_VOLTAGE_BEAM_NAME,
                                    ALLOY_LOW_VOLTAGE_AL_BEAM_NAME))
                    .put(ApplicationType.Turnings, ImmutableList.of(ALLOY_HIGH_VOLTAGE_BEAM_NAME))
                    .build();

            // For Alloy the default becomes Auto (1) with multi-beam support and Single Beam (2)
            // without it.
            mDefaultTestTypes = ImmutableMap.<ApplicationType, Integer>builder()
                    .put(ApplicationType.Alloy, (isMultiBeamsSupported ? TEST_TYPE_AUTO_BEAM: TEST_TYPE_SINGLE_BEAM))
                    .put(ApplicationType.Aluminum, TEST_TYPE_AUTO_BEAM)
                    .put(ApplicationType.SulfidicCorrosion, TEST_TYPE_TWO_BEAM)
                    .put(ApplicationType.Residuals, TEST_TYPE_SINGLE_BEAM)
                    .put(ApplicationType.X505Alloy, TEST_TYPE_AUTO_BEAM)
                    .put(ApplicationType.PreciousMetals, TEST_TYPE_SINGLE_BEAM)
                    .put(ApplicationType.Turnings, TEST_TYPE_SINGLE_BEAM)
                    .build();

            // Alloy allows mask 7 (Auto, Single, Two) with multi-beam support and only 2 without
            // it; SulfidicCorrosion allows only Two Beam (4).
            mAllowedTestTypes = ImmutableMap.<ApplicationType, Integer>builder()
                    .put(ApplicationType.Alloy, (isMultiBeamsSupported ? ALLOW_AUTO_SINGLE_TWO: TEST_TYPE_SINGLE_BEAM))
                    .put(ApplicationType.Aluminum, ALLOW_AUTO_SINGLE_TWO)
                    .put(ApplicationType.SulfidicCorrosion, TEST_TYPE_TWO_BEAM)
                    .put(ApplicationType.Residuals, TEST_TYPE_SINGLE_BEAM)
                    .put(ApplicationType.X505Alloy, ALLOW_AUTO_SINGLE_TWO)
                    .put(ApplicationType.PreciousMetals, TEST_TYPE_SINGLE_BEAM)
                    .put(ApplicationType.Turnings, TEST_TYPE_SINGLE_BEAM)
                    .build();
        }
    }

    /**
     * Binds storage and seeds defaults once; further calls are ignored until release clears mDB.
     */
    public synchronized void init(NGXStorage ngStorage, boolean isMultiBeamSupported, String analyzerType) {
        if ( mDB != null ) {
            LOGGER.info("already initialized");
            return;
        }
        // A null storage leaves the manager uninitialized, so a later call with real storage can
        // still succeed.
        if ( ngStorage == null ) {
            LOGGER.info("unable to initialize - null DB");
            return;
        }
        mDB = ngStorage;
        // The analyzer type must be stored before defaults are built, because getDefaultBeamModel
        // reads it for voltages and count rates.
        mAnalyzerType = analyzerType;
        // The beam-name table has to exist before getDefaultBeamSettingsForAppType is called in
        // the loop below, or that call returns an empty list.
        populateDefaults(isMultiBeamSupported);
        try {
            for (ApplicationType appType : DEFAULT_MODES) {
                List<ModeConfiguration> modeCfgList = mDB.getModeConfigurations(appType);
                // Defaults are written only when storage holds no configuration for the mode, so
                // user edits survive a restart.
                if ((modeCfgList == null) || (modeCfgList.isEmpty())) {
                    LOGGER.info("Creating default mode configuration for appType: {}", appType.name());
                    List<BeamSettings> beamSettings = getDefaultBeamSettingsForAppType(appType);
                    insertModeConfiguration(appType, appType.name(), beamSettings);
                }
            }
            // Runs after the mode defaults, but it is inside the same try, so a storage error in
            // the loop also skips this step.
            insertTestInfoTemplate();
        } catch ( Exception e ) {
            LOGGER.error("Error accessing database", e);
        }

    }

    /**
     * Clears only the storage handle; the tables built by populateDefaults stay in place for the
     * next init.
     */
    public synchronized void release() {
        mDB = null;
    }

    /**
     * Looks up a fixed default and never touches storage; for example, Residuals index 0 gives
     * "15", while index 1 gives "-1" because its list has a single entry.
     */
    public String getDefaultBeamTime(ApplicationType appType, int index) {
        List<String> beamTimes = BEAM_TIMES_PER_MODE.get(appType);
        // A negative index is handled here, because Guava's Iterables.get rejects a negative
        // position; an index past the end gets the default value.
        return ((beamTimes == null) || (index < 0) ? UNSPECIFIED_BEAM_TIME :
                Iterables.get(beamTimes, index, UNSPECIFIED_BEAM_TIME));
    }

    /**
     * Returns the mode's default test type, lowered to Single Beam when its stored default
     * configuration holds one beam or none.
     */
    public int getDefaultTestType(ApplicationType appType) {
        Integer testType = ((appType == null) || (mDefaultTestTypes == null) ? null : mDefaultTestTypes.get(appType));
        if (testType != null) {
            // Reads the default model, whose name is the mode's name; with no storage the read
            // fails inside getBeamSettingsFromDB and yields an empty list.
            List<BeamSettings> dbBeamSettings = getBeamSettingsFromDB(appType, appType.name(), null);
            // For example, Alloy with multi-beam support and three stored beams gives Auto (1);
            // with only one stored beam it gives Single Beam (2).
            return (dbBeamSettings.size() > 1 ? testType: TEST_TYPE_SINGLE_BEAM);
        }
        return TEST_TYPE_UNSPECIFIED;
    }

    /**
     * Same rule as getDefaultTestType, but applied to the allowed mask: Aluminum with three stored
     * beams gives 7, and with one beam gives 2.
     */
    public int getAllowedTestTypes(ApplicationType appType) {
        Integer testTypes = ((appType == null) || (mAllowedTestTypes == null) ? null : mAllowedTestTypes.get(appType));
        if (testTypes != null) {
            List<BeamSettings> dbBeamSettings = getBeamSettingsFromDB(appType, appType.name(), null);
            return (dbBeamSettings.size() > 1 ? testTypes: TEST_TYPE_SINGLE_BEAM);
        }
        return TEST_TYPE_UNSPECIFIED;
    }

    /**
     * True only for the modes listed in mDefaultTestTypes; it expects populateDefaults to have
     * run.
     */
    public boolean modeHasTestType(ApplicationType appType) {
        return (mDefaultTestTypes.get(appType) != null);
    }

    /**
     * Returns null for 0 or any multi-bit mask.
     */
    public String getTestTypeName(int testType) {
        return TEST_TYPE_NAMES.get(testType);
    }

    /**
     * Builds a fresh BeamSettings for a known beam name, or returns null for any other name; every
     * name placed in mBeamNamesPerMode matches a case here.
     */
    BeamSettings getDefaultBeamModel(String beamName) {
        BeamSettings beamModel = null;

        switch (beamName) {
            case ALLOY_HIGH_VOLTAGE_BEAM_NAME:
            case PRECIOUS_METAL_BEAM_NAME:
                // High-voltage beams take all their values from the helper methods below; only the
                // voltage depends on the analyzer type.
                beamModel = new BeamSettings(
                        -1.0f,
                        getDefaultHighVoltage(),
                        getDefaultHighVoltageLowCountRate(),
                        getDefaultMaxCountRate(),
                        getDefaultHighVoltageSetCountRate(),
                        getDefaultHighVoltageFilterPosition(),
                        beamName);
                break;

            case ALLOY_LOW_VOLTAGE_BEAM_NAME:
            case ALUMINUM_LOW_VOLTAGE_BEAM_NAME:
            case ALLOY_LOW_VOLTAGE_AL_BEAM_NAME:
            case X505ALLOY_LOW_VOLTAGE_BEAM_NAME:
            case X505ALLOY_LOW_VOLTAGE_AL_BEAM_NAME:
                // Low-voltage beams pass a fixed 400000 where high-voltage beams pass
                // getDefaultHighVoltageSetCountRate; their voltage depends on the beam name and
                // their low count rate on the analyzer type.
                beamModel = new BeamSettings(
                        -1.0f,
                        getDefaultLowVoltage(beamName),
                        getDefaultLowVoltageLowCountRate(),
                        getDefaultMaxCountRate(),
                        400000.0f,
                        getDefaultLowVoltageFilterPosition(),
                        beamName);
                break;

            case ROHS_ALLOY_HIGH_VOLTAGE_BEAM_NAME:
            case ROHS_POLY_HIGH_VOLTAGE_BEAM_NAME:
            case ROHS_POLY_MID_VOLTAGE_BEAM_NAME:
            case ROHS_ALLOY_LOW_VOLTAGE_BEAM_NAME:
            case ROHS_POLY_LOW_VOLTAGE_BEAM_NAME:
                // RoHS beams use fixed 150000 and 100000 in the slots the other groups fill from
                // getDefaultMaxCountRate and the set count rate; none of the lists built in
                // populateDefaults contains these names.
                beamModel = new BeamSettings(
                        -1.0f,
                        getDefaultRohsVoltage(beamName),
                        getDefaultRohsLowCountRate(beamName),
                        150_000f,
                        100_000f,
                        getDefaultRohsFilterPosition(beamName),
                        beamName);
                break;

            // An unknown name only logs, and the method returns null.
            default:
                LOGGER.info("unexpected setting name: " + beamName);
                break;
        }
        return beamModel;
    }

    /**
     * Gives 80 when the analyzer type contains "PHX" and 40 otherwise, including when the type is
     * null.
     */
    private float getDefaultHighVoltage() {
        return ((mAnalyzerType != null) && mAnalyzerType.contains(PHX_ANALYZER_TYPE) ? 80.0f : 40.0f);
    }

    /**
     * The default of 50 covers both RoHS high-voltage beams; the mid and low beams and the RoHS
     * alloy low beam get their own values.
     */
    private float getDefaultRohsVoltage(String beamName) {
        float defaultValue = 50;
        switch (beamName) {
            case ROHS_ALLOY_LOW_VOLTAGE_BEAM_NAME:
                defaultValue = 30;
                break;
            case ROHS_POLY_MID_VOLTAGE_BEAM_NAME:
                defaultValue = 40;
                break;
            case ROHS_POLY_LOW_VOLTAGE_BEAM_NAME:
                defaultValue = 15;
                break;
        }
        return defaultValue;
    }

    /**
     * 1000 covers the RoHS poly high and mid beams and the RoHS alloy low beam; only the alloy
     * high and poly low beams differ.
     */
    private float getDefaultRohsLowCountRate(String beamName) {
        float defaultValue = 1000f;
        switch (beamName) {
            case ROHS_ALLOY_HIGH_VOLTAGE_BEAM_NAME:
                defaultValue = 600f;
                break;
            case ROHS_POLY_LOW_VOLTAGE_BEAM_NAME:
                defaultValue = 2500f;
                break;
        }
        return defaultValue;
    }

    /**
     * 4 covers both RoHS high-voltage beams.
     */
    private int getDefaultRohsFilterPosition(String beamName) {
        int defaultValue = 4;
        switch (beamName) {
            case ROHS_ALLOY_LOW_VOLTAGE_BEAM_NAME:
                defaultValue = 1;
                break;
            case ROHS_POLY_MID_VOLTAGE_BEAM_NAME:
                defaultValue = 3;
                break;
            case ROHS_POLY_LOW_VOLTAGE_BEAM_NAME:
                defaultValue = 5;
                break;
        }
        return defaultValue;
    }

    /**
     * 10 covers the two names ending in Al (AlloyLowVoltageAl and X505AlloyLowVoltageAl); for
     * example, AluminumLowVoltage gets 15.
     */
    private float getDefaultLowVoltage(String beamName) {
        float defaultValue = 10.0f;
        switch (beamName) {
            case ALLOY_LOW_VOLTAGE_BEAM_NAME:
            case X505ALLOY_LOW_VOLTAGE_BEAM_NAME:
                defaultValue = 9.0f;
                break;
            case ALUMINUM_LOW_VOLTAGE_BEAM_NAME:
                defaultValue = 15.0f;
                break;
        }
        return defaultValue;
    }

    private float getDefaultHighVoltageLowCountRate() {
        return 2000.0f;
    }

    /**
     * Matches by prefix, so a type starting with "X505" gets 49000 and every other type, including
     * null, gets 80000.
     */
    private float getDefaultLowVoltageLowCountRate() {
        return ((mAnalyzerType != null) && mAnalyzerType.startsWith("X505") ? 49000.0f : 80000.0f);
    }

    private float getDefaultMaxCountRate() {
        return 500000.0f;
    }

    private float getDefaultHighVoltageSetCountRate() {
        return 150000.0f;
    }

    private int getDefaultHighVoltageFilterPosition() {
        return 1;
    }

    private int getDefaultLowVoltageFilterPosition() {
        return 2;
    }

    /**
     * Creates and saves a new configuration; a save failure is logged and nothing is returned, so
     * callers cannot tell it failed.
     */
    private void insertModeConfiguration(ApplicationType appType, String modelName, List<BeamSettings> beamModels) {
        try {
            ModeConfiguration modeCfg = new ModeConfiguration();
            modeCfg.setType(appType);
            modeCfg.setName(modelName);
            modeCfg.setBeamSettings(beamModels);
            mDB.saveModeConfiguration(modeCfg);
        } catch ( Exception e ) {
            LOGGER.error("Unable to save defaults: ", e);
        }
    }

    /**
     * Seeds the default test info fields from StorageUtils only when storage reports 0 as the last
     * field id, taken here to mean no fields exist yet.
     */
    private void insertTestInfoTemplate() {
        try {
            int lastTestInfoFieldId = mDB.getLastTestInfoFieldId();
            if (lastTestInfoFieldId == 0){
                mDB.createTestInfoFields(StorageUtils.getDefaultTestInfoFields());
            }
        }catch (Exception e){
            // Logs only the exception message, without the stack trace.
            LOGGER.error("Unable to create default test info fields. Reason: {} ", e.getMessage() );
        }
    }

    /**
     * Replaces the stored beam whose name matches beamModel's name, or appends it when no beam
     * matches, then saves the whole configuration; beamModel's name must be non-null.
     */
    private void updateOrAppendBeamSetting(ModeConfiguration modeCfg, BeamSettings beamModel) {
        List<BeamSettings> acquisitionParams = modeCfg.getBeamSettings();
        int numAcquisitionParams = acquisitionParams.size();
        int i;

        // After the loop, i is the index of the first match, or numAcquisitionParams when nothing
        // matched.
        for (i = 0; i < numAcquisitionParams; i++) {
            if (beamModel.getName().equals(acquisitionParams.get(i).getName())) {
                break;
            }
        }

        if ( i < numAcquisitionParams ) {
            // The configuration's own list is changed in place, so the in-memory object keeps the
            // change even if the save below fails.
            acquisitionParams.set(i, beamModel);
        } else {
            acquisitionParams.add(beamModel);
        }

        try {
            modeCfg.setBeamSettings(acquisitionParams);
            mDB.saveModeConfiguration(modeCfg);
        } catch (Exception e) {
            LOGGER.error("Unable to save ModeConfiguration to db: " + e.getMessage());
        }
    }

    /**
     * Removes the first beam with the given name and saves; returns true only when a beam was
     * found and the save succeeded.
     */
    private boolean deleteBeamSetting(ModeConfiguration modeCfg, String beamName) {
        List<BeamSettings> acquisitionParams = modeCfg.getBeamSettings();
        int numAcquisitionParams = acquisitionParams.size();
        if ( numAcquisitionParams > 0 ) {
            boolean foundIt = false;
            int beamIdx;
            for (beamIdx = 0; beamIdx < numAcquisitionParams; beamIdx++) {
                if (beamName.equals(acquisitionParams.get(beamIdx).getName())) {
                    foundIt = true;
                    break;
                }
            }

            if (foundIt) {
                // The removal happens before the save, so a failed save still leaves the in-memory
                // configuration without the beam while returning false.
                acquisitionParams.remove(beamIdx);
                try {
                    modeCfg.setBeamSettings(acquisitionParams);
                    mDB.saveModeConfiguration(modeCfg);
                    return true;
                } catch (Exception e) {
                    LOGGER.error("Unable to save ModeConfiguration to db: " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Never returns null: a missing configuration or any storage error gives an empty list, or the
     * beams gathered before the error.
     */
    private List<BeamSettings> getBeamSettingsFromDB(ApplicationType appType, String modelName, String beamName) {
        List<BeamSettings> settings = new ArrayList<>();
        try {
            ModeConfiguration modeCfg = mDB.getModeConfiguration(appType, modelName);
            // When no configuration is stored under this name and the mode supports derivatives,
            // the configuration embedded in the derivative calibration model of that name is used
            // instead.
            if ((modeCfg == null) && appType.supportsDerivative()) {
                DerivativeCalModel dcm = mDB.getDerivativeCalModel(modelName);
                // The derivative's model is cast to NGXModel, so a model of any other class makes
                // the cast throw, which is logged below and leaves the list empty.
                modeCfg = ((dcm != null) ? ((NGXModel) dcm.getModel()).getModeConfiguration() : null);
            }

            if ( modeCfg != null ) {
                List<BeamSettings> acquisitionParams = modeCfg.getBeamSettings();
                int numAcquisitionParams = acquisitionParams.size();
                for (int i = 0; i < numAcquisitionParams; i++) {
                    BeamSettings beamSettings = acquisitionParams.get(i);
                    // With a beam name only the first match is collected, so the list holds at
                    // most one element; with null every beam is copied in stored order.
                    if (beamName != null) {
                        if (beamName.equals(beamSettings.getName())) {
                            settings.add(beamSettings);
                            break;
                        }
                    } else {
                        settings.add(beamSettings);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to read beam settings from db:", e);
        }

        return settings;
    }

    /**
     * Returns null when storage has no such configuration, when the read fails, or when no storage
     * is bound, because the resulting exception is caught.
     */
    public synchronized ModeConfiguration getModeConfiguration(ApplicationType appType, String modelName) {
        ModeConfiguration retval = null;
        try {
            retval = mDB.getModeConfiguration(appType, modelName);
        } catch (Exception e) {
            LOGGER.error("Unable to get beam settings: " + e.getMessage());
        }
        return retval;
    }

    /**
     * Collects the configurations of every stored mode that is model-based; if storage fails
     * partway, the configurations gathered so far are returned.
     */
    public synchronized List<ModeConfiguration> getAllModesWithModels() {
        List<ModeConfiguration> modesWithModels = new ArrayList<ModeConfiguration>();
        try {
            for (ApplicationType appType: mDB.getApplicationTypes()) {
                if (appType.isModelBasedType()) {
                    modesWithModels.addAll(mDB.getModeConfigurations(appType));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to get mode configuration: " + e.getMessage());
        }
        return modesWithModels;
    }

    /**
     * Passes a null mode through to getModeConfigurations, which hands it to storage unchanged.
     */
    public synchronized List<ModeConfiguration> getAllModeConfigurations() {
        return ModeConfigManager.this.getModeConfigurations(null);
    }

    /**
     * Unlike most storage reads here, this checks mDB first and returns a new empty list when it
     * is unset or the read fails.
     */
    public synchronized List<ModeConfiguration> getModeConfigurations(ApplicationType appType) {
        if ( mDB != null ) {
            try {
                return mDB.getModeConfigurations(appType);
            } catch (Exception e) {
                LOGGER.error("Unable to get mode configurations for {} : {}", String.valueOf(appType), e.getMessage());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns the single matching beam or null; since a named lookup stops at the first match, the
     * list size is only 0 or 1.
     */
    public synchronized BeamSettings getBeamSettings(ApplicationType appType, String modelName, String beamName) {
        List<BeamSettings> settings = getBeamSettingsFromDB(appType, modelName, beamName);
        return (settings.size() == 1 ? settings.get(0) : null);
    }

    public synchronized List<BeamSettings> getAllBeamSettingsForModel(ApplicationType appType, String modelName) {
        return getBeamSettingsForModel(appType, modelName, true);
    }

    /**
     * With withSharedBeams false, beams that the mode borrows from Alloy are left out; for
     * example, Aluminum with multi-beam support and stored beams [AluminumLowVoltage,
     * AlloyHighVoltage, AlloyLowVoltage] gives [AluminumLowVoltage].
     */
    public synchronized List<BeamSettings> getBeamSettingsForModel(ApplicationType appType, String modelName,
                                                                   boolean withSharedBeams) {
        List<BeamSettings> dbBeamSettings = getBeamSettingsFromDB(appType, modelName, null);
        if (withSharedBeams) {
            return dbBeamSettings;
        }

        // Without multi-beam support this list is empty, so every stored beam is returned.
        List<String> sharedBeamNames = getSharedAlloyBeams(appType);
        if ( sharedBeamNames.isEmpty() ) {
            return dbBeamSettings;
        }

        List<BeamSettings> retval = new ArrayList<>();
        for (BeamSettings settings: dbBeamSettings) {
            if ( sharedBeamNames.contains(settings.getName()) == false ) {
                retval.add(settings);
            }
        }

        return retval;
    }

    /**
     * Saves one beam into the named configuration, creating the configuration when it is missing;
     * a null or empty beam name, a null beam or a missing storage handle only logs.
     */
    public synchronized void setBeamSettings(ApplicationType appType, String modelName, BeamSettings beamModel) {
        if ((beamModel != null) && (mDB != null)) {
            if (beamModel.getName() != null && !beamModel.getName().isEmpty()) {
                ModeConfiguration modeCfg = getModeConfiguration(appType, modelName);
                if ( modeCfg == null ) {
                    // Arrays.asList gives a fixed-size list, which becomes the new configuration's
                    // beam list.
                    insertModeConfiguration(appType, modelName, Arrays.asList(beamModel));
                } else {
                    updateOrAppendBeamSetting(modeCfg, beamModel);
                }
            } else {
                LOGGER.error("Unable to write beam settings - invalid name");
            }
        } else {
            LOGGER.error("Unable to write beam settings");
        }
    }

    /**
     * Returns false without touching storage when any name is null or empty, or before init has
     * run.
     */
    public synchronized boolean deleteBeamSettings(ApplicationType appType, String modelName, String beamName) {
        if ((beamName == null) || beamName.isEmpty() ||
                (modelName == null) || modelName.isEmpty() ||
                (mDB == null) || (mBeamNamesPerMode == null)) {
            LOGGER.info("unable to delete");
            return false;
        }

        // Predefined beams are protected only in the mode's default model, whose name equals the
        // mode name; for example, AlloyHighVoltage cannot be removed from Alloy/"Alloy" but can be
        // removed from Alloy/"MyModel".
        if (mBeamNamesPerMode.containsKey(appType) && modelName.equals(appType.name())) {
            for (String predefineBeamName: mBeamNamesPerMode.get(appType)) {
                if (beamName.equals(predefineBeamName)) {
                    LOGGER.info("unable to delete predefined beam: {}", beamName);
                    return false;
                }
            }
        }

        ModeConfiguration modeCfg = getModeConfiguration(appType, modelName);
        if ( modeCfg == null ) {
            LOGGER.info("unable to delete beam, not found: {}, {}", appType.name(), modelName);
            return false;
        }
        return deleteBeamSetting(modeCfg, beamName);
    }

    /**
     * Alloy-type modes always report MassRatio without reading storage; other modes use the
     * dimension name of the configuration's first model.
     */
    public Dimension getModeDimension(ApplicationType appType, String modelName) {
        if ((appType != null) && appType.isAlloyType()) {
            return Dimension.MassRatio;
        }
        ModeConfiguration modeConfig = ModeConfigManager.this.getModeConfiguration(appType, modelName);
        List<NGXModel> models = ((modeConfig != null) ? modeConfig.getModels() : null);
        // Only the first model counts; a missing configuration, an empty model list or an empty
        // dimension name all fall back to MassRatio.
        NGXModel model = ((models != null) && (models.size() > 0) ? models.get(0) : null);
        return ((model == null) || StringUtils.isEmptyString(model.getDimension()) ?
                Dimension.MassRatio : Dimension.getDimensionByName(model.getDimension()));
    }

    /**
     * Builds new default BeamSettings for each of the mode's predefined beam names, in list order;
     * modes without names, such as Mining, or a call before init give an empty list.
     */
    public List<BeamSettings> getDefaultBeamSettingsForAppType(ApplicationType type) {
        List<BeamSettings> beamSettings = new ArrayList<>();
        if ((mBeamNamesPerMode == null) || (!mBeamNamesPerMode.containsKey(type))) {
            return beamSettings;
        }

        for (String beamName: mBeamNamesPerMode.get(type)) {
            BeamSettings defaultBeamSettings = getDefaultBeamModel(beamName);
            // The mode is set on each beam here because getDefaultBeamModel builds beams without a
            // mode.
            defaultBeamSettings.setType(type);
            beamSettings.add(defaultBeamSettings);
        }
        return beamSettings;
    }

    /**
     * Returns null, not an empty list, for a null mode, for a mode with no entry, or before init.
     */
    public List<String> getBeamNamesForType(ApplicationType type) {
        return ((type == null) || (mBeamNamesPerMode == null) ? null : mBeamNamesPerMode.get(type));
    }

    /**
     * Names the Alloy beams that another mode reuses; they are stored under Alloy's default model,
     * as getBeamSettingsForTestType reads them there.
     */
    public List<String> getSharedAlloyBeams(ApplicationType type) {
        List<String> sharedAlloyBeams = new ArrayList<>();
        // Without multi-beam support no beams count as shared, and Alloy itself never has shared
        // beams.
        if ((type == null) || !mIsMultiBeamSupported) {
            return sharedAlloyBeams;
        }

        switch (type) {
            case Aluminum:
                sharedAlloyBeams.add(ALLOY_HIGH_VOLTAGE_BEAM_NAME);
                sharedAlloyBeams.add(ALLOY_LOW_VOLTAGE_BEAM_NAME);
                break;
            case SulfidicCorrosion:
                sharedAlloyBeams.add(ALLOY_HIGH_VOLTAGE_BEAM_NAME);
                sharedAlloyBeams.add(ALLOY_LOW_VOLTAGE_BEAM_NAME);
                sharedAlloyBeams.add(ALLOY_LOW_VOLTAGE_AL_BEAM_NAME);
                break;
            case Residuals:
            case Turnings:
                sharedAlloyBeams.add(ALLOY_HIGH_VOLTAGE_BEAM_NAME);
                break;
            default:
                break;
        }

        return sharedAlloyBeams;
    }

    /**
     * Assembles the stored beams a test of the given type would use, reading shared beams from
     * Alloy's default model and the mode's own beams from its default model.
     */
    public List<BeamSettings> getBeamSettingsForTestType(ApplicationType appType, int testType) {
        List<BeamSettings> beamSettings = new ArrayList<>();

        if (appType != null) {
            switch (appType) {
                // Aluminum always starts with its own low-voltage beam; Auto (1) or Two Beam (4)
                // adds two Alloy beams. The test type is compared for equality, so a mask such as
                // 7 adds nothing.
                case Aluminum:
                    beamSettings.add(getBeamSettings(ApplicationType.Aluminum, ApplicationType.Aluminum.name(), ALUMINUM_LOW_VOLTAGE_BEAM_NAME));
                    if ((testType == TEST_TYPE_AUTO_BEAM) || (testType == TEST_TYPE_TWO_BEAM)) {
                        beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_HIGH_VOLTAGE_BEAM_NAME));
                        beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_LOW_VOLTAGE_BEAM_NAME));
                    }
                    break;
                case SulfidicCorrosion:
                    beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_HIGH_VOLTAGE_BEAM_NAME));
                    beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_LOW_VOLTAGE_BEAM_NAME));
                    beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_LOW_VOLTAGE_AL_BEAM_NAME));
                    break;
                case Residuals:
                case Turnings:
                    beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_HIGH_VOLTAGE_BEAM_NAME));
                    break;
                case Alloy:
                    beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_HIGH_VOLTAGE_BEAM_NAME));
                    if ((testType == TEST_TYPE_AUTO_BEAM) || (testType == TEST_TYPE_TWO_BEAM)) {
                        beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_LOW_VOLTAGE_BEAM_NAME));
                        beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_LOW_VOLTAGE_AL_BEAM_NAME));
                    }
                    break;
                case PreciousMetals:
                    beamSettings.add(getBeamSettings(ApplicationType.PreciousMetals,
                            ApplicationType.PreciousMetals.name(), PRECIOUS_METAL_BEAM_NAME));
                    break;
                // X505Alloy always leads with the Alloy high-voltage beam, followed by its own two
                // low-voltage beams.
                case X505Alloy:
                    beamSettings.add(getBeamSettings(ApplicationType.Alloy, ApplicationType.Alloy.name(), ALLOY_HIGH_VOLTAGE_BEAM_NAME));
                    beamSettings.add(getBeamSettings(ApplicationType.X505Alloy, ApplicationType.X505Alloy.name(), X505ALLOY_LOW_VOLTAGE_BEAM_NAME));
                    beamSettings.add(getBeamSettings(ApplicationType.X505Alloy, ApplicationType.X505Alloy.name(), X505ALLOY_LOW_VOLTAGE_AL_BEAM_NAME));
                    break;
                default:
                    break;
            }
        }

        // getBeamSettings returns null for beams missing from storage; keeping only the elements
        // present in a null-free copy removes those nulls while keeping the order.
        beamSettings.retainAll(beamSettings.stream()
                .filter(Objects::nonNull).collect(Collectors.toList()));
        // Without multi-beam support only the first beam is kept, returned as a subList view of
        // the built list; for example, Aluminum with Auto yields only AluminumLowVoltage.
        return (mIsMultiBeamSupported ? beamSettings : beamSettings.subList(0, Math.min(1, beamSettings.size())));
    }
}
