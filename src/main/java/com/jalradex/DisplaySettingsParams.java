/*
 * Holds display settings as public mutable fields with a no-argument constructor that sets
 * nothing, so numbers start at zero, flags false, and strings and maps null; only karatPrecision
 * starts from KaratUtils.DEFAULT_KARAT_PRECISION.
 */
package com.jalradex;

import com.jalradex.displayutils.KaratUtils;

import java.util.HashMap;

public class DisplaySettingsParams {
	public int precision;
	public int chemElementsSortOrder;
	public int minGradeMatchNumber;
	public int numberDisplayedGrades;
	public float lodSigma;
	public float displaySigma;
	public float nSigma;

	public boolean leEnabled;
	public boolean showGridViewForAvg;
	public boolean showPercentMaskingEnabled;
	public boolean showNominalChemEnabled;
	public boolean showNonDetectElementsEnabled;
	public boolean showLargeGradeFontEnabled;
	public boolean showChemLessLodAsNdEnabled;
	public boolean showOriginalFormulasEnabled ;
	public boolean leadPaintAdvancedModeEnabled;
	/**
	 * Both maps stay null until a caller assigns them.
	 */
	public HashMap<String, String> displayUnitsMap;
	public HashMap<String, String> dimensionsMap;

	public String chemElements;
	public String oxideMapping;
	public int karatPrecision = KaratUtils.DEFAULT_KARAT_PRECISION;

	public boolean showIsPlated;
	public boolean isPlateIdAvailable;

	public DisplaySettingsParams(){

	}
}
