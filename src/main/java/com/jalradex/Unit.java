/*
 * Units of measure, each tying a display string and a dimension name to a factor; a value enters
 * its dimension's base unit by dividing by the factor and leaves it by multiplying. Lookups scan
 * the constants in declaration order and return the first match or null.
 */
package com.jalradex;

import com.devsmart.ubjson.UBString;

import java.nio.charset.StandardCharsets;

public enum Unit {
	/**
	 * Factors compare only within a dimension: 30000.0 with PPM and 3.0 with Percent both give 3.0
	 * from convertToBaseUnit.
	 */
	Percent("%","MassRatio",1.0),
	PPM("PPM","MassRatio",10000.0),
	PPB("PPB","MassRatio",10000000.0),
	MgPerCmSq("mg/cm\u00B2","SurfaceDensity",1.0),
	GPerMSq("g/m\u00B2","SurfaceDensity",10.0),
	UgPerCmSq("\u00B5g/cm\u00B2","SurfaceDensity",1000.0),
	MgPerMSq("mg/m\u00B2","SurfaceDensity",10000.0),
	UgPerInSq("\u00B5g/in\u00B2","SurfaceDensity",6451.6),
	MgPerInSq("mg/in\u00B2","SurfaceDensity", 6.4516),
	MgPerLtr("mg/L", "VolumeDensity", 1.0),
	Micrometer("\u00B5m","Length", 1.0),
	Nanometer("nm", "Length", 1000.0);

	public final String mDisplayString;
	private final String mDimensionName;
	public final double mConversionFactor;
	
	Unit(final String displayString,final String dimensionName,final double conversionFactor) {
		/* round-trip the string through utf-8 */
		String decodedString = new String(displayString.getBytes(UBString.UTF_8), StandardCharsets.UTF_8);
		this.mDisplayString = decodedString;
		this.mDimensionName = dimensionName;
		this.mConversionFactor = conversionFactor;
	}
	
	/**
	 * For each constant, tries the display string, then that string re-decoded from
	 * platform-default bytes as UTF-8, then the constant name, all case-insensitively; a null
	 * argument matches nothing and yields null.
	 */
	public static Unit getUnitByName(String dataTypeString) {
		for( Unit unit : Unit.values() ) {
			if( unit.mDisplayString.equalsIgnoreCase(dataTypeString) ) {
				return unit;
			}
			if ( new String(unit.mDisplayString.getBytes(), UBString.UTF_8).equalsIgnoreCase(dataTypeString) ) {
				return unit;
			}
			if ( unit.name().equalsIgnoreCase(dataTypeString) ) {
				return unit;
			}
		}
		return null;
	}
	
	/**
	 * Several units share a dimension, so "surfacedensity" gives MgPerCmSq, the first one
	 * declared.
	 */
	public static Unit getUnitByDimension(String dimension) {
		for( Unit unit : Unit.values() ) {
			if( unit.mDimensionName.equalsIgnoreCase(dimension) ) {
				return unit;
			}
		}
		return null;
	}
	
	public static Unit getUnitByNameAndDimension(String dataTypeString, String dimension) {
		for( Unit unit : Unit.values() ) {
			if( unit.mDisplayString.equalsIgnoreCase(dataTypeString) ||
					unit.name().equalsIgnoreCase(dataTypeString) ) {
				if ( unit.mDimensionName.equalsIgnoreCase(dimension) ) {
					return unit;
				}
			}
		}
		return null;
	}
	
	public Dimension getDimension() {
		return Dimension.getDimensionByName(mDimensionName);
	}
	
	public Unit getBaseUnitType() {
		Dimension dimension = Dimension.getDimensionByName(this.mDimensionName);
		// Null when Dimension has no entry for the stored dimension name.
		return (dimension != null ? dimension.mBaseUnit : null);
	}
	
	// multiply by this factor to get the value
	// in this unit.
	public double convertFromBaseUnit( double value ) {
		return value * this.mConversionFactor ;
	}
	
	// divide by this factor to get the value
	// in the base unit (dimension).
	public double convertToBaseUnit( double value ) {
		return value / this.mConversionFactor ;
	}
}
