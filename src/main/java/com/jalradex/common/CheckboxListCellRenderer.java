/*
 * Renders each list entry by returning the PBCheckBox itself, with a 5-pixel empty border, and
 * ignores selection and focus state.
 */
package com.jalradex.common;

import com.jalradex.components.PBCheckBox;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class CheckboxListCellRenderer implements ListCellRenderer<PBCheckBox> {
    
    @Override
    public Component getListCellRendererComponent(JList<? extends PBCheckBox> list, PBCheckBox value, int index, boolean isSelected, boolean cellHasFocus) {
        if(value == null) {
            return null;
        }
        value.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5)); 
        return value;
    }

}
