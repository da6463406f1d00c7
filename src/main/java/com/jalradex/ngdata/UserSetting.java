package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table of keyed user settings, one row per key. Values are kept as strings.
 */
@DatabaseTable(tableName = UserSetting.TABLE_NAME)
public class UserSetting {
    static final String TABLE_NAME = "UserSetting";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(unique = true)
    private String key;

    @DatabaseField
    private String value;

    public UserSetting() { // Needed for Ormlite
    }

    public UserSetting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
