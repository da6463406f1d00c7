/*
 * Base for deconvolutions that turn a spectrum's region rates into per-element net intensities
 * with uncertainties. fromIMSetup builds an InverseV1 from a setup in a fixed order of steps. It
 * counts the params whose element code is neither 0 nor -2 and requires the flat matrix to hold
 * exactly that count squared. It then rejects V2 setups, fills the matrix row-major, and pairs
 * each counted param with its element number and RegionCalc in iteration order.
 */
package com.jalradex;

import com.google.common.base.Preconditions;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;

import java.util.Collection;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public abstract class InverseMatrixDeconvolution {
    /**
     * Atomic numbers aligned with deconvolve's output rows; the preprocess step skips entries that
     * are zero or below.
     */
    public int[] mElements;

    /**
     * output: [n][2] where n is the number of elements. [n][0] is the net intensity. [n][1] is the one-sigma standard deviation uncertanty
     */
    public abstract double[][] deconvolve(PixelSpectrum spectrum);

    /**
     * A null collection counts as zero elements.
     */
    public static int getNoOfElements(Collection<InverseMatrixParams> params) {
        int noOfElements = 0;
        if (params != null) {
            for (InverseMatrixParams param : params) {
                if (param.getElement() != 0 && param.getElement() != -2) {
                    noOfElements++;
                }
            }
        }
        return noOfElements;
    }
    public static InverseMatrixDeconvolution fromIMSetup(InverseMatrixSetup imSetup) {
        Collection<InverseMatrixParams> paramsList = imSetup.getParams();

        int numElements = getNoOfElements(paramsList);

        double[] imSetupMatrix = imSetup.getMatrix();
        // For example, 3 counted elements need 9 matrix values; otherwise checkState throws
        // IllegalStateException.
        Preconditions.checkState(imSetupMatrix.length == (numElements * numElements));

        Preconditions.checkState(!imSetup.isV2());

        RealMatrix matrix = MatrixUtils.createRealMatrix(numElements, numElements);
        for (int i = 0; i < imSetupMatrix.length; i++) {
            // Row-major layout: with n = 3, i = 5 goes to row 1, column 2.
            int row = i / numElements;
            int column = i % numElements;
            matrix.setEntry(row, column, imSetupMatrix[i]);
        }

        int idx = 0;
        int[] atomicElements = new int[numElements];
        RegionCalc[] regionCalcs = new RegionCalc[numElements];
        for (InverseMatrixParams params : paramsList) {
            // Uses the same filter as getNoOfElements, so idx stays within numElements as long as
            // both passes iterate in the same order.
            if (params.getElement() != 0 && params.getElement() != -2) {
                atomicElements[idx] = params.getElement();
                regionCalcs[idx++] = RegionCalcUtils.from(params);
            }
        }

        return new InverseV1(matrix, atomicElements, regionCalcs, imSetup.getAirRates());
    }


}
