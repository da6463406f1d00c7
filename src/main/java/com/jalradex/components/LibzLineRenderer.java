/*
 * Renders XY series as lines without shape markers, with each point's tooltip showing x and y to
 * two decimals.
 */
package com.jalradex.components;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class LibzLineRenderer extends XYLineAndShapeRenderer
{
	public LibzLineRenderer()
	{
		super(true, false);
		setBaseToolTipGenerator((dataset, series, item) -> String.format("(%.2f, %.2f)", dataset.getXValue(series, item), dataset.getYValue(series, item)));
		setAutoPopulateSeriesPaint(false);
		setAutoPopulateSeriesShape(false);
	}
}
