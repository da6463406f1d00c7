/*
 * Shows a short-lived, undecorated, colored popup over a Swing component and records each shown
 * message in a shared notification table model. The static show methods differ only in type and in
 * whether they pass a location and duration; the defaults are a null location and 3000 ms. The
 * constructor queues the window build on the event dispatch thread. That step starts a background
 * thread which sleeps for the duration, then queues hiding and disposal back on the event dispatch
 * thread. When the component is null, nothing is shown or recorded.
 */
package com.jalradex.utils;

import com.jalradex.common.ToastNotification;
import com.jalradex.uimodel.ToastNotificationTableModel;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Toast {

    static Logger logger = LoggerFactory.getLogger(Toast.class);

    /**
     * Type codes passed to the constructor; any value other than INFO_TYPE or WARNING_TYPE is
     * shown and recorded as an error.
     */
    public static final int INFO_TYPE = 0;
    public static final int WARNING_TYPE = 1;
    public static final int ERROR_TYPE = 2;

    /**
     * Shared by every toast: each shown toast appends one ToastNotification, so this model holds
     * the message history across all instances, appended on the event dispatch thread.
     */
    public static ToastNotificationTableModel mToastNotificationTableModel = new ToastNotificationTableModel();


    // The component anchoring the toast
    private final JComponent mComponent;
    // The shown location of the toast on the screen
    private Point mLocation;
    // The message shown in the toast
    private final String mMessage;
    // The toast shown duration in milliseconds. The duration must be > 0
    private long mDuration;
    private int mType;

    // The toast window
    private JFrame mPopup;
    // The label responsible for the toast content
    private JLabel mLabel;

    /**
     * Building the instance is the whole action; callers discard the Toast, and all work is queued
     * from here.
     */
    private Toast(JComponent comp, Point toastLocation, String msg, long forDuration, int type) {
        mComponent = comp;
        mLocation = toastLocation;
        mMessage = msg;
        mDuration = forDuration;
        mType = type;

        if (mComponent != null) {
            if (mLocation == null) {
                // Without an explicit location the component's screen position is read, which
                // requires the component to be showing on screen.
                mLocation = mComponent.getLocationOnScreen();
            }

            // show the window
            // all ui must be made in the event dispatch thread
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (mPopup == null) {
                        mPopup = new JFrame();
                        mPopup.setUndecorated(true);
                        mPopup.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
                        mPopup.setAlwaysOnTop(false);
                        // Non-focusable so the popup does not take keyboard focus from the window
                        // in use.
                        mPopup.setFocusableWindowState(false);

                        mLabel = new JLabel();
                        Border paddingBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
                        mLabel.setBorder(paddingBorder);
                        mLabel.setOpaque(true);
                        mLabel.setFocusable(false);
                        mPopup.getContentPane().add(mLabel);
                    }

                    mLabel.setText(mMessage);

                    // Example: type 1 gives a yellow label and a WARNING entry, while type 5 gives
                    // red and an ERROR entry.
                    if (mType == INFO_TYPE) {
                        mLabel.setBackground(Color.GREEN);
                        mToastNotificationTableModel.addNotification(new ToastNotification("INFO", mMessage));
                    } else if (mType == WARNING_TYPE) {
                        mLabel.setBackground(Color.YELLOW);
                        mToastNotificationTableModel.addNotification(new ToastNotification("WARNING", mMessage));
                    } else {
                        mLabel.setBackground(Color.RED);
                        mToastNotificationTableModel.addNotification(new ToastNotification("ERROR", mMessage));
                    }

                    // Packing after the text is set sizes the window to the message plus 5 pixels
                    // of padding on each side.
                    mPopup.pack();

                    mPopup.setLocationRelativeTo(mComponent);

                    mPopup.setVisible(true);

                    // The wait runs on its own thread so the event dispatch thread stays free
                    // while the toast is visible.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(mDuration);
                            } catch (InterruptedException exc) {
                                logger.error("", exc);
                                // Returning here still runs the finally block, so an interrupted
                                // wait hides the toast early instead of leaving it on screen.
                                return;
                            } finally {
                                // Hiding and disposal go back to the event dispatch thread because
                                // Swing components must only be changed there.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPopup.setVisible(false);
                                        mPopup.dispose();
                                    }
                                });
                            }
                        }
                    }).start();
                }

            });
        }
    }

    public static void showInfoToast(JComponent component, String message) {
        new Toast(component, null, message, 3000L, INFO_TYPE);
    }

    public static void showWarningToast(JComponent component, String message) {
        new Toast(component, null, message, 3000L, WARNING_TYPE);
    }

    public static void showErrorToast(JComponent component, String message) {
        new Toast(component, null, message, 3000L, ERROR_TYPE);
    }

    /**
     * A non-null location skips the on-screen lookup of the component; duration is the wait in
     * milliseconds before the toast is hidden.
     */
    public static void showInfoToast(JComponent component, String message, Point location, long duration) {
        new Toast(component, location, message, duration, INFO_TYPE);
    }

    public static void showWarningToast(JComponent component, String message, Point location, long duration) {
        new Toast(component, location, message, duration, WARNING_TYPE);
    }

    public static void showErrorToast(JComponent component, String message, Point location, long duration) {
        new Toast(component, location, message, duration, ERROR_TYPE);
    }
}
