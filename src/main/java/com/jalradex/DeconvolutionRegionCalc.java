/*
 * Supplies MetadataRegionCalc with an element's intensity and uncertainty metadata keys, built
 * from its symbol, and labels itself as the symbol plus " Rate".
 */
package com.jalradex;

/**
* Region calculation backed by an element's deconvolution intensity metadata.
*/
public class DeconvolutionRegionCalc extends MetadataRegionCalc {
    private final AtomicElement mElement;

    public DeconvolutionRegionCalc(AtomicElement element) {
        super(createMetadataKey(element), createUncertMetadataKey(element));

        mElement = element;
    }

    /**
     * Symbol "Cu" gives "CuIntensity" and "CuIntensityStdUncert".
     */
    public static String createMetadataKey(AtomicElement element) {
        return element.symbol + "Intensity";
    }

    public static String createUncertMetadataKey(AtomicElement element) {
        return element.symbol + "IntensityStdUncert";
    }

    @Override
    public String toString() {
        return mElement.symbol + " Rate";
    }
}
