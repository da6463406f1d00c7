/*
 * Join table that links formulas to test results, one row per pairing; the formulaId and resultId
 * pair is unique, and the database removes a row when either referenced formula or result row is
 * deleted.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FormulaToResults.TABLE_NAME)
class FormulaToResults {
	static final String TABLE_NAME = "FormulaToResults";
	static final String RESULT_ID_COLUMN = "resultId";
	static final String FORMULA_ID_COLUMN = "formulaId";

	/**
	 * Surrogate key generated on insert.
	 */
	@DatabaseField(generatedId = true)
    private int id;
	
	@DatabaseField(uniqueCombo = true, columnDefinition = "INTEGER REFERENCES " + Formula.TABLE_NAME + "(id) ON DELETE CASCADE")
    int formulaId;

    /**
     * The index speeds queries that filter by resultId.
     */
    @DatabaseField(index = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
    int resultId;
    
    public int getFormulaId() {
		return formulaId;
	}
    
    public int getId() {
		return id;
	}
    
    void setId(int id) {
		this.id = id;
	}

    void setFormulaId(int id) {
		this.formulaId = id;
	}
    
    public int getResultId(){ return resultId;}

    void setResultId(int id){ this.resultId = id;}

}
