package com.jalradex.components.JalradexChart;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * ChartPanel that tells subclasses whether a zoom comes from a mouse drag: zoomPoint and
 * zoomRectangle are set while the user drags out a zoom area, so they are still set when zoom runs
 * on the release, and null for zooms started in code. mDisableDrag hands mouse drags to other
 * listeners, and setMouseWheelHandler installs a wheel zoom.
 */
public class JalradexChartPanel extends ChartPanel {

    /**
     * While set, presses and drags neither zoom nor pan the chart.
     */
    public boolean mDisableDrag = false;

    /**
     * Where the current zoom drag started, in screen coordinates inside the data area; null when no
     * zoom drag is in progress.
     */
    protected Point2D zoomPoint = null;

    /**
     * Area dragged out so far by the current zoom drag; null until the mouse moves.
     */
    protected Rectangle2D zoomRectangle = null;

    private MouseWheelHandler mMouseWheelHandler;

    public JalradexChartPanel(JFreeChart chart) {
        super(chart);
    }

    /**
     * Replaces the wheel handler set before, if any. Null removes wheel zooming.
     */
    public void setMouseWheelHandler(MouseWheelHandler handler) {
        if (mMouseWheelHandler != null) {
            removeMouseWheelListener(mMouseWheelHandler);
        }
        mMouseWheelHandler = handler;
        if (mMouseWheelHandler != null) {
            addMouseWheelListener(mMouseWheelHandler);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (mDisableDrag) {
            return;
        }
        super.mousePressed(e);
        // A control-press pans instead of zooming.
        Rectangle2D screenDataArea = getScreenDataArea(e.getX(), e.getY());
        if (SwingUtilities.isLeftMouseButton(e) && !e.isControlDown() && screenDataArea != null) {
            zoomPoint = new Point2D.Double(e.getX(), e.getY());
        } else {
            zoomPoint = null;
        }
        zoomRectangle = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (mDisableDrag) {
            return;
        }
        super.mouseDragged(e);
        if (zoomPoint != null) {
            zoomRectangle = new Rectangle2D.Double(Math.min(zoomPoint.getX(), e.getX()), Math.min(zoomPoint.getY(), e.getY()),
                    Math.abs(e.getX() - zoomPoint.getX()), Math.abs(e.getY() - zoomPoint.getY()));
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // The base class zooms here, while zoomPoint and zoomRectangle are still set.
        super.mouseReleased(e);
        zoomPoint = null;
        zoomRectangle = null;
    }
}
