/*
 * Keeps editable name/value metadata pairs in two parallel lists whose indices stay aligned, since
 * each add, delete and clear touches both lists together. Every cell can be edited, new rows are
 * appended at the end, and each change fires the matching row-level table event.
 */
package com.jalradex.uimodel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TestMetadataEditTableModel extends AbstractTableModel
{
    String[] mColumnNames = new String[] {"Name", "Value"};
    private List<String> mNames = new ArrayList<String>();
    private List<String> mValues = new ArrayList<String>();

    @Override
    public int getRowCount()
    {
        return mNames.size();
    }

    @Override
    public int getColumnCount()
    {
        return mColumnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        switch(columnIndex){
            case 0:
                return mNames.get(rowIndex);
            case 1:
                return mValues.get(rowIndex);
        }
        return null;
    }

    @Override
    public String getColumnName(int column)
    {
        return mColumnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        String value = (String)aValue;
        switch(columnIndex){
            case 0:
                // Renaming is not checked, so two rows may end up with the same name.
                mNames.set(rowIndex, value);
                break;
            case 1:
                String name = mNames.get(rowIndex);
                // A displayName value containing a forward or back slash is dropped without
                // notice: the old value stays and no update event is fired.
                if (name.equals("displayName") && (value.contains("/") || value.contains("\\")))
                    return;
                mValues.set(rowIndex, value);
                break;
        }
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return true;
    }

    public void addMetadata(String name, String value){
        mNames.add(name);
        mValues.add(value);
        fireTableRowsInserted(mNames.size() - 1, mNames.size() - 1);
    }

    public void deleteMetadata(int rowIndex){
        // Out-of-range indices, such as -1, are ignored.
        if (rowIndex >= 0 && rowIndex < mNames.size()) {
            mNames.remove(rowIndex);
            mValues.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    public void clearData(){
        mNames.clear();
        mValues.clear();
        fireTableDataChanged();
    }
}
