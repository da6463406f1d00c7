/*
 * ORMLite row recording one audit action: the action code, when it was logged, the affected test
 * id and test time, the user, the user type and the origin. Any sub-actions are stored as one
 * serialized column. The time zone is kept only in memory. Sub-actions are added through
 * addSubAction or addSubActions, and getSubActions hands out a copy of the list.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.SubAction;
import com.jalradex.ngdata.model.ITransactionLog;

import java.util.ArrayList;

@DatabaseTable(tableName = TransactionLog.TABLE_NAME)
public class TransactionLog implements ITransactionLog {

    static final String TABLE_NAME = "TransactionLog";
    static final String TEST_ID_COLUMN = "testId";
    static final String TEST_TIMESTAMP_COLUMN = "testTimestamp";
    static final String TRANSACTION_LOG_TIMESTAMP_COLUMN = "timestamp";

    /**
     * Action codes stored in the action column.
     */
    public static final int DELETE_ACTION = 1;
    public static final int SET_OUTLIER_FLAG_ACTION = 2;
    public static final int UNSET_OUTLIER_FLAG_ACTION = 3;
    public static final int DELETE_ALL_RESULTS_ACTION = 4;
    public static final int CAL_CHECK_PASS_ACTION = 5;
    public static final int CAL_CHECK_FAIL_ACTION = 6;
    public static final int CAL_CHECK_LOCKED_ACTION = 7;
    public static final int CAL_CHECK_UNLOCKED_ACTION = 8;
    public static final int DELETED_OUTLIER_IN_AVG_ACTION = 9;
    public static final int TEST_INFO_CHANGED_ACTION = 10;
    public static final String ANALYZER_ORIGIN = "analyzer";
    public static final String CLOUD_ORIGIN = "cloud";
    /**
     * Sub-action codes form a separate numbering that reuses values 1 and 2, so a number's meaning
     * depends on whether it sits in action or in a SubAction.
     */
    public static final int TEST_INFO_ADD_SUB_ACTION = 1;
    public static final int TEST_INFO_EDIT_SUB_ACTION = 2;

    /**
     * allowGeneratedIdInsert lets a row with a preset logId, such as one built by the copy
     * constructor, be inserted under that id instead of a new one.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int logId;
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private int testId;
    @DatabaseField
    private long testTimestamp;
    @DatabaseField
    private int action;
    @DatabaseField
    private String userType;
    @DatabaseField
    private String user;
    @DatabaseField
    private String origin;
    /**
     * The whole list is written as one serialized value, so every SubAction in it must be
     * serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<SubAction> subActions;

    /**
     * No DatabaseField annotation, so the time zone is never saved and is null after loading.
     */
    private String mTimeZone;

    public TransactionLog() { // Needed for Ormlite
    }

    /**
     * Copies seven fields only; origin, sub-actions and time zone start null in the copy.
     */
    public TransactionLog(final ITransactionLog copy) {
        logId = copy.getLogId();
        timestamp = copy.getTimestamp();
        testId = copy.getTestId();
        testTimestamp = copy.getTestTimestamp();
        user = copy.getUser();
        userType = copy.getUserType();
        action = copy.getAction();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTestIdAndTimeStamp(int testId, long testTimestamp) {
        this.testId = testId;
        this.testTimestamp = testTimestamp;
    }

    @Override
    public int getTestId() {
        return testId;
    }

    @Override
    public long getTestTimestamp() {
        return testTimestamp;
    }

    public void setAction(int action) {
        this.action = action;
    }

    @Override
    public int getAction() {
        return action;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getUser() {
        return user;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    @Override
    public String getUserType() {
        return userType;
    }

    @Override
    public int getLogId() {
        return logId;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public ArrayList<SubAction> getSubActions() {
        // Returns a new list, so callers cannot add to the stored one; the SubAction elements
        // themselves are shared.
        return subActions != null ? new ArrayList<>(subActions) : null;
    }

    /**
     * Null is ignored; the list is created on the first real sub-action.
     */
    public void addSubAction(SubAction subAction) {
        if (subAction != null) {
            if (subActions == null) {
                subActions = new ArrayList<>();
            }
            subActions.add(subAction);
        }
    }

    /**
     * When no list exists yet, the given list is adopted by reference, so later addSubAction calls
     * append to the caller's list. A null argument in that case leaves the field null.
     */
    public void addSubActions(ArrayList<SubAction> subActions) {
        if (this.subActions == null) {
            this.subActions = subActions;
        } else {
            this.subActions.addAll(subActions);
        }
    }

    @Override
    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
    }

    @Override
    public String getTimeZone() {
        return mTimeZone;
    }


}
