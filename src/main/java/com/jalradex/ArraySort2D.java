package com.jalradex;

import com.google.common.base.Preconditions;

/**
 * A class to easily quicksort a two dimensional array, sorted by x<br>
 * NOTE: can't allow generics to be arrays of primitive types like <int></br>
 * 
 */
public class ArraySort2D {

	/***************************************************/
	/** * Recursive Quicksort an array of two dims** */
	/***************************************************/
	public static void arraySort(int[] x, double [] y) {
		if (x.length == 0) {
			return;
		}
		arraySort(x, y, 0, x.length - 1);
	}

	/**
	 * Quicksorts x ascending over the inclusive range low..hi, applying every swap to y as well so
	 * pairs stay together. Not stable. y must be at least as long as x.
	 */
	public static void arraySort(int[] x, double [] y, int low, int hi) {
		Preconditions.checkArgument(y.length >= x.length);
		
		int i = low;
		int j = hi;
		double pivot = x[low + (hi - low) / 2];

		// Elements equal to the pivot are swapped too, which stops both scans and guarantees
		// progress on runs of duplicates.
		while (i <= j) {
			while (x[i] < pivot) {
				i++;
			}
			while (x[j] > pivot) {
				j--;
			}

			if (i <= j) {
				swap(x, y, i, j);
				i++;
				j--;
			}
		}
		if (low < j)
			arraySort(x, y, low, j);
		if (i < hi)
			arraySort(x, y, i, hi);
	}
	
	/***************************************************/
	/** * Recursive Quicksort an array of two dims** */
	/***************************************************/
	public static void arraySort(double[] x, double [] y) {
		if (x.length == 0) {
			return;
		}
		arraySort(x, y, 0, x.length - 1);
	}

	public static void arraySort(double[] x, double [] y, int low, int hi) {
		Preconditions.checkArgument(y.length >= x.length);
		
		int i = low;
		int j = hi;
		double pivot = x[low + (hi - low) / 2];

		while (i <= j) {
			while (x[i] < pivot) {
				i++;
			}
			while (x[j] > pivot) {
				j--;
			}

			if (i <= j) {
				swap(x, y, i, j);
				i++;
				j--;
			}
		}
		if (low < j)
			arraySort(x, y, low, j);
		if (i < hi)
			arraySort(x, y, i, hi);
	}
	
	/**
	 * Swaps x and y together so each x keeps its y.
	 */
	public static void swap(int [] x, double [] y, int a, int b) {
		int tmpx = x[a];
		double tmpy = y[a];
		x[a] = x[b];
		y[a] = y[b];
		x[b] = tmpx;
		y[b] = tmpy;
	}
	
	public static void swap(double [] x, double [] y, int a, int b) {
		double tmpx = x[a];
		double tmpy = y[a];
		x[a] = x[b];
		y[a] = y[b];
		x[b] = tmpx;
		y[b] = tmpy;
	}
}
