/*
 * Shows a threshold table of unknown type through a caller-supplied interface, one row per entry,
 * with base, element symbol, beam, threshold, n-sigma, chemistry slope and offset, and an
 * algorithm column. Column names come from the caller, and columns past these eight show an empty
 * string. setData swaps in the table, and each read or edit is passed to the interface along with
 * the table object. Edits arrive as text, are parsed into numbers and written through the
 * interface setters.
 */
package com.jalradex.common;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;

import javax.swing.table.AbstractTableModel;

public class CalThresholdTableModel extends AbstractTableModel {
    
    public interface CalThresholdTableModelInterface {
        public String getBase(Object thresholdTable, int rowIndex);
        public int getElement(Object thresholdTable, int rowIndex);
        public double getDouble(Object thresholdTable, int rowIndex, int columnIndex);
        public int getRowCount(Object thresholdTable);
        
        public int       getBeamValue(Object thresholdTable, int rowIndex);
        public double   getThresholdValue(Object thresholdTable, int rowIndex);
        public double   getNSigmaValue(Object thresholdTable, int rowIndex);
        public double   getChemAdjustSlopeValue(Object thresholdTable, int rowIndex);
        public double   getChemAdjustOffsetValue(Object thresholdTable, int rowIndex);
        public int 		getAlgorithm(Object thresholdTable, int rowIndex) ;
        
        public void        setBeamValue(Object thresholdTable, int rowIndex, int value);
        public void  setThresholdValue(Object thresholdTable, int rowIndex, double value);
        public void      setNSigmaValue(Object thresholdTable, int rowIndex, double value);
        public void setChemAdjustSlopeValue(Object thresholdTable, int rowIndex, double value);
        public void setChemAdjustOffsetValue(Object thresholdTable, int rowIndex, double value);
        public void      setAlgorithm(Object thresholdTable, int rowIndex, int algorithm);
    }
    
    /**
     * All row data is read and written through this interface; the model keeps no copy of its own.
     */
    private CalThresholdTableModelInterface mInterface;
    private String[] mColumnNames;
    /**
     * Opaque table handed back to every interface call; while null the model reports zero rows.
     */
    public Object mThresholdTable;
    
    public CalThresholdTableModel(CalThresholdTableModelInterface dataInterface, String[] columnNames) {
        mColumnNames = columnNames;
        mInterface = dataInterface;
    }
    
    @Override
    public int getRowCount() {
        if (mThresholdTable == null) return 0;
        return mInterface.getRowCount(mThresholdTable);
        
    }
    
    @Override
    public int getColumnCount() {
        return mColumnNames.length;
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0: return mInterface.getBase(mThresholdTable, rowIndex);
            case 1: {
                int atomicNum = mInterface.getElement(mThresholdTable, rowIndex);
                // The stored atomic number is shown as its element symbol.
                return AtomicElement.getElementByAtomicNum(atomicNum).symbol;
            }
            case 2: return mInterface.getBeamValue(mThresholdTable, rowIndex);   
            case 3: return mInterface.getThresholdValue(mThresholdTable, rowIndex);
            case 4: return mInterface.getNSigmaValue(mThresholdTable, rowIndex);
            case 5: return mInterface.getChemAdjustSlopeValue(mThresholdTable, rowIndex);
            case 6: return mInterface.getChemAdjustOffsetValue(mThresholdTable, rowIndex);
            // The algorithm value is shown only in LIBZ mode and is blank otherwise.
            case 7: if(BaseFrame.isLIBZ()) return mInterface.getAlgorithm(mThresholdTable, rowIndex);
            	    else return "";
        }
        return "";
    }
    
    public String getColumnName(int column) {
        return mColumnNames[column];
    }
    
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Text is first parsed as a double, so non-numeric input is rejected for every column.
        // Beam and algorithm are parsed again as integers, so "3.5" is refused there while "3" is
        // accepted. Parse failures and non-string values end up in the empty catch and leave the
        // data unchanged.
        try {
            double dval = Double.parseDouble((String) aValue);
            switch (columnIndex) {
                case 2: mInterface.setBeamValue(mThresholdTable, rowIndex, Integer.parseInt((String) aValue)); break;
                case 3: mInterface.setThresholdValue(mThresholdTable, rowIndex, dval); break;
                case 4: mInterface.setNSigmaValue(mThresholdTable, rowIndex, dval); break;
                case 5: mInterface.setChemAdjustSlopeValue(mThresholdTable, rowIndex, dval); break;
                case 6: mInterface.setChemAdjustOffsetValue(mThresholdTable, rowIndex, dval); break;
                case 7: mInterface.setAlgorithm(mThresholdTable, rowIndex, Integer.parseInt((String) aValue)); break;
            }
            
        } catch (Exception ex) {
            // something wasn't a number
        }
        
        // The cell is refreshed whether or not the value was stored.
        fireTableCellUpdated(rowIndex, columnIndex);
    }
    
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Base and element are read-only; every other column is editable.
        return (columnIndex == 0 || columnIndex == 1 ) ? false : true;
    }
    
    /**
     * Replaces the table the model reads from and redraws all rows, including the row count.
     */
    public void setData(Object thresholdTable) {
        mThresholdTable = thresholdTable;
        fireTableDataChanged();
    }
    
    public Object getThresholdTable() {
        return mThresholdTable;
    }
    
}
