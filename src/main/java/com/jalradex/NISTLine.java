/*
 * Holds one spectral line as an element, a wavelength and an intensity. equals and hashCode both
 * use all three fields, so equal lines hash alike, while toString shows only the element symbol
 * and the wavelength.
 */
package com.jalradex;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class NISTLine {

	public AtomicElement element;
	public double waveLength;
	public double intensity;

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (!(obj instanceof NISTLine)) {
			return false;
		} else {
			NISTLine lineObj = (NISTLine) obj;
			return lineObj.element.equals(element) && lineObj.waveLength == waveLength && lineObj.intensity == intensity;
		}
	}

	@Override
	public String toString() {
	    return MoreObjects.toStringHelper(this)
	            .addValue(element.symbol)
	            .addValue(waveLength)
	            .toString();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(element, waveLength, intensity);
	}
}
