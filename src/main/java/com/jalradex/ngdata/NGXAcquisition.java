/*
 * Persists one acquisition row with its sample id, test info, display name, timestamp, enabled
 * flag and eagerly loaded spectra. The spectra getter passes the raw ORMLite collection through
 * StorageUtils once and caches the result until setSpectra replaces it. Equality and hashing rest
 * on the generated id alone.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = NGXAcquisition.TABLE_NAME)
public class NGXAcquisition {
    
    static final String TABLE_NAME = "Acquisition";
    
    static final String TIME_COLUMN = "time";
    
    static final String ID_COLUMN = "id";
    
    static final String SAMPLE_ID_COLUMN = "sampleId";
    
    @DatabaseField(generatedId = true)
    private int id;
    
    @DatabaseField
    private String sampleId;
    
    @DatabaseField
    private String testInfo;
    
    @DatabaseField
    private String displayName;
    
    /**
     * Written by setDate and read by getTime; the column is named time despite the setter's name.
     */
    @DatabaseField
    private long time;
    
    /**
     * New instances start enabled; rows read back carry the stored value.
     */
    @DatabaseField
    private boolean enabled = true;
    
    /**
     * maxEagerLevel=2 lets the eager load expand nested foreign collections two levels deep, and
     * spectra come back ordered by their id.
     */
    @ForeignCollectionField(eager=true, maxEagerLevel=2, orderColumnName=ID_COLUMN)
    private Collection<Spectrum> spectra;
    
    private Collection<Spectrum> mSpectra;

    /**
     * @param id the id to set
     */
    void setId(int id) {
        this.id = id;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTestInfo() {
        return testInfo;
    }

    public void setTestInfo(String testInfo) {
        this.testInfo = testInfo;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public String getSampleId() {
        return sampleId;
    }

    /**
     * @return the time
     */
    public long getTime() {
        return time;
    }

    /**
     * @param date the time to set
     */
    public void setDate(long date) {
        this.time = date;
    }

    /**
     * @return the spectra
     */
    public Collection<Spectrum> getSpectra() {
        // Cached after the first call; only setSpectra clears it.
        if (mSpectra == null) {
            mSpectra = StorageUtils.getModifiableCollection(spectra);
        }
        return mSpectra;
    }

    public void setSpectra(Collection<Spectrum> spectra) {
        this.spectra = spectra;
        mSpectra = null;
    }
    

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public boolean equals(Object other) {
        
        if(other instanceof NGXAcquisition) {
            NGXAcquisition that = (NGXAcquisition)other;
            // Only the id is compared, so two unsaved instances, both with id 0, compare equal and
            // share a hash code.
            return (this.id == that.id);            
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return id;
    }

}
