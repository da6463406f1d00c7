/*
 * Formats polynomial coefficients as a formula string, where coefficients[i] multiplies x^i. Terms
 * are written from the highest power down, each magnitude is rounded according to its size, and
 * signs are written as separate " + " or " - " joins. For example, {1, -2, 3} becomes "y = 3x^2 -
 * 2x + 1".
 */
package com.jalradex;

import java.text.DecimalFormat;

public class PolynomialFunctionUtils {

	private static final DecimalFormat DECIMAL_FORMAT_SCIENTIFIC_NOTATION = new DecimalFormat("0.####E0");

	public static String getPolynomialFormula(double[] coefficients) {

        StringBuilder s = new StringBuilder();
        int deg         = coefficients.length - 1;

        // An empty array has a degree of -1 and prints "y = 0". A single coefficient prints as a
        // raw double.
        if (deg < 0) {
            return "y = 0";
        }
        else if (deg == 0) {
            return "y = " + coefficients[0];
        }
        else {
            // build polynomial string for all powers except the constant term

            for (int i = coefficients.length - 1; i > 0; i--) {
                double val   = coefficients[i];
                String strVal = getPolynomialString(val);
                // The leading term loses its "+" and the spaces around it. A negative lead keeps
                // "- " inside it.
                if (i == coefficients.length - 1){
                	strVal = strVal.replace("+", "");
                	strVal = strVal.trim();
                    s.append(strVal);
                }else{
                	s.append(strVal);
                }

                // A zero coefficient prints an empty string and no x, so that term disappears
                // entirely.
                if (val != 0d) {
                    s.append("x");
                    if (i > 1){
                        s.append('^');
                        s.append(Integer.toString(i));
                    }
                }
            }

           double val = coefficients[0];
           String strVal = getPolynomialString(val);
           s.append(strVal);
           s.insert(0, "y = ");

           return s.toString();
        }
    }

    public static String getCoefficientString(double coeff) {
    	String c;
    	// Whole numbers print without decimals. Other values are banded by size: below 0.001 uses
    	// scientific notation (0.0005 gives "5E-4"), above 1000 one decimal, above 100 two, above
    	// 10 three, and anything else four.
    	if (coeff%1 == 0){
    		//integer
    		c = String.format("%d", (int)coeff);
    	}
    	else if (coeff < 0.001){
    		c = DECIMAL_FORMAT_SCIENTIFIC_NOTATION.format(coeff);
    	}
    	else if(coeff > 1000){
    		c = String.format("%.1f", coeff);
    	}
    	else if(coeff > 100){
    		c = String.format("%.2f", coeff);
    	}
    	else if(coeff > 10){
    		c = String.format("%.3f", coeff);
    	}
    	else{
    		c = String.format("%.4f", coeff);
    	}
		return c;
    }

    private static String getPolynomialString(double coeff) {
    	if (coeff == 0.0){
    		return "";
    	}

    	String c = getCoefficientString(Math.abs(coeff));
    	if (coeff < 0.0){
    		c = " - "+c;
    	}
    	else{
    		c = " + "+c;
    	}

    	// A one-decimal value such as 1000.04 formats as "1000.0", and that trailing ".0" is
    	// removed here.
    	if (c.endsWith(".0")){
    		return c.substring(0, c.length()-2);
    	}

    	return c;
    }
}
