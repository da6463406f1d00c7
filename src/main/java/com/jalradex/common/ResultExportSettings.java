/*
 * Holds the export configuration in two separate forms that never feed each other. One is a set of
 * in-memory flags and counts with getters and setters, each starting at the default shown. The
 * other is a shared list of UserSetting key/value entries, looked up by key strings such as
 * EXPORT_CSV. The list decides the export format and is the only thing persistSettings hands to
 * the controller. Call setUserSettings before any key lookup, because until then reads return
 * false or null and writes do nothing; persistSettings also needs setController first.
 */
package com.jalradex.common;

import com.jalradex.AtomicElement;
import com.jalradex.interfaces.ExportControllerInterface;
import com.jalradex.ngdata.UserSetting;
import com.jalradex.utils.ResultExportUtil;

import java.util.Iterator;
import java.util.List;

public class ResultExportSettings
{
	/**
	 * Null until setUserSettings is called or this public field is assigned directly. The
	 * key-based setters change the UserSetting objects in place and never add or remove entries.
	 */
	public List<UserSetting> mUserSettings;
	/**
	 * Starts as the array returned by AtomicElement.values() and is not changed anywhere in this
	 * class.
	 */
	public AtomicElement[] mSelectedElements = AtomicElement.values();

	/**
	 * Keys matched against UserSetting.getKey() by the lookup methods below; of these, only
	 * EXPORT_CSV and EXPORT_PDF are read inside this class, by getExportFormat.
	 */
	public static final String AUTO_EXPORT = "Auto Export";
	public static final String EXPORT_CSV = "Export Csv";
	public static final String EXPORT_PDF = "Export Pdf";
	public static final String EXPORT_PDF_MULTI = "Export Pdf Multi";
	public static final String CSV_TEMPLATE_NAME = "Csv Template Name";

	/**
	 * Labels for exportable fields; this class does not link these strings to the boolean flags
	 * below.
	 */
	public static final String EXPORT_FIELD_DATE = "Date";
	public static final String EXPORT_FIELD_TEST_NUM = "Test #";
	
	public static final String EXPORT_FIELD_SERIAL_NUMBER = "Serial #";
	
	public static final String EXPORT_FIELD_GRADE_MATCH_1 = "Grade Match #1";
	public static final String EXPORT_FIELD_GRADE_MATCH_2 = "Grade Match #2";
	public static final String EXPORT_FIELD_GRADE_MATCH_3 = "Grade Match #3";
	public static final String EXPORT_FIELD_NUM_OF_GRADES_TO_DISPLAY = "Num. of Grades to Display";
	public static final String EXPORT_FIELD_GRADE_MATCH_SCORE = "Grade Match Score";
	public static final String EXPORT_FIELD_UNIT_TYPE = "Unit type";
	public static final String EXPORT_FIELD_MODE = "Mode";
	public static final String EXPORT_FIELD_MODEL_MATRIX_ID = "Calibration Model/Matrix ID";
	public static final String EXPORT_FIELD_PASS_FAIL = "Pass/Fail";
	public static final String EXPORT_FIELD_PASS_FAIL_GRADE = "Pass/Fail Grade";
	public static final String EXPORT_FIELD_PASS_FAIL_SCORE = "Pass/Fail Score";
	public static final String EXPORT_FIELD_PASS_FAIL_THRESHOLD = "Pass/Fail Threshold";
	
	public static final String EXPORT_FIELD_DISPLAY_SIGMA = "Display Sigma";
	public static final String EXPORT_FIELD_LOD_SIGMA = "LOD Sigma";
	public static final String EXPORT_FIELD_N_SIGMA = "nSigma";

	public static final String EXPORT_FIELD_LATITUDE = "Latitude";
	public static final String EXPORT_FIELD_LONGITUDE = "Longitude";
	public static final String EXPORT_FIELD_AVG = "AVG";
	
	public static final String EXPORT_FIELD_GOLD_PLATE_ID = "Gold PlateID";
	public static final String EXPORT_FIELD_CLASSIFICATION_LEVEL = "Classification Level";
	public static final String EXPORT_FIELD_ACTION_LEVEL = "Action Level";
	
	public static final String EXPORT_FIELD_BEAM_NAME = "Name";
	public static final String EXPORT_FIELD_VOLTAGE = "Voltage";
	public static final String EXPORT_FIELD_CURRENT = "Current";
	public static final String EXPORT_FIELD_FILTER_POSITION = "Filter Position";
	public static final String EXPORT_FIELD_REAL_TIME = "Real Time";
	public static final String EXPORT_FIELD_LIVE_TIME = "Live Time";
	
