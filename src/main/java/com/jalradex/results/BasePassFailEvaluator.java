package com.jalradex.results;

import com.jalradex.ActionLevelResult;
import com.jalradex.ActionLevelType;
import com.jalradex.ngdata.model.IFormula;

public abstract class BasePassFailEvaluator {

	protected final IFormula mFormula;

	/**
	 * Only ActionLevelType.Formulas gets PassFailEvaluator. Every other type, null included, gets
	 * the sigma evaluator, and sigma and isAdvancedLoggingEnabled are used only there.
	 */
	public static BasePassFailEvaluator makeEvaluator(IFormula formula, double sigma, boolean isAdvancedLoggingEnabled) {
		ActionLevelType calcTypeUsed = formula.getActionLevelType();
		if(calcTypeUsed == ActionLevelType.Formulas){
			return new PassFailEvaluator(formula);
		}else{
			return new SigmaPassFailEvaluator(formula, sigma, isAdvancedLoggingEnabled);
		}

	}

	public BasePassFailEvaluator(IFormula formula) {
		mFormula = formula;
	}
	
	public abstract ActionLevelResult evaluate(double concentration, double error);
}
