/*
 * Carries the settings of an energy calibration as public fields with matching getters and
 * setters, and is the configuration argument of the native JalraDexEnergyCalibration call. Peak
 * energies, search bounds and allowed slope and offset ranges sit in one Serializable object
 * alongside count rate, FWHM, slope error, offset error and status fields. Nominal values are
 * paired with tolerances for count rate, slope, offset and FWHM. These are the same four
 * quantities that have ECALIBRATION_*_DEVIATION codes in XRFFunk.
 */
package com.jalradex.xrfnative;

import java.io.Serializable;

public class EnergyCaliConfig  implements Serializable{

    /**
     * The default slope of 10.0 lies in the middle of the default slopeRange of 9.9 to 10.1, which
     * is 1% either side, and the default offset of 0.0 lies in the middle of offsetRange, -15.0 to
     * 15.0.
     */
    public double offset = 0.0;
    public double slope = 10.0;
    public float lowPeak = 6.40f;
    public float highPeak = 17.443f;
    public float searchOffset = 0.5f;
    public float searchGain = 5.0f;
    public float widthHeight = 0.5f;
    /**
     * Each range is a two-element array with the min at index 0 and the max at index 1; the setter
     * stores the caller's array and the getter returns the live one, so changing its elements
     * changes this config.
     */
    public double[] slopeRange = new double[]{9.9, 10.1};
    public double[] offsetRange = new double[]{-15.0, 15.0};
    public boolean logSpectrum = true;
    public float countRate = 0.0f;
    public float fwhm = 0.0f;
    public float slopeErr = 0.0f;
    public float offsetErr = 0.0f;
	public int	numEnergyCals = 0;
	public int	initialAveraging = 5;
	/**
	 * Each nominal value starts at 0.0 and is paired with the tolerance that follows it: count
	 * rate and slope in percent (defaults 50 and 0.1), and offset and FWHM in eV (defaults 20 and
	 * 10), as the field names give their units.
	 */
	public float	countRateNom = 0.0f;
	public float	countRateTolPercent = 50.0f;
	public float	slopeNom = 0.0f;
	public float	slopeTolPercent = 0.1f;		
	public float	offsetNom = 0.0f;
	public float	offsetTolEv = 20.0f;
	public float	fwhmNom = 0.0f;
	public float	fwhmTolEv = 10.0f;
    
    /**
     * Starts at -1 and has no accessor; it is read and written only through the public field.
     */
    public int status = -1;
    public double getOffset() {
        return offset;
    }
    public void setOffset(double offset) {
        this.offset = offset;
    }
    public double getSlope() {
        return slope;
    }
    public void setSlope(double slope) {
        this.slope = slope;
    }
    public float getLowPeak() {
        return lowPeak;
    }
    public void setLowPeak(float lowPeak) {
        this.lowPeak = lowPeak;
    }
    public float getHighPeak() {
        return highPeak;
    }
    public void setHighPeak(float highPeak) {
        this.highPeak = highPeak;
    }
    public float getSearchOffset() {
        return searchOffset;
    }
    public void setSearchOffset(float searchOffset) {
        this.searchOffset = searchOffset;
    }
    public float getSearchGain() {
        return searchGain;
    }
    public void setSearchGain(float searchGain) {
        this.searchGain = searchGain;
    }
    public float getWidthHeight() {
        return widthHeight;
    }
    public void setWidthHeight(float widthHeight) {
        this.widthHeight = widthHeight;
    }
    public double[] getSlopeRange() {
        return slopeRange;
    }
    public void setSlopeRange(double[] slopeRange) {
        this.slopeRange = slopeRange;
    }
    public double[] getOffsetRange() {
        return offsetRange;
    }
    public void setOffsetRange(double[] offsetRange) {
        this.offsetRange = offsetRange;
    }
    public boolean getLogSpectrum() {
        return logSpectrum;
    }
    public void setLogSpectrum(boolean filter) {
        this.logSpectrum = filter;
    }
	public float getFwhm() {
		return fwhm;
	}
	public void setFwhm(float fwhm) {
		this.fwhm = fwhm;
	}
	public float getCountRate() {
		return countRate;
	}
	public void setCountRate(float count) {
		this.countRate = count;
	}
	public float getSlopeErr() {
		return slopeErr;
	}
	public void setSlopeErr(float slopeErr) {
		this.slopeErr = slopeErr;
	}
	public float getOffsetErr() {
		return offsetErr;
	}
	public void setOffsetErr(float offsetErr) {
		this.offsetErr = offsetErr;
	}
	public int getNumEnergyCals() {
		return numEnergyCals;
	}
	public void setNumEnergyCals(int numEnergyCals) {
		this.numEnergyCals = numEnergyCals;
	}
	public int getInitialAveraging() {
		return initialAveraging;
	}
	public void setInitialAveraging(int initialAveraging) {
		this.initialAveraging = initialAveraging;
	}
	public float getCountRateNom() {
		return countRateNom;
	}
	public void setCountRateNom(float countRateNom) {
		this.countRateNom = countRateNom;
	}
	public float getCountRateTolPercent() {
		return countRateTolPercent;
	}
	public void setCountRateTolPercent(float countRateTol) {
		this.countRateTolPercent = countRateTol;
	}
	public float getSlopeNom() {
		return slopeNom;
	}
	public void setSlopeNom(float slopeNom) {
		this.slopeNom = slopeNom;
	}
	public float getSlopeTolPercent() {
		return slopeTolPercent;
	}
	public void setSlopeTolPercent(float slopeTolPercent) {
		this.slopeTolPercent = slopeTolPercent;
	}
	public float getOffsetNom() {
		return offsetNom;
	}
	public void setOffsetNom(float offsetNom) {
		this.offsetNom = offsetNom;
	}
	public float getOffsetTolEv() {
		return offsetTolEv;
	}
	public void setOffsetTolEv(float offsetTol) {
		this.offsetTolEv = offsetTol;
	}
	public float getFwhmNom() {
		return fwhmNom;
	}
	public void setFwhmNom(float fwhmNom) {
		this.fwhmNom = fwhmNom;
	}
	public float getFwhmTolEv() {
		return fwhmTolEv;
	}
	public void setFwhmTolEv(float fwhmTolEv) {
		this.fwhmTolEv = fwhmTolEv;
	}

}
