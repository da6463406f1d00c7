package com.jalradex.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JLayeredPane;

/**
 * Layered pane whose children each fill the whole pane, whatever their layer. The display goes on
 * layer 0 and overlays are added on higher layers, so they paint above it.
 */
public class FramePanel extends JLayeredPane {

    public FramePanel() {
        super();
        setLayout(new LayoutManager() {
            @Override
            public void addLayoutComponent(String name, Component comp) {
            }

            @Override
            public void removeLayoutComponent(Component comp) {
            }

            /**
             * The largest preferred size among the children, so the pane asks for room for its
             * biggest layer.
             */
            @Override
            public Dimension preferredLayoutSize(Container parent) {
                Dimension size = new Dimension(0, 0);
                for (Component c : parent.getComponents()) {
                    Dimension pref = c.getPreferredSize();
                    size.width = Math.max(size.width, pref.width);
                    size.height = Math.max(size.height, pref.height);
                }
                return size;
            }

            @Override
            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(0, 0);
            }

            @Override
            public void layoutContainer(Container parent) {
                for (Component c : parent.getComponents()) {
                    c.setBounds(0, 0, parent.getWidth(), parent.getHeight());
                }
            }
        });
    }
}
