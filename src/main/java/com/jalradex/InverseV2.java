/*
 * Turns X-ray spectra into per-element amounts by inverting a matrix of region rates measured from
 * pure-element reference spectra. The Builder keeps references sorted by atomic number, reduces
 * each to air- and Compton-corrected region rates normalised to a peak of 1, and inverts that
 * matrix. build() passes the transposed inverse, region calculators, air rates and Compton factors
 * to an InverseV2. deconvolve then applies the same corrections to a sample spectrum and
 * multiplies by the matrix, carrying uncertainties along. The pure Compton spectrum and Compton
 * region must be set before build(); the air spectrum is optional.
 */
package com.jalradex;

import java.util.Arrays;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.util.MathArrays;

public class InverseV2 extends InverseMatrixDeconvolution {
	/**
	 * One region calculator per element, in the same ascending atomic-number order as the matrix
	 * rows and columns.
	 */
	private final RegionCalc[] mRegions;
	/**
	 * Raw air rates: one per element region, plus the Compton region's rate in the last slot. Null
	 * when no air spectrum was given, which turns off air subtraction.
	 */
	public final double[] mAirRates;
	public RegionCalc mComptonRegion;
	/**
	 * Fraction of the Compton-region rate that leaks into each element region, taken from the pure
	 * Compton spectrum.
	 */
	public double[] mComptonFactors;
	/**
	 * Transposed inverse of the normalised pure-rate matrix, so that entry (i, j) weights measured
	 * region j when computing element i.
	 */
	public RealMatrix mMatrix;

	public static class Builder {
		/**
		 * Each row is one element: atomic number, its region calculator and its pure reference
		 * spectrum. Rows stay sorted by atomic number so binarySearch works and so row order fixes
		 * matrix order.
		 */
		private ArrayTable mTable = ArrayTable
				.createWithColumnTypes(new Class[] { Integer.TYPE, // atomic
														// number
						com.jalradex.RegionCalc.class, // regions to calc
						com.jalradex.PixelSpectrum.class }); // spectra for
															// element

		public interface Debug {
			void airRates(Builder builder, double[] rates);

			void pureRates(Builder builder, RealMatrix rates);

			void normalizedRates(Builder builder, RealMatrix rates);

			void inverseMatrix(Builder builder, RealMatrix mat);
		}

		private Debug mDebug;

		public Builder withDebug(Debug d) {
			mDebug = d;
			return this;
		}

		public Builder addPureSpectra(AtomicElement e, RegionCalc regions,
				PixelSpectrum spectrum) {
			// A negative search result encodes the insertion point as -1 - index. For example,
			// with 14 and 26 stored, adding 20 returns -2, which becomes row 1. A non-negative
			// result means this atomic number is already present.
			int i = mTable.binarySearch(0, e.atomicNumber);
			if (i >= 0)
				throw new RuntimeException("already added spectrum for: "
						+ e.symbol);
			i = -1 - i;
			mTable.insertAt(i, e.atomicNumber, regions, spectrum);
			return this;
		}

		private PixelSpectrum mAirSpectrum;

		public Builder withAirSpectrum(PixelSpectrum p) {
			mAirSpectrum = p;
			return this;
		}

		private PixelSpectrum mPureComptonSpectrum;
		private RegionCalc mComptonRegion;

		public Builder withPureComptonSpectrum(PixelSpectrum p,
				RegionCalc comptonRegion) {
			mPureComptonSpectrum = p;
			mComptonRegion = comptonRegion;
			return this;
		}

		/**
		 * Returns each element region's rate on the pure Compton spectrum, with the Compton
		 * region's own rate appended as the last entry, so index regions.length is the reference
		 * denominator.
		 */
		private static double[] computePureComptonRegions(RegionCalc[] regions,
				RegionCalc comptonRegion, PixelSpectrum pureComptonSpectrum) {
			RegionCalc.Result result = new RegionCalc.Result();
			double[] retval = new double[regions.length + 1];
			for (int j = 0; j < regions.length; j++) {
				regions[j].calc(pureComptonSpectrum, result);
				retval[j] = result.value;
			}
			comptonRegion.calc(pureComptonSpectrum, result);
			retval[regions.length] = result.value;
			return retval;
		}

