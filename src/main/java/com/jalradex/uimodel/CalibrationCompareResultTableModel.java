/*
 * Read-only three-column table that shows a list of DiffUtils.DiffItem, giving each item's field
 * name and its two values. setItems copies the given items into the model's own list and notifies
 * the table, and getDiffItemAt gives row access for callers.
 */
package com.jalradex.uimodel;

import com.jalradex.utils.DiffUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CalibrationCompareResultTableModel extends AbstractTableModel {
    String[] mColumnNames;

    private final List<DiffUtils.DiffItem> mDiffItems = new ArrayList<>();


    public DiffUtils.DiffItem getDiffItemAt(int rowIndex) {
        // Out-of-range rows give null instead of throwing.
        if (rowIndex >= getRowCount())
            return null;

        return mDiffItems.get(rowIndex);
    }

    {
        // The instance initializer sets the headers before any constructor runs.
        mColumnNames = new String[]{"Compare field", "File 1", "File 2"};
    }


    public int getRowCount() {
        return mDiffItems.size();
    }

    public int getColumnCount() {
        return mColumnNames.length;
    }

    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Rows or columns outside the table give null.
        if (rowIndex >= getRowCount() || columnIndex >= getColumnCount()) {
            return null;
        }

        switch (columnIndex) {
            case 0:
                return mDiffItems.get(rowIndex).mFieldName;
            case 1:
                return mDiffItems.get(rowIndex).mValue1;
            case 2:
                return mDiffItems.get(rowIndex).mValue2;
        }

        return null;
    }

    @Override
    public String getColumnName(int column) {
        return mColumnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public void setItems(final List<DiffUtils.DiffItem> diffItems) {
        mDiffItems.clear();
        mDiffItems.addAll(diffItems);

        fireTableDataChanged();
    }
}
