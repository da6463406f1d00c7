/*
 * Shared string constants used as instrument type names, acquisition parameter names, setting keys
 * and base names, plus one numeric constant. The class holds only static final values and no
 * behavior, so changing a value changes it for every reference at once.
 */
package com.jalradex.common;

public class PBConstants {

	/**************** Possible INSTRUMENT_TYPES *******************/
	public static final String INSTRUMENT_TYPE_LIBZ_NAME = "LIBZ";
	public static final String INSTRUMENT_TYPE_XRF_NAME = "XRF";

	public static final String ALLOY_ACQUISITION_PARAMS = "alloyAcquisitionParams";
	public static final String GEOCHEM_ACQUISITION_PARAMS = "geoChemAcquisitionParams";
	public static final String EMPIRICAL_ACQUISITION_PARAMS = "empiricalAcquisitionParams";
	public static final String CARBON_ACQUISITION_PARAMS = "carbonAcquisitionParams";

	public static final String CALIBRATION_DATA_CHANGED = "calibrationDataChanged";

	public static final String KEY_PREV7_ACQUISITIONPARAMS = "prev7_acquisitionParams";

	public static final String KEY_XCAL_OFFSET_ELEMENTS = "xcalOffsetElements";

	public static final String KEY_XCAL_MODE="xcalmode";
	public static final String KEY_XCAL_ACQUIRE_MODE_ALLOY = "Alloy";
	public static final String KEY_XCAL_ACQUIRE_MODE_FAST_ALLOY = "Fast Alloy";

	public static final String KEY_INVERSE_MATRIX = "inverseMatrix";

	public static final String KEY_CAL_STANDARD_BEAM_TIMES = "calStandardBeamTestTimes";

	public static final String KEY_CAL_INVERSE_MATRIX_SETUP = "calInverseMatrixSetup";
	public static final String KEY_ALLOY_MATRIX_ADJUST = "AlloyMatrixAdjust";
	public static final String KEY_FAST_ALLOY_MATRIX_ADJUST = "FastAlloyMatrixAdjust";
	public static final String KEY_FAST_AL_MATRIX_ADJUST = "FastAlMatrixAdjust";

	public static final String BASE_NAME_INVERSE_MATRIX = "InverseMatrix";
	public static final String BASE_NAME_GLOBAL_BASE ="Global"; 
	public static final String BASE_NAME_FE="Fe";
	public static final String BASE_NAME_STAINLESS="Stainless";
	public static final String BASE_NAME_NI="Ni";

	public static final String BASE_SUFFIX_FAST = "-Fast";

	/**
	 * 0.0001 equals one part per million when amounts are given in percent, since 1 ppm is 0.0001
	 * %; the value is a float, not a double.
	 */
	public static final float ONE_PPM=0.0001f; 
}
