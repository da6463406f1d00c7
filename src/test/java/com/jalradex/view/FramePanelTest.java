/*
 * Checks FramePanel's layered layout: the preferred size takes the largest width and height over
 * all layers, and every layer is stretched to the panel's size. It also checks that a
 * ModalOverlayLoadingPane displayed over a frame while another dialog is open becomes visible
 * after that dialog is hidden.
 */
package com.jalradex.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class FramePanelTest {

    @Test
    void everyLayerFillsThePaneAndHigherLayersAreOnTop() {
        FramePanel framePanel = new FramePanel();
        JPanel display = new JPanel();
        display.setPreferredSize(new Dimension(400, 100));
        JPanel overlay = new JPanel();
        overlay.setPreferredSize(new Dimension(50, 300));

        framePanel.add(display, Integer.valueOf(0));
        framePanel.add(overlay, Integer.valueOf(1));
        // Width 400 comes from the display layer and height 300 from the overlay, each dimension's
        // maximum over the layers.
        assertEquals(new Dimension(400, 300), framePanel.getPreferredSize());

        framePanel.setSize(640, 480);
        // Called directly because the panel sits in no window, so nothing else would lay it out.
        framePanel.doLayout();

        assertEquals(new Rectangle(0, 0, 640, 480), display.getBounds());
        assertEquals(new Rectangle(0, 0, 640, 480), overlay.getBounds());
        // Both layers cover (10, 10) and layer 1 is returned, so the higher layer is on top.
        assertSame(overlay, framePanel.getComponentAt(10, 10));
    }

    /** Needs a display (Xvfb). */
    @Test
    void loadingOverlayWaitsForAnOpenDialogAndShowsWhenItIsHidden() throws Exception {
        JFrame frame = new JFrame();
        JDialog other = new JDialog(frame);
        ModalOverlayLoadingPane overlay = new ModalOverlayLoadingPane(null, null, 1);
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.setSize(300, 200);
                frame.setVisible(true);
                other.setVisible(true);
                // All on the event thread, with the other dialog already showing when the overlay
                // is displayed.
                overlay.displayOn(frame.getLayeredPane());
            });
            // a dialog closed with its default close operation is hidden, not disposed
            SwingUtilities.invokeAndWait(() -> other.setVisible(false));
            long end = System.currentTimeMillis() + 5000;
            // Polls every 50 ms for up to five seconds, since the overlay appears some time after
            // the dialog hides.
            while (!overlay.isVisible() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue(overlay.isVisible());
        } finally {
            // Runs even when an assert fails: the overlay is removed and the frame disposed, which
            // also disposes its owned dialog.
            SwingUtilities.invokeAndWait(overlay::displayOff);
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
