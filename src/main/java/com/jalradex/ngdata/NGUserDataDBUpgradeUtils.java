/*
 * Applies one-off schema and data migrations to a SQLite user-data database, one static upgrade
 * step per method, each run against a DatabaseConnection. Most steps issue raw SQL: ALTER TABLE to
 * add a column, or a rebuild through DBUpgradeUtils.renameAndCopyTable, which gets a fresh CREATE
 * statement plus an INSERT ... SELECT reading the old rows from the table name with "tmp"
 * appended. Some steps also walk picture and spectra folders on disk and link those files into the
 * Attachment table. The last group reads distinct values through ORMLite DAOs and rewrites each
 * one encrypted with EncryptUtils. Steps depend on the schema left by earlier ones, since later
 * copy queries name columns that earlier steps add, so they must run in upgrade order.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ActionLevelType;
import com.jalradex.ApplicationType;
import com.jalradex.AttachmentConstants;
import com.jalradex.PassFailResult;
import com.jalradex.StringUtils;
import com.jalradex.utils.EncryptUtils;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Holds only static upgrade steps and has no fields, so each step depends only on its arguments
 * and on what is already in the database and on disk.
 */
class NGUserDataDBUpgradeUtils {

    /**
     * Private constructor so the class is never instantiated.
     */
    private NGUserDataDBUpgradeUtils() {}

