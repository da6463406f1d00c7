/*
 * Shows a warning dialog that offers to postpone or to run an energy calibration, and limits how
 * often it appears. The next reminder time starts at construction, so the first getConfirmation
 * call shows the dialog. Picking the postpone option moves that time ahead by the configured
 * number of minutes.
 */
package com.jalradex.utils;

import java.awt.Component;

import javax.measure.unit.SI;
import javax.swing.JOptionPane;

import org.jscience.geography.coordinates.Time;

public class RemindMeLater {
    /**
     * Matches the index of the "Energy Cal" button in the options array.
     */
    public static final int E_CAL_OPTION = 1;

    private String mMsg;
    private long mNextReminderTime;
    private Component mParent = null;
    private Time mReminderLaterTime;

    public RemindMeLater(Component parent, String msg, int min) {
        mNextReminderTime = System.currentTimeMillis();
        mParent = parent;
        mMsg = msg;
        mReminderLaterTime = Time.valueOf(min, SI.SECOND.times(60));
    }

    public int getConfirmation() {
        // returned when no dialog was shown
        int response = -2;

        if (System.currentTimeMillis() >= mNextReminderTime) {
            String[] options = {
                    String.format("Remind Me Later(%d mins)", mReminderLaterTime.longValue(SI.SECOND.times(60))),
                    "Energy Cal"
            };
            response = JOptionPane.showOptionDialog(mParent, mMsg, "WARNING", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, options, options[1]);

            // showOptionDialog returns the chosen button's index; index 0, postpone, equals
            // YES_OPTION. Closing the dialog returns CLOSED_OPTION, -1, and schedules nothing.
            if (response == JOptionPane.YES_OPTION) {
                mNextReminderTime = System.currentTimeMillis() + mReminderLaterTime.longValue(SI.MILLI(SI.SECOND));
            }
        }
        return response;
    }

    public void setRemindmeLaterTime(int min) {
        mReminderLaterTime = Time.valueOf(min, SI.SECOND.times(60));
    }
}
