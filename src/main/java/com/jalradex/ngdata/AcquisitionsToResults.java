/*
 * ORMLite-mapped link table tying acquisitions to a result, with a processed flag and a beam
 * number per row.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AcquisitionsToResults.TABLE_NAME)
public class AcquisitionsToResults {
	static final String TABLE_NAME = "AcquisitionsToResults";
	static final String RESULT_ID_COLUMN = "resultId";
	static final String ACQUISITION_ID_COLUMN = "acquisitionId";
	static final String IS_PROCESSED_COLUMN = "isProcessed";
	static final String BEAM_COLUMN = "beam";

	/**
	 * Foreign key to Results.testId; deleting that result cascades and deletes these rows.
	 */
	@DatabaseField(uniqueCombo = true, columnName = RESULT_ID_COLUMN, columnDefinition="INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
	int resultId;

	/**
	 * The acquisition id is the primary key, so each acquisition has at most one row here;
	 * deleting the acquisition deletes its row.
	 */
	@DatabaseField(columnName = ACQUISITION_ID_COLUMN, columnDefinition = "INTEGER PRIMARY KEY REFERENCES Acquisition(id) ON DELETE CASCADE")
	int acquisitionId;

	/**
	 * These two columns take their field names by default, which match IS_PROCESSED_COLUMN and
	 * BEAM_COLUMN.
	 */
	@DatabaseField
	boolean isProcessed;

	@DatabaseField
	int beam;

	public int getAcquisitionId() {
		return acquisitionId;
	}

	public int getResultId() {
		return resultId;
	}
}
