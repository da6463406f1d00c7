/*
 * Computes the cosine similarity of two equal-length windows taken from double arrays at given
 * offsets; the private constructor prevents instances.
 */
package com.jalradex;

/** Hit quality index computation */
public final class HQI {

    /**
     * The result is a·b divided by |a||b|, so identical windows give 1, and an all-zero window
     * makes both parts 0, giving NaN.
     */
    public static double hqi (double[] a, int aoffset, double[] b, int boffset, int size) {
        final double num = dotProduct (a, aoffset, b, boffset, size);
        final double dem = Math.sqrt(dotProduct(a, aoffset, a, aoffset, size) *
                                     dotProduct(b, boffset, b, boffset, size));
        return num/dem;
    }

    private static double dotProduct (double[] a, int aoffset,
                                      double[] b, int boffset, int size) {
        double dot = 0.;
        for (int i = 0; i < size; ++i) {
            dot += a[i+aoffset]*b[i+boffset];
        }
        return dot;
    }
    
    private HQI () {}
}
