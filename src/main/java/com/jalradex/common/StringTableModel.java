/*
 * Presents a String-to-String map as a two-column Swing table, key then value, where only values
 * can be edited. Each row is the key at that position in the map's key set, recomputed on every
 * get and set. setTableObject keeps the caller's map itself, so edits write straight into it, then
 * fire a row update and call the optional callback.
 */
package com.jalradex.common;

import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class StringTableModel extends AbstractTableModel {
    private Map<String, String> mTableObject;
    private boolean mIsEditable = true;
    public interface StringTableModelCallback
    {
        public void onStringTableValueChanged();
    }
    private StringTableModelCallback mCallback;

    @Override
    public int getRowCount() {
        if (mTableObject == null)
            return 0;
        return mTableObject.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // A null or empty map returns null for every cell.
        if ((mTableObject == null) || (mTableObject.isEmpty()))
            return null;
        String key = mTableObject.keySet().toArray()[rowIndex].toString();
        switch (columnIndex){
            case 0: return key;
            case 1: return mTableObject.get(key);
            default: return null;
        }
    }


    @Override
    public String getColumnName(int column)
    {
        if (column == 0)
            return "Key";
        return "Value";
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Keys are never editable; values follow setEditable, which defaults to true and fires no
        // table event.
        if(mTableObject == null || columnIndex == 0)
            return false;

        return mIsEditable;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

        if (mTableObject == null || mTableObject.isEmpty())
            return;
        String currentKey = mTableObject.keySet().toArray()[rowIndex].toString();
        // The cast throws ClassCastException for a non-String value. A put on an existing key
        // replaces its value without changing the row count.
        String newValue = (String)aValue;

        mTableObject.put(currentKey, newValue);
        fireTableRowsUpdated(rowIndex, rowIndex);
        notifyListeners();
    }



    public void setTableObject(Map<String, String> tableObject)
    {
        mTableObject = tableObject;
        fireTableDataChanged();
    }

    public Map<String, String> getTableObject()
    {
        return mTableObject;
    }

    public void setEditable(boolean editable)
    {
        mIsEditable = editable;
    }

    public void setCallback(StringTableModelCallback callback)
    {
        mCallback = callback;
    }

    private void notifyListeners()
    {
        if(mCallback != null)
            mCallback.onStringTableValueChanged();
    }
}
