/*
 * Swing table model that lists standards as rows, each with an enabled checkbox, the standard's
 * name and an editable integer rank. setStandards rebuilds the rows, numbering them 1..n in list
 * order, and fires a data change. The table then reads and edits cells through getValueAt and
 * setValueAt, which work directly on the row objects. getEnabledStandards returns the checked rows
 * sorted by their current rank, so rank edits change the order callers receive.
 */
package com.jalradex.common;

import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public class AutoCalTableModel extends AbstractTableModel {
    
    private final String[] mColumnNames = new String[]{"Enabled", "Standard Name", "Sample Location"};
    /**
     * Rows are kept in display order, so a table row index is a direct position in this list.
     */
    private final List<AutoCalTableDataObject> mRowObjects = new ArrayList<>();
    
    
    @Override
    public String getColumnName(int column) {
        
        // Any column past the three named ones falls back to AbstractTableModel's default
        // spreadsheet-style name.
        if(column < mColumnNames.length) {
            return mColumnNames[column];
        }
        
        return super.getColumnName(column);
    }

    @Override
    public int getRowCount() {
        return mRowObjects.size();
    }

    @Override
    public int getColumnCount() {
        return mColumnNames.length;
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the name column (1) is read-only; the checkbox and the rank can be edited.
        return columnIndex != 1;
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        
        
        // These classes let JTable use its default checkbox renderer for column 0 and its numeric
        // editor for column 2.
        if(columnIndex < getColumnCount()) {
            switch(columnIndex){
                case 0:
                    return Boolean.class;
                case 1:
                    return String.class;
                case 2:
                    return Integer.class;
                default:
                    break;
            }
        }
        
        return super.getColumnClass(columnIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        
        
        // A row index past the end yields null, so the write is silently ignored instead of
        // throwing.
        AutoCalTableDataObject object = 
                rowIndex < getRowCount() ? mRowObjects.get(rowIndex) : null;
        
        
        if(aValue != null &&
            object != null) {
            switch(columnIndex){
                case 0:
                    // Only Boolean.TRUE sets the flag; any other non-null value, such as the
                    // string "true", clears it.
                    object.mIsEnabled = 
                            Boolean.TRUE.equals(aValue);
                    break;
                case 2:
                    // Ranks are not checked for uniqueness; stable stream sorting keeps rows with
                    // equal ranks in table order.
                    object.mIndex = 
                            CommonUtils.getObjectAsInt(aValue);
                    break;
                default:
                    break;
            }
        }
        
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        
        
        // Uses the same bounds guard as setValueAt; an out-of-range row or an unknown column
        // returns null.
        AutoCalTableDataObject object = 
                rowIndex < getRowCount() ? mRowObjects.get(rowIndex) : null;
        
        
        
        if(object != null) {
            switch(columnIndex){
                case 0:
                    return object.mIsEnabled;
                case 1:
                    return object.mStandard.getName();
                case 2:
                    return object.mIndex;
                default:
                    break;
            }
        }
        
        return null;
    }
    
    public void setStandards(List<IStandard> standards) {
        
        // Earlier rows are discarded, together with any enabled or rank edits made to them.
        mRowObjects.clear();
        
        // A null list leaves the table empty, but the change is still fired so the view clears.
        if(standards != null) {
            for(int i=0; i<standards.size(); i++) {
                
                IStandard standard = standards.get(i);
                
                // For example, three standards get ranks 1, 2 and 3 in list order.
                mRowObjects.add(new AutoCalTableDataObject(standard, i+1)); // ranking based, so starts at 1
            }
        }
        
        fireTableDataChanged();
    }
    
    public List<AutoCalTableDataObject> getEnabledStandards() {
        // Example: A has rank 2, B has rank 1 and C is unchecked, so the result is [B, A].
        return mRowObjects.stream()
                .filter(autoCalTableDataObject -> autoCalTableDataObject.mIsEnabled)
                .sorted(Comparator.comparingInt(o -> o.mIndex))
                .collect(Collectors.toList());
    }
    
    /**
     * Row holder; the outer model reads and writes its private fields directly because it is a
     * nested class.
     */
    public final static class AutoCalTableDataObject {
        private boolean mIsEnabled = true; // set default values as true for checkmarks
        private final IStandard mStandard;
        private int mIndex; // 1 index based

        AutoCalTableDataObject(IStandard standard, int index) {
            mStandard = standard;
            mIndex = index;
        }
        
        public IStandard getStandard() {
            return mStandard;
        }

        public int getIndex() {
            return mIndex;
        }
        
        /**
         * normalized from 1-index to 0-index
         * @return 0-index based raking
         */
        public int getAutoCalIndex() {
            // For example, rank 1 becomes autocal index 0.
            return mIndex -1;
        }
    }
    
}
