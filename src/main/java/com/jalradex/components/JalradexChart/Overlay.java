package com.jalradex.components.JalradexChart;

import java.awt.Graphics2D;

import org.jfree.chart.event.OverlayChangeListener;

/**
 * Drawn on top of a JalradexChartPanel after the chart itself is painted. Implementations report
 * their own changes to the registered OverlayChangeListener objects.
 */
public interface Overlay {
           
	
    /**
     * The method called during chart painting, to draw the overlay
     * on the top of the panel.
     * 
     * @param g2 for drawing on.
     * @param chartPanel the chart panel being painted.
     */
    public void paintOverlay(Graphics2D g2, 
                             JalradexChartPanel chartPanel);
    
    /**
     * Adds a listener for changes to the overlay.
     * 
     * @param listener  the listener.
     */
    public void addChangeListener(OverlayChangeListener listener);
    
    /**
     * Removes a listener for changes to the overlay.
     * 
     * @param listener  the listener.
     */
    public void removeChangeListener(OverlayChangeListener listener);    
    
}
