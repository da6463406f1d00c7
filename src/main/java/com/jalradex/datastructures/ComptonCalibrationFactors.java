package com.jalradex.datastructures;

/**
 * One Compton normalization factor, as written to the comptonNormalizationFactors file: the
 * element symbol, the slope and offset of percent against the element/LE rate ratio, and the
 * 1-based beam.
 */
public class ComptonCalibrationFactors {

    private String element;
    private double factor;
    private double offset;
    private int beam;

    public void setElement(String element) { this.element = element; }
    public String getElement() { return element; }

    public void setFactor(double factor) { this.factor = factor; }
    public double getFactor() { return factor; }

    public void setOffset(double offset) { this.offset = offset; }
    public double getOffset() { return offset; }

    public void setBeam(int beam) { this.beam = beam; }
    public int getBeam() { return beam; }
}
