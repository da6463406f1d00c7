/*
 * One ORMLite row of inverse-matrix calibration data for an NGXModel: beam index, a version flag,
 * serialized matrix and air-rate arrays, and an eager collection of InverseMatrixParams children.
 * Children reach params either from the database or through addParams. getParams hands out a
 * cached wrapper from StorageUtils, which is dropped whenever params changes.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.io.ExcludeFromExport;
import com.jalradex.ngdata.model.ICalibrationModel;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = InverseMatrixSetup.TABLE_NAME)
public class InverseMatrixSetup extends TableHasCollection
{
	static final String TABLE_NAME = "InverseMatrixSetup";
	static final String ID_COLUMN = "id";
	static final String MODEL_ID_COLUMN = "model_id";
	static final String IS_V2_COLUMN = "isV2";

	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "INTEGER REFERENCES Model(id) ON DELETE CASCADE")
	private transient NGXModel model;

	@DatabaseField(generatedId = true)
    private transient int id;

	@DatabaseField
    private int beamIndex;
	
	@DatabaseField
    private boolean isV2;

	/**
	 * Eager loading fills the children, ordered by id, whenever the setup row is read.
	 */
	@ForeignCollectionField (eager = true,orderColumnName = "id")
    private Collection<InverseMatrixParams> params;

	@DatabaseField (dataType = DataType.SERIALIZABLE)
	@ExcludeFromExport
    private double[] matrix;

	@DatabaseField (dataType = DataType.SERIALIZABLE)
	@ExcludeFromExport
    private double[] airRates;
	
	/**
	 * Cached result of getParams; setParams and addParams reset it to null so the next call
	 * rebuilds it from the current params.
	 */
	private transient Collection<InverseMatrixParams> mParams;

	public int getId() { return id; }
    public int getBeamIndex() { return beamIndex; }
    public void setBeamIndex(int b) { beamIndex = b; }
    
    public boolean isV2() { return isV2; }
    public void setV2(boolean bIsV2) { isV2 = bIsV2; }

	@Override
	public void setParentCollection(Object parent)
	{
    	// Only an NGXModel parent is taken; others are ignored.
    	if (parent instanceof NGXModel)
    	{
    		model = (NGXModel) parent;
    	}
    }

    public void setParams(Collection<InverseMatrixParams> p) {params = p; mParams = null;}
    public Collection<InverseMatrixParams> getParams()
    {
        if (mParams == null)
        {
            mParams = StorageUtils.getModifiableCollection(params);
        }
        return mParams;
    }

	public void addParams(InverseMatrixParams p)
    {
		if (p != null)
		{
			// A setup built in code has no loaded collection, so the first added child creates a
			// plain list.
			if(params == null){
			  	params = new ArrayList<InverseMatrixParams>();
			}
			mParams = null;
			params.add(p);
	    }
    }

    public double[] getMatrix() { return this.matrix; }
    public void setMatrix(double[] newMatrix){ this.matrix = newMatrix; }
    
    public ICalibrationModel getModel(){ return model; }

    public double[] getAirRates() { return airRates; }
    public void setAirRates(double[] newRates) { this.airRates = newRates;}
    
    @Override
    protected Collection<InverseMatrixParams> getChildCollection()
    {
        // Child access goes through the same cached wrapper as getParams.
        return getParams();
    }
}
