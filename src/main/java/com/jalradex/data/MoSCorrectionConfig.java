/*
 * Groups correction coefficients for three alloy bases as public mutable fields with no accessors,
 * so callers read and write them directly. Weight, offset and Mo S-correction values start at 0.0,
 * while the S and P factor fields from sFactorSCorrectionFeBase onward start at 1.0, and any field
 * left unset keeps its start value.
 */
package com.jalradex.data;

public class MoSCorrectionConfig{
    //Fe-based alloys
    public double moFactorSCorrectionFeBase=0.0;
    public double nbWeightPCorrectionFeBase=0.0;
    public double moWeightPCorrectionFeBase=0.0;
    public double wWeightPCorrectionFeBase=0.0;
    public double nbMoWFactorPCorrectionFeBase = 0.0;
    public double nbMoWOffsetPCorrectionFeBase = 0.0;

    //Stainless alloys
    public double nbWeightPCorrectionStainlessBase=0.0;
    public double moWeightPCorrectionStainlessBase=0.0;
    public double wWeightPCorrectionStainlessBase=0.0;
    public double nbMoWFactorPCorrectionStainlessBase = 0.0;
    public double nbMoWOffsetPCorrectionStainlessBase = 0.0;
    public double moFactorSCorrectionStainlessBase=0.0;

    //Ni-based alloys
    public double nbWeightPCorrectionNiBase=0.0;
    public double moWeightPCorrectionNiBase=0.0;
    public double nbMoFactorPCorrectionNiBase = 0.0;
    public double nbMoOffsetPCorrectionNiBase = 0.0;

    // S corrections
    public double sFactorSCorrectionFeBase = 1.0;
    public double sFactorSCorrectionStainlessBase = 1.0;

    // P corrections
    public double pFactorPCorrectionFeBase = 1.0;
    public double nbFactorPCorrectionFeBase = 1.0;
    public double pFactorPCorrectionStainlessBase = 1.0;
    public double nbFactorPCorrectionStainlessBase = 1.0;

    // Mo factors for P corrections
    public double moFactorPCorrectionFeBase = 1.0;
    public double moFactorPCorrectionStainlessBase = 1.0;
}
