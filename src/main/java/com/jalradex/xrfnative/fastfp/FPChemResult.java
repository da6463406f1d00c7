/*
 * Plain holder of public arrays of atomic numbers, percents and percent uncertainties.
 */
package com.jalradex.xrfnative.fastfp;

public class FPChemResult {

    public int[] atomicNums;
    public float[] percents;
    public float[] percentUncertaintys;
}
