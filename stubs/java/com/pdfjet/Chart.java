// Stand-in for the line chart class of older PDFjet releases, which com.hynnet:pdfjet 5.75 (the only
// PDFjet served) lacks. Built on 5.75's own Line, TextLine and Point, with only the members the
// program's PDF export calls: a line chart scaled to its data, with a frame, ticks, axis titles
// and one line per series.
package com.pdfjet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Chart {

    private static final float TICK_LENGTH = 4f;
    private static final float GAP = 4f;
    private static final int TARGET_TICKS = 8;

    private final Font f1;
    private final Font f2;
    private String xAxisTitle = "";
    private String yAxisTitle = "";
    private List<List<Point>> data = new ArrayList<>();
    private float x;
    private float y;
    private float w;
    private float h;

    /**
     * f1 draws the axis titles, f2 the tick labels.
     */
    public Chart(Font f1, Font f2) {
        this.f1 = f1;
        this.f2 = f2;
    }

    public void setXAxisTitle(String title) {
        this.xAxisTitle = title == null ? "" : title;
    }

    public void setYAxisTitle(String title) {
        this.yAxisTitle = title == null ? "" : title;
    }

    /**
     * One list of points per series. A point's x and y are data values; its colour and line
     * width give the series' line.
     */
    public void setData(List<List<Point>> data) {
        this.data = data;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(float w, float h) {
        this.w = w;
        this.h = h;
    }

    public void drawOn(Page page) throws Exception {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (List<Point> series : data) {
            for (Point p : series) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
        }
        if (minX > maxX) { // no points
            minX = 0f; maxX = 1f; minY = 0f; maxY = 1f;
        }
        final double[] xTicks = ticks(minX, maxX);
        final double[] yTicks = ticks(minY, maxY);
        final DecimalFormat xFormat = format(xTicks);
        final DecimalFormat yFormat = format(yTicks);

        float yLabelWidth = 0f;
        for (double v : yTicks) {
            yLabelWidth = Math.max(yLabelWidth, f2.stringWidth(yFormat.format(v)));
        }
        // Plot area inside the chart's box: the y title and tick labels on the left, the tick
        // labels and x title below.
        final float left = x + f1.getHeight() + GAP + yLabelWidth + GAP + TICK_LENGTH;
        final float right = x + w - f2.stringWidth(xFormat.format(xTicks[xTicks.length - 1])) / 2;
        final float top = y + f2.getHeight() / 2;
        final float bottom = y + h - (TICK_LENGTH + GAP + f2.getHeight() + GAP + f1.getHeight());
        final double x0 = xTicks[0], xSpan = xTicks[xTicks.length - 1] - x0;
        final double y0 = yTicks[0], ySpan = yTicks[yTicks.length - 1] - y0;

        // Series first, so the frame is drawn over their ends.
        for (List<Point> series : data) {
            Point previous = null;
            for (Point p : series) {
                if (previous != null) {
                    new Line(left + (previous.getX() - x0) / xSpan * (right - left),
                            bottom - (previous.getY() - y0) / ySpan * (bottom - top),
                            left + (p.getX() - x0) / xSpan * (right - left),
                            bottom - (p.getY() - y0) / ySpan * (bottom - top))
                            .setColor(p.getColor())
                            .setWidth(p.getLineWidth())
                            .drawOn(page);
                }
                previous = p;
            }
        }

        new Line(left, top, right, top).drawOn(page);
        new Line(right, top, right, bottom).drawOn(page);
        new Line(right, bottom, left, bottom).drawOn(page);
        new Line(left, bottom, left, top).drawOn(page);

        for (double v : xTicks) {
            final float tx = (float) (left + (v - x0) / xSpan * (right - left));
            new Line(tx, bottom, tx, bottom + TICK_LENGTH).drawOn(page);
            final String label = xFormat.format(v);
            new TextLine(f2, label)
                    .setPosition(tx - f2.stringWidth(label) / 2, bottom + TICK_LENGTH + GAP + f2.getAscent())
                    .drawOn(page);
        }
        for (double v : yTicks) {
            final float ty = (float) (bottom - (v - y0) / ySpan * (bottom - top));
            new Line(left - TICK_LENGTH, ty, left, ty).drawOn(page);
            final String label = yFormat.format(v);
            new TextLine(f2, label)
                    .setPosition(left - TICK_LENGTH - GAP - f2.stringWidth(label), ty + f2.getAscent() / 2)
                    .drawOn(page);
        }

        new TextLine(f1, xAxisTitle)
                .setPosition((left + right - f1.stringWidth(xAxisTitle)) / 2, y + h - f1.getDescent())
                .drawOn(page);
        new TextLine(f1, yAxisTitle)
                .setTextDirection(90)
                .setPosition(x + f1.getAscent(), (top + bottom + f1.stringWidth(yAxisTitle)) / 2)
                .drawOn(page);
    }

    /**
     * Tick values from a round number at or below min to one at or above max, a step of 1, 2 or 5
     * times a power of ten apart.
     */
    private static double[] ticks(double min, double max) {
        if (max <= min) {
            final double pad = min == 0 ? 1 : Math.abs(min) / 2;
            min -= pad;
            max += pad;
        }
        final double rough = (max - min) / TARGET_TICKS;
        final double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        final double fraction = rough / magnitude;
        final double step = (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * magnitude;
        final long first = (long) Math.floor(min / step);
        final long last = (long) Math.ceil(max / step);
        final double[] ticks = new double[(int) (last - first) + 1];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = (first + i) * step;
        }
        return ticks;
    }

    private static DecimalFormat format(double[] ticks) {
        final double step = ticks[1] - ticks[0];
        final int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step) - 1e-9));
        return new DecimalFormat(decimals == 0 ? "0" : "0." + "0".repeat(decimals));
    }
}
