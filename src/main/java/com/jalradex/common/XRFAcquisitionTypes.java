/*
 * Names the beam acquisition types; getTypeList returns a new array with only the single and dual
 * beam names.
 */
package com.jalradex.common;

public class XRFAcquisitionTypes
{
    public static final String NAME_SINGLE_BEAM="Single Beam";
    public static final String NAME_DUAL_BEAMS="Dual Beams";
    public static final String NAME_TRIPLE_BEAMS="Triple Beams";

    public static String[] getTypeList(){
        return new String[]{NAME_SINGLE_BEAM,NAME_DUAL_BEAMS};
    }

}
