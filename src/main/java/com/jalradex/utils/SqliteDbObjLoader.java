/*
 * Gives the rest of the application a blocking front end over one NGXStorage, which reads and
 * writes models, mode configurations, standards, acquisitions, results, settings and test info
 * fields in a user database and a calibration database. Most public methods wrap one storage call
 * in a task, submit it to a single static worker thread and wait for it through executeFuture.
 * Storage work therefore runs one task at a time, and a failure comes back as a logged null or
 * fallback value instead of an exception. openDb, closeDb and init swap the static storage and
 * singleton, and they announce each state through one listener that initializes or releases
 * ModeConfigManager. Mode configurations are cached per instance by type and name, and the write,
 * delete and rename paths keep that cache in step with storage; a method that waits on the worker
 * must not be called from a task already running there, since the one thread would wait on itself.
 */
package com.jalradex.utils;

import com.j256.ormlite.jdbc.JdbcSingleConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.jalradex.ApplicationType;
import com.jalradex.AttachmentConstants;
import com.jalradex.BaseFrame;
import com.jalradex.MainFrame;
import com.jalradex.ngdata.AcquisitionsToResults;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.NGXStandardsToAcquisitions;
import com.jalradex.ngdata.NGXStorage;
import com.jalradex.ngdata.PVCFactor;
import com.jalradex.ngdata.Settings;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.UserSetting;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IAttachmentIterator;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IResultProvider;
import com.jalradex.ngdata.model.IResultsDescriptorIterator;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITestInfoField;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

