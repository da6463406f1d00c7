package com.jalradex;

public class JalradexDeconvolutionRegionCalc extends MetadataRegionCalc {

    private final AtomicElement mElement;
    
    public JalradexDeconvolutionRegionCalc(AtomicElement element) {
        // Both keys come from the element symbol, giving each element its own entries. For
        // example, "Fe" gives "FeJalradexIntensity".
        super(createMetadataKey(element), createUncertMetadataKey(element));
        mElement = element;
    }

    public static String createMetadataKey(AtomicElement element){
        return element.symbol + "JalradexIntensity";
    }
    
    public static String createUncertMetadataKey(AtomicElement element){
        return element.symbol + "JalradexIntensityStdUncert";
    }

    @Override
    public String toString() {
        return mElement.symbol + " Rate";
    }

}
