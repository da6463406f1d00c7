/*
 * Describes one spectral region of an EmpiricalCurve. It carries a range, a region class, a
 * numerator flag, a sample rate, a factor, and sgolay parameters and coefficients. Rows are unique
 * per curve and name, and are deleted by cascade with their curve. The parent is attached through
 * setParentCollection.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.io.ExcludeFromExport;

import org.apache.commons.lang3.Range;

@DatabaseTable(tableName = EmpiricalCurveRegion.TABLE_NAME)
public class EmpiricalCurveRegion extends TableHasCollection
{
    static final String TABLE_NAME = "EmpiricalCurveRegion";
    static final String ID_COLUMN = "id";

    static final String CURVE_COLUMN = "curve_id";

    /**
     * curve and name form the unique combination, so names must differ within one curve.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnDefinition = "INTEGER REFERENCES EmpiricalCurve(id) ON DELETE CASCADE", uniqueCombo = true)
    private transient EmpiricalCurve curve;

    @DatabaseField(generatedId = true)
    private transient int id;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String name;

    @DatabaseField
    private boolean disabled;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Range<Double> range;

    /**
     * Stored as the enum ordinal, so each region class is identified in the database by its
     * position in EmpiricalCurveRegionClass.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private EmpiricalCurveRegionClass regionClass;

    /**
     * This flag decides whether EmpiricalCurve puts the region in its numerator or its denominator
     * list.
     */
    @DatabaseField
    private boolean numerator;
    
    
    @DatabaseField
    private double sampleRate;

    /**
     * New regions start with factor 1.0 and with baseline subtraction on.
     */
    @DatabaseField
    private double factor = 1.0;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] sgolayParams;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @ExcludeFromExport
    private double[] sgolayCoefficients;

    @DatabaseField
    private boolean baselineSubtraction = true;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public Range<Double> getRange()
    {
        return range;
    }

    public void setRange(Range<Double> range)
    {
        this.range = range;
    }

    public EmpiricalCurveRegionClass getRegionClass()
    {
        return regionClass;
    }

    public void setRegionClass(EmpiricalCurveRegionClass regionClass)
    {
        this.regionClass = regionClass;
    }

    public boolean isNumerator()
    {
        return numerator;
    }

    public void setNumerator(boolean numerator)
    {
        this.numerator = numerator;
    }

    @Override
    public void setParentCollection(Object parent)
    {
        // Parents of any other type are ignored and the curve stays unchanged.
        if(parent instanceof EmpiricalCurve)
        {
            curve = (EmpiricalCurve)parent;
        }
    }

    public int[] getSgolayParams()
    {
        return sgolayParams;
    }

    public double[] getSgolayCoefficients()
    {
        return sgolayCoefficients;
    }

    public void setSgolayParams(int[] sgolayParams)
    {
        this.sgolayParams = sgolayParams;
    }

    public void setSgolayCoefficients(double[] sgolayCoefficients)
    {
        this.sgolayCoefficients = sgolayCoefficients;
    }

    public double getFactor()
    {
        return factor;
    }

    public double getSampleRate()
    {
        return sampleRate;
    }

    public void setFactor(double factor)
    {
        this.factor = factor;
    }

    public void setSampleRate(double sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public boolean isBaselineSubtraction()
    {
        return baselineSubtraction;
    }

    public EmpiricalCurve getCurve()
    {
        return curve;
    }

    public void setBaselineSubtraction(boolean baselineSubtraction)
    {
        this.baselineSubtraction = baselineSubtraction;
    }

    public enum EmpiricalCurveRegionClass
    {
        // do not change order
        SGOLAY_INTENSITY,
        SGOLAY_BASELINE,
        SIMPLE_INTENSITY_VALUE,
        ONE_INTENSITY_VALUE,
        DECONVOLUTION_INTENSITY_VALUE,
        INTEGRATION_REGION,
        /**
         * Stored rows hold ordinals, so removing any UNUSED_ constant would shift
         * LOCAL_POWER_INTENSITY_VALUE from 10 and every constant after it.
         */
        UNUSED_PREPROCESSING_INTENSITY_VALUE,
        UNUSED_RAYLEIGH_INTENSITY_VALUE,
        UNUSED_FP_INTENSITY_VALUE,
        UNUSED_COMPTON_INTENSITY_VALUE,
        LOCAL_POWER_INTENSITY_VALUE,
        ABS_INTEGRATION_REGION,
        /**
         * Because the V2 variants come last, with ordinals 12 and 13, they leave every earlier
         * stored value unchanged.
         */
        SIMPLE_INTENSITY_VALUE_V2,
        INTEGRATION_REGION_V2,
    }
}
