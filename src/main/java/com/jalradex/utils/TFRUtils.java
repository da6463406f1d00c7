/*
 * Maps a configuration name to fixed sets of high- and low-performance element numbers, and
 * exposes the colors used to mark elements. Names are matched exactly and case-sensitively, and an
 * unknown name gives null.
 */
package com.jalradex.utils;

import com.jalradex.BaseFrame;

import java.awt.Color;

public class TFRUtils {
	//TFR Configuration files
	//Configuration A
	private static final String TFR_A = "Config1";
	
	//Configuration B
	private static final String TFR_B = "Config2";
	
	//Configuration C
	private static final String TFR_C = "Config3";
	
	private static final int[] TFR_A_HIGH_PERFORMANCE_ELEMENTS = { 1, 2, 3, 4 };
	private static final int[] TFR_B_HIGH_PERFORMANCE_ELEMENTS = { 9, 10, 11, 12 };
	private static final int[] TFR_C_HIGH_PERFORMANCE_ELEMENTS = { 20, 21, 22, 23 };

	private static final int[] TFR_A_LOW_PERFORMANCE_ELEMENTS = { 5, 6, 7, 8 };
	private static final int[] TFR_B_LOW_PERFORMANCE_ELEMENTS = { 15, 16, 17, 18 };
	private static final int[] TFR_C_LOW_PERFORMANCE_ELEMENTS = { 25, 26, 27, 28 };

	/**
	 * Returns the stored array itself, so a caller that changes its entries changes what later
	 * calls return. A null name throws.
	 */
	public static int[] getHighPerformanceElements(String tfrFile) {
		if (tfrFile.compareTo(TFR_A) == 0) {
			return TFR_A_HIGH_PERFORMANCE_ELEMENTS;
		} else if (tfrFile.compareTo(TFR_B) == 0) {
			return TFR_B_HIGH_PERFORMANCE_ELEMENTS;
		} else if (tfrFile.compareTo(TFR_C) == 0) {
			return TFR_C_HIGH_PERFORMANCE_ELEMENTS;
		} else {
			return null;
		}
	}
	
	public static int[] getLowPerformanceElements(String tfrFile) {
		if (tfrFile.compareTo(TFR_A) == 0) {
			return TFR_A_LOW_PERFORMANCE_ELEMENTS;
		} else if (tfrFile.compareTo(TFR_B) == 0) {
			return TFR_B_LOW_PERFORMANCE_ELEMENTS;
		} else if (tfrFile.compareTo(TFR_C) == 0) {
			return TFR_C_LOW_PERFORMANCE_ELEMENTS;
		} else {
			return null;
		}
	}

	/**
	 * Both colors come straight from BaseFrame constants.
	 */
	public static Color getHighPerformanceElementColor() {
		return BaseFrame.HIGH_PERFORMANCE_COLOR;
	}
	
	public static Color getAvailableElementColor() {
		return BaseFrame.AVAILABLE_COLOR;
	}
}
