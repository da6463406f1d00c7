/*
 * One chemistry value for an element: an atomic number, a percent, an uncertainty and a type bit
 * mask built from the flags below.
 */
package com.jalradex.ngdata.model;

public interface IChemInfo
{
    /**
     * Each flag is a distinct bit, so getType can carry several at once, for example TYPE_NOMINAL
     * | TYPE_LESS_LOD is 2 | 8 = 10. A flag is tested with (getType() & TYPE_X) != 0. This
     * interface defines no flags for bits 8 to 13.
     */
    public static int TYPE_ERROR       = 1;
    public static int TYPE_NOMINAL     = 1 << 1;
    public static int TYPE_EMPIRICAL   = 1 << 2;
    public static int TYPE_LESS_LOD    = 1 << 3;
    public static int TYPE_OCR         = 1 << 4;
    public static int TYPE_LE          = 1 << 5;
    public static int TYPE_OCR_MINUS   = 1 << 6;
    public static int TYPE_OCR_PLUS    = 1 << 7;
    public static int TYPE_ELEMENT_PRO = 1 << 14;
    public static int TYPE_ELEMENT_REJECTED = 1 << 15;


    int getAtomicNumber();
    double getPercent();
    double getUncertainty();
    int getType();
}
