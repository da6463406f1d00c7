/*
 * Configures a JFreeChart XY renderer that draws curve points as unfilled markers, with one look
 * per series: enabled points as blue circles, disabled points as a pink ten-vertex polygon, and
 * test points as green triangles. In LIBZ mode, enabled DC points are drawn as magenta circles.
 * Item labels come from the dataset. Callers can register a paint for a single item's label with
 * addItemLabelPaint, which makes getItemLabelPaint return that paint and getItemLabelFont return a
 * bold font; clearAllItemLabelPaints removes every override. Which series holds test points is
 * fixed at construction from BaseFrame.isLIBZ().
 */
package com.jalradex.common;

import com.jalradex.BaseFrame;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.TextAnchor;

public class CurvePointRenderer extends XYErrorRenderer
{
	/**
	 * Keyed by series, then by item index. Any entry, even one holding a null paint, makes that
	 * item's label bold.
	 */
	private final Map<Integer, Map<Integer, Paint>> mItemLabelPaintMap = new HashMap<>();

	public static final int ENABLED_POINTS_SERIES = 0;
	public static final int DISABLED_POINTS_SERIES = 1;
    public static final int ENABLED_DC_POINTS_SERIES = 2;
    /**
     * Outside LIBZ mode, test points take index 2, the same value as ENABLED_DC_POINTS_SERIES. In
     * LIBZ mode they move to 3 so that index 2 can hold DC points.
     */
    public final int mTestPointSeries = BaseFrame.isLIBZ() ? 3 : 2;

	static private final Color ENABLED_POINT_COLOR = new Color(52,121,254);
	static private final Color DISABLED_POINT_COLOR = new Color(255, 106, 176);

	public CurvePointRenderer()
	{
		setDrawXError(false);
		setDrawYError(false);

		setBaseItemLabelGenerator(new LabeledXYDatasetLabelGenerator());

		setBaseItemLabelPaint(Color.BLACK);
		setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.BOTTOM_CENTER));
		setBaseItemLabelsVisible(true);
		// Test points get markers but no text labels.
		setSeriesItemLabelsVisible(mTestPointSeries, false);

		setBaseToolTipGenerator(new StandardXYToolTipGenerator()
		{
			@Override
			public String generateLabelString(XYDataset dataset, int series, int item)
			{
				if (dataset instanceof LabeledXYDataset)
				{
					// Index 0 of the format arguments normally holds the series key; replacing it
					// with the per-item label makes the tooltip name the point while keeping its x
					// and y values.
					Object[] items = createItemArray(dataset, series, item);
					items[0] = ((LabeledXYDataset) dataset).getLabel(series, item);
					return MessageFormat.format(getFormatString(), items);
				}
				else
				{
					return super.generateLabelString(dataset, series, item);
				}
			}
		});

		setSeriesPaint(ENABLED_POINTS_SERIES, ENABLED_POINT_COLOR);
		setSeriesShapesFilled(ENABLED_POINTS_SERIES, false);
		setSeriesOutlineStroke(ENABLED_POINTS_SERIES, new BasicStroke(1.5f));

		setSeriesPaint(DISABLED_POINTS_SERIES, DISABLED_POINT_COLOR);
		setSeriesShapesFilled(DISABLED_POINTS_SERIES, false);
		setSeriesOutlineStroke(DISABLED_POINTS_SERIES, new BasicStroke(2f));

        if(BaseFrame.isLIBZ())
        {
            setSeriesPaint(ENABLED_DC_POINTS_SERIES, Color.MAGENTA);
            setSeriesShapesFilled(ENABLED_DC_POINTS_SERIES, false);
            setSeriesOutlineStroke(ENABLED_DC_POINTS_SERIES, new BasicStroke(1.5f));
        }

		setItemLabelAnchorOffset(-5.0);

		// Runs after the LIBZ block, so outside LIBZ mode series 2 ends up green as the test point
		// series.
		setSeriesPaint(mTestPointSeries, BaseFrame.MEDIUM_GREEN);
	}

	/**
	 * Adds a paint to be applied to the text label of an item in a
	 * series
	 */
	public void addItemLabelPaint(int series, int item, Paint color)
	{
		// When the series has no map yet, getOrDefault returns a fresh map, and the put below
		// stores it; for an existing map, that put is a no-op.
		Map<Integer, Paint> labelPaintMap = mItemLabelPaintMap.getOrDefault(series, new HashMap<>());
		labelPaintMap.put(item, color);

		mItemLabelPaintMap.put(series, labelPaintMap);
	}

	public void clearAllItemLabelPaints()
	{
		mItemLabelPaintMap.clear();
	}

	@Override
	public Font getItemLabelFont(int series, int item)
	{
		Font retval = super.getItemLabelFont(series, item);

		Map<Integer, Paint> labelPaintMap = mItemLabelPaintMap.get(series);
		if (labelPaintMap != null && labelPaintMap.containsKey(item))
		{
			retval = retval.deriveFont(Font.BOLD);
		}

		return retval;
	}

	@Override
	public Paint getItemLabelPaint(int series, int item)
	{
		Paint retval = null;
		Map<Integer, Paint> labelPaintMap = mItemLabelPaintMap.get(series);
		if (labelPaintMap != null && !labelPaintMap.isEmpty())
		{
			retval = labelPaintMap.get(item);
		}

		// Falls back to the base paint, black, for items without an override, including items
		// whose stored paint is null.
		return retval == null ? super.getItemLabelPaint(series, item) : retval;
	}

	@Override
	public Shape lookupSeriesShape(int series)
	{
        // The second test excludes index 2 when it is the test point series (outside LIBZ mode),
        // so test points there fall through to the triangle branch.
        if (series == ENABLED_POINTS_SERIES || (series == ENABLED_DC_POINTS_SERIES && series != mTestPointSeries))
        {
            return new Ellipse2D.Double(-3.0, -3.0, 6.0, 6.0);
        }
        else if (series == DISABLED_POINTS_SERIES)
        {
            // A new ten-vertex outline around the origin is built on every call.
            final int[] xPoints = {-3, 3, -2, 4, 0, 3, -3, 4, -2, 0};
            final int[] yPoints = {-3, 3, -3, 3, 0, -3, 3, -3, 3, 0};
            return new Polygon(xPoints, yPoints, xPoints.length);
        }
        else if (series == mTestPointSeries)
        {
            // Uses screen coordinates, where y grows downward, so this triangle has a flat top
            // edge and its apex below.
            final int[] xPoints = {-3, 3, 0};
            final int[] yPoints = {-3, -3, 3};
            return new Polygon(xPoints, yPoints, xPoints.length);
        }
        else
        {
            return super.lookupSeriesShape(series);
        }
	}

	@Override
	public ItemLabelPosition getSeriesPositiveItemLabelPosition(int series)
	{
		// Returns the same position for every series, so it takes no account of the base position
		// set in the constructor.
		return new ItemLabelPosition(ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0.0);
	}
}
