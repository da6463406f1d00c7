/*
 * Three grouped radio buttons choose how chemical elements are ordered in an export template: by
 * atomic number, by symbol, or in a custom order. The ButtonGroup allows at most one button to be
 * selected. Reading back maps the selection to a ChemElementsSortOrderType by checking atomic
 * number first, then symbol, and treating anything else as custom.
 */
package com.jalradex.components.export;

import com.jalradex.components.PBRadioButton;
import com.jalradex.export.template.Constants;
import com.jalradex.export.template.Template;
import com.jalradex.utils.UiUtils;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateChemElementsOrderPanel extends JPanel {
    private final PBRadioButton mAtomicNumberButton;
    private final PBRadioButton mSymbolButton;
    private final PBRadioButton mCustomButton;

    public ExportTemplateChemElementsOrderPanel() {
        this.setLayout(new MigLayout("fill"));
        UiUtils.setTitledBorder(this, "Chem Elements Order");

        mAtomicNumberButton = new PBRadioButton("By Atomic Number");
        mSymbolButton = new PBRadioButton("By Symbol");
        mCustomButton = new PBRadioButton("Custom Order");
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(mAtomicNumberButton);
        buttonGroup.add(mSymbolButton);
        buttonGroup.add(mCustomButton);

        this.add(mAtomicNumberButton, "pushx, growx, wrap");
        this.add(mSymbolButton, "pushx, growx, wrap");
        this.add(mCustomButton, "pushx, growx");
    }

    /**
     * A null type is shown as By Atomic Number.
     */
    public void updateButtonsFromTemplate(Constants.ChemElementsSortOrderType orderType) {
        if (orderType == null) {
            orderType = Constants.ChemElementsSortOrderType.ByAtomicNumber;
        }
        mAtomicNumberButton.setSelected(orderType == Constants.ChemElementsSortOrderType.ByAtomicNumber);
        mSymbolButton.setSelected(orderType == Constants.ChemElementsSortOrderType.BySymbol);
        mCustomButton.setSelected(orderType == Constants.ChemElementsSortOrderType.CustomOrder);
    }

    /**
     * If no button is selected, as before any template has been loaded, the template gets
     * CustomOrder, not the ByAtomicNumber default that updateButtonsFromTemplate uses for null.
     */
    public void updateTemplateFromButtons(Template template) {
        template.setChemElementsSortOrder(mAtomicNumberButton.isSelected() ? Constants.ChemElementsSortOrderType.ByAtomicNumber :
                mSymbolButton.isSelected() ? Constants.ChemElementsSortOrderType.BySymbol : Constants.ChemElementsSortOrderType.CustomOrder);
    }
}
