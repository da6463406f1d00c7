/*
 * Maps the many-to-many link between standards and acquisitions as rows of id pairs. The pair is
 * unique, so a standard can be linked to a given acquisition only once. Each column is a cascading
 * foreign key, so deleting either the standard or the acquisition removes the link row.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "StandardsToAcquisitions")
public class NGXStandardsToAcquisitions {

    static final String TABLE_NAME = "StandardsToAcquisitions";
    static final String STANDARD_ID_COLUMN = "standardId";
    static final String ACQUISITION_ID_COLUMN = "acquisitionId";

    @DatabaseField(uniqueCombo = true, columnName = STANDARD_ID_COLUMN, columnDefinition = "INTEGER REFERENCES Standard(id) ON DELETE CASCADE")
    int standardId;

    @DatabaseField(uniqueCombo = true, columnName = ACQUISITION_ID_COLUMN, columnDefinition = "INTEGER REFERENCES Acquisition(id) ON DELETE CASCADE")
    int acquisitionId;

    public int getAcquisitionId() {
        return acquisitionId;
    }

    public int getStandardId() {
        return standardId;
    }

    public void setStandardId(int standardId) {
        this.standardId = standardId;
    }

    public void setAcquisitionId(int acquisitionId) {
        this.acquisitionId = acquisitionId;
    }

}
