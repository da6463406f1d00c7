package com.jalradex.ngdata;

import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.jalradex.ApplicationType;
import com.jalradex.AttachmentConstants;
import com.jalradex.CollectionUtil;
import com.jalradex.FlagUtil;
import com.jalradex.PassFailResult;
import com.jalradex.RohsType;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IAttachment;
import com.jalradex.ngdata.model.IAttachmentIterator;
import com.jalradex.ngdata.model.IBeamMetadata;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IConfigurationRequest;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IResultItem;
import com.jalradex.ngdata.model.IResultProvider;
import com.jalradex.ngdata.model.IResultsDescriptorIterator;
import com.jalradex.ngdata.model.IResultsIterator;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.ngdata.model.ITransactionLog;
import com.jalradex.utils.EncryptUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method here that returns single AnalysisResult objects or lists of them passes each
 * through inflateResult, so they come back with child lists loaded and private fields decrypted;
 * only the iterators hand out rows through their own classes.
 */
public class NGUserDataStorage implements IResultProvider {

    /**
     * executeCallableInTransaction logs a warning when a callable body runs longer than this many
     * milliseconds. For example, a save taking 40 ms logs "SaveResult took: 40 mSec", while one
     * taking exactly 25 ms does not, because the test is strictly greater.
     */
    private static final int LOG_THRESHOLD_MS = 25;
    /**
     * Shared by all instances and assigned only by the package-private constructor; every method
     * that logs assumes it has been set.
     */
    protected static Logger sLogger = null;
    /**
     * Gates the SQL-string and table-count logging; it is read on each call, so a change applies
     * to the next query that is built.
     */
    protected boolean mIsAdvancedLoggingEnabled;
    /**
     * When null, nothing in this class is encrypted or decrypted; when set, the same key is passed
     * to EncryptUtils for both directions.
     */
    protected byte[] mEncryptionKey;

    ///Daos in UserData
    private Dao<AnalysisResult, Integer> mAnalysisResultDao;
    /**
     * Used only by the descriptor iterators; createTablesAndGetDaos creates this DAO but no table
     * for its class.
     */
    private Dao<AnalysisResultDescriptor, Integer> mAnalysisResultDescriptorDao;
    private Dao<ResultLinks, Void> mResultLinksDao;
    private Dao<ChemInfo, Void> mChemInfoDao;
    private Dao<TestInfoValue, Void> mTestInfoValueDao;
    private Dao<TestInfoTemplateField, Integer> mTestInfoTemplateFieldDao;
    private Dao<TestInfoTemplateFieldValue, Long> mTestInfoTemplateFieldValueDao;
    private Dao<Formula, Void> mFormulaDao;
    private Dao<FormulaToResults, Integer> mFormulaToResultsDao;
    private Dao<StandardizationAction, Integer> mStandardizationActionDao;
    private Dao<Attachment, Void> mAttachmentDao;
    private Dao<BeamMetadata, Void> mBeamMetadataDao;
    private Dao<UserSetting, Void> mUserSettingDao;
    private Dao<TransactionLog, Integer> mTransactionLogDao;
    private Dao<ConfigurationRequest, Integer> mConfigurationRequestDao;
    private Dao<ResultItem, Void> mResultItemDao;

    /**
     * Holds every table this class touches; all DAOs and raw connections here are created against
     * it.
     */
    protected ConnectionSource mUserDataDb;
    /**
     * Read only by getDbVersion when it is asked for the non-user database.
     */
    protected ConnectionSource mCalDataDb;

    /**
     * Static and single-threaded, so every callable submitted by any instance runs one at a time,
     * in submission order, on the thread named NgStorage. A callable already running there must
     * never submit another callable and wait for it, because the only worker would then block on
     * itself.
     */
    protected static ExecutorService sExecutorService = Executors.newSingleThreadExecutor(runnable ->
    {
        return new Thread(runnable, "NgStorage");
    });

    /**
     * maximum number of ids passed to one IN() clause when deleting in bulk
     */
    private final static int MAX_BULK_SIZE_TO_DELETE_AT_ONCE = 999;

    /**
     * Keeps Results.pictureCount in step with Attachment inserts: each new attachment of type 0
     * with subtype 0 or 1 adds one to the count of the result named by its analysisResult_id, and
     * other attachments leave the count unchanged.
     */
    private final static String PICTURE_COUNT_INC_TRIGGER = "CREATE TRIGGER IF NOT EXISTS pictureCountIncrement" +
            " AFTER INSERT ON Attachment" +
            " BEGIN" +
            " UPDATE Results set pictureCount = pictureCount + 1" +
            " WHERE NEW.type = 0 AND (NEW.subtype = 0 OR NEW.subtype = 1) AND testId = NEW.analysisResult_id;" +
            " END";
    /**
     * Mirrors the increment trigger and runs before the row is removed, while OLD still holds its
     * values. saveResult deletes and reinserts a result's attachments, and together the two
     * triggers leave the count unchanged when the attachment set is the same.
     */
    private final static String PICTURE_COUNT_DEC_TRIGGER = "CREATE TRIGGER IF NOT EXISTS pictureCountDecrement" +
            " BEFORE DELETE ON Attachment" +
            " BEGIN" +
            " UPDATE Results set pictureCount = pictureCount - 1" +
            " WHERE OLD.type = 0 AND (OLD.subtype = 0 OR OLD.subtype = 1) AND testId = OLD.analysisResult_id;" +
            " END";

    /**
     * After a TestInfoValue row is deleted, removes its template field only if that field is
     * already marked inUse = 0 and no other TestInfoValue references it. Archived fields therefore
     * disappear with their last value, while in-use fields stay.
     */
    private static final String DELETE_NOT_ASSOCIATED_TEST_INFO_FIELDS_TRIGGER = "CREATE TRIGGER IF NOT EXISTS deleteNotAssociatedTestInfoFieldsWithResults" +
            " AFTER DELETE ON TestInfoValue" +
            " BEGIN" +
            " DELETE FROM TestInfoTemplateField" +
            " WHERE id = OLD.testInfoTemplateField_id AND inUse = 0 AND (SELECT COUNT(*) FROM TestInfoValue WHERE testInfoTemplateField_id = OLD.testInfoTemplateField_id) = 0;" +
            " END";

    public void setIsAdvancedLoggingEnabled(boolean isAdvancedLoggingEnabled) {
        this.mIsAdvancedLoggingEnabled = isAdvancedLoggingEnabled;
    }

    /**
     * Sets up nothing. Before any other method is used, mUserDataDb must be assigned,
     * createTablesAndGetDaos must run and sLogger must be set.
     */
    public NGUserDataStorage() {

    }

