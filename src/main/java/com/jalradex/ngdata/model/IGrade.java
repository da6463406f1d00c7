/*
 * An editable grade specification held as a table of element rows, each with an atomic number, a
 * minimum and maximum percent and a weight value. Rows are addressed by index, and
 * getRowForElement maps an atomic number to its row.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ArrayTable;

public interface IGrade {
    /**
     * The constants number the table columns 0 to 3 in the same order as the parameters of
     * addGradeAssay: atomic number, minimum, maximum, then the weight that getMWValue reads.
     */
    public static final int COLUMN_ATOMIC_NUMBER = 0;
    public static final int COLUMN_MIN_PERCENT = 1;
    public static final int COLUMN_MAX_PERCENT = 2;
    public static final int COLUMN_WEIGHT = 3;

    String getName();
    void setName(String name);

    ArrayTable getGradeTable();

    int size();
    int getAtomicElement(int row);
    double getMinPercent(int row);
    double getMaxPercent(int row);
    double getMWValue(int row);

    void setMinPercent(int row, double value);
    void setMaxPercent(int row, double value);

    void setMWValue(int row, double value);

    IGrade getCopy();
    int getRowForElement(int atomicNumber);

    void addGradeAssay(int atomicNumber, double minPercent,
                       double maxPercent, double mwValue);
    void removeAssay(int row);
}
