package com.jalradex.results;

import com.jalradex.AtomicElement;

import java.util.EnumSet;
import java.util.Set;

import org.mariuszgromada.math.mxparser.Expression;

/**
 * Helpers for result formulas written as mXparser expressions over element symbols.
 */
final class FormulaUtils {

    /**
     * The elements whose symbols the expression uses as arguments. Names that are not element
     * symbols (such as the CSA factor "f") are left out. Built-in tokens that clash with symbols
     * must be removed from mXparser beforehand, or those symbols are not seen as arguments.
     */
    static Set<AtomicElement> extractChemElementFromFormulaExpression(String formulaExpression) {
        final Set<AtomicElement> retval = EnumSet.noneOf(AtomicElement.class);
        for (String name : new Expression(formulaExpression).getMissingUserDefinedArguments()) {
            final AtomicElement element = AtomicElement.getElementBySymbol(name);
            if (element != null) {
                retval.add(element);
            }
        }
        return retval;
    }

    /**
     * The CSA carbon-equivalent compliance factor for a carbon content in percent:
     * 0.75 + 0.25 tanh(20 (C - 0.12)).
     */
    static double getComplianceFactorForCSA(double carbonPercent) {
        return 0.75 + 0.25 * Math.tanh(20 * (carbonPercent - 0.12));
    }

    private FormulaUtils() {}
}
