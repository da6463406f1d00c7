package com.jalradex;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Holds an emission line's element, line type label and keV value, with equality and hashing over
 * those same three fields.
 */
public class XRFLine {
	public AtomicElement element;
	public String lineType;
	public double keV;

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof XRFLine))
			return false;

		XRFLine lineObj = (XRFLine) obj;
		// keV is compared with exact ==, so two lines are equal only when their doubles are
		// identical; hashCode uses the same fields to stay consistent.
		return lineObj.element.equals(this.element) &&
				lineObj.lineType.compareTo(this.lineType) == 0 &&
				lineObj.keV == this.keV;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.addValue(element.symbol)
				.addValue(lineType)
				.addValue(keV)
				.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(element, lineType, keV);
	}
}
