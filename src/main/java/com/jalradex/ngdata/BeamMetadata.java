/*
 * Persists acquisition metadata for one beam of one analysis result as an ORMLite row linked by
 * analysisResult_id. Rows are built from values or copied from another IBeamMetadata, and
 * setAnalysisResultId must then attach the row to its result before saving, because neither
 * constructor sets that link.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ngdata.model.IBeamMetadata;

import java.io.Serializable;

@DatabaseTable(tableName = BeamMetadata.TABLE_NAME)
public class BeamMetadata implements Serializable, IBeamMetadata {

	static final String TABLE_NAME = "BeamMetadata";
	static final String ID_COLUMN = "id";
	static final String ANALYSIS_RESULT_ID_COLUMN = "analysisResult_id";

	/**
	 * The REFERENCES clause with ON DELETE CASCADE makes SQLite delete these rows when their
	 * Results row is deleted, but only while foreign keys are switched on for the connection.
	 */
	@DatabaseField(index = true, columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
	private int analysisResult_id;

	/**
	 * transient keeps the ORMLite row id out of Java serialization, so a deserialized copy has id
	 * 0.
	 */
	@DatabaseField(generatedId = true)
	private transient int id; // internal id for ormlite

	@DatabaseField
	private String beamName;

	@DatabaseField
	private double liveTime;

	@DatabaseField
	private double realTime;

	@DatabaseField
	private double voltage;

	@DatabaseField
	private double current;

	@DatabaseField
	private int filterPosition;
	
	/** No-arg constructor for use by the persist stuff */
	BeamMetadata() {
	}
	
	public BeamMetadata(String beamName, double liveTime, double realTime, double voltage, double current, int filterPosition) {
		this.beamName = beamName;
		this.liveTime = liveTime;
		this.realTime = realTime;
		this.voltage = voltage;
		this.current = current;
		this.filterPosition = filterPosition;
	}
	
	/**
	 * Copies the six measurement values only; the row id and the analysis result link stay 0.
	 */
	public BeamMetadata(IBeamMetadata copy) {
		this.beamName = copy.getBeamName();
		this.liveTime = copy.getLiveTime();
		this.realTime = copy.getRealTime();
		this.voltage = copy.getVoltage();
		this.current = copy.getCurrent();
		this.filterPosition = copy.getFilterPosition();
	}
	
	public void setAnalysisResultId(int analysisResultId) {
		analysisResult_id = analysisResultId;
	}

	/**
	 * Returns the owning result's testId, which is the value stored by setAnalysisResultId.
	 */
	@Override
	public int getTestId() {
		return analysisResult_id;
	}
	
	public void setBeamName(String beamName) {
		this.beamName = beamName;
	}
	
	@Override
	public String getBeamName() {
		return beamName;
	}

	public void setLiveTime(double liveTime) {
		this.liveTime = liveTime;
	}
	
	@Override
	public double getLiveTime() {
		return liveTime;
	}

	public void setRealTime(double realTime) {
		this.realTime = realTime;
	}
	
	@Override
	public double getRealTime() {
		return realTime;
	}

	public void setVoltage(double voltage) {
		this.voltage = voltage;
	}
	
	@Override
	public double getVoltage() {
		return voltage;
	}

	public void setCurrent(double current) {
		this.current = current;
	}
	
	@Override
	public double getCurrent() {
		return current;
	}

	public void setFilterPosition(int filterPosition) {
		this.filterPosition = filterPosition;
	}
	
	@Override
	public int getFilterPosition() {
		return filterPosition;
	}
}
