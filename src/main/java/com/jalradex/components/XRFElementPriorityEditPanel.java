/*
 * Shows and edits a grid of element priorities per beam: one row per beam, a "Beam" label column,
 * then one column for each distinct atomic number found in the loaded data. The panel's setData
 * stores the editing flag, reloads the inner model and then resets column widths. getData first
 * stops any open edit so the typed value reaches the model, then flattens the per-beam lists into
 * one list. An empty cell stands for priority -1, which means the element has no entry for that
 * beam.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.ngdata.ElementBeamPriority;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XRFElementPriorityEditPanel extends JPanel {
	
	@SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory.getLogger(XRFElementPriorityEditPanel.class);
	
	private JScrollPane mScrollPanel;
	
	private PBTable mTable ;
	
	private ElementPriorityTableModel mTableModel = new ElementPriorityTableModel();
	
	/**
	 * Read by the model's isCellEditable; it is set only through setData, so a change of mode
	 * always comes with a reload.
	 */
	private boolean mIsEditingMode;
	
	
	/**
	 * Groups entries by beam row in mData. The element columns are fixed when data is loaded, so
	 * an edit can add or remove entries only for elements that already appeared somewhere in the
	 * loaded data.
	 */
	public class ElementPriorityTableModel extends AbstractTableModel {
		
		/**
		 * mAllElements keeps distinct atomic numbers in first-seen order, and column c shows
		 * mAllElements.get(c - 1). mData maps a row index to that beam's entries.
		 */
		private int mNumberOfBeams = 0;
		private List<Integer> mAllElements = new ArrayList<>();
		private Map<Integer,List<ElementBeamPriority>> mData = new HashMap<>(); 

		@Override
		public int getRowCount() {
			return mNumberOfBeams;
		}

	

		@Override
		public int getColumnCount() {
			return mAllElements.size() + 1;
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "Beam";
			}
			else {
				return String.format("%s",AtomicElement.getElementByAtomicNum(mAllElements.get(column - 1)).symbol);
			}
		}



		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (mIsEditingMode) {
				return columnIndex != 0;
			}
			return false;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
     		if (columnIndex == 0) {
				return "Beam " + (rowIndex + 1);
			}
			else {
				int atomicNum = mAllElements.get(columnIndex - 1);
				// Searches the beam's entries in order. If no entry matches the column's element,
				// the cell shows empty, and a stored priority of -1 also shows empty.
				for (ElementBeamPriority elementPriority : mData.get(rowIndex)) {
					if (elementPriority.getAtomicElement() == atomicNum) {
						int priority = elementPriority.getPriority();
						return priority == -1 ? "" : priority;
					}
				}
				return "";
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return;
			}
			// A null value leaves the cell unchanged.
			String strValue = (String)aValue;
			if (strValue == null) {
				return;
			}
			int priority;
			try {
				// Empty text clears the cell, and so does typed "-1". Text such as "a" fails to
				// parse and returns early, so the old value stays.
				if (strValue.isEmpty()) {
					priority = -1;
				}
				else {
                   priority =	Integer.parseInt(strValue);
				}
			}
			catch (NumberFormatException e) {
				return;
			}
			
			int atomicNum = mAllElements.get(columnIndex - 1);
			boolean isElementInList = false;
			ElementBeamPriority elementToDelete = null;
			List<ElementBeamPriority> priorities = mData.get(rowIndex);
			// For example, typing 3 over an existing entry updates that entry in place. Clearing
			// the cell only remembers the entry here and removes it after the loop, so the list is
			// not changed while it is being iterated. Typing 3 where no entry exists adds a new
			// entry with this beam index and atomic number.
			for (ElementBeamPriority elementPriority : priorities) {
				if (elementPriority.getAtomicElement() != atomicNum) {
					continue;
				}
				if (priority == -1) {
					elementToDelete = elementPriority;
				}
				else {
					elementPriority.setPriority(priority);
				}
				isElementInList = true;
				break;
			}
			if (!isElementInList && priority != -1) {
				ElementBeamPriority elementPriority = new ElementBeamPriority();
				elementPriority.setAtomicElement(atomicNum);
				elementPriority.setBeamIndex(rowIndex);
				elementPriority.setPriority(priority);
				priorities.add(elementPriority);
			}
			else if (elementToDelete != null) {
				priorities.remove(elementToDelete);
			}
			
		}
		
		/**
		 * Rebuilds everything: it creates an empty list for each beam from 0 to numBeams-1, then
		 * files each entry under its beam index. An entry whose beamIndex is numBeams or higher
		 * still adds a column but is not kept in any row. With null data there are rows but no
		 * element columns.
		 */
		public void setData(int numBeams, List<ElementBeamPriority> data) {
			mData.clear();
			mAllElements.clear();
			mNumberOfBeams = numBeams;
			if (data != null) {
				for (int i=0; i < mNumberOfBeams; ++i) {
					List<ElementBeamPriority> priorityList = new ArrayList<>();
					mData.put(i, priorityList);
				}
				for (ElementBeamPriority priority : data) {
					if (!mAllElements.contains(priority.getAtomicElement())) {
						mAllElements.add(priority.getAtomicElement());
					}
					int beamIndex = priority.getBeamIndex();
					if (beamIndex < mNumberOfBeams) {
						List<ElementBeamPriority> priorityList = mData.get(beamIndex);
						priorityList.add(priority);
						
					}
				}
			}
			// The structure change comes first so the header and column set are rebuilt for the
			// new elements; this also recreates the table's columns, which drops any earlier
			// widths.
			fireTableStructureChanged();
			fireTableDataChanged();
		}
		
		/**
		 * Builds a new list in the HashMap's iteration order over beam indices; the entries are
		 * the same objects the model edits.
		 */
		public List<ElementBeamPriority> getData() {
			List<ElementBeamPriority> retVal = new ArrayList<>();
			for (List<ElementBeamPriority> priorities : mData.values()) {
				retVal.addAll(priorities);
			}
			return retVal;
		}
		
	}
	
	public XRFElementPriorityEditPanel() {
		super();
		
		// Selects the editor's text when editing starts, so typing replaces the old value. For an
		// edit started by a mouse click, the selection is deferred with invokeLater until the
		// current event has been handled.
		mTable = new PBTable(mTableModel) {
			@Override
			public boolean editCellAt(int row, int column, EventObject e) {

				boolean result = super.editCellAt(row, column, e);
				final Component editor = getEditorComponent();

				if (editor == null || !(editor instanceof JTextComponent)) {
					return result;
				}

				if (e instanceof MouseEvent) {
					SwingUtilities.invokeLater(((JTextComponent) editor)::selectAll);
				} else {
					((JTextComponent) editor).selectAll();
				}

				return result;
			}
		};
		
		// With auto-resize off, many element columns scroll sideways instead of being squeezed
		// into the view.
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		mScrollPanel = new JScrollPane(mTable);
		setLayout(new MigLayout("fill"));

		add(mScrollPanel, "push, grow");
	}
	
	public void setData(int numBeams, List<ElementBeamPriority> data, boolean isEditingMode) {
		mIsEditingMode = isEditingMode;
		this.mTableModel.setData(numBeams, data);
		// This runs after the model reload because that reload rebuilds the columns. Every column,
		// Beam included, gets 65 pixels as both its preferred and its minimum width.
		int columnSize = 65;
		for (int i=0; i < mTable.getColumnModel().getColumnCount(); ++i) {
			mTable.getColumnModel().getColumn(i).setPreferredWidth(columnSize);
			mTable.getColumnModel().getColumn(i).setMinWidth(columnSize);
		}
		mTable.revalidate();
		mTable.repaint();
	}
	
	public List<ElementBeamPriority> getData() {
		// While a cell is being edited, the typed text is held only by the editor. Stopping the
		// edit pushes it through setValueAt before the data is read.
		if (mTable.isEditing()) {
			mTable.getCellEditor().stopCellEditing();
		}
		return this.mTableModel.getData();
	}

}
