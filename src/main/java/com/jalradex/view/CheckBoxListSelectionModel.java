/*
 * Makes clicks in a list act as on/off toggles for checkboxes. When nothing is selected, a click
 * sets the selection normally. Otherwise the clicked range is added if any index in it is
 * unselected, and removed if every index in it is already selected.
 */
package com.jalradex.view;

import javax.swing.DefaultListSelectionModel;

/** This selection model can be used to check/uncheck multiple checkboxes */
class CheckBoxListSelectionModel extends DefaultListSelectionModel {
    @Override
    public void setSelectionInterval(int index0, int index1) {
        if (!isSelectionEmpty()) {
            boolean addIndex = false;

            // Scans the range in either direction and stops at the first unselected index; for
            // example, with 2 and 4 selected, the range 2..4 finds 3 unselected and so adds the
            // whole range.
            for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
                if (!isSelectedIndex(i)) {
                    addIndex = true;

                    break;
                }
            }

            if (addIndex) {
                super.addSelectionInterval(index0, index1);
            } else {
                super.removeSelectionInterval(index0, index1);
            }
        } else {
            super.setSelectionInterval(index0, index1);
        }
    }

}
