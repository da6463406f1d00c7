/*
 * Pairs an atomic number with a drift offset; the float offset is widened to double.
 */
package com.jalradex;

public class DriftCorrectionObject {
	public int mAtomicNumber;
	public double mOffset;
	
	public DriftCorrectionObject(){
		mAtomicNumber = 0;
		mOffset = 0;
	}
	
	public DriftCorrectionObject(int atomicNumber, float offset){
		mAtomicNumber = atomicNumber;
		mOffset = offset;
	}
}
