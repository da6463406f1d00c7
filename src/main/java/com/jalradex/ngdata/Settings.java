/*
 * ORMLite-mapped row holding a serial number and a string map of acquisition settings, kept in a
 * single serialized column.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

@DatabaseTable(tableName = Settings.TABLE_NAME)
public class Settings {
    static final String TABLE_NAME = "Settings";
    
    /**
     * Assigned by the database on insert; transient keeps it out of Java serialization.
     */
    @DatabaseField(generatedId = true)
    private transient int id;

    @DatabaseField
    private String serialNumber;
    
    /**
     * Stored as one SERIALIZABLE column, so the whole map is written and read as a unit.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    HashMap<String,String> acquisitionConfigs;


    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber){
        this.serialNumber = serialNumber;
    }

    public HashMap<String,String> getAcquisitionConfigs() {
        return acquisitionConfigs;
    }
    /**
     * Creates the map on the first put; until then getAcquisitionConfigs can return null unless a
     * map was loaded.
     */
    public void setAcquisitionConfig(String key,String value){
        if(acquisitionConfigs == null)
            acquisitionConfigs = new HashMap<>();
        acquisitionConfigs.put(key,value);
    }

    public int getId(){
        return id;
    }
}
