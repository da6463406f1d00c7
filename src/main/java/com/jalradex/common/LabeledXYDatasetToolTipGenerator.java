package com.jalradex.common;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Tooltips taken from a LabeledXYDataset's own labels. Other datasets get no tooltip.
 */
public class LabeledXYDatasetToolTipGenerator implements XYToolTipGenerator {

	@Override
	public String generateToolTip(XYDataset dataset, int series, int item) {
		if (dataset instanceof LabeledXYDataset) {
			return ((LabeledXYDataset) dataset).getLabel(series, item);
		}
		return null;
	}
}
