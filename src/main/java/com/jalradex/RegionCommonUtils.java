/*
 * Holds string key constants for region settings (name, bounds, sample rate, factor, baseline
 * subtraction, filter parameters, element) and for wavelength-shift settings.
 */
package com.jalradex;

public class RegionCommonUtils {

    public static final String BASELINE_SUBTRACTION = "BaseLineSubtraction";
    public static final String REGION_FACTOR = "Factor";
    public static final String REGION_MIN = "Min";
    public static final String REGION_MAX = "Max";
    public static final String REGION_NAME = "Name";
    public static final String REGION_SAMPLE_RATE = "SampleRate";
    public static final String SGOLAY_PARAMS = "SGolayParams";
    public static final String SGOLAY_EASY = "SGolayEasy";
    public static final String REGION_ELEMENT = "Element";

    public static final String GOLDEN_WLSPECTRA = "GoldenWLSpectra";
	public static final String WLSHIFT = "WLShift";
	/**
	 * The key text does not match the constant's name, so refer to the constant rather than
	 * inferring the text from the name.
	 */
	public static final String USE_WLSHIFT_DOMAIN = "CarbonShiftDomain";
	public static final String MAX_ALLOWABLE_WLSHIFT = "MaxAllowableWLShift";

}