		private double[] computePureRates(RegionCalc[] regions,
				PixelSpectrum spectrum) {
			double[] retval = new double[regions.length];
			RegionCalc.Result result = new RegionCalc.Result();
			for (int j = 0; j < regions.length; j++) {
				regions[j].calc(spectrum, result);
				if (result.value < 0)
					result.value = 0;
				retval[j] = result.value;
			}
			return retval;
		}

		private double[] mComptonFactors;

		/**
		 * Builds one matrix row. For each region it takes the element's rate clipped at 0,
		 * subtracts the clipped air rate when an air spectrum is set, then subtracts factor × this
		 * spectrum's Compton-region rate. Example: pure Compton gives 20 in region j and 400 in
		 * the Compton region, so the factor is 0.05. The row is then scaled so its largest entry
		 * is 1, e.g. [50, 200, 10] becomes [0.25, 1, 0.05].
		 */
		private double[] computeRegions(RegionCalc[] regions,
				PixelSpectrum spectrum) {
			double[] retval = new double[regions.length];
			RegionCalc.Result result = new RegionCalc.Result();
			double[] b = null;
			// Overwritten on every row with the same values; build() hands the last array to
			// InverseV2.
			mComptonFactors = new double[regions.length];

			b = computePureComptonRegions(regions, mComptonRegion,
					mPureComptonSpectrum);

			for (int j = 0; j < regions.length; j++) {
				regions[j].calc(spectrum, result);
				if (result.value < 0)
					result.value = 0;
				retval[j] = result.value;
				if (mAirSpectrum != null) {
					regions[j].calc(mAirSpectrum, result);
					if (result.value < 0)
						result.value = 0;
					retval[j] -= result.value;
				}
				mComptonFactors[j] = b[j] / b[regions.length];
				mComptonRegion.calc(spectrum, result);
				retval[j] -= mComptonFactors[j] * result.value;
			}
			// Dividing by the row maximum makes each element's reference row comparable regardless
			// of acquisition length or intensity.
			double max = NumberUtils.max(retval);
			MathArrays.scaleInPlace(1 / max, retval);
			return retval;
		}

		private double[] mAirRates;

		public InverseV2 build() {
			boolean useAirCorrection = mAirSpectrum != null;
			final int numRows = mTable.rows();

			// Column 1 is read in table order, so regions[i] belongs to the element in row i.
			RegionCalc[] regions = (RegionCalc[]) mTable.getColumn(1);
			RealMatrix inverse;
			{
				RealMatrix matrix = MatrixUtils.createRealMatrix(numRows,
						numRows);
				double[] row;

				// Raw air rates are kept unclipped here, unlike in computeRegions, and deconvolve
				// subtracts exactly these values.
				if (useAirCorrection) {
					mAirRates = new double[numRows + 1];
					RegionCalc.Result result = new RegionCalc.Result();
					for (int i = 0; i < numRows; i++) {
						regions[i].calc(mAirSpectrum, result);
						mAirRates[i] = result.value;
					}
					mComptonRegion.calc(mAirSpectrum, result);
					mAirRates[numRows] = result.value;
					if (mDebug != null)
						mDebug.airRates(this, mAirRates);
				}
				// In debug mode the matrix first holds the raw clipped rates for the callback. The
				// loop below then overwrites every row, so this does not affect the result.
				if (mDebug != null) {
					for (int i = 0; i < numRows; i++) {
						PixelSpectrum spectrum = (PixelSpectrum) mTable
								.getObject(i, 2);
						row = computePureRates(regions, spectrum);
						matrix.setRow(i, row);
					}
					mDebug.pureRates(this, matrix);
				}

				for (int i = 0; i < numRows; i++) {
					PixelSpectrum spectrum = (PixelSpectrum) mTable.getObject(
							i, 2);
					row = computeRegions(regions, spectrum);
					matrix.setRow(i, row);
				}
				if (mDebug != null)
					mDebug.normalizedRates(this, matrix);
				// A singular matrix, such as two elements with proportional rows, makes the LU
				// solver throw instead of returning an inverse.
				inverse = new LUDecomposition(matrix).getSolver().getInverse();
				// With rows as elements (A), a measurement m = x·A is solved as x = m·A⁻¹.
				// Transposing lets deconvolve compute x_i as a row-by-vector sum.
				inverse = inverse.transpose();
			}
			if (mDebug != null)
				mDebug.inverseMatrix(this, inverse);
			InverseV2 retval = new InverseV2(inverse,
					(int[]) mTable.getColumn(0), regions,
					mAirRates, mComptonRegion, mComptonFactors);
			return retval;
		}

