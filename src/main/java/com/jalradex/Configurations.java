package com.jalradex;

import com.jalradex.controllers.BrineBoxController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings held in public fields. The constructor sets every default except appType, which stays
 * null.
 */
public class Configurations {
	
	public enum CONNTYPE{UNKNOWN, REMOTE, LOCALDB}; 
	
	
	public Configurations(){
		connType = CONNTYPE.UNKNOWN;
		ipAddress = "";
		factoryPassword = "";
		showFingerprintManager = false;
		showInformationFields = false;
		acquisitionViewPerPage = 100;
		remindMeLaterMin = 10;
		smoothingWarning = 15;
		localDBDir = "";
		autoSerialConnection = false;
		
		lastImportDirectory = "";
		lastExportDirectory = "";
		lastExportReportDir = "";
		lastExportSpectrumDir = "";
		lastConfigDirectory = "";
		leadPaintExportDir = "";
		
		lastCalTemplateCompareDirectory = "";

		liquidatorDebugLoggingEnabled = false;
		liquidatorPortScanEnabled = false;
        saveIntermediateSpectra = false;
        showXRayWarning = false;
        isRohsAutoMode = false;
        isPassFailConfigSaved = false;
        liquidatorPortId = "";
        showSampleIdInTestTree = false;
        // Fan timings in milliseconds: 1500 spin-up, 1000 idle after purge or measure, 500 purge.
        fanSpinUpTimeMs = BrineBoxController.DEFAULT_FAN_SPINUP_TIME_MS;
        fanIdleTimeMs = BrineBoxController.DEFAULT_FAN_IDLE_TIME_MS;
        purgeTimeMs = BrineBoxController.DEFAULT_PURGE_TIME_MS;
	}
	
	/**
	 * Built from user.home on every call, e.g. "/home/u/Documents". The directory is neither
	 * created nor checked.
	 */
	public String getDefaultExportDir() {
	    return System.getProperty("user.home") + File.separator + "Documents";
	}
	
	//Connection TCP/IP
	public CONNTYPE connType;
	public String ipAddress;
	public ApplicationType appType;

	//Factory reset
	public  String factoryPassword;
	public boolean showFingerprintManager;

	/**
	 * Global flag that, when set to true, shows the information fields
	 * above the test, description, and comment fields
	 */
	public boolean showInformationFields;
	
	//Acquisition
	public int acquisitionViewPerPage;
	
	//Remind me later min
	public int remindMeLaterMin;
	
	//Smoothing warning
	public int smoothingWarning;
	
	/**
	 * The last local data directory used by TD. 
	 */
	public String localDBDir;
	
	//Use Automatic Serial Port Connection
	public boolean autoSerialConnection;

	//Import Directory 
	public String lastImportDirectory;
	//Export directory
	public String lastExportDirectory;
	//Export Spectrum directory
	public String lastExportSpectrumDir;
	//TD config directory
	public String lastConfigDirectory;
	//Lead Paint export directory
	public String leadPaintExportDir;
	
	//Calibration Template Compare Directory
	public String lastCalTemplateCompareDirectory;
	//Report Engine
	public String lastExportReportDir;

	//Liquidator Debug Logging Turned On Yes/No
	public boolean liquidatorDebugLoggingEnabled;
	//Liquidator Port Scan Turned on Yes/No
	public boolean liquidatorPortScanEnabled;

    //Save intermediate spectra Turned on Yes/No
    public boolean saveIntermediateSpectra;

	//Show the x-ray measurement in progress warning
	public boolean showXRayWarning;

	//Save ROHS Auto Mode Preference
	public boolean isRohsAutoMode;

	//Save ROHS Most Recent config
	public boolean isPassFailConfigSaved;
	
	//The configured Liquidator Portid 
	public String liquidatorPortId;
	
	//Show the Sample ID field as an alternative to the Test field in the test tree
	public boolean showSampleIdInTestTree;

	//Fan spinup time in ms
	public int fanSpinUpTimeMs;
    //Fan Idle time after purge/measure in ms
    public int fanIdleTimeMs;
    //Purge LE fan on time in ms
    public int purgeTimeMs;

    //hot key selection keys
    public static final String HK_ONE_LIBRARY = "hkOneLibrary";
    public static final String HK_TWO_LIBRARY = "hkTwoLibrary";
    public static final String HK_THREE_LIBRARY = "hkThreeLibrary";
    public static final String HK_ONE_BASE = "hkOneBase";
    public static final String HK_TWO_BASE = "hkTwoBase";
    public static final String HK_THREE_BASE = "hkThreeBase";
    public static final String HK_ONE_STANDARD = "hkOneStandard";
    public static final String HK_TWO_STANDARD = "hkTwoStandard";
    public static final String HK_THREE_STANDARD = "hkThreeStandard";
    public static final String HK_ONE_THRESHOLD = "hkOneThreshold";
    public static final String HK_TWO_THRESHOLD = "hkTwoThreshold";
    public static final String HK_THREE_THRESHOLD = "hkThreeThreshold";

    /**
     * Double-brace initialization makes an anonymous HashMap subclass that keeps a reference to
     * this Configurations. Every hot-key key starts as "", so get on these keys returns non-null
     * until a value is removed or set to null. The HK_ constants above are these keys, so renaming
     * one makes lookups by the old string find nothing.
     */
    public Map<String, String> hotKeySelections = new HashMap<String, String>() {{
        put(HK_ONE_LIBRARY, "");
        put(HK_TWO_LIBRARY, "");
        put(HK_THREE_LIBRARY, "");
        put(HK_ONE_BASE, "");
        put(HK_TWO_BASE, "");
        put(HK_THREE_BASE, "");
        put(HK_ONE_STANDARD, "");
        put(HK_TWO_STANDARD, "");
        put(HK_THREE_STANDARD, "");
        put(HK_ONE_THRESHOLD, "");
        put(HK_TWO_THRESHOLD, "");
        put(HK_THREE_THRESHOLD, "");
    }};

    /**
     * The hot-key lists start empty, never null.
     */
    public ArrayList<String> hotKeyLibraries = new ArrayList<>();
    public ArrayList<String> hotKeyBasesOne = new ArrayList<>();
    public ArrayList<String> hotKeyBasesTwo = new ArrayList<>();
    public ArrayList<String> hotKeyBasesThree = new ArrayList<>();
    public ArrayList<String> hotKeyStandardsOne = new ArrayList<>();
    public ArrayList<String> hotKeyStandardsTwo = new ArrayList<>();
    public ArrayList<String> hotKeyStandardsThree = new ArrayList<>();

}
