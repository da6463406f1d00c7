/*
 * A formula definition. It holds an id, a type, a name, an expression and a precision expression,
 * a category, model and group, the atomic numbers it uses, and an action level with pass and fail
 * ranges.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ActionLevelType;
import com.jalradex.ApplicationType;

import org.apache.commons.lang3.Range;

public interface IFormula
{
    int getId();

    ApplicationType getType();

    String getName();

    String getDefinition();

    String getPrecisionExpression();

    String getCategory();

    String getModelName();

    String getGroupName();

    int[] getAtomicElements();

    ActionLevelType getActionLevelType();
    /**
     * Range from commons-lang3 is inclusive at both ends, so a value equal to a bound counts as
     * inside for contains.
     */
    Range<Double> getPassCriteria();
    Range<Double> getFailCriteria();

    boolean isSelected();

    boolean isFactory();

    boolean isMandatory();

    boolean isComplex();

    boolean isInUse();

    boolean isValid();
}