    NGUserDataStorage(Callable<ConnectionSource> connectionSource) throws Exception {
        mUserDataDb = connectionSource.call();
        sLogger = LoggerFactory.getLogger(NGUserDataStorage.class.getSimpleName());
        createTablesAndGetDaos();
        DatabaseConnection connection = mUserDataDb.getReadWriteConnection("ForeignKey");
        connection.executeStatement("PRAGMA foreign_keys=1", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        mUserDataDb.releaseConnection(connection);
    }

    /**
     * createTablesAndGetDaos runs these in this order after the tables exist, because each trigger
     * names the Attachment, Results, TestInfoValue or TestInfoTemplateField tables. IF NOT EXISTS
     * lets them run again on an existing database without error.
     */
    private static final String[] TRIGGERS = {
            PICTURE_COUNT_INC_TRIGGER,
            PICTURE_COUNT_DEC_TRIGGER,
            DELETE_NOT_ASSOCIATED_TEST_INFO_FIELDS_TRIGGER
    };

    /**
     * Caches all template test info fields, archived ones included, for every instance.
     * populateTestInfoFields fills it when first needed, and each method that creates, updates,
     * reorders or deletes template fields sets it to null so the next inflation reloads it.
     */
    protected static Vector<ITestInfoField> sTemplateTestInfoFields;

    /**
     * Creates each missing table, installs the triggers, then builds one DAO per entity and
     * returns them in creation order for dumpDbCounts. Tables come before triggers because CREATE
     * TRIGGER needs its target tables to exist.
     */
    protected List<Dao> createTablesAndGetDaos() throws SQLException {
        TableUtils.createTableIfNotExists(mUserDataDb, AnalysisResult.class);
        TableUtils.createTableIfNotExists(mUserDataDb, ResultLinks.class);
        TableUtils.createTableIfNotExists(mUserDataDb, ChemInfo.class);
        TableUtils.createTableIfNotExists(mUserDataDb, TestInfoTemplateField.class);
        TableUtils.createTableIfNotExists(mUserDataDb, TestInfoValue.class);
        TableUtils.createTableIfNotExists(mUserDataDb, TestInfoTemplateFieldValue.class);
        TableUtils.createTableIfNotExists(mUserDataDb, Formula.class);
        TableUtils.createTableIfNotExists(mUserDataDb, FormulaToResults.class);
        TableUtils.createTableIfNotExists(mUserDataDb, StandardizationAction.class);
        TableUtils.createTableIfNotExists(mUserDataDb, Attachment.class);
        TableUtils.createTableIfNotExists(mUserDataDb, BeamMetadata.class);
        TableUtils.createTableIfNotExists(mUserDataDb, UserSetting.class);
        TableUtils.createTableIfNotExists(mUserDataDb, TransactionLog.class);
        TableUtils.createTableIfNotExists(mUserDataDb, ConfigurationRequest.class);
        TableUtils.createTableIfNotExists(mUserDataDb, ResultItem.class);

        DatabaseConnection connection = mUserDataDb.getReadWriteConnection("CreateTriggers");
        for (String sql : TRIGGERS) {
            connection.executeStatement(sql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }
        mUserDataDb.releaseConnection(connection);

        List<Dao> daosInDb = new ArrayList<>();

        mAnalysisResultDao = DaoManager.createDao(mUserDataDb, AnalysisResult.class);
        daosInDb.add(mAnalysisResultDao);

        mAnalysisResultDescriptorDao = DaoManager.createDao(mUserDataDb, AnalysisResultDescriptor.class);
        daosInDb.add(mAnalysisResultDescriptorDao);

        mResultLinksDao = DaoManager.createDao(mUserDataDb, ResultLinks.class);
        daosInDb.add(mResultLinksDao);

        mChemInfoDao = DaoManager.createDao(mUserDataDb, ChemInfo.class);
        daosInDb.add(mChemInfoDao);

        mTestInfoTemplateFieldDao = DaoManager.createDao(mUserDataDb, TestInfoTemplateField.class);
        daosInDb.add(mTestInfoTemplateFieldDao);

        mTestInfoValueDao = DaoManager.createDao(mUserDataDb, TestInfoValue.class);
        daosInDb.add(mTestInfoValueDao);

        mTestInfoTemplateFieldValueDao = DaoManager.createDao(mUserDataDb, TestInfoTemplateFieldValue.class);
        daosInDb.add(mTestInfoTemplateFieldValueDao);

        mFormulaDao = DaoManager.createDao(mUserDataDb, Formula.class);
        daosInDb.add(mFormulaDao);

        mFormulaToResultsDao = DaoManager.createDao(mUserDataDb, FormulaToResults.class);
        daosInDb.add(mFormulaToResultsDao);

        mStandardizationActionDao = DaoManager.createDao(mUserDataDb, StandardizationAction.class);
        daosInDb.add(mStandardizationActionDao);

        mAttachmentDao = DaoManager.createDao(mUserDataDb, Attachment.class);
        daosInDb.add(mAttachmentDao);

        mBeamMetadataDao = DaoManager.createDao(mUserDataDb, BeamMetadata.class);
        daosInDb.add(mBeamMetadataDao);

        mUserSettingDao = DaoManager.createDao(mUserDataDb, UserSetting.class);
        daosInDb.add(mUserSettingDao);

        mTransactionLogDao = DaoManager.createDao(mUserDataDb, TransactionLog.class);
        daosInDb.add(mTransactionLogDao);

        mConfigurationRequestDao = DaoManager.createDao(mUserDataDb, ConfigurationRequest.class);

        daosInDb.add(mConfigurationRequestDao);

        mResultItemDao = DaoManager.createDao(mUserDataDb, ResultItem.class);
        daosInDb.add(mResultItemDao);

        return daosInDb;
    }

    /**
     * Reads the AUTOINCREMENT counter that SQLite keeps in sqlite_sequence for the table, which is
     * the largest id ever issued there, even if that row has since been deleted. Any SQLException
     * is swallowed and -1 is returned, which callers treat as having no counter.
     */
    protected long getLastRowId(DatabaseConnection connection, String tableName) {
        long lastId = -1;
        try {
            lastId = connection.queryForLong("SELECT seq FROM sqlite_sequence WHERE name='" + tableName + "'");
        } catch (SQLException ex) {
        }
        return lastId;
    }

    /**
     * Logs nothing unless advanced logging is on. For each DAO it logs the row count, and also the
     * last issued id when getLastRowId finds a counter above -1; tables without a counter get the
     * shorter line.
     */
    protected void dumpDbCounts(DatabaseConnection connection, String dbName, long schemaVersion, List<Dao> daos) throws SQLException {
        if (mIsAdvancedLoggingEnabled) {
            sLogger.info("{}: Dumping counts for schema version: {}", dbName, schemaVersion);
            for (Dao dao : daos) {
                String table = dao.getTableName();
                long lastRowId = getLastRowId(connection, table);
                if (lastRowId > -1) {
                    sLogger.info("{}: Table {} has {} rows, last rowId={}", dbName, table, dao.countOf(), lastRowId);
                }
                else {
                    sLogger.info("{}: Table {} has {} rows", dbName, table, dao.countOf());
                }
            }
        }
    }

    /**
     * Drops every DAO reference, so later calls through this instance fail until
     * createTablesAndGetDaos runs again. Because it is synchronized, it cannot run while a
     * synchronized method of this instance is waiting on its callable.
     */
    protected synchronized void clearUserDbDaos() {
        mAnalysisResultDao = null;
        mAnalysisResultDescriptorDao = null;
        mResultLinksDao = null;
        mChemInfoDao = null;
        mTestInfoTemplateFieldDao = null;
        mTestInfoValueDao = null;
        mFormulaDao = null;
        mFormulaToResultsDao = null;
        mStandardizationActionDao = null;
        mAttachmentDao = null;
        mBeamMetadataDao = null;
        mUserSettingDao = null;
        mTransactionLogDao = null;
        mConfigurationRequestDao = null;
        mResultItemDao = null;
    }

    /**
     * Runs the callable on the shared executor without a transaction and blocks until it finishes;
     * a failure inside surfaces from Future.get as an ExecutionException wrapping the cause.
     */
    protected static <T> T executeCallable(Callable<T> callable) throws Exception {
        Future<T> futureTask = sExecutorService.submit(callable);
        return futureTask.get();
    }


    /**
     * Runs the callable on the shared executor inside TransactionManager.callInTransaction, so its
     * statements commit together when it returns and roll back if it throws. The caller blocks for
     * the result, and failures surface from Future.get as an ExecutionException.
     */
    protected <T> T executeCallableInTransaction(ConnectionSource connectionSource, final String opName, final Callable<T> callable) throws Exception {
        // Only the callable body is timed, and the timing runs inside the transaction, so commit
        // time is not counted against LOG_THRESHOLD_MS.
        Callable<T> callableWithLogging = () ->
        {
            long start = System.currentTimeMillis();
            T retValue = callable.call();
            long elapsedMs = (System.currentTimeMillis() - start);
            if (elapsedMs > LOG_THRESHOLD_MS) {
                sLogger.warn(opName + " took: {} mSec", elapsedMs);
            }
            return retValue;
        };

        Future<T> futureTask = sExecutorService.submit(() ->
        {
            return TransactionManager.callInTransaction(connectionSource, callableWithLogging);
        });
        return futureTask.get();
    }

    /**
     * Writes the result's test info values and pushes any template value changes they imply.
     * Results with the calibration flag are skipped entirely. It must run after the result row
     * exists, because each value is stamped with result.getTestId().
     */
    private void insertTestInfoValues(@Nonnull AnalysisResult result) throws Exception {
        if (FlagUtil.isFlagSet(result.getAnalysisFlags(), FlagManager.CALIBRATION)) {
            return;
        }

        // A null or empty field list means the result carries no fields of its own, so the in-use
        // template fields are loaded and applied to it in place of its own selections.
        boolean testInfoFieldsEmpty = result.getTestInfoFields() == null || result.getTestInfoFields().isEmpty();

        List<Integer> ids = null;
        if (!testInfoFieldsEmpty) {
            ids = new ArrayList<Integer>(result.getTestInfoFields().size());

            for (ITestInfoField testInfoField : result.getTestInfoFields()) {
                ids.add(testInfoField.getId());
            }
        }

        // When the result has fields, ids limits the query to those templates whether or not they
        // are in use; when it has none, ids is null and the true flag keeps only in-use templates.
        // For example, fields with ids 3 and 5 give only "id IN (3,5)".
        List<TestInfoTemplateField> originalTestInfoTemplateFields = getTestInfoTemplateFields(ids, testInfoFieldsEmpty);
        Vector<ITestInfoField> originalTestInfoFields = StorageUtils.convertToTestInfoField(originalTestInfoTemplateFields);
        Vector<ITestInfoField> originalTestInfoFieldsToUpdate;

        // Both StorageUtils paths return the template fields whose stored values should be
        // rewritten; only the non-empty path rebuilds result.testInfoValues from the result's own
        // fields.
        if (testInfoFieldsEmpty) {
            originalTestInfoFieldsToUpdate = StorageUtils.applyTestInfoFieldsToResult(originalTestInfoFields, result);
        } else {
            originalTestInfoFieldsToUpdate = StorageUtils.doesOriginalTestInfoFieldsNeedsUpdating(originalTestInfoFields, result);
            populateTestInfoValues(result);
        }

        // The values saved are whatever list the result holds after the branch above.
        Collection<TestInfoValue> testInfoValueList = result.getTestInfoValues();

        if (testInfoValueList != null && !testInfoValueList.isEmpty()) {
            for (TestInfoValue testInfoValue : testInfoValueList) {
                testInfoValue.setAnalysisResultId(result.getTestId());
                mTestInfoValueDao.create(testInfoValue);
            }
        }

        // Template value updates run last, after the values are stored, and only when the
        // comparison reported changes.
        if (originalTestInfoFieldsToUpdate != null && !originalTestInfoFieldsToUpdate.isEmpty()) {
            updateTestInfoFieldValuesInDb(originalTestInfoFieldsToUpdate);
        }
    }

    /**
     * Replaces the result's TestInfoValue list with one new entry per field, in field order,
     * copying the template id, value text, value type and value id. The entries carry no result id
     * until insertTestInfoValues sets it.
     */
    private void populateTestInfoValues(AnalysisResult result) {
        List<TestInfoValue> testInfoValues = new ArrayList<TestInfoValue>(result.getTestInfoFields().size());

        for (int i = 0; i < result.getTestInfoFields().size(); i++) {
            ITestInfoField resultTestInfoField = result.getTestInfoFields().get(i);
            testInfoValues.add(new TestInfoValue(resultTestInfoField.getId(), resultTestInfoField.getTestInfoFieldValue(), resultTestInfoField.getTestInfoFieldValueType(), resultTestInfoField.getTestInfoFieldValueId()));
        }
        result.setTestInfoValues(testInfoValues);
    }

    /**
     * Removes every TestInfoValue row of the result. Each deleted row fires the template cleanup
     * trigger, which can delete an archived template field whose last value this was.
     */
    private void deleteTestInfoValues(@Nonnull AnalysisResult result) throws SQLException {
        // delete old values
        DeleteBuilder<TestInfoValue, Void> deleteTestInfoValueBuilder = mTestInfoValueDao.deleteBuilder();
        Where<TestInfoValue, Void> testInfoWhere = deleteTestInfoValueBuilder.where();
        testInfoWhere.eq("analysisResult_id", result.getTestId());
        deleteTestInfoValueBuilder.setWhere(testInfoWhere);
        deleteTestInfoValueBuilder.delete();
    }

    private List<ChemInfo> getChemistryForResult(int testId) throws Exception {
        return mChemInfoDao.queryForEq("analysisResult_id", testId);
    }

    /**
     * Inserts each chemistry entry as a new row linked to the result's testId. Every entry must be
     * a ChemInfo instance because each one is cast; a null or empty list writes nothing.
     */
    private void insertChemistry(@Nonnull AnalysisResult result) throws SQLException {
        List<IChemInfo> chemInfoList = result.getChemistry();

        if (chemInfoList != null && chemInfoList.size() > 0) {
            for (IChemInfo ci : chemInfoList) {
                ChemInfo chemInfo = (ChemInfo) ci;
                chemInfo.setAnalysisResultId(result.getTestId());
                mChemInfoDao.create(chemInfo);
            }
        }
    }

    /**
     * Deletes all chemistry rows of the result; saveResult calls it before reinserting during an
     * update.
     */
    private void deleteChemistry(@Nonnull AnalysisResult result) throws SQLException {
        DeleteBuilder<ChemInfo, Void> deleteBuilder = mChemInfoDao.deleteBuilder();
        Where<ChemInfo, Void> chemInfoWhere = deleteBuilder.where();
        chemInfoWhere.eq("analysisResult_id", result.getTestId());
        deleteBuilder.setWhere(chemInfoWhere);
        deleteBuilder.delete();
    }

    /**
     * Saves a new or existing result and its child rows in one transaction, so a failure anywhere
     * rolls all of it back. When a key is set, the private fields are encrypted in the passed
     * object before writing, and inflateResult at the end decrypts them again, so the caller's
     * object holds plain text afterwards.
     */
    public synchronized void saveResult(@Nonnull AnalysisResult result) throws Exception {
        Callable<Void> saveResultCallable = () ->
        {
            if (mEncryptionKey != null) {
                encryptResult(result);
            }

            // A positive testId means the row already exists. Its child rows are deleted and
            // rewritten, and sentToCloud is cleared so the changed result counts as not sent.
            // Formula links and result links written at the first save are left as they are.
            if (result.getTestId() > 0) {
                deleteChemistry(result);
                deleteTestInfoValues(result);
                deleteAttachments(result);
                deleteBeamsMetadata(result);
                deleteResultItems(result);
                result.setSentToCloud(false);
                mAnalysisResultDao.update(result);
                insertChemistry(result);
                insertTestInfoValues(result);
            } else {
                // The parent row is created before any child row, because each child insert is
                // stamped with the result's testId.
                mAnalysisResultDao.create(result);
                insertChemistry(result);
                insertTestInfoValues(result);
                insertFormulas(result);
                insertResultLinks(result);
            }
            // Attachments, beam metadata and result items are written for both new and updated
            // results. For updates they replace the rows deleted above, and the attachment
            // triggers keep pictureCount in step.
            insertAttachments(result);
            insertBeamsMetadata(result);
            insertResultItems(result);

            // refresh reloads the stored columns, including those changed by triggers such as
            // pictureCount, and inflateResult then reloads every child list from its table.
            mAnalysisResultDao.refresh(result);
            inflateResult(result);
            return null;
        };
        executeCallableInTransaction(mUserDataDb, "SaveResult", saveResultCallable);
    }

    /**
     * Inserts a result under a testId the caller chooses, with chemistry, test info, formula
     * links, attachments and beam metadata. Unlike saveResult, it does not encrypt, write result
     * links or result items, refresh or inflate; a null result commits an empty transaction.
     */
    public synchronized void saveAnalysisResult(AnalysisResult result, int testId) throws Exception {
        Callable<Void> saveResultCallable = () ->
        {
            if (result != null) {
                result.setTestId(testId);
                mAnalysisResultDao.create(result);
                insertChemistry(result);
                insertTestInfoValues(result);
                insertFormulas(result);
                insertAttachments(result);
                insertBeamsMetadata(result);
            }
            return null;
        };
        executeCallableInTransaction(mUserDataDb, "SaveAnalysisResult", saveResultCallable);
    }

    /**
     * Fills every child collection of a loaded result from its table by testId, then decrypts the
     * private fields. A null input is returned as null, which lets single-result lookups pass an
     * empty query result straight through.
     */
    private AnalysisResult inflateResult(AnalysisResult result) throws Exception {
        if (result != null) {
            result.chemistry = getChemistryForResult(result.getTestId());
            result.formulas = getFormulasForResult(result.getTestId());
            result.attachments = getAttachmentsForResult(result.getTestId());
            result.beamsMetadata = getBeamMetadataForResult(result.getTestId());
            result.resultItems = getResultItemsForResult(result.getTestId());
            result.testInfoValues = getTestInfoValuesForResult(result.getTestId());
            // Averaged-result links are read only for results that report being averages.
            if (result.isAverageResult()) {
                inflateAvgTestIds(result);
            }

            // Transaction logs must match both the testId and the result's date, so a log with the
            // same id but a different result date is not attached.
            result.transactionLogs = getTransactionLogs(result.getTestId(), result.getDate());
            inflateCalCheckData(result);
            populateTestInfoFields(result);

            // Decryption runs whenever a key is set, whether or not the result carries the
            // encrypted flag, and it skips empty strings just as encryptResult does.
            if (mEncryptionKey != null) {
                if (!StringUtils.isEmptyString(result.getUserEmail())) {
                    result.setUserEmail(EncryptUtils.decrypt(mEncryptionKey, result.getUserEmail()));
                }

                if (!StringUtils.isEmptyString(result.getUserName())) {
                    result.setUserName(EncryptUtils.decrypt(mEncryptionKey, result.getUserName()));
                }

                if (!StringUtils.isEmptyString(result.getLatitude())) {
                    result.setLatitude(EncryptUtils.decrypt(mEncryptionKey, result.getLatitude()));
                }

                if (!StringUtils.isEmptyString(result.getLongitude())) {
                    result.setLongitude(EncryptUtils.decrypt(mEncryptionKey, result.getLongitude()));
                }
            }
        }

        return result;
    }

    /**
     * Reads the first link of type 2 from this result and copies the linked id and its stored date
     * into the cal-check fields; with no such link, those fields keep their current values.
     */
    private void inflateCalCheckData(AnalysisResult result) throws SQLException {
        // link type 2: cal check link
        ResultLinks link = mResultLinksDao.queryBuilder().where().eq("resultId", result.getTestId()).and().eq("linkType", 2).queryForFirst();
        if (link != null) {
            result.calCheckId = link.getLinkedResultId();
            result.calCheckDate = link.getResultDate();
        }
    }


    /**
     * Rebuilds the averaged id and timestamp arrays from type-1 links, so index i of each array
     * comes from the same link. No ORDER BY is set, so the order is whatever the query returns.
     */
    private void inflateAvgTestIds(AnalysisResult result) throws SQLException {
        // link type 1: averaged result link
        List<ResultLinks> links = mResultLinksDao.queryBuilder().where().eq("resultId", result.getTestId()).and().eq("linkType", 1).query();
        result.averagedResultIds = new int[links.size()];
        result.averagedResultTimestamps = new long[links.size()];
        for (int i = 0; i < links.size(); i++) {
            ResultLinks avgLink = links.get(i);
            result.averagedResultIds[i] = avgLink.getLinkedResultId();
            result.averagedResultTimestamps[i] = avgLink.getResultDate();
        }
    }


    /**
     * Returns true only if a result exists that is flagged as a cal check, passed, and matches
     * both the id and the date. A passing cal check whose id matches but whose date differs does
     * not count.
     */
    public synchronized boolean isCalCheckResultAvailable(int calCheckId, long calCheckTimeStamp) throws Exception {
        Callable<Boolean> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> resultQb = mAnalysisResultDao.queryBuilder();

            resultQb.where().eq("isCalCheck", true).and().
                    eq("passFailResult", PassFailResult.Pass).and().
                    eq("testId", calCheckId).and().
                    eq("date", calCheckTimeStamp);

            return resultQb.queryForFirst() != null;
        };

        return executeCallableInTransaction(mUserDataDb, "getLatestCalCheckId", callable);
    }

    @Override
    public synchronized AnalysisResult getResult(int resultId) throws Exception {
        Callable<AnalysisResult> callable = () -> inflateResult(mAnalysisResultDao.queryForId(resultId));
        return executeCallableInTransaction(mUserDataDb, "GetResultById", callable);
    }


    /**
     * Returns the dates of the given results, read as raw strings and parsed to long, in
     * descending testId order whatever the order of ids. Ids without a row add nothing, so the
     * list can be shorter than the array.
     */
    public synchronized List<Long> getResultDatesByIds(Integer[] ids) throws Exception {
        Callable<List<Long>> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> query = mAnalysisResultDao.queryBuilder();
            query.setWhere(query.where().in("testId", (Object[]) ids));
            query.selectColumns("date");
            query.orderBy("testId", false);
            List<Long> dates = new ArrayList<>();
            for (String[] row : mAnalysisResultDao.queryRaw(query.prepareStatementString()).getResults()) {
                if (row != null && row.length > 0) {
                    dates.add(Long.parseLong(row[0]));
                }
            }
            return dates;
        };
        return executeCallableInTransaction(mUserDataDb, "GetResultDatesByIds", callable);
    }

    @Override
    public synchronized List<? extends IAnalysisResult> getResultsByIds(Integer[] ids) throws Exception {
        return getResultsByIds(ids, true);
    }

