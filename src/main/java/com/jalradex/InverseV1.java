/*
 * Builds and applies an inverse-matrix deconvolution. The Builder collects one pure spectrum and
 * RegionCalc per element, plus an optional blank keyed -1, in a table sorted by atomic number,
 * along with optional air and balance spectra. build measures every pure spectrum in every region
 * to form a rates matrix. It subtracts air and scaled balance rates, normalizes each row by its
 * diagonal, then inverts by SVD and transposes. deconvolve measures an input in the same regions,
 * subtracts air rates, multiplies by the matrix and combines uncertainties in quadrature.
 */
package com.jalradex;

import java.util.Arrays;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InverseV1 extends InverseMatrixDeconvolution {

    private static final Logger LOGGER = LoggerFactory.getLogger(XRFEmpiricalAnalysis.class.getSimpleName());

    /**
     * Transposed inverse: row i holds the weights that turn region rates into element i's net
     * value.
     */
    public RealMatrix mMatrix;

    public final RegionCalc[] mRegions;
    public final double[] mAirRates;

    public static class Builder {

        /**
         * Column 0 is the atomic-number sort key, column 1 the RegionCalc, column 2 the pure
         * spectrum.
         */
        public ArrayTable mTable = ArrayTable.createWithColumnTypes(new Class[]{int.class, RegionCalc.class, PixelSpectrum.class});
        public PixelSpectrum mAirSpectrum;
        public PixelSpectrum mBalanceSpectrum;

        public double[] mAirRates;
        public double[] mBalanceRates;

        public Debug mDebug;

        public Builder addPureSpectra(AtomicElement e, RegionCalc regionIntengrationParams, PixelSpectrum pureSpectra) {
            int i = mTable.binarySearch(0, e.atomicNumber);
            if(i >= 0) {
                throw new RuntimeException("already added spectrum for: " + e.symbol);
            }

            // On a miss binarySearch returns -(slot)-1, so -1-i gives the slot: -4 becomes 3. A
            // key that is already present throws instead.
            i = -1 - i;
            mTable.insertAt(i, e.atomicNumber, regionIntengrationParams, pureSpectra);

            return this;
        }

        public Builder withBlank(RegionCalc regionIntengrationParams, PixelSpectrum pureSpectra) {
            int i = mTable.binarySearch(0, -1);
            if(i >= 0) {
                throw new RuntimeException("already added spectrum for: blank");
            }

            i = -1 - i;
            // Key -1 sorts below every positive atomic number, so the blank takes row 0 when the
            // other keys are elements.
            mTable.insertAt(i, -1, regionIntengrationParams, pureSpectra);


            return this;
        }

        public Builder withAirSpectrum(PixelSpectrum airSpectrum) {
            mAirSpectrum = airSpectrum;
            return this;
        }

        public Builder withBalanceSpectrum(PixelSpectrum balanceSpectrum) {
            mBalanceSpectrum = balanceSpectrum;
            return this;
        }

        public Builder withDebug(Debug debug) {
            mDebug = debug;
            return this;
        }

        /**
         * Clamps negative region values to 0; only pure-spectrum rows go through this, so air and
         * balance rates stay unclamped.
         */
        private double[] computeRegions(RegionCalc[] regions, PixelSpectrum spectrum) {
            double[] retval = new double[regions.length];
            RegionCalc.Result result = new RegionCalc.Result();
            for(int i=0; i<regions.length; i++) {
                regions[i].calc(spectrum, result);
                if(result.value < 0) {
                    result.value = 0;
                }
                retval[i] = result.value;
            }

            return retval;
        }

        public interface Debug {
            public void airRates(Builder builder, double[] airRates);
            public void balanceRates(Builder builder, double[] balRates);
            public void pureRatesMatrix(Builder builder, RealMatrix matrix);
            public void subtractedRatesMatrix(Builder builder, RealMatrix matrix);
            public void normalizedRates(Builder builder, RealMatrix matrix);
            public void inverseMatrix(Builder builder, RealMatrix matrix);
        }

        public InverseV1 build() {
            int numElements = mTable.rows();
            // Regions stay in table order, so region j is both matrix column j and the region of
            // row j.
            RegionCalc[] regions = (RegionCalc[])mTable.getColumn(1);

            boolean useAirCorrection = mAirSpectrum != null;
            boolean useBalanceSubtraction = mBalanceSpectrum != null;

            RealMatrix matrix = MatrixUtils.createRealMatrix(numElements, numElements);

            if(useAirCorrection) {
                // Kept on the builder and passed to InverseV1, so deconvolve subtracts exactly
                // these air rates.
                mAirRates = new double[numElements];
                RegionCalc.Result result = new RegionCalc.Result();
                for(int i=0; i<numElements; i++) {
                    regions[i].calc(mAirSpectrum, result);
                    mAirRates[i] = result.value;
                }

                if(mDebug != null) {
                    mDebug.airRates(this, mAirRates);
                }
            }


            if(useBalanceSubtraction) {
                mBalanceRates = new double[numElements];
                RegionCalc.Result result = new RegionCalc.Result();
                for(int i=0; i<numElements; i++) {
                    regions[i].calc(mBalanceSpectrum, result);
                    mBalanceRates[i] = result.value;

                    if(useAirCorrection) {
                        // Makes the balance rates air-free before they are scaled and subtracted
                        // below.
                        mBalanceRates[i] -= mAirRates[i];
                    }
                }

                if(mDebug != null) {
                    mDebug.balanceRates(this, mBalanceRates);
                }
            }


            for(int i=0; i<numElements; i++) {
                PixelSpectrum spectrum = (PixelSpectrum)mTable.getObject(i, 2);
                // Row i holds pure spectrum i's rates in every region.
                double[] row = computeRegions(regions, spectrum);
                matrix.setRow(i, row);
            }

            if(mDebug != null) {
                mDebug.pureRatesMatrix(this, matrix);
            }


            if(useAirCorrection) {
                RealVector airVector = MatrixUtils.createRealVector(mAirRates);
                for(int i=0; i<numElements; i++) {
                    RealVector rowVector = matrix.getRowVector(i).subtract(airVector);
                    matrix.setRowVector(i, rowVector);
                }
            }

            if(useBalanceSubtraction) {
                RealVector balVector = MatrixUtils.createRealVector(mBalanceRates);
                // Row 0 is skipped. Every other row subtracts the balance vector scaled so that
                // column 0 cancels: row entry 6 and balance entry 2 give norm 3, so entry 0
                // becomes 0. Balance entry 0 must be nonzero.
                for(int i=1; i<numElements; i++) {
                    double norm = matrix.getRowVector(i).getEntry(0) / balVector.getEntry(0);
                    RealVector balVectorNorm = balVector.mapMultiply(norm);
                    RealVector rowVector = matrix.getRowVector(i).subtract(balVectorNorm);
                    matrix.setRowVector(i, rowVector);
                }
            }


            if(mDebug != null) {
                mDebug.subtractedRatesMatrix(this, matrix);
            }

            for(int i=0; i<numElements; i++) {
                // Scales each row so its diagonal is 1: row 0 = [4, 1, 0.5] becomes [1, 0.25,
                // 0.125]. A zero diagonal yields infinities.
                double max = matrix.getRowVector(i).getEntry(i);
                RealVector row = matrix.getRowVector(i);
                row.mapMultiplyToSelf(1.0/max);
                matrix.setRowVector(i, row);
            }

            if(mDebug != null) {
                mDebug.normalizedRates(this, matrix);
            }

            SingularValueDecomposition svdSolver = new SingularValueDecomposition(matrix);
            // The SVD solver's getInverse returns a pseudo-inverse when the matrix is singular.
            // Rows are pure spectra, so measured rates r = Mᵀc, and c = (M⁻¹)ᵀr; this is why the
            // inverse is transposed.
            matrix = svdSolver.getSolver().getInverse();
            matrix = matrix.transpose();

            if(mDebug != null) {
                mDebug.inverseMatrix(this, matrix);
            }

            // Column 0 is ascending by construction, which getElementIndex's binary search relies
            // on.
            return new InverseV1(matrix, (int[])mTable.getColumn(0), regions, mAirRates);
        }

        public double[] getDeconvolveRow(AtomicElement e) {
            int row = mTable.binarySearch(0, e.atomicNumber);
            if(row >= 0) {
                return getDeconvolveRow(row);
            }
            // Returns null when the element was never added.
            return null;
        }

        public double[] getDeconvolveRow(int i) {
            // Rebuilds the whole inverse on every call, rerunning the region calcs and any debug
            // callbacks.
            return build().mMatrix.getRow(i);
        }

        public ArrayTable getArrayTable() {
            return mTable;
        }
    }

    public InverseV1(RealMatrix inverseMatrix, int[] elements, RegionCalc[] regions, double[] airRates) {
        mMatrix = inverseMatrix;
        mElements = elements;
        mRegions = regions;
        mAirRates = airRates;
    }

    @Override
    public double[][] deconvolve(PixelSpectrum input) {
        double[][] retval = new double[mRegions.length][2];
        RegionCalc.Result result = new RegionCalc.Result();
        for(int i=0; i<mRegions.length; i++) {
            mRegions[i].calc(input, result);
            // Raw region values are not clamped here, unlike the pure rows in build.
            retval[i][0] = result.value;
            retval[i][1] = result.stdUncertanty;

            if(mAirRates != null) {
                retval[i][0] -= mAirRates[i];
            }
        }
        return deconvolve(retval);
    }

    /**
     * Each input row is [rate, sigma]. Output i is the sum over j of T(i,j)·rate_j, and the sigma
     * is the square root of the sum of (T(i,j)·sigma_j)². For example, weights [1, -0.5] and
     * sigmas [3, 4] give sqrt(9 + 4) ≈ 3.61.
     */
    public double[][] deconvolve(double[][] input) {
        double[][] retval = new double[mRegions.length][2];

        for(int i=0; i<mRegions.length; i++) {
            retval[i][0] = 0;
            retval[i][1] = 0;
            for(int j=0; j<mRegions.length; j++) {
                double value = input[j][0] * mMatrix.getEntry(i, j);
                double uncertTerm = input[j][1] * mMatrix.getEntry(i, j);

                retval[i][0] += value;

                // NaN terms are left out, so a missing uncertainty does not turn the whole sigma
                // into NaN.
                if(!Double.isNaN(uncertTerm)){
                    retval[i][1] += (uncertTerm*uncertTerm);
                }
            }
            retval[i][1] = Math.sqrt(retval[i][1]);
            LOGGER.info("JavaIMD -- Z: {} Net: {} Adj: {} AdjErr: {}", mElements[i], input[i][0], retval[i][0], retval[i][1]);
        }

        return retval;
    }

    public int getElementIndex(AtomicElement e) {
        // Relies on mElements being ascending; it returns a negative value when the element is
        // absent.
        return Arrays.binarySearch(mElements, e.atomicNumber);
    }



    @Override
    public int hashCode() {
        // mAirRates takes no part in hashCode or equals.
        return mMatrix.hashCode() ^ Arrays.hashCode(mElements) ^ Arrays.hashCode(mRegions);
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && o.getClass() == getClass()) {
            InverseV1 other = (InverseV1) o;
            return other.mMatrix.equals(mMatrix) && Arrays.equals(mElements, other.mElements) && Arrays.equals(mRegions, other.mRegions);
        }
        return false;
    }
}
