/*
 * Stores one spectrum as the sample points of a spline interpolator, along with its metadata. Each
 * setData copies the y values and the x positions into the spline's arrays, sorts the pairs by x
 * and refits the spline. getIntensityFunction then returns that spline for interpolation.
 */
package com.jalradex;

import com.devsmart.ubjson.UBObject;
import com.devsmart.ubjson.UBValueFactory;
import com.google.common.base.Preconditions;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class PixelSpectrum {

	protected UBObject mMetadata = UBValueFactory.createObject();

	protected final SplineInterpolator mSpline;
	
	public PixelSpectrum() {
		this(new SplineInterpolator());
	}

	public PixelSpectrum(UBObject metadata) {
	    this(new SplineInterpolator());
		// The given metadata replaces the empty object that the field initializer created.
		mMetadata = metadata;
	}

	private PixelSpectrum(SplineInterpolator spline) {
        mSpline = spline;
    }

	public UBObject getMetadata() {
		return mMetadata;
	}

	public UnivariateFunction getIntensityFunction() {
		return mSpline;
	}

	/**
	 * Each pixel index i from 0 to length-1 gets x = xmapping.value(i), so pixel 3 sits at
	 * xmapping.value(3). Sorting x and y together keeps every value with its own position before
	 * the fit.
	 */
	public void setData(double[] pixels, int offset, int length, UnivariateFunction xmapping) {
		Preconditions.checkArgument(xmapping != null);

		mSpline.ensureSize(length);
		System.arraycopy(pixels, offset, mSpline.y, 0, length);
		for(int i=0; i<length; i++) {
			double x = xmapping.value(i);
			mSpline.x[i] = x;
		}

		ArraySort2D.arraySort(mSpline.x, mSpline.y, 0, length-1);
		mSpline.spline(length);
	}

	public void setData(double[] y, int yoffset, double[] x, int xoffset, int length) {
		mSpline.ensureSize(length);
		System.arraycopy(y, yoffset, mSpline.y, 0, length);
		System.arraycopy(x, xoffset, mSpline.x, 0, length);
		ArraySort2D.arraySort(mSpline.x, mSpline.y, 0, length-1);
		mSpline.spline(length);
	}

	/**
	 * Returns the spline's own y array directly, not a copy.
	 */
	public double[] getYValues() {
		return mSpline.y;
	}

	public int size() {
		return mSpline.size();
	}
}
