/*
 * Renders a list value that is a JCheckBox by returning that same checkbox, checked when its row
 * is selected and enabled along with the list. It shows a details-view icon in sortable mode and a
 * checkbox icon otherwise, and any other value renders as null.
 */
package com.jalradex.view;

import com.formdev.flatlaf.icons.FlatCheckBoxIcon;
import com.formdev.flatlaf.icons.FlatFileChooserDetailsViewIcon;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class CheckBoxListRenderer implements ListCellRenderer
{
    private boolean mSortable = false;

    public void setSortable(boolean sortable)
    {
        mSortable = sortable;
    }

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		if(value == null || value instanceof JCheckBox == false)
			return null;
		
		JCheckBox checkBox = (JCheckBox)value;
		checkBox.setEnabled(list.isEnabled());
		checkBox.setSelected(isSelected);
        checkBox.setIcon(mSortable ? new FlatFileChooserDetailsViewIcon() : new FlatCheckBoxIcon());
        return checkBox;
	}
}
