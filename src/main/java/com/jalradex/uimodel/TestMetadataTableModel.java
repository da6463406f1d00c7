/*
 * Shows a list of TestMetaObj entries as a two-column editable table: each entry's name, and its
 * value options joined into one comma-separated string. Edits to the second column split the text
 * back on commas and rewrite the entry's option list in place, so the table and the TestMetaObj
 * objects share state directly. The public list is also replaced wholesale by either setMetadata
 * overload.
 */
package com.jalradex.uimodel;

import com.jalradex.common.TestMetaObj;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class TestMetadataTableModel extends AbstractTableModel
{
    String[] mColumnNames = new String[] {"Name", "Value Options (val1, val2, ...)"};
    public ArrayList<TestMetaObj> mTestMetadata = new ArrayList<TestMetaObj>();

    @Override
    public int getRowCount()
    {
        return mTestMetadata.size();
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
                return mTestMetadata.get(rowIndex).mName;
            case 1:
                // Joins options with a comma and space, so [a, b, c] becomes "a, b, c"; an entry
                // with no options gives an empty string.
                String valStr = "";
                ArrayList<String> values = mTestMetadata.get(rowIndex).mValueOptions;
                if (values.size() > 0){
                    for(int i = 0; i<values.size(); i++){
                        if (i==0)
                            valStr = values.get(0);
                        else
                            valStr += values.get(i);

                        if (i < values.size()-1)
                            valStr += ", ";
                    }
                }
                return valStr;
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
                mTestMetadata.get(rowIndex).mName = value;
                break;
            case 1:
                // Splitting "a, b,,c" gives a, " b", an empty piece and c; the empty piece is
                // skipped and the rest trimmed, leaving [a, b, c]. The existing option list is
                // cleared and refilled rather than replaced.
                String[] values = value.split(",");
                ArrayList<String> valueContainer = mTestMetadata.get(rowIndex).mValueOptions;
                valueContainer.clear();
                for (String str : values){
                    if (!str.isEmpty()) {
                        valueContainer.add(str.trim());
                    }
                }
                break;
        }
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return true;
    }

    public void setMetadata(ArrayList<TestMetaObj> data) {
        mTestMetadata.clear();
        // Copies the entries into the model's own list, so later changes to the argument list
        // don't alter the rows, though the TestMetaObj objects themselves are shared.
        mTestMetadata.addAll(data);
        fireTableDataChanged();
    }

    public void setMetadata(TestMetaObj[] data){
        mTestMetadata.clear();
        for(TestMetaObj metaObj : data){
            mTestMetadata.add(metaObj);
        }
        fireTableDataChanged();
    }

    public void addMetadata(TestMetaObj metaObj){
        mTestMetadata.add(metaObj);
        fireTableRowsInserted(mTestMetadata.size() - 1, mTestMetadata.size() - 1);
    }

    public void deleteMetadata(int rowIndex){
        if (rowIndex >= 0 && rowIndex < mTestMetadata.size()) {
            mTestMetadata.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    public void clearData(){
        mTestMetadata.clear();
        fireTableDataChanged();
    }
}
