/*
 * Evaluates a formula definition with mXparser, binding each element symbol it references to the
 * measured percentage from a list of chem results. It can also evaluate the formula's precision
 * expression, which additionally sees each element's precision as a "d"-prefixed argument.
 * Referenced elements without a result are bound to 0, and a formula named CSA gets an extra "f"
 * argument derived from carbon. Both numbers come back in a CalculationResult, where NaN marks a
 * value that was not computed.
 */
package com.jalradex.results;

import com.jalradex.AtomicElement;
import com.jalradex.ngdata.model.IFormula;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;
import org.mariuszgromada.math.mxparser.mXparser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FormulaCalculator {


    private final static Logger LOGGER = LoggerFactory.getLogger(FormulaCalculator.class.getSimpleName());

    private FormulaCalculator(){
        // No-op
    }

    static CalculationResult calculate(@Nonnull IFormula formula, @Nonnull List<FormattedChemResult> chemResultList, boolean needToCalculatePrecision){
        //To avoid built-in token recognition of the element symbols C and Li in result formula
        mXparser.removeBuiltinTokens("C", "Li");

        // Both stay NaN when the definition is null or empty; the precision also stays NaN
        // whenever it is skipped.
        double formulaResult = Double.NaN;
        double precisionResult = Double.NaN;
        String formulaExpression = formula.getDefinition();
        if(formulaExpression != null && !formulaExpression.isEmpty()) {
            Expression formulaExp = new Expression(formulaExpression);
            String precisionExpressionStr = formula.getPrecisionExpression();
            Expression precisionExp = new Expression();

            // Precision is computed only when requested and when the formula defines a non-empty
            // precision expression.
            if (needToCalculatePrecision) {
                needToCalculatePrecision = precisionExpressionStr != null && !precisionExpressionStr.isEmpty();
            }
            if (!formula.isFactory() && needToCalculatePrecision) {
                //No precision for non-factory formulas containing *, / or ^
                needToCalculatePrecision = !formulaExpression.matches("(?=.*[*/^]).*");
            }
            if (needToCalculatePrecision) {
                precisionExp.setExpressionString(precisionExpressionStr);
            }

            // Elements are removed from this set once bound, so only the first result for an
            // element supplies its value and later duplicates are ignored.
            Set<AtomicElement> remainingElementsInFormula = FormulaUtils.extractChemElementFromFormulaExpression(formulaExpression);
            for (FormattedChemResult detectedSymbol : chemResultList) {
                final double percent = detectedSymbol.getValue();
                final double precision = detectedSymbol.getPrecision();
                // Oxide results bind under their element's symbol; other results bind under their
                // own name, looked up as a symbol.
                String name = detectedSymbol.isOxide() ? detectedSymbol.getElement().symbol : detectedSymbol.getName();
                AtomicElement atomicElement = detectedSymbol.isOxide() ? detectedSymbol.getElement() : AtomicElement.getElementBySymbol(name);
                if (remainingElementsInFormula.contains(atomicElement)) {
                    formulaExp.addArguments(makeArgument(name, percent, false));
                    remainingElementsInFormula.remove(atomicElement);
                    if (needToCalculatePrecision) {
                        // The precision expression gets both the precision as dX and the percent
                        // as X, so it can use either.
                        precisionExp.addArguments(makeArgument(name, precision, true));
                        precisionExp.addArguments(makeArgument(name, percent, false));
                    }

                    // CSA formula takes a compliance factor "f" derived from carbon
                    if (formula.getName() != null && formula.getName().equals("CSA")
                            && detectedSymbol.getName().equals(AtomicElement.Carbon.symbol)) {
                        // Carbon's percent feeds the compliance factor bound as "f" in both
                        // expressions.
                        double csaComplianceFactor =FormulaUtils.getComplianceFactorForCSA(percent);
                        formulaExp.addArguments(makeArgument("f", csaComplianceFactor, false));
                        if (needToCalculatePrecision) {
                            precisionExp.addArguments(makeArgument("f", csaComplianceFactor, false));
                        }

                    }
                }
            }

            // Referenced elements with no result are bound to 0, so the expression has no
            // undefined arguments.
            if(remainingElementsInFormula.size() > 0){
                for (AtomicElement atomicElement : remainingElementsInFormula) {
                    formulaExp.addArguments(makeArgument(atomicElement.symbol, 0d, false));
                    if (needToCalculatePrecision) {
                        precisionExp.addArguments(makeArgument(atomicElement.symbol, 0d, true));
                        precisionExp.addArguments(makeArgument(atomicElement.symbol, 0d, false));
                    }

                    // CSA formula takes a compliance factor "f" derived from carbon
                    if (formula.getName() != null && formula.getName().equals("CSA") && atomicElement == AtomicElement.Carbon) {
                        // With carbon absent, the CSA factor is derived from a carbon value of 0.
                        double csaComplianceFactor =FormulaUtils.getComplianceFactorForCSA(0.0);

                            formulaExp.addArguments(makeArgument("f", csaComplianceFactor, false));
                            if (needToCalculatePrecision) {
                                precisionExp.addArguments(makeArgument("f", csaComplianceFactor, false));
                            }
                    }
                }
            }

            // The logged time covers both the formula and the precision evaluation.
            long start = System.currentTimeMillis();

            formulaResult = formulaExp.calculate();
            if(needToCalculatePrecision) {
                precisionResult = precisionExp.calculate();
            }

            long end = System.currentTimeMillis();

            LOGGER.info("Math calculation formula "+formula.getName()+" took -> " + (end-start));
            return new CalculationResult(formulaResult, precisionResult);
        }
        return new CalculationResult(formulaResult, precisionResult);
    }

    private static Argument makeArgument(String symbol, double value, boolean isPrecisionCalculation) {
        // NaN or infinite inputs become 0. A negative percent clamps to 0, while a negative
        // precision becomes its absolute value, e.g. -0.4 gives X=0 but dX=0.4.
        value = Double.isNaN(value) || Double.isInfinite(value)? 0d : value;
        value = (value < 0)? isPrecisionCalculation? Math.abs(value) : 0d : value;
        String argument = isPrecisionCalculation?"d"+symbol:symbol;

        return new Argument(argument, value);
    }

    /**
     * Immutable pair of the formula value and precision value, either of which may be NaN.
     */
    static final class CalculationResult{
        private final double mFormulaValue;
        private final double mPrecisionValue;

        CalculationResult(double formulaValue,
                          double precisionValue){

            mFormulaValue = formulaValue;
            mPrecisionValue = precisionValue;
        }


        double getFormulaValue() {
            return mFormulaValue;
        }

        double getPrecisionValue() {
            return mPrecisionValue;
        }
    }
}
