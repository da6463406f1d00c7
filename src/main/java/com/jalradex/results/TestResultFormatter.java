/*
 * Adapts one analysis result to formatted output. Its setters forward display options to a single
 * ChemResultsFormatter that it owns. format wraps the result together with the picture path, and
 * formatChemResults hands the result's chemistry to that formatter and returns its list.
 * setTestResult must come before setDisplaySettings and formatChemResults, which dereference the
 * stored result, and before format. Options set on the formatter persist across results until they
 * are overwritten.
 */
package com.jalradex.results;

import com.jalradex.AtomicElement;
import com.jalradex.displayutils.ElementDisplayNameUtil;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IDisplaySettings;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.ngdata.model.ITestResultFormatter;

import java.util.List;

public class TestResultFormatter implements ITestResultFormatter
{

    /**
     * The result being formatted; it stays null until setTestResult is called.
     */
    private IAnalysisResult mResult;
    private ChemResultsFormatter mChemResultsFormatter;
    /**
     * Fixed at construction and passed to every FormattedTestResult built by format.
     */
    private String mPicturePath;

    public TestResultFormatter(String picturePath)
    {
        mPicturePath = picturePath;
        // One formatter is reused for every result, so settings from earlier calls carry over.
        mChemResultsFormatter = new ChemResultsFormatter();
    }

    @Override
    public void setIsAdvancedLoggingEnabled(boolean isAdvancedLoggingEnabled)
    {
        this.mChemResultsFormatter.setIsAdvancedLoggingEnabled(isAdvancedLoggingEnabled);
    }

    @Override
    public void setTestResult(IAnalysisResult testResult)
    {
        // Also pushes the result's application type and average flag into the chem formatter; a
        // null argument throws here because its getters are called.
        mResult = testResult;
        mChemResultsFormatter.setApplicationType(testResult.getType());
        mChemResultsFormatter.setIsAverage(testResult.isAverageResult());
    }

    @Override
    public void setGrade(IGrade grade)
    {
        mChemResultsFormatter.setGrade(grade);
    }

    @Override
    public void setPreferredElements(List<AtomicElement> preferredElements)
    {
        mChemResultsFormatter.setPreferredElements(preferredElements);
    }

    @Override
    public void setActiveFormulas(List<? extends IFormula> activeFormulas)
    {
        mChemResultsFormatter.setActiveFormulas(activeFormulas);
    }

    @Override
    public void setShowUnits(boolean showUnits)
    {
        mChemResultsFormatter.setShowUnits(showUnits);
    }

    @Override
    public void setShowUncertaintyPlusMinus(boolean showUncertaintyPlusMinus)
    {
        mChemResultsFormatter.setShowUncertaintyPlusMinus(showUncertaintyPlusMinus);
    }

    public void setPrecisionCalculation(boolean precisionCalculationEnabled)
    {
        mChemResultsFormatter.setPrecisionCalculation(precisionCalculationEnabled);
    }

    @Override
    public void setDisplaySettings(IDisplaySettings settings)
    {
        mChemResultsFormatter.setShowNonDetectedElements(settings.isShowNonDetectsEnabled());
        mChemResultsFormatter.setLodSigma(settings.getLodSigma());
        mChemResultsFormatter.setDisplaySigma(settings.getDisplaySigma());
        mChemResultsFormatter.setSortOrder(settings.getElementsSortOrder());
        mChemResultsFormatter.setPrecision(settings.getPrecision());
        mChemResultsFormatter.setShowChemLessLODAsND(settings.isShowChemLessLodAsNdEnabled());
        mChemResultsFormatter.setPercentMaskingEnabled(settings.isPercentMaskingEnabled());
        mChemResultsFormatter.setLeEstimationEnabled(settings.isLeEstimationEnabled());
        mChemResultsFormatter.setOxides(settings.getOxides());
        // Display names and descriptions come from the application type of the current result, so
        // this needs setTestResult first and must be repeated if a result of another type is set.
        mChemResultsFormatter.setElementDisplayNames(ElementDisplayNameUtil.getElementDisplayNameMap(mResult.getType()));
        mChemResultsFormatter.setElementDescriptions(ElementDisplayNameUtil.getElementDescriptionMap(mResult.getType()));
    }

    @Override
    public void setDisplayUnit(String displayUnit)
    {
        mChemResultsFormatter.setDisplayUnit(displayUnit);
    }

    @Override
    public void setShowActualChemistryValue(boolean needToShowActualValue)
    {
        mChemResultsFormatter.setNeedToShowActualValue(needToShowActualValue);
    }

    @Override
    public void setDisplayNominalChemEnabled(boolean displayNominalChemEnabled)
    {
        mChemResultsFormatter.setDisplayNominalChemEnabled(displayNominalChemEnabled);
    }

    public void setRenormalize(boolean renormalize)
    {
        mChemResultsFormatter.setRenormalize(renormalize);
    }

    public void setNSigma(double nSigma)
    {
        mChemResultsFormatter.setNSigma(nSigma);
    }

    @Override
    public IFormattedTestResult format()
    {
        // A new wrapper is built on each call from the current result and picture path.
        return new FormattedTestResult(mResult, mPicturePath);
    }

    @Override
    public List<IFormattedChemResult> formatChemResults()
    {
        // Chemistry is handed over only here, at format time, so the latest result's values are
        // formatted with whatever settings are current.
        mChemResultsFormatter.setChemistryResults(mResult.getChemistry());
        return mChemResultsFormatter.format();
    }
}
