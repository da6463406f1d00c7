package com.jalradex;

import com.google.common.base.Preconditions;

/**
 * Mimics MATLAB's convolution function
 */
public class Convolution {

	public static final int FULL = 0;
	/**
	 * SAME is really strange. It chooses a subset of the FULL output that has the same number of elements as the original signal
	 */
	public static final int SAME = 1;
	/**
	 * VALID is also strange. It only returns the parts of the convolution with no zero padding nor any overlap with the
	 * endpoints of signal
	 */
	public static final int VALID = 2;
	
	/**
	 * The buffer holds exactly the signal+kernel-1 values that conv fills, so FULL matches MATLAB:
	 * lengths 5 and 3 give 7 entries.
	 */
	public static double[] conv(double[] signal, double[] kernel, int shape) {
		double[] fullResult = new double[signal.length + kernel.length - 1];
		conv(signal, kernel, fullResult);
		
		switch(shape) {
			case FULL:
				return fullResult;
			case SAME:
				double[] same = new double[signal.length];
				// Starts kernel.length/2 into the full result, so a kernel of 3 skips 1 entry.
				System.arraycopy(fullResult, kernel.length/2, same, 0, same.length);
				return same;
			case VALID:
				// Signal 10 and kernel 3 give 8 entries from index 2. A signal shorter than the
				// kernel minus one throws NegativeArraySizeException.
				double[] valid = new double[signal.length - kernel.length + 1];
				System.arraycopy(fullResult, kernel.length-1, valid, 0, valid.length);
				return valid;
			// An unknown shape returns null.
			default:
				return null;
		}
	}
	
	public static void conv(double[] signal, double[] kernel, double[] result){
		// Only the first signal+kernel-1 entries are written; any beyond them keep their values.
		Preconditions.checkArgument(result.length >= signal.length + kernel.length - 1);
	
		for(int n = 0; n < signal.length + kernel.length - 1; n++){
			result[n] = 0.0;
			// kmin and kmax keep both signal[k] and kernel[n-k] in range.
			int kmin = (n >= kernel.length - 1) ? n - (kernel.length - 1) : 0;
			int kmax = (n < signal.length - 1) ? n : signal.length - 1;
	
			for(int k = kmin; k <= kmax; k++){
				result[n] += signal[k] * kernel[n-k];
			}
		}
	}
	
}
