/*
 * Persists a standard as one row of the Standard table, owned by either an NGXModel or a
 * DerivativeCalModel, with its per-element assays loaded eagerly as a child collection. Reads of
 * the assays go through getAssays. getAssays wraps the stored collection with
 * StorageUtils.getModifiableCollection and caches that wrapper in mAssay. The methods that replace
 * or edit the collection reset mAssay to null, so the next read wraps it again. The application
 * type is stored as an enum ordinal. Selected drift correction, required shots, calibration
 * locations and user DC standard have fixed answers or no-op setters here.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ApplicationType;
import com.jalradex.io.ExcludeFromExport;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;

import java.util.Collection;
import java.util.Iterator;

@DatabaseTable(tableName = "Standard")
public class NGXStandard extends TableHasCollection implements IStandard {

    static final String TABLE_NAME = "Standard";

    static final String ID_COLUMN = "id";
    static final String TYPE_COLUMN = "type";
    static final String NGX_MODEL_ID_COLUMN = "model_id";
    static final String DERIVATIVE_CAL_MODEL_ID_COLUMN = "derivativeCalModel_id";
    static final String NAME_COLUMN = "name";

    @DatabaseField(generatedId = true)
    private transient int id;

    /**
     * Each owner column has a cascading foreign key, so deleting the owning model row deletes this
     * standard. The owner columns, type and name form one unique combination, so a name may repeat
     * only under a different owner or type.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Model(id) ON DELETE CASCADE")
    private transient NGXModel model;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES DerivativeCalModel(id) ON DELETE CASCADE")
    private transient DerivativeCalModel derivativeCalModel;

    /**
     * Holds ApplicationType.ordinal(), so reordering the enum constants would change the meaning
     * of stored rows.
     */
    @DatabaseField(index = true, uniqueCombo = true)
    @ExcludeFromExport
    private int type;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String name;

    @DatabaseField
    @ExcludeFromExport
    private String base;

    /**
     * Ordering by id returns assays in the order their rows were inserted.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "id")
    private Collection<NGXAssay> assays;

    @DatabaseField
    private String beamTimes;

    @DatabaseField
    private transient String unit;

    @DatabaseField(index = true)
    @ExcludeFromExport
    private boolean isTypeCalibrationStandard;

    @DatabaseField(index = true)
    @ExcludeFromExport
    private boolean isDriftCorrectionStandard;

    @DatabaseField
    @ExcludeFromExport
    private boolean isFactoryStandard;

    /**
     * Cached modifiable view of assays, built on demand by getAssays and discarded whenever the
     * collection changes.
     */
    private transient Collection<NGXAssay> mAssay;

    public NGXStandard() {
    }

    /**
     * Copies the scalar fields and the assays but not the id or the owner, so the copy is
     * unattached until setParentCollection is called. Assays pass through addAssay, so two source
     * assays with the same atomic number become one, holding the later values.
     */
    public NGXStandard(IStandard copy) {
        this.setName(copy.getName());
        this.setType(copy.getType());
        this.setUnit(copy.getUnit());
        this.setBeamTimes(copy.getBeamTimes());
        this.setFactoryStandard(copy.isFactoryStandard());
        this.setDriftCorrectionStandard(copy.isDriftCorrectionStandard());
        this.setTypeCalibrationStandard(copy.isTypeCalibrationStandard());

        for (IAssay assay : copy.getAssays()) {
            this.addAssay(assay.getAtomicNumber(), assay.getPercent(), assay.getUncertainty());
        }
    }

    @Override
    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    @Override
    public ApplicationType getType() {
        // A stored ordinal outside the range of ApplicationType.values() makes this throw
        // ArrayIndexOutOfBoundsException.
        return ApplicationType.values()[type];
    }

    @Override
    public void setType(ApplicationType type) {
        this.type = type.ordinal();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBase() {
        return base;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Collection<? extends IAssay> getAssays() {
        if (mAssay == null)
            mAssay = StorageUtils.getModifiableCollection(assays);
        return mAssay;
    }

    @Override
    public void setAssays(Collection<? extends IAssay> assays) {
        // Replaces the collection as given and drops the cached wrapper, so the next getAssays
        // wraps the new collection.
        this.assays = (Collection<NGXAssay>) assays;
        mAssay = null;
    }

    @Override
    public void addAssay(int atomicNumber, double percent, double uncertainty) {
        // Works on the wrapped collection and stores it back in assays. If several assays match,
        // the last one matched is updated. Example: on a standard holding element 26, addAssay(26,
        // 1.5, 0.1) overwrites that assay's percent and uncertainty instead of adding a second
        // one.
        assays = (Collection<NGXAssay>) getAssays();
        NGXAssay zAssay = null;

        for (NGXAssay t : assays) {
            if (t.getAtomicNumber() == atomicNumber)
                zAssay = t;
        }
        if (zAssay == null) {
            zAssay = new NGXAssay();
            zAssay.setAtomicNumber(atomicNumber);
            assays.add(zAssay);
        }
        zAssay.setPercent(percent);
        zAssay.setUncertainty(uncertainty);

        mAssay = null;
    }

    @Override
    public void removeAssay(int atomicNumber) {
        // With no collection loaded there is nothing to remove, and the cache is left as is.
        if (assays != null) {
            assays.removeIf(a -> a.getAtomicNumber() == atomicNumber);
            mAssay = null;
        }
    }

    @Override
    public void clearAssays() {
        if (assays != null) {
            assays.clear();
            mAssay = null;
        }
    }

    @Override
    public ICalibrationModel getModel() {
        // When both owners are set, the NGXModel takes precedence.
        return model != null ? model : derivativeCalModel;
    }

    @Override
    public void setParentCollection(final Object model) {
        // Objects that are neither owner type are ignored and leave both owner fields unchanged.
        if (model instanceof NGXModel)
            this.model = (NGXModel) model;
        else if (model instanceof DerivativeCalModel)
            this.derivativeCalModel = (DerivativeCalModel) model;
    }

    @Override
    protected Collection<NGXAssay> getChildCollection() {
        return assays;
    }

    @Override
    public String getBeamTimes() {
        return beamTimes;
    }

    @Override
    public void setBeamTimes(final String beamTimes) {
        this.beamTimes = beamTimes;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public void setUnit(final String unit) {
        this.unit = unit;
    }

    @Override
    public IAssay getAssayFor(final int element) {
        IAssay retval = null;
        if (assays != null) {
            for (IAssay assayValue : assays) {
                if (assayValue.getAtomicNumber() == element) {
                    retval = assayValue;
                    break;
                }
            }
        }
        return retval;
    }

    @Override
    public boolean isTypeCalibrationStandard() {
        return isTypeCalibrationStandard;
    }

    @Override
    public void setTypeCalibrationStandard(final boolean typeCalibrationStandard) {
        isTypeCalibrationStandard = typeCalibrationStandard;
    }

    @Override
    public boolean isDriftCorrectionStandard() {
        return isDriftCorrectionStandard;
    }

    @Override
    public void setDriftCorrectionStandard(final boolean driftCorrectionStandard) {
        isDriftCorrectionStandard = driftCorrectionStandard;
    }

    @Override
    public boolean isSelectedDriftCorrectionStandard() {
        return false;
    }

    @Override
    public void setSelectedDriftCorrectionStandard(final boolean isSelected) {
    }

    @Override
    public boolean isFactoryStandard() {
        return isFactoryStandard;
    }

    @Override
    public void setFactoryStandard(final boolean factoryStandard) {
        isFactoryStandard = factoryStandard;
    }

    @Override
    public void setNumRequiredShots(final int numRequiredShots) {
        // Not implemented.
    }

    @Override
    public int getNumRequiredShots() {
        return 1;
    }

    @Override
    public void setCalibrationLocationsForImportExport(final Collection<String> tags) {
        //Not supported
    }

    @Override
    public Collection<String> getCalibrationLocationsForImportExport() {
        //Not supported
        return null;
    }

    @Override
    public boolean isUserDcStandard() {
        return false;
    }

    @Override
    public void setUserDcStandard(final boolean isUserDcStandard) {
    }

    @Override
    public boolean equals(final Object obj) {
        // Two standards are equal when their ids match and their names match ignoring case, or
        // both names are null. hashCode uses only id, so equal objects always share a hash.
        return obj instanceof NGXStandard && ((NGXStandard) obj).id == id && (((NGXStandard) obj).name == null ? name == null : ((NGXStandard) obj).name.equalsIgnoreCase(name));
    }

    @Override
    public int hashCode() {
        return id;
    }
}
