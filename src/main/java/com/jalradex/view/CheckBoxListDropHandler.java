/*
 * Transfer handler that moves a checkbox within a CheckBoxList by drag and drop. The dragged row
 * comes from the list's last clicked index, not from the transferable's data. A drop first updates
 * the list's stashed selection and then moves the item inside its DefaultListModel.
 */
package com.jalradex.view;

import java.awt.datatransfer.Transferable;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

class CheckBoxListDropHandler extends TransferHandler
{
    public CheckBoxListDropHandler()
    {
        super(null);
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support)
    {
        return support.getComponent() instanceof JList;
    }

    @Override
    protected Transferable createTransferable(JComponent c)
    {
        if (c instanceof CheckBoxList)
        {
            CheckBoxList list = (CheckBoxList) c;
            return new IndexTransferable(list.getLastClickedIndex());
        }

        return null;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support)
    {
        if (support.isDrop() && support.getComponent() instanceof CheckBoxList)
        {
            CheckBoxList list = (CheckBoxList) support.getComponent();
            JList.DropLocation location = (JList.DropLocation)support.getDropLocation();

            DefaultListModel model = (DefaultListModel)list.getModel();
            int intendedIndex = location.getIndex();
            int currentIndex = list.getLastClickedIndex();

            // Must run before the model changes, while both indices still refer to the old
            // positions.
            list.modifySelectedIndices(currentIndex, intendedIndex);
            JCheckBox checkBox = (JCheckBox) model.get(currentIndex);
            model.insertElementAt(checkBox, intendedIndex);
            // Inserting in front of the old row pushes it down one: moving row 3 to index 1
            // removes the copy now at 4, while moving row 1 to index 4 removes row 1.
            model.remove(intendedIndex < currentIndex ? currentIndex + 1 : currentIndex);
            return true;
        }

        return super.importData(support);
    }

    @Override
    public int getSourceActions(JComponent c)
    {
        return TransferHandler.MOVE;
    }
}
