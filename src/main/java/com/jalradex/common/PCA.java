package com.jalradex.common;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * Principal component analysis of a data table whose rows are observations and whose columns
 * are variables.
 */
public class PCA {

    /**
     * Projects every row onto the principal components.
     *
     * @param data  one row per observation
     * @param center subtract each column's mean first
     * @param scale  divide each column by its standard deviation first (columns with no spread are
     *               left as they are)
     * @return one row per observation, with its score on each component in column order, the
     *         component with the largest variance first
     */
    public RealMatrix computeTransform(double[][] data, boolean center, boolean scale) {
        final RealMatrix x = new Array2DRowRealMatrix(data, true);
        final int columns = x.getColumnDimension();
        for (int c = 0; c < columns; c++) {
            final double[] column = x.getColumn(c);
            if (center) {
                final double mean = new Mean().evaluate(column);
                for (int r = 0; r < column.length; r++) {
                    column[r] -= mean;
                }
            }
            if (scale) {
                final double sd = new StandardDeviation().evaluate(column);
                if (sd > 0) {
                    for (int r = 0; r < column.length; r++) {
                        column[r] /= sd;
                    }
                }
            }
            x.setColumn(c, column);
        }

        // x = U S V^T, so the scores x V are U S.
        final SingularValueDecomposition svd = new SingularValueDecomposition(x);
        return svd.getU().multiply(svd.getS());
    }
}
