/*
 * Holds a measured value with an optional standard error, and prints both rounded to the leading
 * digit of the uncertainty, which is the error scaled by 1.96.
 */
package com.jalradex;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MeasurementValue {

	public static final double UNKNOWN = -1d;

	public final double value;
	public final double stdError;
	public double precision = 1.96;

	public MeasurementValue(double value) {
		this.value = value;
		stdError = UNKNOWN;
	}

	public MeasurementValue(double value, double stdError) {
		this.value = value;
		// A zero or negative error is stored as unknown.
		if (stdError <= 0) {
			this.stdError = UNKNOWN;
		} else {
			this.stdError = stdError;
		}
	}


	public boolean hasUncertainty() {
		return stdError != UNKNOWN;
	}

	public BigDecimal displayValue() {
		return new BigDecimal(value).setScale(getErrorScale(), RoundingMode.HALF_EVEN);
	}


	public BigDecimal displayUncertiany() {
		return new BigDecimal(getUncertainty()).setScale(getErrorScale(), RoundingMode.HALF_EVEN);
	}

	public double getUncertainty() {
		return stdError * precision;
	}

	private int getErrorScale() {
		double uncertiany = stdError * precision;
		double v = Math.log10(uncertiany);

		// The decimal scale comes from the uncertainty's magnitude. E.g. stdError 0.05 gives
		// 0.098, log10 is about −1.01, floor gives −2 and the scale is 2, so 12.3456 prints 12.35
		// ±0.10. An uncertainty of 39.2 gives ceil 2 and scale −1, so values round to tens.
		int d = (v >= 0) ? (int)Math.ceil(v) : (int)Math.floor(v);

		return (d < 0) ? -d : - (d - 1);
	}

	@Override
	public String toString() {
		if(hasUncertainty()) {
			return String.format("%s \u00B1%s", displayValue().toPlainString(), displayUncertiany().toPlainString());
		} else {
			return String.format("%.3g \u00B1UNKNOWN", value);
		}
	}

}
