/*
 * String constants naming four element type choices, exposed as public static fields.
 */
package com.jalradex.common;

public class XRFFPElementTypes
{
    public static final String TYPE_CUSTOM = "Custom";
    public static final String TYPE_LIGHT_ELEMENTS = "Light Elements";
    public static final String TYPE_HEAVY_ELEMENTS = "Heavy Elemens";
    public static final String TYPE_GEOCHEM_ELEMENTS = "Geo Chem Elements";
}
