/*
 * Checkbox labelled with a formula's name that keeps the formula, so a checked box can be mapped
 * back to it.
 */
package com.jalradex.components;

import com.jalradex.ngdata.model.IFormula;

public class FormulaCheckBox extends PBCheckBox {
    private final IFormula mFormula;

    public FormulaCheckBox(IFormula formula) {
        super(formula.getName());
        this.mFormula = formula;
    }

    public IFormula getFormula() {
        return mFormula;
    }
}
