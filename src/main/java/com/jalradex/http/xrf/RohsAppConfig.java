/*
 * Holds RoHS settings; the boxed Float fields stay null when unset, unlike primitive fields.
 */
package com.jalradex.http.xrf;

public final class RohsAppConfig {
    public Float clMulticurveA;
    public Float clMulticurveB;
    public MixedThreshold[] mixedThresholds;
    public Float BrMatrixIDPercentThreshold;
    public Float BrMatrixIDUncertaintyThreshold;
}
