/*
 * Holds a quantification result as arrays indexed alongside atomicNums, and is what the native
 * deconvolveIMD and performSherman calls return and what ShermanArgs carries. The per-element
 * helpers scan atomicNums for the first match and read or write the same index in another array.
 * Each helper first compares that array's length with atomicNums. On a mismatch, getters return
 * 0.0f and setters do nothing, the same as when the atomic number is absent.
 */
package com.jalradex.xrfnative;

public class XRFQuantResult {
	public int[] arraySizes;
	public int[] atomicNums;
	public float[] percents;
	public float[] percentUncertaintys;
	public float[] deconvolveIntensities;
	public float[] deconvolveIntensityStdUncertainties;
    public float[] compton;
	public float[] rayleigh;
	private float[] assays;
	
	public XRFQuantResult() {}
	
	/**
	 * Sets only atomic numbers, percents and their uncertainties; the intensity, uncertainty,
	 * Compton, Rayleigh and assay arrays stay null, and helpers that read them would throw
	 * NullPointerException.
	 */
	public XRFQuantResult(int[] atomicNum, float[] percent, float[] percentStdUncertainty) {
		this.atomicNums = atomicNum;
		this.percents = percent;
		this.percentUncertaintys = percentStdUncertainty;
	}
	
	public void setAssays(float[] assays) {
		this.assays = assays;
	}
	
	public float[] getAssays() {
		return this.assays;
	}
	
	public float[] getCompton() {
		return compton;
	}

	public void setCompton(float[] compton) {
		this.compton = compton;
	}

	public float[] getRayleigh() {
		return rayleigh;
	}

	public void setRayleigh(float[] rayleigh) {
		this.rayleigh = rayleigh;
	}

	public int[] getAtomicNums() {
		return atomicNums;
	}
	public void setAtomicNums(int[] atomicNum) {
		this.atomicNums = atomicNum;
	}
	public float[] getPercents() {
		return percents;
	}
	public void setPercents(float[] percent) {
		this.percents = percent;
	}
	public float[] getPercentUncertaintys() {
		return percentUncertaintys;
	}
	public void setPercentUncertaintys(float[] percentStdUncertainty) {
		this.percentUncertaintys = percentStdUncertainty;
	}

	public float[] getDeconvolveIntensities() {
		return deconvolveIntensities;
	}

	public void setDeconvolveIntensities(float[] intensities) {
		this.deconvolveIntensities = intensities;
	}

	/**
	 * For example, with atomicNums {26, 29} and deconvolveIntensities {120, 45}, asking for 29
	 * returns 45 and asking for 30 returns 0.0f, which cannot be told apart from a stored zero.
	 */
	public float getDeconvolvedRateValue(int atomicNumber) {

	    if(deconvolveIntensities.length != atomicNums.length) {
	    	return 0.0f;
	    }

	    float deconvolvedRate = 0.0f;
		for(int i = 0; i < deconvolveIntensities.length; i++) {
			if(atomicNumber == atomicNums[i]) {
				deconvolvedRate = deconvolveIntensities[i];
				
				break;
			}
		}
		return deconvolvedRate;
	}

	/**
	 * Only deconvolveIntensities is length-checked, so deconvolveIntensityStdUncertainties must be
	 * at least as long as atomicNums or the write at the matched index can throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setDeconvolvedIntensityValue(int atomicNumber, float intensityValue, float stdUncertainty) {
		if(deconvolveIntensities.length != atomicNums.length) {
	    	return ;
	    }

		for(int i = 0; i < deconvolveIntensities.length; i++) {
			if(atomicNumber == atomicNums[i]) {
				deconvolveIntensities[i] = intensityValue;
				deconvolveIntensityStdUncertainties[i] = stdUncertainty;
				
				break;
			}
		}
	}
	
	/**
	 * Likewise only percents is length-checked, so percentUncertaintys must cover the matched
	 * index.
	 */
	public void setPercentValue(int atomicNumber, float percentValue, float stdUncertainty) {
		if(percents.length != atomicNums.length) {
	    	return ;
	    }

		for(int i = 0; i < percents.length; i++) {
			if(atomicNumber == atomicNums[i]) {
				percents[i] = percentValue;
				percentUncertaintys[i] = stdUncertainty;
				
				break;
			}
		}
	}
	
	public void setAssayValue(int atomicNumber, float percentValue) {
		if(assays.length != atomicNums.length) {
	    	return ;
	    }

		for(int i = 0; i < assays.length; i++) {
			if(atomicNumber == atomicNums[i]) {
				assays[i] = percentValue;
				
				break;
			}
		}
	}
	
	public float getDeconvolvedRateUncertaintyValue(int atomicNumber) {

	    if(deconvolveIntensityStdUncertainties.length != atomicNums.length) {
	    	return 0.0f;
	    }

	    float deconvolvedRateStdUncertainty = 0.0f;
		for(int i = 0; i < deconvolveIntensityStdUncertainties.length; i++) {
			if(atomicNumber == atomicNums[i]) {
				deconvolvedRateStdUncertainty = deconvolveIntensityStdUncertainties[i];
				
				break;
			}
		}
		return deconvolvedRateStdUncertainty;
	}

	public float getAssayValue(int atomicNumber) {

	    if(assays.length != atomicNums.length) {
	    	return 0.0f;
	    }

	    float assayValue = 0.0f;
		for(int i = 0; i < assays.length; i++) {
			if(atomicNumber == atomicNums[i]) {
				assayValue = assays[i];
				break;
			}
		}
		return assayValue;
	}
	
	public float[] getDeconvolveIntensityStdUncertainties() {
		return deconvolveIntensityStdUncertainties;
	}

	public void setDeconvolveIntensityStdUncertainties(float[] deconvolveIntensityStdUncertainties) {
		this.deconvolveIntensityStdUncertainties = deconvolveIntensityStdUncertainties;
	}
	
}
