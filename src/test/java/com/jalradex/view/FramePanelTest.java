package com.jalradex.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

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
        assertEquals(new Dimension(400, 300), framePanel.getPreferredSize());

        framePanel.setSize(640, 480);
        framePanel.doLayout();

        assertEquals(new Rectangle(0, 0, 640, 480), display.getBounds());
        assertEquals(new Rectangle(0, 0, 640, 480), overlay.getBounds());
        assertSame(overlay, framePanel.getComponentAt(10, 10));
    }
}
