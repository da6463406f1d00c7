/*
 * Exposes a Savitzky-Golay filter through a single getter.
 */
package com.jalradex;

public interface PreprocessRegionCalc {
	SavitzkyGolayFilter getFilter();
}