public class SqliteDbObjLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteDbObjLoader.class);
    /**
     * One thread runs the submitted storage tasks in submission order, so tasks from different
     * callers never overlap. It is static, so it outlives closeDb and serves each new instance.
     */
    private static final ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Cache of mode configurations keyed by getHashKey. It is a plain HashMap, and apart from
     * closeDb it is read and written only inside tasks on
     * sExecutorService. It belongs to one instance, so closeDb dropping the instance also drops
     * the cache.
     */
    private final Map<String, ModeConfiguration> mModeConfigMap = new HashMap<>();
    /**
     * Singleton, which closeDb sets to null. After openDb there is no instance until getInstance
     * or init creates a fresh one with an empty cache.
     */
    private static SqliteDbObjLoader sInstance;
    /**
     * Storage that every task reads through getNGXStorage. It is null before init or a successful
     * openDb and after closeDb; a task run then fails inside the worker, and its caller gets null
     * or the fallback.
     */
    private static NGXStorage sNgxStorage;

    /**
     * Single handler for storage state changes, called by init, openDb and closeDb and also handed
     * to NGXStorage.getInstance. States without a case, such as PendingOpen, are only logged.
     */
    private static final IResultProvider.OnDbStateChangedListener sDbStateChangeListener = (status, arg) -> {
        LOGGER.info("onDbStateChanged - {}", status);
        switch (status) {
            case Opened:
                // ModeConfigManager is initialized on the worker while the caller waits, so it is
                // ready, or its failure logged, before the Opened notice returns. It reads
                // sNgxStorage, so init and openDb assign it before sending Opened.
                final Future<Void> future = sExecutorService.submit(() -> {
                    ModeConfigManager.getInstance().init(getNGXStorage(), HardwareConfigUtils.isMultiBeamSupported(), HardwareConfigUtils.getAnalyzerType());
                    return null;
                });
                executeFuture(future, "Unable to initialize ModeConfigManager");
                break;
            case SchemaUpdateFailed:
                // Only raises a flag on MainFrame; this handler changes no storage or cache state.
                MainFrame.mDbUpgradeFailed = true;
                break;
            case Closed:
                // Runs on the thread that sent Closed, not on the worker.
                ModeConfigManager.getInstance().release();
                break;
        }
    };

    /**
     * Creates the singleton lazily under the class lock; after closeDb this yields a new instance
     * whose mode configuration cache starts empty.
     */
    public static synchronized SqliteDbObjLoader getInstance() {
        if (sInstance == null) {
            sInstance = new SqliteDbObjLoader();
        }
        return sInstance;
    }

    private SqliteDbObjLoader() {
    }

    /**
     * Sets up the loader around storage obtained elsewhere instead of through openDb. It keeps any
     * existing instance and its cache, replaces the storage and then sends Opened, which needs the
     * new storage already assigned.
     */
    static synchronized void init(final NGXStorage storage) {
        if (sInstance == null) {
            sInstance = new SqliteDbObjLoader();
        }
        sNgxStorage = storage;
        sDbStateChangeListener.onDbStateChanged(IResultProvider.DbState.Opened, 0);
    }

    /**
     * Reopens both databases. Anything open is closed first, PendingOpen is announced, and
     * NGXStorage is built from two lazy connection factories for the user and calibration paths.
     * Success sends Opened; any exception is logged and sends SchemaUpdateFailed, leaving
     * sNgxStorage null so later calls return null or their fallbacks.
     */
    public static synchronized void openDb() {
        // Also drops the singleton, so getInstance afterwards returns a new instance with an empty
        // cache.
        closeDb();

        sDbStateChangeListener.onDbStateChanged(IResultProvider.DbState.PendingOpen, 0);
        try {
            sNgxStorage = NGXStorage.getInstance(
                    getConnectionSourceCallable(MainFrame.getFullPathToUserDatabase()),
                    getConnectionSourceCallable(MainFrame.getFullPathToCalDatabase()),
                    sDbStateChangeListener, BaseFrame.mInstrumentID, null, true);
            sDbStateChangeListener.onDbStateChanged(IResultProvider.DbState.Opened, 0);
        } catch (Exception ex) {
            LOGGER.error("error obtaining database", ex);
            sDbStateChangeListener.onDbStateChanged(IResultProvider.DbState.SchemaUpdateFailed, 0);
        }
    }

    public static synchronized void closeDb() {

        // A null instance and null storage mean there is nothing open, so Closed is sent at most
        // once for each loader instance or opened storage.
        if (sInstance != null || sNgxStorage != null) {
            NGXStorage.releaseInstance();
            sNgxStorage = null;
            if (sInstance != null) {
                // The cache is cleared on this thread, not on the worker, and before the instance
                // is dropped, so a caller still holding the old instance also sees it empty.
                sInstance.mModeConfigMap.clear();
            }
            sInstance = null;
            // Sent after the storage is released, so ModeConfigManager.release runs with no
            // storage open.
            sDbStateChangeListener.onDbStateChanged(IResultProvider.DbState.Closed, 0);
        }
    }

    /**
     * Returns a factory rather than a connection, so no database is opened until the callable is
     * invoked. dbDir is the full path of the database file, used as given.
     */
    private static Callable<ConnectionSource> getConnectionSourceCallable(final String dbDir) {
        Callable<ConnectionSource> connectionSourceCallable = () -> {
            // A path such as db/user.db gives the URL jdbc:sqlite:db/user.db.
            final String databaseUrl = "jdbc:sqlite:" + dbDir;
            SQLiteConfig config = new SQLiteConfig();
            // SQLite leaves foreign key checks off on each new connection unless asked, so the
            // setting is passed in with the connection properties.
            config.enforceForeignKeys(true);
            Connection connection = DriverManager.getConnection(databaseUrl, config.toProperties());
            // The source hands out this one JDBC connection instead of opening new ones.
            JdbcSingleConnectionSource connectionSource = new JdbcSingleConnectionSource(databaseUrl, connection);
            connectionSource.initialize();
            return connectionSource;
        };
        return connectionSourceCallable;
    }

    /**
     * Read when a task runs, not when it is submitted, so each task uses whatever storage is
     * current at that moment.
     */
    private static NGXStorage getNGXStorage() {
        return sNgxStorage;
    }

    // Waits for the task; on failure logs the message and returns null.
    private static <T> T executeFuture(final Future<T> future, final String message) {
        try {
            // Blocks the caller until the worker has run the task. A task's exception arrives
            // wrapped in ExecutionException and, like an interrupt while waiting, ends in the
            // catch.
            return future.get();
        } catch (Exception ex) {
            // With the throwable as the last argument, SLF4J logs its stack trace after the
            // message.
            LOGGER.error("{}", message, ex);
            return null;
        }
    }

    // Waits for the task; on failure or a null result returns the given fallback.
    private static <T> T executeFuture(final Future<T> future, final String message, final T fallback) {
        // A task that returns null is handled like a failure, so callers returning int, long or
        // boolean never unbox null. For example, getLastResultId gets -1 both when storage throws
        // and when it returns null.
        final T result = executeFuture(future, message);
        return result != null ? result : fallback;
    }

    /**
     * Saves the model, then refreshes the cache entry for its mode configuration; the caller waits
     * for both. A model with id zero or less is first matched to an existing row by type and name.
     * A result of -1 means no match and leaves the id unchanged; otherwise that id is set on the
     * model before the save.
     */
    public void writeModel(final NGXModel model) {
        if (model == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            NGXStorage storage = getNGXStorage();
            if (model.getId() <= 0) {
                final int id = storage.getModelId(model.getType(), model.getName());
                if (id != -1) {
                    model.setId(id);
                }
            }
            storage.saveModel(model);
            final ModeConfiguration modeConfiguration = model.getModeConfiguration();
            // The configuration is re-read from storage rather than taken from the model, so the
            // cache holds what was stored. A null read stores a null entry, which
            // getModeConfiguration treats as a miss. A model with no mode configuration throws
            // here, and the failure is only logged.
            mModeConfigMap.put(getHashKey(modeConfiguration.getType(), modeConfiguration.getName()), storage.getModeConfiguration(modeConfiguration.getType(), modeConfiguration.getName()));

            return null;
        });
        executeFuture(future, "Unable to write model");
    }

    /**
     * Reloads a saved model from storage and re-caches its mode configuration, as writeModel does.
     * A model with id zero or less is skipped without any storage call.
     */
    public void refreshModel(final NGXModel model) {
        if (model == null) {
            return;
        }

        if (model.getId() > 0) {
            final Future<Void> future = sExecutorService.submit(() -> {
                final NGXStorage storage = getNGXStorage();
                storage.refreshModel(model);
                final ModeConfiguration modeConfiguration = model.getModeConfiguration();
                mModeConfigMap.put(getHashKey(modeConfiguration.getType(), modeConfiguration.getName()), storage.getModeConfiguration(modeConfiguration.getType(), modeConfiguration.getName()));

                return null;
            });
            executeFuture(future, "Unable to write model");
        }
    }


    /**
     * Deletes the model together with the listed standard ids, then re-reads its mode
     * configuration so the cache reflects the deletion. The model's configuration must still be
     * set when the task runs.
     */
    public void deleteModel(final NGXModel model, final List<Integer> stdsToDelete) {
        if (model == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            storage.deleteModel(model, stdsToDelete);
            final ModeConfiguration modeConfiguration = model.getModeConfiguration();
            mModeConfigMap.put(getHashKey(modeConfiguration.getType(), modeConfiguration.getName()), storage.getModeConfiguration(modeConfiguration.getType(), modeConfiguration.getName()));

            return null;
        });
        executeFuture(future, "Unable to delete model");
    }

    /**
     * Only models with id above zero are refreshed; others return without touching storage.
     */
    public void refreshDerivativeCalModel(final DerivativeCalModel dcm) {
        if (dcm == null) {
            return;
        }

        if (dcm.getId() > 0) {
            final Future<Void> future = sExecutorService.submit(() -> {
                final NGXStorage storage = getNGXStorage();
                storage.refreshDerivativeCalModel(dcm);
                return null;
            });
            executeFuture(future, "Unable to write model");
        }
    }

    /**
     * Returns null for a null name, on failure, or when storage returns null.
     */
    public DerivativeCalModel readDerivativeCalModel(String modelName) {
        if (modelName == null) {
            return null;
        }
        final Future<DerivativeCalModel> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            return storage.getDerivativeCalModel(modelName);
        });
        return executeFuture(future, "Unable to read derivative cal model");
    }


    public List<String> getModelNamesForAcquisition(int acqId, boolean checkForDeriv) {
        final Future<List<String>> future = sExecutorService.submit(() -> getNGXStorage().getModelNamesForAcquisition(acqId, checkForDeriv));
        return executeFuture(future, "Unable to get model names for acquisition");
    }

    /**
     * A null type is still passed to storage, but type.name() then throws on the calling thread
     * when the failure message is built, after the task has already run.
     */
    public List<DerivativeCalModel> getDerivativeCalModels(final ApplicationType type) {

        final Future<List<DerivativeCalModel>> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            return storage.getDerivativeCalModels(type);
        });
        return executeFuture(future, "Unable to read derivative cal models by application type: " + type.name());
    }

    /**
     * Same id lookup as writeModel, but by name only. Derivative cal models have no cache here, so
     * nothing else is updated.
     */
    public void writeDerivativeCalModel(final DerivativeCalModel model) {
        if (model == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            if (model.getId() <= 0) {
                final int id = storage.getDerivativeCalModelId(model.getName());
                if (id != -1) {
                    model.setId(id);
                }
            }
            storage.saveDerivativeCalModel(model);
            return null;
        });
        executeFuture(future, "Unable to write derivative cal model");
    }

    /**
     * Deletes by the model's id alone; no other field of the object is used.
     */
    public void deleteDerivativeCalModel(final DerivativeCalModel model) {
        if (model == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().deleteDerivativeCalModel(model.getId());
            return null;
        });
        executeFuture(future, "Unable to delete derivative cal model");
    }

    /**
     * Drops the cache entry under the old name in its own task and waits, then saves the
     * configuration, which can cache it under its new name. The two steps are separate tasks, so
     * another caller's task can run between them.
     */
    public void renameModeConfiguration(final ModeConfiguration modeConfiguration, final String oldName) {
        if (modeConfiguration == null || oldName == null) {
            return;
        }
        String key = getHashKey(modeConfiguration.getType(), oldName);
        executeFuture(sExecutorService.submit(() -> mModeConfigMap.remove(key)), "Unable to rename mode configuration");
        writeModeConfiguration(modeConfiguration);
    }

    /**
     * Saves a mode configuration and keeps the cache in step with it. A configuration with id zero
     * or less is looked up by type and name; if a row exists, its id is set and the write counts
     * as an update.
     */
    public void writeModeConfiguration(final ModeConfiguration modeConfiguration) {
        if (modeConfiguration == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            // A new object that matches an existing row by name counts as an update, so the cache
            // is refreshed for it.
            boolean creating = modeConfiguration.getId() <= 0;

            if (creating) {
                final int id = storage.getModeConfigurationId(modeConfiguration.getType(), modeConfiguration.getName());
                if (id != -1) {
                    modeConfiguration.setId(id);
                    creating = false;
                }
            }
            storage.saveModeConfiguration(modeConfiguration);
            // Nothing is cached for a new configuration; getModeConfiguration loads it on its
            // first lookup.
            if (!creating) {
                // For types other than Alloy that report no common beams, only this entry is
                // replaced, with the saved object itself. For Alloy, or when common beams are
                // reported, every entry is dropped, so each configuration is read again from
                // storage on its next lookup.
                if (modeConfiguration.getType() != ApplicationType.Alloy && !TemplateImportUtils.hasCommonBeams(modeConfiguration.getType())) {
                    mModeConfigMap.put(getHashKey(modeConfiguration.getType(), modeConfiguration.getName()), modeConfiguration);
                } else {
                    mModeConfigMap.clear();
                }
            }

            return null;
        });
        executeFuture(future, "Unable to write mode configuration");
    }

    /**
     * Only a null type is rejected here; a null name is passed on to storage.
     */
    public NGXModel getModel(final ApplicationType applicationType, final String name) {
        if (applicationType == null) {
            return null;
        }

        final Future<NGXModel> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            return storage.getModel(applicationType, name);
        });
        return executeFuture(future, "Unable to get model for type: " + applicationType.toString());
    }

    /**
     * Returns null on failure or when storage returns null.
     */
    public NGXModel getModel(final int modelId) {

        final Future<NGXModel> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            return storage.getModel(modelId);
        });
        return executeFuture(future, "Unable to get model for id: " + modelId);
    }

    public List<NGXModel> getModelsForMode(final ApplicationType applicationType) {
        if (applicationType == null) {
            return null;
        }

        final Future<List<NGXModel>> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            return storage.getModelForMode(applicationType);
        });
        return executeFuture(future, "Unable to get model for type: " + applicationType.toString());
    }

    public List<String> getModeConfigNamesForType(final ApplicationType applicationType) {
        return getModeConfigNamesForType(applicationType, false);
    }

    /**
     * ensureValidModel is passed straight to storage; the one-argument overload passes false.
     */
    public List<String> getModeConfigNamesForType(final ApplicationType applicationType, boolean ensureValidModel) {
        if (applicationType == null) {
            return null;
        }

        final Future<List<String>> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            return storage.getModeConfigurationNames(applicationType, ensureValidModel);
        });
        return executeFuture(future, "Unable to get mode configs for type: " + applicationType.toString());
    }

    public List<DerivativeCalModel> getDerivativeCalModelsForModeCfg(final IModeConfiguration modeConfiguration) {
        if (modeConfiguration == null) {
            return null;
        }

        final Future<List<DerivativeCalModel>> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            return storage.getDerivativeCalModelsForModeCfg(modeConfiguration);
        });
        return executeFuture(future, "Unable to get Deriv Cal Models For Mode Cfg: " + modeConfiguration.getName());
    }

    /**
     * Returns the cached configuration if there is one; otherwise it loads the configuration from
     * storage and caches it unless it is null, so a missing configuration is looked up again each
     * time. Callers share the cached object, so a change one caller makes to it is seen by later
     * lookups until the entry is replaced or the cache is cleared.
     */
    public ModeConfiguration getModeConfiguration(final ApplicationType applicationType, final String configName) {
        if (applicationType == null || configName == null) {
            return null;
        }

        final Future<ModeConfiguration> future = sExecutorService.submit(() -> {

            final String key = getHashKey(applicationType, configName);

            ModeConfiguration modeConfiguration = mModeConfigMap.get(key);

            if (modeConfiguration == null) {
                final NGXStorage storage = getNGXStorage();
                modeConfiguration = storage.getModeConfiguration(applicationType, configName);
                if (modeConfiguration != null) {
                    mModeConfigMap.put(key, modeConfiguration);
                }
            }

            return modeConfiguration;
        });
        return executeFuture(future, "Unable to get mode configs for: " + configName);
    }

    /**
     * Storage is queried on every call, so configurations added since the last call appear. The
     * list is built fresh for each call, so the caller may change it without touching the cache.
     */
    public List<ModeConfiguration> getModeConfigurationForType(final ApplicationType applicationType) {
        if (applicationType == null) {
            return null;
        }

        final Future<List<ModeConfiguration>> future = sExecutorService.submit(() -> {
            List<ModeConfiguration> ret = new ArrayList<>();
            // Every stored configuration of this type is returned in storage order: one already
            // cached as cached, any other cached under its own type and name.
            for (ModeConfiguration modeConfig : getNGXStorage().getModeConfigurations(applicationType)) {
                // computeIfAbsent also replaces an entry whose value is null, such as one written
                // after a delete.
                ret.add(mModeConfigMap.computeIfAbsent(getHashKey(modeConfig.getType(), modeConfig.getName()), key -> modeConfig));
            }
            return ret;
        });
        return executeFuture(future, "Unable to get mode configs for: " + applicationType);
    }

    /**
     * The key is the type's toString, a colon and the name; a type whose toString is Alloy and the
     * name Base give Alloy:Base. A null name becomes the text null, and a null type throws.
     */
    private static String getHashKey(final ApplicationType applicationType, final String name) {
        return applicationType.toString() + ":" + name;
    }

    /**
     * Falls back to false on failure or on a null answer.
     */
    public boolean isSharedStandard(int stdId) {
        final Future<Boolean> future = sExecutorService.submit(() -> getNGXStorage().isSharedStandard(stdId));
        return executeFuture(future, "Unable to determine if standard is shared: " + stdId, false);
    }

    /**
     * Removes the cache entry before the delete, so even a failed delete leaves no cached copy and
     * the next lookup reads storage.
     */
    public void deleteModeConfiguration(
            final ModeConfiguration modeCfgToDelete,
            final List<Integer> stdsToDelete) {
        if (modeCfgToDelete == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            final String key = getHashKey(modeCfgToDelete.getType(), modeCfgToDelete.getName());
            mModeConfigMap.remove(key);
            final NGXStorage storage = getNGXStorage();
            storage.deleteModeConfiguration(modeCfgToDelete, stdsToDelete);
            return null;
        });
        executeFuture(future, "Unable to delete mode cfg: " + modeCfgToDelete.getName());
    }

    /**
     * isCalShot selects calibration or user result storage. The result is passed on unchecked,
     * even when null.
     */
    public void saveResult(final AnalysisResult result, final boolean isCalShot) {
        final Future<Void> future = sExecutorService.submit(() -> {
            if (isCalShot) {
                getNGXStorage().saveCalibrationResult(result);
            } else {
                getNGXStorage().saveResult(result);
            }
            return null;
        });
        executeFuture(future, "Unable to save result");
    }

    /**
     * Delegates by the result's test id.
     */
    public void deleteResult(final AnalysisResult result, final boolean isCalShot) {
        if (result == null) {
            return;
        }
        deleteResult(result.getTestId(), isCalShot);
    }

    /**
     * Ids of zero or less are treated as unsaved and ignored.
     */
    public void deleteResult(final int resId, final boolean isCalShot) {
        if (resId <= 0) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            if (isCalShot) {
                getNGXStorage().deleteCalibrationResult(resId);
            } else {
                getNGXStorage().deleteResult(resId);
            }
            return null;
        });
        executeFuture(future, "Unable to delete result");
    }

    /**
     * Unlike the other queries, this runs on the calling thread and reads the storage directly,
     * not through the worker. Any exception is printed and false is returned, which is also the
     * answer for null models.
     */
    public boolean isXCalShot(List<NGXModel> models) {
        boolean isXCalShot = false;
        if (models != null) {
            try {
                NGXStorage storage = getNGXStorage();
                isXCalShot = storage.isXCalShot(models);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isXCalShot;
    }

    /**
     * Same calling-thread pattern as isXCalShot: false for null models or on failure.
     */
    public boolean isAllXCalShot(final List<NGXModel> models) {
        boolean isAllXCalShot = false;
        if(models != null) {
            try{
                final NGXStorage storage = getNGXStorage();
                isAllXCalShot = storage.isAllXCalShot(models);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return isAllXCalShot;
    }

    /**
     * Same calling-thread pattern as isXCalShot: false for null models or on failure.
     */
    public boolean isAllXCalShotAndResultReprocessed(final List<NGXModel> models) {
        boolean isAllXCalShotAndResultReprocessed = false;
        if(models != null) {
            try{
                final NGXStorage storage = getNGXStorage();
                isAllXCalShotAndResultReprocessed = storage.isAllXCalShotAndResultReprocessed(models);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return isAllXCalShotAndResultReprocessed;
    }

    /**
     * Yields -1 when the lookup fails or returns null.
     */
    public int getLastResultId() {
        final Future<Integer> future = sExecutorService.submit(() -> getNGXStorage().getLastResultId());
        return executeFuture(future, "Unable to get last result id", -1);
    }

    /**
     * Returns null on failure, so callers must check before iterating.
     */
    public List<Spectrum> getSpectra(int acquisitionId) {
        final Future<List<Spectrum>> future = sExecutorService.submit(() -> getNGXStorage().getSpectra(acquisitionId));
        return executeFuture(future, "unable to get spectra for id");
    }

    /**
     * The iterator is built on the worker but returned to the caller, so any later use of it
     * happens outside the worker thread. start and end are passed straight to storage as the
     * range.
     */
    public IAttachmentIterator getSpectraAttachmentsIterator(final ApplicationType appType, final long start, final long end) {
        final Future<IAttachmentIterator> future = sExecutorService.submit(() -> getNGXStorage().getAttachmentsIterator(appType, start, end, AttachmentConstants.AttachmentType.Spectra, true));
        return executeFuture(future, "Unable to load results by appType and date:");
    }

    /**
     * Same range query shape as the spectra iterator, but it returns result descriptors instead of
     * attachments.
     */
    public IResultsDescriptorIterator getResultsDescriptorIterator(final ApplicationType appType, final long start, final long end) {
        final Future<IResultsDescriptorIterator> future = sExecutorService.submit(() -> getNGXStorage().getResultsDescriptorIterator(appType, start, end, false));
        return executeFuture(future, "Unable to load results by appType and date:");
    }

    /**
     * Selects results by a test info value instead of a range.
     */
    public IResultsDescriptorIterator getResultsDescriptorIterator(final ApplicationType appType, final String testInfoValue) {
        final Future<IResultsDescriptorIterator> future = sExecutorService.submit(() -> getNGXStorage().getResultsDescriptorIterator(appType, testInfoValue));
        return executeFuture(future, "Unable to load results by appType and TestInfo:");
    }

    public NGXAcquisition getAcquisition(final int acquisitionId) {
        final Future<NGXAcquisition> future = sExecutorService.submit(() -> getNGXStorage().getAcquisition(acquisitionId));
        return executeFuture(future, "Unable to get acquisition: " + acquisitionId);
    }

    /**
     * Counts the ids in the calibration's acquisition set. It returns 0 on failure, including when
     * storage returns a null set.
     */
    public  int getAcquisitionsCountForCalibration(final ApplicationType apType, final String modelName) {
        final Future<Integer> future = sExecutorService.submit(() ->
                getNGXStorage().getAcquisitionIdsForCalibration(apType, modelName).size());
        return executeFuture(future, "Unable to get acquisitions count for Calibration - "+modelName, 0);
    }

    public void deleteAcquisition(final int acquisitionId) {
        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().deleteAcquisition(acquisitionId);
            return null;
        });
        executeFuture(future, "Unable to delete acquisition: " + acquisitionId);
    }

    public void updateAcquisition(NGXAcquisition acquisition) {
        if (acquisition == null) {
            return;
        }
        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().updateAcquisition(acquisition);
            return null;
        });
        executeFuture(future, "Unable to update acquisition: " + acquisition.getId());
    }

    /**
     * Both arguments are required; the acquisition is saved against the standard in one storage
     * call.
     */
    public void saveAcquisition(NGXAcquisition acquisition, NGXStandard standard) {
        if (acquisition == null || standard == null) {
            return;
        }
        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().saveAcquisition(acquisition, standard);
            return null;
        });
        executeFuture(future, "Unable to save acquisition for standard: " + standard.getName());
    }

    public List<NGXStandard> getStandardsForAcquisition(int acqId) {
        final Future<List<NGXStandard>> future = sExecutorService.submit(() -> getNGXStorage().getStandardsForAcquisition(acqId));
        return executeFuture(future, "Unable to get standards for acquisition: " + acqId);
    }

    public List<NGXAcquisition> getAcquisitionsForStandard(int stdId) {
        final Future<List<NGXAcquisition>> future = sExecutorService.submit(() -> getNGXStorage().getAcquisitionsForStandard(stdId));
        return executeFuture(future, "Unable to get acquisitions for standard: " + stdId);
    }

    public void unshareAcquisitionFromStandard(final NGXAcquisition acquisition, final NGXStandard standard) {
        if (acquisition == null || standard == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().unshareAcquisitionFromStandard(acquisition, standard);
            return null;
        });
        executeFuture(future, "Unable to un-share an acquisition with a standard");
    }

    public void shareAcquisitionWithStandard(final NGXAcquisition acquisition, final NGXStandard standard) {
        if (acquisition == null || standard == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().shareAcquisitionWithStandard(acquisition, standard);
            return null;
        });
        executeFuture(future, "Unable to share an acquisition with a standard");
    }

    public IStandard getStandardByName(final String name, ApplicationType type) {

        final Future<IStandard> future = sExecutorService.submit(() -> getNGXStorage().getStandardByName(name, type));
        return executeFuture(future, "Unable to get standard by name");

    }

    /**
     * Returns null on failure; null arguments are passed to storage unchecked.
     */
    public IStandard getSharedStandard(Collection<ApplicationType> sharedtypes, String standardName, String modelName) {
        final Future<IStandard> future = sExecutorService.submit(() -> {
            final NGXStorage storage = getNGXStorage();
            return storage.getSharedStandard(sharedtypes, standardName, modelName);
        });
        return executeFuture(future, "Unable to get standard by name");
    }

    /**
     * Falls back to false on failure or on a null answer.
     */
    public boolean isStandardNameInUse(final String name, final Collection<Integer> applicationTypeOrdinals, final String modelName) {
        final Future<Boolean> future = sExecutorService.submit(() -> getNGXStorage().isStandardNameInUse(name, applicationTypeOrdinals, modelName));
        return executeFuture(future, "Unable to determine if standard name is in use", false);
    }

    public void shareAcquisitionWithResult(final NGXAcquisition acquisition, final AnalysisResult result, final int beam) {
        if (acquisition == null || result == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().shareAcquisitionWithResult(acquisition, result, beam);
            return null;
        });
        executeFuture(future, "Unable to share acquisition with result");
    }

    public AcquisitionsToResults getAcqToResForAcq(final NGXAcquisition acquisition) {
        if (acquisition == null) {
            return null;
        }

        final Future<AcquisitionsToResults> future = sExecutorService.submit(() -> getNGXStorage().getAcqToResForAcq(acquisition.getId()));
        return executeFuture(future, "Unable to get AcqToRes object for acquisition " + acquisition.getId());
    }

    /**
     * Looks up the result id for the acquisition and beam, then loads it as a calibration result.
     * An id of zero or less means none and yields null without a second query. Both queries run in
     * one task, so no other task runs between them.
     */
    public AnalysisResult getResultForAcquisition(final NGXAcquisition acquisition, final int beam) {
        if (acquisition == null) {
            return null;
        }

        final Future<AnalysisResult> future = sExecutorService.submit(() -> {
            final int resultId = getNGXStorage().getResultIdForAcquisition(acquisition.getId(), beam);
            return resultId > 0 ? getNGXStorage().getCalibrationResult(resultId) : null;
        });
        return executeFuture(future, "Unable to get result for acquisition with beam: " + acquisition.getId());
    }

    /**
     * Same two-step lookup as the beam overload, but with no beam argument.
     */
    public AnalysisResult getResultForAcquisition(final NGXAcquisition acquisition) {
        if (acquisition == null) {
            return null;
        }

        final Future<AnalysisResult> future = sExecutorService.submit(() -> {
            final int resultId = getNGXStorage().getResultIdForAcquisition(acquisition.getId());
            return resultId > 0 ? getNGXStorage().getCalibrationResult(resultId) : null;
        });
        return executeFuture(future, "Unable to get result for acquisition: " + acquisition.getId());
    }

    /**
     * Returns -1 for a null acquisition, on failure, or when storage returns null.
     */
    public int getBeamForAcquisition(final NGXAcquisition acquisition) {
        if (acquisition == null) {
            return -1;
        }

        final Future<Integer> future = sExecutorService.submit(() -> getNGXStorage().getBeamForAcquisition(acquisition.getId()));
        return executeFuture(future, "Unable to get beam for acquisition: " + acquisition.getId(), -1);
    }

    public Set<Integer> getAcquisitionIdsForCalibration(final ApplicationType appType, final String calibrationModelName) {
        final Future<Set<Integer>> future = sExecutorService.submit(() -> getNGXStorage().getAcquisitionIdsForCalibration(appType, calibrationModelName));
        return executeFuture(future, String.format("Unable to get acquisition ids for a calibration: %s and an application type: %s", calibrationModelName, appType));
    }

    /**
     * Maps the result's test id to an acquisition id and loads that acquisition in the same task;
     * an id of zero or less yields null.
     */
    public NGXAcquisition getAcquisitionForResult(final IAnalysisResult result) {
        if (result == null) {
            return null;
        }

        final Future<NGXAcquisition> future = sExecutorService.submit(() -> {
                    final int acquisitionId = getNGXStorage().getAcquisitionIdForResult(result.getTestId());

                    return acquisitionId > 0 ? getNGXStorage().getAcquisition(acquisitionId) : null;
                }
        );
        return executeFuture(future, "Unable to get acquisition for result: " + result.getTestId());
    }

    public void setProcessedStateForResult(final AnalysisResult result, final boolean isProcessed) {
        if (result == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().setProcessedStateForResult(result.getTestId(), isProcessed);
            return null;
        });
        executeFuture(future, "Unable to set processed state for result");
    }

    /**
     * Returns false for a null result, on failure, or on a null answer.
     */
    public boolean getProcessedStateForResult(final AnalysisResult result) {
        if (result == null) {
            return false;
        }

        final Future<Boolean> future = sExecutorService.submit(() -> getNGXStorage().getProcessedStateForResult(result.getTestId()));
        return executeFuture(future, "Unable to get processed state for result", false);
    }

    public Settings getSettings() {
        final Future<Settings> future = sExecutorService.submit(() -> getNGXStorage().getSettings());
        return executeFuture(future, "Unable to get settings");
    }

    public void saveSettings(final Settings settings) {
        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().saveSettings(settings);
            return null;
        });
        executeFuture(future, "Unable to save settings");
    }

    public void updateUserSettings(final List<UserSetting> userSettings) {
        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().updateUserSettings(userSettings);
            return null;
        });
        executeFuture(future, "Unable to update user settings");
    }

    public void addUserSetting(final UserSetting userSetting) {
        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().addUserSetting(userSetting);
            return null;
        });
        executeFuture(future, "Unable to add user setting");
    }

    public List<UserSetting> getUserSettings() {
        final Future<List<UserSetting>> future = sExecutorService.submit(() -> getNGXStorage().getUserSettings());
        return executeFuture(future, "Unable to get user settings");
    }

    public UserSetting getUserSettingByKey(String key) {
        final Future<UserSetting> future = sExecutorService.submit(() -> getNGXStorage().getUserSettingByKey(key));
        return executeFuture(future, "Unable to get user setting by key");
    }

    /**
     * Null or empty lists are ignored without a storage call.
     */
    public void setPvcFactors(final List<PVCFactor> pvcFactors) {
        if (pvcFactors == null || pvcFactors.isEmpty()) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            NGXStorage storage = getNGXStorage();
            storage.setPvcFactors(pvcFactors);
            return null;
        });
        executeFuture(future, "Unable to save pvc factors");
    }

    public List<NGXStandardsToAcquisitions> getStandardsAndAcquisitions(final long start, final long end) {

        final Future<List<NGXStandardsToAcquisitions>> future = sExecutorService.submit(() -> getNGXStorage().getStandardsAndAcquisitions(start, end));
        return executeFuture(future, "Unable to get standards and acquisitions");

    }

    public List<AcquisitionsToResults> getAcqusitionsAndResults(final long start, final long end) {

        final Future<List<AcquisitionsToResults>> future = sExecutorService.submit(() -> getNGXStorage().getAcquisitionsAndResults(start, end));
        return executeFuture(future, "Unable to get acquisition and results");
    }

    public NGXStandard getStandardShortInfo(final int acqId) {
        final Future<NGXStandard> future = sExecutorService.submit(() -> getNGXStorage().getStandardShortInfoForAcquisition(acqId));
        return executeFuture(future, "Unable to get std Id and Name");
    }

    public AnalysisResult getUserResultById(int resId) {
        final Future<AnalysisResult> future = sExecutorService.submit(() -> getNGXStorage().getResult(resId));
        return executeFuture(future, "Unable to get user result");
    }

    public List<NGXAcquisition> getAcquisitionsWithoutStandard(final long start, final long end, final boolean ascending) {
        final Future<List<NGXAcquisition>> future = sExecutorService.submit(() -> getNGXStorage().getAcquisitionsWithoutStandard(start, end, ascending));
        return executeFuture(future, "Unable to get acquisition without standards");
    }

    public List<ApplicationType> getActiveApplicationTypes() {
        final Future<List<ApplicationType>> future = sExecutorService.submit(() -> getNGXStorage().getApplicationTypes());
        return executeFuture(future, "Unable to get application types");
    }

    public IAnalysisResult getLastResult() {
        // Passes null as the type to the one-argument overload.
        return getLastResult(null);
    }

    public IAnalysisResult getLastResult(final ApplicationType appType) {
        final Future<IAnalysisResult> future = sExecutorService.submit(() -> getNGXStorage().getLastResult(appType));
        return executeFuture(future, "Unable to get last result id");
    }

    public String getSelectedFormulaGroup(final ApplicationType appType) {
        final Future<String> future = sExecutorService.submit(() -> getNGXStorage().getSelectedFormulaGroup(appType));
        return executeFuture(future, "Unable to get selected formula group");
    }

    public List<? extends IFormula> getSelectedFormulas(final ApplicationType appType, final String groupName, final String modelName) {
        final Future<List<? extends IFormula>> future = sExecutorService.submit(() -> getNGXStorage().getSelectedFormulas(appType, groupName, modelName));
        return executeFuture(future, "Unable to get selected formulas");
    }

    public List<? extends IFormula> getFormulasPerMode(final ApplicationType appType, final boolean selected) {
        final Future<List<? extends IFormula>> future = sExecutorService.submit(() -> getNGXStorage().getFormulasPerMode(appType, selected));
        return executeFuture(future, "Unable to get formulas per model");
    }


    public List<? extends IFormula> getFormulasPerModeAndModel(final ApplicationType appType, final String modelName, final boolean selected) {
        final Future<List<? extends IFormula>> future = sExecutorService.submit(() -> getNGXStorage().getFormulasPerModeAndModel(appType, modelName, selected));
        return executeFuture(future, "Unable to get formulas per model");
    }

    public void updateTestInfoFields(final Vector<ITestInfoField> fields) {
        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().updateTestInfoFields(fields);
            return null;
        });
        executeFuture(future, "Unable to get active test info fields");
    }

    public Vector<ITestInfoField> getTestInfoFields() {
        final Future<Vector<ITestInfoField>> future = sExecutorService.submit(() -> getNGXStorage().getTestInfoFields());
        return executeFuture(future, "Unable to get active test info fields");
    }

    public Vector<ITestInfoField> getAllTestInfoFieldsIncludingArchived() {
        final Future<Vector<ITestInfoField>> future = sExecutorService.submit(() -> getNGXStorage().getTestInfoFields(true));
        return executeFuture(future, "Unable to get all test info fields including archived");
    }

    public List<String> getTestInfoValues(final int testInfoFieldId) {
        final Future<List<String>> future = sExecutorService.submit(() -> getNGXStorage().getTestInfoValues(testInfoFieldId));
        return executeFuture(future, "Unable to get values for template id and fieldname");
    }

    public List<String> getTestInfoValuesForResultAndFieldId(final int testId, int testInfoFieldId) {
        final Future<List<String>> future = sExecutorService.submit(() -> getNGXStorage().getTestInfoValuesForResultAndFieldId(testId, testInfoFieldId));
        return executeFuture(future, "Unable to get test info values for result id and testInfoFieldId");
    }

    public List<NGXStandardsToAcquisitions> getStandardsAndAcquisitions(final List<Integer> stdIds) {
        final Future<List<NGXStandardsToAcquisitions>> future = sExecutorService.submit(() -> getNGXStorage().getStandardsAndAcquisitions(stdIds));
        return executeFuture(future, "Unable to get standards and acquisitions for given stdIds");
    }

    public void shareAcquisitionsWithStandards(final List<NGXStandardsToAcquisitions> stdsToAcqs) {
        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().shareAcquisitionsWithStandards(stdsToAcqs);
            return null;
        });
        executeFuture(future, "Unable to share acquisitions with standards");
    }

    /**
     * Package-private; returns 0 on failure or on a null answer.
     */
    long getAcquisitionsCount() {
        final Future<Long> future = sExecutorService.submit(() -> getNGXStorage().getAcquisitionCount());
        return executeFuture(future, "unable to get acquisitions count", 0L);
    }

    /**
     * Package-private; returns 0 on failure or on a null answer.
     */
    long getStdToAcqLinkCount() {
        final Future<Long> future = sExecutorService.submit(() -> getNGXStorage().getStdToAcqLinkCount());
        return executeFuture(future, "unable to get std to acq link count", 0L);
    }

    public List<NGXStandardsToAcquisitions> getAllStandardsWithSharedAcquisition(final int stdId) {
        final Future<List<NGXStandardsToAcquisitions>> future = sExecutorService.submit(() -> getNGXStorage().getAllStandardsWithSharedAcquisition(stdId));
        return executeFuture(future, "Unable to get all shared standards");
    }

    /**
     * After the shared standards are updated, the whole mode configuration cache is cleared in the
     * same task. Each configuration is then read from storage again on its next lookup.
     */
    public void updateAllSharedStandards(final NGXStandard standardToUpdateWith, final Collection<ApplicationType> typesToUpdate) {
        if (standardToUpdateWith == null) {
            return;
        }

        final Future<Void> future = sExecutorService.submit(() -> {
            getNGXStorage().updateAllSharedStandards(standardToUpdateWith, typesToUpdate);
            mModeConfigMap.clear();
            return null;
        });
        executeFuture(future, "Failed to update standard");
    }

    public List<InverseMatrixSetup> getV1Setups(boolean calibratedOnly) {
        final Future<List<InverseMatrixSetup>> future = sExecutorService.submit(() -> getNGXStorage().getV1Setups(calibratedOnly));
        return executeFuture(future, "Unable to get v1 setups");
    }

    /**
     * Returns 0 on failure or on a null answer.
     */
    public long getNumSharedAcq(final ApplicationType sharedType, final Set<Integer> originalCalAcqIds) {
        final Future<Long> future = sExecutorService.submit(() -> getNGXStorage().getNumSharedAcq(sharedType, originalCalAcqIds));
        return executeFuture(future, "Unable to get number of shared standards", 0L);
    }

}
