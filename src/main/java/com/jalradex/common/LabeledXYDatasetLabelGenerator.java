package com.jalradex.common;

import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Item labels taken from a LabeledXYDataset's own labels. Other datasets get no label.
 */
public class LabeledXYDatasetLabelGenerator implements XYItemLabelGenerator {

	@Override
	public String generateLabel(XYDataset dataset, int series, int item) {
		if (dataset instanceof LabeledXYDataset) {
			return ((LabeledXYDataset) dataset).getLabel(series, item);
		}
		return null;
	}
}
