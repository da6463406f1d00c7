/*
 * Stores per-element results as rows of a five-column ArrayTable. Column 0 is a packed int with
 * the atomic number in its low seven bits and a type from bit 8 up; the other columns are percent,
 * its standard uncertainty, ir and ir uncertainty. Rows stay ascending by atomic number, which the
 * binary search behind getRow, set and the ByAtomicNum getters relies on. The array constructor
 * and copyFrom sort, and set inserts at the search's insertion point.
 */
package com.jalradex;

public class EmpiricalResultTable {
    /**
     * setType stores these shifted left by 8, so they never overlap the bits kept by
     * ATOMICNUM_MASK.
     */
    public static final int TYPE_NOMINAL = 0x800000;
    public static final int TYPE_EMPIRICAL  = 0x1;
    public static final int TYPE_LOD = 0x2;
    public static final int TYPE_OCR = 0x8;
    public static final int TYPE_LE = 0x10;
    public static final int TYPE_OCR_MINUS = 0x20;
    public static final int TYPE_OCR_PLUS = 0x40;
    public static final int ATOMICNUM_MASK = 0x7f;

    /**
     * Orders rows ascending by masked atomic number and ignores type bits.
     */
    private static final ArrayTable.RowComparator ELEMENT_COMPARATOR = new ArrayTable.RowComparator() {

        @Override
        public int compare(ArrayTable table, int rowa, int rowb) {
            int aValue = ATOMICNUM_MASK & table.getInt(rowa, 0);
            int bValue = ATOMICNUM_MASK & table.getInt(rowb, 0);

            return aValue - bValue;
        }
    };

    /**
     * Orders rows by descending percent, scaled by 100 and truncated to int. So 12.345 against
     * 12.341 gives (int) 0.4 = 0, and the two count as equal. A table sorted this way no longer
     * has the atomic-number order binarySearch expects.
     */
    public static final ArrayTable.RowComparator CONCENTRATION_COMPARATOR = new ArrayTable.RowComparator() {

        @Override
        public int compare(ArrayTable table, int rowa, int rowb) {
            float aValue = table.getFloat(rowa, 1) * 100;
            float bValue = table.getFloat(rowb, 1) * 100;

            return (int) (bValue - aValue);
        }
    };

    /**
     * Public, so anyone writing to it directly must keep the rows sorted by masked atomic number.
     */
    public ArrayTable mTable;

    /**
     * Positive when the row's atomic number is above atomicNum, with type bits ignored.
     */
    private int compare(int atomicNum, int row) {
        int rValue = ATOMICNUM_MASK & mTable.getInt(row, 0);

        return rValue - atomicNum;
    }

    /**
     * Returns the matching row, or -(insertion point + 1) when absent; an empty table gives -1.
     * With rows for Z 8 and 26, searching 14 ends with low = 1 and returns -2.
     */
    private int binarySearch(int atomicNum) {
        int low = 0;
        int hi = mTable.rows() - 1;

        while (low <= hi) {
            int mid = (low + hi) >>> 1;

            int r = compare(atomicNum, mid);

            if (r < 0) {
                low = mid + 1;
            } else if (r > 0) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }

        return -(low + 1);
    }

    public EmpiricalResultTable() {
        mTable = ArrayTable.createWithColumnTypes(new Class[]{int.class, float.class, float.class, float.class, float.class});
    }

    public EmpiricalResultTable(int[] atomicNum, float[] percent, float[] percentStdUncertainty) {
        mTable = ArrayTable.createWithColumns(atomicNum, percent, percentStdUncertainty, new float[atomicNum.length], new float[atomicNum.length]);
        // Sorted here so lookups work whatever the input order; the ir columns start at zero.
        mTable.sort(ELEMENT_COMPARATOR);
    }

    /**
     * Raw values include any type bits; mask with ATOMICNUM_MASK to get Z.
     */
    public int[] getAtomicNumColumn() {
        return (int[]) mTable.getColumn(0);
    }

    public float[] getPercentColumn() {
        return (float[]) mTable.getColumn(1);
    }

    public float[] getPercentStdUncertainty() {
        return (float[]) mTable.getColumn(2);
    }

    public int getRow(AtomicElement element) {
        return getRow(element.atomicNumber);
    }

    public int getRow(int z) {
        return binarySearch(z);
    }


