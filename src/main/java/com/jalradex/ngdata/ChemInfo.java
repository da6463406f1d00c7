/*
 * Holds one element's concentration and uncertainty within one analysis result as an ORMLite row
 * in the Chemistry table. Rows are tied to a result through analysisResult_id, which the copy
 * constructor leaves at 0, so setAnalysisResultId must run before saving. Each result may have at
 * most one row per atomic number.
 */
package com.jalradex.ngdata;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ngdata.model.IChemInfo;

import java.io.Serializable;

@DatabaseTable(tableName = ChemInfo.TABLE_NAME)
public class ChemInfo implements IChemInfo, Serializable {


	static final String TABLE_NAME = "Chemistry";
	static final String ANALYSIS_RESULT_ID_COLUMN = "analysisResult_id";
	static final String ATOMIC_NUMBER_COLUMN = "atomicNumber";
	static final String PERCENT_COLUMN = "percent";
	static final String UNCERTAINTY_COLUMN = "uncertainty";
	static final String TYPE_COLUMN = "type";


	/**
	 * Together with atomicNumber this forms a unique combination, and deleting the Results row
	 * cascades to these rows when foreign keys are enabled.
	 */
	@DatabaseField(index = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
	private int analysisResult_id; // foreign key

	@DatabaseField(uniqueCombo = true)
	private int atomicNumber;
	
	@DatabaseField
	private double percent;
	
	@DatabaseField
	private double uncertainty;

	@DatabaseField
	private int type;


	public ChemInfo() {

	}

	public ChemInfo(IChemInfo copy) {
		this.atomicNumber = copy.getAtomicNumber();
		this.percent = copy.getPercent();
		this.uncertainty = copy.getUncertainty();
		this.type = copy.getType();
	}

	public void setAtomicNumber(int atomicNumber) {
		this.atomicNumber = atomicNumber;
	}

	void setAnalysisResultId(int analysisResultId) {
		this.analysisResult_id = analysisResultId;
	}

	int getTestId() {
		return analysisResult_id;
	}
	
	public void setPercent(double percent) {
		this.percent = percent;
	}

	public void setUncertainty(double uncertainty) {
		this.uncertainty = uncertainty;
	}
	
	@Override
	public int getAtomicNumber() {
		return atomicNumber;
	}

	@Override
	public double getPercent() {
		return percent;
	}
	
	@Override
	public double getUncertainty() {
		return uncertainty;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Equality looks only at atomicNumber, ignoring percent, uncertainty, type and result id, so
	 * hash sets treat two readings of the same element as duplicates.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ChemInfo chemInfo = (ChemInfo) o;

		if (atomicNumber != chemInfo.atomicNumber) return false;

		return true;
	}

	/**
	 * Consistent with equals; Guava's varargs hash gives 31 + atomicNumber, e.g. 57 for atomic
	 * number 26.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(atomicNumber);
	}
}
