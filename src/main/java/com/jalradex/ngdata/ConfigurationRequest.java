/*
 * Maps each stored request row onto the annotated fields, which ORMLite reads and writes directly;
 * the getters expose them through IConfigurationRequest, and userName is the only field with a
 * setter, so every other value comes from the stored row.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ngdata.model.IConfigurationRequest;

/**
 * ORMLite table of configuration requests. userName is stored encrypted when the storage holds a
 * key.
 */
@DatabaseTable(tableName = ConfigurationRequest.TABLE_NAME)
public class ConfigurationRequest implements IConfigurationRequest {
    static final String TABLE_NAME = "ConfigurationRequest";

    /**
     * The database assigns this on insert; it stays 0 on an object not yet stored.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private String configurationName;
    @DatabaseField
    private String fileName;
    @DatabaseField
    private String fileId;
    @DatabaseField
    private int size;
    @DatabaseField
    private String hash;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String errorCode;

    public ConfigurationRequest() { // Needed for Ormlite
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getConfigurationName() {
        return configurationName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFileId() {
        return fileId;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }
}
