/*
 * Shows a titled panel with start and end date pickers, a Filter button and an Ok button, and
 * reports the chosen range and filter changes to one optional DateSelectorInterface callback. Ok
 * and doRefresh both run doDateChanged, which reads both pickers and passes them to
 * notifyListener. notifyListener keeps the end from falling before the start and records the start
 * in mLastSelectedCalendarDate. setLatestTestTime stores a time in that same calendar and widens
 * the pickers to cover it before it optionally reports. Nothing is reported until setCallback has
 * supplied a listener.
 */
package com.jalradex.components;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.utils.IconFactory;
import com.jalradex.view.FilterSetupDialog;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdatepicker.JDatePicker;
import org.jdatepicker.UtilCalendarModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateSelectorPanel extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(DateSelectorPanel.class);

    private final UtilCalendarModel  mDateStart;
    private final UtilCalendarModel  mDateEnd;
    /**
     * Reference point for updateDatesIfNecessary: it holds the last reported start, or the latest
     * time passed to setLatestTestTime.
     */
    private final Calendar mLastSelectedCalendarDate;
    private DateSelectorInterface mCallback;
    /**
     * Starts as every available type, flattened. The dialog receives this list itself and
     * getFilteredAppTypes returns the same list object, so both work on one shared list.
     */
    private final List<ApplicationType> mFilteredAppTypes = new ArrayList<>();


    public DateSelectorPanel(@Nonnull ApplicationType[][] availableAppTypes) {
        super(new MigLayout("fill, insets 0"));
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), "Date Range"));
        mLastSelectedCalendarDate = Calendar.getInstance();
        mDateStart = new UtilCalendarModel(mLastSelectedCalendarDate);
        mDateEnd = new UtilCalendarModel(mLastSelectedCalendarDate);
        JDatePicker startPicker = new JDatePicker(mDateStart);
        JDatePicker endPicker = new JDatePicker(mDateEnd);


        // Flattens the rows in order, so rows [[A, B], [C]] give the list [A, B, C].
        final List<ApplicationType> availableAppTypesList = Stream.of(availableAppTypes)
                .flatMap(Stream::of)
                .collect(Collectors.toList());
        mFilteredAppTypes.addAll(availableAppTypesList);

        JButton filterButton = new JButton("Filter");
        filterButton.setIcon(IconFactory.createIcon("/icons/svg/filter.svg", 12,13));
        filterButton.setHorizontalTextPosition(JButton.LEFT);
        filterButton.addActionListener(e->doShowFilterSetup(availableAppTypesList));

        JButton okButton = new JButton("Ok");
        okButton.addActionListener(e->doDateChanged());

        add(new JLabel("Start: "), "sg labels");
        add(startPicker, "grow");
        add(filterButton, "wrap, sg buttons");

        add(new JLabel("End:"), "sg labels");
        add(endPicker, "grow");
        add(okButton, "w pref!, sg buttons");
    }

    private void doShowFilterSetup(List<ApplicationType> availableAppTypes) {
        FilterSetupDialog filterSetupDialog = new FilterSetupDialog(
                availableAppTypes,
                mFilteredAppTypes,
                ()-> {
                    if (mCallback != null) {
                        mCallback.onFilterChanged();
                    }
                });
        filterSetupDialog.setResizable(false);
        // Being modal, setVisible below blocks until the dialog is closed.
        filterSetupDialog.setModal(true);

        // Any exception while sizing or showing the dialog is logged and shown to the user, so it
        // does not propagate out of the button's action listener.
        try {
            filterSetupDialog.pack();
            filterSetupDialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
            filterSetupDialog.setVisible(true);
        } catch (Exception e) {
            logger.error("", e);
            BaseFrame.showMessageDialog("Error Creating Filter Setup Dialog.");
        }
    }

    private void doDateChanged() {
        notifyListener(getDate(true), getDate(false));
    }

    private Date getDate(boolean startDate) {
        Calendar value = startDate ? mDateStart.getValue() : mDateEnd.getValue();
        return value != null ? value.getTime() : null;
    }

    /**
     * No start date means nothing is reported. A missing end, or an end before the start, is
     * replaced by the start, and the end picker is moved to match. For example, an end three days
     * before the start becomes a zero-length range at the start.
     */
    private void notifyListener(Date start, Date end) {
        if (start == null) {
            return;
        }
        if (end == null || end.before(start)) {
            end = start;
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            mDateEnd.setValue(calendar);
        }
        // Recorded before the callback check, so later setLatestTestTime comparisons use this
        // start even when no listener is set.
        mLastSelectedCalendarDate.setTime(start);
        if (mCallback == null) {
            return;
        }
        mCallback.onDateRangeSelected(start, end);
    }

    public void setCallback(DateSelectorPanel.DateSelectorInterface callback) {
        mCallback = callback;
    }

    public void doRefresh() {
        doDateChanged();
    }

    /**
     * Widens the picker range to include the stored time. A start after it is moved back to it,
     * and an end before it is moved forward to it. A range that already covers it is left as is.
     */
    private void updateDatesIfNecessary() {
        if(mLastSelectedCalendarDate == null) {
            return;
        }
        final Date startDate = getDate(true);
        final Date endDate = getDate(false);
        if(startDate == null || startDate.after(mLastSelectedCalendarDate.getTime())) {
            mDateStart.setValue(mLastSelectedCalendarDate);
        }
        if(endDate == null || endDate.before(mLastSelectedCalendarDate.getTime())) {
            mDateEnd.setValue(mLastSelectedCalendarDate);
        }
    }

    public void setLatestTestTime(Date testTime) {
        setLatestTestTime(testTime, true);
    }
    /**
     * A null time is ignored completely. With notify set, the range is reported at once, and that
     * report overwrites the stored time with the current start.
     */
    public void setLatestTestTime(Date testTime, boolean notify) {
        if(testTime != null) {
            mLastSelectedCalendarDate.setTime(testTime);
            updateDatesIfNecessary();
            if(notify) {
                doDateChanged();
            }
        }
    }

    public List<ApplicationType> getFilteredAppTypes() {
        return mFilteredAppTypes;
    }

    public interface DateSelectorInterface {
        void onDateRangeSelected(Date start, Date end);
        void onFilterChanged();
    }
}
