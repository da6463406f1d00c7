/*
 * One ORMLite row of per-element parameters belonging to an InverseMatrixSetup: a parameter
 * string, a region range and class, and the standard it refers to. The setup is attached through
 * setParentCollection, and the standard's name is cached in a field that is not persisted.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = InverseMatrixParams.TABLE_NAME)
public class InverseMatrixParams extends TableHasCollection
{
	static final String TABLE_NAME = "InverseMatrixParams";

	static final String ID_COLUMN = "id";
	static final String SETUP_ID_COLUMN = "inverseMatrixSetup_id";
	static final String STANDARD_ID_COLUMN = "standard_id";

	/**
	 * Standard, setup and element form a unique combination, and deleting the referenced standard
	 * or setup deletes this row.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, uniqueCombo = true, maxForeignAutoRefreshLevel = 1, columnDefinition = "INTEGER REFERENCES Standard(id) ON DELETE CASCADE")
	private transient NGXStandard standard;
	
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES " + InverseMatrixSetup.TABLE_NAME + "(id) ON DELETE CASCADE")
	private transient InverseMatrixSetup inverseMatrixSetup;
	
	/**
	 * The links and the id are transient, so Java serialization skips them.
	 */
	@DatabaseField(generatedId = true)
    private transient int id;
	
	@DatabaseField
    private String params;
    
    @DatabaseField(uniqueCombo = true)
    private int element;
    
    @DatabaseField
    private double regionMin;
    
    @DatabaseField
    private double regionMax;
    
    /**
     * Stored as the enum ordinal.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass;


    public int getId() { return id; }
    public String getParams() { return params; }
    public void setParams(String strParams) { params = strParams; }

    @Override
    public void setParentCollection(Object parent)
	{
    	// A parent of any other type is ignored.
    	if (parent instanceof InverseMatrixSetup)
    	{
    		inverseMatrixSetup = (InverseMatrixSetup) parent;
    	}
    }

	/**
	 * Also caches the standard's name, or an empty string for null.
	 */
	public void setStandard(NGXStandard standard) {this.standard = standard; stdName = this.standard != null ? this.standard.getName() : "";}
	public NGXStandard getStandard() { return standard; }

	public void setElement(int elem) { element = elem; }
	public int getElement() { return element; }
	
	public double getRegionMax() { return regionMax; }
	public double getRegionMin() { return regionMin; }

	public void setRegionMax(double regionMax) { this.regionMax = regionMax; }
	public void setRegionMin(double regionMin) { this.regionMin = regionMin; }

	public EmpiricalCurveRegion.EmpiricalCurveRegionClass getRegionClass() { return regionClass; }
	public void setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass) { this.regionClass = regionClass; }
	
	/**
	 * Not a DatabaseField, so it is never stored in the table; it stays null until setStandard or
	 * setStandardName runs.
	 */
	private String stdName;
	
	public String getStandardName(){ return stdName; }
	public void setStandardName(String standardName){ stdName = standardName; }


}