	/**
	 * EXPORT_FIELD_FORMULAS and EXPORT_SECTION_FORMULAS hold the same string, "Formulas", so
	 * comparing strings cannot tell the field from the section.
	 */
	public static final String EXPORT_FIELD_FORMULAS = "Formulas";
	public static final String EXPORT_FIELD_FORMULA_CALCULATIONS = "Formula Calculations";
	public static final String EXPORT_FIELD_IMAGE = "Image";
	public static final String EXPORT_FIELD_SPECTRA = "Spectra";

	public static final String EXPORT_SECTION_BEAM_INFO = "Beam Info";
	public static final String EXPORT_SECTION_CHEMISTRY = "Chemistry";
	public static final String EXPORT_SECTION_FORMULAS = "Formulas";
	
	public static final String EXPORT_FIELD_LIBRARY_NAME = "Library Name";
	public static final String EXPORT_FIELD_VNIR_MATCH_1 = "VNIR Match #1";
	public static final String EXPORT_FIELD_VNIR_MATCH_2 = "VNIR Match #2";
	public static final String EXPORT_FIELD_VNIR_MATCH_3 = "VNIR Match #3";
	public static final String EXPORT_FIELD_SWIR_MATCH_1 = "SWIR Match #1";
	public static final String EXPORT_FIELD_SWIR_MATCH_2 = "SWIR Match #2";
	public static final String EXPORT_FIELD_SWIR_MATCH_3 = "SWIR Match #3";
	public static final String EXPORT_FIELD_SCALAR = "Scalars";

	/**
	 * Stays null until setController; while it is null, persistSettings returns without doing
	 * anything.
	 */
	private ExportControllerInterface mController;

	/**
	 * These flags live only in memory. They are never written into mUserSettings, so
	 * persistSettings does not carry them.
	 */
	private boolean mDate = true;
	private boolean mTestNum = true;
	private boolean mSerialNum = true;
	
	/**
	 * The default of 3 equals the number of Grade Match constants; the setter stores any int,
	 * including zero or negative values.
	 */
	private int mNumberOfGradesToDisplay = 3;
	private boolean mGradeMatchScore = true;
	private boolean mPassFail = false;
	private boolean mPassFailGrade = false;
	private boolean mPassFailScore = false;
	private boolean mPassFailThreshold = false;
	
	private boolean mUnits = true;

	private boolean mMode = true;
	private boolean mCalModelMatrixID = false;

	private boolean mFormulas = true;
	private boolean mFormulaCalcs = true;

	private boolean mImage = true;
	private boolean mSpectra = false;

	private boolean mDisplaySigma = false;
	private boolean mLODSigma = false;
	private boolean mGoldPlateId = true;
	
	/**
	 * Default of 3 beams; setExportNumBeams stores the value without a range check.
	 */
	private int mNumBeams = 3;
	private boolean mBeamName = false;
	private boolean mVoltage 	= false;
	private boolean mCurrent = false;
	private boolean mFilterPosition = false;
	private boolean mRealTime = false;
	private boolean mLiveTime = false;
	
	/**
	 * Not initialised, so it starts false by Java's field default.
	 */
	private boolean mIncludeAllTestInfoFields;
	
	/**
	 * Starts as an empty string but becomes null if the setter is passed null, so readers should
	 * not assume it is non-null.
	 */
	private String mPdfTestInfo = "";
	
	/**
	 * Spectral-match defaults: VNIR match 1, SWIR matches 1 to 3, library name and scalars start
	 * on, while VNIR matches 2 and 3 start off.
	 */
	private boolean mLibraryName = true;
	private boolean mScalars = true;
	private boolean mVNIRMatch1 = true;
	private boolean mVNIRMatch2 = false;
	private boolean mVNIRMatch3 = false;
	private boolean mSWIRMatch1 = true;
	private boolean mSWIRMatch2 = true;
	private boolean mSWIRMatch3 = true;
	
	public void setExportNumBeams(int numBeams)
	{
		mNumBeams = numBeams;
	}
	
	public int getNumBeams(){
		return mNumBeams;
	}
	
	public void setExportingBeamName(boolean val){
		mBeamName = val;
	}
	
	public boolean isExportingBeamName(){
		return mBeamName;
	}
	
	public void setExportingVoltage(boolean val){
		mVoltage = val;
	}
	
	public boolean isExportingVoltage(){
		return mVoltage;
	}
	
	public void setExportingCurrent(boolean val){
		mCurrent = val;
	}
	
	public boolean isExportingCurrent(){
		return mCurrent;
	}
	
	public void setExportingFilterPosition(boolean val){
		mFilterPosition = val;
	}
	
	public boolean isExportingFilterPosition(){
		return mFilterPosition;
	}
	
