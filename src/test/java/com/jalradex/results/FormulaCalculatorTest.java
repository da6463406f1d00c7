/*
 * Checks FormulaCalculator.calculate, which takes a Formula, the formatted rows it reads values
 * from and a boolean flag, and returns a CalculationResult holding the formula value and its
 * precision. The definitions bind element symbols to row values, and the precision expressions
 * bind names such as dFe to row precisions.
 */
package com.jalradex.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.AtomicElement;
import com.jalradex.ngdata.Formula;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Formula values and precisions as the result formatter computes them.
 */
class FormulaCalculatorTest {

    /**
     * The factory flag changes whether a precision is produced for a product expression, as the
     * second test shows.
     */
    private static Formula formula(String name, String definition, String precision, boolean factory) {
        Formula formula = new Formula();
        formula.setName(name);
        formula.setDefinition(definition);
        formula.setPrecisionExpression(precision);
        formula.setFactory(factory);
        return formula;
    }

    private static FormattedChemResult chem(AtomicElement element, double value, double precision) {
        return new FormattedChemResult(element, value, precision);
    }

    @Test
    void absentElementsCountAsZeroAndNegativeValuesAsZeroButNegativePrecisionAsItsSize() {
        // C is an element here, not mXparser's built-in constant
        FormulaCalculator.CalculationResult r = FormulaCalculator.calculate(formula("Sum", "Fe+Ni+C", "dFe+dNi", true),
                List.of(chem(AtomicElement.Iron, 2.5, -0.3), chem(AtomicElement.Carbon, -1, 0.1)), true);
        // Fe 2.5, plus absent Ni as 0, plus carbon raised from -1 to 0, gives 2.5.
        assertEquals(2.5, r.getFormulaValue(), 1e-12);
        // The precision takes the size of dFe's -0.3, plus 0 for the absent dNi, which gives 0.3.
        assertEquals(0.3, r.getPrecisionValue(), 1e-12);
    }

    @Test
    void userFormulaWithProductHasNoPrecisionButFactoryFormulaHas() {
        List<FormattedChemResult> chems = List.of(chem(AtomicElement.Iron, 3, 0.2));
        FormulaCalculator.CalculationResult user = FormulaCalculator.calculate(formula("Twice", "Fe*2", "dFe*2", false), chems, true);
        assertEquals(6, user.getFormulaValue(), 1e-12);
        // For the user formula the value 3 × 2 = 6 is still computed, but its precision is NaN.
        assertTrue(Double.isNaN(user.getPrecisionValue()));
        FormulaCalculator.CalculationResult factory = FormulaCalculator.calculate(formula("Twice", "Fe*2", "dFe*2", true), chems, true);
        // The factory copy evaluates dFe*2 = 0.2 × 2 = 0.4.
        assertEquals(0.4, factory.getPrecisionValue(), 1e-12);
    }

    @Test
    void oxideRowBindsUnderItsElementSymbol() {
        FormattedChemResult oxide = chem(AtomicElement.Aluminum, 10, 0);
        oxide.setOxide(true);
        oxide.setName("Al2O3");
        // The row is named Al2O3, yet the formula's Al reads its value 10, because an oxide row is
        // bound by its element.
        assertEquals(10, FormulaCalculator.calculate(formula("A", "Al", null, true), List.of(oxide), false).getFormulaValue(), 1e-12);
    }

    @Test
    void csaTakesTheComplianceFactorFromCarbon() {
        // f = 0.75 + 0.25 tanh(20 (C - 0.12)); at C = 0.12 it is 0.75, with no carbon 0.75 + 0.25 tanh(-2.4)
        Formula csa = formula("CSA", "C+f*Mn", null, true);
        // At C = 0.12, tanh(0) = 0, so f = 0.75 and C + f·Mn = 0.12 + 0.75 × 1.
        assertEquals(0.12 + 0.75 * 1.0, FormulaCalculator.calculate(csa, List.of(chem(AtomicElement.Carbon, 0.12, 0), chem(AtomicElement.Manganese, 1, 0)), false).getFormulaValue(), 1e-12);
        // Without carbon, C counts as 0, so the result is just f = 0.75 + 0.25 tanh(-2.4).
        assertEquals(0.75 + 0.25 * Math.tanh(-2.4), FormulaCalculator.calculate(csa, List.of(chem(AtomicElement.Manganese, 1, 0)), false).getFormulaValue(), 1e-12);
    }

    @Test
    void emptyDefinitionGivesNaN() {
        // An empty definition yields NaN, here with no rows and a null precision expression.
        assertTrue(Double.isNaN(FormulaCalculator.calculate(formula("E", "", null, true), List.of(), false).getFormulaValue()));
    }
}
