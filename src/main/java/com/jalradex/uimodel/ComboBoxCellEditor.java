/*
 * Table cell editor that edits a cell through a combo box offering the given strings.
 */
package com.jalradex.uimodel;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class ComboBoxCellEditor extends DefaultCellEditor {
    public ComboBoxCellEditor(String[] items) {
        super(new JComboBox(items));
    }
}
