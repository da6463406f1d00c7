/*
 * Stores calibration data (models, standards, acquisitions, spectra, mode configurations, beam
 * settings, PVC factors and calibration results) in an ORMLite-managed SQLite calibration
 * database. It also opens a companion user-data database, and both are held by one lazily created
 * singleton. getInstance builds the instance once; the constructor upgrades the calibration
 * schema, creates its tables and DAOs, stores the instrument serial in Settings, then prepares the
 * user database. Most public methods are synchronized and wrap their queries in
 * executeCallableInTransaction on mCalDataDb, and most private helpers run inside those callables.
 * Standards, acquisitions and results are tied together through the NGXStandardsToAcquisitions and
 * AcquisitionsToResults link tables, so most lookups and deletes are subqueries over those links.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.jalradex.ApplicationType;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IResultProvider;
import com.jalradex.ngdata.model.IStandard;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

public class NGXStorage extends NGUserDataStorage {
    public static final String USER_DATA_DB_NAME = "ngxuserdata";
    public static final String CAL_DATA_DB_NAME = "ngxcaldata";

    /**
     * SQLite keeps the foreign-key setting per connection and leaves it off by default, so both
     * database setups run the "on" statement on the connection they opened once the schema steps
     * are done.
     */
    static final String TURN_ON_FOREIGN_KEY_STATEMENT = "PRAGMA foreign_keys=1";
    static final String TURN_OFF_FOREIGN_KEY_STATEMENT = "PRAGMA foreign_keys=0";

    /**
     * The single instance returned by getInstance; releaseInstance sets it back to null so the
     * next getInstance call builds a new one.
     */
    private static NGXStorage sInstance = null;

    /**
     * Target schema versions. At startup each stored version is stepped up one at a time until it
     * reaches the matching value. A fresh database reports 0 and is stamped with this value
     * directly, without running any upgrade step.
     */
    public static final int CURRENT_USERDATA_DB_SCHEMA_VERSION = 22;
    public static final int CURRENT_CALDATA_DB_SCHEMA_VERSION = 16;

    /**
     * DAOs for the calibration database. createCalDataDb fills all of them and clearCalDbDaos
     * nulls them when the database is closed, so every method that uses them requires an open
     * instance.
     */
    private Dao<NGXModel, Integer> mModelDao;
    private Dao<ElementBeamPriority, Integer> mElementBeamPriorityDao;
    private Dao<DerivativeCalModel, Integer> mDerivativeCalModelDao;
    private Dao<DerivativeCalModelMetadata, Integer> mDerivativeCalModelMetadataDao;
    private Dao<BeamSettings, Integer> mBeamSettingsDao;
    private Dao<EmpiricalCurve, Integer> mEmpiricalCurveDao;
    private Dao<EmpiricalCurveRegion, Integer> mEmpiricalCurveRegionDao;
    private Dao<ModeConfiguration, Integer> mModeCfgDao;
    private Dao<InverseMatrixSetup, Integer> mInverseMatrixSetupDao;
    private Dao<InverseMatrixParams, Integer> mInverseMatrixParamsDao;
    private Dao<PVCFactor, Integer> mPvcFactorsDao;
    private Dao<AnalysisResult, Integer> mCalResultsDao;
    private Dao<ChemInfo, Void> mCalChemistryDao;
    private Dao<NGXStandard, Integer> mStandardDao;
    private Dao<NGXAssay, Integer> mAssayDao;
    private Dao<NGXAcquisition, Integer> mAcquisitionDao;
    private Dao<NGXStandardsToAcquisitions, Void> mStdsToAcqsDao;
    private Dao<Spectrum, Integer> mSpectrumDao;
    private Dao<SpectrumMetadata, Integer> mSpectrumMetadataDao;
    private Dao<AcquisitionsToResults, Void> mAcquisitionsToResultsDao;
    private Dao<Settings, Void> mSettingsDao;

    /**
     * The calibration database is prepared first because the Settings DAO it creates is needed to
     * record the instrument id. The user database is prepared afterwards, with the encryption key
     * that its version 22 upgrade step uses.
     */
    private NGXStorage(ConnectionSource userDbSource, ConnectionSource calDbSource,
            IResultProvider.OnDbStateChangedListener listener,
            String instrumentId,
            byte[] key,
            final boolean isAdvLoggingEnabled) throws Exception {
        this.mIsAdvancedLoggingEnabled = isAdvLoggingEnabled;

        createCalDataDb(calDbSource, listener);
        // Only the first Settings row is used; when the table is empty a new, unsaved Settings
        // object stands in for it.
        final List<Settings> settingsList = mSettingsDao.queryForAll();
        Settings settings = (settingsList != null && !settingsList.isEmpty()) ? settingsList.get(0) : null;
        if(settings == null) {
            settings = new Settings();
        }
        // The serial number is written only when an instrument id is supplied and none is stored
        // yet, so an existing serial is never overwritten. For example, instrumentId "X1" with a
        // stored empty serial writes "X1"; a stored "X0" stays "X0".
        if(!StringUtils.isEmptyString(instrumentId) && StringUtils.isEmptyString(settings.getSerialNumber())) {
            sLogger.warn("Updating instrument id in db to: {}", instrumentId);
            settings.setSerialNumber(instrumentId);
            // An id of 0 or less means the row has never been saved, so it is inserted; otherwise
            // the existing row is updated.
            if(settings.getId() <= 0) {
                mSettingsDao.create(settings);
            } else {
                mSettingsDao.update(settings);
            }
        }

        createUserDataDb(userDbSource, listener, key);
    }

    private void createUserDataDb(ConnectionSource source, IResultProvider.OnDbStateChangedListener listener, byte[] key) throws SQLException {
        mUserDataDb = source;
        // A null or empty key leaves mEncryptionKey as it was.
        if (key != null && key.length > 0) {
            mEncryptionKey = key;
        }
        final DatabaseConnection connection = mUserDataDb.getReadWriteConnection("userVersion");

        final int versionToSetInDB = CURRENT_USERDATA_DB_SCHEMA_VERSION;
        int versionInDB = DBUpgradeUtils.getSchemaVersion(connection);

        sLogger.info("{}: Current schema version: {}", USER_DATA_DB_NAME, versionInDB);

        // Runs every upgrade step above the stored version in ascending order. For example, a
        // stored version of 19 runs steps 20, 21 and 22. A version already equal to or above the
        // target matches neither branch and nothing is upgraded.
        if (versionInDB != 0 && versionInDB < versionToSetInDB) {
            int version = versionInDB + 1;
            try {
                for (; version <= versionToSetInDB; version++) {

                    sLogger.info("{}: upgrading to schema version {}", USER_DATA_DB_NAME, version);
                    if (listener != null)
                        listener.onDbStateChanged(IResultProvider.DbState.UpdatingUserSchema, version);


                    // Each step is bracketed by startUpgrade and finishUpgrade, and the new
                    // version is written inside that bracket, so the stored version advances one
                    // step at a time.
                    DBUpgradeUtils.startUpgrade(connection);
                    switch (version) {
                        case 2:
                            NGUserDataDBUpgradeUtils.addDurationField(connection);
                            break;
                        case 3:
                            NGUserDataDBUpgradeUtils.addDimensionField(connection);
                            break;
                        case 4:
                            NGUserDataDBUpgradeUtils.addNSigmaField(connection);
                            NGUserDataDBUpgradeUtils.addGroupNameAndActionLevelTypeFields(connection);
                            break;
                        case 5:
                            NGUserDataDBUpgradeUtils.updatePassFailResultColumn(connection);
                            break;
                        case 6:
                            NGUserDataDBUpgradeUtils.updateFastAlloyToAlloyAppType(connection);
                            break;
                        case 7:
                            NGUserDataDBUpgradeUtils.dropOldTestInfoTables(connection);
                            NGUserDataDBUpgradeUtils.removeTestInfoTemplateIdColumnFromResultsTable(connection);
                            break;
                        case 8:
                            NGUserDataDBUpgradeUtils.renamePFMatchingScoreColumnToBeThresholdAndUsePFMatchingScoreToStoreActualValue(connection);
                            break;
                        case 9:
                            NGUserDataDBUpgradeUtils.addDateAndTestIdIndexes(connection);
                            break;
                        case 10:
                            NGUserDataDBUpgradeUtils.addPictureCountField(connection);
                            break;
                        case 11:
                            NGUserDataDBUpgradeUtils.createUserSettingTable(connection);
                            break;
                        case 12:
                            NGUserDataDBUpgradeUtils.addIncrementValueColumn(connection);
                            break;
                        case 13:
                            NGUserDataDBUpgradeUtils.addAveragedResultTimestampColumn(connection, mUserDataDb);
                            break;
                        case 14:
                            NGUserDataDBUpgradeUtils.addBarcodeTestInfoFieldType(connection);
                            break;
                        case 15:
                            NGUserDataDBUpgradeUtils.updateAnalysisResultTableAndAddResultLinksTable(connection, mUserDataDb, false);
                            break;
                        case 16:
                            NGUserDataDBUpgradeUtils.addTestInfoValueTypeColumn(connection);
                            break;
                        case 17:
                            NGUserDataDBUpgradeUtils.addConfigurationRequestColumns(connection);
                            break;
                        case 18:
                            NGUserDataDBUpgradeUtils.dropConfigurationRequestColumns(connection);
                            break;
                        case 19:
                            NGUserDataDBUpgradeUtils.addTransactionLogFields(connection);
                            break;
                        case 20:
                            NGUserDataDBUpgradeUtils.addIsSpectraAvgColumn(connection);
                            break;
                        case 21:
                            NGUserDataDBUpgradeUtils.addAnalysisFlagsColumn(connection, 1);
                            break;
                        case 22:
                            // Step 22 uses mEncryptionKey, which is set at the top of this method
                            // only when a non-empty key was passed in.
                            NGUserDataDBUpgradeUtils.encryptUserInfo(connection, mUserDataDb, mEncryptionKey);
                            break;
                        // Versions with no schema change, such as 1, fall through here and only
                        // have their version number recorded.
                        default:
                            break;
                    }
                    DBUpgradeUtils.setSchemaVersion(connection, USER_DATA_DB_NAME, version);
                    DBUpgradeUtils.finishUpgrade(connection);

                    sLogger.info("{}: done upgrading to schema version {}", USER_DATA_DB_NAME, version);
                }
            } catch (Exception ex) {
                sLogger.error("{}: unable to upgrade to v{} : {}", USER_DATA_DB_NAME, version, ex.getMessage());
                DBUpgradeUtils.rollbackTransaction(connection);
                mUserDataDb.releaseConnection(connection);

                throw new RuntimeException("Schema update failed for User db", ex);
            }
        } else if (versionInDB == 0) {
            DBUpgradeUtils.setSchemaVersion(connection, USER_DATA_DB_NAME, CURRENT_USERDATA_DB_SCHEMA_VERSION);
        }
        connection.executeStatement(TURN_ON_FOREIGN_KEY_STATEMENT, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        // Table creation and DAO setup come after the upgrade loop so that existing tables already
        // have the current columns when the DAOs are built.
        List<Dao> daosInDb = createTablesAndGetDaos();

        dumpDbCounts(connection, USER_DATA_DB_NAME, CURRENT_USERDATA_DB_SCHEMA_VERSION, daosInDb);
        mUserDataDb.releaseConnection(connection);
    }

    @SuppressWarnings("unchecked")
    private void createCalDataDb(ConnectionSource source, IResultProvider.OnDbStateChangedListener listener) throws SQLException {
        mCalDataDb = source;
        final DatabaseConnection connection = mCalDataDb.getReadWriteConnection("userVersion");

        final int versionToSetInDB = CURRENT_CALDATA_DB_SCHEMA_VERSION;
        int versionInDB = DBUpgradeUtils.getSchemaVersion(connection);

        sLogger.info("{}: Current schema version: {}", CAL_DATA_DB_NAME, versionInDB);

        // The same stepwise upgrade as the user database, against the calibration schema; several
        // steps reuse the user-data upgrade helpers because both databases share those tables.
        if (versionInDB != 0 && versionInDB < versionToSetInDB) {
            int version = versionInDB + 1;
            try {
                for (; version <= versionToSetInDB; version++) {

                    sLogger.info("{}: upgrading to schema version {}", CAL_DATA_DB_NAME, version);

                    if (listener != null)
                        listener.onDbStateChanged(IResultProvider.DbState.UpdatingCalSchema, version);

                    DBUpgradeUtils.startUpgrade(connection);
                    switch (version) {
                        case 2:
                            NGUserDataDBUpgradeUtils.addDimensionField(connection);
                            break;
                        case 3:
                            NGUserDataDBUpgradeUtils.addNSigmaField(connection);
                            break;
                        case 4:
                            NGUserDataDBUpgradeUtils.updatePassFailResultColumn(connection);
                            break;
                        case 5:
                            NGCalDataDBUpgradeUtils.updateFastAlloyToAlloyAppType(connection);
                            break;
                        case 6:
                            NGUserDataDBUpgradeUtils.removeTestInfoTemplateIdColumnFromResultsTable(connection);
                            break;
                        case 7:
                            NGCalDataDBUpgradeUtils.addBeamInfoToDerivativeCalModel(connection);
                            break;
                        case 8:
                            NGUserDataDBUpgradeUtils.renamePFMatchingScoreColumnToBeThresholdAndUsePFMatchingScoreToStoreActualValue(connection);
                            break;
                        case 9:
                            NGCalDataDBUpgradeUtils.removeUnusedSettingsColumns(connection);
                            break;
                        case 10:
                            NGCalDataDBUpgradeUtils.addPropertiesToStandardsTable(connection);
                            break;
                        case 11:
                            NGCalDataDBUpgradeUtils.addPictureCountField(connection);
                            break;
                        case 12:
                            NGCalDataDBUpgradeUtils.removeExportColumnsFromSettings(connection);
                            break;
                        case 13:
                            NGUserDataDBUpgradeUtils.addAveragedResultTimestampColumn(connection, mCalDataDb);
                            break;
                        case 14:
                            NGUserDataDBUpgradeUtils.updateAnalysisResultTableAndAddResultLinksTable(connection, mCalDataDb, true);
                            break;
                        case 15:
                            NGUserDataDBUpgradeUtils.addIsSpectraAvgColumn(connection);
                            break;
                        case 16:
                            NGUserDataDBUpgradeUtils.addAnalysisFlagsColumn(connection, 1);
                            break;
                        default:
                            break;
                    }
                    DBUpgradeUtils.setSchemaVersion(connection, CAL_DATA_DB_NAME, version);
                    DBUpgradeUtils.finishUpgrade(connection);

                    sLogger.info("{}: done upgrading to schema version {}", CAL_DATA_DB_NAME, version);
                }
            } catch (Exception ex) {
                sLogger.error("{}: unable to upgrade to v{} : {}", CAL_DATA_DB_NAME, version, ex.getMessage());
                DBUpgradeUtils.rollbackTransaction(connection);
                mCalDataDb.releaseConnection(connection);

                throw new RuntimeException("Schema update failed for Cal db", ex);
            }
        } else if (versionInDB == 0) {
            DBUpgradeUtils.setSchemaVersion(connection, CAL_DATA_DB_NAME, CURRENT_CALDATA_DB_SCHEMA_VERSION);
        }

        connection.executeStatement(TURN_ON_FOREIGN_KEY_STATEMENT, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        // createTableIfNotExists leaves existing tables untouched, so on an upgraded database this
        // only adds tables that are new at the current schema.
        TableUtils.createTableIfNotExists(mCalDataDb, NGXStandard.class);
        TableUtils.createTableIfNotExists(mCalDataDb, NGXAssay.class);
        TableUtils.createTableIfNotExists(mCalDataDb, NGXAcquisition.class);
        TableUtils.createTableIfNotExists(mCalDataDb, NGXStandardsToAcquisitions.class);
        TableUtils.createTableIfNotExists(mCalDataDb, Spectrum.class);
        TableUtils.createTableIfNotExists(mCalDataDb, SpectrumMetadata.class);
        TableUtils.createTableIfNotExists(mCalDataDb, NGXModel.class);
        TableUtils.createTableIfNotExists(mCalDataDb, ElementBeamPriority.class);
        TableUtils.createTableIfNotExists(mCalDataDb, DerivativeCalModel.class);
        TableUtils.createTableIfNotExists(mCalDataDb, DerivativeCalModelMetadata.class);
        TableUtils.createTableIfNotExists(mCalDataDb, BeamSettings.class);
        TableUtils.createTableIfNotExists(mCalDataDb, EmpiricalCurve.class);
        TableUtils.createTableIfNotExists(mCalDataDb, EmpiricalCurveRegion.class);
        TableUtils.createTableIfNotExists(mCalDataDb, ModeConfiguration.class);
        TableUtils.createTableIfNotExists(mCalDataDb, Settings.class);
        TableUtils.createTableIfNotExists(mCalDataDb, InverseMatrixSetup.class);
        TableUtils.createTableIfNotExists(mCalDataDb, InverseMatrixParams.class);
        TableUtils.createTableIfNotExists(mCalDataDb, AcquisitionsToResults.class);
        TableUtils.createTableIfNotExists(mCalDataDb, PVCFactor.class);
        TableUtils.createTableIfNotExists(mCalDataDb, AnalysisResult.class);
        TableUtils.createTableIfNotExists(mCalDataDb, ChemInfo.class);

        // Every DAO is collected in order so dumpDbCounts can log a row count for each table of
        // the calibration database.
        final List<Dao> daosInDb = new ArrayList<>();
        mStandardDao = DaoManager.createDao(mCalDataDb, NGXStandard.class);
        daosInDb.add(mStandardDao);
        mAssayDao = DaoManager.createDao(mCalDataDb, NGXAssay.class);
        daosInDb.add(mAssayDao);
        mAcquisitionDao = DaoManager.createDao(mCalDataDb, NGXAcquisition.class);
        daosInDb.add(mAcquisitionDao);
        mStdsToAcqsDao = DaoManager.createDao(mCalDataDb, NGXStandardsToAcquisitions.class);
        daosInDb.add(mStdsToAcqsDao);
        mSpectrumDao = DaoManager.createDao(mCalDataDb, Spectrum.class);
        daosInDb.add(mSpectrumDao);
        mSpectrumMetadataDao = DaoManager.createDao(mCalDataDb, SpectrumMetadata.class);
        daosInDb.add(mSpectrumMetadataDao);
        mModelDao = DaoManager.createDao(mCalDataDb, NGXModel.class);
        daosInDb.add(mModelDao);
        mElementBeamPriorityDao = DaoManager.createDao(mCalDataDb, ElementBeamPriority.class);
        daosInDb.add(mElementBeamPriorityDao);
        mDerivativeCalModelDao = DaoManager.createDao(mCalDataDb, DerivativeCalModel.class);
        daosInDb.add(mDerivativeCalModelDao);
        mDerivativeCalModelMetadataDao = DaoManager.createDao(mCalDataDb, DerivativeCalModelMetadata.class);
        daosInDb.add(mDerivativeCalModelMetadataDao);
        mBeamSettingsDao = DaoManager.createDao(mCalDataDb, BeamSettings.class);
        daosInDb.add(mBeamSettingsDao);
        mEmpiricalCurveDao = DaoManager.createDao(mCalDataDb, EmpiricalCurve.class);
        daosInDb.add(mEmpiricalCurveDao);
        mEmpiricalCurveRegionDao = DaoManager.createDao(mCalDataDb, EmpiricalCurveRegion.class);
        daosInDb.add(mEmpiricalCurveRegionDao);
        mModeCfgDao = DaoManager.createDao(mCalDataDb, ModeConfiguration.class);
        daosInDb.add(mModeCfgDao);
        mSettingsDao = DaoManager.createDao(mCalDataDb, Settings.class);
        daosInDb.add(mSettingsDao);
        mInverseMatrixSetupDao = DaoManager.createDao(mCalDataDb, InverseMatrixSetup.class);
        daosInDb.add(mInverseMatrixSetupDao);
        mInverseMatrixParamsDao = DaoManager.createDao(mCalDataDb, InverseMatrixParams.class);
        daosInDb.add(mInverseMatrixParamsDao);
        mAcquisitionsToResultsDao = DaoManager.createDao(mCalDataDb, AcquisitionsToResults.class);
        daosInDb.add(mAcquisitionsToResultsDao);
        mPvcFactorsDao = DaoManager.createDao(mCalDataDb, PVCFactor.class);
        daosInDb.add(mPvcFactorsDao);
        mCalResultsDao = DaoManager.createDao(mCalDataDb, AnalysisResult.class);
        daosInDb.add(mCalResultsDao);
        mCalChemistryDao = DaoManager.createDao(mCalDataDb, ChemInfo.class);
        daosInDb.add(mCalChemistryDao);

        dumpDbCounts(connection, CAL_DATA_DB_NAME, CURRENT_CALDATA_DB_SCHEMA_VERSION, daosInDb);
        mCalDataDb.releaseConnection(connection);
    }

    /**
     * Nulls every calibration DAO so that a closed instance holds no reference to the old
     * connection source.
     */
    private void clearCalDbDaos() {
        mModelDao = null;
        mStandardDao = null;
        mAssayDao = null;
        mAcquisitionDao = null;
        mStdsToAcqsDao = null;
        mSpectrumDao = null;
        mSpectrumMetadataDao = null;
        mElementBeamPriorityDao = null;
        mDerivativeCalModelDao = null;
        mDerivativeCalModelMetadataDao = null;
        mBeamSettingsDao = null;
        mEmpiricalCurveDao = null;
        mEmpiricalCurveRegionDao = null;
        mModeCfgDao = null;
        mSettingsDao = null;
        mInverseMatrixSetupDao = null;
        mInverseMatrixParamsDao = null;
        mAcquisitionsToResultsDao = null;
        mPvcFactorsDao = null;
        mCalResultsDao = null;
        mCalChemistryDao = null;
    }

    /**
     * Takes the read-write connection and closes it; an SQLException is only logged, and the DAOs
     * and connection source are cleared either way.
     */
    private void closeCalDataDatabase() throws IOException {
        if(mCalDataDb != null) {
            try {
                final DatabaseConnection connection = mCalDataDb.getReadWriteConnection("userVersion");
                connection.close();
            } catch (SQLException e) {
                sLogger.info("An error occurred closing the connection {}", e.getMessage());
            }
            clearCalDbDaos();
            mCalDataDb = null;
        }
    }

    /**
     * Mirrors closeCalDataDatabase for the user database and also drops the static
     * sTemplateTestInfoFields.
     */
    private void closeUserDataDatabase() throws IOException {
        if(mUserDataDb != null) {
            try {
                DatabaseConnection connection = mUserDataDb.getReadWriteConnection("userVersion");
                connection.close();
            } catch (SQLException e) {
                sLogger.info("An error occurred closing the connection {}", e.getMessage());
            }
            clearUserDbDaos();
            mUserDataDb = null;
            sTemplateTestInfoFields = null;
        }
    }

    /**
     * Returns the existing instance if one is set; otherwise it builds the connection sources from
     * the callables and constructs the storage through executeCallable. Later calls return the
     * cached instance and ignore all of their arguments, including the key and instrument id.
     */
    public static synchronized NGXStorage getInstance(Callable<ConnectionSource> userDbConnSourceCallable,
            Callable<ConnectionSource> calDbConnSourceCallable,
            IResultProvider.OnDbStateChangedListener listener,
            String instrumentId,
            byte[] key,
            final boolean isAdvLoggingEnabled) throws Exception {
        if(sInstance != null) {
            return sInstance;
        }
        if(null == sLogger) {
            sLogger = LoggerFactory.getLogger(NGXStorage.class.getSimpleName());
        }

        final ConnectionSource userDbConnectionSource = userDbConnSourceCallable != null ? userDbConnSourceCallable.call() : null;
        if(null == userDbConnSourceCallable) {
            return null;
        }
        final ConnectionSource calDbConnectionSource = calDbConnSourceCallable != null ? calDbConnSourceCallable.call() : null;
        if(null == calDbConnSourceCallable) {
            return null;
        }
        // sInstance is assigned inside the callable, so it is set only if the constructor
        // completes; a failed schema upgrade leaves it null.
        Callable<NGXStorage> getInstanceCallable = () -> {
            long start = System.currentTimeMillis();
            sLogger.info("Creating storage instance");
            sInstance = new NGXStorage(userDbConnectionSource, calDbConnectionSource, listener, instrumentId, key, isAdvLoggingEnabled);
            sLogger.info("Returning valid connection source took: {} mSec", (System.currentTimeMillis() - start));
            return sInstance;
        };
        return executeCallable(getInstanceCallable);
    }

    /**
     * The method is synchronized on the class and also locks the instance, so no synchronized
     * instance method can run while the databases are being closed. The calibration database is
     * closed first, then the user database. If either close throws, the error is logged, not
     * rethrown, and sInstance keeps its value.
     */
    public static synchronized void releaseInstance() {
        if (null != sInstance) {
            try {
                synchronized (sInstance) {
                    sInstance.closeCalDataDatabase();
                    sInstance.closeUserDataDatabase();
                    sInstance = null;
                    sLogger.info("release instance - db connection closed");
                }
            } catch (Exception ex) {
                sLogger.error("error releasing instance: " + ex.getMessage());
            }
        }
    }

    /**
     * Inserts each element of the collection under the given parent, then recurses into the
     * element's own children. Only elements that implement TableHasCollection are saved; any other
     * element is skipped. For example, a standard's assays are saved with mAssayDao. The assay DAO
     * has no child DAO, so recursion stops there. A null collection does nothing.
     */
    private <T> void saveCollection(Collection<T> collection, Object model, Dao<T, Integer> dao) throws SQLException {
        if (collection != null) {
            for (T value : collection) {
                if (value instanceof TableHasCollection) {
                    TableHasCollection collectionObject = (TableHasCollection) value;
                    // The parent is set before create so the inserted row carries its link to the
                    // parent.
                    collectionObject.setParentCollection(model);

                    dao.create(value);

                    // The child DAO comes from getChildCollectionDao on the current DAO. When it
                    // returns null, or the element has no children, the element is saved without
                    // recursion.
                    final Collection<T> childCollection = (Collection<T>)collectionObject.getChildCollection();
                    final Dao<?, Integer> childDao = getChildCollectionDao(dao);
                    if (childCollection != null && childDao != null) {
                        saveCollection(childCollection, (Object) value, (Dao<T, Integer>) childDao);
                    }
                }
            }
        }
    }

    /**
     * Deletes every row whose column equals the value. The update paths use it to clear child rows
     * before inserting the new set.
     */
    private <T> void deleteUsingWhere(Dao<T, Integer> dao, String column, int columnValue) throws SQLException {
        DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
        Where<T, Integer> where = deleteBuilder.where();
        where.eq(column, columnValue);
        deleteBuilder.setWhere(where);
        deleteBuilder.delete();
    }

    /**
     * Maps a parent DAO to the DAO of its child rows by identity: standards to assays, spectra to
     * spectrum metadata, empirical curves to curve regions, and inverse matrix setups to their
     * params. Any other DAO returns null, which ends the recursion in saveCollection.
     */
    private Dao<?, Integer> getChildCollectionDao(Dao<?, Integer> dao) {
        if (dao == mStandardDao) {
            return mAssayDao;
        } else if (dao == mSpectrumDao) {
            return mSpectrumMetadataDao;
        } else if (dao == mEmpiricalCurveDao) {
            return mEmpiricalCurveRegionDao;
        } else if (dao == mInverseMatrixSetupDao) {
            return mInverseMatrixParamsDao;
        }
        return null;
    }

    /**
     * Inserts the standard row first, so it has an id when its assays are saved under it.
     */
    private void saveStandard(NGXStandard standard) throws Exception {
        mStandardDao.create(standard);

        final Collection<NGXAssay> assays = (Collection<NGXAssay>) standard.getAssays();
        saveCollection(assays, standard, mAssayDao);
    }

    /**
     * Updates the standard row and replaces its assays: every assay with this standard_id is
     * deleted, then the object's current assays are inserted again.
     */
    private void updateStandard(NGXStandard standard) throws Exception {
        mStandardDao.update(standard);

        final Collection<NGXAssay> assays = (Collection<NGXAssay>) standard.getAssays();
        deleteUsingWhere(mAssayDao, "standard_id", standard.getId());
        saveCollection(assays, standard, mAssayDao);
    }

    /**
     * Inserts the acquisition, then its spectra (with their metadata through saveCollection), then
     * one link row to the standard, all in one transaction. create fills in the generated
     * acquisition id, which the spectra and the link row need.
     */
    public synchronized void saveAcquisition(NGXAcquisition acquisition, final NGXStandard standard) throws Exception {
        if (null == acquisition || null == standard) {
            sLogger.info("null acquisition or standard. Nothing to save");
            return;
        }

        executeCallableInTransaction(mCalDataDb, "saveAcquisition",
                                     (Callable<Void>) () -> {
                mAcquisitionDao.create(acquisition);
                saveCollection(acquisition.getSpectra(), acquisition, mSpectrumDao);

                NGXStandardsToAcquisitions link = new NGXStandardsToAcquisitions();
                link.acquisitionId = acquisition.getId();
                link.standardId = standard.getId();
                mStdsToAcqsDao.create(link);

                return null;
            });
    }

    /**
     * Returns the acquisition ids linked to the standard, read from the link table's acquisitionId
     * column.
     */
    public synchronized List<Integer> getAllAcquisitionsId(int stdId) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getAllAcquisitionsIdForStdId", (Callable<List<Integer>>) () -> {
            QueryBuilder<NGXStandardsToAcquisitions, Void> queryBuilder = mStdsToAcqsDao.queryBuilder();
            queryBuilder.setWhere(queryBuilder.where().eq("standardId", stdId));
            return getIds(queryBuilder, "acquisitionId");
        });
    }

    /**
     * Joins standards to the link rows for this acquisition on standard id, returning every
     * standard the acquisition is shared with.
     */
    public synchronized List<NGXStandard> getStandardsForAcquisition(int acquisitionId) throws Exception {
        Callable<List<NGXStandard>> callable = () -> {
            QueryBuilder<NGXStandardsToAcquisitions, Void> stdsToAcqsQueryBuilder = mStdsToAcqsDao.queryBuilder();
            stdsToAcqsQueryBuilder.where().eq("acquisitionId", acquisitionId);
            return mStandardDao.queryBuilder().join("id", "standardId", stdsToAcqsQueryBuilder).query();
        };
        return executeCallableInTransaction(mCalDataDb, "getStandardsForAcquisition", callable);
    }

    /**
     * The reverse of getStandardsForAcquisition: acquisitions joined to the link rows for one
     * standard.
     */
    public synchronized List<NGXAcquisition> getAcquisitionsForStandard(int standardId) throws Exception {
        Callable<List<NGXAcquisition>> callable = () -> {
            QueryBuilder<NGXStandardsToAcquisitions, Void> stdsToAcqsQueryBuilder = mStdsToAcqsDao.queryBuilder();
            stdsToAcqsQueryBuilder.where().eq("standardId", standardId);

            return mAcquisitionDao.queryBuilder()
                    .join("id", "acquisitionId", stdsToAcqsQueryBuilder)
                    .query();
        };
        return executeCallableInTransaction(mCalDataDb, "getAcquisitionsForStandard", callable);
    }

    /**
     * The time filter applies only when both bounds are positive, and between includes both ends.
     * For example, start 100 and end 200 keep times 100 through 200; start 0 returns every
     * acquisition id.
     */
    public synchronized List<Integer> getAllAcquisitionsId(long start, long end) throws Exception {
        Callable<List<Integer>> getIdsCallable = () -> {
            QueryBuilder<NGXAcquisition, Integer> queryBuilder = mAcquisitionDao.queryBuilder();
            if (start > 0 && end > 0) {
                Where<NGXAcquisition, Integer> acqWhere = queryBuilder.where();
                acqWhere.between("time", start, end);
                queryBuilder.setWhere(acqWhere);
            }
            return getIds(queryBuilder, "id");
        };
        return executeCallableInTransaction(mCalDataDb, "getAllAcquisitionsIdForTime", getIdsCallable);
    }

    public synchronized List<Integer> getAllAcquisitionsId() throws Exception {
        return getAllAcquisitionsId(0L, 0L);
    }

    public synchronized NGXAcquisition getAcquisition(int acquisitionId) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getAcquisition", (Callable<NGXAcquisition>) () ->
            mAcquisitionDao.queryForId(acquisitionId));
    }

    public synchronized void updateAcquisition(final NGXAcquisition acquisition) throws Exception {
        executeCallableInTransaction(mCalDataDb, "updateAcquisition", (Callable<Void>) () -> {
            mAcquisitionDao.update(acquisition);
            return null;
        });
    }

    /**
     * Only the acquisition row is deleted here; its spectra and link rows are not touched by this
     * code.
     */
    public synchronized void deleteAcquisition(final int acquisitionId) throws Exception {
        executeCallableInTransaction(mCalDataDb, "deleteAcquisition", (Callable<Void>) () -> {
            mAcquisitionDao.deleteById(acquisitionId);
            return null;
        });
    }

    private void createAcqToStdLink(final int acqId, final int standardId) throws Exception {
        NGXStandardsToAcquisitions stdToAcqLink = new NGXStandardsToAcquisitions();
        stdToAcqLink.acquisitionId = acqId;
        stdToAcqLink.standardId = standardId;
        mStdsToAcqsDao.create(stdToAcqLink);
    }

    /**
     * Adds one link per acquisition id with no check for an existing link;
     * shareAcquisitionsWithStandards is the variant that skips links already present.
     */
    public synchronized void shareAcquisitionsWithStandard(final List<Integer> acqIds, final NGXStandard standard) throws Exception {
        if(acqIds == null || acqIds.isEmpty() || standard == null) {
            sLogger.info("invalid arguments. Nothing to share");
            return;
        }

        executeCallableInTransaction(mCalDataDb, "shareAcquisitionsWithStandard", (Callable<Void>) () -> {
            for(final Integer acqId : acqIds) {
                createAcqToStdLink(acqId, standard.getId());
            }
            return null;
        });
    }

    public synchronized void shareAcquisitionWithStandard(final NGXAcquisition acquisition, final NGXStandard standard) throws Exception {
        if(acquisition == null || standard == null) {
            sLogger.info("invalid arguments. Nothing to share");
            return;
        }

        executeCallableInTransaction(mCalDataDb, "shareAcquisitionWithStandard", (Callable<Void>) () -> {
            createAcqToStdLink(acquisition.getId(), standard.getId());
            return null;
        });
    }

    public synchronized void unshareAcquisitionFromStandard(final NGXAcquisition acquisition, final NGXStandard standard) throws Exception {
        if(acquisition == null || standard == null) {
            sLogger.info("invalid arguments. Nothing to un-share");
            return;
        }

        // Removes only the single link for this acquisition and standard pair; the acquisition and
        // the standard rows stay.
        executeCallableInTransaction(mCalDataDb, "unshareAcquisitionFromStandard", (Callable<Void>) () -> {
            DeleteBuilder<NGXStandardsToAcquisitions, Void> deleteBuilder = mStdsToAcqsDao.deleteBuilder();
            deleteBuilder.where().eq("acquisitionId", acquisition.getId()).
                    and().eq("standardId", standard.getId());
            deleteBuilder.delete();
            return null;
        });
    }

    public synchronized List<Spectrum> getSpectra(int acquisitionId) throws Exception {
        Callable<List<Spectrum>> getSpectrumCallable = () -> {
            QueryBuilder<Spectrum, Integer> queryBuilder = mSpectrumDao.queryBuilder();
            queryBuilder.where().eq("acquisition_id", acquisitionId);
            return queryBuilder.query();
        };
        return executeCallableInTransaction(mCalDataDb, "getSpectraForId", getSpectrumCallable);
    }

    /**
     * Walks mode configuration to models to standards to links. It finds the mode configuration by
     * name and type and takes the models that point to it. It keeps their standard ids and
     * collects the acquisition ids linked to those standards. The Set removes duplicates, so an
     * acquisition shared by two of these standards appears once.
     */
    public synchronized Set<Integer> getAcquisitionIdsForCalibration(final ApplicationType appType, final String calibrationModelName) throws Exception {
        Callable<Set<Integer>> callable = () -> {
            QueryBuilder<ModeConfiguration, Integer> modeConfigurationQB = mModeCfgDao.queryBuilder();
            QueryBuilder<NGXModel, Integer> modelQB = mModelDao.queryBuilder();
            QueryBuilder<NGXStandard, Integer> standardQB = mStandardDao.queryBuilder();
            QueryBuilder<NGXStandardsToAcquisitions, Void> stdsToAcqsQB = mStdsToAcqsDao.queryBuilder();

            int modeConfigurationId = modeConfigurationQB.where().
                    eq("name", calibrationModelName).and().
                    eq("type", appType.ordinal()).
                    queryForFirst().getId();
            modelQB.where().eq("modeConfiguration_id", modeConfigurationId);
            standardQB.selectColumns("id").join("model_id", "id", modelQB);
            stdsToAcqsQB.join("standardId", "id", standardQB);

            Set<Integer> acquisitionIds = new HashSet<>();
            for(NGXStandardsToAcquisitions standardsToAcquisitions : stdsToAcqsQB.query()) {
                acquisitionIds.add(standardsToAcquisitions.getAcquisitionId());
            }
            return acquisitionIds;
        };
        return executeCallableInTransaction(mCalDataDb, "getAcquisitionIdsForCalibration", callable);
    }

    /**
     * Inserts the model row first so every child collection can be saved under its id. Standards
     * bring their assays, curves bring their regions and setups bring their params through
     * saveCollection's recursion.
     */
    @SuppressWarnings("unchecked")
    private void createModel(NGXModel model) throws Exception {
        mModelDao.create(model);
        final Collection<NGXStandard> standards = (Collection<NGXStandard>) model.getStandards();
        saveCollection(standards, model, mStandardDao);
        saveCollection(model.getElementBeamPriorities(), model, mElementBeamPriorityDao);
        saveCollection(model.getEmpiricalCurves(), model, mEmpiricalCurveDao);
        saveCollection(model.getInverseMatrixSetups(), model, mInverseMatrixSetupDao);

    }

    /**
     * Compares by id only; a null collection or null standard gives false.
     */
    private boolean containsStd(final Collection<NGXStandard> standards, final NGXStandard standardToCheck) {
        if(standards != null && standardToCheck != null) {
            for (NGXStandard standard : standards) {
                if (standard.getId() == standardToCheck.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates an existing model by replacing its child rows. The element beam priorities,
     * empirical curves and inverse matrix setups are deleted and re-inserted from the object,
     * while standards are reconciled by updateStandards. If no row has this id, only a log line is
     * written.
     */
    @SuppressWarnings("unchecked")
    private void updateModel(NGXModel model) throws Exception {
        final NGXModel existingModel = mModelDao.queryForId(model.getId());
        if(existingModel != null) {

            // load the model's child fields before updating it
            setupModelForUpdate(model);

            deleteUsingWhere(mElementBeamPriorityDao, "model_id", model.getId());
            deleteUsingWhere(mEmpiricalCurveDao, "model_id", model.getId());
            deleteUsingWhere(mInverseMatrixSetupDao, "model_id", model.getId());
            mModelDao.update(model);

            final Collection<NGXStandard> existingStds = (Collection<NGXStandard>) (existingModel.getStandards());
            final Collection<NGXStandard> updatedStds = (Collection<NGXStandard>) (model.getStandards());
            // Must run before the params filter below: updateStandards gives matched standards
            // their stored id and inserts new ones. That way the id comparison in containsStd sees
            // final ids.
            updateStandards(existingStds, updatedStds, "model_id", model.getId(), model);

            // drop params whose standard is no longer part of the model
            Collection<InverseMatrixSetup> inverseMatrixSetups = model.getInverseMatrixSetups();
            if(inverseMatrixSetups != null) {
                // For example, a setup whose params refer to standards 5 and 7, in a model whose
                // updated standards are 5 and 9, keeps only the param for 5 before it is saved
                // again.
                for (InverseMatrixSetup setup : inverseMatrixSetups) {
                    if (setup.getParams() != null) {
                        Collection<InverseMatrixParams> params = new ArrayList<>();
                        for (InverseMatrixParams param : setup.getParams()) {
                            if (containsStd(updatedStds, param.getStandard())) {
                                params.add(param);
                            }
                        }
                        setup.setParams(params);
                    }
                }
            }

            saveCollection(model.getElementBeamPriorities(), model, mElementBeamPriorityDao);
            saveCollection(model.getEmpiricalCurves(), model, mEmpiricalCurveDao);
            saveCollection(model.getInverseMatrixSetups(), model, mInverseMatrixSetupDao);
        } else {
            sLogger.info("no update for ngx model with id: {}", model.getId());
        }
    }

    /**
     * An id of 0 or less creates the model with all its children; a positive id takes the update
     * path, which needs the model to exist already.
     */
    public synchronized void saveModel(final NGXModel model) throws Exception {
        if (model == null) {
            sLogger.info("null model. Nothing to save");
            return;
        }
        if (model.getId() <= 0) {
            executeCallableInTransaction(mCalDataDb, "saveModel",
                                         (Callable<Void>) () -> {
                createModel(model);
                return null;
            });
        } else {
            executeCallableInTransaction(mCalDataDb, "updateModel",
                                         (Callable<Void>) () -> {
                updateModel(model);
                return null;
            });
        }
    }

    /**
     * Refreshes the object itself and then reloads its row through the DAO; the return value is
     * ORMLite's refresh count, and a null model gives 0.
     */
    public synchronized int refreshModel(final NGXModel model) throws Exception {
        if (model == null) {
            sLogger.info("null model - Nothing to retrieve");
            return 0;
        }
        model.refresh();
        return executeCallableInTransaction(mCalDataDb, "refreshModel", (Callable<Integer>) () -> mModelDao.refresh(model));
    }

    public synchronized NGXModel getModel(final ApplicationType type, final String name) throws Exception {
        if(name == null || type == null) {
            sLogger.info("null type or model name. Nothing to retrieve");
            return null;
        }
        return executeCallableInTransaction(mCalDataDb, "getModel", (Callable<NGXModel>) () -> {
            QueryBuilder<NGXModel, Integer> queryBuilder = mModelDao.queryBuilder();
            queryBuilder.where().eq("type", type.ordinal()).and().eq("name", name);
            return queryBuilder.queryForFirst();
        });
    }

    public synchronized NGXModel getModel(final int modelId) throws Exception {
        if(modelId <= 0) {
            sLogger.info("model id less than 0. Nothing to retrieve");
            return null;
        }
        return executeCallableInTransaction(mCalDataDb, "getModel", (Callable<NGXModel>) () -> {
            QueryBuilder<NGXModel, Integer> queryBuilder = mModelDao.queryBuilder();
            queryBuilder.where().eq("id", modelId);
            return queryBuilder.queryForFirst();
        });
    }

    public synchronized List<NGXModel> getModelForMode(final ApplicationType type) throws Exception {
        if(type == null) {
            sLogger.info("null type. Nothing to retrieve");
            return null;
        }
        return executeCallableInTransaction(mCalDataDb, "getModel", (Callable<List<NGXModel>>)
                () -> mModelDao.queryBuilder().where().eq("type", type.ordinal()).query());
    }

    /**
     * Selects only the id column; returns -1 when either argument is null or no model matches.
     */
    public synchronized int getModelId(final ApplicationType type, final String name) throws Exception {
        if(name == null || type == null) {
            sLogger.info("null type or model name. Nothing to retrieve");
            return -1;
        }
        return executeCallableInTransaction(mCalDataDb, "getModelId", (Callable<Integer>) () -> {
            QueryBuilder<NGXModel, Integer> queryBuilder = mModelDao.queryBuilder();
            queryBuilder.selectColumns("id").where().eq("type", type.ordinal()).and().eq("name", name);
            NGXModel model = queryBuilder.queryForFirst();
            return model != null ? model.getId() : -1;
        });
    }

    /**
     * Deletes the calibration results and then the acquisitions reached from the given standard
     * ids, then the model row, in one transaction. Results are removed first because they are
     * found through the standard-to-acquisition and acquisition-to-result links.
     */
    public synchronized void deleteModel(final NGXModel modelToDelete, final List<Integer> stdsToDelete) throws Exception {
        if (modelToDelete == null) {
            sLogger.info("No model to delete");
            return;
        }

        Callable<Void> callable = () -> {
            List<NGXModel> modelsToDelete = new ArrayList<>();
            modelsToDelete.add(modelToDelete);

            deleteXCalResults(stdsToDelete);
            deleteAcquisitions(stdsToDelete);
            mModelDao.deleteById(modelToDelete.getId());
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "deleteModel", callable);
    }

    /**
     * Finds the matching existing standard either by case-insensitive name with the same type, or
     * by an equal non-zero id. It copies the stored id onto standardToFind and removes the match
     * from the collection. The loop returns right after the removal, so iteration does not
     * continue past the change. What remains in the collection afterwards are the stored standards
     * that were not matched.
     */
    private boolean isStdInCollection(final Collection<NGXStandard> standards, final NGXStandard standardToFind) {
        for(NGXStandard standard : standards) {
            if ((standard.getName().equalsIgnoreCase(standardToFind.getName()) &&
                    (standard.getType() == standardToFind.getType())) ||
                    ((standardToFind.getId() != 0) && (standardToFind.getId() == standard.getId()))) {
                standardToFind.setId(standard.getId());
                standards.remove(standard);
                return true;
            }
        }
        return false;
    }

    /**
     * Shared standards are left out, so acquisitions and results that another standard still uses
     * are kept.
     */
    private void deleteXCalResultsAndAcquisitions(final Collection<NGXStandard> standards) throws Exception {
        List<Integer> stdIds = new ArrayList<>();
        for(NGXStandard std : standards) {
            if(!isShared(std.getId())) {
                stdIds.add(std.getId());
            }
        }
        deleteXCalResults(stdIds);
        deleteAcquisitions(stdIds);
    }

    /**
     * Reconciles stored standards with the updated list in three cases. With no updated standards,
     * the data of unshared existing standards is deleted, then every standard with this parent
     * column. With no existing standards, all updated ones are inserted. Otherwise matched
     * standards are updated, new ones inserted, and unmatched existing ones deleted with their
     * data.
     */
    private void updateStandards(final Collection<NGXStandard> existingStds,
            final Collection<NGXStandard> updatedStds,
            final String deleteModelIdForStd,
            final int modelId,
            final Object model) throws Exception {
        if(updatedStds == null || updatedStds.isEmpty()) {
            deleteXCalResultsAndAcquisitions(existingStds);
            deleteUsingWhere(mStandardDao, deleteModelIdForStd, modelId);
        } else if(existingStds == null || existingStds.isEmpty()) {
            saveCollection(updatedStds, model, mStandardDao);
        } else {
            // For example, existing {A id 1, B id 2} and updated {A, C}: A takes id 1 and is
            // updated, C is inserted, and B is left in existingStds, so its data and row are
            // deleted below.
            for (NGXStandard updatedStd : updatedStds) {
                if (isStdInCollection(existingStds, updatedStd)) {
                    updateStandard(updatedStd);
                } else {
                    updatedStd.setParentCollection(model);
                    saveStandard(updatedStd);
                }
            }
            deleteXCalResultsAndAcquisitions(existingStds);
            for(NGXStandard existingStd : existingStds) {
                mStandardDao.delete(existingStd);
            }
        }
    }

    /**
     * Collects the first column of every raw result row; a null result or no rows gives an empty
     * list.
     */
    private List<String> getColumnValues(final GenericRawResults<String[]> rawResults) throws SQLException {
        List<String> values = new ArrayList<>();
        if(rawResults != null) {
            List<String[]> rows = rawResults.getResults();
            if (rows != null) {
                for (String[] row : rows) {
                    values.add(row[0]);
                }
            }
        }
        return values;
    }

    public synchronized int refreshDerivativeCalModel(final DerivativeCalModel dcm) throws Exception {
        if (dcm == null) {
            sLogger.info("null model - Nothing to retrieve");
            return 0;
        }
        dcm.refresh();
        return executeCallableInTransaction(mCalDataDb, "refreshDerivativeCalModel", (Callable<Integer>) () ->
                mDerivativeCalModelDao.refresh(dcm));
    }

    /**
     * Same create-or-update split as saveModel. A new model is inserted with its standards and
     * metadata. An existing one has its metadata deleted and re-inserted and its standards
     * reconciled through updateStandards on derivativeCalModel_id.
     */
    public synchronized void saveDerivativeCalModel(final DerivativeCalModel derivativeCalModel) throws Exception {
        if (derivativeCalModel == null) {
            sLogger.info("null derivative cal model or contains duplicate standards. Nothing to save");
            return;
        }
        if (derivativeCalModel.getId() <= 0) {
            executeCallableInTransaction(mCalDataDb, "saveDerivativeCalModel",
                                         (Callable<Void>) () -> {
                mDerivativeCalModelDao.create(derivativeCalModel);
                Collection<NGXStandard> standards = (Collection<NGXStandard>) derivativeCalModel.getStandards();
                saveCollection(standards, derivativeCalModel, mStandardDao);
                saveCollection(derivativeCalModel.getMetadata(), derivativeCalModel, mDerivativeCalModelMetadataDao);
                return null;
            });
        } else {
            executeCallableInTransaction(mCalDataDb, "updateDerivativeCalModel",
                                         (Callable<Void>) () -> {
                final DerivativeCalModel existingModel = mDerivativeCalModelDao.queryForId(derivativeCalModel.getId());
                if(existingModel != null) {
                    deleteUsingWhere(mDerivativeCalModelMetadataDao, "derivativeCalModel_id", derivativeCalModel.getId());
                    mDerivativeCalModelDao.update(derivativeCalModel);

                    final Collection<NGXStandard> existingStds = (Collection<NGXStandard>) existingModel.getStandards();
                    final Collection<NGXStandard> updatedStds = (Collection<NGXStandard>) derivativeCalModel.getStandards();
                    updateStandards(existingStds, updatedStds, "derivativeCalModel_id", derivativeCalModel.getId(), derivativeCalModel);

                    saveCollection(derivativeCalModel.getMetadata(), derivativeCalModel, mDerivativeCalModelMetadataDao);
                } else {
                    sLogger.info("no update for derivative cal model with id: {}", derivativeCalModel.getId());
                }
                return null;
            });
        }
    }

    public synchronized int getDerivativeCalModelId(final String name) throws Exception {
        if(name == null) {
            sLogger.info("null type or model name. Nothing to retrieve");
            return -1;
        }
        return executeCallableInTransaction(mCalDataDb, "getDerivativeCalModelId", (Callable<Integer>) () -> {
            QueryBuilder<DerivativeCalModel, Integer> queryBuilder = mDerivativeCalModelDao.queryBuilder();
            queryBuilder.selectColumns("id").where().eq("name", name);
            DerivativeCalModel model = queryBuilder.queryForFirst();
            return model != null ? model.getId() : -1;
        });
    }

    public synchronized List<String> getAllDerivativeCalModelNames() throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getAllDerivativeCalModelNames", (Callable<List<String>>) () -> {
            QueryBuilder<DerivativeCalModel, Integer> queryBuilder = mDerivativeCalModelDao.queryBuilder();
            queryBuilder.selectColumns("name");
            GenericRawResults<String[]> rawResults = queryBuilder.queryRaw();
            return getColumnValues(rawResults);
        });
    }

    /**
     * Follows the links for one acquisition to its standards and returns the names of the models
     * those standards belong to. When checkForDeriv is set, the same standard query is joined to
     * derivative cal models and their names are appended after the model names.
     */
    public synchronized List<String> getModelNamesForAcquisition(final int acqId, final boolean checkForDeriv) throws Exception {
        List<String> retval = new ArrayList<>();

        QueryBuilder<NGXModel, Integer> modelQb = mModelDao.queryBuilder();
        QueryBuilder<NGXStandard, Integer> stdQb = mStandardDao.queryBuilder();
        QueryBuilder<NGXStandardsToAcquisitions, Void> stdToAcqQb = mStdsToAcqsDao.queryBuilder();
        stdToAcqQb.selectColumns("standardId").where().eq(
                "acquisitionId", acqId);
        stdQb.selectColumns("model_id", "derivativeCalModel_id");
        stdQb.join("id", "standardId", stdToAcqQb);
        modelQb.selectColumns("name");
        modelQb.join("id", "model_id", stdQb);
        retval.addAll(getColumnValues(modelQb.queryRaw()));

        if (checkForDeriv) {
            QueryBuilder<DerivativeCalModel, Integer> derivModelQb = mDerivativeCalModelDao.queryBuilder();
            derivModelQb.selectColumns("name");
            derivModelQb.join("id",
                              "derivativeCalModel_id",
                              stdQb);
            retval.addAll(getColumnValues(derivModelQb.queryRaw()));
        }

        return retval;
    }

    public synchronized List<DerivativeCalModel> getAllDerivativeCalModels() throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getAllDerivativeCalModels",
                                            (Callable<List<DerivativeCalModel>>) () ->
                mDerivativeCalModelDao.queryBuilder().query());
    }

    /**
     * Returns derivative cal models whose base model has the given application type, joined on
     * model_id.
     */
    public synchronized List<DerivativeCalModel> getDerivativeCalModels(final ApplicationType type) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getDerivativeCalModels", (Callable<List<DerivativeCalModel>>) () -> {
            QueryBuilder<DerivativeCalModel, Integer> derivativeCalModelQb = mDerivativeCalModelDao.queryBuilder();
            QueryBuilder<NGXModel, Integer> ngxModelQb = mModelDao.queryBuilder();
            ngxModelQb.where().eq("type", type.ordinal());
            derivativeCalModelQb.join("model_id", "id", ngxModelQb);
            return derivativeCalModelQb.query();
        });
    }

    public synchronized DerivativeCalModel getDerivativeCalModel(final String modelName) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getDerivativeCalModel",
                                            (Callable<DerivativeCalModel>) () -> mDerivativeCalModelDao.queryBuilder().where().
                eq("name", modelName).queryForFirst());
    }

    public synchronized void deleteDerivativeCalModel(final int modelId) throws Exception {
        executeCallableInTransaction(mCalDataDb, "deleteDerivativeCalModel",
                                     (Callable<Void>) () -> {
            mDerivativeCalModelDao.deleteById(modelId);
            return null;
        });
    }

    /**
     * Gives each model its mode configuration before it is created so the model row records that
     * link.
     */
    private void addModeCfgToModels(final ModeConfiguration modeCfg, final boolean createModel) throws Exception {
        Collection<NGXModel> models = modeCfg.getModels();
        if(models != null && !models.isEmpty()) {
            for (NGXModel model : models) {
                // models that already have an id are only created when createModel is set
                if (!(model.getId() > 0) || createModel) {
                    model.setModeConfiguration(modeCfg);
                    createModel(model);
                }
            }
        }
    }

    /**
     * The getters are called only for their effect of loading each child collection; their return
     * values are discarded. updateModel calls this before it deletes the child rows, so whatever
     * the getters load is read first.
     */
    private void setupModelForUpdate(NGXModel model) {
        final Collection<NGXStandard> standards = (Collection<NGXStandard>) model.getStandards();
        if(standards != null) {
            for (IStandard standard : model.getStandards()) {
                standard.getAssays();
            }
        }

        final Collection<EmpiricalCurve> curves = model.getEmpiricalCurves();
        if(curves != null) {
            for (EmpiricalCurve curve : curves) {
                curve.getNumerator();
                curve.getDenominator();
            }
        }

        final Collection<InverseMatrixSetup> inverseMatrixSetups = model.getInverseMatrixSetups();
        if(inverseMatrixSetups != null) {
            for (InverseMatrixSetup inverseMatrixSetup : inverseMatrixSetups) {
                inverseMatrixSetup.getParams();
            }
        }
        model.getElementBeamPriorities();
    }

    /**
     * Shared alloy beams are moved out of the configuration's beam list before saving and written
     * to the alloy rows instead. The caller's original list is restored afterwards, so the object
     * still shows every beam. A new configuration also creates its models that have no id yet; an
     * update only replaces the beam settings rows and leaves models alone.
     */
    @SuppressWarnings("unchecked")
    public synchronized void saveModeConfiguration(final ModeConfiguration modeCfg) throws Exception {
        if (modeCfg == null) {
            sLogger.info("null mode config. Nothing to save");
            return;
        }

        if (modeCfg.getId() <= 0) {
            executeCallableInTransaction(mCalDataDb, "saveModeConfiguration",
                                         (Callable<Void>) () -> {
                List<BeamSettings> originalSettings = modeCfg.getBeamSettings();
                handleSharedAlloyBeamsForWrite(modeCfg);
                mModeCfgDao.create(modeCfg);

                addModeCfgToModels(modeCfg, false);

                saveCollection(modeCfg.getBeamSettings(), modeCfg, mBeamSettingsDao);
                modeCfg.setBeamSettings(originalSettings);
                return null;
            });
        } else {
            executeCallableInTransaction(mCalDataDb, "updateModeConfiguration",
                                         (Callable<Void>) () -> {
                List<BeamSettings> originalSettings = modeCfg.getBeamSettings();
                handleSharedAlloyBeamsForWrite(modeCfg);
                deleteUsingWhere(mBeamSettingsDao, "modeConfiguration_id", modeCfg.getId());
                mModeCfgDao.update(modeCfg);

                saveCollection(modeCfg.getBeamSettings(), modeCfg, mBeamSettingsDao);
                modeCfg.setBeamSettings(originalSettings);
                return null;
            });
        }
    }

    public synchronized List<String> getModeConfigurationNames(final ApplicationType type) throws Exception {
        return getModeConfigurationNames(type, false);
    }

    /**
     * With ensureValidModel set, the configuration names are joined to model names, so only
     * configurations that have a model of the same name are returned. For example, configurations
     * "A" and "B" with only a model "A" give ["A"].
     */
    public synchronized List<String> getModeConfigurationNames(final ApplicationType type, final boolean ensureValidModel) throws Exception {
        if(type == null) {
            sLogger.info("null type");
            return null;
        }

        return executeCallableInTransaction(mCalDataDb, "getModeConfigurations", (Callable<List<String>>) () -> {
            QueryBuilder<ModeConfiguration, Integer> modeCfgQb = mModeCfgDao.queryBuilder();
            modeCfgQb.selectColumns("name").where().eq("type", type.ordinal());

            if (ensureValidModel) {
                QueryBuilder<NGXModel, Integer> modelQB = mModelDao.queryBuilder();
                modelQB.selectColumns("name");
                modeCfgQb.join("name", "name", modelQB);
            }

            GenericRawResults<String[]> rawResults = modeCfgQb.queryRaw();

            return getColumnValues(rawResults);
        });
    }

    public synchronized List<DerivativeCalModel> getDerivativeCalModelsForModeCfg(final IModeConfiguration modeConfiguration) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getDerivativeCalModels", (Callable<List<DerivativeCalModel>>) () -> {
            QueryBuilder<DerivativeCalModel, Integer> derivativeCalModelQb = mDerivativeCalModelDao.queryBuilder();
            QueryBuilder<NGXModel, Integer> ngxModelQb = mModelDao.queryBuilder();
            ngxModelQb.where().eq("modeConfiguration_id", modeConfiguration.getId());
            derivativeCalModelQb.join("model_id", "id", ngxModelQb);
            return derivativeCalModelQb.query();
        });
    }

    /**
     * Returns the first beam setting with this name and application type, or null.
     */
    private BeamSettings getBeamSettings(final ApplicationType type, final String beamName) throws Exception {
        QueryBuilder<BeamSettings, Integer> qb = mBeamSettingsDao.queryBuilder();
        Where<BeamSettings, Integer> where = qb.where();
        where.eq("type", type.ordinal()).and().eq("name", beamName);
        return qb.queryForFirst();
    }

    private List<BeamSettings> getBeamSettings(final ApplicationType type, final List<String> beamNames) throws Exception {
        QueryBuilder<BeamSettings, Integer> qb = mBeamSettingsDao.queryBuilder();
        Where<BeamSettings, Integer> where = qb.where();
        where.in("name", beamNames).and().eq("type", type.ordinal());
        return qb.query();
    }

    /**
     * Works on copies of the beam settings. Each shared beam is removed from the copy list and,
     * when an Alloy setting of the same name exists, that copy takes the Alloy row's id, type and
     * parent and overwrites the row. For example, beams [A, B] with shared [B] leave [A] to save
     * under this configuration and write B's data to the Alloy B row. When no beams are shared,
     * the list is not replaced.
     */
    private void handleSharedAlloyBeamsForWrite(final ModeConfiguration modeCfg) throws Exception {
        final List<BeamSettings> currentSettings = modeCfg.getBeamSettings();
        if(currentSettings != null && !currentSettings.isEmpty()) {
            List<BeamSettings> beamSettingsCopy = new ArrayList<>();
            for(BeamSettings beamSettings : currentSettings) {
                beamSettingsCopy.add(new BeamSettings(beamSettings));
            }
            List<String> sharedAlloyBeams = ModeConfigManager.getInstance().getSharedAlloyBeams(modeCfg.getType());
            if (sharedAlloyBeams != null && !sharedAlloyBeams.isEmpty()) {
                if(!beamSettingsCopy.isEmpty()) {
                    Iterator<BeamSettings> iterator = beamSettingsCopy.iterator();
                    while (iterator.hasNext()) {
                        BeamSettings setting = iterator.next();
                        if (sharedAlloyBeams.contains(setting.getName())) {
                            iterator.remove();
                            final BeamSettings alloyBeamSetting = getBeamSettings(ApplicationType.Alloy, setting.getName());
                            // take over the id, type and parent of the alloy beam settings
                            if (alloyBeamSetting != null) {
                                setting.setId(alloyBeamSetting.getId());
                                setting.setType(ApplicationType.Alloy);
                                setting.setParentCollection(alloyBeamSetting.getParentCollection());

                                // update the alloy type beam with the common data
                                mBeamSettingsDao.update(setting);
                            }
                        }
                    }
                    modeCfg.setBeamSettings(beamSettingsCopy);
                }
            }
        }
    }

    /**
     * The read side of the shared beams: for each configuration with shared beams, copies of the
     * matching Alloy beam settings are appended to its list and retyped to the configuration's own
     * type. The Alloy settings are loaded once into the map and reused for later configurations; a
     * shared name with no Alloy row adds nothing.
     */
    private void handleSharedAlloyBeamsForRead(final List<ModeConfiguration> modeCfgs) throws Exception {
        Map<String, BeamSettings> beamSettingsMap = new HashMap<>();

        for (ModeConfiguration modeCfg : modeCfgs) {
            List<String> sharedAlloyBeams = ModeConfigManager.getInstance().getSharedAlloyBeams(modeCfg.getType());
            if(sharedAlloyBeams != null && !sharedAlloyBeams.isEmpty()) {
                if (beamSettingsMap.isEmpty()) {
                    List<String> alloyBeams = ModeConfigManager.getInstance().getBeamNamesForType(ApplicationType.Alloy);
                    List<BeamSettings> beamSettings = getBeamSettings(ApplicationType.Alloy, alloyBeams);
                    if (beamSettings != null && !beamSettings.isEmpty()) {
                        for (BeamSettings setting : beamSettings) {
                            beamSettingsMap.put(setting.getName(), setting);
                        }
                    }
                }
                List<BeamSettings> beamSettingsList = new ArrayList<>(modeCfg.getBeamSettings());
                for (String sharedAlloyBeam : sharedAlloyBeams) {
                    final BeamSettings alloyBeamSetting = beamSettingsMap.get(sharedAlloyBeam);
                    if (alloyBeamSetting != null) {
                        BeamSettings alloyCopy = new BeamSettings(alloyBeamSetting);
                        alloyCopy.setType(modeCfg.getType());
                        beamSettingsList.add(alloyCopy);
                    }
                }
                modeCfg.setBeamSettings(beamSettingsList);
            }
        }
    }

    /**
     * A null type returns every configuration; each result has its shared Alloy beams merged in
     * before it is returned.
     */
    public synchronized List<ModeConfiguration> getModeConfigurations(final ApplicationType type) throws Exception {
        Callable<List<ModeConfiguration>> callable = () -> {
            List<ModeConfiguration> modeCfgs;
            if(type == null) {
                modeCfgs = mModeCfgDao.queryForAll();
            } else {
                modeCfgs = mModeCfgDao.queryBuilder().where().eq("type", type.ordinal()).query();
            }

            if(modeCfgs != null) {
                handleSharedAlloyBeamsForRead(modeCfgs);
            }
            return modeCfgs;
        };
        return executeCallableInTransaction(mCalDataDb, "getModeConfigurations", callable);
    }

    public synchronized ModeConfiguration getModeConfiguration(final ApplicationType type, final String name) throws Exception {
        if(type == null || name == null) {
            sLogger.info("null type or mode config name");
            return null;
        }

        Callable<ModeConfiguration> callable = () -> {
                QueryBuilder<ModeConfiguration, Integer> qb = mModeCfgDao.queryBuilder();
                Where<ModeConfiguration, Integer> where = qb.where();
                where.eq("type", type.ordinal()).and().eq("name", name);
                ModeConfiguration modeCfg = qb.queryForFirst();

                if(modeCfg != null) {
                    List<ModeConfiguration> modeCfgs = new ArrayList<>();
                    modeCfgs.add(modeCfg);
                    handleSharedAlloyBeamsForRead(modeCfgs);
                }
                return modeCfg;
        };
        return executeCallableInTransaction(mCalDataDb, "getModeConfiguration", callable);
    }

    public synchronized int getModeConfigurationId(final ApplicationType type, final String name) throws Exception {
        if(type == null || name == null) {
            sLogger.info("null type or mode config name");
            return -1;
        }

        return executeCallableInTransaction(mCalDataDb, "getModeConfigurationId", (Callable<Integer>) () -> {
            QueryBuilder<ModeConfiguration, Integer> qb = mModeCfgDao.queryBuilder();
            qb.selectColumns("id");
            Where<ModeConfiguration, Integer> where = qb.where();
            where.eq("type", type.ordinal()).and().eq("name", name);
            ModeConfiguration modeCfg = qb.queryForFirst();
            return modeCfg != null ? modeCfg.getId() : -1;
        });
    }

    /**
     * Results and acquisitions of the listed standards are deleted only when the configuration has
     * a models collection; the configuration row is deleted in every case.
     */
    public synchronized void deleteModeConfiguration(final ModeConfiguration modeConfiguration,
                                                     final List<Integer> stdsToDelete) throws Exception {
        if (modeConfiguration == null) {
            sLogger.info("No mode configuration to delete");
            return;
        }
        Callable<Void> callable = () -> {
            List<NGXModel> models = modeConfiguration.getModels();
            if(models != null) {
                deleteXCalResults(stdsToDelete);
                deleteAcquisitions(stdsToDelete);
            }
            mModeCfgDao.deleteById(modeConfiguration.getId());
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "deleteModeConfiguration", callable);
    }

    public synchronized void saveSettings(final Settings settings) throws Exception {
        if (settings == null) {
            sLogger.info("null user settings. Nothing to save");
            return;
        }

        if (settings.getId() <= 0) {
            executeCallableInTransaction(mCalDataDb, "createSettings",
                                         (Callable<Void>) () -> {
                mSettingsDao.create(settings);
                return null;
            });
        } else {
            executeCallableInTransaction(mCalDataDb, "updateSettings",
                                         (Callable<Void>) () -> {
                mSettingsDao.update(settings);
                return null;
            });
        }
    }

    /**
     * Only the first row is returned, matching the constructor's use of Settings; an empty table
     * gives null.
     */
    public synchronized Settings getSettings() throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getSettings", (Callable<Settings>) () -> {
            final List<Settings> settingsList = mSettingsDao.queryForAll();
            return (settingsList != null && !settingsList.isEmpty()) ? settingsList.get(0) : null;
        });
    }

    public synchronized void deleteSettings() throws Exception {
        executeCallableInTransaction(mCalDataDb, "deleteSettings", (Callable<Void>) () -> {
            mSettingsDao.deleteBuilder().delete();
            return null;
        });
    }

    /**
     * The result's testId is stored as the link's result id, so the result must have been saved
     * first.
     */
    public synchronized void shareAcquisitionWithResult(final NGXAcquisition acquisition,
                                                        final AnalysisResult result,
                                                        final int beam) throws Exception {
        if (acquisition == null || result == null) {
            return;
        }
        executeCallableInTransaction(mCalDataDb, "shareAcquisitionWithResult", (Callable<Void>) () -> {
            AcquisitionsToResults resultToAcqLink = new AcquisitionsToResults();
            resultToAcqLink.acquisitionId = acquisition.getId();
            resultToAcqLink.resultId = result.getTestId();
            resultToAcqLink.beam = beam;
            mAcquisitionsToResultsDao.create(resultToAcqLink);
            return null;
        });
    }

    public synchronized void unshareAcquisitionFromResultUsingAcqId(final int acqId) throws Exception {
        executeCallableInTransaction(mCalDataDb, "unshareAcquisitionFromResultUsingAcqId", (Callable<Void>) () -> {
            DeleteBuilder<AcquisitionsToResults, Void> deleteBuilder= mAcquisitionsToResultsDao.deleteBuilder();
            deleteBuilder.where().eq("acquisitionId", acqId);
            deleteBuilder.delete();
            return null;
        });
    }

    public synchronized void unshareAcquisitionFromResultUsingResultId(final int resultId) throws Exception {
        executeCallableInTransaction(mCalDataDb, "unshareAcquisitionFromResultUsingResultId", (Callable<Void>) () -> {
            DeleteBuilder<AcquisitionsToResults, Void> deleteBuilder= mAcquisitionsToResultsDao.deleteBuilder();
            deleteBuilder.where().eq("resultId", resultId);
            deleteBuilder.delete();
            return null;
        });
    }

    /**
     * Uses the first link found for the acquisition; -1 means the acquisition is linked to no
     * result.
     */
    public synchronized int getBeamForAcquisition(final int acqId) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getResultIdForAcquisition", (Callable<Integer>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> queryBuilder = mAcquisitionsToResultsDao.queryBuilder();
            queryBuilder.where().eq("acquisitionId", acqId);
            final List<AcquisitionsToResults> links = queryBuilder.query();
            return (links != null && !links.isEmpty()) ? links.get(0).beam : -1;
        });
    }

    public synchronized AcquisitionsToResults getAcqToResForAcq(final int acqId) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getAcqToResForAcq", (Callable<AcquisitionsToResults>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> queryBuilder = mAcquisitionsToResultsDao.queryBuilder();
            queryBuilder.where().eq("acquisitionId", acqId);
            return queryBuilder.queryForFirst();
        });
    }

    public synchronized int getResultIdForAcquisition(final int acqId) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getResultIdForAcquisition", (Callable<Integer>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> queryBuilder = mAcquisitionsToResultsDao.queryBuilder();
            queryBuilder.where().eq("acquisitionId", acqId);
            final List<AcquisitionsToResults> links = queryBuilder.query();
            return (links != null && !links.isEmpty()) ? links.get(0).resultId : -1;
        });
    }

    /**
     * Narrows the link to one beam, since one acquisition can be linked to results for several
     * beams.
     */
    public synchronized int getResultIdForAcquisition(final int acqId, final int beam) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getResultIdForAcquisition", (Callable<Integer>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> queryBuilder = mAcquisitionsToResultsDao.queryBuilder();
            queryBuilder.where().eq("acquisitionId", acqId).and().
                    eq("beam", beam);
            final List<AcquisitionsToResults> links = queryBuilder.query();
            return (links != null && !links.isEmpty()) ? links.get(0).resultId : -1;
        });
    }

    public synchronized int getAcquisitionIdForResult(final int resultId) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getAcquisitionIdForResult", (Callable<Integer>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> queryBuilder = mAcquisitionsToResultsDao.queryBuilder();
            queryBuilder.where().eq("resultId", resultId);
            final List<AcquisitionsToResults> links = queryBuilder.query();
            return (links != null && !links.isEmpty()) ? links.get(0).acquisitionId : -1;
        });
    }

    /**
     * Sets the flag on every link row for this result id.
     */
    public synchronized void setProcessedStateForResult(final int resultId, final boolean isProcessed) throws Exception {
        executeCallableInTransaction(mCalDataDb, "setProcessedStateForResult", (Callable<Void>) () -> {
            UpdateBuilder<AcquisitionsToResults, Void> updateBuilder = mAcquisitionsToResultsDao.updateBuilder();
            updateBuilder.where().eq("resultId", resultId);
            updateBuilder.updateColumnValue("isProcessed", isProcessed);
            updateBuilder.update();
            return null;
        });
    }

    public synchronized boolean getProcessedStateForResult(final int resultId) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getProcessedStateForResult", (Callable<Boolean>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> queryBuilder = mAcquisitionsToResultsDao.queryBuilder();
            queryBuilder.where().eq("resultId", resultId);
            final List<AcquisitionsToResults> links = queryBuilder.query();
            return (links != null && !links.isEmpty()) ? links.get(0).isProcessed : false;
        });
    }

    /**
     * Replaces factors beam by beam. The distinct beam indexes are collected first so each beam's
     * old rows are deleted once and before any insert, so none of the new rows are removed. For
     * example, factors for beams 0, 0 and 1 delete beams 0 and 1 and then insert three rows.
     */
    public synchronized void setPvcFactors(final List<PVCFactor> pvcFactors) throws Exception {
        if(pvcFactors != null && !pvcFactors.isEmpty()) {
            executeCallableInTransaction(mCalDataDb, "setPvcFactors", (Callable<Void>) () -> {
                Set<Integer> beams = new HashSet<>();
                for(PVCFactor pvcFactor : pvcFactors) {
                    beams.add(pvcFactor.getBeamIndex());
                }

                for(int beamIndex : beams) {
                    deleteUsingWhere(mPvcFactorsDao, "beamIndex", beamIndex);
                }

                for(final PVCFactor pvcFactor : pvcFactors) {
                    mPvcFactorsDao.create(pvcFactor);
                }
                return null;
            });
        } else {
            sLogger.info("no pvc factors to write");
        }
    }

    public synchronized void setPvcFactor(final PVCFactor pvcFactor) throws Exception {
        if(pvcFactor == null) {
            sLogger.info("no pvc factor to write");
            return;
        }

        // An existing factor with the same beam index and element is updated in place (only its
        // two factor values are copied); otherwise the given factor is inserted.
        executeCallableInTransaction(mCalDataDb, "setPvcFactor", (Callable<Void>) () -> {
            QueryBuilder<PVCFactor, Integer> queryBuilder = mPvcFactorsDao.queryBuilder();
            PVCFactor matchingFactor = queryBuilder.where().
                    eq("beamIndex", pvcFactor.getBeamIndex()).and().
                    eq("element", pvcFactor.getElement()).queryForFirst();
            if(matchingFactor != null) {
                matchingFactor.setClExpFactor(pvcFactor.getClExpFactor());
                matchingFactor.setStdClContent(pvcFactor.getStdClContent());
                mPvcFactorsDao.update(matchingFactor);
            } else {
                mPvcFactorsDao.create(pvcFactor);
            }
            return null;
        });
    }

    public synchronized List<PVCFactor> getPvcFactors(final int beamIndex) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getPvcFactors", (Callable<List<PVCFactor>>) () -> {
            QueryBuilder<PVCFactor, Integer> queryBuilder = mPvcFactorsDao.queryBuilder();
            queryBuilder.where().eq("beamIndex", beamIndex);
            return queryBuilder.query();
        });
    }

    /**
     * Each entry is cast to ChemInfo and tagged with the result's testId, so the result must
     * already have its id; saveCalibrationResult inserts the result before calling this.
     */
    protected void insertChemistry(final AnalysisResult result) throws SQLException {
        List<IChemInfo> chemInfoList = result.getChemistry();
        if ((chemInfoList != null) && (chemInfoList.size() > 0)) {
            for (IChemInfo ci: chemInfoList) {
                ChemInfo chemInfo = (ChemInfo)ci;
                chemInfo.setAnalysisResultId(result.getTestId());
                mCalChemistryDao.create(chemInfo);
            }
        }
    }

    protected void deleteChemistry(AnalysisResult result) throws SQLException {
        DeleteBuilder<ChemInfo, Void> deleteBuilder = mCalChemistryDao.deleteBuilder();
        Where<ChemInfo, Void> chemInfoWhere = deleteBuilder.where();
        chemInfoWhere.eq("analysisResult_id", result.getTestId());
        deleteBuilder.setWhere(chemInfoWhere);
        deleteBuilder.delete();
    }

    public synchronized void saveCalibrationResult(final AnalysisResult result) throws Exception {
        if(result == null) {
            sLogger.info("no calibration result to save");
            return;
        }

        // A testId of 0 or less inserts the result and then its chemistry. Otherwise the chemistry
        // rows are deleted, the result updated and the chemistry inserted again, so the stored
        // chemistry always matches the object.
        if(result.getTestId() <= 0) {
            executeCallableInTransaction(mCalDataDb, "saveCalibrationResult", (Callable<Void>) () -> {
                mCalResultsDao.create(result);
                insertChemistry(result);
                return null;
            });
        } else {
            executeCallableInTransaction(mCalDataDb, "updateCalibrationResult", (Callable<Void>) () -> {
                deleteChemistry(result);
                mCalResultsDao.update(result);
                insertChemistry(result);
                return null;
            });
        }
    }

    /**
     * Loads only the listed result columns, so other fields of the returned object keep their
     * defaults. Chemistry is loaded with four of its columns.
     */
    public synchronized AnalysisResult getCalibrationResult(final int id) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getCalibrationResult", (Callable<AnalysisResult>) () -> {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mCalResultsDao.queryBuilder();
            queryBuilder.selectColumns("testId",
                    "date",
                    "completionStatus",
                    "type",
                    "gradeLibraryName",
                    "modelName",
                    "firstGradeMatch",
                    "secondGradeMatch",
                    "thirdGradeMatch",
                    "firstGradeMatchScore",
                    "secondGradeMatchScore",
                    "thirdGradeMatchScore");
            AnalysisResult result = queryBuilder.where().eq("testId", id).queryForFirst();
            if (result != null) {
                QueryBuilder<ChemInfo, Void> chemInfoQb = mCalChemistryDao.queryBuilder();
                chemInfoQb.selectColumns("percent", "atomicNumber",
                                         "uncertainty", "type").where().
                        eq("analysisResult_id", id);
                List<ChemInfo> chemInfos = chemInfoQb.query();
                result.setChemistry(new ArrayList<>(chemInfos));
            }
            return result;
        });
    }

    /**
     * Deletes the acquisitions linked to this result through the result-to-acquisition links, then
     * the result row.
     */
    public synchronized void deleteCalibrationResult(final int id) throws Exception {
        executeCallableInTransaction(mCalDataDb, "deleteCalibrationResult", (Callable<Void>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> acqToResults = mAcquisitionsToResultsDao.queryBuilder();
            acqToResults.selectColumns("acquisitionId").where().in("resultId", id);

            DeleteBuilder<NGXAcquisition, Integer> deleteQb = mAcquisitionDao.deleteBuilder();
            deleteQb.where().in("id", acqToResults);
            deleteQb.delete();

            mCalResultsDao.deleteById(id);
            return null;
        });
    }

    public synchronized void shareAcquisitionsWithStandards(final List<NGXStandardsToAcquisitions> stdsToAcqs) throws Exception {
        if(stdsToAcqs == null || stdsToAcqs.isEmpty()) {
            return;
        }
        // Each link is inserted only if the same standard and acquisition pair is not already
        // stored. A pair repeated in the list is therefore added once, since the second check sees
        // the first insert in the same transaction.
        executeCallableInTransaction(mCalDataDb, "shareAcquisitionsWithStandards", (Callable<Void>) () -> {
            for(NGXStandardsToAcquisitions stdToAcq : stdsToAcqs) {
                QueryBuilder<NGXStandardsToAcquisitions, Void> qb = mStdsToAcqsDao.queryBuilder();
                qb.where().eq("standardId", stdToAcq.standardId).and().
                    eq("acquisitionId", stdToAcq.acquisitionId);
                NGXStandardsToAcquisitions existingObj = qb.queryForFirst();
                if(existingObj == null) {
                    mStdsToAcqsDao.create(stdToAcq);
                }
            }
            return null;
        });
    }

    /**
     * True when any acquisition of this standard is also linked to another standard. The distinct
     * standard ids across its acquisitions include the standard itself, hence the test for more
     * than one. For example, std 5 with acquisition 10, which is also linked to std 7, gives {5,
     * 7} and true. A standard with no acquisitions gives 0 and false. It opens no transaction of
     * its own. Update callables run on the storage thread while their caller holds this lock, so
     * they call isShared, which takes no lock.
     */
    public synchronized boolean isSharedStandard(final int standardId) throws Exception {
        return isShared(standardId);
    }

    /**
     * The inner query selects the distinct acquisition ids of this standard; the outer query
     * selects the distinct standard ids linked to any of those acquisitions.
     */
    private boolean isShared(final int standardId) throws Exception {
        QueryBuilder<NGXStandardsToAcquisitions, Void> acqQb = mStdsToAcqsDao.queryBuilder();
        acqQb.selectColumns("acquisitionId").distinct();
        Where<NGXStandardsToAcquisitions, Void> acqQbWhere = acqQb.where();
        acqQbWhere.in("standardId", standardId);

        QueryBuilder<NGXStandardsToAcquisitions, Void> stdQb = mStdsToAcqsDao.queryBuilder();
        stdQb.selectColumns("standardId").distinct();
        stdQb.where().in("acquisitionId", acqQb);
        return stdQb.query().size() > 1;
    }

    /**
     * Copies the given standard onto every stored standard with the same name and one of the given
     * types. Each copy keeps that row's id, parent model and beam times, and updateStandard then
     * replaces its assays. For example, two stored "S1" standards for two types both receive the
     * new data but keep their own beam times.
     */
    public synchronized void updateAllSharedStandards(final NGXStandard standardToUpdateWith,
                                                      final Collection<ApplicationType> typesToUpdate) throws Exception {
        if(typesToUpdate == null || typesToUpdate.isEmpty() || standardToUpdateWith == null) {
            return;
        }
        Callable<Void> callable = () -> {
            Collection<Integer> updateTypeOrdinals = typesToUpdate.stream().
                flatMap(e -> Stream.of(e.ordinal())).
                collect(Collectors.toList());
            QueryBuilder<NGXStandard, Integer> queryBuilder = mStandardDao.queryBuilder();
            queryBuilder.where().eq("name", standardToUpdateWith.getName()).and().
                in("type", updateTypeOrdinals);
            List<NGXStandard> standards = queryBuilder.query();
            for(NGXStandard standard : standards) {
                NGXStandard updatedStd = new NGXStandard(standardToUpdateWith);
                updatedStd.setId(standard.getId());
                updatedStd.setParentCollection(standard.getModel());
                updatedStd.setBeamTimes(standard.getBeamTimes());
                updateStandard(updatedStd);
            }
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "getStandard", callable);
    }

    public synchronized List<NGXStandardsToAcquisitions> getStandardsAndAcquisitions(final List<Integer> stdIds) throws Exception {
        if(stdIds == null || stdIds.isEmpty()) {
            return new ArrayList<>();
        }
        return executeCallableInTransaction(mCalDataDb, "getStandardsAndAcquisitions", (Callable<List<NGXStandardsToAcquisitions>>) () -> {
            QueryBuilder<NGXStandardsToAcquisitions, Void> queryBuilder = mStdsToAcqsDao.queryBuilder();
            Where<NGXStandardsToAcquisitions, Void> where = queryBuilder.where();
            where.in("standardId", stdIds);
            return queryBuilder.query();
        });
    }

    /**
     * Returns the link rows of acquisitions taken between start and end that are not linked to any
     * result. They are grouped by acquisitionId so each acquisition appears once.
     */
    public synchronized List<NGXStandardsToAcquisitions> getStandardsAndAcquisitions(final long start, final long end) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getStandardsAndAcquisitions", (Callable<List<NGXStandardsToAcquisitions>>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> acqToResultsQb = mAcquisitionsToResultsDao.queryBuilder();
            acqToResultsQb.selectColumns("acquisitionId");
            QueryBuilder<NGXAcquisition, Integer> acqQb = mAcquisitionDao.queryBuilder().orderBy("time", false);
            acqQb.where().between("time", start, end);
            QueryBuilder<NGXStandardsToAcquisitions,Void> queryBuilder = mStdsToAcqsDao.queryBuilder();
            queryBuilder.where().notIn("acquisitionId", acqToResultsQb);
            queryBuilder.join("acquisitionId", "id", acqQb);
            queryBuilder.groupBy("acquisitionId");
            return queryBuilder.query();
        });
    }

    /**
     * Counts link rows whose standard is of sharedType and whose acquisition is among the given
     * ids. For example, acquisitions {10, 11}, where only 10 is also linked to a standard of that
     * type, give 1. Null or empty arguments give 0.
     */
    public long getNumSharedAcq(final ApplicationType sharedType, final Collection<Integer> originalAcqIds) throws Exception {
        if(sharedType == null || originalAcqIds == null || originalAcqIds.isEmpty()) {
            return 0;
        }

        Callable<Long> callable = () -> {
            QueryBuilder<NGXStandard, Integer> stdQb = mStandardDao.queryBuilder();
            stdQb.selectColumns("id").where().eq("type", sharedType.ordinal());
            QueryBuilder<NGXStandardsToAcquisitions, Void> stdToAcqQb = mStdsToAcqsDao.queryBuilder();
            stdToAcqQb.where().
                in("standardId", stdQb).and().
                in("acquisitionId", originalAcqIds);
            return stdToAcqQb.countOf();
        };
        return executeCallableInTransaction(mCalDataDb, "getNumSharedAcq", callable);
    }

    /**
     * Returns every distinct standard and acquisition pair for the acquisitions of this standard,
     * including the standard's own pairs.
     */
    public synchronized List<NGXStandardsToAcquisitions> getAllStandardsWithSharedAcquisition(final int stdId) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "getAllStandardsWithSharedAcquisition", (Callable<List<NGXStandardsToAcquisitions>>) () -> {
            QueryBuilder<NGXStandardsToAcquisitions, Void> acqQb = mStdsToAcqsDao.queryBuilder();
            acqQb.selectColumns("acquisitionId").distinct();
            Where<NGXStandardsToAcquisitions, Void> acqQbWhere = acqQb.where();
            acqQbWhere.in("standardId", stdId);

            QueryBuilder<NGXStandardsToAcquisitions, Void> stdQb = mStdsToAcqsDao.queryBuilder();
            stdQb.selectColumns("standardId", "acquisitionId").distinct();
            stdQb.where().in("acquisitionId", acqQb);
            return stdQb.query();
        });
    }

    /**
     * Returns result links whose acquisition also has a standard link and was taken between start
     * and end; distinct removes repeated rows.
     */
    public synchronized List<AcquisitionsToResults> getAcquisitionsAndResults(final long start, final long end) throws Exception {
            return executeCallableInTransaction(mCalDataDb, "getAcquisitionsAndResults", (Callable<List<AcquisitionsToResults>>) () -> {
            QueryBuilder<AcquisitionsToResults, Void> acqToResultsQb = mAcquisitionsToResultsDao.queryBuilder();
            QueryBuilder<NGXStandardsToAcquisitions,Void> stdToAcqsQb = mStdsToAcqsDao.queryBuilder();
            QueryBuilder<NGXAcquisition, Integer> acqsQb = mAcquisitionDao.queryBuilder();
            acqsQb.orderBy("time", false);
            acqsQb.where().between("time", start, end);
            acqToResultsQb.join("acquisitionId", "acquisitionId", stdToAcqsQb).
                join("acquisitionId", "id", acqsQb).distinct();
            return acqToResultsQb.query();
        });
    }

    /**
     * Only id, name, type and derivativeCalModel_id are loaded, and only the first linked standard
     * is returned.
     */
    public synchronized NGXStandard getStandardShortInfoForAcquisition(final int acquisitionId) throws Exception {
        Callable<NGXStandard> callable = () -> {
            QueryBuilder<NGXStandardsToAcquisitions, Void> stdsToAcqsQueryBuilder = mStdsToAcqsDao.queryBuilder();
            stdsToAcqsQueryBuilder.where().eq("acquisitionId", acquisitionId);
            return mStandardDao.queryBuilder().selectColumns("id", "name",
                    "type", "derivativeCalModel_id").
                    join("id", "standardId", stdsToAcqsQueryBuilder).queryForFirst();
        };
        return executeCallableInTransaction(mCalDataDb, "getStandardIdAndNameForAcquisition", callable);
    }

    /**
     * Acquisitions in the time range that no standard links to, with only three columns loaded,
     * ordered by id in the requested direction.
     */
    public synchronized List<NGXAcquisition> getAcquisitionsWithoutStandard(final long start, final long end, final boolean ascending) throws Exception {
        Callable<List<NGXAcquisition>> callable = () -> {
            QueryBuilder<NGXAcquisition, Integer> acqQb = mAcquisitionDao.queryBuilder();
            acqQb.selectColumns("id", "time", "sampleId");
            acqQb.where().between("time", start, end).and().
                    notIn("id", mStdsToAcqsDao.queryBuilder().selectColumns("acquisitionId"));
            acqQb.orderBy("id", ascending);
            return acqQb.query();
        };
        return executeCallableInTransaction(mCalDataDb, "getAcquisitionsWithoutStandard", callable);
    }

    public synchronized List<ApplicationType> getApplicationTypes() throws Exception {
        Callable<List<ApplicationType>> callable = () -> {
            QueryBuilder<ModeConfiguration, Integer> modeCfgQb = mModeCfgDao.queryBuilder();
            modeCfgQb.selectColumns("type");
            modeCfgQb.distinct();
            List<ModeConfiguration> modeCfgs = modeCfgQb.query();
            List<ApplicationType> appTypes = new ArrayList<>();
            if(modeCfgs != null) {
                for(ModeConfiguration modeCfg : modeCfgs) {
                    appTypes.add(modeCfg.getType());
                }
            }
            return appTypes;
        };
        return executeCallableInTransaction(mCalDataDb, "getApplicationTypes", callable);
    }

    /**
     * Counts the result links for every acquisition of the models' standards and compares that
     * with the count of those links marked processed. For example, 3 links with 3 processed give
     * true; no links at all give false.
     */
    private boolean isAllXCalResultsReprocessed(final List<NGXModel> models) throws Exception {
        List<Integer> modelIds = new ArrayList<>();
        for(NGXModel model : models) {
            modelIds.add(model.getId());
        }

        QueryBuilder<NGXStandard, Integer> stdQb = mStandardDao.queryBuilder();
        stdQb.selectColumns("id").where().in("model_id", modelIds);

        QueryBuilder<NGXStandardsToAcquisitions, Void> stdToAcqQb = mStdsToAcqsDao.queryBuilder();
        stdToAcqQb.selectColumns("acquisitionId").where().in("standardId", stdQb);

        QueryBuilder<AcquisitionsToResults, Void> acqToResultsQb = mAcquisitionsToResultsDao.queryBuilder();
        acqToResultsQb.where().in("acquisitionId", stdToAcqQb).and().eq("isProcessed", true);

        final long expectedResults = mAcquisitionsToResultsDao.queryBuilder().
                where().in("acquisitionId", stdToAcqQb).query().size();

        return expectedResults > 0 && expectedResults == acqToResultsQb.query().size();
    }

    /**
     * Links are grouped by standardId, one row per standard that has acquisitions, and joined to
     * the result links of those acquisitions. With checkAll, the number of result ids must equal
     * the number of the models' standards. Otherwise one result is enough. A null or empty model
     * list gives false.
     */
    private boolean isXCalShot(final List<NGXModel> models, final boolean checkAll) throws Exception {
        if(models == null || models.isEmpty()) {
            return false;
        }
        List<Integer> modelIds = new ArrayList<>();
        for(NGXModel model : models) {
            modelIds.add(model.getId());
        }

        QueryBuilder<NGXStandard, Integer> stdQb = mStandardDao.queryBuilder();
        stdQb.selectColumns("id").where().in("model_id", modelIds);

        QueryBuilder<NGXStandardsToAcquisitions, Void> stdToAcqQb = mStdsToAcqsDao.queryBuilder();
        stdToAcqQb.groupBy("standardId");
        stdToAcqQb.where().in("standardId", stdQb);
        QueryBuilder<AcquisitionsToResults, Void> acqToResultsQb = mAcquisitionsToResultsDao.queryBuilder();
        acqToResultsQb.join("acquisitionId", "acquisitionId", stdToAcqQb);
        acqToResultsQb.selectColumns("resultId");

        return checkAll ? (acqToResultsQb.query().size() == stdQb.query().size()) : acqToResultsQb.query().size() > 0;
    }

    public synchronized boolean isXCalShot(final List<NGXModel> models) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "isXCalShot", (Callable<Boolean>) () ->
                isXCalShot(models, false));
    }

    public synchronized boolean isAllXCalShot(final List<NGXModel> models) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "isAllXCalShot", (Callable<Boolean>) () -> isXCalShot(models, true));
    }

    public synchronized boolean isAllXCalShotAndResultReprocessed(final List<NGXModel> models) throws Exception {
        return executeCallableInTransaction(mCalDataDb, "isAllXCalShotAndResultReprocessed", (Callable<Boolean>) () ->
                isXCalShot(models, true) && isAllXCalResultsReprocessed(models));
    }

    /**
     * Deletes every acquisition linked to any of the given standards, including acquisitions also
     * linked to other standards.
     */
    private void deleteAcquisitions(final List<Integer> stdIds) throws Exception {
        QueryBuilder<NGXStandardsToAcquisitions, Void> stdsToAcqsQb = mStdsToAcqsDao.queryBuilder();
        stdsToAcqsQb.selectColumns("acquisitionId").where().in("standardId", stdIds);

        DeleteBuilder<NGXAcquisition, Integer> deleteQb = mAcquisitionDao.deleteBuilder();
        deleteQb.where().in("id", stdsToAcqsQb);
        deleteQb.delete();
    }

    /**
     * Follows standards to acquisitions to result links and deletes the calibration results those
     * links point to.
     */
    private void deleteXCalResults(final List<Integer> stdIds) throws Exception {
        QueryBuilder<NGXStandardsToAcquisitions, Void> stdsToAcqsQb = mStdsToAcqsDao.queryBuilder();
        stdsToAcqsQb.selectColumns("acquisitionId").where().in("standardId", stdIds);

        QueryBuilder<AcquisitionsToResults, Void> acqsToResultsQb = mAcquisitionsToResultsDao.queryBuilder();
        acqsToResultsQb.selectColumns("resultId").where().in("acquisitionId", stdsToAcqsQb);

        DeleteBuilder<AnalysisResult, Integer> deleteQb = mCalResultsDao.deleteBuilder();
        deleteQb.where().in("testId", acqsToResultsQb);
        deleteQb.delete();
    }

    @Override
    public synchronized IStandard getStandardByName(final String name, final ApplicationType appType) throws Exception {
        if(appType == null || name == null) {
            return null;
        }

        Callable<NGXStandard> callable = () -> {
            QueryBuilder<NGXStandard, Integer> queryBuilder = mStandardDao.queryBuilder();
            queryBuilder.where().eq("name", name).
                and().eq("type", appType.ordinal());
            return queryBuilder.queryForFirst();
        };
        return executeCallableInTransaction(mCalDataDb, "getStandardByName", callable);
    }

    /**
     * The type ordinals are computed before the callable. When a model name is given, the standard
     * must also belong to a model with that name and one of those types. Returns the first match
     * or null.
     */
    public synchronized IStandard getSharedStandard(final Collection<ApplicationType> applicationTypes,
                                             final String standardName,
                                             final String modelName) throws Exception {
        if(StringUtils.isEmptyString(standardName) || applicationTypes == null || applicationTypes.isEmpty()) {
            return null;
        }

        Collection<Integer> applicationTypeOrdinals = applicationTypes.stream().
                flatMap(e -> Stream.of(e.ordinal())).
                collect(Collectors.toList());
        Callable<NGXStandard> callable = () -> {
            QueryBuilder<NGXStandard, Integer> standardQb = mStandardDao.queryBuilder();
            Where<NGXStandard, Integer> standardWhere = standardQb.where().eq("name", standardName).
                    and().in("type", applicationTypeOrdinals);
            if(!StringUtils.isEmptyString(modelName)) {
                QueryBuilder<NGXModel, Integer> modelQb = mModelDao.queryBuilder();
                modelQb.selectColumns("id").where().
                    eq("name", modelName).and().in("type", applicationTypeOrdinals);
                standardWhere = standardWhere.and().in("model_id", modelQb);
            }
            standardQb.setWhere(standardWhere);
            return standardQb.queryForFirst();
        };
        return executeCallableInTransaction(mCalDataDb, "getStandardByName", callable);
    }

    /**
     * Same filter as getSharedStandard, but only reports whether any match exists; a null name or
     * no types gives false.
     */
    public synchronized boolean isStandardNameInUse(final String name,
                                                    final Collection<Integer> applicationTypeOrdinals,
                                                    final String modelName) throws Exception {
        if(applicationTypeOrdinals == null || applicationTypeOrdinals.isEmpty() || name == null) {
            return false;
        }

        Callable<Boolean> callable = () -> {
            QueryBuilder<NGXStandard, Integer> queryBuilder = mStandardDao.queryBuilder();
            Where<NGXStandard, Integer> where = queryBuilder.where();
            where.eq("name", name).
                    and().in("type", applicationTypeOrdinals);
            if(!StringUtils.isEmptyString(modelName)) {
                QueryBuilder<NGXModel, Integer> modelQb = mModelDao.queryBuilder();
                modelQb.selectColumns("id").where().in("type", applicationTypeOrdinals).
                        and().eq("name", modelName);
                where.and().in("model_id", modelQb);
            }
            queryBuilder.setWhere(where);
            return queryBuilder.queryForFirst() != null;
        };
        return executeCallableInTransaction(mCalDataDb, "getStandardByName", callable);
    }

    /**
     * Returns version 1 setups. With calibratedOnly, it excludes every setup that has a param
     * whose standard is linked to no acquisition. For example, a setup whose params use standards
     * 5 and 7, where only 5 has acquisitions, is left out.
     */
    public List<InverseMatrixSetup> getV1Setups(final boolean calibratedOnly) throws Exception {
        Callable<List<InverseMatrixSetup>> callable = () -> {
                QueryBuilder<InverseMatrixSetup, Integer> setupQb = mInverseMatrixSetupDao.queryBuilder();
                Where<InverseMatrixSetup, Integer> where = setupQb.where();
                where.eq("isV2", false);
                if(calibratedOnly) {
                    QueryBuilder<InverseMatrixParams, Integer> paramsQb = mInverseMatrixParamsDao.queryBuilder();
                    paramsQb.selectColumns("inverseMatrixSetup_id").where().
                        notIn("standard_id", mStdsToAcqsDao.queryBuilder().selectColumns("standardId"));
                    where.and().notIn("id", paramsQb);
                }
                setupQb.setWhere(where);
                return setupQb.query();
        };
        return executeCallableInTransaction(mCalDataDb, "getV1Setups", callable);
    }

    /**
     * Row counts for each calibration table, run through executeCallable without a transaction
     * label; only the acquisition and link counts are public.
     */
    synchronized long getModelCount() throws Exception {
        return executeCallable(() -> mModelDao.countOf());
    }

    synchronized long getDerivativeCalModelCount() throws Exception {
        return executeCallable(() -> mDerivativeCalModelDao.countOf());
    }

    synchronized long getElementBeamPrioritiesCount() throws Exception {
        return executeCallable(() -> mElementBeamPriorityDao.countOf());
    }

    synchronized long getDerivativeCalModelMetadataCount() throws Exception {
        return executeCallable(() -> mDerivativeCalModelMetadataDao.countOf());
    }

    synchronized long getBeamSettingsCount() throws Exception {
        return executeCallable(() -> mBeamSettingsDao.countOf());
    }

    synchronized long getStandardCount() throws Exception {
        return executeCallable(() -> mStandardDao.countOf());
    }

    synchronized long getAssayCount() throws Exception {
        return executeCallable(() -> mAssayDao.countOf());
    }

    synchronized long getSpectraCount() throws Exception {
        return executeCallable(() -> mSpectrumDao.countOf());
    }

    /**
     * Public count of all acquisition rows.
     */
    public synchronized long getAcquisitionCount() throws Exception {
        return executeCallable(() -> mAcquisitionDao.countOf());
    }

    synchronized long getSpectrumMetadataCount() throws Exception {
        return executeCallable(() -> mSpectrumMetadataDao.countOf());
    }

    /**
     * Public count of all standard-to-acquisition link rows.
     */
    public synchronized long getStdToAcqLinkCount() throws Exception {
        return executeCallable(() -> mStdsToAcqsDao.countOf());
    }

    synchronized long getEmpiricalCurvesCount() throws Exception {
        return executeCallable(() -> mEmpiricalCurveDao.countOf());
    }

    synchronized long getEmpiricalCurveRegionsCount() throws Exception {
        return executeCallable(() -> mEmpiricalCurveRegionDao.countOf());
    }

    synchronized long getModeCfgCount() throws Exception {
        return executeCallable(() -> mModeCfgDao.countOf());
    }

    synchronized long getSettingsCount() throws Exception {
        return executeCallable(() -> mSettingsDao.countOf());
    }

    synchronized long getAcquisitionToResultsCount() throws Exception {
        return executeCallable(() -> mAcquisitionsToResultsDao.countOf());
    }

    synchronized long getPvcFactorsCount() throws Exception {
        return executeCallable(() -> mPvcFactorsDao.countOf());
    }

    synchronized long getCalibrationResultCount() throws Exception {
        return executeCallable(() -> mCalResultsDao.countOf());
    }

    /**
     * Counts the chemistry rows of calibration results, which insertChemistry writes per result.
     */
    synchronized long getCalibrationResultChemistryCount() throws Exception {
        return executeCallable(() -> mCalChemistryDao.countOf());
    }
}