    public int set(AtomicElement element, float percent, float stdUncertainty) {
        int row = getRow(element);
        if (row < 0) {
            // not found, insert at index
            row = (-1 - row);
            mTable.insertAt(row, element.atomicNumber, percent, stdUncertainty, 0, 0);
        } else {
            mTable.setFloat(row, 1, percent);
            mTable.setFloat(row, 2, stdUncertainty);
        }

        return row;
    }

    public int set(AtomicElement element, float percent, float stdUncertainty, float ir, float irUncertainty) {
        int row = getRow(element);
        if (row < 0) {
            // not found, insert at index
            row = (-1 - row);
            mTable.insertAt(row, element.atomicNumber, percent, stdUncertainty, ir, irUncertainty);
        } else {
            mTable.setFloat(row, 1, percent);
            mTable.setFloat(row, 2, stdUncertainty);
            mTable.setFloat(row, 3, ir);
            mTable.setFloat(row, 4, irUncertainty);
        }

        return row;
    }


    public void loadIntoArrayTable(ArrayTable dest) {
        dest.copy(mTable);
    }

    public ArrayTable getCopyOfTable() {
        ArrayTable retval = ArrayTable.createWithColumnTypes(mTable.rows(), new Class[]{int.class, float.class, float.class});
        loadIntoArrayTable(retval);
        return retval;
    }

    /**
     * Re-sorts after copying so that binary search still holds.
     */
    public void copyFrom(EmpiricalResultTable copy) {
        this.mTable.copy(copy.mTable);
        this.mTable.sort(ELEMENT_COMPARATOR);
    }

    public int size() {
        return mTable.rows();
    }

    public AtomicElement getElement(int row) {
        int atomicNum = mTable.getInt(row, 0);
        atomicNum = ATOMICNUM_MASK & atomicNum;
        return AtomicElement.getElementByAtomicNum(atomicNum);
    }

    public float getPercent(int row) {
        return mTable.getFloat(row, 1);
    }

    public float getStdUncertaninty(int row) {
        return mTable.getFloat(row, 2);
    }

    public float getIr(int row) {
        return mTable.getFloat(row, 3);
    }

    public float getIrUncertainty(int row) {
        return mTable.getFloat(row, 4);
    }

    /**
     * A missing element reads as 0, the same as a stored zero.
     */
    public float getPercentByAtomicNum(int z) {
        int index = binarySearch(z);
        if (index >= 0)
            return mTable.getFloat(index, 1);
        return 0;
    }

    public float getUncertaintyByAtomicNum(int z) {
        int index = binarySearch(z);
        if (index >= 0)
            return mTable.getFloat(index, 2);
        return 0;
    }

    public float getIrByAtomicNum(int z) {
        int index = binarySearch(z);
        if (index >= 0)
            return mTable.getFloat(index, 3);
        return 0;
    }

    public float getIrUncertaintyByAtomicNum(int z) {
        int index = binarySearch(z);
        if (index >= 0)
            return mTable.getFloat(index, 4);
        return 0;
    }

    public int getType(int row) {
        int value = mTable.getInt(row, 0);
        // The unsigned shift drops the atomic number bits. For example, setType(row, TYPE_LOD) on
        // Z 26 stores (2 << 8) | 26 = 538, and this returns 538 >>> 8 = 2.
        value = value >>> 8;

        return value;
    }

    public void setType(int row, int value) {
        int atomicNum = mTable.getInt(row, 0);
        // Replaces any previous type and keeps only the low seven atomic number bits.
        value = ((value << 8) | (ATOMICNUM_MASK & atomicNum));

        mTable.setInt(row, 0, value);
    }

    public void setPercent(int row, float percent) {
        mTable.setFloat(row, 1, percent);
    }

    public void setPercentByAtomicNum(int z, float percent) {
        // Linear scan that writes only the first matching row and does nothing when z is absent.
        for (int i = 0; i < mTable.rows(); i++) {
            if (z == (ATOMICNUM_MASK & mTable.getInt(i, 0))){
                mTable.setFloat(i, 1, percent);
                break;
            }
        }
    }

    public void setUncertaintyByAtomicNum(int z, float percent) {
        for (int i = 0; i < mTable.rows(); i++) {
            if (z == (ATOMICNUM_MASK & mTable.getInt(i, 0))){
                // The argument is written to the standard uncertainty column.
                mTable.setFloat(i, 2, percent);
                break;
            }
        }
    }

    public void deleteRow(int i) {
        mTable.deleteRow(i);
    }

    public void clear() {
        mTable.clear();
    }
}
