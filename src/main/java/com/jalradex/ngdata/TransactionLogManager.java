/*
 * Process-wide manager that builds and saves transaction logs through NGUserDataStorage.
 * getInstance creates the singleton on demand, and init must supply a non-null storage before any
 * log is written. isEnabled is true only while storage is set and the enabled flag is on. Single
 * logs are stamped with the current time and the analyzer origin, then saved; storage exceptions
 * are logged rather than thrown. Bulk methods read matching results from storage, build one log
 * per result and save them in one call. release clears the storage and the singleton, so the next
 * getInstance needs init again.
 */
package com.jalradex.ngdata;

import com.jalradex.SubAction;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.ITransactionLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionLogManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionLogManager.class);

    private static TransactionLogManager sInstance;

    public static TransactionLogManager getInstance() {
        if (sInstance == null) {
            sInstance = new TransactionLogManager();
        }
        return sInstance;
    }


    private NGUserDataStorage mDb;
    private boolean mEnabled;


    /**
     * Only the first successful init takes effect. Later calls are ignored with a warning, and a
     * null db leaves both storage and flag untouched.
     */
    public void init(NGUserDataStorage db, boolean isEnabled) {
        if (mDb != null) {
            LOGGER.warn("Error initializing Transaction Manager: already initialized");
            return;
        }
        if (db == null) {
            LOGGER.error("Error initializing Transaction Manager: database is null");
            return;
        }
        mDb = db;
        mEnabled = isEnabled;
    }

    /**
     * Managers that callers still hold lose their storage, so isEnabled turns false for them; the
     * enabled flag itself is left as it was.
     */
    public void release() {
        LOGGER.info("Transaction Manager instance released");
        mDb = null;
        sInstance = null;
    }

    /**
     * Accepts only startDate > 0 and endDate >= startDate, so 1000..1000 is accepted and 0..500 is
     * not. Null is returned for a rejected range, when disabled, or on error, and callers cannot
     * tell these apart.
     */
    public Collection<ITransactionLog> createBulkTransactionLogs(long startDate, long endDate, String userName, String userType, int transactionType) {
        if (startDate > 0 && endDate >= startDate && isEnabled()) {
            try {
                return createBulkLogs(mDb.getResultsIterator(false, startDate, endDate), userName, userType, transactionType);
            } catch (Exception e) {
                LOGGER.error("Transaction Manager: error creating bulk logs ", e);
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Null or empty ids give null, as do disabled storage and storage errors.
     */
    public Collection<ITransactionLog> createBulkTransactionLogs(Integer[] ids, String userName, String userType, int transactionType) {
        if (ids != null && ids.length > 0 && isEnabled()) {
            try {
                return createBulkLogs(mDb.getResultsByIds(ids).iterator(), userName, userType, transactionType);
            } catch (Exception e) {
                LOGGER.error("Transaction Manager: error creating bulk logs ", e);
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Checks only for storage, so logs are cleared even while logging is disabled.
     */
    public void clearTransactionLogs() {
        if (mDb != null) {
            try {
                mDb.clearTransactionLogs();
            } catch (Exception e) {
                LOGGER.error("Transaction Manager: error clearing logs ", e);
            }
        }
    }

    public void createTransactionLog(AnalysisResult result, String userName, String userType, int transactionType) {
        // The cast selects the overload taking a sub-action list explicitly.
        createTransactionLog(result, userName, userType, transactionType, (ArrayList<SubAction>) null);
    }

    /**
     * Wraps the single description and type into a new one-element sub-action list.
     */
    public void createTransactionLog(AnalysisResult result, String userName, String userType, int transactionType, int subActionType, String subActionDescription) {
        ArrayList<SubAction> subActions = new ArrayList<>();
        subActions.add(new SubAction(subActionDescription, subActionType));
        createTransactionLog(result, userName, userType, transactionType, subActions);
    }

    /**
     * Without a result the log falls back to test id -1 and test time -1 and is attached to
     * nothing. With a result, the returned log is passed to the result even when it is null
     * because logging is disabled.
     */
    public void createTransactionLog(AnalysisResult result, String userName, String userType, int transactionType, ArrayList<SubAction> subActions) {
        if (result == null) {
            createTransactionLog(userName, userType, transactionType);
        } else {
            TransactionLog log = createTransactionLog(result.getTestId(), result.getDate(), userName, userType, transactionType, subActions);
            result.addTransactionLog(log);
        }
    }

    public void createTransactionLog(String userName, String userType, int transactionType) {
        // -1 in both fields marks a log not tied to any test.
        createTransactionLog(-1, -1L, userName, userType, transactionType);
    }

    public TransactionLog createTransactionLog(int testId, long testTimeStamp, String userName, String userType, int transactionType) {
        return createTransactionLog(testId, testTimeStamp, userName, userType, transactionType, (ArrayList<SubAction>) null);
    }

    /**
     * Returns null when disabled. When enabled, the log is returned even if saving failed, because
     * saveTransactionLog only logs the exception.
     */
    public TransactionLog createTransactionLog(int testId, long testTimeStamp, String userName, String userType, int transactionType, ArrayList<SubAction> subActions) {
        TransactionLog log = null;
        if (isEnabled()) {
            log = getNewTransactionLog(testId, testTimeStamp, userName, userType, transactionType, subActions);
            saveTransactionLog(log);
        }
        return log;
    }

    private void saveTransactionLog(TransactionLog log) {
        try {
            mDb.createTransactionLog(log);
        } catch (Exception e) {
            LOGGER.error("Transaction Manager: error creating single log", e);
        }
    }

    /**
     * Yields an empty list on any failure, including before init, where the null storage raises an
     * exception that is caught here.
     */
    @SuppressWarnings("unused")
    public Collection<ITransactionLog> getAllTransactionLog(boolean ascending) {
        try {
            return mDb.getAllTransactionLogs(ascending);
        } catch (Exception e) {
            LOGGER.error("Transaction Manager: error creating single log ", e);
            return new ArrayList<>();
        }
    }

    public void setEnabled(boolean isEnabled) {
        mEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return mDb != null && mEnabled;
    }

    /**
     * Every result is turned into a log in memory before one storage call saves them all.
     * Exceptions propagate to the public bulk methods, which log them and return null. The result
     * is copied into a new list so it can be returned as a collection of ITransactionLog.
     */
    private Collection<ITransactionLog> createBulkLogs(Iterator<? extends IAnalysisResult> itr, String userName, String userType, int transactionType) throws Exception {
        if (itr != null) {
            Collection<TransactionLog> logs = new ArrayList<>();
            itr.forEachRemaining(result -> logs.add(getNewTransactionLog(result.getTestId(), result.getDate(), userName, userType, transactionType, null)));
            mDb.createTransactionLog(logs);
            return new ArrayList<>(logs);
        }
        return null;
    }

    /**
     * The log time is the current clock, while the test time comes from the caller. Origin is
     * always the analyzer origin, and a null sub-action list leaves the log with no sub-actions.
     */
    private TransactionLog getNewTransactionLog(int testId, long testTime, String userName, String userType, int transactionType, ArrayList<SubAction> subActions) {
        TransactionLog log = new TransactionLog();
        log.setTestIdAndTimeStamp(testId, testTime);
        log.setTimestamp(System.currentTimeMillis());
        log.setUser(userName);
        log.setUserType(userType);
        log.setAction(transactionType);
        log.setOrigin(TransactionLog.ANALYZER_ORIGIN);
        log.addSubActions(subActions);
        return log;
    }
}
