/*
 * Passes an analysis result to the ResultChemistryControllerInterface given at construction and
 * returns the Swing panel built for it. The class adds no logic of its own.
 */
package com.jalradex.utils;

import com.jalradex.interfaces.ResultChemistryControllerInterface;
import com.jalradex.ngdata.model.IAnalysisResult;

import javax.swing.JPanel;

public class ChemistryPanelProvider {
    
    private final ResultChemistryControllerInterface mController;

    public ChemistryPanelProvider(ResultChemistryControllerInterface controller) {
        mController = controller;
    }
    
    public JPanel getChemistryPanel(IAnalysisResult result) {
        return mController.getChemistryPanel(result);
    }
    
}
