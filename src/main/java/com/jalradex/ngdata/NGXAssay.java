/*
 * Stores one element assay of a standard, made up of an atomic number, a percent and an
 * uncertainty, linked to its owning NGXStandard row. The owner is attached through
 * setParentCollection, the override of the TableHasCollection hook, and is persisted as the
 * standard_id foreign key.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ngdata.model.IAssay;

@DatabaseTable(tableName = NGXAssay.TABLE_NAME)
public class NGXAssay extends TableHasCollection implements IAssay {

    static final String TABLE_NAME = "Assay";

    static final String STANDARD_COLUMN = "standard_id";

    static final String ATOMIC_NUMBER_COLUMN = "atomicNumber";

    static final String ID_COLUMN = "id";

    /**
     * The database deletes assays along with their standard through ON DELETE CASCADE, and
     * foreignAutoRefresh loads the full standard when an assay is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES "
            + "Standard(id) ON DELETE CASCADE")
    private transient NGXStandard standard;

    @DatabaseField(generatedId = true)
    private transient int id;

    /**
     * Paired with standard as a unique combination, so a standard holds at most one assay per
     * atomic number.
     */
    @DatabaseField(uniqueCombo = true, columnName = ATOMIC_NUMBER_COLUMN, canBeNull = false)
    private int atomicNumber;

    @DatabaseField
    private double percent;

    @DatabaseField
    private double uncertainty;

    /*
     * (non-Javadoc)
     * 
     * @see com.jalradex.ngdata.model.IAssay#setAtomicNumber(int)
     */
    @Override
    public void setAtomicNumber(int atomicNumber) {
        this.atomicNumber = atomicNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalradex.ngdata.model.IAssay#getAtomicNumber()
     */
    @Override
    public int getAtomicNumber() {
        return atomicNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalradex.ngdata.model.IAssay#setPercent(double)
     */
    @Override
    public void setPercent(double percent) {
        this.percent = percent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalradex.ngdata.model.IAssay#getPercent()
     */
    @Override
    public double getPercent() {
        return percent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalradex.ngdata.model.IAssay#setUncertainty(double)
     */
    @Override
    public void setUncertainty(double uncertainty) {
        this.uncertainty = uncertainty;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalradex.ngdata.model.IAssay#getUncertainty()
     */
    @Override
    public double getUncertainty() {
        return uncertainty;
    }

    @Override
    public void setParentCollection(Object parent) {
        // Any parent that is not an NGXStandard, including null, is ignored and leaves the current
        // standard unchanged.
        if (parent instanceof NGXStandard) {
            standard = (NGXStandard) parent;
        }
    }

}
