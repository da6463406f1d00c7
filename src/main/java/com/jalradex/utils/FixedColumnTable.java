/*
 * Moves the first N columns of a table already shown in a scroll pane into a second table set as
 * the pane's row header, so those columns stay put while the rest scroll sideways. Both tables
 * share one model and one selection model. The class listens for the original table replacing
 * either and applies the new one to the fixed table, and it follows the row header viewport to
 * keep vertical scrolling in step.
 */
package com.jalradex.utils;

import com.jalradex.components.JalradexChart.PBTable;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

public class FixedColumnTable implements ChangeListener, PropertyChangeListener
{
	//Declaring Members
	private      final	JTable mOriginalTable	 	;
    public       final     PBTable mTable			 	;
	private      final 	JScrollPane mScrollPane	 	; 

    private static final int FIRST_TABLE_COLUMN_WIDTH = 280;

    public FixedColumnTable(int fixedColumns, JScrollPane scrollPane, TableRowSorter sorter)
	{
		//save original table and the scroll pane
        
        mScrollPane = scrollPane;
        // The scroll pane's viewport view must be a JTable.
        mOriginalTable = (JTable)mScrollPane.getViewport().getView();
        // With auto-creation off, a later model change does not rebuild the original's columns and
        // bring back the moved ones.
        mOriginalTable.setAutoCreateColumnsFromModel(false);
        
		//Set the mTable properties
		mTable = new PBTable() 
        {
            @Override
            public String getToolTipText(MouseEvent e) 
            {       
                String tip = null;
                Point p = e.getPoint();        
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);

                try
                {
                    // Shows the cell's value as text. A point below the last row, or a null value,
                    // throws; the catch then leaves no tooltip.
                    tip = getValueAt(rowIndex, colIndex).toString();
                }
                catch (RuntimeException e1)
                {
                    //catch null pointer exception if mouse is over an empty line              
                }
                return tip;
            }
        };
		// Also off here; otherwise setModel would add every model column to the fixed table.
		mTable.setAutoCreateColumnsFromModel(false);
		mTable.setModel(mOriginalTable.getModel());
		// The shared selection model means selecting a row highlights it in both tables.
		mTable.setSelectionModel(mOriginalTable.getSelectionModel());
		mTable.getTableHeader().setFont(mTable.getTableHeader().getFont());
		mTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer());
        if (sorter != null)
        {
            mTable.setRowSorter(sorter);
        }
        
		//Remove the fixed table columns from the orginal table        
		TableColumnModel columnModel = mOriginalTable.getColumnModel();
		// Columns are collected before any removal, because removing by index shifts the rest.
		// With two fixed columns, removing column 0 would make the old column 1 index 0.
		ArrayList<TableColumn> columns = new ArrayList<>(fixedColumns);

		for (int i = 0; i < fixedColumns; ++i)
		{
			columns.add(columnModel.getColumn(i));
		}
		
		for(TableColumn column:columns)
		{
			columnModel.removeColumn(column);
			mTable.getColumnModel().addColumn(column);
		}
		
		//Set the new table size and set it as row header in the scroll pane
        mTable.getColumnModel().getColumn(0).setPreferredWidth(FIRST_TABLE_COLUMN_WIDTH);
        // Sizes the row header viewport to the fixed columns' preferred width.
        mTable.setPreferredScrollableViewportSize(mTable.getPreferredSize());
		mScrollPane.setRowHeaderView(mTable);
		// Puts the fixed columns' header in the corner above the row header so it lines up with
		// them.
		mScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, mTable.getTableHeader());
		initializeListeners();
	}
	
	private void initializeListeners()
	{
        mOriginalTable.addPropertyChangeListener(this);
        mScrollPane.getRowHeader().addChangeListener(this);
	}
	
	public JTable getFixedTable()
	{
		return mTable;
	}

	//Listens to scrolling of the row header and scrolls the table along
    @Override
	public void stateChanged(ChangeEvent e) {
		JViewport viewport = (JViewport)e.getSource();
		// When the row header viewport moves, for example from a wheel scroll over the fixed
		// columns, the main vertical scrollbar moves to the same y.
		mScrollPane.getVerticalScrollBar().setValue(viewport.getViewPosition().y);
	}

	//propagate the changes to the renewed model and selection.

	@Override
	public void propertyChange(PropertyChangeEvent e) {
        // The original table fires these when its selection model or model is replaced; the fixed
        // table then picks up the new one so both keep sharing it.
        if( "selectionModel".equals(e.getPropertyName()) )
        {
            mTable.setSelectionModel(mOriginalTable.getSelectionModel());
        }
        if( "model".equals(e.getPropertyName()) )
        {
            mTable.setModel(mOriginalTable.getModel());
        }
	}

}
