/*
 * Lets the user pick chemical elements on a periodic table inside a dialog. The table starts with
 * the given list's elements selected, and Select All and Unselect All change only the table. Save
 * writes the selection back into the caller's list in place and hides the dialog, so the caller
 * reads its own list afterwards. Closing the dialog without Save leaves the list unchanged.
 */
package com.jalradex.components.export;

import com.jalradex.AtomicElement;
import com.jalradex.components.PBButton;
import com.jalradex.components.PeriodicTablePanel;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateChemElementsPanel extends JPanel {
    private final PeriodicTablePanel mPeriodicTablePanel;

    public ExportTemplateChemElementsPanel(JDialog dialog, List<AtomicElement> chemElements) {
        setLayout(new MigLayout("fill"));

        mPeriodicTablePanel = new PeriodicTablePanel();
        mPeriodicTablePanel.setElementsSelected(chemElements);

        JScrollPane scrollPane = new JScrollPane(mPeriodicTablePanel);
        PBButton selectAllButton = new PBButton("Select All");
        selectAllButton.addActionListener(e -> mPeriodicTablePanel.doSelectAllClearAllAction(true));
        PBButton unselectAllButton = new PBButton("Unselect All");
        unselectAllButton.addActionListener(e -> mPeriodicTablePanel.doSelectAllClearAllAction(false));
        final PBButton saveButton = new PBButton("Save");
        saveButton.addActionListener(e -> {
            // Clears and refills the same list object rather than replacing it, because the caller
            // keeps that reference; the list must therefore be modifiable.
            chemElements.clear();
            chemElements.addAll(mPeriodicTablePanel.getSelected());
            dialog.setVisible(false);
        });

        add(scrollPane, "push, grow, span 2, wrap");
        add(selectAllButton, "split 2");
        add(unselectAllButton, "push");
        add(saveButton, "push, alignx right");
    }
}
