/*
 * Builds a Swing JPanel for one given analysis result.
 */
package com.jalradex.interfaces;

import com.jalradex.ngdata.model.IAnalysisResult;

import javax.swing.JPanel;

public interface ResultChemistryControllerInterface {
    JPanel getChemistryPanel(IAnalysisResult currentResult);
}
