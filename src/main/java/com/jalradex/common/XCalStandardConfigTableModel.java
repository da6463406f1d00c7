/*
 * Swing table model listing standards in two columns: the name, and a beam and test time string
 * produced by XCalStandardUtils. Only the second column is editable. An edited value is applied
 * and persisted through StandardUtils.updateStandard only if XCalStandardUtils can parse it.
 * setData replaces the whole list and notifies listeners. Rows are cast to NGXStandard for display
 * and saving, so the list must hold that implementation.
 */
package com.jalradex.common;

import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.StandardUtils;
import com.jalradex.utils.XCalStandardUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class XCalStandardConfigTableModel extends AbstractTableModel
{
    String[] mColumnNames =
    {
        "Standard Name",
        "Beam & Test Times"
    };

    public List<IStandard> mStandards = new ArrayList<IStandard>();

    public int getRowCount()
    {
        return mStandards.size();
    }

    public int getColumnCount()
    {
        return mColumnNames.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        IStandard standard = mStandards.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
            {
                return standard.getName();
            }
            case 1:
            {
                return XCalStandardUtils.getBeamTestTimeString((NGXStandard) standard);
            }
            default:
            {
                return null;
            }
        }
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
        if(columnIndex == 0){
            return;
        }
        IStandard standard = mStandards.get(rowIndex);
        String testTimes = (String) aValue;
        // A string that does not parse leaves the standard unchanged, but the row update still
        // fires, so the view redraws the stored value.
        if(XCalStandardUtils.getBeamTestTimeFromString(testTimes) != null) {
            standard.setBeamTimes(testTimes);
            //Persist the standard after changing its beam times
            StandardUtils.updateStandard((NGXStandard)standard);
        }

        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return columnIndex != 0;
    }

    public void setData(List<IStandard> data)
    {
        mStandards.clear();
        // A null list simply empties the table.
        if (data != null)
        {
            mStandards.addAll(data);
        }
        fireTableDataChanged();
    }

}
