package com.jalradex;

import org.apache.commons.math3.analysis.UnivariateFunction;

/**
 * Natural cubic spline through the points (x[i], y[i]). Fill x (ascending) and y, then call
 * {@link #spline(int)} with the number of points to fit; value() then interpolates. The arrays
 * may be longer than the fitted count. Outside [x[0], x[n-1]] the end segments' cubics are
 * continued.
 */
public class SplineInterpolator implements UnivariateFunction {

    public double[] x = new double[0];
    public double[] y = new double[0];

    /** Second derivatives of the fit at each x. */
    private double[] mY2 = new double[0];
    private double[] mWork = new double[0];
    private int mSize;

    /**
     * Grows the x and y arrays to hold at least size points, keeping their values. They never
     * shrink.
     */
    public void ensureSize(int size) {
        if (x.length < size) {
            double[] newX = new double[size];
            System.arraycopy(x, 0, newX, 0, x.length);
            x = newX;
        }
        if (y.length < size) {
            double[] newY = new double[size];
            System.arraycopy(y, 0, newY, 0, y.length);
            y = newY;
        }
    }

    /** The number of points of the last fit. */
    public int size() {
        return mSize;
    }

    /**
     * Fits the first n points, whose x values must be strictly ascending.
     */
    public void spline(int n) {
        if (mY2.length < n) {
            mY2 = new double[n];
            mWork = new double[n];
        }
        mSize = n;
        if (n < 3) {
            for (int i = 0; i < n; i++) {
                mY2[i] = 0;
            }
            return;
        }

        // Tridiagonal system with zero second derivative at both ends.
        mY2[0] = 0;
        mWork[0] = 0;
        for (int i = 1; i < n - 1; i++) {
            final double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
            final double p = sig * mY2[i - 1] + 2.0;
            mY2[i] = (sig - 1.0) / p;
            final double d = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
            mWork[i] = (6.0 * d / (x[i + 1] - x[i - 1]) - sig * mWork[i - 1]) / p;
        }
        mY2[n - 1] = 0;
        for (int k = n - 2; k >= 0; k--) {
            mY2[k] = mY2[k] * mY2[k + 1] + mWork[k];
        }
    }

    /**
     * NaN before any points are fitted; a single point gives a constant.
     */
    @Override
    public double value(double v) {
        final int n = mSize;
        if (n == 0) {
            return Double.NaN;
        }
        if (n == 1) {
            return y[0];
        }

        // Find the segment [lo, lo + 1] holding v, clamped to the end segments.
        int lo = 0;
        int hi = n - 1;
        while (hi - lo > 1) {
            final int mid = (lo + hi) >>> 1;
            if (x[mid] > v) {
                hi = mid;
            } else {
                lo = mid;
            }
        }

        final double h = x[hi] - x[lo];
        final double a = (x[hi] - v) / h;
        final double b = (v - x[lo]) / h;
        return a * y[lo] + b * y[hi] + ((a * a * a - a) * mY2[lo] + (b * b * b - b) * mY2[hi]) * (h * h) / 6.0;
    }
}
