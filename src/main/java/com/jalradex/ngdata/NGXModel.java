/*
 * Persists one calibration model owned by a ModeConfiguration, unique by that owner together with
 * its application type ordinal and name. Unit, dimension and several int arrays sit in plain
 * columns, the arrays stored as serialized blobs. Standards, element beam priorities, empirical
 * curves and inverse matrix setups come from eagerly loaded child tables. Each child collection
 * pairs a raw field with a transient cache that StorageUtils.getModifiableCollection fills lazily.
 * Setters and add methods clear one cache, and refresh clears all four.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ApplicationType;
import com.jalradex.io.ExcludeFromExport;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName=NGXModel.TABLE_NAME)
public class NGXModel implements ICalibrationModel {
    static final String TABLE_NAME = "Model";
    
    static final String ID_COLUMN = "id";
    
    static final String TYPE_COLUMN = "type";
    
    static final String NAME_COLUMN = "name";
    
    static final String MODECFG_ID_COLUMN = "modeConfiguration_id";
    
    /**
     * Deleting the owning ModeConfiguration row cascades to its models in the database, and
     * canBeNull=false means a model cannot be saved without an owner.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh=true, uniqueCombo = true, canBeNull = false, columnDefinition="INTEGER REFERENCES "
            + ModeConfiguration.TABLE_NAME + "(id) ON DELETE CASCADE")
    private transient ModeConfiguration modeConfiguration;
    
    @DatabaseField(generatedId = true)
    private transient int id;
    
    /**
     * Stored as the ApplicationType ordinal; this is the column NGCalDataDBUpgradeUtils rewrites
     * when remapping application types.
     */
    @DatabaseField(uniqueCombo = true)
    @ExcludeFromExport
    private int type;
    
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String name;
    
    @DatabaseField
    private String unit;
    
    @DatabaseField
    private String dimension;
    
    /**
     * Standards load ordered by name rather than by id.
     */
    @ForeignCollectionField(eager=true, orderColumnName="name")
    private Collection<NGXStandard> standards;
    
    /**
     * DataType.SERIALIZABLE stores each array as a serialized Java object blob, so the whole array
     * is written as one value and its contents cannot be queried in SQL.
     */
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private int[] resultIds;
    
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private int[] fpElements;
    
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private int[][] xcalOffsetElements;
    
    @ForeignCollectionField(eager=true, orderColumnName=ID_COLUMN)
    private Collection<ElementBeamPriority> elementBeamPriorities;
    
    @ForeignCollectionField(eager=true, orderColumnName=ID_COLUMN)
    private Collection<EmpiricalCurve> empiricalCurves;
    
    @ForeignCollectionField(eager=true, orderColumnName=ID_COLUMN)
    private Collection<InverseMatrixSetup> inverseMatrixSetups;
    
    /**
     * Cache for getStandards; null means it must be rebuilt from standards.
     */
    private transient Collection<NGXStandard> mStandards;
    
    private transient Collection<ElementBeamPriority> mElementBeamPriorities;
    
    private transient Collection<EmpiricalCurve> mEmpiricalCurves;
    
    private transient Collection<InverseMatrixSetup> mInverseMatrixSetups;


    
    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#getId()
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public void setType(ApplicationType type) {
        // A null type throws NullPointerException here.
        this.type = type.ordinal();
    }

    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#getType()
     */
    @Override
    public ApplicationType getType() {
        // Reordering ApplicationType constants would change what stored ordinals mean, and an
        // ordinal outside the constant range throws ArrayIndexOutOfBoundsException.
        return ApplicationType.values()[type];
    }

    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#getStandards()
     */
    @Override
    public Collection<? extends IStandard> getStandards() {

        if (mStandards == null) {
            mStandards = StorageUtils.getModifiableCollection(standards);
        }
        return mStandards;
    }
    
    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#setStandards(java.util.Collection)
     */
    @Override
    public void setStandards(Collection<? extends IStandard> standardCollection) {
        // The unchecked cast only holds if every element is an NGXStandard; otherwise a
        // ClassCastException surfaces later, when an element is read as one.
        @SuppressWarnings("unchecked")
        Collection<NGXStandard> stdcol = (Collection<NGXStandard>) standardCollection;
        
        this.standards = stdcol;
        mStandards = null;
        
    }

    /**
     * @return the fpElements
     */
    public int[] getFpElements() {
        // Returns the stored array itself, so changes a caller makes to it alter this model's
        // state; the same holds for resultIds and xcalOffsetElements.
        return fpElements;
    }

    /**
     * @return the resultIds
     */
    public int[] getResultIds() {
        return resultIds;
    }

    /**
     * @return the xcalOffsetElements
     */
    public int[][] getXcalOffsetElements() {
        return xcalOffsetElements;
    }

    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#getDimension()
     */
    @Override
    public String getDimension() {
        return dimension;
    }

    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#getUnit()
     */
    @Override
    public String getUnit() {
        return unit;
    }

    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#setDimension(java.lang.String)
     */
    @Override
    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    /**
     * @param fpElements the fpElements to set
     */
    public void setFpElements(int[] fpElements) {
        this.fpElements = fpElements;
    }

    /**
     * @param resultIds the resultIds to set
     */
    public void setResultIds(int[] resultIds) {
        this.resultIds = resultIds;
    }

    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#setUnit(java.lang.String)
     */
    @Override
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * @param xcalOffsetElements the xcalOffsetElements to set
     */
    public void setXcalOffsetElements(int[][] xcalOffsetElements) {
        this.xcalOffsetElements = xcalOffsetElements;

    }

    public void addElementBeamPriority(ElementBeamPriority ebp) {
        
        // A null priority is ignored, the raw collection is created on first add, and the cache is
        // cleared so the next get includes the new entry.
        if(ebp != null) {  
            if(elementBeamPriorities == null) {
                elementBeamPriorities = new ArrayList<ElementBeamPriority>();
            }
            mElementBeamPriorities = null;
            elementBeamPriorities.add(ebp);
        }        
    }

    public Collection<ElementBeamPriority> getElementBeamPriorities() {
        if(mElementBeamPriorities == null) {
            mElementBeamPriorities = StorageUtils.getModifiableCollection(elementBeamPriorities);
        }
        return mElementBeamPriorities;
    }

    public void setElementBeamPriorities(Collection<ElementBeamPriority> elementBeamPriorities) {
        this.elementBeamPriorities = elementBeamPriorities;
        mElementBeamPriorities = null;
        
    }

    public Collection<EmpiricalCurve> getEmpiricalCurves() {
        if(mEmpiricalCurves == null) {
            mEmpiricalCurves = StorageUtils.getModifiableCollection(empiricalCurves);
        }
        return mEmpiricalCurves;
    }

    public void setEmpiricalCurves(Collection<EmpiricalCurve> empiricalCurves) {
        this.empiricalCurves = empiricalCurves;
        mEmpiricalCurves = null;
    }

    public void addEmpiricalCurve(EmpiricalCurve curve) {
        // Follows the same pattern as addElementBeamPriority: null is ignored, the collection is
        // created lazily and the cache is cleared.
        if(curve != null) {
            if(empiricalCurves == null) {
                empiricalCurves = new ArrayList<EmpiricalCurve>();
            }
            mEmpiricalCurves = null;
            empiricalCurves.add(curve);
        }
    }

 

    public Collection<InverseMatrixSetup> getInverseMatrixSetups() {
        if(mInverseMatrixSetups == null) {
            mInverseMatrixSetups = StorageUtils.getModifiableCollection(inverseMatrixSetups);
        }
        return mInverseMatrixSetups;
    }

    public void setInverseMatrixSetups(
            Collection<InverseMatrixSetup> inverseMatrixSetups) {
        this.inverseMatrixSetups = inverseMatrixSetups;
        mInverseMatrixSetups = null;
    }

    public void addInverseMatrixSetup(InverseMatrixSetup curve) {
        // Applies the same null check, lazy creation and cache reset to inverse matrix setups.
        if(curve != null) {
            if(inverseMatrixSetups == null) {
                inverseMatrixSetups = new ArrayList<InverseMatrixSetup>();
            }
            mInverseMatrixSetups = null;
            inverseMatrixSetups.add(curve);
        }
    }
    
    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.ICalibrationModel#getModeConfiguration()
     */
    @Override
    public ModeConfiguration getModeConfiguration() {
        return modeConfiguration;
    }
    
    public void setModeConfiguration(ModeConfiguration modeConfiguration) {
        this.modeConfiguration = modeConfiguration;
    }

    /**
     * Clears all four caches so the next getter call rebuilds each from its raw field, which is
     * needed whenever those fields change without going through a setter.
     */
    void refresh() {
        mStandards = null;
        mElementBeamPriorities = null;
        mEmpiricalCurves = null;
        mInverseMatrixSetups = null;
    }

}
