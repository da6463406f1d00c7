/*
 * Groups units by physical dimension and treats each constant's first listed unit as its base
 * unit, whose display string is the default display unit. Name lookup ignores case and returns
 * null when nothing matches, and the display-unit lookup turns that null into
 * DisplayUnitNotFoundException.
 */
package com.jalradex;

import com.google.common.collect.ImmutableSet;
import com.jalradex.exception.DisplayUnitNotFoundException;

public enum Dimension {
    MassRatio(new Unit[] {Unit.Percent, Unit.PPM, Unit.PPB}) ,
    SurfaceDensity(new Unit[] {Unit.MgPerCmSq, Unit.UgPerCmSq, Unit.MgPerMSq, Unit.GPerMSq, Unit.UgPerInSq, Unit.MgPerInSq}),
    VolumeDensity(new Unit[] {Unit.MgPerLtr}),
    Length(new Unit[] {Unit.Micrometer, Unit.Nanometer});

    public final Unit mBaseUnit;
    public final ImmutableSet<Unit> mUnits;

    private Dimension(Unit[] units) {
        ImmutableSet.Builder<Unit> builder = new ImmutableSet.Builder<>();
        for(Unit unit : units) {
            builder.add(unit);
        }

        mUnits = builder.build();
        // Order in each constant's array matters: units[0] becomes the base unit, so Percent for
        // MassRatio.
        mBaseUnit = units[0];
    }

    public static Dimension getDimensionByName(String dimensionName) {
        for(Dimension dimension : Dimension.values()) {
            // "massratio" finds MassRatio; an unknown or null name falls through to the null
            // return.
            if(dimension.name().equalsIgnoreCase(dimensionName)) {
                return dimension;
            }
        }
        return null;
    }

    public static String getDefaultDisplayUnitByDimension(Dimension dimension) {
        if(dimension == null) {
            throw new DisplayUnitNotFoundException("Can't find display unit: dimension is null!");
        }
        return dimension.mBaseUnit.mDisplayString;
    }

    public static String getDefaultDisplayUnitByDimensionName(String dimensionName) {
        Dimension dimension = getDimensionByName(dimensionName);
        return getDefaultDisplayUnitByDimension(dimension);
    }
}
