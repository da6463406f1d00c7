package com.jalradex;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A table of typed columns. Each column is held as an array of its type (int[], double[],
 * String[], ...), so primitive columns are stored unboxed. Rows are addressed by index; the
 * sort and search helpers below keep rows in a chosen order.
 */
public class ArrayTable {

    private static final int INITIAL_CAPACITY = 10;

    private Class<?>[] mTypes;
    private String[] mNames;
    private Object[] mColumns;
    private int mRows;

    private ArrayTable(Class<?>[] types, int capacity) {
        mTypes = types.clone();
        mNames = new String[types.length];
        mColumns = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            mColumns[i] = Array.newInstance(types[i], capacity);
        }
        mRows = 0;
    }

    public static ArrayTable createWithColumnTypes(Class<?>... types) {
        return new ArrayTable(types, INITIAL_CAPACITY);
    }

    /**
     * @param capacity the number of rows to make room for; the table starts empty.
     */
    public static ArrayTable createWithColumnTypes(int capacity, Class<?>... types) {
        return new ArrayTable(types, Math.max(capacity, INITIAL_CAPACITY));
    }

    /**
     * One column per array, typed by the array's component type. The arrays are copied and must
     * all have the same length, which becomes the row count.
     */
    public static ArrayTable createWithColumns(Object... columns) {
        final Class<?>[] types = new Class<?>[columns.length];
        int rows = columns.length > 0 ? Array.getLength(columns[0]) : 0;
        for (int i = 0; i < columns.length; i++) {
            types[i] = columns[i].getClass().getComponentType();
            if (Array.getLength(columns[i]) != rows) {
                throw new IllegalArgumentException("column " + i + " length differs from column 0");
            }
        }
        final ArrayTable table = new ArrayTable(types, Math.max(rows, INITIAL_CAPACITY));
        for (int i = 0; i < columns.length; i++) {
            System.arraycopy(columns[i], 0, table.mColumns[i], 0, rows);
        }
        table.mRows = rows;
        return table;
    }

    public int rows() {
        return mRows;
    }

    public int columns() {
        return mTypes.length;
    }

    public Class<?> getColumnType(int column) {
        return mTypes[column];
    }

    public String getColumnName(int column) {
        return mNames[column];
    }

    public void setColumnName(int column, String name) {
        mNames[column] = name;
    }

    /**
     * A copy of the column as an array of its type, with one entry per row.
     */
    public Object getColumn(int column) {
        final Object retval = Array.newInstance(mTypes[column], mRows);
        System.arraycopy(mColumns[column], 0, retval, 0, mRows);
        return retval;
    }

    /**
     * Makes this table a copy of src: its column types, names and rows. Object cells are shared.
     */
    public void copy(ArrayTable src) {
        mTypes = src.mTypes.clone();
        mNames = src.mNames.clone();
        mColumns = new Object[mTypes.length];
        for (int i = 0; i < mTypes.length; i++) {
            final Object column = Array.newInstance(mTypes[i], Math.max(src.mRows, INITIAL_CAPACITY));
            System.arraycopy(src.mColumns[i], 0, column, 0, src.mRows);
            mColumns[i] = column;
        }
        mRows = src.mRows;
    }

    public void addRow(Object... values) {
        insertAt(mRows, values);
    }

    /**
     * Inserts a row before the given index; rows from there on move down by one. Columns past the
     * values given get zero, false or null.
     */
    public void insertAt(int row, Object... values) {
        if (values.length > mTypes.length) {
            throw new IllegalArgumentException("expected at most " + mTypes.length + " values, got " + values.length);
        }
        if (row < 0 || row > mRows) {
            throw new IndexOutOfBoundsException("row " + row + ", rows " + mRows);
        }
        ensureCapacity(mRows + 1);
        for (int i = 0; i < mTypes.length; i++) {
            System.arraycopy(mColumns[i], row, mColumns[i], row + 1, mRows - row);
        }
        mRows++;
        for (int i = 0; i < mTypes.length; i++) {
            setObject(row, i, i < values.length ? values[i] : null);
        }
    }

    public void deleteRow(int row) {
        checkRow(row);
        for (int i = 0; i < mTypes.length; i++) {
            System.arraycopy(mColumns[i], row + 1, mColumns[i], row, mRows - row - 1);
            if (!mTypes[i].isPrimitive()) {
                Array.set(mColumns[i], mRows - 1, null);
            }
        }
        mRows--;
    }

    public void clear() {
        for (int i = 0; i < mTypes.length; i++) {
            if (!mTypes[i].isPrimitive()) {
                Arrays.fill((Object[]) mColumns[i], 0, mRows, null);
            }
        }
        mRows = 0;
    }

    public int getInt(int row, int column) {
        checkRow(row);
        return Array.getInt(mColumns[column], row);
    }

    public long getLong(int row, int column) {
        checkRow(row);
        return Array.getLong(mColumns[column], row);
    }

    public float getFloat(int row, int column) {
        checkRow(row);
        return Array.getFloat(mColumns[column], row);
    }

    public double getDouble(int row, int column) {
        checkRow(row);
        return Array.getDouble(mColumns[column], row);
    }

    public boolean getBoolean(int row, int column) {
        checkRow(row);
        return Array.getBoolean(mColumns[column], row);
    }

    /**
     * Primitive cells come back boxed.
     */
    public Object getObject(int row, int column) {
        checkRow(row);
        return Array.get(mColumns[column], row);
    }

    public void setInt(int row, int column, int value) {
        checkRow(row);
        Array.setInt(mColumns[column], row, value);
    }

    public void setFloat(int row, int column, float value) {
        checkRow(row);
        Array.setFloat(mColumns[column], row, value);
    }

    public void setDouble(int row, int column, double value) {
        checkRow(row);
        Array.setDouble(mColumns[column], row, value);
    }

    public void setBoolean(int row, int column, boolean value) {
        checkRow(row);
        Array.setBoolean(mColumns[column], row, value);
    }

    /**
     * A boxed value in a primitive column is unwrapped (and widened); null there stores zero or
     * false.
     */
    public void setObject(int row, int column, Object value) {
        checkRow(row);
        final Class<?> type = mTypes[column];
        if (value == null && type.isPrimitive()) {
            value = type == boolean.class ? Boolean.FALSE : type == char.class ? (Object) (char) 0 : (Object) (byte) 0;
        }
        Array.set(mColumns[column], row, value);
    }

    /**
     * Stable sort of the rows.
     */
    public void sort(RowComparator comparator) {
        final Integer[] order = new Integer[mRows];
        for (int i = 0; i < mRows; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> comparator.compare(this, a, b));
        for (int i = 0; i < mTypes.length; i++) {
            final Object sorted = Array.newInstance(mTypes[i], Array.getLength(mColumns[i]));
            for (int row = 0; row < mRows; row++) {
                Array.set(sorted, row, Array.get(mColumns[i], order[row]));
            }
            mColumns[i] = sorted;
        }
    }

    /**
     * Binary search of an int column sorted ascending. Returns the row, or -(insertion point) - 1
     * when no row holds the key.
     */
    public int binarySearch(int column, int key) {
        int low = 0;
        int high = mRows - 1;
        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final int value = getInt(mid, column);
            if (value < key) {
                low = mid + 1;
            } else if (value > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    private void ensureCapacity(int rows) {
        if (mTypes.length == 0 || Array.getLength(mColumns[0]) >= rows) {
            return;
        }
        final int capacity = Math.max(rows, Array.getLength(mColumns[0]) * 2);
        for (int i = 0; i < mTypes.length; i++) {
            final Object column = Array.newInstance(mTypes[i], capacity);
            System.arraycopy(mColumns[i], 0, column, 0, mRows);
            mColumns[i] = column;
        }
    }

    private void checkRow(int row) {
        if (row < 0 || row >= mRows) {
            throw new IndexOutOfBoundsException("row " + row + ", rows " + mRows);
        }
    }

    private static int compareNullsFirst(Comparable<Object> a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    /**
     * Orders two rows of a table.
     */
    public interface RowComparator {
        int compare(ArrayTable table, int rowA, int rowB);
    }

    /**
     * Ascending by an int column.
     */
    public static class AscIntRowComparator implements RowComparator {
        private final int mColumn;

        public AscIntRowComparator(int column) {
            mColumn = column;
        }

        @Override
        public int compare(ArrayTable table, int rowA, int rowB) {
            return Integer.compare(table.getInt(rowA, mColumn), table.getInt(rowB, mColumn));
        }
    }

    /**
     * Ascending by a String column, nulls first.
     */
    public static class StringRowComparator implements RowComparator {
        private static final Comparator<String> COMPARATOR = Comparator.nullsFirst(Comparator.<String>naturalOrder());

        private final int mColumn;

        public StringRowComparator(int column) {
            mColumn = column;
        }

        /**
         * The same order on the String values themselves, e.g. for a search key.
         */
        public Comparator<String> getComparator() {
            return COMPARATOR;
        }

        @Override
        public int compare(ArrayTable table, int rowA, int rowB) {
            return COMPARATOR.compare((String) table.getObject(rowA, mColumn), (String) table.getObject(rowB, mColumn));
        }
    }

    /**
     * Orders by the first comparator, then by the next one for rows that compare equal, and so
     * on.
     */
    public static class ChainedRowComparator implements RowComparator {
        private final RowComparator[] mComparators;

        public ChainedRowComparator(RowComparator... comparators) {
            mComparators = comparators;
        }

        @Override
        public int compare(ArrayTable table, int rowA, int rowB) {
            for (RowComparator comparator : mComparators) {
                final int result = comparator.compare(table, rowA, rowB);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }

        /**
         * Chains column orders chosen by the column types of the given table: numbers by value,
         * booleans false first, other values by their natural order with nulls first.
         */
        public static class Builder {
            private final ArrayTable mTable;
            private final List<RowComparator> mComparators = new ArrayList<>();

            public Builder(ArrayTable table) {
                mTable = table;
            }

            @SuppressWarnings("unchecked")
            public Builder byColumnAsc(int column) {
                final Class<?> type = mTable.getColumnType(column);
                if (type == int.class || type == long.class || type == short.class || type == byte.class || type == char.class) {
                    mComparators.add((table, a, b) -> Long.compare(table.getLong(a, column), table.getLong(b, column)));
                } else if (type == float.class || type == double.class) {
                    mComparators.add((table, a, b) -> Double.compare(table.getDouble(a, column), table.getDouble(b, column)));
                } else if (type == boolean.class) {
                    mComparators.add((table, a, b) -> Boolean.compare(table.getBoolean(a, column), table.getBoolean(b, column)));
                } else {
                    mComparators.add((table, a, b) -> compareNullsFirst((Comparable<Object>) table.getObject(a, column), table.getObject(b, column)));
                }
                return this;
            }

            public ChainedRowComparator build() {
                return new ChainedRowComparator(mComparators.toArray(new RowComparator[0]));
            }
        }
    }

    /**
     * Binary search on several columns at once, for a table sorted in the same key order. Set each
     * key with setKey, then call search; the keys stay set between searches.
     */
    public static class MultikeyBinarySearch {
        private final int[] mColumns;
        private final Comparator<Object>[] mComparators;
        private final Object[] mKeys;

        private MultikeyBinarySearch(int[] columns, Comparator<Object>[] comparators) {
            mColumns = columns;
            mComparators = comparators;
            mKeys = new Object[columns.length];
        }

        public void setKey(int index, Object key) {
            mKeys[index] = key;
        }

        /**
         * Returns a row whose cells equal all keys, or -(insertion point) - 1 when there is none.
         */
        public int search(ArrayTable table) {
            int low = 0;
            int high = table.rows() - 1;
            while (low <= high) {
                final int mid = (low + high) >>> 1;
                final int r = compare(table, mid);
                if (r > 0) {
                    low = mid + 1;
                } else if (r < 0) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
            return -(low + 1);
        }

        /** Compares the keys with the given row. */
        private int compare(ArrayTable table, int row) {
            for (int i = 0; i < mColumns.length; i++) {
                final int r = mComparators[i].compare(mKeys[i], table.getObject(row, mColumns[i]));
                if (r != 0) {
                    return r;
                }
            }
            return 0;
        }

        public static class Builder {
            private final List<Integer> mColumns = new ArrayList<>();
            private final List<Comparator<Object>> mComparators = new ArrayList<>();

            /** An int column sorted ascending. */
            public Builder addIntAsc(int column) {
                mColumns.add(column);
                mComparators.add((key, value) -> Integer.compare(((Number) key).intValue(), ((Number) value).intValue()));
                return this;
            }

            /** A column of objects sorted by the given comparator. */
            @SuppressWarnings("unchecked")
            public Builder addObj(int column, Comparator<?> comparator) {
                mColumns.add(column);
                mComparators.add((Comparator<Object>) comparator);
                return this;
            }

            @SuppressWarnings("unchecked")
            public MultikeyBinarySearch build() {
                final int[] columns = new int[mColumns.size()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = mColumns.get(i);
                }
                return new MultikeyBinarySearch(columns, mComparators.toArray(new Comparator[0]));
            }
        }
    }
}
