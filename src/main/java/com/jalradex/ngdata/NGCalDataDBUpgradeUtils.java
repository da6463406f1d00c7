/*
 * Holds one-off schema and data migrations for the calibration database, each a static step run
 * against an open DatabaseConnection that throws SQLException on failure. Columns are added either
 * with ALTER TABLE ADD COLUMN or by rebuilding a table through DBUpgradeUtils.renameAndCopyTable.
 * That rebuild takes a new CREATE statement and an INSERT ... SELECT from the old copy, and
 * indexes are added afterwards where needed. The type remapping step rewrites names first and
 * ordinals last, across several tables.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.support.DatabaseConnection;
import com.jalradex.ApplicationType;

import java.sql.SQLException;

import org.apache.commons.lang3.tuple.Triple;

public class NGCalDataDBUpgradeUtils {

    /**
     * Maps all rows that still use the old FastAlloy ordinal (0) to the Alloy application type.
     * @param dbConn
     * @throws SQLException 
     */
    static void updateFastAlloyToAlloyAppType(DatabaseConnection dbConn) throws SQLException {
        
        String fastAlloyOrdinal = "0";
        
        // The filter column resolves to "type", which every table updated below also uses, so this
        // one filter serves them all; the ordinal is passed as the string "0".
        Triple<String, String, Object> filter = Triple.of(NGXModel.TYPE_COLUMN, "=", fastAlloyOrdinal);

        // Renames matching ModeConfiguration rows to the Alloy constant's name, passed through
        // quoteStringValue before it is used as the new value.
        DBUpgradeUtils.updateFieldWithCondition(dbConn, ModeConfiguration.TABLE_NAME, ModeConfiguration.NAME_COLUMN,
                DBUpgradeUtils.quoteStringValue(ApplicationType.Alloy.name()), filter);
        
        DBUpgradeUtils.updateFieldWithCondition(dbConn, ModeConfiguration.TABLE_NAME, ModeConfiguration.NAME_COLUMN,
                DBUpgradeUtils.quoteStringValue(ApplicationType.Alloy.name()), filter);
        
        String aluminumName = DBUpgradeUtils.quoteStringValue(ApplicationType.Aluminum.name());
        String aluminumTypeString = Integer.toString(ApplicationType.Aluminum.ordinal());
        // Rows that already hold the Aluminum ordinal get their name set to the Aluminum
        // constant's name.
        Triple<String, String, Object> aluminumFilter = Triple.of(ModeConfiguration.TYPE_COLUMN, "=", aluminumTypeString);
        DBUpgradeUtils.updateFieldWithCondition(dbConn, ModeConfiguration.TABLE_NAME, ModeConfiguration.NAME_COLUMN,
                aluminumName, aluminumFilter);

        String newAlloyOrdinal = Integer.toString(ApplicationType.Alloy.ordinal());
        
        /*
         * now map all fastalloy references in all tables to the new Alloy appType refs. the name updates above
         * filter on the old type ordinal, so they must run before the type column of ModeConfiguration is changed
         */
        DBUpgradeUtils.updateFieldWithCondition(dbConn, ModeConfiguration.TABLE_NAME, ModeConfiguration.TYPE_COLUMN, newAlloyOrdinal, filter);
        // These tables are addressed by literal names rather than constants, so they must match
        // the table names their entity classes declare.
        DBUpgradeUtils.updateFieldWithCondition(dbConn, "BeamSettings", "type", newAlloyOrdinal, filter);
        DBUpgradeUtils.updateFieldWithCondition(dbConn, NGXModel.TABLE_NAME, NGXModel.TYPE_COLUMN, newAlloyOrdinal, filter);
        DBUpgradeUtils.updateFieldWithCondition(dbConn, "Standard", "type", newAlloyOrdinal, filter);
        DBUpgradeUtils.updateFieldWithCondition(dbConn, "Results", "type", newAlloyOrdinal, filter);

    }

    static void addBeamInfoToDerivativeCalModel(DatabaseConnection dbConn) throws SQLException {
        
        // The new BLOB columns start as NULL in existing rows; adding a column that already exists
        // makes the statement fail, so this step runs once per database.
        String alterCalModelTableStatement = "ALTER TABLE DerivativeCalModel ADD COLUMN beamTimes BLOB";

        dbConn.executeStatement(alterCalModelTableStatement, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        String alterCalModelTableEnabledBeamsStatement = "ALTER TABLE DerivativeCalModel ADD COLUMN enabledBeams BLOB";

        dbConn.executeStatement(alterCalModelTableEnabledBeamsStatement, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        
    }

    static void addPropertiesToStandardsTable(DatabaseConnection dbConn) throws SQLException {

        // Ids are copied explicitly so existing references to standard ids stay valid. base and
        // the three flag columns are left out, so copied rows get a NULL base and FALSE flags from
        // the defaults. The SELECT reads Standardtmp, relying on renameAndCopyTable to leave the
        // old rows under that name.
        String insertStatement = "INSERT INTO Standard(id, name, type, model_id, derivativeCalModel_id, beamTimes, unit) SELECT id, name, type, model_id, derivativeCalModel_id, beamTimes, unit FROM Standardtmp";

        String stdTable = "`Standard`";
        // The UNIQUE clause over model, derivative model, type and name makes the copy fail if the
        // old table held duplicates of that combination.
        String tableCreate = "CREATE TABLE "
                + stdTable
                + " (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `model_id` INTEGER REFERENCES Model(id) ON DELETE CASCADE , `derivativeCalModel_id` INTEGER REFERENCES DerivativeCalModel(id) ON DELETE CASCADE , `type` INTEGER , `name` VARCHAR NOT NULL , `base` VARCHAR , `beamTimes` VARCHAR , `unit` VARCHAR, `isTypeCalibrationStandard` BOOLEAN DEFAULT FALSE , `isDriftCorrectionStandard` BOOLEAN DEFAULT FALSE , `isFactoryStandard` BOOLEAN DEFAULT FALSE , UNIQUE (`model_id`,`derivativeCalModel_id`,`type`,`name`) )";

        DBUpgradeUtils.renameAndCopyTable(dbConn, "Standard", tableCreate, insertStatement);

        // The rebuilt table has no indexes of its own, so the type and flag indexes are created
        // after the copy.
        String typeIndex = "CREATE INDEX `Standard_type_idx` ON `Standard` ( `type` )";

        dbConn.executeStatement(typeIndex, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        String dcStdIndex = "CREATE INDEX `Standard_isDriftCorrectionStandard_idx` ON `Standard` ( `isDriftCorrectionStandard` )";

        dbConn.executeStatement(dcStdIndex, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        String typeCalStdIndex = "CREATE INDEX `Standard_isTypeCalibrationStandard_idx` ON `Standard` ( `isTypeCalibrationStandard` )";
        dbConn.executeStatement(typeCalStdIndex, DatabaseConnection.DEFAULT_RESULT_FLAGS);

    }

    static void addPictureCountField(DatabaseConnection dbConn) throws SQLException {

        // Existing result rows get 0 through the DEFAULT clause.
        String alterResultsTableStatement = "ALTER TABLE Results ADD COLUMN pictureCount INTEGER DEFAULT 0";

        dbConn.executeStatement(alterResultsTableStatement, DatabaseConnection.DEFAULT_RESULT_FLAGS);

    }

    static void removeUnusedSettingsColumns(DatabaseConnection dbConn) throws SQLException {
        String tableCreate = "CREATE TABLE IF NOT EXISTS `Settings` ("+
                "`acquisitionConfigs` BLOB , "+ 
                "`autoExport` SMALLINT , "+
                "`exportCSV` SMALLINT , "+ 
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT , "+
                "`serialNumber` VARCHAR )";

        // id and serialNumber are not selected, so copied rows receive new autoincrement ids and a
        // NULL serialNumber, while autoExport and exportCSV carry over.
        String insertStatement = "INSERT INTO Settings (acquisitionConfigs, autoExport, exportCSV) " +
                "SELECT acquisitionConfigs, autoExport, exportCSV from Settingstmp";

        DBUpgradeUtils.renameAndCopyTable(dbConn, "Settings", tableCreate, insertStatement);

    }

    static void removeExportColumnsFromSettings(DatabaseConnection dbConn) throws SQLException {
        String tableCreate = "CREATE TABLE IF NOT EXISTS `Settings` ("+
                "`acquisitionConfigs` BLOB , "+ 
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT , "+
                "`serialNumber` VARCHAR )";

        // Drops autoExport and exportCSV by leaving them out of the new table. serialNumber is
        // copied, so the old table must already have that column, and ids are again regenerated.
        String insertStatement = "INSERT INTO Settings (acquisitionConfigs, serialNumber) " +
                "SELECT acquisitionConfigs, serialNumber from Settingstmp";

        DBUpgradeUtils.renameAndCopyTable(dbConn, "Settings", tableCreate, insertStatement);

    }

}