    /**
     * ADD COLUMN without a default leaves existing rows NULL, so the UPDATE that follows gives
     * every Chemistry row type 0; it must come after the ALTER because the column does not exist
     * before it.
     */
    static void addTypeToChemistryTable(DatabaseConnection connection) throws SQLException {
        connection.executeStatement("ALTER TABLE Chemistry ADD COLUMN type INTEGER", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("UPDATE Chemistry SET type = 0", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Both UPDATEs have no WHERE clause, so every existing result is credited to 'admin' and gets
     * an empty email, whatever it held before.
     */
    static void addUserNameAndEmailToResultsTable(DatabaseConnection connection) throws SQLException {
        connection.executeStatement("ALTER TABLE Results ADD COLUMN userName STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("ALTER TABLE Results ADD COLUMN userEmail STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);

        connection.executeStatement("UPDATE Results SET userName = 'admin'", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("UPDATE Results SET userEmail = ''", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Adds pictureName, then back-fills it from the files in picturePath. The column is still
     * added when the path is null or cannot be listed; only the back-fill is skipped.
     */
    static void addPictureNameToAnalysisResultTable(DatabaseConnection connection, @Nullable String picturePath) throws SQLException {
        connection.executeStatement("ALTER TABLE Results ADD COLUMN pictureName TEXT", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        String[] pics = getExistingPictures(picturePath);
        if (pics != null) {
            for (String pic : pics) {
                try {
                    // The integer is the file name with ".png" removed, so "42.png" gives id 42. A
                    // name that is not an integer once stripped, such as "photo.jpg", throws
                    // NumberFormatException and is skipped by the catch below.
                    int id = Integer.parseInt(pic.replaceAll(".png", ""));
                    // Wraps the name in double quotes before it is spliced into the SQL text.
                    pic = '"' + pic + '"';
                    // Only the row whose testId equals the parsed number changes; if no such
                    // result exists, the statement changes zero rows and nothing reports it.
                    connection.executeStatement("UPDATE Results SET pictureName = " + pic + " WHERE " + "testId" + " = " + id, DatabaseConnection.DEFAULT_RESULT_FLAGS);
                } catch (NumberFormatException ex) {
                    //ignore
                }
            }
        }
    }

    @Nullable
    private static String[] getExistingPictures(@Nullable String picturePath) {
        return picturePath != null ? new File(picturePath).list() : null;
    }


    /**
     * Drops and recreates the Formula, FormulaToResults and StandardizationAction tables, so any
     * rows they held are lost and the three end up with exactly the schemas below.
     */
    static void addSupportForFormulaAndStandardizationAction(DatabaseConnection connection) throws SQLException {
        NGUserDataStorage.sLogger.info("Squashing Formula related upgrades into single upgrade");

        // DROP ... IF EXISTS lets the CREATE statements succeed even when these tables were left
        // behind by an earlier partial run.
        connection.executeStatement("DROP TABLE IF EXISTS `Formula`", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("DROP TABLE IF EXISTS `FormulaToResults`", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("DROP TABLE IF EXISTS `StandardizationAction`", DatabaseConnection.DEFAULT_RESULT_FLAGS);

        String createFormulaTableStmt =
                "CREATE TABLE `Formula` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `mode` INTEGER , `name` VARCHAR NOT NULL , `definition` VARCHAR NOT NULL , `atomicElements` BLOB , `passCriteria` BLOB , `failCriteria` BLOB , `inUse` BOOLEAN , `isComplex` BOOLEAN , `isFactory` BOOLEAN , `isMandatory` BOOLEAN , `isSelected` BOOLEAN , `category` VARCHAR , `isValid` BOOLEAN , `precisionExpression` VARCHAR )";
        // The UNIQUE pair lets a formula link to a given result only once. With SQLite foreign
        // keys enforced, deleting a Formula or Results row also removes its link rows.
        String createFormulaToResultsTableStmt =
                "CREATE TABLE `FormulaToResults` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `formulaId` INTEGER REFERENCES Formula(id) ON DELETE CASCADE , `resultId` INTEGER REFERENCES Results(testId) ON DELETE CASCADE , UNIQUE (`formulaId`,`resultId`) ) ";
        String createStdActionStmt =
                "CREATE TABLE `StandardizationAction` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `formulaId` INTEGER REFERENCES Formula(id) ON DELETE CASCADE , `standardId` INTEGER , `range` BLOB , `inUse` BOOLEAN ) ";

        // Formula is created first because the other two tables reference Formula(id).
        connection.executeStatement(createFormulaTableStmt, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement(createFormulaToResultsTableStmt, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement(createStdActionStmt, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * No default is given, so existing results hold NULL in sentToCloud until something writes it.
     */
    static void addSentToCloudColumnToAnalysisResultsTable(DatabaseConnection connection) throws SQLException {
        connection.executeStatement("ALTER TABLE Results ADD COLUMN sentToCloud BOOLEAN", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }


    @SuppressWarnings("SpellCheckingInspection")
    private static void updateLegacyChemInfoType(DatabaseConnection connection, int newType, int legacyType) throws SQLException {
        String updateSql = "UPDATE Chemistry SET type = " + newType + " WHERE type = " + legacyType + " OR type = " + (legacyType+272);

        NGUserDataStorage.sLogger.info("Executing: {}", updateSql);
        // executeStatement returns the number of rows changed, which is logged so each remap can
        // be checked in the log.
        int numRows = connection.executeStatement(updateSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        NGUserDataStorage.sLogger.info("Updated {} rows to type: {}", numRows, newType);
    }

    /**
     * Call order matters, because each UPDATE sees rows already rewritten by earlier calls. Legacy
     * 1 is turned into 128 before legacy 15 is turned into 1. If the order were swapped, rows
     * written as 1 by the 15 mapping would then be matched again and become 128. The final (0, 0)
     * call leaves 0 unchanged but still moves 272 to 0.
     */
    static void updateChemInfoTypes(DatabaseConnection connection) throws SQLException {
        // Map legacy chemistry type values (new type, legacy type)
        updateLegacyChemInfoType(connection, 8, 5);
        updateLegacyChemInfoType(connection, 128, 1);
        updateLegacyChemInfoType(connection, 64, 3);
        updateLegacyChemInfoType(connection, 72, 7);
        updateLegacyChemInfoType(connection, 1, 15);
        updateLegacyChemInfoType(connection, 0, 0);
    }

    /**
     * Rewrites legacy application-mode numbers in one column to ApplicationType ordinals, issuing
     * one UPDATE per mapping entry.
     */
    private static <T> void updateAppModeToAppType(DatabaseConnection connection,
                                                   String tableName, String column) throws SQLException {
        // Local pair type: mAppMode is the legacy value to match and mAppType is the ordinal to
        // write.
        class AppModeToAppType {
            private int mAppMode;
            private int mAppType;

            AppModeToAppType(int appMode, int appType) {
                mAppMode = appMode;
                mAppType = appType;
            }
        }

        // Legacy application mode values mapped to ApplicationType ordinals
        AppModeToAppType[] appModeToAppType = new AppModeToAppType[]{
                new AppModeToAppType(9, ApplicationType.Pipeline.ordinal()),
                new AppModeToAppType(8, ApplicationType.Empirical.ordinal()),
                new AppModeToAppType(7, ApplicationType.Geochem.ordinal()),
                new AppModeToAppType(6, ApplicationType.CarbonSi.ordinal()),
                new AppModeToAppType(5, ApplicationType.CarbonPlus.ordinal()),
                new AppModeToAppType(4, ApplicationType.Carbon.ordinal()),
                new AppModeToAppType(3, ApplicationType.AlloyAirburnPlus.ordinal()),
                new AppModeToAppType(2, ApplicationType.AlloyAirburn.ordinal()),
                new AppModeToAppType(1, ApplicationType.AlloyPlus.ordinal()),
                new AppModeToAppType(0, ApplicationType.Alloy.ordinal())
        };

        // Entries run from mode 9 down to 0, and each UPDATE sees rows rewritten by earlier ones.
        // If a new ordinal equalled a legacy mode handled later in the list, those rows would be
        // rewritten a second time.
        for (AppModeToAppType m : appModeToAppType) {
            // Table and column names are concatenated straight into the SQL, so callers pass only
            // fixed identifiers such as "Results" and "type".
            String updateSql = "UPDATE " + tableName + " SET " + column +
                    " = " + m.mAppType + " WHERE " + column + " = " + m.mAppMode;

            NGUserDataStorage.sLogger.info("Executing: {}", updateSql);
            int numRows = connection.executeStatement(updateSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
            NGUserDataStorage.sLogger.info("Updated {} rows to type: {}", numRows, m.mAppType);
        }
    }

    /**
     * Rebuilds Results and Formula so that the legacy mode column becomes type, then remaps the
     * values in type. The rebuild has to come first, because type exists only in the new tables.
     */
    static void updateAppModeToAppType(DatabaseConnection connection, boolean upgradingFromPilot09) throws SQLException {
        if (upgradingFromPilot09) {
            // The Formula copy below selects precisionExpression, so a database that lacks the
            // column must get it here or that INSERT ... SELECT fails.
            connection.executeStatement("ALTER TABLE Formula ADD COLUMN precisionExpression STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }

        String tableName = "Results";
        // INSERT and SELECT column lists pair up by position: old mode is copied into the new type
        // column, and every other column keeps its name. Both lists must stay in the same order.
        String insertResultQuery = "INSERT INTO " + tableName + " (testId, type, date, completionStatus, averagedResultIds, base, " +
                "gradeLibraryName, firstGradeMatch, firstGradeMatchScore," +
                "secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, thirdGradeMatchScore, passFailGrade, passFailGradeMatchScore, " +
                "passFailResult, pictureName, sentToCloud, serialNumber, testInfoTemplateId, typeCalStandard, latitude, longitude, userEmail, userName)" +
                "SELECT testId, mode, date, completionStatus, averagedResultIds, base, " +
                "gradeLibraryName, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, " +
                "secondGradeMatchScore, thirdGradeMatch, thirdGradeMatchScore, passFailGrade, " +
                "passFailGradeMatchScore, passFailResult, pictureName, sentToCloud, serialNumber, " +
                "testInfoTemplateId, typeCalStandard, latitude, longitude, userEmail, userName " +
                "FROM " + tableName + "tmp";

        // New Results schema: same columns as before except that type replaces mode; pictureName
        // is still kept at this stage.
        String resultTableCreationStmt = "CREATE TABLE `Results` (`testId` INTEGER PRIMARY KEY AUTOINCREMENT , `type` INTEGER , `completionStatus` INTEGER , " +
                "`date` BIGINT , `serialNumber` VARCHAR , `passFailGrade` VARCHAR , `passFailResult` BOOLEAN , " +
                "`passFailGradeMatchScore` DOUBLE PRECISION , `typeCalStandard` VARCHAR , `latitude` DOUBLE PRECISION , " +
                "`longitude` DOUBLE PRECISION , `firstGradeMatch` VARCHAR , `firstGradeMatchScore` DOUBLE PRECISION , " +
                "`secondGradeMatch` VARCHAR , `secondGradeMatchScore` DOUBLE PRECISION , `thirdGradeMatch` VARCHAR , " +
                "`thirdGradeMatchScore` DOUBLE PRECISION , `testInfoTemplateId` INTEGER , `gradeLibraryName` VARCHAR , " +
                "`base` VARCHAR , `pictureName` VARCHAR , `averagedResultIds` BLOB , `userName` VARCHAR , `userEmail` VARCHAR , " +
                "`sentToCloud` BOOLEAN )";

        // After this call Results has the new schema and holds every row read from Resultstmp.
        DBUpgradeUtils.renameAndCopyTable(connection, tableName, resultTableCreationStmt, insertResultQuery);

        // Remapping runs on the rebuilt table, where type still holds the raw legacy mode values
        // copied from mode.
        updateAppModeToAppType(connection, tableName, "type");

        // The same variables are reused for the Formula rebuild, which follows the same pattern:
        // recreate, copy mode into type, then remap.
        tableName = "Formula";
        resultTableCreationStmt = "CREATE TABLE `Formula` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `type` INTEGER , " +
                "`name` VARCHAR NOT NULL , `definition` VARCHAR NOT NULL , `atomicElements` BLOB , `passCriteria` BLOB , " +
                "`failCriteria` BLOB , `inUse` BOOLEAN , `isComplex` BOOLEAN , `isFactory` BOOLEAN , `isMandatory` BOOLEAN , " +
                "`isSelected` BOOLEAN , `category` VARCHAR , `isValid` BOOLEAN , `precisionExpression` VARCHAR )";

        insertResultQuery = "INSERT INTO " + tableName + " (id, type, name, category, definition, precisionExpression, " +
                "atomicElements, passCriteria, failCriteria, inUse, isComplex, isFactory, isMandatory, isSelected, isValid) SELECT id, mode, name, " +
                "category, definition, precisionExpression, atomicElements, passCriteria, failCriteria, inUse, isComplex, isFactory, " +
                "isMandatory, isSelected, isValid FROM " + tableName + "tmp";

        // The Formula copy reads from Formulatmp, the table name with "tmp" appended, just as the
        // Results copy did.
        DBUpgradeUtils.renameAndCopyTable(connection, tableName, resultTableCreationStmt, insertResultQuery);

        updateAppModeToAppType(connection, tableName, "type");
    }

    /**
     * Reports whether Results has a type column, and logs a warning when it does not.
     */
    static boolean checkAppTypeColumn(DatabaseConnection connection) throws SQLException {
        // Sqlite sql returns column names surrounded by backticks
        String typeColExistsQuery = "SELECT INSTR(sql, '`type`') FROM sqlite_master WHERE name = 'Results'";
        // A position greater than 0 means the backticked name was found; 0 gives false.
        boolean typeColExists = connection.queryForLong(typeColExistsQuery) > 0;
        if (!typeColExists) {
            NGUserDataStorage.sLogger.warn("Results table does not have column type!");
        }
        return typeColExists;
    }

    /**
     * Adds modelName to Results; existing rows hold NULL.
     */
    static void addModelNameField(DatabaseConnection connection) throws SQLException {connection.executeStatement("ALTER TABLE Results ADD COLUMN modelName STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);}
    static void addModelNameFieldToFormula(DatabaseConnection connection) throws SQLException {connection.executeStatement("ALTER TABLE Formula ADD COLUMN modelName STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);}
    /**
     * Adds duration to Results; the later Results rebuild copies this column, so this step must
     * run before it.
     */
    static void addDurationField(DatabaseConnection connection) throws SQLException { connection.executeStatement("ALTER TABLE Results ADD COLUMN duration INTEGER", DatabaseConnection.DEFAULT_RESULT_FLAGS); }
    /**
     * Moves picture links out of Results into a new Attachment table, fixes their dates from file
     * names, registers spectra files as attachments, then rebuilds Results without pictureName.
     * Every read of pictureName has to happen before that final rebuild drops it.
     */
    static void addAttachmentTableAndRemovePictureNameField(DatabaseConnection connection, @Nullable String picturePath, @Nullable String spectraPath) throws SQLException {
        // Each attachment row belongs to one result, and with SQLite foreign keys enforced it is
        // removed when that result is deleted.
        String attachmentTableCreation = "CREATE TABLE `Attachment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `analysisResult_id` INTEGER REFERENCES Results(testId) ON DELETE CASCADE, `date` BIGINT , `type` INTEGER , `subtype` INTEGER , `beamName` VARCHAR,  `index` INTEGER , `filename` VARCHAR)";
        connection.executeStatement(attachmentTableCreation, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Each picture becomes a type-0 attachment dated with its result's date for now. The `!=
        // ''` test excludes both empty names and NULLs, because comparing NULL yields NULL rather
        // than true.
        String insertPicturesQuery = "INSERT INTO Attachment (analysisResult_id, date, filename, type)" +
                " SELECT testId, date, pictureName, 0 FROM Results WHERE pictureName != ''";
        connection.executeStatement(insertPicturesQuery, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Corrects the date of picture attachments from their file names, using the same directory
        // listing as addPictureNameToAnalysisResultTable.
        String[] pics = getExistingPictures(picturePath);
        if (pics != null) {

            for (String filename : pics) {
                // Files with no dot in their name are skipped. Otherwise the text before the first
                // dot is the date part.
                int indexOfDot = filename.indexOf(".");
                if (indexOfDot > -1) {
                    String pictureDate = filename.substring(0, indexOfDot);
                    try {
                        // The date part must match yyyy_MM_dd_HHmmss. It is read in the JVM's
                        // default time zone and turned into epoch milliseconds.
                        long timestamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault()).parse(pictureDate).getTime();
                        // Matches on filename, so only attachments inserted above whose stored
                        // name equals this file name get the new date; a file with no matching row
                        // changes nothing.
                        connection.executeStatement("UPDATE Attachment SET date = " + timestamp + " WHERE filename = '" + filename + "'", DatabaseConnection.DEFAULT_RESULT_FLAGS);
                    } catch (ParseException e) {
                        // A name that does not parse is logged and skipped, and that attachment
                        // keeps the result's date.
                        e.printStackTrace();
                    }
                }
            }
        }

        // Uses File objects rather than names because matching files are renamed in place below.
        File[] spectra = getExistingSpectra(spectraPath);
        if (spectra != null) {
            // Sorts by the test id taken from the name, so "7.json.gz" comes before "12.json.gz".
            // Names that are not numeric map to -1, sort first, and are then skipped by the
            // NumberFormatException catch.
            Arrays.sort(spectra, Comparator.comparingInt(o -> extractTestIdFromSpectraName(o.getName())));
            for (File file : spectra) {
                String name = file.getName();
                try {
                    // Stripping ".json.gz" from "7.json.gz" leaves 7. A name that does not reduce
                    // to an integer throws here and the file is left untouched.
                    int testId = Integer.parseInt(name.replaceAll(".json.gz", ""));
                    try {
                        // Reads the owning result's date. Any SQLException from this lookup, the
                        // rename or the insert is handled by the catch below, which deletes the
                        // file.
                        long timestamp = connection.queryForLong("SELECT date FROM Results WHERE testId = " + testId);
                        // The new name is built from the result's date and test id and placed in
                        // the same spectra directory.
                        String newName = StringUtils.getSpectraFileName(timestamp, testId, true, -1);
                        // If the rename fails, name keeps the old file name so the attachment row
                        // still points at the file that is actually on disk.
                        if (file.renameTo(new File(spectraPath, newName))) {
                            name = newName;
                        } else {
                            NGUserDataStorage.sLogger.warn("Failed to rename spectra file during db migration, filename: " + name);
                        }
                        // Records the spectra file as an attachment with the Spectra type and
                        // SpectraAvg subtype ordinals, dated with its result's date.
                        String insertQuery = "INSERT INTO Attachment(analysisResult_id, date, filename, type, subtype)" +
                                " VALUES ( " + testId + ", " + timestamp + ", '" + name + "', " + AttachmentConstants.AttachmentType.Spectra.ordinal() + ", " + AttachmentConstants.AttachmentSubtype.SpectraAvg.ordinal() + ")";
                        connection.executeStatement(insertQuery, DatabaseConnection.DEFAULT_RESULT_FLAGS);
                    } catch (SQLException exception) {
                        // Reached on any SQLException in the block above; the spectra file is
                        // deleted from disk.
                        NGUserDataStorage.sLogger.warn("Spectra file in not linked to any result and will be deleted: " + name);
                        file.delete();
                    }
                } catch (NumberFormatException ex) {
                    //ignore
                }
            }
        }

        // Copies every Results column except pictureName. It also selects modelName and duration,
        // so the steps that add those columns must already have run.
        String insertResultQuery = "INSERT INTO Results (testId, type, date, completionStatus, averagedResultIds, base, " +
                "gradeLibraryName, firstGradeMatch, firstGradeMatchScore," +
                "secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, thirdGradeMatchScore, passFailGrade, passFailGradeMatchScore, " +
                "passFailResult, sentToCloud, serialNumber, testInfoTemplateId, typeCalStandard, latitude, longitude, userEmail, userName, modelName, duration)" +
                "SELECT testId, type, date, completionStatus, averagedResultIds, base, " +
                "gradeLibraryName, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, " +
                "secondGradeMatchScore, thirdGradeMatch, thirdGradeMatchScore, passFailGrade, " +
                "passFailGradeMatchScore, passFailResult, sentToCloud, serialNumber, " +
                "testInfoTemplateId, typeCalStandard, latitude, longitude, userEmail, userName, modelName, duration " +
                "FROM Resultstmp";

        // Same Results schema as before, minus pictureName and with modelName, duration and the
        // other added columns included.
        String resultTableCreationStmt = "CREATE TABLE `Results` (`testId` INTEGER PRIMARY KEY AUTOINCREMENT , `type` INTEGER , `completionStatus` INTEGER , " +
                "`date` BIGINT , `serialNumber` VARCHAR , `passFailGrade` VARCHAR , `passFailResult` BOOLEAN , " +
                "`passFailGradeMatchScore` DOUBLE PRECISION , `typeCalStandard` VARCHAR , `latitude` DOUBLE PRECISION , " +
                "`longitude` DOUBLE PRECISION , `firstGradeMatch` VARCHAR , `firstGradeMatchScore` DOUBLE PRECISION , " +
                "`secondGradeMatch` VARCHAR , `secondGradeMatchScore` DOUBLE PRECISION , `thirdGradeMatch` VARCHAR , " +
                "`thirdGradeMatchScore` DOUBLE PRECISION , `testInfoTemplateId` INTEGER , `gradeLibraryName` VARCHAR , " +
                "`base` VARCHAR , `modelName` VARCHAR , `averagedResultIds` BLOB , `userName` VARCHAR , `userEmail` VARCHAR , " +
                "`sentToCloud` BOOLEAN , `duration` BIGINT )";

        // Runs last so the pictureName values have already been copied into Attachment before the
        // column disappears.
        DBUpgradeUtils.renameAndCopyTable(connection, "Results", resultTableCreationStmt, insertResultQuery);
    }

    /**
     * Adds dimension to Results; the later Results rebuilds copy it, so this step must precede
     * them.
     */
    static void addDimensionField(DatabaseConnection connection) throws SQLException { connection.executeStatement("ALTER TABLE Results ADD COLUMN dimension STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS); }

    @Nullable
    private static File[] getExistingSpectra(@Nullable String spectraPath) {
        return spectraPath != null ? new File(spectraPath).listFiles() : null;
    }

    /**
     * Sort key for spectra files: "12.json.gz" gives 12, and any name that is not an integer once
     * stripped gives -1.
     */
    private static int extractTestIdFromSpectraName(String name) {
        int testId;
        try {
            testId = Integer.parseInt(name.replaceAll(".json.gz", ""));
        } catch (NumberFormatException ex) {
            testId = -1;
        }
        return testId;
    }

    /**
     * Every existing result first takes the default nSigma; then Rohs results are set to 3.0 and
     * LeadPaint results to 2.0, matched on their type ordinal. Results of any other type keep the
     * default.
     */
    static void addNSigmaField(DatabaseConnection connection) throws SQLException {
        connection.executeStatement("ALTER TABLE Results ADD COLUMN nSigma DOUBLE PRECISION DEFAULT '0'", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        DBUpgradeUtils.updateFieldWithCondition(connection, "Results", "nSigma", 3.0, Triple.of("type", "=", ApplicationType.Rohs.ordinal()));
        DBUpgradeUtils.updateFieldWithCondition(connection, "Results", "nSigma", 2.0, Triple.of("type", "=", ApplicationType.LeadPaint.ordinal()));
    }

    /**
     * Adds groupName and actionLevelType to Formula and reshuffles the naming fields of Rohs
     * formulas.
     */
    static void addGroupNameAndActionLevelTypeFields(DatabaseConnection connection) throws SQLException {
        // Add groupName field
        connection.executeStatement("ALTER TABLE Formula ADD COLUMN groupName STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Rohs formulas: move modelName to groupName and category to modelName, then set category
        DBUpgradeUtils.updateFieldWithCondition(connection, "Formula", "groupName", "modelName", Triple.of("type", "=", ApplicationType.Rohs.ordinal()));
        // Order matters: groupName has already taken the old modelName, and only after that is
        // modelName overwritten with category. Reversing these two steps would lose the original
        // modelName.
        DBUpgradeUtils.updateFieldWithCondition(connection, "Formula", "modelName", "category", Triple.of("type", "=", ApplicationType.Rohs.ordinal()));
        // A Rohs formula with modelName 'M' and category 'C' ends with groupName 'M', modelName
        // 'C' and category 'Custom'. Where groupName is 'Factory', category becomes 'General'
        // instead. String values carry their own single quotes, unlike the column names passed in
        // the same position.
        DBUpgradeUtils.updateFieldWithConditions(connection, "Formula", "category", "'Custom'",
                new ArrayList<>(Arrays.asList(Triple.of("type", "=", ApplicationType.Rohs.ordinal()), Triple.of("groupName", "!=", "'Factory'"))));
        DBUpgradeUtils.updateFieldWithConditions(connection, "Formula", "category", "'General'",
                new ArrayList<>(Arrays.asList(Triple.of("type", "=", ApplicationType.Rohs.ordinal()), Triple.of("groupName", "=", "'Factory'"))));

        // Add actionLevelType field
        connection.executeStatement("ALTER TABLE Formula ADD COLUMN actionLevelType INTEGER DEFAULT " + ActionLevelType.Formulas.ordinal(), DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Set actionLevelType for Rohs and LeadPaint formulas
        DBUpgradeUtils.updateFieldWithCondition(connection, "Formula", "actionLevelType", ActionLevelType.Rohs.ordinal(),
                Triple.of("type", "=", ApplicationType.Rohs.ordinal()));
        // The DEFAULT gives every existing formula the Formulas level; these two updates then move
        // Rohs formulas to the Rohs level and LeadPaint formulas to the LeadPaint level.
        DBUpgradeUtils.updateFieldWithCondition(connection, "Formula", "actionLevelType", ActionLevelType.LeadPaint.ordinal(),
                Triple.of("type", "=", ApplicationType.LeadPaint.ordinal()));

    }

    /**
     * Rebuilds Results so that passFailResult is an INTEGER column instead of BOOLEAN, then resets
     * it on every row.
     */
    static void updatePassFailResultColumn(DatabaseConnection connection) throws SQLException {
        // Selects nSigma and dimension, so the steps that add those columns must already have run.
        String insertResultQuery = "INSERT INTO Results (testId, type, completionStatus, date, " +
                "serialNumber, passFailGrade, passFailResult, passFailGradeMatchScore, typeCalStandard," +
                "latitude, longitude, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, " +
                "thirdGradeMatchScore, testInfoTemplateId, gradeLibraryName, base, modelName, nSigma, averagedResultIds, userName, userEmail, " +
                "sentToCloud, duration, dimension)" +
                "SELECT testId, type, completionStatus, date, serialNumber, passFailGrade, passFailResult, passFailGradeMatchScore, typeCalStandard, " +
                "latitude, longitude, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, thirdGradeMatchScore, " +
                "testInfoTemplateId, gradeLibraryName, base, modelName, nSigma, averagedResultIds, userName, userEmail, sentToCloud, " +
                "duration, dimension FROM Resultstmp";

        String createStatement = "CREATE TABLE `Results` (`testId` INTEGER PRIMARY KEY AUTOINCREMENT , `type` INTEGER , `completionStatus` INTEGER , " +
                "`date` BIGINT , `serialNumber` VARCHAR , `passFailGrade` VARCHAR , `passFailResult` INTEGER , " +
                "`passFailGradeMatchScore` DOUBLE PRECISION , `typeCalStandard` VARCHAR , `latitude` DOUBLE PRECISION , " +
                "`longitude` DOUBLE PRECISION , `firstGradeMatch` VARCHAR , `firstGradeMatchScore` DOUBLE PRECISION , " +
                "`secondGradeMatch` VARCHAR , `secondGradeMatchScore` DOUBLE PRECISION , `thirdGradeMatch` VARCHAR , " +
                "`thirdGradeMatchScore` DOUBLE PRECISION , `testInfoTemplateId` INTEGER , `gradeLibraryName` VARCHAR , " +
                "`base` VARCHAR , `modelName` VARCHAR , `nSigma` DOUBLE PRECISION ,`averagedResultIds` BLOB , `userName` VARCHAR , `userEmail` VARCHAR , " +
                "`sentToCloud` BOOLEAN , `duration` BIGINT, `dimension` STRING )";

        // The copy carries the old pass/fail values over, but the next line overwrites them.
        DBUpgradeUtils.renameAndCopyTable(connection, "Results", createStatement, insertResultQuery);
        // No condition is given, so every result's passFailResult becomes the Inactive ordinal and
        // the old values are discarded.
        DBUpgradeUtils.updateField(connection, "Results", "passFailResult", PassFailResult.Inactive.ordinal());
    }

    /**
     * Sets type to the Alloy ordinal for every Results and Formula row whose type is 0.
     */
    static void updateFastAlloyToAlloyAppType(DatabaseConnection connection) throws SQLException {
        // Passed as text, like the Alloy ordinal below.
        String oldFastAlloyOrdinal = "0";
        DBUpgradeUtils.updateFieldWithCondition(connection, "Results", "type", Integer.toString(ApplicationType.Alloy.ordinal()),
                Triple.of("type", "=" , oldFastAlloyOrdinal));
        DBUpgradeUtils.updateFieldWithCondition(connection, "Formula", "type", Integer.toString(ApplicationType.Alloy.ordinal()),
                Triple.of("type", "=" , oldFastAlloyOrdinal));
    }

    /**
     * DROP ... IF EXISTS, so the step succeeds whether or not these tables are present.
     */
    static void dropOldTestInfoTables(DatabaseConnection connection) throws SQLException {
        connection.executeStatement("DROP TABLE IF EXISTS TestInfoTemplate", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("DROP TABLE IF EXISTS TestInfoTemplateField", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("DROP TABLE IF EXISTS TestInfoValue", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Rebuilds Results without testInfoTemplateId; every other column is copied unchanged by name.
     */
    static void removeTestInfoTemplateIdColumnFromResultsTable(DatabaseConnection connection) throws SQLException {
        String insertResultQuery = "INSERT INTO Results (testId, type, completionStatus, date, " +
                "serialNumber, passFailGrade, passFailResult, passFailGradeMatchScore, typeCalStandard," +
                "latitude, longitude, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, " +
                "thirdGradeMatchScore, gradeLibraryName, base, modelName, nSigma, averagedResultIds, userName, userEmail, " +
                "sentToCloud, duration, dimension)" +
                "SELECT testId, type, completionStatus, date, serialNumber, passFailGrade, passFailResult, passFailGradeMatchScore, typeCalStandard, " +
                "latitude, longitude, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, thirdGradeMatchScore, " +
                "gradeLibraryName, base, modelName, nSigma, averagedResultIds, userName, userEmail, sentToCloud, " +
                "duration, dimension FROM Resultstmp";
        String createStatement = "CREATE TABLE `Results` (`testId` INTEGER PRIMARY KEY AUTOINCREMENT , `type` INTEGER , `completionStatus` INTEGER , " +
                "`date` BIGINT , `serialNumber` VARCHAR , `passFailGrade` VARCHAR , `passFailResult` INTEGER , " +
                "`passFailGradeMatchScore` DOUBLE PRECISION , `typeCalStandard` VARCHAR , `latitude` DOUBLE PRECISION , " +
                "`longitude` DOUBLE PRECISION , `firstGradeMatch` VARCHAR , `firstGradeMatchScore` DOUBLE PRECISION , " +
                "`secondGradeMatch` VARCHAR , `secondGradeMatchScore` DOUBLE PRECISION , `thirdGradeMatch` VARCHAR , " +
                "`thirdGradeMatchScore` DOUBLE PRECISION , `gradeLibraryName` VARCHAR , " +
                "`base` VARCHAR , `modelName` VARCHAR , `nSigma` DOUBLE PRECISION ,`averagedResultIds` BLOB , `userName` VARCHAR , `userEmail` VARCHAR , " +
                "`sentToCloud` BOOLEAN , `duration` BIGINT, `dimension` STRING )";

        DBUpgradeUtils.renameAndCopyTable(connection, "Results", createStatement, insertResultQuery);
    }

    static void renamePFMatchingScoreColumnToBeThresholdAndUsePFMatchingScoreToStoreActualValue(DatabaseConnection connection) throws SQLException {
        // Pairs by position: the old passFailGradeMatchScore value is written into the new
        // passFailThreshold column. The new passFailGradeMatchScore is not in the INSERT, so it
        // starts as NULL.
        String insertResultQuery = "INSERT INTO Results (testId, type, completionStatus, date, " +
                "serialNumber, passFailGrade, passFailResult, passFailThreshold, typeCalStandard," +
                "latitude, longitude, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, " +
                "thirdGradeMatchScore, gradeLibraryName, base, modelName, nSigma, averagedResultIds, userName, userEmail, " +
                "sentToCloud, duration, dimension)" +
                "SELECT testId, type, completionStatus, date, serialNumber, passFailGrade, passFailResult, passFailGradeMatchScore, typeCalStandard, " +
                "latitude, longitude, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, thirdGradeMatchScore, " +
                "gradeLibraryName, base, modelName, nSigma, averagedResultIds, userName, userEmail, sentToCloud, " +
                "duration, dimension FROM Resultstmp";
        // New schema that holds both passFailGradeMatchScore and passFailThreshold.
        String createStatement = "CREATE TABLE `Results` (`testId` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "`type` INTEGER , `completionStatus` INTEGER , `date` BIGINT , `serialNumber` VARCHAR , " +
                "`passFailGrade` VARCHAR , `passFailResult` INTEGER , `passFailGradeMatchScore` DOUBLE PRECISION , " +
                "`passFailThreshold` DOUBLE PRECISION , `typeCalStandard` VARCHAR , `latitude` DOUBLE PRECISION , " +
                "`longitude` DOUBLE PRECISION , `firstGradeMatch` VARCHAR , `firstGradeMatchScore` DOUBLE PRECISION , " +
                "`secondGradeMatch` VARCHAR , `secondGradeMatchScore` DOUBLE PRECISION , `thirdGradeMatch` VARCHAR , " +
                "`thirdGradeMatchScore` DOUBLE PRECISION , `gradeLibraryName` VARCHAR , " +
                "`base` VARCHAR , `modelName` VARCHAR , `nSigma` DOUBLE PRECISION ,`averagedResultIds` BLOB , `userName` VARCHAR , " +
                "`userEmail` VARCHAR , `sentToCloud` BOOLEAN , `duration` BIGINT, `dimension` STRING )";

        DBUpgradeUtils.renameAndCopyTable(connection, "Results", createStatement, insertResultQuery);
        // Sets passFailGradeMatchScore to 0 on every row. A row that had 0.8 ends with
        // passFailThreshold 0.8 and passFailGradeMatchScore 0.
        DBUpgradeUtils.updateField(connection, "Results", "passFailGradeMatchScore", 0);
    }

    /**
     * Creates TestInfoValue and BeamMetadata if they are missing, then indexes Results and
     * Attachment by date and the child tables by their result id columns. Every statement uses IF
     * NOT EXISTS, so the step can run again without error.
     */
    static void addDateAndTestIdIndexes(DatabaseConnection connection) throws SQLException {
        String testInfoTableCreation = "CREATE TABLE IF NOT EXISTS `TestInfoValue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `analysisResult_id` INTEGER REFERENCES Results(testId) ON DELETE CASCADE , `testInfoTemplateField_id` INTEGER , `value` VARCHAR , `valueId` BIGINT )";
        connection.executeStatement(testInfoTableCreation, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        String beamMetadataTableCreation = "CREATE TABLE IF NOT EXISTS `BeamMetadata` (`analysisResult_id` INTEGER REFERENCES Results(testId) ON DELETE CASCADE , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `beamName` VARCHAR , `liveTime` DOUBLE PRECISION , `realTime` DOUBLE PRECISION , `voltage` DOUBLE PRECISION , `current` DOUBLE PRECISION , `filterPosition` INTEGER );";
        connection.executeStatement(beamMetadataTableCreation, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // The indexed tables, including Chemistry, Attachment and FormulaToResults, must already
        // exist, because CREATE INDEX fails on a missing table.
        connection.executeStatement("CREATE INDEX IF NOT EXISTS `Results_date_idx` ON `Results` ( `date` )", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("CREATE INDEX IF NOT EXISTS `Attachment_date_idx` ON `Attachment` ( `date` )", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("CREATE INDEX IF NOT EXISTS `Chemistry_analysisResult_idx` ON `Chemistry` ( `analysisResult_id` )", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("CREATE INDEX IF NOT EXISTS `TestInfoValue_analysisResult_idx` ON `TestInfoValue` ( `analysisResult_id` )", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("CREATE INDEX IF NOT EXISTS `BeamMetadata_analysisResult_idx` ON `BeamMetadata` ( `analysisResult_id` )", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("CREATE INDEX IF NOT EXISTS `FormulaToResults_resultId_idx` ON `FormulaToResults` ( `resultId` )", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Adds pictureCount to Results and sets it to the number of matching picture attachments for
     * each result.
     */
    static void addPictureCountField(DatabaseConnection connection) throws SQLException {
        connection.executeStatement("ALTER TABLE Results ADD COLUMN pictureCount INTEGER DEFAULT 0", DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Counts, per result, the attachments with type 0 and subtype 0 or 1. A result with two
        // such attachments and one attachment of another type counts 2.
        String createTempTableSql = "CREATE TABLE PictureCountTmp AS SELECT analysisResult_id as testId, count(*) as pictureCount FROM Attachment WHERE type = 0 AND (subtype = 0 OR subtype = 1) GROUP BY analysisResult_id";
        connection.executeStatement(createTempTableSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // The correlated subquery yields NULL for a result with no row in PictureCountTmp, so
        // those rows are patched by the next statement.
        String updatePictureCountSql ="UPDATE Results SET pictureCount = (SELECT pictureCount FROM PictureCountTmp WHERE testId = Results.testId)";
        connection.executeStatement(updatePictureCountSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Turns those NULLs into 0, so every result ends with a number.
        String initializePictureCountSql = "UPDATE Results SET pictureCount = 0 WHERE pictureCount IS NULL";
        connection.executeStatement(initializePictureCountSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Drops the helper table; it is only needed for the two UPDATEs above.
        connection.executeStatement("DROP TABLE IF EXISTS `PictureCountTmp`", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    static void createUserSettingTable(DatabaseConnection connection) throws SQLException {
        // There is no IF NOT EXISTS, so UserSetting must not already exist. Each key can appear
        // only once.
        connection.executeStatement("CREATE TABLE `UserSetting` (`id` INTEGER PRIMARY KEY AUTOINCREMENT ,  `key` VARCHAR , `value` VARCHAR , UNIQUE (`key`))", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    static void updateGradeLibraryName(DatabaseConnection connection) throws SQLException {
        // Prefixes gradeLibraryName with a name chosen by type, joined by an underscore. For
        // example, type 13 with 'X' becomes 'carbon_X'.
        String gradeLibNameUpdateStatement = "UPDATE Results SET gradeLibraryName = PRINTF ('%s_%s', CASE type WHEN 9 THEN 'alloy' " +
                "WHEN 10 THEN 'alloyPlus'" +
                "WHEN 11 THEN 'quickSort' " +
                "WHEN 12 THEN 'quickSortPlus' " +
                "WHEN 13 THEN 'carbon' WHEN 14 THEN 'carbonPlus' " +
                "WHEN 15 THEN 'carbonSi' " +
                "WHEN 17 THEN 'pipeline' END, gradeLibraryName) " +
                "WHERE gradeLibraryName IS NOT NULL AND gradeLibraryName NOT LIKE '%!_%' ESCAPE '!'";
        connection.executeStatement(gradeLibNameUpdateStatement, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Creates TestInfoTemplateField if it is missing, adds autoIncrementValue with default 0 for
     * all rows, then sets it to 1 for fields whose type is 1 or 2.
     */
    public static void addIncrementValueColumn(DatabaseConnection connection) throws SQLException {
        String testInfoTemplateFieldCreation = "CREATE TABLE IF NOT EXISTS `TestInfoTemplateField` (`applicationType` INTEGER , `autoIncrement` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `inUse` SMALLINT , `linkedField_id` INTEGER , `name` VARCHAR NOT NULL , `order` INTEGER , `persistIfModified` SMALLINT , `required` SMALLINT , `templateName` VARCHAR , `type` INTEGER )";
        connection.executeStatement(testInfoTemplateFieldCreation, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("ALTER TABLE TestInfoTemplateField ADD COLUMN autoIncrementValue DOUBLE PRECISION DEFAULT 0", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        // The condition value is given as text, as are the written values.
        DBUpgradeUtils.updateFieldWithCondition(connection, "TestInfoTemplateField", "autoIncrementValue", "1", Triple.of("type", "=", "1"));
        DBUpgradeUtils.updateFieldWithCondition(connection, "TestInfoTemplateField", "autoIncrementValue", "1", Triple.of("type", "=", "2"));
    }

    public static void addAveragedResultTimestampColumn(DatabaseConnection connection, ConnectionSource connectionSource) throws SQLException {
        // No schema change is applied in this upgrade step.
    }

    /**
     * Sets type 6 on any template field whose name exactly matches one of these spellings of
     * "barcode" in several languages; other names and spellings are left unchanged.
     */
    public static void addBarcodeTestInfoFieldType(DatabaseConnection connection) throws SQLException {
        DBUpgradeUtils.updateFieldWithCondition(connection, "TestInfoTemplateField", "type", "6", Triple.of("name", "=", "'Barcode'"));
        DBUpgradeUtils.updateFieldWithCondition(connection, "TestInfoTemplateField", "type", "6", Triple.of("name", "=", "'Código de Barras'"));
        DBUpgradeUtils.updateFieldWithCondition(connection, "TestInfoTemplateField", "type", "6", Triple.of("name", "=", "'Kod kreskowy'"));
        DBUpgradeUtils.updateFieldWithCondition(connection, "TestInfoTemplateField", "type", "6", Triple.of("name", "=", "'ШтрихКод'"));
        DBUpgradeUtils.updateFieldWithCondition(connection, "TestInfoTemplateField", "type", "6", Triple.of("name", "=", "'条形码'"));
    }

    /**
     * Minimal ORMLite mapping onto Results, used only to read averagedResultIds before the Results
     * rebuild drops that column.
     */
    @SuppressWarnings("unused")
    @DatabaseTable(tableName = "Results")
    static class PartialAnalysisResult {
        @DatabaseField
        public int testId;
        /**
         * The array is stored as a serialized blob, so it can only be decoded through ORMLite, not
         * with plain SQL.
         */
        @DatabaseField(dataType = DataType.SERIALIZABLE)
        public int[] averagedResultIds;
    }

    /**
     * For a non-calibration database, turns each result's averagedResultIds array into ResultLinks
     * rows. Then, in every case, rebuilds Results without averagedResultIds. The read has to
     * happen first because the rebuild drops the column.
     */
    public static void updateAnalysisResultTableAndAddResultLinksTable(DatabaseConnection connection, ConnectionSource source, boolean isCalDb) throws SQLException{
        if(!isCalDb){
            Dao<PartialAnalysisResult, Integer> resultsDao = DaoManager.createDao(source, PartialAnalysisResult.class);
            QueryBuilder<PartialAnalysisResult, Integer> queryBuilder = resultsDao.queryBuilder();
            // Only results that carry an array are loaded. When none do, ResultLinks is not
            // created.
            queryBuilder.where().isNotNull("averagedResultIds");
            List<PartialAnalysisResult> results = queryBuilder.query();
            if(!results.isEmpty()){
                //Create ResultLinks table
                String createTable = "CREATE TABLE `ResultLinks` (`linkType` INTEGER , `resultId` INTEGER REFERENCES Results(testId) ON DELETE CASCADE , `linkedResultId` INTEGER , `resultDate` BIGINT , UNIQUE (`resultId`, `linkedResultId`) )";
                // Indexes ResultLinks by resultId; with SQLite foreign keys enforced, deleting a
                // result also removes its link rows.
                String createResultLinksTableIndex = "CREATE INDEX `ResultLinks_resultId_idx` ON `ResultLinks` ( `resultId` )";
                connection.executeStatement(createTable, DatabaseConnection.DEFAULT_RESULT_FLAGS);
                connection.executeStatement(createResultLinksTableIndex, DatabaseConnection.DEFAULT_RESULT_FLAGS);
                //Extract averagedResultIds to ResultLinks table
                for(PartialAnalysisResult result: results){
                    int[] resultIds = result.averagedResultIds;
                    // Result 20 with [17, 18, 19] gives three rows, (1, 20, 17, date of 17) and so
                    // on. When a linked id has no result, the subquery gives a NULL date.
                    for(int resultId: resultIds){
                        String insertString = "INSERT INTO ResultLinks(linkType, resultId, linkedResultId, resultDate) VALUES " +
                                "(1, " + result.testId + ", " + resultId + ", " +
                                "( SELECT date FROM Results WHERE testId = " + resultId + ") )";
                        connection.executeStatement(insertString, DatabaseConnection.DEFAULT_RESULT_FLAGS);
                    }
                }
            }
        }
        //Copy old analysis results except for averagedResultIds field
        String insertResultQuery = "INSERT INTO Results (testId, type, completionStatus, date, " +
                "serialNumber, passFailGrade, passFailResult, passFailThreshold, passFailGradeMatchScore, typeCalStandard," +
                "latitude, longitude, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, " +
                "thirdGradeMatchScore, gradeLibraryName, base, modelName, nSigma, isAvg, isCalCheck, outlierCalcType, userName, userEmail, " +
                "sentToCloud, duration, dimension, pictureCount)" +
                "SELECT testId, type, completionStatus, date, serialNumber, passFailGrade, passFailResult, passFailThreshold, passFailGradeMatchScore, typeCalStandard, " +
                "latitude, longitude, firstGradeMatch, firstGradeMatchScore, secondGradeMatch, secondGradeMatchScore, thirdGradeMatch, thirdGradeMatchScore, " +
                "gradeLibraryName, base, modelName, nSigma, CASE WHEN averagedResultIds IS NOT NULL THEN 1 ELSE 0 END, 0, 0, userName, userEmail, sentToCloud, " +
                "duration, dimension, pictureCount FROM Resultstmp";
        //Drop and recreate result table without averagedResultIds field
        String createResultTableString = "CREATE TABLE `Results` (`testId` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "`type` INTEGER , `completionStatus` INTEGER , `date` BIGINT , `serialNumber` VARCHAR , " +
                "`passFailGrade` VARCHAR , `passFailResult` INTEGER , `passFailThreshold` DOUBLE PRECISION , " +
                "`passFailGradeMatchScore` DOUBLE PRECISION , `typeCalStandard` VARCHAR , `latitude` DOUBLE PRECISION , " +
                "`longitude` DOUBLE PRECISION , `firstGradeMatch` VARCHAR , `firstGradeMatchScore` DOUBLE PRECISION , " +
                "`secondGradeMatch` VARCHAR , `secondGradeMatchScore` DOUBLE PRECISION , `thirdGradeMatch` VARCHAR , " +
                "`thirdGradeMatchScore` DOUBLE PRECISION , `gradeLibraryName` VARCHAR , " +
                "`base` VARCHAR , `modelName` VARCHAR , `nSigma` DOUBLE PRECISION , `isAvg` SMALLINT , " +
                "`isCalCheck` SMALLINT , `outlierCalcType` SMALLINT , " +
                "`userName` VARCHAR , `userEmail` VARCHAR , " +
                "`sentToCloud` BOOLEAN , `duration` BIGINT, `dimension` STRING, `pictureCount` INTEGER DEFAULT 0 )";
        // Created after the copy because the index must belong to the rebuilt table. It has no IF
        // NOT EXISTS, so the name must be free by then.
        String createResultTableIndex = "CREATE INDEX `Results_date_idx` ON `Results` ( `date` )";
        // The copy sets isAvg to 1 where averagedResultIds was non-null and 0 otherwise, and
        // starts isCalCheck and outlierCalcType at 0. It also selects passFailThreshold and
        // pictureCount, so the steps that add those columns must already have run.
        DBUpgradeUtils.renameAndCopyTable(connection, "Results", createResultTableString, insertResultQuery);
        connection.executeStatement(createResultTableIndex, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Ensures both test-info value tables exist and each has a valueType column. Every action is
     * guarded, so the step can run more than once.
     */
    public static void addTestInfoValueTypeColumn(DatabaseConnection connection) throws SQLException {
        // Create these tables if they are missing
        String createTestInfoTemplateFieldValueStatement = "CREATE TABLE IF NOT EXISTS `TestInfoTemplateFieldValue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `isSelected` SMALLINT , `linkedValueId` BIGINT , `order` INTEGER , `testInfoTemplateField_id` INTEGER REFERENCES TestInfoTemplateField(id) ON DELETE CASCADE , `value` VARCHAR )";
        connection.executeStatement(createTestInfoTemplateFieldValueStatement, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Adds the column only when the existence check says it is missing.
        if(!DBUpgradeUtils.doesColumnExist(connection, "TestInfoTemplateFieldValue", "valueType")) {
            String testInfoValueType = "ALTER TABLE TestInfoTemplateFieldValue ADD COLUMN valueType INTEGER";
            connection.executeStatement(testInfoValueType, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }

        String createTestInfoValueTable = "CREATE TABLE IF NOT EXISTS `TestInfoValue` (`analysisResult_id` INTEGER REFERENCES Results(testId) ON DELETE CASCADE , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `testInfoTemplateField_id` INTEGER , `value` VARCHAR , `valueId` BIGINT )";
        connection.executeStatement(createTestInfoValueTable, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        // Same guard for TestInfoValue, which was itself created just above if it was missing.
        if(!DBUpgradeUtils.doesColumnExist(connection, "TestInfoValue", "valueType")) {
            String testInfoValueType = "ALTER TABLE TestInfoValue ADD COLUMN valueType INTEGER";
            connection.executeStatement(testInfoValueType, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }
    }

    public static void addConfigurationRequestColumns(DatabaseConnection connection) throws SQLException {
        // Does nothing when the table is absent. The three columns are not checked one by one, so
        // they must not already exist.
        if (DBUpgradeUtils.doesTableExist(connection, "ConfigurationRequest")) {
            connection.executeStatement("ALTER TABLE ConfigurationRequest ADD COLUMN fileId STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);
            connection.executeStatement("ALTER TABLE ConfigurationRequest ADD COLUMN size INTEGER", DatabaseConnection.DEFAULT_RESULT_FLAGS);
            connection.executeStatement("ALTER TABLE ConfigurationRequest ADD COLUMN hash STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }
    }

    /**
     * Drops the whole ConfigurationRequest table, with all its rows.
     */
    public static void dropConfigurationRequestColumns(DatabaseConnection connection) throws SQLException {
        connection.executeStatement("DROP TABLE IF EXISTS ConfigurationRequest", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Each column is checked before it is added, so the step can run again without a
     * duplicate-column error; nothing happens if TransactionLog is missing.
     */
    public static void addTransactionLogFields(DatabaseConnection connection) throws SQLException {
        if (DBUpgradeUtils.doesTableExist(connection, "TransactionLog")) {
            if (!DBUpgradeUtils.doesColumnExist(connection, "TransactionLog", "subActions")) {
                connection.executeStatement("ALTER TABLE TransactionLog ADD COLUMN subActions BLOB", DatabaseConnection.DEFAULT_RESULT_FLAGS);
            }
            if (!DBUpgradeUtils.doesColumnExist(connection, "TransactionLog", "origin")) {
                connection.executeStatement("ALTER TABLE TransactionLog ADD COLUMN origin STRING", DatabaseConnection.DEFAULT_RESULT_FLAGS);
            }
        }
    }

    public static void addIsSpectraAvgColumn(DatabaseConnection connection) throws SQLException {
        // The DEFAULT gives every existing result 0.
        String addColumnSql = "ALTER TABLE `Results` ADD COLUMN `isSpectraAvg` SMALLINT DEFAULT 0";
        connection.executeStatement(addColumnSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    public static void addAnalysisFlagsColumn(DatabaseConnection connection, int defaultValue) throws SQLException {
        // The caller's value is spliced into the DEFAULT clause, so every existing result takes
        // it.
        String addColumnSql = "ALTER TABLE `Results` ADD COLUMN `analysisFlags` INTEGER DEFAULT " + defaultValue;
        connection.executeStatement(addColumnSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    public static void addIValue3Column(DatabaseConnection connection) throws SQLException {
        // Guarded by the existence check, so running twice leaves one iValue3 column.
        if (!DBUpgradeUtils.doesColumnExist(connection, "ResultItem", "iValue3")) {
            String addColumnSql = "ALTER TABLE `ResultItem` ADD COLUMN `iValue3` INTEGER";
            connection.executeStatement(addColumnSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }
    }

    /**
     * Moves the library name into modelName, then clears gradeLibraryName.
     */
    public static void copyLibNameToModelName(DatabaseConnection connection) throws SQLException {
        // Only rows with NULL modelName take the library name. A row with modelName NULL and
        // gradeLibraryName 'L' ends with modelName 'L'.
        String copyFpLibNameSql = "UPDATE `Results` SET `modelName` = `gradeLibraryName` WHERE `modelName` IS NULL";
        connection.executeStatement(copyFpLibNameSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Must run after the copy; it clears gradeLibraryName on every row, including rows whose
        // modelName was already set.
        String clearGradeLibNameSql = "UPDATE `Results` SET `gradeLibraryName` = NULL";
        connection.executeStatement(clearGradeLibNameSql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * ORMLite view of Results limited to the user and location fields being encrypted.
     */
    @SuppressWarnings("unused")
    @DatabaseTable(tableName = "Results")
    static class AnalysisResultUserInfo {
        /**
         * allowGeneratedIdInsert lets rows keep their existing testId instead of getting a
         * generated one.
         */
        @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
        private int testId;
        @DatabaseField() private String userName;
        @DatabaseField() private String userEmail;
        @DatabaseField() private Double latitude;
        @DatabaseField() private Double longitude;
    }

    /**
     * Encrypts one Results column. It reads the distinct values and, for each non-empty one,
     * issues a single UPDATE that replaces every row holding that cleartext with its encrypted
     * text.
     */
    private static void encryptUserInfoField(DatabaseConnection connection, ConnectionSource source, byte[] encryptionKey, String fieldName) throws SQLException {
        Dao<AnalysisResultUserInfo, Integer> resultsDao = DaoManager.createDao(source, AnalysisResultUserInfo.class);
        QueryBuilder<AnalysisResultUserInfo, Integer> queryBuilder = resultsDao.queryBuilder();
        // Only the requested column is read, so the other members of each object stay unset;
        // distinct gives one UPDATE per value rather than one per row.
        queryBuilder.selectColumns(fieldName).distinct();
        List<AnalysisResultUserInfo> results = queryBuilder.query();
        if(!results.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (AnalysisResultUserInfo result : results) {
                String fieldCleartextValue;
                // Picks the cleartext for the requested column. Latitude and longitude go through
                // Double.toString, so 45.5 becomes "45.5".
                if (fieldName.equals("userEmail")) {
                    fieldCleartextValue =  result.userEmail;
                } else if(fieldName.equals("userName")) {
                    fieldCleartextValue =  result.userName;
                } else if(fieldName.equals("latitude") && result.latitude != null) {
                    fieldCleartextValue = result.latitude.toString();
                } else {
                    // A null latitude or longitude is skipped, and so is any column name other
                    // than the four handled here.
                    if (!fieldName.equals("longitude") || result.longitude == null) {
                        continue;
                    }
                    fieldCleartextValue = result.longitude.toString();
                }
                if (!StringUtils.isEmptyString(fieldCleartextValue)) {
                    sb.setLength(0);
                    sb.append("UPDATE Results SET ");
                    sb.append(fieldName);
                    sb.append(" = '");
                    // Encrypted with the caller's key. The WHERE below still matches on the old
                    // cleartext, so every row that shared it is updated together.
                    sb.append(EncryptUtils.encrypt(encryptionKey, fieldCleartextValue));
                    sb.append("'");
                    sb.append(" WHERE ");
                    sb.append(fieldName);
                    sb.append(" = '");
                    // Doubles single quotes so the cleartext can sit inside a SQL string literal;
                    // "it's" becomes 'it''s'.
                    sb.append(fieldCleartextValue.replace("'", "''"));
                    sb.append("'");
                    NGUserDataStorage.sLogger.info("encryptUserInfo Executing update for field: {}", fieldName);
                    connection.executeStatement(sb.toString(), DatabaseConnection.DEFAULT_RESULT_FLAGS);
                }
            }
        }
    }

    /**
     * Casts latitude and longitude to text on every row, even without a key. With a key, it
     * encrypts the Results user and location fields, then TransactionLog users and
     * ConfigurationRequest user names.
     */
    public static void encryptUserInfo(DatabaseConnection connection, ConnectionSource source, byte[] encryptionKey) throws SQLException {
        // Store latitude and longitude values as text
        connection.executeStatement("UPDATE Results SET latitude = CAST(latitude AS TEXT), longitude = CAST(longitude AS TEXT)", DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Without a key only the cast runs. With one, the final statement ORs 128 into
        // analysisFlags for every result, so 3 becomes 131, 128 stays 128 and NULL stays NULL. The
        // analysisFlags column, TransactionLog and ConfigurationRequest must already exist.
        if (encryptionKey != null) {
            encryptUserInfoField(connection, source, encryptionKey, "userName");
            encryptUserInfoField(connection, source, encryptionKey, "userEmail");
            encryptUserInfoField(connection, source, encryptionKey, "latitude");
            encryptUserInfoField(connection, source, encryptionKey, "longitude");

            // Encrypt any existing values in TransactionLog
            encryptTransactionLogUserField(connection, source, encryptionKey);

            // Encrypt any existing values in ConfigurationRequest
            encryptConfigurationRequestUserNameField(connection, source, encryptionKey);

            // Set the flag for all existing analysis results.
            connection.executeStatement("UPDATE Results SET analysisFlags = analysisFlags | 128", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }
    }

    /**
     * Encrypts TransactionLog.user the same way: one UPDATE per distinct non-empty value, matched
     * on the old cleartext.
     */
    private static void encryptTransactionLogUserField(DatabaseConnection connection, ConnectionSource source, byte[] encryptionKey) throws SQLException {
        Dao<TransactionLog, Integer> logDao = DaoManager.createDao(source, TransactionLog.class);
        QueryBuilder<TransactionLog, Integer> queryBuilder = logDao.queryBuilder();
        // Only the user column is fetched, with duplicates removed.
        queryBuilder.selectColumns("user").distinct();
        List<TransactionLog> logs = queryBuilder.query();
        if(!logs.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (TransactionLog log : logs) {
                String userValue = log.getUser();
                if (!StringUtils.isEmptyString(userValue)) {
                    sb.setLength(0);
                    sb.append("UPDATE TransactionLog SET user = '");
                    sb.append(EncryptUtils.encrypt(encryptionKey, userValue));
                    sb.append("' WHERE user = '");
                    // The cleartext is quote-escaped for the WHERE literal, as in
                    // encryptUserInfoField.
                    sb.append(userValue.replace("'", "''"));
                    sb.append("'");
                    NGUserDataStorage.sLogger.info("encryptTransactionLogUserField Executing update");
                    connection.executeStatement(sb.toString(), DatabaseConnection.DEFAULT_RESULT_FLAGS);
                }
            }
        }
    }

    /**
     * Encrypts ConfigurationRequest.userName the same way, one UPDATE per distinct non-empty name.
     */
    private static void encryptConfigurationRequestUserNameField(DatabaseConnection connection, ConnectionSource source, byte[] encryptionKey) throws SQLException {
        Dao<ConfigurationRequest, Integer> configDao = DaoManager.createDao(source, ConfigurationRequest.class);
        QueryBuilder<ConfigurationRequest, Integer> queryBuilder = configDao.queryBuilder();
        queryBuilder.selectColumns("userName").distinct();
        List<ConfigurationRequest> configs = queryBuilder.query();
        if(!configs.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (ConfigurationRequest config : configs) {
                // Only userName was selected, so the getter returns that column's value.
                String userNameValue = config.getUserName();
                if (!StringUtils.isEmptyString(userNameValue)) {
                    sb.setLength(0);
                    sb.append("UPDATE ConfigurationRequest SET userName = '");
                    sb.append(EncryptUtils.encrypt(encryptionKey, userNameValue));
                    sb.append("' WHERE userName = '");
                    sb.append(userNameValue.replace("'", "''"));
                    sb.append("'");
                    NGUserDataStorage.sLogger.info("encryptConfigurationRequestUserNameField Executing update");
                    connection.executeStatement(sb.toString(), DatabaseConnection.DEFAULT_RESULT_FLAGS);
                }
            }
        }
    }
}
