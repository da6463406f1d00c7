/*
 * Holds deconvolution settings as parallel arrays of beams, atomic elements and deconvolution
 * types, together with left and right wings, smoothing values and TBS bound lists, all as public
 * fields. mSGSmoothing, mTBSLeftBounds and mTBSRightBounds have no accessors and are reached only
 * through the fields.
 */
package com.jalradex.xrfnative;

import java.util.ArrayList;

public class XRFDeconvolutionAtomicElement {
	
	public int[] mBeams;
	public int[] mAtomicElements;
	public int[] mDeconvolutionTypes;
	public float[] mRightWings;
	public float[] mLeftWings;
	public int[] mSGSmoothing;
	public ArrayList<ArrayList<Float>> mTBSLeftBounds;
	public ArrayList<ArrayList<Float>> mTBSRightBounds;

	public XRFDeconvolutionAtomicElement() {}

	/**
	 * Takes types before elements, unlike the field order; wings, smoothing and TBS bounds stay
	 * null until set.
	 */
	public XRFDeconvolutionAtomicElement(int[] mBeams, int[] mDeconvolutionTypes,
		int[] mAtomicElements) {
		this.mBeams = mBeams;
		this.mDeconvolutionTypes = mDeconvolutionTypes;
		this.mAtomicElements = mAtomicElements;
	}

	public int[] getBeams() {
		return mBeams;
	}

	public void setBeams(int[] mBeams) {
		this.mBeams = mBeams;
	}

	public int[] getAtomicElements() {
		return mAtomicElements;
	}

	public void setAtomicElements(int[] mAtomicElements) {
		this.mAtomicElements = mAtomicElements;
	}

	public int[] getDeconvolutionTypes() {
		return mDeconvolutionTypes;
	}

	public void setDeconvolutionTypes(int[] mDeconvolutionTypes) {
		this.mDeconvolutionTypes = mDeconvolutionTypes;
	}

	public float[] getRightWings() {
		return mRightWings;
	}

	public void setRightWings(float[] mRightWings) {
		this.mRightWings = mRightWings;
	}

	public float[] getLeftWings() {
		return mLeftWings;
	}

	public void setLeftWings(float[] mLeftWings) {
		this.mLeftWings = mLeftWings;
	}
}