		public double[] getDeconvolveRow(AtomicElement element) {
			int i = mTable.binarySearch(0, element.atomicNumber);
			if (i >= 0)
				return getDeconvolveRow(i);
			return null;
		}

		public double[] getDeconvolveRow(int i) {
			// Rebuilds the whole deconvolution on every call and returns element i's weights over
			// the measured regions.
			return build().mMatrix.getRow(i);
		}

		public ArrayTable getArrayTable() {
			return mTable;
		}
	}

	public InverseV2(RealMatrix inverseMatrix, int[] elements,
			RegionCalc[] regions, double[] airRates, RegionCalc comptonRegion,
			double[] comptonFactors) {
		mMatrix = inverseMatrix;
		mElements = elements;
		mRegions = regions;
		mAirRates = airRates;
		mComptonRegion = comptonRegion;
		mComptonFactors = comptonFactors;
	}

	@Override
	public double[][] deconvolve(PixelSpectrum input) {
		RegionCalc.Result result = new RegionCalc.Result();
		// Column 0 holds the corrected rate or amount and column 1 holds its standard uncertainty.
		double[][] retval = new double[mRegions.length][2];
		double comptonValue;
		mComptonRegion.calc(input, result);
		comptonValue = result.value;
		// The Compton rate is air-corrected first, so the Compton subtraction below scales the
		// air-free value.
		if (mAirRates != null)
			comptonValue -= mAirRates[mRegions.length];

		for (int i = 0; i < mRegions.length; i++) {
			mRegions[i].calc(input, result);
			retval[i][0] = result.value;
			retval[i][1] = result.stdUncertanty;
			// Subtract off the air contribution to the element peaks (all the
			// elements peaks we are looking for)
			if (mAirRates != null)
				retval[i][0] -= mAirRates[i];
			// Subtract off the scaled compton rate for each element
			retval[i][0] -= mComptonFactors[i] * comptonValue;
		}
		return deconvolve(retval, comptonValue);
	}

	/**
	 * Computes x_i = Σ_j input_j·M(i, j) and adds uncertainties in quadrature. Example: weights
	 * 0.5 and 2 with σ of 4 and 1 give sqrt(2² + 2²) ≈ 2.83. comptonValue is not used here.
	 */
	public double[][] deconvolve(double[][] input, double comptonValue) {
		double[][] retval = new double[mRegions.length][2];
		for (int i = 0; i < mRegions.length; i++) {
			retval[i][0] = 0;
			retval[i][1] = 0;
			for (int j = 0; j < mRegions.length; j++) {
				double d = input[j][0] * mMatrix.getEntry(i, j);
				double e = input[j][1] * mMatrix.getEntry(i, j);
				retval[i][0] += d;
				// NaN terms are left out of the uncertainty sum but still added to the value.
				if (Double.isNaN(e))
					continue;
				retval[i][1] += e * e;
			}
			retval[i][1] = Math.sqrt(retval[i][1]);
		}
		return retval;
	}

	/**
	 * Relies on mElements being sorted ascending, which the builder's table guarantees; an absent
	 * element gives a negative insertion code.
	 */
	public int getElementIndex(AtomicElement element) {
		return Arrays.binarySearch(mElements, element.atomicNumber);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal instances hash alike.
		int retval = mMatrix.hashCode() ^ Arrays.hashCode(mElements)
				^ Arrays.hashCode(mRegions);
		return retval;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		InverseV2 other = (InverseV2) o;
		return other.mMatrix.equals(mMatrix)
				&& Arrays.equals(mElements, other.mElements)
				&& Arrays.equals(mRegions, other.mRegions);
	}
}
