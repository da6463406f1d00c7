/*
 * Takes a result, a grade, preferred elements, active formulas and display options through
 * setters, and produces formatted output from format and formatChemResults.
 */
package com.jalradex.ngdata.model;

import com.jalradex.AtomicElement;

import java.util.List;

public interface ITestResultFormatter
{
	/**
	 * Toggles advanced logging.
	 */
	void setIsAdvancedLoggingEnabled(boolean isAdvancedLoggingEnabled);

	void setTestResult(IAnalysisResult testResult);

	void setGrade(IGrade grade);

	void setPreferredElements(List<AtomicElement> preferredElements);

	void setActiveFormulas(List<? extends IFormula> formulaModels);

	/**
	 * Returns the whole formatted result, while formatChemResults returns only the chemistry
	 * results, as a list.
	 */
	IFormattedTestResult format();

	List<IFormattedChemResult> formatChemResults();

	void setShowUnits(boolean showUnits);

	void setShowUncertaintyPlusMinus(boolean showUncertaintyPlusMinus);

	void setDisplaySettings(IDisplaySettings displaySettings);

	void setDisplayUnit(String displayUnit);

	void setShowActualChemistryValue(boolean showActualChemistryValue);

	void setDisplayNominalChemEnabled(boolean displayNominalChemEnabled);
}
