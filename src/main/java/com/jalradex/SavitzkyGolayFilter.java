/*
 * Builds Savitzky-Golay smoothing or derivative filters and applies them by sliding a window over
 * data. createCoefficents fits a least-squares polynomial over window offsets centred on zero. It
 * keeps one row of that fit, scaled to give the chosen derivative at the window centre, and
 * createFilter pairs those weights with a step-size normalization. The filter methods then
 * correlate the weights with array samples, and getValue does the same over samples taken from a
 * function.
 */
package com.jalradex;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class SavitzkyGolayFilter {
    private double[] mCoefficients;
    private double mNormalization;

    /**
     * The normalization 1/stepSize^derivative turns a per-sample derivative into a per-unit-x one;
     * for example stepSize 0.5 with derivative 2 gives a factor of 4.
     */
    public static SavitzkyGolayFilter createFilter(int windowSize, int degree, int derivative, double stepSize){
        double[] coeff = createCoefficents(windowSize, degree, derivative);

        return new SavitzkyGolayFilter(coeff, 1.0/(Math.pow(stepSize, derivative)));
    }

    public static SavitzkyGolayFilter createFilter(int windowSize, int degree, int derivative){
        double[] coeff = createCoefficents(windowSize, degree, derivative);

        return new SavitzkyGolayFilter(coeff, 1);
    }


    public static double[] createCoefficents(int windowSize, int degree, int derivative){
        if(windowSize < 3) throw new IllegalArgumentException("window size must be >= 3");
        if(windowSize % 2 != 1) throw new IllegalArgumentException("window size must be odd");
        if(degree < 2) throw new IllegalArgumentException("degree must be >= 2");
        if(derivative < 0) throw new IllegalArgumentException("derivative must be >= 0");
        if(windowSize <= degree) throw new IllegalArgumentException("windowSize must be > degree");



        // Rows are the window offsets -half..half and columns are their powers 0..degree; with
        // windowSize 5 the offsets are -2, -1, 0, 1, 2.
        RealMatrix A = MatrixUtils.createRealMatrix(windowSize, degree+1);
        for (int i = 0; i < windowSize; ++i) {
            for (int j = 0; j < degree + 1; ++j) {
                A.setEntry(i,j, Math.pow(i - (windowSize - 1) / 2 , j));
            }
        }
        RealMatrix A_t = A.transpose();
        RealMatrix B = A_t.multiply(A);
        // (A^T A)^-1 A^T maps window samples to fitted polynomial coefficients; requiring
        // windowSize > degree with distinct offsets keeps A^T A invertible.
        LUDecomposition decomposition = new LUDecomposition(B);
        RealMatrix X = (decomposition.getSolver()).getInverse();
        RealMatrix result = X.multiply(A_t);


        // Row k holds the k-th polynomial coefficient, and multiplying by k! turns it into the
        // k-th derivative at offset zero; for windowSize 5, degree 2, derivative 0 the row is (-3,
        // 12, 17, 12, -3)/35.
        double[] retval = result.getRow(derivative);
        double factorial = 1.0;
        for (int k = 2; k <= derivative; ++k) factorial *= k;
        for (int i = 0; i < retval.length; ++i) retval[i] *= factorial;

        // Even-derivative rows are mirrored end to end in place, while odd-derivative rows keep
        // their order.
        if(derivative % 2 == 0) {
            for (int i = 0; i < retval.length / 2; ++i) {
                double temp = retval[i];
                retval[i] = retval[retval.length - 1 - i];
                retval[retval.length - 1 - i] = temp;
            }
        }
        return retval;
    }


    /**
     * The array is stored as given, so later changes to it by the caller alter this filter.
     */
    public SavitzkyGolayFilter(double[] coeff, double normialization){
        mCoefficients = coeff;
        mNormalization = normialization;
    }

    public void filter(final double[] input, double[] output){
        filter(input, 0, output, 0, input.length, this);
    }

    public void filterPad(final double[] input, double[] output){
        filterPad(input, 0, output, 0, input.length);
    }


    /**
     * The first and last half outputs are set to zero, and only the middle size - 2*half samples
     * are filtered, each with a full window inside the span; size must be at least 2*half for the
     * fill ranges to be valid.
     */
    public void filterPad(final double[] input, int iOffset, double[] output, int oOffset, int size){
        final int half = (mCoefficients.length - 1 )/2;
        //leading
        Arrays.fill(output, oOffset, oOffset+half, 0);
        //trailing
        Arrays.fill(output, oOffset+size-half, oOffset+size, 0);


        filter(input, iOffset + half, output, oOffset + half, size - 2*half);
    }

    public void filter(final double[] input, int iOffset, double[] output, int oOffset, int size){
        filter(input, iOffset, output, oOffset, size, this);
    }

    /**
     * Throws when either array cannot hold size values from its offset; each output is the
     * normalization times the weighted sum of the input centred on iOffset + i.
     */
    public static void filter(final double[] input, int iOffset, double[] output, int oOffset, int size, SavitzkyGolayFilter filter){
        if(input.length - iOffset < size || output.length - oOffset < size)
            throw new IllegalArgumentException("invalid array size");

        final int half = (filter.mCoefficients.length - 1 )/2;
        for(int i = 0; i < size; ++i){
            double sum = 0.0;
            for(int j = 0; j < filter.mCoefficients.length; ++j){
                // Window positions before index 0 or past the input's end are skipped, so they act
                // as zeros instead of throwing.
                int index = iOffset + i + j - half;
                if(index >= 0 && index < input.length){
                    sum += input[index] * filter.mCoefficients[j];
                }
            }
            output[oOffset+i] = filter.mNormalization * sum;
        }
    }

    /**
     * Samples the function at half steps on either side of xvalue, so a window of 5 with step 0.1
     * reads xvalue-0.2 through xvalue+0.2.
     */
    public static double getValue(UnivariateFunction ivf, double xvalue, double sampleStep, SavitzkyGolayFilter filter){
        final int half = (filter.mCoefficients.length - 1 )/2;
        double x = xvalue - half * sampleStep;
        double sum = 0.0;
        for(int i = 0; i < filter.mCoefficients.length; ++i){
            sum += ivf.value(x) * filter.mCoefficients[i];
            x += sampleStep;
        }
        return sum * filter.mNormalization;
    }

    public int getWindowSize(){
        return mCoefficients.length;
    }

    @Override
    public int hashCode() {
        // Combines the array hash with the low 32 bits of the normalization's bit pattern, using
        // the same two fields that equals compares.
        return Arrays.hashCode(mCoefficients) ^ (int)Double.doubleToLongBits(mNormalization);
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, then equal weights element by element and normalizations
        // equal by ==.
        if(obj == null)return false;
        if(obj.getClass() != getClass())return false;

        SavitzkyGolayFilter other = (SavitzkyGolayFilter)obj;
        return Arrays.equals(mCoefficients, other.mCoefficients) &&
                (mNormalization == other.mNormalization);
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is only the class name followed by
        // empty braces.
        return MoreObjects.toStringHelper(this)
                          .toString();
    }

}
