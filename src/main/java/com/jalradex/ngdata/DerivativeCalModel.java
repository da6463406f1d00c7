/*
 * Persists one derivative calibration model that belongs to an NGXModel through ORMLite.
 * Per-element settings such as atomic numbers, beams, slopes, offsets, beam times and enabled
 * flags are stored as serialized array columns. Standards and metadata rows are loaded eagerly as
 * foreign collections. Their getters wrap the raw collections once through
 * StorageUtils.getModifiableCollection and cache the wrapper; the setters and refresh() clear that
 * cache so the next call wraps again. Type, dimension and mode configuration are not stored here
 * but read from or written to the parent model.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IStandard;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = DerivativeCalModel.TABLE_NAME)
public class DerivativeCalModel implements ICalibrationModel
{
    /**
     * The foreign field model maps to the column model_id under ORMLite's default naming of field
     * name plus "_id", which is the value of NGX_MODEL_ID_COLUMN.
     */
    static final String TABLE_NAME = "DerivativeCalModel";
    static final String ID_COLUMN = "id";
    static final String NAME_COLUMN = "name";

    static final String NGX_MODEL_ID_COLUMN = "model_id";

    /**
     * Marked transient, so Java serialization skips the id, while the DatabaseField annotation
     * still maps it to the table.
     */
    @DatabaseField(generatedId = true)
    private transient int id;

    /**
     * Name is the only uniqueCombo field here, so it must be unique across the whole table.
     */
    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String name;

    /**
     * Deleting the Model row deletes this row through the cascade. foreignAutoRefresh loads the
     * full model whenever this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "INTEGER REFERENCES Model(id) ON DELETE CASCADE")
    private transient NGXModel model;

    @DatabaseField
    private String unit;

    /**
     * Each array is stored as one serialized value, so replacing an element needs the setter and a
     * save before it reaches the database.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] atomicNums;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] beams;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double coefficientSlopes[];

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double coefficientOffsets[];

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double beamTimes[];

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private boolean enabledBeams[];

    /**
     * Both collections are loaded together with the row and ordered by the child's id column.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "id")
    private Collection<NGXStandard> standards;

    @ForeignCollectionField(eager = true, orderColumnName = "id")
    private Collection<DerivativeCalModelMetadata> metadata;

    /**
     * Cached wrappers of the raw collections. Null means the next getter builds a new wrapper.
     */
    private transient Collection<DerivativeCalModelMetadata> mMetadata;
    
    private transient Collection<NGXStandard> mStandards;

    public void setModel(NGXModel model)
    {
        this.model = model;
    }

    public ICalibrationModel getModel()
    {
        return model;
    }

    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public ApplicationType getType()
    {
        // Returns null when no parent model has been set.
        return model != null ? model.getType() : null;
    }

    @Override
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    
    @Override
    public Collection<? extends IStandard> getStandards()
    {
        // The wrapper is built once and reused until setStandards or refresh clears mStandards.
        if(mStandards == null) mStandards = StorageUtils.getModifiableCollection(standards);
        return mStandards;
    }
    
    @Override
    public void setStandards(Collection<? extends IStandard> standards)
    {
      this.standards = (Collection<NGXStandard>)standards;   
      // Clearing the cache stops getStandards from returning a wrapper of the replaced collection.
      mStandards = null;
    }

    @Override
    public IModeConfiguration getModeConfiguration()
    {
        // Unlike getType and getDimension, this needs a parent model and does not check for null.
        return getModel().getModeConfiguration();
    }

    @Override
    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    @Override
    public String getUnit()
    {
        return unit;
    }

    @Override
    public String getDimension()
    {
        return model != null ? model.getDimension() : null;
    }

    @Override
    public void setDimension(String dimension)
    {
        // Without a parent model the dimension is dropped and nothing is stored.
        if(model != null)
        {
            model.setDimension(dimension);
        }
    }
    public double[] getCoefficientOffsets()
    {
        return coefficientOffsets;
    }

    public double[] getCoefficientSlopes()
    {
        return coefficientSlopes;
    }
    
    public int[] getAtomicNums()
    {
        return atomicNums;
    }

    public int[] getBeams()
    {
        return beams;
    }

    public void setAtomicNums(int[] atomicNums)
    {
        this.atomicNums = atomicNums;
    }

    public void setBeams(int[] beams)
    {
        this.beams = beams;
    }

    public void setCoefficientSlopes(double[] coefficientSlopes)
    {
        this.coefficientSlopes = coefficientSlopes;
    }

    public void setCoefficientOffsets(double[] coefficientOffsets)
    {
        this.coefficientOffsets = coefficientOffsets;
    }

    public void addMetadata(DerivativeCalModelMetadata metadata)
    {
        if(metadata != null)
        {
            // A fresh list replaces a null collection. The cache is cleared so that getMetadata
            // wraps this list rather than a wrapper built over null.
            if(this.metadata == null)
            {
                this.metadata = new ArrayList<DerivativeCalModelMetadata>();
                mMetadata = null;
            }
            
            this.metadata.add(metadata);
        }
    }

    public void setMetadata(Collection<DerivativeCalModelMetadata> metadata)
    {
        this.metadata = metadata;
        // Clearing the cache makes the next getMetadata wrap the new collection.
        mMetadata = null;
    }
    
    
    public Collection<DerivativeCalModelMetadata> getMetadata()
    {
        if(mMetadata == null)
        {
            mMetadata = StorageUtils.getModifiableCollection(metadata);
        }
        return mMetadata;
    }

    public boolean[] getEnabledBeams()
    {
        return enabledBeams;
    }

    public void setEnabledBeams(boolean[] enabledBeams)
    {
        this.enabledBeams = enabledBeams;
    }

    public double[] getBeamTimes()
    {
        return beamTimes;
    }
    
    public void setBeamTimes(double[] beamTimes)
    {
        this.beamTimes = beamTimes;
    }

    /**
     * Drops both cached wrappers so the getters wrap whatever collections the fields now hold.
     */
    void refresh()
    {
        mStandards = null;
        mMetadata = null;
    }
}
