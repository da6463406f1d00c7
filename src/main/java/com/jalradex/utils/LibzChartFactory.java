package com.jalradex.utils;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * Factory for modifying a chart inline with the libz look and feel.
 */
public final class LibzChartFactory {

	/**
	 * Wrapper around the {@link ChartFactory#createXYLineChart(String, String, String, XYDataset)} method that adds a
	 * default look and feel to libz charts.
	 * 
	 * @param title
	 *            The title displayed on the top of the chart.
	 * @param xAxisLabel
	 *            The label displayed on the x-axis.
	 * @param yAxisLabel
	 *            The label displayed on the y-axis.
	 * @param dataset
	 *            The data displayed in the chart.
	 * @return An XY Line chart with libz look and feel.
	 */
	public static JFreeChart createXYLineChart(String title, String xAxisLabel, String yAxisLabel,
			XYDataset dataset) {
		JFreeChart chart = ChartFactory.createXYLineChart(title, xAxisLabel, yAxisLabel, dataset);

		XYPlot plot = chart.getXYPlot();

		// Series take colors from the palette in order and wrap after the twentieth.
		plot.setDrawingSupplier(getSpectrumDrawingSupplier());
		// Auto range rescales the y axis to the data whenever the dataset changes.
		plot.getRangeAxis().setAutoRange(true);

		plot.setBackgroundPaint(Color.WHITE);

		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.GRAY);

		plot.setDomainGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.GRAY);

		//These enable panning the chart
		plot.setDomainPannable(true);
		plot.setRangePannable(true);

		return chart;
	}

	/**
	 * Twenty series colors. Series i gets entry i mod 20.
	 */
	private static DrawingSupplier getSpectrumDrawingSupplier() {
		Paint[] paint = new Paint[] { Color.decode("0xFF0000"), Color.decode("0x0000FF"), Color.decode("0x00CC00"),
				Color.decode("0xFF0099"), Color.decode("0x00CCFF"), Color.decode("0xFF9999"), Color.decode("0x333333"),
				Color.decode("0x660000"), Color.decode("0x000066"), Color.decode("0x003300"), Color.decode("0xCC9900"),
				Color.decode("0x660066"), Color.decode("0x003399"), Color.decode("0xFF6666"), Color.decode("0x000000"),
				Color.decode("0xCC3333"), Color.decode("0x3366FF"), Color.decode("0x00FF00"), Color.decode("0x996633"),
				Color.decode("0xFF99FF") };
		// Only the paint sequence is custom. Fill, outline, stroke and shape use JFreeChart's
		// defaults.
		return new DefaultDrawingSupplier(paint, DefaultDrawingSupplier.DEFAULT_FILL_PAINT_SEQUENCE,
				DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
				DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
				DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE, DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
	}
}
