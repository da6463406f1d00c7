/*
 * Lets the user pick a start and end date with two pickers and, on OK, hands the range to a
 * listener in chronological order. Each picker's action listener copies its current date into a
 * field, and onOk reads those fields; if either is missing, a message is shown instead.
 * setDateForFirstOpening presets both pickers and both fields so OK works without further clicks.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdatepicker.DateModel;
import org.jdatepicker.JDatePicker;

public class DateRangePanel extends JPanel {
    public interface DateRangeSelectedListener{
        void onDateRangeSelected(final Date startDate, final Date endDate);
    }

    private final JDatePicker mDatePickerStart;
    private final JDatePicker mDatePickerEnd;
    /**
     * Last dates read from the pickers; null while a picker has no value.
     */
    private Date mStartDate;
    private Date mEndDate;
    private DateRangeSelectedListener mListener=null;

    public DateRangePanel(){

        mDatePickerStart = new JDatePicker();
        mDatePickerStart.addActionListener(mOnDateChangedStart);
        mStartDate = getDate(mDatePickerStart);

        mDatePickerEnd = new JDatePicker();
        mDatePickerEnd.addActionListener(mOnDateChangedEnd);
        mEndDate = getDate(mDatePickerEnd);

        doGUILayout();
    }

    private void doGUILayout(){
        PBLabel startLabel=new PBLabel("Start:");
        PBLabel endLabel=new PBLabel("End:");
        PBButton okButton = new PBButton("OK");
        okButton.addActionListener(e->{
            onOk();
        });

        this.setLayout(new MigLayout("fill, insets 0"));
        this.add(startLabel, "growx, pushx");
		this.add(mDatePickerStart, " growx, pushx, w 65%, wrap");
        this.add(endLabel, " growx, pushx");
        this.add(mDatePickerEnd, "growx, pushx, w 65%");
        this.add(okButton, "pushx, growx");
    }

    /**
     * Dates are swapped when needed, so a later start and an earlier end reach the listener as
     * earlier first. Nothing is sent when no listener is set.
     */
    private void onOk(){
        if(mStartDate==null || mEndDate==null){
            BaseFrame.showMessageDialog("Start Date or End Date is not set");
            return;
        }
        if(mListener!=null){
            if(mStartDate.compareTo(mEndDate)<=0){
                mListener.onDateRangeSelected(mStartDate, mEndDate);
            }
            else{
                mListener.onDateRangeSelected(mEndDate, mStartDate);
            }
        }
    }

    /**
     * Returns null when the picker has no value; the unchecked cast assumes the picker's model
     * holds a Calendar.
     */
    private Date getDate(final JDatePicker datePicker){
        DateModel<Calendar> model = (DateModel<Calendar>) datePicker.getModel();
        Calendar value=model.getValue();
        if(value!=null){
            model.setValue(value);
            return value.getTime();
        }
        return null;
    }

    private final ActionListener mOnDateChangedStart=new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {
            mStartDate= getDate(mDatePickerStart);
        }
    };

    private final ActionListener mOnDateChangedEnd=new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {
            mEndDate= getDate(mDatePickerEnd);
        }
    };

    public void setListener(DateRangeSelectedListener listener){
        this.mListener=listener;
    }

    /**
     * Reads the picker directly instead of the stored field.
     */
    public Date getStartDate(){
        return getDate(mDatePickerStart);
    }

    public Date getEndDate(){
        return getDate(mDatePickerEnd);
    }

    /**
     * Sets the given calendar as start and the current time as end, and keeps the stored fields in
     * step with both pickers. lastTestCalendarDate must not be null, because its time is read.
     */
    public void setDateForFirstOpening(Calendar lastTestCalendarDate) {
        DateModel<Calendar> modelStart = (DateModel<Calendar>) mDatePickerStart.getModel();
        modelStart.setValue(lastTestCalendarDate);
        modelStart.setSelected(true);
        mStartDate = lastTestCalendarDate.getTime();

        if(mEndDate != Calendar.getInstance().getTime()) {
            DateModel<Calendar> modelEnd = (DateModel<Calendar>) mDatePickerEnd.getModel();
            modelEnd.setValue(Calendar.getInstance());
            modelEnd.setSelected(true);
            mEndDate = Calendar.getInstance().getTime();
        }

    }
}
