/*
 * Paints column 1 cells with the fill color of the chart legend item whose series key equals the
 * cell's value, and paints every other cell white. setLegendColorMap rebuilds that lookup from a
 * JFreeChart legend.
 */
package com.jalradex.common;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;

public class TableCellBgColorRenderer extends DefaultTableCellRenderer {
	private HashMap<String, Color> mColorMap = new HashMap<String, Color>();

	@Override
	public Component getTableCellRendererComponent(JTable tblData, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		Component cellComponent = super.getTableCellRendererComponent(tblData, value, isSelected, hasFocus, row,
				column);

		if (column == 1) {
			// A value that is not a String equal to a series key finds nothing here and is
			// rendered white.
			Color color = mColorMap.get(value);
			if (color != null)
				cellComponent.setBackground(color);
			else
				cellComponent.setBackground(Color.WHITE);
		} else {
			cellComponent.setBackground(Color.WHITE);
		}

		return cellComponent;

	}

	public void setLegendColorMap(LegendItemCollection legendItemCollection) {
		synchronized (this) {
			mColorMap.clear();
			for (int i = 0; i < legendItemCollection.getItemCount(); i++) {
				LegendItem legendItem = legendItemCollection.get(i);
				// The fill paint must be a Color, or this cast throws ClassCastException.
				mColorMap.put(legendItem.getSeriesKey().toString(), (Color) legendItem.getFillPaint());
			}
		}
	}
	
	public Color getColor(String str)
	{
		return mColorMap.get(str);
	}

}
