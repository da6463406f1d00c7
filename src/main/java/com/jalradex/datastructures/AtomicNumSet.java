/*
 * Fixed-size set of atomic numbers backed by a boolean array indexed directly by number, slots 0
 * to 119; addAll unions another set in place, and an index outside that range throws
 * ArrayIndexOutOfBoundsException.
 */
package com.jalradex.datastructures;

import java.util.Arrays;

public class AtomicNumSet {
	private static final int NUM_ELEMENTS = 120;
	
	private boolean[] mData;
	
	public AtomicNumSet() {
		mData = new boolean[NUM_ELEMENTS];
	}
	
	public void clear() {
		Arrays.fill(mData, false);
	}
	
	public void all() {
		Arrays.fill(mData, true);
	}
	
	public boolean contains(int atomicNum) {
		return mData[atomicNum];
	}
	
	public void add(int atomicNum) {
		mData[atomicNum] = true;
	}
	
	public void addAll(AtomicNumSet other) {
		for(int i=0;i<NUM_ELEMENTS; i++) {
			mData[i] |= other.mData[i];
		}
	}
}
