/*
 * One display-ready row of formatted chemistry output. It holds the element and name, a numeric
 * value with its string form, precision and uncertainty, a grade range and comparison state, an
 * action level outcome, and flags that tell how the row was produced.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ActionLevelResult;
import com.jalradex.AtomicElement;
import com.jalradex.GradeComparisonState;

public interface IFormattedChemResult
{
    AtomicElement getElement();
    String getName();
    String getDescription();
    double getValue();
    String getValueString();
    double getPrecision();
    double getUncertainty();
    String getPrecisionString();
    String getGradeRangeString();
    GradeComparisonState getGradeComparisonState();

    ActionLevelResult getActionLevelResult();

    /**
     * These flags mark the kind of row, such as a formula, oxide, nominal or LE value, and whether
     * the element was detected at all.
     */
    boolean isInvalid();
    boolean isDetected();
    boolean isFormula();
    boolean isComplex();
    boolean isNominal();
    boolean isLe();
    boolean isOxide();
    boolean isRa();
    boolean isRawElement();
}
