/*
 * Maps one standardization action row, tied to a formula by id. It keeps a standard id, a
 * serialized Double range and an in-use flag, each with a plain getter and setter.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.Range;

@DatabaseTable(tableName= StandardizationAction.TABLE_NAME)
public class StandardizationAction
{
	static final String TABLE_NAME = "StandardizationAction";
	/**
	 * These names match the field names, which ORMLite uses as column names by default.
	 */
	static final String FORMULA_ID_COLUMN = "formulaId";
	static final String IN_USE_COLUMN = "inUse";

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * A plain int column whose SQL definition references Formula(id) with cascade delete, not an
	 * ORMLite foreign object.
	 */
	@DatabaseField(columnDefinition = "INTEGER REFERENCES Formula(id) ON DELETE CASCADE")
	private int formulaId;

	/**
	 * Stays -1 until setStandardId is called.
	 */
	@DatabaseField
	private int standardId = -1;


	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Range<Double> range;


	@DatabaseField
	private boolean inUse;

	public int getId()
	{
		return id;
	}
	void setId( int id )
	{
		this.id = id;
	}

	public int getFormulaId()
	{
		return formulaId;
	}

	public void setFormulaId( int formulaId )
	{
		this.formulaId = formulaId;
	}

	public int getStandardId()
	{
		return standardId;
	}

	public void setStandardId(int standardID) {
		this.standardId = standardID;
	}

	public Range<Double> getRange()
	{
		return range;
	}

	public void setRange(Range<Double> range)
	{
		this.range = range;
	}


	/**
	 * Package-private, so only code in this package can change the flag.
	 */
	void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}
	boolean isInUse()
	{
		return inUse;
	}

}
