/*
 * Holds an editable list of normalization range settings for a Swing table. The four Double
 * columns map to the start and end of the spectrum and of the region in each
 * NormalizationByRangeObj. Every cell is editable, and setValueAt writes straight into the row
 * object before refreshing that row. addNew, deleteSettings and both setData methods change the
 * list and then fire a full data change.
 */
package com.jalradex.uimodel;

import com.jalradex.common.NormalizationByRangeObj;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

public class NormalizeByRangeTableModel extends AbstractTableModel {

    String[] mColumnNames = {"Spectrum Start", "Spectrum End", "Region Start", "Region End"};

    /**
     * Public and also returned by getSettings, so outside changes to it skip table events.
     */
    public ArrayList<NormalizationByRangeObj> mSettingList = new ArrayList<>();

    @Override
    public int getRowCount() {
        return mSettingList.size();
    }

    @Override
    public int getColumnCount() {
        return mColumnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return mSettingList.get(rowIndex).mSpectrumStartWL;

            case 1:
                return mSettingList.get(rowIndex).mSpectrumEndWL;

            case 2:
                return mSettingList.get(rowIndex).mRegionStart;

            case 3:
                return mSettingList.get(rowIndex).mRegionEnd;
        }
        // Column indexes beyond 3 yield null.
        return null;
    }


    @Override
    public String getColumnName(int column) {
        return mColumnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Double.class;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // The cast requires the editor to supply a Double, as getColumnClass declares for
                // every column.
                mSettingList.get(rowIndex).mSpectrumStartWL = (Double)aValue;
                break;

            case 1:
                mSettingList.get(rowIndex).mSpectrumEndWL = (Double)aValue;
                break;

            case 2:
                mSettingList.get(rowIndex).mRegionStart = (Double)aValue;
                break;

            case 3:
                mSettingList.get(rowIndex).mRegionEnd = (Double)aValue;
                break;
        }

        fireTableRowsUpdated(rowIndex, rowIndex);
    }


    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    public ArrayList<NormalizationByRangeObj> getSettings() {
        return mSettingList;
    }

    public void addNew() {
        NormalizationByRangeObj normalizationByRangeObj = new NormalizationByRangeObj();

        mSettingList.add(normalizationByRangeObj);

        fireTableDataChanged();
    }


    public void deleteSettings(int[] index) {
        // Sorts the caller's array in place, then removes from the highest index down so that
        // earlier removals do not shift later ones; for example, [3, 1] removes row 3, then row 1.
        Arrays.sort(index);
        for (int i=index.length-1; i>= 0; i--) {
            mSettingList.remove(index[i]);
        }


        fireTableDataChanged();
    }


    public void setData(NormalizationByRangeObj[] data) {
        mSettingList.clear();

        // The array's objects themselves become the rows, replacing the old ones.
        for (int i=0; i < data.length; i++) {
            mSettingList.add(data[i]);
        }

        fireTableDataChanged();
    }

    public void setData(ArrayList<NormalizationByRangeObj> data) {
        mSettingList.clear();

        mSettingList.addAll(data);

        fireTableDataChanged();
    }

}
