/*
 * Provides SQL helpers for schema upgrades on a SQLite database reached through an ORMLite
 * DatabaseConnection. Upgrade work runs between startUpgrade and finishUpgrade, which wrap it in
 * one transaction with foreign-key enforcement off and legacy rename behaviour on.
 * rollbackTransaction undoes the work on failure, and the schema version is kept in SQLite's
 * user_version.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUpgradeUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(DBUpgradeUtils.class.getSimpleName());

	static final String TURN_ON_FOREIGN_KEY_STATEMENT = "PRAGMA foreign_keys=1";
	static final String TURN_OFF_FOREIGN_KEY_STATEMENT = "PRAGMA foreign_keys=0";

	static final String TURN_ON_LEGACY_ALTER_TABLE = "PRAGMA legacy_alter_table=1";
	static final String TURN_OFF_LEGACY_ALTER_TABLE = "PRAGMA legacy_alter_table=0";

	static final String BEGIN_TRANSACTION = "BEGIN TRANSACTION";
	static final String END_TRANSACTION = "COMMIT";
	static final String ROLLBACK_TRANSACTION = "ROLLBACK";

	/**
	 * Rebuilds a table under a new schema. The old table becomes tableName plus tmp,
	 * tableCreationStmt must recreate tableName, and insertQuery must select from the tmp name;
	 * for example Results is renamed to Resultstmp before its rows are copied back.
	 */
	static <T> void renameAndCopyTable(DatabaseConnection connection,
									   String tableName,
									   String tableCreationStmt,
									   String insertQuery) throws SQLException {

		String tempTableName = tableName + "tmp";

		// Rename the existing table
		connection.executeStatement("ALTER TABLE " + tableName + " RENAME TO " + tempTableName, DatabaseConnection.DEFAULT_RESULT_FLAGS);

		// Create the table with the new schema
		connection.executeStatement(tableCreationStmt, DatabaseConnection.DEFAULT_RESULT_FLAGS);

		// Copy the data from the old table to the new table
		connection.executeStatement(insertQuery, DatabaseConnection.DEFAULT_RESULT_FLAGS);

		// Drop the old table
		connection.executeStatement("DROP TABLE " + tempTableName, DatabaseConnection.DEFAULT_RESULT_FLAGS);
	}

	static void startUpgrade(DatabaseConnection connection) throws SQLException {
		connection.executeStatement(TURN_OFF_FOREIGN_KEY_STATEMENT, DatabaseConnection.DEFAULT_RESULT_FLAGS);
		connection.executeStatement(TURN_ON_LEGACY_ALTER_TABLE, DatabaseConnection.DEFAULT_RESULT_FLAGS);
		connection.executeStatement(BEGIN_TRANSACTION, DatabaseConnection.DEFAULT_RESULT_FLAGS);
	}

	static void finishUpgrade(DatabaseConnection connection) throws SQLException {
		connection.executeStatement(END_TRANSACTION, DatabaseConnection.DEFAULT_RESULT_FLAGS);
		connection.executeStatement(TURN_OFF_LEGACY_ALTER_TABLE, DatabaseConnection.DEFAULT_RESULT_FLAGS);
		connection.executeStatement(TURN_ON_FOREIGN_KEY_STATEMENT, DatabaseConnection.DEFAULT_RESULT_FLAGS);
	}

	/**
	 * user_version is an integer SQLite keeps in the database header; it is 0 on a new database.
	 */
	static int getSchemaVersion(DatabaseConnection connection) throws SQLException {
		return (int) connection.queryForLong("PRAGMA user_version;");
	}

	static void setSchemaVersion(final DatabaseConnection connection, String dbName, int version) throws SQLException {
		NGUserDataStorage.sLogger.info("{}: Setting DB schema version to: {}", dbName, version);
		final String dbVersionStmt = String.format(Locale.US, "PRAGMA user_version=%d;", version);
		connection.executeStatement(dbVersionStmt, DatabaseConnection.DEFAULT_RESULT_FLAGS);
	}

	/**
	 * Logs rather than throws, so it can run from a catch block without replacing the original
	 * exception.
	 */
	static void rollbackTransaction(DatabaseConnection connection) {
		try {
			connection.executeStatement(ROLLBACK_TRANSACTION, DatabaseConnection.DEFAULT_RESULT_FLAGS);
		} catch (Exception ex) {
			LOGGER.error("unable to rollback transaction: ", ex);
		}
	}

	/**
	 * Values reach the update helpers as raw text, so string values need these quotes, e.g. abc
	 * becomes 'abc'.
	 */
	static String quoteStringValue(String value) {
		return String.format("'%s'", value);
	}

	static void updateField(DatabaseConnection connection,
								   String tableName,
								   String columnName,
								   Object value) throws SQLException {
		updateFieldWithConditions(connection, tableName, columnName, value, null);
	}

	static void updateFieldWithCondition(DatabaseConnection connection,
								   String tableName,
								   String columnName,
								   Object value,
								   Triple<String, String, Object> condition) throws SQLException {
		updateFieldWithConditions(connection, tableName, columnName, value, Collections.singletonList(condition));
	}


	static void updateFieldWithConditions(DatabaseConnection connection,
										  String tableName,
										  String columnName,
										  Object value,
										  List<Triple<String, String, Object>> conditions)
			throws SQLException {

		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ").append(tableName)
				.append(" SET ").append(columnName)
				.append(" = ").append(value);

		// Each condition is column, operator and value, joined with AND; e.g. (type, =, 2) and
		// (id, >, 5) give WHERE type = 2 AND id > 5. A null or empty list leaves out WHERE and
		// updates every row.
		if(conditions != null && !conditions.isEmpty()) {
			builder.append(" WHERE ");
			Iterator<Triple<String, String, Object>> iterator = conditions.iterator();
			while(iterator.hasNext()) {
				Triple<String, String, Object> condition = iterator.next();
				builder.append(condition.getLeft()).append(" ")
						.append(condition.getMiddle()).append(" ")
						.append(condition.getRight());
				if(iterator.hasNext()) {
					builder.append(" AND ");
				}
			}
		}

		String executedStatement = builder.toString();
		NGUserDataStorage.sLogger.info("Executing: {}", executedStatement);

		int numUpdatesRows = connection.executeStatement(executedStatement, DatabaseConnection.DEFAULT_RESULT_FLAGS);
		NGUserDataStorage.sLogger.info("Updated {} rows", numUpdatesRows);
	}
	static boolean doesColumnExist(DatabaseConnection connection,
										  String tableName,
										  String columnName) throws SQLException {
		// Searches the table's stored CREATE statement for the column name inside backticks. INSTR
		// returns a 1-based position or 0, so only a backtick-quoted name counts as found.
		String query = "SELECT INSTR(sql, '`" + columnName + "`') FROM sqlite_master WHERE name = '" + tableName + "'";
		long queryResult = connection.queryForLong(query);
		boolean colExists = queryResult > 0;
		if(!colExists) {
			NGUserDataStorage.sLogger.warn("{} table does not have column {}!", tableName, columnName);
		}
		return colExists;
	}

	static boolean doesTableExist(DatabaseConnection connection, String tableName) throws SQLException {
		// Only entries of type table count, so a view or index with this name does not.
		String query = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + tableName + "'";
		long queryResult = connection.queryForLong(query);
		return queryResult >= 1;
	}

}