    /**
     * Loads the results whose testId is in ids, sorted by testId in the chosen direction, and
     * inflates each one, which costs its own set of child queries per result.
     */
    public synchronized List<? extends IAnalysisResult> getResultsByIds(Integer[] ids, boolean ascending) throws Exception {
        Callable<List<AnalysisResult>> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            Where<AnalysisResult, Integer> where = queryBuilder.where();
            where.in("testId", (Object[]) ids);
            queryBuilder.setWhere(where);
            queryBuilder.orderBy("testId", ascending);
            List<AnalysisResult> results = queryBuilder.query();
            for (AnalysisResult result : results) {
                inflateResult(result);
            }
            return results;
        };
        return executeCallableInTransaction(mUserDataDb, "GetResultsByIds", callable);
    }

    @Override
    public synchronized List<? extends IAnalysisResult> getNResultsFromId(Integer id, int howMany, boolean onlyNotUploaded) throws Exception {
        Callable<List<AnalysisResult>> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            Where<AnalysisResult, Integer> where = queryBuilder.where();
            where.lt("testId", id);

            if (onlyNotUploaded) {
                where.and().eq("sentToCloud", false);
            }

            queryBuilder.limit((long) howMany).orderBy("testId", false);

            List<AnalysisResult> results = queryBuilder.query();
            for (AnalysisResult result : results) {
                inflateResult(result);
            }
            return results;
        };
        return executeCallableInTransaction(mUserDataDb, "getNResultsFromId", callable);
    }

    @Override
    public synchronized List<? extends IAnalysisResult> getNResultsFromIdInRange(Integer id, int howMany, long start, long end, boolean onlyNotUploaded) throws Exception {
        Callable<List<AnalysisResult>> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            Where<AnalysisResult, Integer> where = queryBuilder.where();

            where.lt("testId", id).and().between("date", start, end);

            if (onlyNotUploaded) {
                where.and().eq("sentToCloud", false);
            }

            queryBuilder.limit((long) howMany).orderBy("testId", false);

            List<AnalysisResult> results = queryBuilder.query();
            for (AnalysisResult result : results) {
                inflateResult(result);
            }
            return results;
        };
        return executeCallableInTransaction(mUserDataDb, "getNResultsFromId", callable);
    }


    /**
     * Unlike the paging methods, the bound is inclusive, so fromId itself is returned when it
     * matches. Averages and cal checks are excluded, and only rows whose analysisFlags have the
     * lowest bit set qualify; the raw fragment is appended to the WHERE as written.
     */
    public synchronized List<AnalysisResult> getNPreviousResultsForType(Integer fromId, int howMany, ApplicationType type) throws Exception {
        Callable<List<AnalysisResult>> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            queryBuilder.setWhere(queryBuilder.where().le("testId", fromId)
                    .and().eq("type", type.ordinal())
                    .and().ne("isAvg", true)
                    .and().ne("isCalCheck", true)
                    .and().raw("(analysisFlags & 1) != 0"));
            queryBuilder.orderBy("testId", false);
            queryBuilder.limit((long) howMany);

            List<AnalysisResult> results = queryBuilder.query();
            for (AnalysisResult result : results) {
                inflateResult(result);
            }
            return results;
        };
        return executeCallableInTransaction(mUserDataDb, "getNPreviousResultsForType", callable);
    }


    /**
     * Returns, inflated, the first row the database yields among rows with a larger testId, or
     * null when there is none; no ORDER BY is applied here.
     */
    public synchronized AnalysisResult getNextResult(int resultId) throws Exception {
        Callable<AnalysisResult> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> query = mAnalysisResultDao.queryBuilder();
            query.where().gt("testId", resultId);
            return inflateResult(query.queryForFirst());
        };
        return executeCallableInTransaction(mUserDataDb, "GetNextResult", callable);
    }

    /**
     * Sorting descending makes the first row the nearest smaller testId; null when none exists.
     */
    public synchronized AnalysisResult getPreviousResult(int resultId) throws Exception {
        Callable<AnalysisResult> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> query = mAnalysisResultDao.queryBuilder();
            query.where().lt("testId", resultId);
            query.orderBy("testId", false);
            return inflateResult(query.queryForFirst());
        };
        return executeCallableInTransaction(mUserDataDb, "GetPreviousResult", callable);
    }


    @Override
    public synchronized IResultsIterator getResultsIterator(boolean inflate, boolean ascending) throws Exception {
        return getResultsIterator(inflate, null, 0, 0, null, ascending);
    }

    @Override
    public synchronized IResultsIterator getResultsIterator(boolean inflate, long start, long end) throws Exception {
        return getResultsIterator(inflate, null, start, end, null, true);
    }

    @Override
    public synchronized IResultsIterator getResultsIterator(boolean inflate, ApplicationType appType, String testInfoValue) throws Exception {
        return getResultsIterator(inflate, appType, 0, 0, testInfoValue, false);
    }

    @Override
    public synchronized IResultsIterator getResultsIterator(boolean inflate, ApplicationType appType, long start, long end, boolean ascending) throws Exception {
        return getResultsIterator(inflate, appType, start, end, null, ascending);
    }


    /**
     * Builds the result filter from up to three optional parts joined with AND: application type,
     * an inclusive date range applied when either bound is above 0, and membership in the set of
     * results that have a TestInfoValue equal to testInfoValue. Without inflation, only result
     * rows are iterated. With inflation, child iterators for test info values, chemistry, formula
     * links, attachments, beam metadata, result links and result items are opened alongside them.
     */
    private synchronized IResultsIterator getResultsIterator(boolean inflate, ApplicationType appType, long start, long end, String testInfoValue, boolean ascending) throws Exception {
        Callable<IResultsIterator> callable = () ->
        {
            // The child queries below are filtered like the result query, so their iterators
            // are ordered by the same result ids as the results themselves.
            Where<AnalysisResult, Integer> resultWhere = null;

            // All filter parts go into one Where. The first part creates it on a throwaway
            // builder, later parts chain with and(), and the finished Where is attached to
            // resultQb below.
            if (appType != null) {
                resultWhere = mAnalysisResultDao.queryBuilder().where();
                resultWhere.eq("type", appType.ordinal());
            }

            // A single bound still filters; for example, start 0 with end 5000 keeps dates from 0
            // through 5000.
            if (start > 0 || end > 0) {
                if (resultWhere == null) {
                    resultWhere = mAnalysisResultDao.queryBuilder().where();
                    resultWhere.between("date", start, end);
                } else
                    resultWhere.and().between("date", start, end);
            }

            Where<TestInfoValue, Void> testInfoValueWhere = null;
            QueryBuilder<AnalysisResult, Integer> resultSubQb = null;
            // A test info value becomes a subquery that selects analysisResult_id from matching
            // TestInfoValue rows. Without one, resultSubQb selects the ids of all results that
            // pass the type and date filter and serves as the child filter below.
            if (testInfoValue != null) {
                testInfoValueWhere = mTestInfoValueDao.queryBuilder().where();
                testInfoValueWhere.eq("value", testInfoValue);

                QueryBuilder<TestInfoValue, Void> testInfoValueQb = mTestInfoValueDao.queryBuilder();
                testInfoValueQb.selectColumns("analysisResult_id");
                testInfoValueQb.setWhere(testInfoValueWhere);
                if (resultWhere == null) {
                    resultWhere = mAnalysisResultDao.queryBuilder().where();
                    resultWhere.in("testId", testInfoValueQb);
                } else
                    resultWhere.and().in("testId", testInfoValueQb);
            } else {
                resultSubQb = mAnalysisResultDao.queryBuilder();
                resultSubQb.selectColumns("testId");
                if (resultWhere != null)
                    resultSubQb.setWhere(resultWhere);
            }

            QueryBuilder<AnalysisResult, Integer> resultQb = mAnalysisResultDao.queryBuilder();
            resultQb.orderBy("testId", ascending);
            if (resultWhere != null)
                resultQb.setWhere(resultWhere);

            if (mIsAdvancedLoggingEnabled) {
                sLogger.info("AnalysisResult SQL: {}", resultQb.prepareStatementString());
            }

            if (inflate) {
                // The join target repeats the type and date conditions on a separate builder.
                // innerTestInfoQb therefore yields the ids of results that pass those conditions
                // and have TestInfoValue rows, narrowed to the exact value when one is given.
                QueryBuilder<AnalysisResult, Integer> joinedResultQb = mAnalysisResultDao.queryBuilder();
                Where<AnalysisResult, Integer> joinedResultWhere = null;
                if (appType != null) {
                    joinedResultWhere = mAnalysisResultDao.queryBuilder().where();
                    joinedResultWhere.eq("type", appType.ordinal());
                }

                if (start > 0 || end > 0) {
                    if (joinedResultWhere == null) {
                        joinedResultWhere = mAnalysisResultDao.queryBuilder().where();
                        joinedResultWhere.between("date", start, end);
                    } else
                        joinedResultWhere.and().between("date", start, end);
                }

                if (joinedResultWhere != null)
                    joinedResultQb.setWhere(joinedResultWhere);

                QueryBuilder<TestInfoValue, Void> innerTestInfoQb = mTestInfoValueDao.queryBuilder();
                innerTestInfoQb.selectColumns("analysisResult_id");
                innerTestInfoQb.join("analysisResult_id", "testId", joinedResultQb);
                if (testInfoValueWhere != null)
                    innerTestInfoQb.setWhere(testInfoValueWhere);

                // All TestInfoValue rows of those results are fetched, not only the matching ones,
                // sorted by result id and then by row id.
                Where<TestInfoValue, Void> testInfoWhere = mTestInfoValueDao.queryBuilder().where();
                testInfoWhere.in("analysisResult_id", innerTestInfoQb);

                QueryBuilder<TestInfoValue, Void> testInfoQb = mTestInfoValueDao.queryBuilder();
                testInfoQb.orderBy("analysisResult_id", ascending);
                testInfoQb.orderBy("id", true);
                testInfoQb.setWhere(testInfoWhere);

                // Templates are loaded once here, archived ones included, and handed to the
                // iterator instead of coming from the static cache.
                List<TestInfoTemplateField> testInfoTemplateFields = getTestInfoTemplateFields(null, false);
                Vector<ITestInfoField> templateTestInfoFields = StorageUtils.convertToTestInfoField(testInfoTemplateFields);

                if (mIsAdvancedLoggingEnabled) {
                    sLogger.info("TestInfoValue SQL: {}", testInfoQb.prepareStatementString());
                }
                // With a test info value, children are limited to results from innerTestInfoQb;
                // without one, to resultSubQb. The same choice is repeated for each child table
                // below.
                Where<ChemInfo, Void> chemInfoWhere = mChemInfoDao.queryBuilder().where();
                if (testInfoValueWhere != null)
                    chemInfoWhere.in("analysisResult_id", innerTestInfoQb);
                else
                    chemInfoWhere.in("analysisResult_id", resultSubQb);

                QueryBuilder<ChemInfo, Void> chemInfoQb = mChemInfoDao.queryBuilder();
                chemInfoQb.orderBy("analysisResult_id", ascending);
                chemInfoQb.setWhere(chemInfoWhere);

                if (mIsAdvancedLoggingEnabled) {
                    sLogger.info("ChemInfo SQL: {}", chemInfoQb.prepareStatementString());
                }

                Where<FormulaToResults, Integer> formulaToResultsWhere = mFormulaToResultsDao.queryBuilder().where();
                if (testInfoValueWhere != null)
                    formulaToResultsWhere.in("resultId", innerTestInfoQb);
                else
                    formulaToResultsWhere.in("resultId", resultSubQb);

                QueryBuilder<FormulaToResults, Integer> formulaToResultsQb = mFormulaToResultsDao.queryBuilder();
                formulaToResultsQb.orderBy("resultId", ascending);
                formulaToResultsQb.setWhere(formulaToResultsWhere);

                if (mIsAdvancedLoggingEnabled) {
                    sLogger.info("FormulaToResults SQL: {}", formulaToResultsQb.prepareStatementString());
                }

                // Formulas are not stored per result, so all selected valid formulas are read into
                // memory and matched to results through the FormulaToResults iterator.
                QueryBuilder<Formula, Void> allFormulasQb = mFormulaDao.queryBuilder();
                allFormulasQb.where().eq("isSelected", true).and().eq("isValid", true);
                List<Formula> allFormulas = allFormulasQb.query();

                Where<Attachment, Void> attachmentWhere = mAttachmentDao.queryBuilder().where();
                if (testInfoValueWhere != null)
                    attachmentWhere.in("analysisResult_id", innerTestInfoQb);
                else
                    attachmentWhere.in("analysisResult_id", resultSubQb);

                QueryBuilder<Attachment, Void> attachmentQb = mAttachmentDao.queryBuilder();
                attachmentQb.orderBy("analysisResult_id", ascending);
                attachmentQb.orderBy("id", true);
                attachmentQb.setWhere(attachmentWhere);
                if (mIsAdvancedLoggingEnabled) {
                    sLogger.info("Attachment SQL: {}", attachmentQb.prepareStatementString());
                }

                Where<BeamMetadata, Void> beamMetadataWhere = mBeamMetadataDao.queryBuilder().where();
                if (testInfoValueWhere != null)
                    beamMetadataWhere.in("analysisResult_id", innerTestInfoQb);
                else
                    beamMetadataWhere.in("analysisResult_id", resultSubQb);

                QueryBuilder<BeamMetadata, Void> beamMetadataQb = mBeamMetadataDao.queryBuilder();
                beamMetadataQb.orderBy("analysisResult_id", ascending);
                beamMetadataQb.orderBy("id", true);
                beamMetadataQb.setWhere(beamMetadataWhere);
                if (mIsAdvancedLoggingEnabled) {
                    sLogger.info("BeamMetadata SQL: {}", beamMetadataQb.prepareStatementString());
                }

                Where<ResultLinks, Void> resultLinksWhere = mResultLinksDao.queryBuilder().where();
                if (testInfoValueWhere != null)
                    resultLinksWhere.in("resultId", innerTestInfoQb);
                else
                    resultLinksWhere.in("resultId", resultSubQb);

                QueryBuilder<ResultLinks, Void> resultLinksQb = mResultLinksDao.queryBuilder();
                resultLinksQb.orderBy("resultId", ascending);
                resultLinksQb.setWhere(resultLinksWhere);
                if (mIsAdvancedLoggingEnabled) {
                    sLogger.info("ResultLinks SQL: {}", resultLinksQb.prepareStatementString());
                }

                Where<ResultItem, Void> resultItemsWhere = mResultItemDao.queryBuilder().where();
                if (testInfoValueWhere != null)
                    resultItemsWhere.in("analysisResult_id", innerTestInfoQb);
                else
                    resultItemsWhere.in("analysisResult_id", resultSubQb);

                QueryBuilder<ResultItem, Void> resultItemsQb = mResultItemDao.queryBuilder();
                resultItemsQb.orderBy("analysisResult_id", ascending);
                resultItemsQb.orderBy("id", true);
                resultItemsQb.setWhere(resultItemsWhere);
                if (mIsAdvancedLoggingEnabled) {
                    sLogger.info("ResultItems SQL: {}", resultItemsQb.prepareStatementString());
                }

                // Every child iterator is opened inside this callable; the transaction commits
                // when the callable returns, and the iterators stay open for the caller to walk.
                return new ResultsIterator(
                        mAnalysisResultDao,
                        resultQb.iterator(),
                        templateTestInfoFields,
                        testInfoQb.iterator(),
                        chemInfoQb.iterator(),
                        allFormulas,
                        formulaToResultsQb.iterator(),
                        attachmentQb.iterator(),
                        beamMetadataQb.iterator(),
                        resultLinksQb.iterator(),
                        resultItemsQb.iterator(),
                        mEncryptionKey);
            } else {
                return new ResultsIterator(mAnalysisResultDao, resultQb.iterator());
            }
        };
        return executeCallableInTransaction(mUserDataDb, "GetResultsIterator", callable);
    }

    @Override
    public synchronized IResultsDescriptorIterator getResultsDescriptorIterator(boolean ascending) throws Exception {
        return getResultsDescriptorIterator(ascending, null);
    }

    @Override
    public synchronized IResultsDescriptorIterator getResultsDescriptorIterator(ApplicationType appType, String testInfoValue) throws Exception {
        QueryBuilder<AnalysisResultDescriptor, Integer> queryBuilder = mAnalysisResultDescriptorDao.queryBuilder();
        Where<AnalysisResultDescriptor, Integer> where = queryBuilder.where();
        where.in("type", appType.ordinal());

        if (testInfoValue != null) {
            QueryBuilder<TestInfoValue, Void> testInfoValueQb = mTestInfoValueDao.queryBuilder();
            testInfoValueQb.selectColumns("analysisResult_id");
            testInfoValueQb.where().in("value", testInfoValue);
            where.and().in("testId", testInfoValueQb);
        }

        return getResultsDescriptorIterator(false, where);
    }

    @Override
    public synchronized IResultsDescriptorIterator getResultsDescriptorIterator(ApplicationType appType, long start, long end, boolean ascending) throws Exception {
        QueryBuilder<AnalysisResultDescriptor, Integer> queryBuilder = mAnalysisResultDescriptorDao.queryBuilder();
        Where<AnalysisResultDescriptor, Integer> where = queryBuilder.where();
        where.between("date", start, end);

        if (appType != null) {
            where.and().eq("type", appType.ordinal());
        }

        return getResultsDescriptorIterator(ascending, where);
    }

    /**
     * A null where selects every descriptor. With advanced logging on, the SQL is logged at error
     * level.
     */
    private synchronized IResultsDescriptorIterator getResultsDescriptorIterator(boolean ascending, Where<AnalysisResultDescriptor, Integer> where) throws Exception {
        Callable<IResultsDescriptorIterator> callable = () ->
        {
            QueryBuilder<AnalysisResultDescriptor, Integer> queryBuilder = mAnalysisResultDescriptorDao.queryBuilder();
            queryBuilder.orderBy("testId", ascending);
            queryBuilder.setWhere(where);

            if (mIsAdvancedLoggingEnabled) {
                sLogger.error("GetResultsIterator SQL: {}", queryBuilder.prepareStatementString());
            }

            return new ResultsDescriptorIterator(queryBuilder.iterator());
        };
        return executeCallableInTransaction(mUserDataDb, "GetResultsIterator", callable);
    }

    /**
     * Reads the static template cache and, on first use, fills it with all template fields,
     * archived ones included. Working from a local copy means a reset of the static field during
     * the call cannot null it midway.
     */
    private void populateTestInfoFields(@Nonnull AnalysisResult result) throws Exception {
        Vector<ITestInfoField> templateFields = sTemplateTestInfoFields;
        if (templateFields == null) {
            List<TestInfoTemplateField> testInfoTemplateFields = getTestInfoTemplateFields(null, false);
            templateFields = StorageUtils.convertToTestInfoField(testInfoTemplateFields);
            sTemplateTestInfoFields = templateFields;
        }

        if (templateFields != null) {
            StorageUtils.populateTestInfoFields(templateFields, result);
        }
    }


    /**
     * Deletes the result row through the DAO, matched by the entity's id, in its own transaction.
     */
    public synchronized void deleteResult(@Nonnull AnalysisResult result) throws Exception {
        Callable<Integer> callable = () -> mAnalysisResultDao.delete(result);
        executeCallableInTransaction(mUserDataDb, "DeleteResult", callable);
    }

    public synchronized void deleteResult(int resultId) throws Exception {
        Callable<Integer> callable = () -> mAnalysisResultDao.deleteById(resultId);
        executeCallableInTransaction(mUserDataDb, "DeleteResultById", callable);
    }


    @Override
    public synchronized long getResultCount() throws Exception {
        Callable<Long> callable = () -> mAnalysisResultDao.countOf();
        return executeCallableInTransaction(mUserDataDb, "GetResultCount", callable);
    }

    /**
     * Counts results with an optional type filter and leaves out averages and cal checks unless
     * asked to include them. queryBuilder.where() installs a fresh Where on the builder, so it is
     * called only for the first condition and later conditions chain with and(). For example, type
     * Rohs with includeAvg false and includeCalCheck true counts "type = Rohs AND isAvg != true".
     */
    public synchronized long getResultCount(ApplicationType appType, boolean includeAvg, boolean includeCalCheck) throws Exception {
        Callable<Long> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            Where<AnalysisResult, Integer> resultWhere = null;

            if (appType != null) {
                resultWhere = queryBuilder.where();
                resultWhere.eq("type", appType.ordinal());
            }

            if (!includeAvg) {
                if (resultWhere == null) {
                    resultWhere = queryBuilder.where();
                    resultWhere.ne("isAvg", true);
                } else
                    resultWhere.and().ne("isAvg", true);
            }

            if (!includeCalCheck) {
                if (resultWhere == null) {
                    resultWhere = queryBuilder.where();
                    resultWhere.ne("isCalCheck", true);
                } else
                    resultWhere.and().ne("isCalCheck", true);
            }

            return queryBuilder.countOf();
        };
        return executeCallableInTransaction(mUserDataDb, "getResultCount", callable);
    }

    @Override
    public synchronized long getResultsByTimeSlotCount(long start, long end, boolean onlyNotUploaded) throws Exception {
        Callable<Long> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            Where<AnalysisResult, Integer> where = queryBuilder.where();
            where.between("date", start, end);

            if (onlyNotUploaded) {
                where.and().eq("sentToCloud", false);
            }

            queryBuilder.setWhere(where);

            return queryBuilder.countOf();
        };

        return executeCallableInTransaction(mUserDataDb, "GetResultsByTimeSlotCount", callable);
    }


    @Override
    public synchronized int getLastResultId() throws Exception {
        return getLastId("GetLastResultId", "Results");
    }


    public synchronized IAnalysisResult getLastResult() throws Exception {
        return getLastResult(null);
    }


    /**
     * Returns the result with the highest testId, of one type when given, inflated, or null when
     * none exists.
     */
    public synchronized IAnalysisResult getLastResult(ApplicationType appType) throws Exception {
        Callable<AnalysisResult> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> query = mAnalysisResultDao.queryBuilder();
            query.orderBy("testId", false);
            if (appType != null) {
                query.where().eq("type", appType.ordinal());
            }

            return inflateResult(query.queryForFirst());
        };

        return executeCallableInTransaction(mUserDataDb, "getLastResult", callable);
    }


    @Override
    public void resetSequenceToLatestTestId() throws Exception {
        IAnalysisResult lastResult = getLastResult();
        if (lastResult != null) {
            setLastResultIdTo(lastResult.getTestId());
        } else {
            setLastResultIdToZero();
        }
    }


    @Override
    public synchronized void deleteAll() throws Exception {
        Callable<Integer> callable = () ->
        {
            int numRows = TableUtils.clearTable(mUserDataDb, AnalysisResult.class);
            mAnalysisResultDao.notifyChanges();
            return numRows;
        };
        executeCallableInTransaction(mUserDataDb, "DeleteAllResults", callable);
    }


    @Override
    public synchronized void setLastResultIdToZero() throws Exception {
        Callable<Void> callable = () ->
        {
            DatabaseConnection connection = null;
            try {
                connection = mUserDataDb.getReadWriteConnection("sqlite_sequence");
                connection.executeStatement("UPDATE sqlite_sequence SET seq='0' WHERE name='Results'", DatabaseConnection.DEFAULT_RESULT_FLAGS);
            } catch (Exception e) {
                sLogger.info("error setting last result Id to Zero: " + e);
            } finally {
                if (connection != null) {
                    mUserDataDb.releaseConnection(connection);
                }
            }
            return null;
        };

        executeCallableInTransaction(mUserDataDb, "SetLastResultIdToZero", callable);
    }

    /**
     * Runs the same raw update as setLastResultIdToZero with a chosen counter value; errors are
     * logged and not rethrown.
     */
    private synchronized void setLastResultIdTo(int idToSet) throws Exception {
        Callable<Void> callable = () ->
        {
            DatabaseConnection connection = null;
            try {
                connection = mUserDataDb.getReadWriteConnection("sqlite_sequence");
                connection.executeStatement("UPDATE sqlite_sequence SET seq='" + idToSet + "' WHERE name='Results'", DatabaseConnection.DEFAULT_RESULT_FLAGS);
            } catch (Exception e) {
                sLogger.info("error setting last result Id to {}): " + e, idToSet);
            } finally {
                if (connection != null) {
                    mUserDataDb.releaseConnection(connection);
                }
            }
            return null;
        };

        executeCallableInTransaction(mUserDataDb, "SetLastResultIdTo", callable);
    }


    @Override
    public synchronized void deleteBulk(@Nonnull List<Integer> idsToDelete) throws Exception {
        for (final List<Integer> bulk : Lists.partition(idsToDelete, MAX_BULK_SIZE_TO_DELETE_AT_ONCE)) {
            Callable<Integer> callable = () -> mAnalysisResultDao.deleteIds(bulk);
            executeCallableInTransaction(mUserDataDb, "DeleteBulkOfResultsById", callable);
        }
    }

    @Override
    public synchronized void deleteResultsInDateRange(ApplicationType appType, long start, long end) throws Exception {
        Callable<Void> callable = () ->
        {
            DeleteBuilder<AnalysisResult, Integer> builder = mAnalysisResultDao.deleteBuilder();
            Where<AnalysisResult, Integer> where = builder.where();
            where.between("date", start, end);

            if (appType != null) {
                where.and().eq("type", appType.ordinal());
            }

            builder.delete();
            return null;
        };

        executeCallableInTransaction(mUserDataDb, "DeleteResultsInDateRange", callable);
    }

    synchronized long getChemInfoCount() throws Exception {
        Callable<Long> callable = () -> mChemInfoDao.countOf();
        return executeCallableInTransaction(mUserDataDb, "GetChemInfoCount", callable);
    }


    /**
     * Returns ids in ascending order; the date filter applies only when both bounds are above 0.
     */
    public synchronized List<Integer> getAllResultsId(long start, long end) throws Exception {
        return getAllResultsId(start, end, true);
    }

    /**
     * Returns all test info values of one result in row id order.
     */
    private List<TestInfoValue> getTestInfoValuesForResult(int testId) throws Exception {
        QueryBuilder<TestInfoValue, Void> testInfoValueQb = mTestInfoValueDao.queryBuilder();
        testInfoValueQb.where().eq("analysisResult_id", testId);
        testInfoValueQb.orderBy("id", true);

        return testInfoValueQb.query();
    }

    /**
     * Returns the distinct value strings of one field within one result; field id 0 returns an
     * empty list without touching the database. Only the value column is selected, so the loaded
     * entities carry nothing else.
     */
    public List<String> getTestInfoValuesForResultAndFieldId(final int testId, int testInfoFieldId) throws Exception {
        if (testInfoFieldId == 0) {
            return new ArrayList<>();
        }

        return executeCallableInTransaction(mUserDataDb, "getTestInfoValuesForResultAndFieldId", () ->
        {
            QueryBuilder<TestInfoValue, Void> testInfoValueQb = mTestInfoValueDao.queryBuilder();
            testInfoValueQb.where().eq("analysisResult_id", testId).and().in("testInfoTemplateField_id", testInfoFieldId);
            testInfoValueQb.orderBy("id", true);
            // Grouping by value collapses duplicates; for example, three rows of "A" and one of
            // "B" yield "A" and "B".
            testInfoValueQb.groupBy("value");
            testInfoValueQb.selectColumns("value");

            List<TestInfoValue> values = testInfoValueQb.query();
            List<String> resultList = new ArrayList<>();
            for (TestInfoValue value : values) {
                resultList.add(value.value);
            }

            return resultList;
        });
    }

    /**
     * Returns the distinct values ever stored for one template field across all results; field id
     * 0 returns an empty list at once.
     */
    public synchronized List<String> getTestInfoValues(final int testInfoFieldId) throws Exception {
        if (testInfoFieldId == 0) {
            return new ArrayList<>();
        }

        return executeCallableInTransaction(mUserDataDb, "getValuesForTestInfoField", () ->
        {
            QueryBuilder<TestInfoValue, Void> testInfoValueQb = mTestInfoValueDao.queryBuilder();
            testInfoValueQb.where().in("testInfoTemplateField_id", testInfoFieldId);
            testInfoValueQb.groupBy("value");
            testInfoValueQb.selectColumns("value");

            List<TestInfoValue> values = testInfoValueQb.query();
            List<String> resultList = new ArrayList<>();
            for (TestInfoValue value : values) {
                resultList.add(value.value);
            }

            return resultList;
        });
    }

    /**
     * Returns result ids in the chosen order. Unlike the result iterators, the date filter applies
     * only when start and end are both above 0, so start 0 with end 5000 returns every id.
     */
    public synchronized List<Integer> getAllResultsId(final long start, final long end, final boolean ascending) throws Exception {
        Callable<List<Integer>> getIdsCallable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            if (start > 0 && end > 0) {
                Where<AnalysisResult, Integer> acqWhere = queryBuilder.where();
                acqWhere.between("date", start, end);

                queryBuilder.setWhere(acqWhere);
            }
            queryBuilder.orderBy("testId", ascending);
            return getIds(queryBuilder, "testId");
        };
        return executeCallableInTransaction(mUserDataDb, "getAllResultsId", getIdsCallable);
    }

    /**
     * Selects a single column on the given builder, which changes the builder for the caller too,
     * runs it raw and parses each first cell as an Integer. Rows that are null or empty are
     * skipped, and the raw results are closed after reading.
     */
    protected static <T, T1> List<Integer> getIds(QueryBuilder<T, T1> queryBuilder, String columnName) throws Exception {
        List<Integer> ids = new ArrayList<>();
        GenericRawResults<String[]> result = queryBuilder.selectColumns(columnName).queryRaw();

        Iterator<String[]> it = result.iterator();

        while (it.hasNext()) {
            String[] value = it.next();
            if (value != null && value.length > 0) {
                ids.add(Integer.valueOf(value[0]));
            }
        }

        result.close();

        return ids;
    }

    /**
     * A null formula is logged and ignored; otherwise it is created as a new in-use row.
     */
    public synchronized void saveFormula(final Formula formula) throws Exception {
        if (formula == null) {
            sLogger.info("Formula doesn't exist");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "saveFormula", () ->
        {
            saveFormulaInDB(formula);
            return null;
        });
    }

    /**
     * Creates all the formulas in one transaction; null or empty input is logged and ignored.
     */
    public synchronized void saveFormulas(final Collection<Formula> formulas) throws Exception {
        if (formulas == null || formulas.size() == 0) {
            sLogger.info("Formulas are empty or don't exist");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "saveFormulas", () ->
        {
            for (Formula formula : formulas) {
                saveFormulaInDB(formula);
            }
            return null;
        });
    }


    /**
     * Wraps the single formula in a list and runs the same versioned update as updateFormulas.
     */
    public synchronized void updateFormula(final ApplicationType appType, final Formula formula) throws Exception {
        if (formula == null) {
            sLogger.info("Formula doesn't exist");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "updateFormulas", () ->
        {
            updateFormulasInDB(appType, new ArrayList<Formula>() {{
                add(formula);
            }});
            return null;
        });
    }

    public synchronized void updateFormulas(final ApplicationType appType, final Collection<Formula> formulas) throws Exception {
        if (formulas == null || formulas.size() == 0) {
            sLogger.info("Formulas are empty or don't exist");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "updateFormulas", () ->
        {
            updateFormulasInDB(appType, formulas);
            return null;
        });
    }

    /**
     * Deletes the formula, or only archives it when results still link to it.
     */
    public synchronized void deleteFormula(final Formula formula) throws Exception {
        if (formula == null) {
            sLogger.info("Formula doesn't exist");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "deleteFormula", () ->
        {
            deleteOrMarkNotUseFormula(formula);
            return null;
        });
    }

    public synchronized void deleteFormulas(final Collection<Formula> formulas) throws Exception {
        if (formulas == null || formulas.size() == 0) {
            sLogger.info("Nothing to remove");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "deleteFormulas", () ->
        {
            for (Formula formula : formulas) {
                deleteOrMarkNotUseFormula(formula);
            }
            return null;
        });
    }

    /**
     * Deletes or archives every in-use formula of the type, each under the same rule as
     * deleteFormula, all in one transaction.
     */
    public synchronized void deleteAllFormulas(final ApplicationType appType) throws Exception {
        executeCallableInTransaction(mUserDataDb, "deleteAllFormulas", () ->
        {
            List<Formula> formulas = mFormulaDao.queryBuilder().where().eq("type", appType.ordinal()).and().eq("inUse", true).query();
            for (Formula formula : formulas) {
                deleteOrMarkNotUseFormula(formula);
            }
            return null;
        });
    }


    /**
     * Returns all in-use formulas, whatever their type, selection or validity.
     */
    public synchronized List<? extends IFormula> getFormulas() throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFormulas", () -> mFormulaDao.queryForEq("inUse", true));
    }


    /**
     * Returns selected valid formulas without an inUse filter, so archived versions still linked
     * to results are included.
     */
    public synchronized List<? extends IFormula> getFormulasForAllResults() throws Exception {
        Callable<List<? extends IFormula>> callable = () -> mFormulaDao.queryBuilder().where().eq("isSelected", true).and().eq("isValid", true).query();

        return executeCallableInTransaction(mUserDataDb, "getFormulasForAllResults", callable);
    }


    @Override
    public synchronized List<? extends IFormula> getFormulasPerMode(final ApplicationType appType, final boolean selected) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFormulasPerMode", () -> mFormulaDao.queryBuilder().where().eq("type", appType.ordinal()).and().eq("isSelected", selected).and().eq("inUse", true).and().eq("isValid", true).query());
    }


    @Override
    public synchronized List<? extends IFormula> getFormulasPerModeAndModel(final ApplicationType appType, final String modelName, final boolean selected) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFormulasPerModeAndModel", () -> mFormulaDao.queryBuilder().where().eq("type", appType.ordinal()).and().eq("isSelected", selected).and().eq("modelName", modelName).and().eq("inUse", true).and().eq("isValid", true).query());
    }


    @Override
    public synchronized void setSentToCloud(final int testId) throws Exception {
        executeCallableInTransaction(mUserDataDb, "setSentToCloud", () ->
        {
            UpdateBuilder<AnalysisResult, Integer> updateBuilder = mAnalysisResultDao.updateBuilder();
            updateBuilder.where().eq("testId", testId);
            updateSentToCloud(updateBuilder);
            return null;
        });
    }


    @Override
    public synchronized void setSentToCloudResults(final @Nonnull Integer[] ids) throws Exception {
        executeCallableInTransaction(mUserDataDb, "setSentToCloudResults", () ->
        {
            UpdateBuilder<AnalysisResult, Integer> updateBuilder = mAnalysisResultDao.updateBuilder();
            updateBuilder.where().in("testId", (Object[]) ids);
            updateSentToCloud(updateBuilder);
            return null;
        });
    }

    @Override
    public synchronized void setSentToCloudForAll() throws Exception {
        executeCallableInTransaction(mUserDataDb, "setSentToCloudResults", () ->
        {
            updateSentToCloud(mAnalysisResultDao.updateBuilder());
            return null;
        });
    }

    /**
     * Sets sentToCloud to true on the rows the builder's Where selects, or on all rows when it has
     * none.
     */
    private void updateSentToCloud(UpdateBuilder<AnalysisResult, Integer> updateBuilder) throws SQLException {
        updateBuilder.updateColumnValue("sentToCloud", true);
        updateBuilder.update();
    }


    @Override
    public synchronized long getCountResultsSentToCloud() throws Exception {
        Callable<Long> callable = () -> mAnalysisResultDao.queryBuilder().where().eq("sentToCloud", true).countOf();
        return executeCallableInTransaction(mUserDataDb, "getCountResultsSentToCloud", callable);
    }


    @Override
    public synchronized long getCountResultsSentToCloudByIds(@Nonnull final Integer[] ids) throws Exception {
        Callable<Long> callable = () -> mAnalysisResultDao.queryBuilder().where().in("testId", (Object[]) ids).and().eq("sentToCloud", true).countOf();
        return executeCallableInTransaction(mUserDataDb, "getCountResultsSentToCloudByIds", callable);
    }


    @Override
    public synchronized long getCountResultsSentToCloudInDateRange(long start, long end) throws Exception {
        Callable<Long> callable = () -> mAnalysisResultDao.queryBuilder().where().between("date", start, end).and().eq("sentToCloud", true).countOf();
        return executeCallableInTransaction(mUserDataDb, "getCountResultsSentToCloudInDateRange", callable);
    }


    @Override
    public synchronized List<? extends IAnalysisResult> getResultsNotSentToCloud() throws Exception {
        Callable<List<AnalysisResult>> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            queryBuilder.setWhere(queryBuilder.where().eq("sentToCloud", false));
            queryBuilder.orderBy("testId", false);

            List<AnalysisResult> results = queryBuilder.query();
            for (AnalysisResult result : results) {
                inflateResult(result);
            }
            return results;
        };
        return executeCallableInTransaction(mUserDataDb, "getResultsNotSentToCloud", callable);
    }

    @Override
    public synchronized long getResultsCountNotSendToCloud() throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getResultsCountNotSendToCloud", () ->
        {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            queryBuilder.where().eq("sentToCloud", false);
            return queryBuilder.countOf();
        });
    }


    /**
     * Returns in-use formulas of the type, whatever their selection or validity.
     */
    public synchronized List<? extends IFormula> getAllFormulasPerMode(final ApplicationType appType) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getAllFormulasPerMode", () -> mFormulaDao.queryBuilder().where().eq("type", appType.ordinal()).and().eq("inUse", true).query());
    }


    public synchronized List<? extends IFormula> getAllFormulasPerModeAndModel(final ApplicationType appType, final String modelName) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getAllFormulasPerModeAndModel", () -> mFormulaDao.queryBuilder().where().eq("type", appType.ordinal()).and().eq("modelName", modelName).and().eq("inUse", true).query());
    }

    /**
     * Returns the formulas linked to a result through FormulaToResults, joined on the formula id.
     * They are limited to selected valid ones but not to in-use ones, so archived versions a
     * result was saved with still come back.
     */
    private List<Formula> getFormulasForResult(int testId) throws Exception {
        QueryBuilder<Formula, Void> formulaQb = mFormulaDao.queryBuilder();
        formulaQb.where().eq("isSelected", true).and().eq("isValid", true);

        QueryBuilder<FormulaToResults, Integer> formulaToResultsQb = mFormulaToResultsDao.queryBuilder();
        formulaToResultsQb.where().eq("resultId", testId);

        formulaQb.join("id", "formulaId", formulaToResultsQb);
        return formulaQb.query();
    }

    /**
     * Links a result to the formulas currently selected and in use for its type. saveResult calls
     * this only for new results, so later selection changes do not alter the links of stored
     * results.
     */
    private void insertFormulas(AnalysisResult analysisResult) throws Exception {
        if (analysisResult == null) {
            sLogger.info("analysisResult doesn't exist");
            return;
        }

        // Results with the "PCS Cal" model get no formula links.
        if (analysisResult.getModelName() != null && analysisResult.getModelName().equals("PCS Cal")) {
            sLogger.info("analysis result is PCS Cal test. No Formulas");
            return;
        }

        QueryBuilder<Formula, Void> formulaQueryBuilder = mFormulaDao.queryBuilder();
        Where<Formula, Void> whereStatement = formulaQueryBuilder.where();
        whereStatement.eq("type", analysisResult.getType().ordinal()).and().eq("isSelected", true).and().eq("inUse", true);
        // For Rohs, the result's model name must be the name of a RohsType constant, because
        // RohsType.valueOf throws otherwise and aborts the save. Formulas are then matched on the
        // model that RohsType.getFormulaModel returns. LeadPaint results match formulas of model
        // "Timed", and other types match on type alone.
        if (analysisResult.getType() == ApplicationType.Rohs) {
            RohsType rohsType = RohsType.valueOf(analysisResult.getModelName());
            whereStatement.and().eq("modelName", RohsType.getFormulaModel(rohsType));
        } else if (analysisResult.getType() == ApplicationType.LeadPaint) {
            whereStatement.and().eq("modelName", "Timed");
        }

        List<Formula> formulas = formulaQueryBuilder.query();

        if (formulas == null || formulas.size() == 0) {
            sLogger.info("Formulas are empty or don't exist");
            return;
        }

        // One link row per formula, holding the formula id and the result's testId.
        for (Formula formula : formulas) {
            FormulaToResults formulaToResults = new FormulaToResults();
            formulaToResults.formulaId = formula.getId();
            formulaToResults.resultId = analysisResult.getTestId();
            mFormulaToResultsDao.create(formulaToResults);
        }
    }

    /**
     * Returns the first in-use factory formula with this name and type, or null.
     */
    public synchronized IFormula getFactoryFormula(final String formulaName, final ApplicationType appType) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFactoryFormula", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            return queryBuilder.where().eq("name", formulaName).and().eq("type", appType.ordinal()).and().eq("isFactory", true).and().eq("inUse", true).queryForFirst();
        });
    }


    public synchronized List<? extends IFormula> getAllFactoryFormulas(final ApplicationType appType) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFactoryFormula", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            return queryBuilder.where().eq("type", appType.ordinal()).and().eq("inUse", true).and().eq("isFactory", true).query();
        });
    }


    public synchronized List<? extends IFormula> getSelectedFactoryFormulas(final ApplicationType appType) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFactoryFormula", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            return queryBuilder.where().eq("type", appType.ordinal()).and().eq("inUse", true).and().eq("isSelected", true).and().eq("isFactory", true).query();
        });
    }

    /**
     * Returns in-use factory formulas of the type in one category, selected or not.
     */
    public synchronized List<? extends IFormula> getFactoryFormulas(final ApplicationType appType, final String category) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFactoryFormula", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            return queryBuilder.where().eq("type", appType.ordinal()).and().eq("inUse", true).and().eq("isFactory", true).and().eq("category", category).query();
        });
    }


    /**
     * Returns in-use formulas of one type, group and model, selected or not.
     */
    public synchronized List<? extends IFormula> getFormulas(final ApplicationType appType, final String groupName, final String modelName) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFormulas", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            return queryBuilder.where().eq("type", appType.ordinal()).and().eq("inUse", true).and().eq("groupName", groupName).and().eq("modelName", modelName).query();
        });
    }

    @Override
    public synchronized List<? extends IFormula> getSelectedFormulas(final ApplicationType appType, final String groupName, final String modelName) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getSelectedFormulas", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            return queryBuilder.where().eq("type", appType.ordinal()).and().eq("inUse", true).and().eq("groupName", groupName).and().eq("isSelected", true).and().eq("modelName", modelName).query();
        });
    }

    public synchronized List<? extends IFormula> getFormulas(final ApplicationType appType, final String groupName) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFormulas", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            return queryBuilder.where().eq("type", appType.ordinal()).and().eq("inUse", true).and().eq("groupName", groupName).query();
        });
    }


    public synchronized List<? extends IFormula> getSelectedFactoryFormulas(final ApplicationType appType, final String category) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFactoryFormula", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            return queryBuilder.where().eq("type", appType.ordinal()).and().eq("inUse", true).and().eq("isFactory", true).and().eq("isSelected", true).and().eq("category", category).query();
        });
    }


    /**
     * Always creates a new row and forces inUse to true, whatever the object held.
     */
    private void saveFormulaInDB(Formula formula) throws SQLException {
        formula.setInUse(true);
        mFormulaDao.create(formula);
    }

    /**
     * Applies edited formulas of a type with versioning, using StorageUtils.wasFormulaUpdated to
     * compare each one with the in-use rows of that type. An edited formula that no result links
     * to is updated in place. One that results do link to has its stored row archived, a copy of
     * the edit created as a new in-use row, and each in-use standardization action of the old id
     * archived and recreated for the new id. A formula that is unchanged and has id 0 is created.
     */
    private void updateFormulasInDB(final ApplicationType appType, Collection<Formula> formulas) throws Exception {
        QueryBuilder<Formula, Void> formulasDBQueryBuilder = mFormulaDao.queryBuilder();
        formulasDBQueryBuilder.where().eq("type", appType.ordinal()).and().eq("inUse", true);
        List<Formula> formulasInDB = formulasDBQueryBuilder.query();

        for (Formula formula : formulas) {
            boolean isUpdated = StorageUtils.wasFormulaUpdated(formulasInDB, formula);
            if (isUpdated) {
                Formula formulaToUpdate = formula;
                // For example, when formula 5 is linked to results and then edited, stored row 5
                // gets inUse false and keeps its old content, a new in-use row holds the edit, and
                // the actions of 5 are copied to the new id, so stored results still point at the
                // version they were saved with.
                if (isFormulaAssociatedWithResult(formula.getId())) {
                    for (Formula formulaDB : formulasInDB) {
                        if (formulaDB.getId() == formula.getId()) {
                            formulaToUpdate = formulaDB;
                            formulaToUpdate.setInUse(false);
                            break;
                        }
                    }

                    // The old id is kept because the actions are looked up by it after the copy
                    // has been created.
                    int prevFormulaId = formula.getId();

                    Formula newFormula = new Formula(formula);
                    newFormula.setInUse(true);
                    mFormulaDao.create(newFormula);

                    List<StandardizationAction> actions = queryStandardizationActionsFromDB(prevFormulaId);
                    for (StandardizationAction action : actions) {
                        action.setInUse(false);
                        mStandardizationActionDao.update(action);

                        StandardizationAction newAction = new StandardizationAction();
                        newAction.setStandardId(action.getStandardId());
                        newAction.setRange(action.getRange());
                        newAction.setFormulaId(newFormula.getId());
                        newAction.setInUse(true);
                        mStandardizationActionDao.create(newAction);
                    }
                }

                if (formulaToUpdate != null) {
                    mFormulaDao.update(formulaToUpdate);
                }
            } else if (formula.getId() == 0) {
                saveFormulaInDB(formula);
            }
        }
    }

    /**
     * A formula linked to any result is archived with inUse false so the link stays valid; an
     * unlinked one is deleted.
     */
    private void deleteOrMarkNotUseFormula(Formula formula) throws SQLException {
        if (isFormulaAssociatedWithResult(formula.getId())) {
            formula.setInUse(false);
            mFormulaDao.update(formula);
        } else {
            mFormulaDao.delete(formula);
        }
    }

    /**
     * Returns true when at least one FormulaToResults row names the formula, found with a COUNT
     * query.
     */
    boolean isFormulaAssociatedWithResult(int formulaId) throws SQLException {
        QueryBuilder<FormulaToResults, Integer> formulaToResultsQueryBuilder = mFormulaToResultsDao.queryBuilder();
        formulaToResultsQueryBuilder.where().eq("formulaId", formulaId);
        formulaToResultsQueryBuilder.setCountOf(true);

        long resultsCountAssociatedWithFormula = mFormulaToResultsDao.countOf(formulaToResultsQueryBuilder.prepare());
        return resultsCountAssociatedWithFormula > 0;
    }

    public synchronized void saveStandardizationAction(final StandardizationAction action) throws Exception {
        executeCallableInTransaction(mUserDataDb, "saveStandardizationAction", () ->
        {
            saveStandardizationActionInDB(action);
            return null;
        });
    }

    /**
     * Saves all actions in one transaction.
     */
    public synchronized void saveStandardizationActions(final List<StandardizationAction> actions) throws Exception {
        executeCallableInTransaction(mUserDataDb, "saveStandardizationActions", () ->
        {
            for (StandardizationAction action : actions) {
                saveStandardizationActionInDB(action);
            }
            return null;
        });
    }

    /**
     * A positive id updates the row as it is; otherwise the action is created with inUse forced to
     * true.
     */
    private void saveStandardizationActionInDB(StandardizationAction action) throws SQLException {
        if (action.getId() > 0) {
            mStandardizationActionDao.update(action);
        } else {
            action.setInUse(true);
            mStandardizationActionDao.create(action);
        }
    }

    public synchronized List<StandardizationAction> getStandardizationActions(final int formulaId) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getStandardizationActions", () -> queryStandardizationActionsFromDB(formulaId));
    }

    /**
     * Returns the standard id of the first in-use action of the formula whose range contains the
     * value, in query order, or -1 when none does or the formula has no actions.
     */
    public synchronized int getStandardIdForValueInInconclusiveZone(final int formulaId, final double value) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getStandardIdForValueInInconclusiveZone", () ->
        {
            List<StandardizationAction> actions = queryStandardizationActionsFromDB(formulaId);
            int standardId = -1;
            if (actions != null && actions.size() > 0) {
                for (StandardizationAction action : actions) {
                    if (action.getRange().contains(value)) {
                        standardId = action.getStandardId();
                        break;
                    }
                }
            }
            return standardId;
        });
    }

    @Override
    public IStandard getStandardByName(String name, ApplicationType type) throws Exception {
        return null;
    }

    @Override
    public IStandard getStandardById(final int standardId) throws Exception {
        return null;
    }

    @Override
    public List<? extends IStandard> getStandardBatchList(@Nonnull final String standardName, ApplicationType applicationType) throws Exception {
        return null;
    }

    /**
     * Actions archived by updateFormulasInDB are excluded.
     */
    private List<StandardizationAction> queryStandardizationActionsFromDB(int formulaId) throws Exception {
        QueryBuilder<StandardizationAction, Integer> queryBuilder = mStandardizationActionDao.queryBuilder();
        queryBuilder.where().eq("formulaId", formulaId).and().eq("inUse", true);
        return queryBuilder.query();
    }


    @Override
    public synchronized String getSelectedFormulaGroup(final ApplicationType type) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getSelectedFormulaGroup", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            queryBuilder.where().eq("type", type.ordinal()).and().eq("inUse", true).and().eq("isSelected", true);
            Formula formula = queryBuilder.queryForFirst();
            return formula != null ? formula.getGroupName() : null;
        });
    }


    /**
     * Returns the distinct group names of in-use formulas of the type, read raw with a mapper that
     * keeps the first column of each row.
     */
    public synchronized List<String> getFormulaGroups(final ApplicationType type) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getFormulaGroups", () ->
        {
            QueryBuilder<Formula, Void> queryBuilder = mFormulaDao.queryBuilder();
            queryBuilder.distinct().selectColumns("groupName").where().eq("type", type.ordinal()).and().eq("inUse", true);
            GenericRawResults<String> rawResult = mFormulaDao.queryRaw(queryBuilder.prepareStatementString(), (columnNames, resultColumns) -> resultColumns[0]);
            return rawResult.getResults();
        });
    }

    /**
     * Returns the attachments of one result in row id order.
     */
    private List<Attachment> getAttachmentsForResult(int testId) throws Exception {
        QueryBuilder<Attachment, Void> attachmentQb = mAttachmentDao.queryBuilder();
        attachmentQb.where().eq("analysisResult_id", testId);
        attachmentQb.orderBy("id", true);

        return attachmentQb.query();
    }

    /**
     * Every entry must be an Attachment instance. Each insert also fires the pictureCount trigger
     * for attachments of type 0 with subtype 0 or 1.
     */
    private void insertAttachments(@Nonnull AnalysisResult result) throws SQLException {
        List<IAttachment> attachmentsList = result.getAttachments();

        if (attachmentsList != null && attachmentsList.size() > 0) {
            for (IAttachment iAttachment : attachmentsList) {
                Attachment attachment = (Attachment) iAttachment;
                attachment.setAnalysisResultId(result.getTestId());
                mAttachmentDao.create(attachment);
            }
        }
    }

    /**
     * Deleting fires the decrement trigger for each qualifying row before it is removed.
     */
    private void deleteAttachments(@Nonnull AnalysisResult result) throws SQLException {
        DeleteBuilder<Attachment, Void> deleteBuilder = mAttachmentDao.deleteBuilder();
        Where<Attachment, Void> attachmentsWhere = deleteBuilder.where();
        attachmentsWhere.eq("analysisResult_id", result.getTestId());
        deleteBuilder.setWhere(attachmentsWhere);
        deleteBuilder.delete();
    }

    synchronized long getAttachmentsCount() throws Exception {
        Callable<Long> callable = () -> mAttachmentDao.countOf();
        return executeCallableInTransaction(mUserDataDb, "getAttachmentsCount", callable);
    }


    @Override
    public synchronized long getAttachmentsCount(@Nonnull String fileName) throws Exception {
        Callable<Long> getAttachmentsCallable = () ->
        {
            QueryBuilder<Attachment, Void> queryBuilder = mAttachmentDao.queryBuilder();
            queryBuilder.where().eq("filename", fileName);
            return queryBuilder.countOf();
        };

        return executeCallableInTransaction(mUserDataDb, "getAttachmentsCount", getAttachmentsCallable);
    }


    @Override
    public synchronized IAttachmentIterator getAttachmentsIterator(ApplicationType appType, long start, long end,
                                                                   AttachmentConstants.AttachmentType attachmentType, boolean ascending) throws Exception {
        Callable<IAttachmentIterator> callable = () ->
        {
            QueryBuilder<AnalysisResult, Integer> resultQb = mAnalysisResultDao.queryBuilder();

            if (appType != null) {
                Where<AnalysisResult, Integer> resultWhere = resultQb.where();
                resultWhere.eq("type", appType.ordinal());
            }

            QueryBuilder<Attachment, Void> attachmentQb = mAttachmentDao.queryBuilder();
            attachmentQb.join("analysisResult_id", "testId", resultQb);
            Where<Attachment, Void> attachmentWhere = attachmentQb.where();
            attachmentWhere.between("date", start, end);

            if (attachmentType != null) {
                attachmentWhere.and().eq("type", attachmentType);
            }

            attachmentQb.orderBy("id", ascending);

            if (mIsAdvancedLoggingEnabled) {
                sLogger.error("GetAttachmentsIterator SQL: {}", attachmentQb.prepareStatementString());
            }

            return new AttachmentIterator(attachmentQb.iterator());
        };

        return executeCallableInTransaction(mUserDataDb, "GetAttachmentsIterator", callable);
    }


    /**
     * Returns the spectra-type attachments of one result.
     */
    public synchronized List<? extends IAttachment> getSpectraAttachments(final int resultId) throws Exception {
        Callable<List<? extends IAttachment>> getAttachmentsCallable = () ->
        {
            QueryBuilder<Attachment, Void> queryBuilder = mAttachmentDao.queryBuilder();
            queryBuilder.where().eq("analysisResult_id", resultId).and().eq("type", AttachmentConstants.AttachmentType.Spectra);
            return queryBuilder.query();
        };

        return executeCallableInTransaction(mUserDataDb, "getAttachmentsForId", getAttachmentsCallable);
    }

    @Override
    public synchronized List<? extends IAttachment> getAttachments(final Integer[] ids) throws Exception {
        Callable<List<? extends IAttachment>> getAttachmentsCallable = () ->
        {
            QueryBuilder<Attachment, Void> queryBuilder = mAttachmentDao.queryBuilder();
            queryBuilder.where().in("analysisResult_id", (Object[]) ids);
            return queryBuilder.query();
        };

        return executeCallableInTransaction(mUserDataDb, "getAttachmentsForId", getAttachmentsCallable);
    }

    /**
     * Returns the beam metadata rows of one result in row id order.
     */
    private List<BeamMetadata> getBeamMetadataForResult(int testId) throws Exception {
        QueryBuilder<BeamMetadata, Void> beamMetadataQb = mBeamMetadataDao.queryBuilder();
        beamMetadataQb.where().eq("analysisResult_id", testId);
        beamMetadataQb.orderBy("id", true);

        return beamMetadataQb.query();
    }

    /**
     * Every entry must be a BeamMetadata instance; each is stamped with the result's testId and
     * inserted.
     */
    private void insertBeamsMetadata(@Nonnull AnalysisResult result) throws SQLException {
        List<IBeamMetadata> beamsList = result.getBeamsMetadata();

        if (beamsList != null && beamsList.size() > 0) {
            for (IBeamMetadata iBeamMetadata : beamsList) {
                BeamMetadata beamMetadata = (BeamMetadata) iBeamMetadata;
                beamMetadata.setAnalysisResultId(result.getTestId());
                mBeamMetadataDao.create(beamMetadata);
            }
        }
    }

    private void deleteBeamsMetadata(@Nonnull AnalysisResult result) throws SQLException {
        DeleteBuilder<BeamMetadata, Void> deleteBuilder = mBeamMetadataDao.deleteBuilder();
        Where<BeamMetadata, Void> beamWhere = deleteBuilder.where();
        beamWhere.eq("analysisResult_id", result.getTestId());
        deleteBuilder.setWhere(beamWhere);
        deleteBuilder.delete();
    }

    synchronized long getBeamsMetadataCount() throws Exception {
        Callable<Long> callable = () -> mBeamMetadataDao.countOf();
        return executeCallableInTransaction(mUserDataDb, "getBeamsMetadataCount", callable);
    }

    /**
     * saveResult writes link rows only for new results. A positive calCheckId gives a type-2 link
     * that carries the cal-check id and date. An averaged result gives one type-1 link per
     * averaged id, with the timestamp at the same index, so averagedResultTimestamps must be at
     * least as long as averagedResultIds.
     */
    private void insertResultLinks(@Nonnull AnalysisResult result) throws SQLException {
        if (result.calCheckId > 0) {
            ResultLinks link = new ResultLinks();
            link.setResultId(result.getTestId());
            link.setLinkedResultId(result.calCheckId);
            link.setLinkType(2);
            link.setResultDate(result.calCheckDate);

            mResultLinksDao.create(link);
        }

        if (result.isAverageResult()) {
            for (int i = 0; i < result.averagedResultIds.length; i++) {
                int averagedResultId = result.averagedResultIds[i];
                ResultLinks link = new ResultLinks();
                link.setLinkedResultId(averagedResultId);
                link.setResultDate(result.averagedResultTimestamps[i]);
                link.setResultId(result.getTestId());
                link.setLinkType(1);

                mResultLinksDao.create(link);
            }
        }
    }

    @Override
    public synchronized void createTestInfoFields(final Vector<ITestInfoField> testInfoFields) throws Exception {
        if (testInfoFields == null || testInfoFields.isEmpty() || !StorageUtils.hasValidTestInfoFields(testInfoFields)) {
            sLogger.warn("unable to save testInfoTemplateFields - null fields or no/invalid fields");
            return;
        }

        Callable<Void> saveTestInfoFieldsWithValuesInDb = () ->
        {
            for (int i = 0; i < testInfoFields.size(); i++) {
                ITestInfoField testInfoField = testInfoFields.get(i);
                createTestInfoFieldInDb(testInfoField);
            }

            return null;
        };
        executeCallableInTransaction(mUserDataDb, "createTestInfoFields", saveTestInfoFieldsWithValuesInDb);
    }

    public synchronized void createTestInfoField(final ITestInfoField testInfoField) throws Exception {
        if (testInfoField == null || !StorageUtils.hasValidTestInfoField(testInfoField)) {
            sLogger.warn("unable to save testInfoTemplateField - null field or invalid");
            return;
        }

        Callable<Void> saveTestInfoFieldWithValuesInDb = () ->
        {
            createTestInfoFieldInDb(testInfoField);
            return null;
        };

        executeCallableInTransaction(mUserDataDb, "createTestInfoField", saveTestInfoFieldWithValuesInDb);
    }

    /**
     * Creates one template field and its values, passing the current highest order number to the
     * conversion, then writes the generated id back into the caller's object, which must be a
     * TestInfoField. A linked field is created second, pointing at the first, and the first is
     * then updated to point at it; two writes are needed because each row needs the other's id.
     */
    private void createTestInfoFieldInDb(ITestInfoField testInfoField) throws Exception {
        int orderNumber = getLatestTestInfoTemplateFieldOrderNumber();
        TestInfoTemplateField testInfoTemplateField = StorageUtils.convertToTestInfoTemplateFieldWithValues(testInfoField, orderNumber);
        createTestInfoTemplateFieldWithValues(testInfoTemplateField);

        // apply back new TestInfoTemplateField id
        ((TestInfoField) testInfoField).setId(testInfoTemplateField.id);
        ITestInfoField linkedField = testInfoField.getLinkedField();
        if (linkedField != null) {
            // The order number is read again so that the linked field's conversion sees the row
            // just inserted.
            orderNumber = getLatestTestInfoTemplateFieldOrderNumber();
            TestInfoTemplateField linkedTestInfoTemplateField = StorageUtils.convertToTestInfoTemplateFieldWithValues(linkedField, orderNumber);
            linkedTestInfoTemplateField.linkedField = testInfoTemplateField;
            createTestInfoTemplateFieldWithValues(linkedTestInfoTemplateField);

            testInfoTemplateField.linkedField = linkedTestInfoTemplateField;
            mTestInfoTemplateFieldDao.update(testInfoTemplateField);
        }

        sTemplateTestInfoFields = null;
    }

    /**
     * Creates the field row first, because each value row references it, and then creates the
     * values. A value's linkedValueId arrives as a 1-based position in the linked field's value
     * list and is replaced by the id of the value at that position before the insert.
     */
    private void createTestInfoTemplateFieldWithValues(TestInfoTemplateField field) throws Exception {
        field.inUse = true;
        mTestInfoTemplateFieldDao.create(field);

        List<TestInfoTemplateFieldValue> testInfoTemplateFieldValues = field.getTestInfoTemplateFieldValues();
        for (TestInfoTemplateFieldValue testInfoTemplateFieldValue : testInfoTemplateFieldValues) {
            testInfoTemplateFieldValue.testInfoTemplateField = field;

            if (testInfoTemplateFieldValue.linkedValueId != null) {
                testInfoTemplateFieldValue.linkedValueId = getLinkedParentTestInfoValueId(field, testInfoTemplateFieldValue);
            }

            mTestInfoTemplateFieldValueDao.create(testInfoTemplateFieldValue);
        }

        sTemplateTestInfoFields = null;
    }

    /**
     * Runs on the executor without a transaction.
     */
    synchronized long getTestInfoTemplateFieldCount() throws Exception {
        Callable<Long> callable = () -> mTestInfoTemplateFieldDao.countOf();
        return executeCallable(callable);
    }

    synchronized long getTestInfoValueCount() throws Exception {
        Callable<Long> callable = () -> mTestInfoValueDao.countOf();
        return executeCallable(callable);
    }

    /**
     * Returns the highest order of any template field, archived ones included, or 0 when the table
     * is empty.
     */
    private int getLatestTestInfoTemplateFieldOrderNumber() throws SQLException {
        QueryBuilder<TestInfoTemplateField, Integer> queryBuilder = mTestInfoTemplateFieldDao.queryBuilder();
        queryBuilder.orderBy("order", false);

        TestInfoTemplateField latestTestInfoTemplateField = queryBuilder.queryForFirst();
        return (latestTestInfoTemplateField != null) ? latestTestInfoTemplateField.order : 0;
    }

    /**
     * Turns a 1-based position into a value id. For example, linkedValueId 3 picks index 2 of the
     * linked field's value list and returns that value's id. The linked field comes from the
     * object when it is set, and otherwise from the field whose linkedField_id points at this one.
     */
    private Long getLinkedParentTestInfoValueId(TestInfoTemplateField field, TestInfoTemplateFieldValue fieldValue) throws SQLException {
        TestInfoTemplateField linkedField = field.linkedField;

        if (linkedField == null) {
            linkedField = mTestInfoTemplateFieldDao.queryBuilder().where().eq("linkedField_id", field.id).queryForFirst();
        }

        int orderNumber = fieldValue.linkedValueId.intValue();

        TestInfoTemplateFieldValue linkedParentValue = linkedField.getTestInfoTemplateFieldValues().get(orderNumber - 1);

        return linkedParentValue.id;
    }

    synchronized long getTestInfoTemplateFieldValueCount() throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getNumberTestInfoFieldsValues", () -> mTestInfoTemplateFieldValueDao.countOf());
    }

    @Override
    public synchronized Vector<ITestInfoField> getTestInfoFields() throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getTestInfoFields", () ->
        {
            List<TestInfoTemplateField> testInfoTemplateFields = getTestInfoTemplateFields(null, true);
            return StorageUtils.convertToTestInfoField(testInfoTemplateFields);
        });
    }

    /**
     * With includeArchived true, the inUse filter is dropped.
     */
    public synchronized Vector<ITestInfoField> getTestInfoFields(final boolean includeArchived) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getAllTestInfoFields", () ->
        {
            List<TestInfoTemplateField> testInfoTemplateFields = getTestInfoTemplateFields(null, !includeArchived);
            return StorageUtils.convertToTestInfoField(testInfoTemplateFields);
        });
    }

    /**
     * Returns the fields with the given ids, archived or not; null or empty ids return all fields.
     */
    public synchronized Vector<ITestInfoField> getTestInfoFields(final List<Integer> ids) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getTestInfoFieldsWithIds", () ->
        {
            List<TestInfoTemplateField> testInfoTemplateFields = getTestInfoTemplateFields(ids, false);
            return StorageUtils.convertToTestInfoField(testInfoTemplateFields);
        });
    }

    /**
     * The id must exist, because with no match Vector.get(0) throws.
     */
    public synchronized ITestInfoField getTestInfoField(final int id) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getTestInfoFieldsWithIds", () ->
        {
            Collection<Integer> ids = new ArrayList<>();
            ids.add(id);

            List<TestInfoTemplateField> testInfoTemplateFields = getTestInfoTemplateFields(ids, false);
            Vector<ITestInfoField> testInfoFields = StorageUtils.convertToTestInfoField(testInfoTemplateFields);
            return testInfoFields.get(0);
        });
    }

    /**
     * Adds "id IN (...)" and "inUse = true" as needed, and and(condCount) joins the last condCount
     * clauses. Two conditions thus become one AND, one stays on its own, and none leaves the query
     * unfiltered. With onlyInActive true, only rows whose inUse is true are kept, and results are
     * always sorted by order ascending.
     */
    private List<TestInfoTemplateField> getTestInfoTemplateFields(Collection<Integer> ids,
                                                                  boolean onlyInActive) throws Exception {
        QueryBuilder<TestInfoTemplateField, Integer> queryBuilder = mTestInfoTemplateFieldDao.queryBuilder();
        queryBuilder.orderBy("order", true);

        Where<TestInfoTemplateField, Integer> where = mTestInfoTemplateFieldDao.queryBuilder().where();

        int condCount = 0;

        if (ids != null && !ids.isEmpty()) {
            where.in("id", ids);
            ++condCount;
        }

        if (onlyInActive) {
            where.eq("inUse", true);
            ++condCount;
        }

        if (condCount > 0) {
            where.and(condCount);
            queryBuilder.setWhere(where);
        }

        return queryBuilder.query();
    }

    /**
     * Deletes a template field, its linked field and their stored choice values. If no result has
     * values for the field, both fields are deleted outright; otherwise both are archived with
     * inUse 0 and the valueId of each related TestInfoValue is cleared, which keeps the value text
     * on results. The choice values are deleted in either case.
     */
    public synchronized void deleteTestInfoField(final ITestInfoField testInfoField) throws Exception {
        if (testInfoField == null) {
            sLogger.warn("unable to delete testInfoTemplateFields - null field");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "deleteTestInfoField", () ->
        {
            // Only the main field's use decides the branch, and the linked field follows it.
            if (isNoAnalysisResultAssociatedWithTestInfoField(testInfoField.getId())) {
                mTestInfoTemplateFieldDao.deleteById(testInfoField.getId());

                if (testInfoField.getLinkedField() != null) {
                    mTestInfoTemplateFieldDao.deleteById(testInfoField.getLinkedField().getId());
                }
            } else {
                //Marked fields as deleted
                String expression = String.format(Locale.US, "0  WHERE `id` = %d", testInfoField.getId());
                // updateColumnExpression puts this text after "inUse =", and the builder has no
                // Where of its own, so the embedded WHERE limits the update. For example, id 7
                // gives "SET inUse = 0  WHERE id = 7".
                mTestInfoTemplateFieldDao.updateBuilder().updateColumnExpression("inUse", expression).update();

                //Marked testInfoTemplateFieldValues as removed
                expression = String.format(Locale.US, "NULL where `testInfoTemplateField_id` = %d", testInfoField.getId());
                mTestInfoValueDao.updateBuilder().updateColumnExpression("valueId", expression).update();

                if (testInfoField.getLinkedField() != null) {
                    //Marked fields as deleted
                    expression = String.format(Locale.US, "0  WHERE `id` = %d", testInfoField.getLinkedField().getId());
                    mTestInfoTemplateFieldDao.updateBuilder().updateColumnExpression("inUse", expression).update();

                    //Marked linkedTestInfoTemplateFieldValues as removed
                    expression = String.format(Locale.US, "NULL where `testInfoTemplateField_id` = %d", testInfoField.getLinkedField().getId());
                    mTestInfoValueDao.updateBuilder().updateColumnExpression("valueId", expression).update();
                }
            }

            DeleteBuilder<TestInfoTemplateFieldValue, Long> deleteBuilder = mTestInfoTemplateFieldValueDao.deleteBuilder();
            Where<TestInfoTemplateFieldValue, Long> where = deleteBuilder.where();
            where.eq("testInfoTemplateField_id", testInfoField.getId());
            deleteBuilder.setWhere(where);
            deleteBuilder.delete();

            if (testInfoField.getLinkedField() != null) {
                deleteBuilder = mTestInfoTemplateFieldValueDao.deleteBuilder();
                where = deleteBuilder.where();
                where.eq("testInfoTemplateField_id", testInfoField.getLinkedField().getId());
                deleteBuilder.setWhere(where);
                deleteBuilder.delete();
            }

            sTemplateTestInfoFields = null;
            return null;
        });
    }

    @Override
    public synchronized void deleteTestInfoFields() throws Exception {
        List<TestInfoTemplateField> testInfoTemplateFields = getTestInfoTemplateFields(null, true);

        for (TestInfoTemplateField testInfoTemplateField : testInfoTemplateFields) {
            if (isNoAnalysisResultAssociatedWithTestInfoField(testInfoTemplateField.id)) {
                mTestInfoTemplateFieldDao.deleteById(testInfoTemplateField.id);

                if (testInfoTemplateField.linkedField != null) {
                    mTestInfoTemplateFieldDao.deleteById(testInfoTemplateField.linkedField.id);
                }
            } else {
                //Marked fields as deleted
                String expression = String.format(Locale.US, "0  WHERE `id` = %d", testInfoTemplateField.id);
                mTestInfoTemplateFieldDao.updateBuilder().updateColumnExpression("inUse", expression).update();

                //Marked testInfoTemplateFieldValues as removed
                expression = String.format(Locale.US, "NULL where `testInfoTemplateField_id` = %d", testInfoTemplateField.id);
                mTestInfoValueDao.updateBuilder().updateColumnExpression("valueId", expression).update();

                if (testInfoTemplateField.linkedField != null) {
                    //Marked fields as deleted
                    expression = String.format(Locale.US, "0  WHERE `id` = %d", testInfoTemplateField.linkedField.id);
                    mTestInfoTemplateFieldDao.updateBuilder().updateColumnExpression("inUse", expression).update();

                    //Marked linkedTestInfoTemplateFieldValues as removed
                    expression = String.format(Locale.US, "NULL where `testInfoTemplateField_id` = %d", testInfoTemplateField.linkedField.id);
                    mTestInfoValueDao.updateBuilder().updateColumnExpression("valueId", expression).update();
                }
            }

            DeleteBuilder<TestInfoTemplateFieldValue, Long> deleteBuilder = mTestInfoTemplateFieldValueDao.deleteBuilder();
            Where<TestInfoTemplateFieldValue, Long> where = deleteBuilder.where();
            where.eq("testInfoTemplateField_id", testInfoTemplateField.id);
            deleteBuilder.setWhere(where);
            deleteBuilder.delete();

            if (testInfoTemplateField.linkedField != null) {
                deleteBuilder = mTestInfoTemplateFieldValueDao.deleteBuilder();
                where = deleteBuilder.where();
                where.eq("testInfoTemplateField_id", testInfoTemplateField.linkedField.id);

                deleteBuilder.setWhere(where);
                deleteBuilder.delete();
            }
        }

        sTemplateTestInfoFields = null;
    }

    /**
     * Returns true when no TestInfoValue row references the field.
     */
    private boolean isNoAnalysisResultAssociatedWithTestInfoField(int id) throws SQLException {
        TestInfoValue value = mTestInfoValueDao.queryBuilder().where().eq("testInfoTemplateField_id", id).queryForFirst();
        return value == null;
    }


    /**
     * Loads the stored field by id, copies the edited settings and value set onto it, and does the
     * same for the linked field when both sides have one.
     */
    public synchronized void updateTestInfoField(final ITestInfoField testInfoField) throws Exception {
        if (testInfoField == null || !StorageUtils.hasValidTestInfoField(testInfoField)) {
            sLogger.warn("unable to update testInfoField - null field or invalid");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "updateTestInfoField", () ->
        {
            Collection<Integer> ids = new ArrayList<>();
            ids.add(testInfoField.getId());

            List<TestInfoTemplateField> originalFields = getTestInfoTemplateFields(ids, false);
            if (originalFields == null) {
                return null;
            }

            // get(0) requires the id to exist.
            TestInfoTemplateField originalTestInfoTemplateField = originalFields.get(0);

            TestInfoTemplateField uiTestInfoTemplateField = StorageUtils.convertToTestInfoTemplateFieldWithValues(testInfoField);

            updateTestInfoTemplateFieldWithValues(originalTestInfoTemplateField, uiTestInfoTemplateField);

            if (originalTestInfoTemplateField.linkedField != null && uiTestInfoTemplateField.linkedField != null) {
                updateTestInfoTemplateFieldWithValues(originalTestInfoTemplateField.linkedField, uiTestInfoTemplateField.linkedField);
            }

            return null;
        });
    }


    public synchronized void updateTestInfoFields(final Vector<ITestInfoField> testInfoFields) throws Exception {
        if (testInfoFields == null || testInfoFields.isEmpty() || !StorageUtils.hasValidTestInfoFields(testInfoFields)) {
            sLogger.warn("unable to update testInfoTemplateFields - null fields or no/invalid fields");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "updateTestInfoFields", () ->
        {
            updateTestInfoFieldsInDb(testInfoFields);
            return null;
        });
    }

    /**
     * Pairs stored and edited fields by position. Stored fields come back sorted by order, so the
     * vector must list them in that same order. If the counts differ, for example because an id no
     * longer exists, nothing is updated.
     */
    private void updateTestInfoFieldsInDb(Vector<ITestInfoField> testInfoFields) throws Exception {
        List<Integer> ids = new ArrayList<Integer>(testInfoFields.size());

        for (int i = 0; i < testInfoFields.size(); i++) {
            ids.add(testInfoFields.get(i).getId());
        }

        List<TestInfoTemplateField> originalFields = getTestInfoTemplateFields(ids, false);
        if (originalFields == null) {
            return;
        }

        List<TestInfoTemplateField> uiFields = StorageUtils.convertToTestInfoTemplateFieldsWithValues(testInfoFields);
        if (originalFields.size() != uiFields.size()) {
            return;
        }


        for (int i = 0; i < originalFields.size(); i++) {
            TestInfoTemplateField originalTestInfoTemplateField = originalFields.get(i);

            TestInfoTemplateField uiTestInfoTemplateField = uiFields.get(i);

            updateTestInfoTemplateFieldWithValues(originalTestInfoTemplateField, uiTestInfoTemplateField);

            if (originalTestInfoTemplateField.linkedField != null && uiTestInfoTemplateField.linkedField != null) {
                updateTestInfoTemplateFieldWithValues(originalTestInfoTemplateField.linkedField, uiTestInfoTemplateField.linkedField);
            }
        }
    }

    /**
     * Writes the value columns of each field's values by id, without touching field rows and
     * without adding or removing values.
     */
    private void updateTestInfoFieldValuesInDb(Vector<ITestInfoField> testInfoFields) throws Exception {
        List<TestInfoTemplateField> uiFields = StorageUtils.convertToTestInfoTemplateFieldsWithValues(testInfoFields);

        for (int i = 0; i < uiFields.size(); i++) {
            TestInfoTemplateField uiTestInfoTemplateField = uiFields.get(i);
            updateTestInfoTemplateFieldValues(uiTestInfoTemplateField);
        }
    }

    /**
     * Copies the name and auto-increment settings onto the stored field and writes them, then
     * reconciles the values. Stored values missing from the edit are deleted and unlinked from
     * TestInfoValue rows, edited values missing from storage are created under the stored field,
     * and values present in both have their columns rewritten. Which values count as the same is
     * decided by CollectionUtil and the value class's equality.
     */
    private void updateTestInfoTemplateFieldWithValues(TestInfoTemplateField existedField, TestInfoTemplateField uiField) throws Exception {
        existedField.autoIncrement = uiField.autoIncrement;
        existedField.persistIfModified = uiField.persistIfModified;
        existedField.autoIncrementValue = uiField.autoIncrementValue;
        existedField.name = uiField.name;

        UpdateBuilder<TestInfoTemplateField, Integer> fieldUpdateBuilder = mTestInfoTemplateFieldDao.updateBuilder();
        Where<TestInfoTemplateField, Integer> whereField = fieldUpdateBuilder.where();
        whereField.eq("id", existedField.id);
        fieldUpdateBuilder.setWhere(whereField);

        // The name is bound through SelectArg, so it is sent as a parameter rather than written
        // into the SQL text.
        fieldUpdateBuilder.updateColumnValue("name", new SelectArg(existedField.name));
        fieldUpdateBuilder.updateColumnValue("autoIncrement", existedField.autoIncrement);
        fieldUpdateBuilder.updateColumnValue("persistIfModified", existedField.persistIfModified);
        fieldUpdateBuilder.updateColumnValue("autoIncrementValue", existedField.autoIncrementValue);
        fieldUpdateBuilder.update();


        Collection<TestInfoTemplateFieldValue> valuesToRemove = CollectionUtil.getDifference(existedField.getTestInfoTemplateFieldValues(), uiField.getTestInfoTemplateFieldValues());
        Collection<TestInfoTemplateFieldValue> valuesToAdd = CollectionUtil.getDifference(uiField.getTestInfoTemplateFieldValues(), existedField.getTestInfoTemplateFieldValues());
        Collection<TestInfoTemplateFieldValue> valuesToUpdate = CollectionUtil.getIntersection(uiField.getTestInfoTemplateFieldValues(), existedField.getTestInfoTemplateFieldValues());

        for (TestInfoTemplateFieldValue testInfoTemplateFieldValue : valuesToRemove) {
            mTestInfoTemplateFieldValueDao.deleteById(testInfoTemplateFieldValue.id);

            // Results that chose the removed value keep their text, with valueId cleared.
            UpdateBuilder<TestInfoValue, Void> updateBuilder = mTestInfoValueDao.updateBuilder();
            Where<TestInfoValue, Void> whereTestInfoValue = updateBuilder.where();
            whereTestInfoValue.eq("valueId", testInfoTemplateFieldValue.id);
            updateBuilder.setWhere(whereTestInfoValue);
            updateBuilder.updateColumnValue("valueId", null);
            updateBuilder.update();
        }

        for (TestInfoTemplateFieldValue testInfoTemplateFieldValue : valuesToAdd) {
            testInfoTemplateFieldValue.testInfoTemplateField = existedField;
            // Positions are resolved against the edited field's links.
            if (testInfoTemplateFieldValue.linkedValueId != null) {
                testInfoTemplateFieldValue.linkedValueId = getLinkedParentTestInfoValueId(uiField, testInfoTemplateFieldValue);
            }

            mTestInfoTemplateFieldValueDao.create(testInfoTemplateFieldValue);
        }

        updateTestInfoTemplateFieldValuesInDB(valuesToUpdate);

        sTemplateTestInfoFields = null;
    }


    private void updateTestInfoTemplateFieldValues(TestInfoTemplateField uiField) throws SQLException {
        updateTestInfoTemplateFieldValuesInDB(uiField.getTestInfoTemplateFieldValues());
    }

    /**
     * Issues one UPDATE per value, keyed by id, with the value text passed through SelectArg.
     */
    private void updateTestInfoTemplateFieldValuesInDB(Collection<TestInfoTemplateFieldValue> values) throws SQLException {
        for (TestInfoTemplateFieldValue testInfoTemplateFieldValue : values) {
            UpdateBuilder<TestInfoTemplateFieldValue, Long> updateBuilder = mTestInfoTemplateFieldValueDao.updateBuilder();
            Where<TestInfoTemplateFieldValue, Long> where = updateBuilder.where();
            where.eq("id", testInfoTemplateFieldValue.id);


            updateBuilder.updateColumnValue("value", new SelectArg(testInfoTemplateFieldValue.value));
            updateBuilder.updateColumnValue("isSelected", testInfoTemplateFieldValue.isSelected);
            updateBuilder.updateColumnValue("order", testInfoTemplateFieldValue.order);
            updateBuilder.updateColumnValue("valueType", testInfoTemplateFieldValue.valueType);
            updateBuilder.update();
        }
    }


    /**
     * Renumbers the given fields, in the vector's order, to consecutive order numbers ending at
     * the current highest one. For example, a highest order of 7 with three fields gives 5, 6 and
     * 7. Fewer than two fields changes nothing.
     */
    public void reorderTestInfoFields(final Vector<ITestInfoField> testInfoFields) throws Exception {
        if (testInfoFields == null || testInfoFields.isEmpty() || testInfoFields.size() < 2) {
            return;
        }

        executeCallableInTransaction(mUserDataDb, "reorderTestInfoFields", () ->
        {
            int latestOrderNumber = getLatestTestInfoTemplateFieldOrderNumber();
            int orderNumberAtBeginning = latestOrderNumber - testInfoFields.size() + 1;

            for (int i = 0; i < testInfoFields.size(); i++) {
                UpdateBuilder<TestInfoTemplateField, Integer> updateBuilder = mTestInfoTemplateFieldDao.updateBuilder();
                Where<TestInfoTemplateField, Integer> where = updateBuilder.where();
                where.eq("id", testInfoFields.get(i).getId());
                updateBuilder.setWhere(where);
                updateBuilder.updateColumnValue("order", orderNumberAtBeginning + i);
                updateBuilder.update();
            }

            sTemplateTestInfoFields = null;
            return null;
        });
    }

    @Override
    public int getLastTestInfoFieldId() throws Exception {
        return getLastId("GetLastTestInfoFieldId", "TestInfoTemplateField");
    }

    /**
     * Reads the counter on a read-only connection inside the executor's transaction. A -1 from
     * getLastRowId becomes 0, but a failure to get the connection is logged and leaves -1.
     */
    private int getLastId(final String operationName, final String tableName) throws Exception {
        Callable<Integer> callable = () ->
        {
            int lastId = -1;
            DatabaseConnection connection = null;

            try {
                connection = mUserDataDb.getReadOnlyConnection(operationName);
                int lastRowId = (int) getLastRowId(connection, tableName);
                lastId = (lastRowId == -1 ? 0 : lastRowId);
            } catch (Exception ex) {
                sLogger.info("error getting last Id: " + ex);
            } finally {
                if (connection != null) {
                    mUserDataDb.releaseConnection(connection);
                }
            }

            return lastId;
        };

        return executeCallableInTransaction(mUserDataDb, operationName, callable);
    }


    public synchronized void addUserSetting(final UserSetting userSetting) throws Exception {
        // A null setting is logged and ignored.
        if (userSetting == null) {
            sLogger.info("can't create user setting from null");
            return;
        }

        Callable<Void> addUserSettingCallable = () ->
        {
            mUserSettingDao.create(userSetting);
            return null;
        };
        executeCallableInTransaction(mUserDataDb, "AddUserSetting", addUserSettingCallable);
    }


    /**
     * Reads directly on the caller's thread, not through the executor.
     */
    public synchronized List<UserSetting> getUserSettings() throws Exception {
        return mUserSettingDao.queryForAll();
    }


    public synchronized UserSetting getUserSettingByKey(final String key) throws Exception {
        QueryBuilder<UserSetting, Void> queryBuilder = mUserSettingDao.queryBuilder();
        queryBuilder.where().eq("key", key);

        return queryBuilder.queryForFirst();
    }


    /**
     * Updates each setting by its id in one transaction; a null list is logged and ignored.
     */
    public synchronized void updateUserSettings(final List<UserSetting> userSettings) throws Exception {
        if (userSettings == null) {
            sLogger.info("null  settings. Nothing to update");
            return;
        }

        executeCallableInTransaction(mUserDataDb, "updateUserSetting", () ->
        {
            for (UserSetting userSetting : userSettings) {
                mUserSettingDao.update(userSetting);
            }
            return null;
        });
    }


    public synchronized long getUserSettingCount() throws Exception {
        Callable<Long> callable = () -> mUserSettingDao.countOf();
        return executeCallableInTransaction(mUserDataDb, "GetUserSettingCount", callable);
    }


    /**
     * Returns all logs sorted by timestamp; with a key set, the user field of each loaded object
     * is decrypted.
     */
    public Collection<ITransactionLog> getAllTransactionLogs(final boolean ascending) throws Exception {
        Callable<Collection<ITransactionLog>> callable = () ->
        {
            List<TransactionLog> txnLogEntries = mTransactionLogDao.queryBuilder().orderBy("timestamp", ascending).query();

            if (mEncryptionKey != null) {
                for (TransactionLog log : txnLogEntries) {
                    log.setUser(EncryptUtils.decrypt(mEncryptionKey, log.getUser()));
                }
            }

            return new ArrayList<ITransactionLog>(txnLogEntries);
        };

        return executeCallableInTransaction(mUserDataDb, "getAllTransactionLogs", callable);
    }


    /**
     * Returns the logs of one result, matched on id and date, decrypted when a key is set; it runs
     * on whatever thread calls it, as inflateResult does.
     */
    private Collection<TransactionLog> getTransactionLogs(int resultId, long resultDate) throws Exception {
        List<TransactionLog> txnLogEntries = mTransactionLogDao.queryBuilder().where().eq("testId", resultId).and().eq("testTimestamp", resultDate).query();

        if (mEncryptionKey != null) {
            for (TransactionLog log : txnLogEntries) {
                log.setUser(EncryptUtils.decrypt(mEncryptionKey, log.getUser()));
            }
        }

        return txnLogEntries;
    }


    /**
     * Returns the distinct non-empty values of every template field whose type is the barcode
     * type, across all results.
     */
    public List<String> getBarcodes() throws SQLException {
        QueryBuilder<TestInfoTemplateField, Integer> templateQb = mTestInfoTemplateFieldDao.queryBuilder();
        templateQb.selectColumns("id");
        templateQb.where().eq("type", StorageUtils.BARCODE_INPUT_TEST_INFO_TYPE);

        QueryBuilder<TestInfoValue, Void> testInfoQb = mTestInfoValueDao.queryBuilder();
        testInfoQb.selectColumns("value");
        testInfoQb.where().in("testInfoTemplateField_id", templateQb).and().ne("value", "");
        testInfoQb.distinct();

        List<String> retval = new ArrayList<>();
        for (TestInfoValue value : testInfoQb.query()) {
            retval.add(value.value);
        }
        return retval;
    }


    /**
     * Returns results that have any test info value equal to the barcode, excluding cal checks and
     * requiring outlierCalcType 2, each inflated, on the calling thread.
     */
    public List<AnalysisResult> getResultsByBarcode(final String barcode) throws Exception {
        QueryBuilder<TestInfoValue, Void> testInfoQb = mTestInfoValueDao.queryBuilder();
        testInfoQb.selectColumns("analysisResult_id");
        testInfoQb.where().in("value", barcode);

        QueryBuilder<AnalysisResult, Integer> resultQb = mAnalysisResultDao.queryBuilder();
        resultQb.where().
                eq("isCalCheck", false).
                and().
                in("testId", testInfoQb).
                and().
                eq("outlierCalcType", 2);

        List<AnalysisResult> retval = new ArrayList<>();
        for (AnalysisResult result : resultQb.query()) {
           retval.add(inflateResult(result));
        }
        return retval;
    }

    /**
     * Encrypts each user field in the caller's objects, inserts them, then decrypts them again, so
     * the caller keeps plain text while the rows hold cipher text. Null or empty input does
     * nothing.
     */
    public void createTransactionLog(final Collection<TransactionLog> logs) throws Exception {
        if (logs == null || logs.isEmpty()) {
            return;
        }

        executeCallableInTransaction(mUserDataDb, "createTransactionLog", () ->
        {
            if (mEncryptionKey != null) {
                for (TransactionLog log : logs) {
                    log.setUser(EncryptUtils.encrypt(mEncryptionKey, log.getUser()));
                }
            }

            mTransactionLogDao.create(logs);

            if (mEncryptionKey != null) {
                for (TransactionLog log : logs) {
                    log.setUser(EncryptUtils.decrypt(mEncryptionKey, log.getUser()));
                }
            }

            return null;
        });
    }

    /**
     * createIfNotExists skips the insert when a row with the log's id already exists; the user
     * field is restored to plain text either way.
     */
    public void createTransactionLog(final TransactionLog log) throws Exception {
        if (log == null) {
            return;
        }

        executeCallableInTransaction(mUserDataDb, "createTransactionLog", () ->
        {
            if (mEncryptionKey != null) {
                log.setUser(EncryptUtils.encrypt(mEncryptionKey, log.getUser()));
            }

            mTransactionLogDao.createIfNotExists(log);

            if (mEncryptionKey != null) {
                log.setUser(EncryptUtils.decrypt(mEncryptionKey, log.getUser()));
            }

            return null;
        });
    }

    public synchronized void clearTransactionLogs() throws Exception {
        Callable<Integer> callable = () -> TableUtils.clearTable(mUserDataDb, TransactionLog.class);
        executeCallableInTransaction(mUserDataDb, "clearTransactionLogs", callable);
    }

    /**
     * Reads the schema version through DBUpgradeUtils from the user database or, when userDb is
     * false, from the other one.
     */
    public long getDbVersion(boolean userDb) throws Exception {
        ConnectionSource source = userDb ? mUserDataDb : mCalDataDb;
        DatabaseConnection connection = source.getReadWriteConnection("userVersion");
        long version = DBUpgradeUtils.getSchemaVersion(connection);
        source.releaseConnection(connection);

        return version;
    }


    @Override
    public void saveConfigurationRequest(final IConfigurationRequest configurationRequest) throws Exception {
        executeCallableInTransaction(mUserDataDb, "saveConfigurationRequest", () ->
        {
            ConfigurationRequest req = (ConfigurationRequest) configurationRequest;
            if (mEncryptionKey != null) {
                req.setUserName(EncryptUtils.encrypt(mEncryptionKey, req.getUserName()));
            }

            mConfigurationRequestDao.createOrUpdate(req);
            if (mEncryptionKey != null) {
                req.setUserName(EncryptUtils.decrypt(mEncryptionKey, req.getUserName()));
            }

            return null;
        });

    }

    @Override
    public void deleteAllConfigurationRequests() throws Exception {
        Callable<Integer> callable = () -> TableUtils.clearTable(mUserDataDb, ConfigurationRequest.class);
        executeCallableInTransaction(mUserDataDb, "deleteAllConfigurationRequests", callable);
    }


    @Override
    public void deleteConfigurationRequest(final IConfigurationRequest configurationRequest) throws Exception {
        executeCallableInTransaction(mUserDataDb, "saveConfigurationRequest", () ->
        {

            mConfigurationRequestDao.deleteById(configurationRequest.getId());
            return null;
        });
    }

    @Override
    public List<? extends IConfigurationRequest> getAllConfigurationRequests() throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getAllConfigurationRequests", () ->
        {
            List<ConfigurationRequest> requests = mConfigurationRequestDao.queryForAll();
            if (mEncryptionKey != null) {
                for (ConfigurationRequest req : requests) {
                    req.setUserName(EncryptUtils.decrypt(mEncryptionKey, req.getUserName()));
                }
            }

            return requests;
        });
    }


    @Override
    public IConfigurationRequest getConfigurationRequestByName(final String configurationName) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getConfigurationRequestByName", () ->
        {
            List<ConfigurationRequest> results = mConfigurationRequestDao.queryForEq("configurationName", configurationName);
            if (!results.isEmpty()) {
                ConfigurationRequest req = results.get(0);
                if (mEncryptionKey != null) {
                    req.setUserName(EncryptUtils.decrypt(mEncryptionKey, req.getUserName()));
                }

                return req;
            }

            return null;
        });
    }

    public IConfigurationRequest getConfigurationRequestById(final int id) throws Exception {
        return executeCallableInTransaction(mUserDataDb, "getConfigurationRequestById", () ->
        {
            ConfigurationRequest req = mConfigurationRequestDao.queryForId(id);

            if (req != null && mEncryptionKey != null) {
                req.setUserName(EncryptUtils.decrypt(mEncryptionKey, req.getUserName()));
            }

            return req;
        });
    }

    synchronized long getResultItemCount() throws Exception {
        Callable<Long> callable = () -> mResultItemDao.countOf();
        return executeCallableInTransaction(mUserDataDb, "getResultItemCount", callable);
    }

    /**
     * Returns the result items of one result in row id order, copied into a list of the interface
     * type.
     */
    private List<IResultItem> getResultItemsForResult(final int testId) throws Exception {
        QueryBuilder<ResultItem, Void> resultItemsQb = mResultItemDao.queryBuilder();
        resultItemsQb.where().eq("analysisResult_id", testId);
        resultItemsQb.orderBy("id", true);

        return new ArrayList<IResultItem>(resultItemsQb.query());
    }

    /**
     * No setWhere is needed, because where() on the delete builder installs the clause.
     */
    private void deleteResultItems(@Nonnull AnalysisResult result) throws SQLException {
        DeleteBuilder<ResultItem, Void> deleteBuilder = mResultItemDao.deleteBuilder();
        deleteBuilder.where().eq("analysisResult_id", result.getTestId());
        deleteBuilder.delete();
    }

    /**
     * Every entry must be a ResultItem instance.
     */
    private void insertResultItems(@Nonnull AnalysisResult result) throws SQLException {
        Collection<IResultItem> resultItems = result.getResultItems();

        if (resultItems != null && !resultItems.isEmpty()) {
            for (IResultItem iResultItem : resultItems) {
                ResultItem resultItem = (ResultItem) iResultItem;
                resultItem.setAnalysisResultId(result.getTestId());
                mResultItemDao.create(resultItem);
            }
        }
    }

    /**
     * Encrypts the four private fields in place, leaves empty ones as they are, and sets the
     * encrypted flag. The object must hold plain text, or its fields are encrypted a second time;
     * inflateResult restores plain text after each load.
     */
    private void encryptResult(AnalysisResult result) {
        if (!StringUtils.isEmptyString(result.getUserEmail())) {
            result.setUserEmail(EncryptUtils.encrypt(mEncryptionKey, result.getUserEmail()));
        }

        if (!StringUtils.isEmptyString(result.getUserName())) {
            result.setUserName(EncryptUtils.encrypt(mEncryptionKey, result.getUserName()));
        }

        if (!StringUtils.isEmptyString(result.getLatitude())) {
            result.setLatitude(EncryptUtils.encrypt(mEncryptionKey, result.getLatitude()));
        }

        if (!StringUtils.isEmptyString(result.getLongitude())) {
            result.setLongitude(EncryptUtils.encrypt(mEncryptionKey, result.getLongitude()));
        }

        // flag 128 marks the result as encrypted
        result.setAnalysisFlags(FlagUtil.setFlag(result.getAnalysisFlags(), FlagManager.IS_ENCRYPTED));
    }

    /**
     * With a key set, encrypts and updates every result row whose flag bit 128 is still clear, all
     * in one transaction. Rows already flagged are skipped, so running it again changes nothing.
     */
    public void encryptDatabaseIfNeeded() throws Exception {
        if (mEncryptionKey == null) {
            return;
        }

        executeCallableInTransaction(mUserDataDb, "encryptResult", () ->
        {
            QueryBuilder<AnalysisResult, Integer> qb = mAnalysisResultDao.queryBuilder();
            // SQLite binds & more tightly than =, so this fragment reads as (analysisFlags & 128)
            // = 0.
            qb.where().raw("analysisFlags & 128 = 0");

            List<AnalysisResult> results = qb.query();

            for (AnalysisResult result : results) {
                encryptResult(result);
                mAnalysisResultDao.update(result);
            }

            return null;
        });
    }
}
