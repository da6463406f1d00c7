package com.jalradex.components.JalradexChart;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.Zoomable;

/**
 * Zooms the chart of a JalradexChartPanel around the mouse point: each wheel step away from the
 * user zooms in by the zoom factor, each step towards the user zooms out. Only axes the panel
 * allows to zoom are changed, and turns outside the data area are ignored.
 */
public class MouseWheelHandler implements MouseWheelListener {
    private final JalradexChartPanel mChartPanel;
    private final double mZoomFactor = 0.10;

    public MouseWheelHandler(JalradexChartPanel chartPanel) {
        mChartPanel = chartPanel;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        JFreeChart chart = mChartPanel.getChart();
        if (chart == null || !(chart.getPlot() instanceof Zoomable)) {
            return;
        }
        Plot plot = chart.getPlot();
        Zoomable zoomable = (Zoomable) plot;
        ChartRenderingInfo info = mChartPanel.getChartRenderingInfo();
        PlotRenderingInfo plotInfo = info.getPlotInfo();
        Point2D p = mChartPanel.translateScreenToJava2D(e.getPoint());
        if (!plotInfo.getDataArea().contains(p)) {
            return;
        }

        int clicks = e.getWheelRotation();
        if (clicks == 0) {
            return;
        }
        // For example two steps towards the user with factor 0.1 widen the view to 1.1² = 1.21
        // times its size.
        double factor = Math.pow(clicks < 0 ? 1.0 / (1.0 + mZoomFactor) : 1.0 + mZoomFactor, Math.abs(clicks));

        // One redraw for both axes.
        boolean notifyState = plot.isNotify();
        plot.setNotify(false);
        if (mChartPanel.isDomainZoomable()) {
            zoomable.zoomDomainAxes(factor, plotInfo, p, true);
        }
        if (mChartPanel.isRangeZoomable()) {
            zoomable.zoomRangeAxes(factor, plotInfo, p, true);
        }
        plot.setNotify(notifyState);
    }
}
