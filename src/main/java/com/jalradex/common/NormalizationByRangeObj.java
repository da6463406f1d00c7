package com.jalradex.common;

/*
 * Spectrum wavelength range and the sub-region within it used for peak normalization.
 */
public class NormalizationByRangeObj {

	public double mSpectrumStartWL;
	public double mSpectrumEndWL;

	public double mRegionStart;		
	public double mRegionEnd;			

	public double mPeakIntensity;

	public NormalizationByRangeObj()  {		
		mSpectrumStartWL = 180;
		mSpectrumEndWL = 255;


		mRegionStart = 238;
		mRegionEnd = 239;
		
		mPeakIntensity = 1;
	}

	/**
	 * Only checks that each start is below its end; the region need not lie inside the spectrum
	 * range. The defaults pass.
	 */
	public boolean isValid() {

		if (mSpectrumStartWL >= mSpectrumEndWL) {
			return false;
		}

		if (mRegionStart >= mRegionEnd) {
			return false;
		}
		return true;
	}

}
