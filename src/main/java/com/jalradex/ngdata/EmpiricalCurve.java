/*
 * Stores one empirical calibration curve under an NGXModel, identified by model, beam index,
 * element and name. It holds fit settings, coefficients and an IR range. Its regions are one
 * persisted collection split into numerator and denominator views by each region's flag. Excluded
 * standards are persisted as ids. Callers can set numerator, denominator and excluded standards in
 * memory. setParentCollection then merges the regions into the persisted collection through
 * sortRegions, converts the standards to ids, and clears the caches so later reads derive
 * everything from the stored fields.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ngdata.model.IStandard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Range;

@DatabaseTable(tableName = EmpiricalCurve.TABLE_NAME)
public class EmpiricalCurve extends TableHasCollection
{
    static final String TABLE_NAME = "EmpiricalCurve";
    static final String ID_COLUMN = "id";
    static final String MODEL_ID_COLUMN = "model_id";
    static final String FITTING_COLUMN = "fitting";

    /**
     * Model, beamIndex, atomicElement and name together must be unique within the table.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "INTEGER REFERENCES Model(id) ON DELETE CASCADE", uniqueCombo = true)
    private transient NGXModel model;

    @DatabaseField(generatedId = true)
    private transient int id;

    @DatabaseField(uniqueCombo = true)
    private int beamIndex;

    /**
     * Defaults apply only to new objects; loading a row overwrites them, for example degree 1 and
     * calRangeFactor 0.3.
     */
    @DatabaseField
    private int degree = 1;

    @DatabaseField
    private boolean autoIrRange;

    @DatabaseField
    private boolean forceZero;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Range<Double> irRange;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double[] coefficients;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private int atomicElement;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String name;

    @DatabaseField
    private double calRangeFactor = .3;

    @ForeignCollectionField(eager = true)
    private Collection<EmpiricalCurveRegion> regions;

    /**
     * Persisted ids of the excluded standards. getStandardsToExclude resolves them against the
     * model.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private transient int[] standardsToExclude;

    /**
     * ENUM_INTEGER stores the constant's ordinal, not mID, so the order of ModelFitting constants
     * defines the stored values.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER, columnName = FITTING_COLUMN)
    private ModelFitting fitting;

    /**
     * Caches that are either set by callers or derived on demand. Null means rebuild from regions
     * or from the stored ids.
     */
    private transient Collection<EmpiricalCurveRegion> mNumerator;
    private transient Collection<EmpiricalCurveRegion> mDenominator;
    private transient Collection<NGXStandard> mExcludedStandards;
    private Collection<String> mExcludedStandardNames;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public void setAtomicElement(int atomicElement)
    {
        this.atomicElement = atomicElement;
    }

    public int getAtomicElement()
    {
        return atomicElement;
    }

    public void setStandardsToExclude(Collection<NGXStandard> standardsToExclude)
    {
        mExcludedStandards = standardsToExclude;
        mExcludedStandardNames = null;
        // A null argument leaves both caches null, so the next read rebuilds them from the stored
        // ids.
        if(standardsToExclude != null)
        {
            mExcludedStandardNames = new ArrayList<String>();
            for(NGXStandard excludedStd : standardsToExclude)
            {
                mExcludedStandardNames.add(excludedStd.getName());
            }
        }
    }

    public void setNumerator(Collection<EmpiricalCurveRegion> numerator)
    {
        mNumerator = numerator;
    }

    public void setDenominator(Collection<EmpiricalCurveRegion> denominator)
    {
        mDenominator = denominator;
    }

    /**
     * Builds a new list of the regions whose numerator flag equals the argument, keeping the
     * collection's order. Returns null when there are no regions.
     */
    private Collection<EmpiricalCurveRegion> getRegion(boolean isNumerator)
    {
        if(regions == null)
        {
            return null;
        }

        List<EmpiricalCurveRegion> regionsList = new ArrayList<EmpiricalCurveRegion>();
        for(EmpiricalCurveRegion region : regions)
        {
            if(region.isNumerator() == isNumerator)
            {
                regionsList.add(region);
            }
        }

        return regionsList;
    }

    
    @Override
    public void setParentCollection(Object parent)
    {
        if(parent instanceof NGXModel)
        {
            model = (NGXModel)parent;
            // Merging has to happen before the caches are cleared, because sortRegions takes the
            // caller's numerator and denominator from these caches.
            sortRegions();
            mNumerator = null;
            mDenominator = null;

            if(mExcludedStandards != null)
            {
                int i = 0;
                // The ids follow the iteration order of the list. The list cache is then dropped
                // so that the next read resolves fresh objects from the model.
                standardsToExclude = new int[mExcludedStandards.size()];
                for(NGXStandard excludedStd : mExcludedStandards)
                {
                    standardsToExclude[i++] = excludedStd.getId();
                }
                mExcludedStandards = null;
            }
        }
    }
    public Collection<EmpiricalCurveRegion> getNumerator()
    {
        if(mNumerator == null)
        {
            mNumerator = getRegion(true);

        }
        return mNumerator;
    }

    public Collection<EmpiricalCurveRegion> getDenominator()
    {
        if(mDenominator == null)
        {
            mDenominator = getRegion(false);
        }
        return mDenominator;
    }

    public Collection<NGXStandard> getStandardsToExclude()
    {
        // Both caches are rebuilt together whenever either one is missing, which keeps the names
        // aligned with the standards.
        if(mExcludedStandards == null || mExcludedStandardNames == null)
        {
            mExcludedStandards = new ArrayList<NGXStandard>();
            mExcludedStandardNames = new ArrayList<String>();
            if(standardsToExclude != null)
            {
                // Requires a parent model when ids are stored. Output order follows the model's
                // standards. Example: ids {9, 2} with standards 2, 5, 9 gives [standard 2,
                // standard 9].
                for(IStandard standard : model.getStandards())
                {
                    if(ArrayUtils.contains(standardsToExclude, standard.getId()))
                    {
                        mExcludedStandards.add((NGXStandard) standard);
                        mExcludedStandardNames.add(standard.getName());
                    }
                }
            }
        }
        return mExcludedStandards;
    }


    @Override
    protected Collection<EmpiricalCurveRegion> getChildCollection()
    {
        return regions;
    }

    public int getDegree()
    {
        return degree;
    }

    public void setDegree(int degree)
    {
        this.degree = degree;
    }

    public boolean isAutoIrRange()
    {
        return autoIrRange;
    }

    public boolean isForceZero()
    {
        return forceZero;
    }

    public void setAutoIrRange(boolean autoIrRange)
    {
        this.autoIrRange = autoIrRange;
    }

    public void setForceZero(boolean forceZero)
    {
        this.forceZero = forceZero;
    }

    public Range<Double> getIrRange()
    {
        return irRange;
    }

    public void setIrRange(Range<Double> irRange)
    {
        this.irRange = irRange;
    }

    public double[] getCoefficients()
    {
        return coefficients;
    }

    public void setCoefficients(double[] coefficients)
    {
        this.coefficients = coefficients;
    }

    public int getBeamIndex()
    {
        return beamIndex;
    }

    public void setBeamIndex(int beamIndex)
    {
        this.beamIndex = beamIndex;
    }

    public double getCalRangeFactor()
    {
        return calRangeFactor;
    }

    public void setCalRangeFactor(double calRangeFactor)
    {
        this.calRangeFactor = calRangeFactor;
    }

    public void setFitting(ModelFitting fitting)
    {
        this.fitting = fitting;
    }

    public ModelFitting getFitting()
    {
        return fitting;
    }

    public Collection<String> getExcludedStandardNames()
    {
        if(mExcludedStandardNames == null)
        {
            getStandardsToExclude();
        }
        return mExcludedStandardNames;
    }

    public void sortRegions()
    {
        // The result is null only when no cache and no regions exist. Otherwise numerator regions
        // come first, then denominator regions. A cached list replaces the regions of its kind:
        // with mNumerator [a], no denominator cache, and regions [n0 numerator, d1 denominator],
        // the result is [a, d1].
        Collection<EmpiricalCurveRegion> regionsCollection = (mNumerator == null && mDenominator == null && regions == null) ? null : new ArrayList<EmpiricalCurveRegion>();
        if(regionsCollection != null)
        {
            if(mNumerator != null)
            {
                regionsCollection.addAll(mNumerator);
            }
            else if(regions != null)
            {
                regionsCollection.addAll(getRegion(true));
            }


            if(mDenominator != null)
            {
                regionsCollection.addAll(mDenominator);
            }
            else if(regions != null)
            {
                regionsCollection.addAll(getRegion(false));
            }
            regions = regionsCollection;
        }
    }

    /**
     * Persistence uses the ordinal, which equals mID for both constants: POLYNOMIAL is 0 and
     * LOGARITHM is 1.
     */
    public enum ModelFitting
    {
        POLYNOMIAL (0, "Polynomial"),
        LOGARITHM (1, "Logarithm"),
        ;

        public final int mID;
        public final String mName;

        private ModelFitting(int id, String name)
        {
            mID = id;
            mName = name;
        }
    }
}