	public void setExportingRealTime(boolean val){
		mRealTime = val;
	}
	
	public boolean isExportingRealTime(){
		return mRealTime;
	}
	
	public void setExportingLiveTime(boolean val){
		mLiveTime = val;
	}
	
	public boolean isExportingLiveTime(){
		return mLiveTime;
	}

	public void setExportingDate(boolean val)
	{
		mDate = val;
	}

	public boolean isExportingDate()
	{
		return mDate;
	}

	public void setExportingTestNum(boolean val)
	{
		mTestNum = val;
	}

	public boolean isExportingTestNum()
	{
		return mTestNum;
	}

	/**
	 * No validation: whatever int is passed becomes the value returned by
	 * getNumberOfGradesToDisplay.
	 */
	public void setNumberOfGradesToDisplay(int val)
	{
		mNumberOfGradesToDisplay = val;
	}

	public int getNumberOfGradesToDisplay()
	{
		return mNumberOfGradesToDisplay;
	}

	public void setExportingMode(boolean val)
	{
		mMode = val;
	}

	public boolean isExportingMode()
	{
		return mMode;
	}

	public void setExportingCalModelMatrixID(boolean val)
	{
		mCalModelMatrixID = val;
	}

	public boolean isExportingCalModelMatrixID()
	{
		return mCalModelMatrixID;
	}
	
	public void setExportingPassFail(boolean val)
	{
		mPassFail = val;
	}

	public boolean isExportingPassFail()
	{
		return mPassFail;
	}
	
	public void setExportingPassFailGrade(boolean val)
	{
		mPassFailGrade = val;
	}

	public boolean isExportingPassFailGrade()
	{
		return mPassFailGrade;
	}
	
	public void setExportingPassFailScore(boolean val)
	{
		mPassFailScore = val;
	}

	public boolean isExportingPassFailScore()
	{
		return mPassFailScore;
	}
	
	public void setExportingPassFailThreshold(boolean val)
	{
		mPassFailThreshold = val;
	}

	public boolean isExportingPassFailThreshold()
	{
		return mPassFailThreshold;
	}
	
	public void setExportingDisplaySigma(boolean val)
	{
		mDisplaySigma = val;
	}

	public boolean isExportingDisplaySigma()
	{
		return mDisplaySigma;
	}
	
	public void setExportingLODSigma(boolean val)
	{
		mLODSigma = val;
	}

	public boolean isExportingLODSigma()
	{
		return mLODSigma;
	}

	public void setExportingSerialNum(boolean val)
	{
		mSerialNum = val;
	}

	public boolean isExportingSerialNum()
	{
		return mSerialNum;
	}

	public void setExportingUnits(boolean val)
	{
		mUnits = val;
	}

	public boolean isExportingUnits()
	{
		return mUnits;
	}

	public void setExportingFormulas(boolean val)
	{
		mFormulas = val;
	}

	public boolean isExportingFormulas()
	{
		return mFormulas;
	}

	public void setExportingFormulasCalcs(boolean val)
	{
		mFormulaCalcs = val;
	}

	public boolean isExportingFormulaCalcs()
	{
		return mFormulaCalcs;
	}

	public void setExportingGradeMatchScore(boolean val)
	{
		mGradeMatchScore = val;
	}

	public boolean isExportingGradeMatchScore()
	{
		return mGradeMatchScore;
	}

	public void setPdfTestInfoFields(String val)
	{
		mPdfTestInfo = val;
	}
	
	public String getPdfTestInfoFields()
	{
		return mPdfTestInfo;
	}
	
	public void setIncludeAllTestInfoFields(boolean val)
	{
		mIncludeAllTestInfoFields = val;
	}
	
	/**
	 * The boolean getter uses a get prefix rather than the is prefix used by the other flags.
	 */
	public boolean getIncludeAllTestInfoFields()
	{
		return mIncludeAllTestInfoFields;
	}
	public void setExportingImage(boolean val)
	{
		mImage = val;
	}

	public boolean isExportingImage()
	{
		return mImage;
	}

	public void setExportingSpectra(boolean val)
	{
		mSpectra = val;
	}

	public boolean isExportingSpectra()
	{
		return mSpectra;
	}
	
	public void setShowGoldPlateId(boolean val){
		mGoldPlateId = val;
	}
	
	public boolean isShowGoldPlateIdEnabled(){
		return mGoldPlateId;
	}
	
	public void setShowLibraryName(boolean val){
		mLibraryName = val;	
	}
	
	public boolean isShowLibraryNameEnabled(){
		return mLibraryName;
	}
	
	public void setShowScalars(boolean val){
		mScalars = val;
	}
	
