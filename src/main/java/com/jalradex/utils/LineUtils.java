/*
 * Contract for finding line markers near an energy and their elements.
 */
package com.jalradex.utils;

import java.util.ArrayList;
import java.util.Set;

import org.jfree.chart.plot.ValueMarker;

public interface LineUtils {

	public abstract Set<String> getAtomicElements();

	public abstract ArrayList<ValueMarker> getLineAt(double x);

}
