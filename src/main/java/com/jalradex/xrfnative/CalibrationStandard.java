/*
 * Holds one calibration standard for a beam: its assayed composition as atomic numbers with weight
 * fractions and errors, and its measured results as atomic numbers with deconvolved intensities
 * and uncertainties. It is the argument type of the native setCalibrationStandard call, and the
 * getters return the same array references the constructor stored.
 */
package com.jalradex.xrfnative;

public class CalibrationStandard {
	private String mName;

    private int mBeam;
	/**
	 * Entries at the same index within each group of arrays describe one element; the constructor
	 * does not check that their lengths match.
	 */
	private int[] mAssayAtomicNums;
	private double[] mAssayWtFrac;
	private double[] mAssayWtPctError;

	private int[] mResultAtomicNums;
	private double[] mResultDeconvolveIntensities;
	private double[] mResultDeconvolveIntensitiesUncertainty;

	public CalibrationStandard(int beamId, String name, int[] assayAtomicNums, double[] assayWtFrac,
			double[] assayWtPctError, int[] resultAtomicNums, double[] resultDeconvolveIntensities,
			double[] resultDeconvolveIntensitiesUncertainty) {
		mBeam = beamId;
		this.mName = name;
		this.mAssayAtomicNums = assayAtomicNums;
		this.mAssayWtFrac = assayWtFrac;
		this.mAssayWtPctError = assayWtPctError;
		this.mResultAtomicNums = resultAtomicNums;
		this.mResultDeconvolveIntensities = resultDeconvolveIntensities;
		this.mResultDeconvolveIntensitiesUncertainty = resultDeconvolveIntensitiesUncertainty;
	}

	public String getName() {
		return mName;
	}

	public int[] getAssayAtomicNums() {
		return mAssayAtomicNums;
	}

	public double[] getAssayWtFrac() {
		return mAssayWtFrac;
	}

	public double[] getAssayWtPctError() {
		return mAssayWtPctError;
	}

	public int[] getResultAtomicNums() {
		return mResultAtomicNums;
	}

	public double[] getResultDeconvolveIntensities() {
		return mResultDeconvolveIntensities;
	}

	public double[] getResultDeconvolveIntensitiesUncertainty() {
		return mResultDeconvolveIntensitiesUncertainty;
	}

	public int getBeam() {
		return mBeam;
	}
}