	public boolean isShowScalarsEnabled(){
		return mScalars;
	}
	
	public void setShowVNIRMatch1(boolean val){
		mVNIRMatch1 = val;
	}
	
	public boolean isShowVNIRMatch1Enabled(){
		return mVNIRMatch1;
	}
	
	public void setShowVNIRMatch2(boolean val){
		mVNIRMatch2 = val;
	}
	
	public boolean isShowVNIRMatch2Enabled(){
		return mVNIRMatch2;
	}
	
	public void setShowVNIRMatch3(boolean val){
		mVNIRMatch3 = val;
	}
	
	public boolean isShowVNIRMatch3Enabled(){
		return mVNIRMatch3;
	}
	
	public void setShowSWIRMatch1(boolean val){
		mSWIRMatch1 = val;
	}
	
	public boolean isShowSWIRMatch1Enabled(){
		return mSWIRMatch1;
	}
	
	public void setShowSWIRMatch2(boolean val){
		mSWIRMatch2 = val;
	}
	
	public boolean isShowSWIRMatch2Enabled(){
		return mSWIRMatch2;
	}
	
	public void setShowSWIRMatch3(boolean val){
		mSWIRMatch3 = val;
	}
	
	public boolean isShowSWIRMatch3Enabled(){
		return mSWIRMatch3;
	}

	/**
	 * Replaces any earlier controller; passing null turns persistSettings into a no-op.
	 */
	public void setController(ExportControllerInterface controller)
	{
		mController = controller;
	}

	/**
	 * Needs both the list and the controller. It returns early if the list is null, and otherwise
	 * passes the same list reference, with any in-place value changes, to updateUserSettings.
	 */
	public void persistSettings()
	{
		if (mUserSettings == null)
			return;
			
		if (mController != null)
		{
			mController.updateUserSettings(mUserSettings);

		}
	}

	/**
	 * Csv takes priority over Pdf. For example, if both the EXPORT_CSV and EXPORT_PDF entries hold
	 * "true", the result is Csv. If neither reads true, or the list is null or lacks those keys,
	 * the result is PdfMulti, whatever the EXPORT_PDF_MULTI entry holds.
	 */
	public ResultExportUtil.ExportFormat getExportFormat()
	{
		if (isSettingSelected(EXPORT_CSV))
			return ResultExportUtil.ExportFormat.Csv;

		if(isSettingSelected(EXPORT_PDF))
			return ResultExportUtil.ExportFormat.Pdf;
		
		return ResultExportUtil.ExportFormat.PdfMulti;
	}

	/**
	 * Keeps the caller's list reference without copying it, so later changes made through either
	 * side are visible to both.
	 */
	public void setUserSettings(List<UserSetting> aUserSettings)
	{
		mUserSettings = aUserSettings;
	}

	/**
	 * Linear scan that stops at the first entry whose key matches, so with duplicate keys only the
	 * first counts. Each entry's key must be non-null because equals is called on it. The value
	 * goes through Boolean.parseBoolean: "TRUE" gives true, while "yes", "1" or null give false. A
	 * missing key also gives false.
	 */
	public boolean isSettingSelected(String type)
	{
		boolean result = false;
		if (mUserSettings != null)
		{
			for (UserSetting u : mUserSettings)
			{
				if (u.getKey().equals(type))
				{
					result = Boolean.parseBoolean(u.getValue());
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Changes only an existing entry, the first one with a matching key; an absent key is silently
	 * ignored. It writes "true" or "false", which isSettingSelected reads back unchanged. Call
	 * persistSettings afterwards to push the change to the controller.
	 */
	public void setSettingSelected(String type, boolean value)
	{
		if (mUserSettings != null)
		{
			for (UserSetting u : mUserSettings)
			{
				if (u.getKey().equals(type))
				{
					u.setValue(String.valueOf(value));
					break;
				}
			}
		}
	}

	/**
	 * Same first-match, update-only lookup as setSettingSelected, but it stores the string as
	 * given, null included.
	 */
	public void setSettingValue(String key, String val)
	{
		if (mUserSettings != null)
		{
			for (UserSetting u : mUserSettings)
			{
				if (u.getKey().equals(key))
				{
					u.setValue(val);
					break;
				}
			}
		}
	}

	/**
	 * Returns null when the list is null, when the key is absent, or when the matching entry's
	 * value is itself null. Callers cannot tell these three cases apart.
	 */
	public String getSettingValue(String key)
	{
		String result = null;
		
		if (mUserSettings != null)
		{
			for (UserSetting u : mUserSettings)
			{
				if (u.getKey().equals(key))
				{
					result = u.getValue();
					break;
				}
			}
		}

		return result;
	}
}
