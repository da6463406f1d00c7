/*
 * Read-only table model over a list of CalibrationItem, with columns 0 to 3 showing name, status,
 * requested count and completed count. The item list and the header array are kept by reference,
 * so the caller's changes show on the next repaint without a table event.
 */
package com.jalradex.uimodel;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CalibrationReportTableModel extends AbstractTableModel {
    String[] mColumnNames;
    private final List<CalibrationItem> mCalibrationItems;


    public CalibrationReportTableModel(List<CalibrationItem> calibrationItems, String[] columnNames) {
        this.mCalibrationItems = calibrationItems;
        this.mColumnNames = columnNames;
    }


    public int getRowCount() {
        return mCalibrationItems.size();
    }

    public int getColumnCount() {
        // The header array sets the column count; any column past index 3 shows null.
        return mColumnNames.length;
    }

    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Rows or columns outside the table give null.
        if (rowIndex >= getRowCount() || columnIndex >= getColumnCount()) {
            return null;
        }

        switch (columnIndex) {
            case 0:
                return mCalibrationItems.get(rowIndex).getName();
            case 1:
                return mCalibrationItems.get(rowIndex).getStatus();
            case 2:
                return mCalibrationItems.get(rowIndex).getRequestedNum();
            case 3:
                return mCalibrationItems.get(rowIndex).getCompletedNum();
        }

        return null;
    }

    @Override
    public String getColumnName(int column) {
        return mColumnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Columns 0 and 1 are text and all later columns are Integer.
        return columnIndex <= 1 ? String.class : Integer.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

}
