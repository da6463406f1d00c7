/*
 * Shows a modal, undecorated, transparent dialog that covers a layered pane with a translucent
 * tint and a centred box. The box holds an indeterminate progress bar, a loading label, two hidden
 * extra labels and an optional caller component. displayOn sizes and places the dialog and either
 * shows it at once or defers showing until another visible dialog goes away. displayOff empties
 * and disposes it. The progress bar and labels are public, so callers can update them while the
 * dialog is shown.
 */
package com.jalradex.view;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

public class ModalOverlayLoadingPane extends JDialog {
    public JProgressBar mProgressBar;
    public JLabel mLabel;
    public JLabel mSecondLabel;
    public JLabel mThirdLabel;
    /**
     * By default the tint is black at 60% opacity; a non-null color passed to the constructor
     * replaces it.
     */
    private Color mDefaultBGColor = new Color(0f, 0f, 0f, 0.6f);

    private final float mSizeMultiplier;

    private boolean mDisplayOn = true;

    public ModalOverlayLoadingPane(JComponent component, Color color, float size) {
        super((Frame)null, true); // Dialog that blocks all user input

        // Must come before the transparent background is set, because a window whose background
        // has alpha must be undecorated.
        this.setUndecorated(true);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);

        // make the window transparent
        getRootPane().setBackground(new Color(0, 0, 0, 0));
        this.setBackground(new Color(0, 0, 0, 0));

        // A zero or negative size falls back to 1, which keeps the box at its preferred size; 1.5
        // makes it half again as wide and tall.
        mSizeMultiplier = size > 0 ? size : 1;

        if (color != null) {
            mDefaultBGColor = color;
        }
        initializeDisplay(component);

    }

    private void initializeDisplay(JComponent component) {
        // The super call is left out, so the tint is the only fill; with a context that is not
        // Graphics2D nothing is painted.
        final JPanel backgroundPanel = new JPanel(new MigLayout("fill")) {
            @Override
            protected void paintComponent(Graphics g) {
                // Draw translucent fill over whole panel
                if (g instanceof Graphics2D) {
                    Graphics2D g2 = (Graphics2D)g.create();
                    g2.setColor(mDefaultBGColor);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.dispose();
                }
            }
        };
        // Non-opaque, so Swing paints what lies behind this panel before the translucent fill.
        backgroundPanel.setOpaque(false);

        final JPanel contentPane = new JPanel(new MigLayout("fill")) {
            @Override
            public void doLayout() {
                // After laying out its children, the box moves itself to the centre of the
                // background panel. Example: a background 800 wide with a box 300 wide gives x =
                // 250.
                super.doLayout();
                // Center in background panel on layout
                int x = (backgroundPanel.getWidth() - getWidth()) / 2;
                int y = (backgroundPanel.getHeight() - getHeight()) / 2;
                setLocation(x, y);
            }

        };
        contentPane.setBorder(BorderFactory.createLineBorder(new Color(169, 169, 169)));

        // A range of 0 to 0 with indeterminate mode shows a running animation and no progress
        // value.
        mProgressBar = new JProgressBar(0, 0);
        mProgressBar.setIndeterminate(true);
        contentPane.add(mProgressBar, "cell 0 0, growx");

        mLabel = new JLabel("Loading Data...");
        contentPane.add(mLabel, "newline, align center");

        mSecondLabel = new JLabel();
        // Hidden extra labels take no space (hidemode 3) until a caller shows them.
        mSecondLabel.setVisible(false);
        contentPane.add(mSecondLabel, "newline, hidemode 3, align center");

        mThirdLabel = new JLabel();
        mThirdLabel.setVisible(false);
        contentPane.add(mThirdLabel, "newline, hidemode 3, align center");

        if (component != null) {
            // wmax pref + 10lp keeps the caller's component from growing much wider than its
            // preferred width.
            contentPane.add(component, "newline, grow, wmax pref + 10lp, align center");
        }

        // Example: with mSizeMultiplier 1.5 the constraint reads "w pref * 1.5, h pref * 1.5".
        backgroundPanel.add(contentPane, "w pref * " + mSizeMultiplier + ", h pref * " + mSizeMultiplier + "");

        setContentPane(backgroundPanel);

    }

    public void displayOn(JLayeredPane layeredPane) {

        // The dialog takes the layered pane's full size, and pack applies it.
        this.setPreferredSize(layeredPane.getSize());
        this.pack();

        Point location;
        // While the pane is on screen the dialog covers it exactly; otherwise it is centred within
        // the bounds of the pane's screen.
        if (layeredPane.isShowing()) {
            location = layeredPane.getLocationOnScreen();
        } else {
            GraphicsConfiguration graphicsConfiguration = layeredPane.getGraphicsConfiguration();
            Rectangle bounds = graphicsConfiguration.getBounds();
            int x = bounds.x + (bounds.width - getWidth()) / 2;
            int y = bounds.y + (bounds.height - getHeight()) / 2;
            location = new Point(x, y);
        }

        this.setLocation(location);

        // If another dialog is visible, showing waits until that dialog closes or is hidden. Only
        // the first such dialog gets the listeners. mDisplayOn is read at that time, so a
        // displayOff in between keeps this dialog hidden.
        Window[] windows = Window.getWindows();
        if (windows != null) {
            for (Window window : windows) {
                // Other loading overlays are skipped here, so one never waits on another.
                if (window instanceof JDialog && !(window instanceof ModalOverlayLoadingPane) && window.isVisible()) {
                    window.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosed(WindowEvent e) {
                            // Display this window after the visible dialog is closed
                            e.getWindow().removeWindowListener(this);
                            ModalOverlayLoadingPane.this.setVisible(mDisplayOn);
                        }
                    });
                    // A dialog that is only hidden, not disposed, never reports closed.
                    window.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentHidden(ComponentEvent e) {
                            e.getComponent().removeComponentListener(this);
                            ModalOverlayLoadingPane.this.setVisible(mDisplayOn);
                        }
                    });
                    // Returns without showing; one of the listeners above shows it later.
                    return;
                }
            }
        }

        this.setVisible(mDisplayOn);
    }

    public void displayOff() {
        // Cleared first so that a deferred show from the window listeners stays hidden.
        this.mDisplayOn = false;
        this.getContentPane().removeAll();
        this.setVisible(mDisplayOn);
        // mDisplayOn is never set back to true, so a later displayOn on this instance leaves it
        // hidden.
        this.dispose();
    }

}
