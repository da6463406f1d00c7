/*
 * Stores two chlorine-related double factors per element and beam index, one row for each pair.
 * element and beamIndex form a unique combination, so the table holds at most one row per pair.
 * The id is generated by the database.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PVCFactor")
public class PVCFactor {

    static final String TABLE_NAME = "PVCFactor";
    static final String BEAM_INDEX_COLUMN = "beamIndex";
    static final String ELEMENT_COLUMN = "element";
    static final String ID_COLUMN = "id";

    /**
     * The id is generated on insert and has no accessor in this class.
     */
    @DatabaseField(generatedId = true, columnName = ID_COLUMN)
    private transient int id;

    @DatabaseField(uniqueCombo = true, columnName = ELEMENT_COLUMN)
    private int element;

    @DatabaseField(uniqueCombo = true, columnName = BEAM_INDEX_COLUMN)
    private int beamIndex;

    @DatabaseField
    private double clExpFactor;

    @DatabaseField
    private double stdClContent;

    public void setBeamIndex(int beamIndex) {
        this.beamIndex = beamIndex;
    }

    public int getBeamIndex() {
        return beamIndex;
    }

    public void setElement(int element) {
        this.element = element;
    }

    public int getElement() {
        return element;
    }


    public void setClExpFactor(double clExpFactor) {
        this.clExpFactor = clExpFactor;
    }

    public double getClExpFactor() {
        return clExpFactor;
    }

    public double getStdClContent() {
        return stdClContent;
    }

    public void setStdClContent(double stdClContent) {
        this.stdClContent = stdClContent;
    }

}
