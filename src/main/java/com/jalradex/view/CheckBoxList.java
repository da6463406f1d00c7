/*
 * JList of JCheckBox items that switches between a checking mode and a sortable drag mode. In
 * checking mode a row's selection is its checked state, and it can be capped at
 * mMaxAllowedSelection when multi-select is off. setSortable toggles drag mode: it stashes the
 * current selection in mSelectedIndices and clears it, then re-applies it when toggled back. While
 * dragging, setSelectionInterval only records the clicked row, which the drop handler reads as the
 * row to move, and modifySelectedIndices keeps the stashed rows in step with each move.
 */
package com.jalradex.view;

import com.jalradex.BaseFrame;

import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class CheckBoxList extends JList
{
	private boolean mAllowMultiSelect = true;  
	private int mMaxAllowedSelection;
    
    private int mLastClickedIndex;
	
	private int[] mSelectedIndices;

	/**
	 * Only this constructor installs insert-style dropping and the drop handler, so lists built
	 * with the single-argument one can't be reordered by drag.
	 */
	public CheckBoxList(ListModel model, boolean allowMultiSelect, int maxAllowedSelection)
	{
		this(model);
		mAllowMultiSelect = allowMultiSelect; 
		mMaxAllowedSelection = maxAllowedSelection;
		setDropMode(DropMode.INSERT);
		setTransferHandler(new CheckBoxListDropHandler());
	}
	
	public CheckBoxList(ListModel listModel)
	{
		super(listModel);
		setCellRenderer(new CheckBoxListRenderer());
	}

    public void modifySelectedIndices(int initialIndex, int newIndex)
    {
        if (mSelectedIndices == null || mSelectedIndices.length == 0) return;

        // The drop index counts positions before the removal, so a move to a larger index lands
        // one lower: moving row 1 to drop index 4 gives newIndex 3, and stashed rows 1, 2, 3
        // become 3, 1, 2.
        boolean valueMovedUp = newIndex > initialIndex;
        if (valueMovedUp)
            newIndex--; /* We want to place the selected value in the position you dragged it to, not right after it */

        int currentIndex;
        for (int i = 0; i < mSelectedIndices.length; ++i)
        {
            currentIndex = mSelectedIndices[i];
            if (currentIndex == initialIndex)
                mSelectedIndices[i] = newIndex;
            else if (valueMovedUp && currentIndex > initialIndex && currentIndex <= newIndex)
                mSelectedIndices[i] = currentIndex - 1;
            else if (!valueMovedUp && currentIndex < initialIndex && currentIndex >= newIndex)
                mSelectedIndices[i] = currentIndex + 1;
        }
    }

	public void setSortable()
	{
		boolean sortable = !getDragEnabled();
		setDragEnabled(sortable);
		if (sortable && !getSelectionModel().isSelectionEmpty())
        {
            mSelectedIndices = getSelectionModel().getSelectedIndices();
            getSelectionModel().clearSelection();
        }
        else if (mSelectedIndices != null && mSelectedIndices.length > 0)
        {
            for (int index : mSelectedIndices)
                addSelectionInterval(index, index);
            mSelectedIndices = null;
        }

        CheckBoxListRenderer renderer = (CheckBoxListRenderer)getCellRenderer();
        renderer.setSortable(sortable);
	}

    public int getLastClickedIndex()
    {
        return mLastClickedIndex;
    }

    public void setMaxAllowedSelection(int maxAllowedSelection)
	{
		mMaxAllowedSelection = maxAllowedSelection;
	}

	@Override
	public void setSelectionInterval(int anchor, int lead)
	{
        if (getDragEnabled())
        {
            mLastClickedIndex = lead;
            return;
        }

        if (mAllowMultiSelect == true)
			super.setSelectionInterval(anchor, lead);
		else
		{
			if (getSelectedValuesList().size() < mMaxAllowedSelection || isSelectedIndex(lead))
				super.setSelectionInterval(lead, lead);
			else
            {
                BaseFrame.showMessageDialog(String.format("Unable to select more than %s options. " +
                        "Please deselect one before selecting another", mMaxAllowedSelection));
            }
		}
	}
	
	@Override
	protected ListSelectionModel createSelectionModel() 
	{
		return new CheckBoxListSelectionModel();
	}
}
