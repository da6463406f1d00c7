/*
 * Mutable record of a calibration entry's name, status and requested and completed counts, which
 * CalibrationReportTableModel reads to fill its rows.
 */
package com.jalradex.uimodel;

public class CalibrationItem {

    private String mName;
    private String mStatus;
    private int mRequestedNum;
    private int mCompletedNum;

    /**
     * This form leaves both counts at 0.
     */
    public CalibrationItem(String name, String status) {
        mName = name;
        mStatus = status;
    }

    public CalibrationItem(String name, String status, int requestedNum, int completedNum) {
        mName = name;
        mStatus = status;
        mRequestedNum = requestedNum;
        mCompletedNum = completedNum;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setRequestedNum(int requestedNum) {
        mRequestedNum = requestedNum;
    }

    public void setCompletedNum(int completedNum) {
        mCompletedNum = completedNum;
    }

    public String getName() {
        return mName;
    }

    public String getStatus() {
        return mStatus;
    }

    public int getRequestedNum() {
        return mRequestedNum;
    }

    public int getCompletedNum() {
        return mCompletedNum;
    }
}
