/*
 * Holds shared key strings, directory names and the AnalysisMode list, and maps each application
 * type to the analysis mode that handles it.
 */
package com.jalradex;

public final class GenericConstants {

	public static final String KEY_SPECTRUM = "spectrum";
	public static final String KEY_CODEPATH = "codePath";
	public static final String KEY_CONDITIONCODE = "conditioncode";
	public static final String KEY_TUBE_KV = "tubekV";

	public static enum AnalysisMode {
		EnergyCalibration,
		Alloy,
		Aluminum,
		Empirical,
		Mining,
		Rohs,
		LeadPaint,
		Soil,
		FP,
		RohsAlloy,
		RohsPolymer,
		PreciousMetals,
		Residuals,
		SulfidicCorrosion,
		X505Alloy,
		Ree,
	}

	public static final String JALRADEX_DIR = "jalradex";
	public static final String FP_LIB_DIR = "lib";
	public static final String SPECTRA_DIR = "spectra";
	public static final String CAL_SPECTRA_DIR = "calspectra";

	/**
	 * Groups application types into a few modes, so Turnings gives Alloy and Water gives
	 * Empirical. Null input and any type not listed give null, so the only modes returned are
	 * Alloy, Aluminum, Empirical, LeadPaint, Mining and Rohs.
	 */
	public static AnalysisMode getAnalysisModeByApplicationType(ApplicationType appType)
	{
		if (appType == null)
			return null;

		switch (appType) {

		case Alloy:
		case PreciousMetals:
		case Residuals:case Turnings:
		case SulfidicCorrosion:
		case X505Alloy:
			return AnalysisMode.Alloy;

		case Aluminum:
			return AnalysisMode.Aluminum;

		case Soil:
		case Empirical:
		case Ree:
		case Coatings:
		case DetectOre:
		case Water:
			return AnalysisMode.Empirical;

		case LeadPaint:
			return AnalysisMode.LeadPaint;

		case CarCats:
		case Mining:
		case Geochem:
			return AnalysisMode.Mining;

		case Rohs:
		case RohsAlloy:
		case RohsPolymer:
			return AnalysisMode.Rohs;

		default:
			return null;
		}
	}




}
