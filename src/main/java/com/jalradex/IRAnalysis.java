/*
 * Collects spectra (shots) and evaluates an intensity for each energy region on every shot. It
 * caches results per region, so a repeated request only evaluates shots added since the previous
 * call. A region is keyed by its bounds and intensity method; calculate fills the cache up to the
 * requested shot count and then reduces the cached values with a commons-math function. Shots and
 * cache are guarded by the mShots lock, and clearShots drops both so cached indices never point at
 * removed shots.
 */
package com.jalradex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.MathArrays;
import org.apache.commons.math3.util.ResizableDoubleArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRAnalysis {

    private static final Logger LOGGER = LoggerFactory.getLogger(IRAnalysis.class.getSimpleName());

	public static double mWLOffset = 0;

	
	private static class RegionKey {
		double mMin;
		double mMax;
		IntensityValue mCalcMethod;
		
		public RegionKey(double min, double max, IntensityValue calcMethod) {
			mMin = min;
			mMax = max;
			mCalcMethod = calcMethod;
		}
		
		@Override
		public boolean equals(Object obj) {
			
			boolean retval = false;
			
			if (obj instanceof RegionKey) {
				RegionKey o = (RegionKey)obj;
				
				// Double.compare equality matches bitwise equality, so NaN equals NaN and 0.0
				// differs from -0.0, which stays consistent with hashCode's use of
				// doubleToLongBits.
				retval =  Double.compare(mMin,  o.mMin) == 0 &&
						Double.compare(mMax, o.mMax) == 0 &&
						mCalcMethod.equals(o.mCalcMethod);
			}
			
			return retval;
		}
		
		@Override
		public int hashCode() {
			return (int)(Double.doubleToLongBits(mMin) ^ Double.doubleToLongBits(mMax) ^mCalcMethod.hashCode());
		}
		
		@Override
		public String toString() {
			return String.format("[%g - %g] %s", mMin, mMax, mCalcMethod);
		}
		
	}
	
	private static class RegionResult {
		public ResizableDoubleArray mResults;
		
		public RegionResult() {
			mResults = new ResizableDoubleArray(100);
		}
	}
	
	private final List<Spectrum> mShots = new ArrayList<>(100);
	private final Map<RegionKey,RegionResult> mResults = new HashMap<>(50);
	
	public IRAnalysis() {
	}
	
	public void addShot(Spectrum shot) {
		synchronized (mShots) {
			mShots.add(shot);
		}		
	}
	
	public int getNumShots() {
		synchronized (mShots) {
			return mShots.size();
		}
	}
	
	public void clearShots() {
		synchronized (mShots) {
			mShots.clear();
			mResults.clear();
		}
	}
	
	public void addShots(Collection<? extends Spectrum> shots) {
		synchronized (mShots) {
			mShots.addAll(shots);
		}
	}
	
	/**
	 * Uses every shot held at the moment of the call.
	 */
	public double calculate(double min, double max, IntensityValue peakValueFunction, MathArrays.Function function) {
		int numShots;
		synchronized (mShots) {
			numShots = mShots.size();
			
			return calculate(numShots, min, max, peakValueFunction, function);
		}
	}
	
	
	/**
	 * numShots must not exceed the number of shots held, or mShots.get throws. If it is below the
	 * cached count, nothing new is computed and the function still sees every cached value.
	 */
	public double calculate(int numShots, double min, double max, IntensityValue peakValueFunction, MathArrays.Function function) {
		
		synchronized (mShots) {
		RegionKey key = new RegionKey(min, max, peakValueFunction);
		
		RegionResult resultSet = mResults.computeIfAbsent(key, k -> new RegionResult());	
		
		for (int i = resultSet.mResults.getNumElements(); i < numShots; ++i) {
			Spectrum spectrum;
			synchronized (mShots) {
				spectrum = mShots.get(i);
			}
			synchronized (spectrum) {

				double peakValue = 0;
				
				try {
					
					// Bounds are turned into a centre and a width: 6.3 to 6.5 gives mid 6.4 and
					// width 0.2.
					final double width = max - min;
					final double mid = min + width/2.f;
					peakValue = key.mCalcMethod.getIntensityOfLine(spectrum, mid, width);

					// NaN results and runtime failures are stored as 0, so one bad shot still
					// fills its slot and cache indices stay aligned with shot indices.
					if (Double.isNaN(peakValue)) {
						LOGGER.warn("intensity value is NaN for {}-{}", min, max);
						peakValue = 0;
					}
				}
				catch (RuntimeException e) {
					LOGGER.warn("runtime exception", e);
					peakValue = 0;
				}
				
				resultSet.mResults.setElement(i, peakValue);
			}
		}
	
		// A null function still fills the cache but returns 0.
		if (function != null) {
			return resultSet.mResults.compute(function);
		}
		else {
			return 0;
		}
		}
	}
}
