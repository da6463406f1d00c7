/*
 * Maps one mode configuration row, unique by its name and stored application type ordinal, to its
 * eagerly loaded child models and beam settings. Each child collection has a raw ORMLite-backed
 * field and a transient list cache. The getters build the cache lazily as a copied ArrayList, and
 * every setter or add method clears it so the next get rebuilds from the raw field. getModelByName
 * searches the raw collection, not the cache.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = ModeConfiguration.TABLE_NAME)
public class ModeConfiguration implements IModeConfiguration {
    
    static final String TABLE_NAME = "ModeConfiguration";
    
    static final String TYPE_COLUMN = "type";
    
    static final String NAME_COLUMN = "name";
    
    static final String ID_COLUMN = "id";
    
    @DatabaseField(generatedId = true)
    private transient int id;
    
    /**
     * Together with type this forms a unique combination, so two rows may share a name only if
     * their types differ.
     */
    @DatabaseField(uniqueCombo=true, canBeNull = false)
    private String name;
    
    @DatabaseField(uniqueCombo=true, canBeNull = false)
    private int type;
    
    @ForeignCollectionField(eager=true, orderColumnName=ID_COLUMN)
    private Collection<NGXModel> models;
    
    /**
     * Copy of models built by getModels; null means stale, and the copy is rebuilt on the next
     * read.
     */
    private transient List<NGXModel> mModels;
   
    @ForeignCollectionField(eager=true, orderColumnName=ID_COLUMN)
    private Collection<BeamSettings> beamSettings;
    
    private transient List<BeamSettings> mBeamSettings;
    
    /* (non-Javadoc)
     * @see com.jalradex.ngdata.model.IModeConfiguration#getName()
     */
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public void setType(ApplicationType type) {
        this.type = type.ordinal();
    }
    
    @Override
    public ApplicationType getType() {
        // The column holds the enum ordinal, so reordering ApplicationType constants changes the
        // meaning of stored rows, and a stored value outside the constant range throws
        // ArrayIndexOutOfBoundsException.
        return ApplicationType.values()[type];
    }
    
    public void setBeamSettings(List<BeamSettings> beamSettings) {
        this.beamSettings = beamSettings;
        this.mBeamSettings = null;
    }
    
    public void addBeamSettings(BeamSettings beam) {
        if(this.beamSettings == null) {
            this.beamSettings = new ArrayList<BeamSettings>();
        }
        this.mBeamSettings = null;
        this.beamSettings.add(beam);
    }
    
    public List<BeamSettings> getBeamSettings() {
        // Returns null while no beam settings were ever set or added; otherwise the copy is cached
        // until the next set or add.
        if (mBeamSettings == null && beamSettings != null) {
            mBeamSettings = new ArrayList<BeamSettings>(StorageUtils.getModifiableCollection(beamSettings));
        }
        return mBeamSettings;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void setModels(Collection<? extends ICalibrationModel> models) {
        this.models = (Collection<NGXModel>)models;
        mModels = null;
    }
    
    @Override
    public List<NGXModel> getModels() {
        if (mModels == null) {
            // The returned list is a copy, so items added to it reach neither the persisted
            // collection nor getModelByName; addModel changes the real collection.
            mModels = new ArrayList<NGXModel>(StorageUtils.getModifiableCollection(models));
        }
        return mModels;
    }
    
    public NGXModel getModelByName(String name) {
        
        NGXModel result = null;
        
        if (name != null && models != null) {
            
            // Linear scan returning the first model whose name equals the argument; a null name, a
            // null collection or no match all give null.
            for (NGXModel model: models) {
                
                if(name.equals(model.getName())) {
                    result = model;
                    break;
                }
            }
        }
        
        return result;
    }
    

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    public void addModel(NGXModel model) {
        // Null models are ignored, and the cache is cleared after the add so getModels sees the
        // new entry.
        if(model != null) {
            if(models  == null) {
                models = new ArrayList<NGXModel>();
            }
            models.add(model);
            mModels = null;
        }
    }

}
