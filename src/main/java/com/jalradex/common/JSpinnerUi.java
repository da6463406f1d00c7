/*
 * Spinner UI whose arrow buttons each get an ArrowButtonListener in place of the inherited
 * listeners. A press records the enclosing JSpinner and starts a Swing Timer that steps the value
 * repeatedly; release or exit stops it, and a click steps once. Each timer tick first looks for
 * any active JDialog and, if one exists, stops the timer, so repetition ends until the next press.
 */
package com.jalradex.common;

import com.formdev.flatlaf.ui.FlatSpinnerUI;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.Timer;

/**
 * Like the FlatLaf version, but the arrow buttons stop auto-repeating while a dialog is active.
 */
public class JSpinnerUi extends FlatSpinnerUI {



    @Override
    protected void installNextButtonListeners(
            Component c) {
        c.addMouseListener(new ArrowButtonListener(true));
    }

    @Override
    protected void installPreviousButtonListeners(
            Component c) {
        c.addMouseListener(new ArrowButtonListener(false));
    }

    static class ArrowButtonListener extends MouseAdapter implements ActionListener {
        private final boolean mIsUpArrow;
        private final Timer mTimer;
        private JSpinner mSpinner;

        public ArrowButtonListener(boolean isUpArrow) {
            mIsUpArrow = isUpArrow;

            // First step comes 300 ms after the press, then one every 60 ms while the button stays
            // down.
            mTimer = new Timer(60, this);
            mTimer.setInitialDelay(300);
        }

        /**
         * Walks up the parent chain from the event source; returns null when no ancestor is a
         * JSpinner.
         */
        private JSpinner getSpinner(MouseEvent e) {
            Object src = e.getSource();
            while ((!(src instanceof JSpinner)) && (src instanceof Component)) {
                src = ((Component) src).getParent();
            }
            return ((src instanceof JSpinner) ? (JSpinner) src : null);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            mSpinner = getSpinner(e);
            updateSpinner();
        }

        /**
         * getNextValue or getPreviousValue returns null at the model's bounds, in which case the
         * value is left unchanged.
         */
        private void updateSpinner() {
            if (mSpinner != null && mSpinner.isEnabled()) {
                Object value = (mIsUpArrow) ? mSpinner.getNextValue() : mSpinner.getPreviousValue();
                if (value != null) {
                    mSpinner.setValue(value);
                }
            }
        }

        /**
         * Checks every window the application holds, not just this spinner's; any active JDialog
         * counts.
         */
        private boolean isModalBlocked() {
            final Window[] windows = JDialog.getWindows();

            if (windows != null && windows.length > 0) {

                for (Window w : windows) {
                    if (w instanceof  JDialog) {
                        if (w.isActive()) {
                            mTimer.stop();
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            mSpinner = getSpinner(e);
            mTimer.start();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);
            mTimer.stop();
            // Clearing the spinner makes any tick that still arrives a no-op in updateSpinner.
            mSpinner = null;
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            if(isModalBlocked()) {
                return;
            }
            updateSpinner();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Stops repetition when the pointer leaves the button; the stored spinner stays set.
            if (mTimer.isRunning()) {
                mTimer.stop();
            }
        }
    }
}
