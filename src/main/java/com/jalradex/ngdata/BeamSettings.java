/*
 * Stores one named set of beam parameters (count-rate limits, time, voltage, current and filter
 * position) as a row owned by a ModeConfiguration. The parent is attached through
 * setParentCollection, and the database requires it: the column cannot be null and rows are
 * deleted with their ModeConfiguration. Parent, name and application type form a unique
 * combination, so one configuration cannot hold two settings with the same name and type.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ApplicationType;
import com.jalradex.io.ExcludeFromExport;

@DatabaseTable(tableName = BeamSettings.TABLE_NAME)
public class BeamSettings extends TableHasCollection {

	static final String TABLE_NAME = "BeamSettings";
	static final String ID_COLUMN = "id";
	static final String NGXMODEL_ID_COLUMN = "ngxModel_id";
	static final String DERIVCALMODEL_ID_COLUMN = "derivativeCalModel_id";
	static final String MODECFG_ID_COLUMN = "modeConfiguration_id";
	static final String TYPE_COLUMN = "type";
	static final String NAME_COLUMN = "name";

	/**
	 * foreignAutoRefresh makes ORMLite load the whole ModeConfiguration whenever this row is read;
	 * transient keeps the parent out of Java serialization.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES ModeConfiguration(id) ON DELETE CASCADE")
	private transient ModeConfiguration modeConfiguration; // foreign key

	@DatabaseField(generatedId = true)
	private transient int id;

	@DatabaseField(uniqueCombo = true)
	private String name;

	/**
	 * Holds the ApplicationType ordinal, so reordering that enum's constants changes what already
	 * stored rows mean.
	 */
	@DatabaseField(uniqueCombo = true)
	@ExcludeFromExport
	private int type;

	@DatabaseField
	private int filterPosition;

	@DatabaseField
	private double lowCountRate;

	@DatabaseField
	private double maxCountRate;

	@DatabaseField
	private double setCountRate;

	@DatabaseField
	private double time;

	@DatabaseField
	private double voltage;

	@DatabaseField
	private double current;
	
	@DatabaseField
	private boolean isEnabled = true;

	public BeamSettings() {
	}

	/** Convenience constructor. */
	public BeamSettings(float current, float voltage, float lowCount, float maxCount, float setCount, int filterPosition, String name) {
		// Float arguments widen into the double fields. Time is not a parameter and starts at 5,
		// type starts at 0, the first ApplicationType, and isEnabled starts at true.
		this.current = current;
		this.voltage = voltage;
		this.lowCountRate = lowCount;
		this.maxCountRate = maxCount;
		this.setCountRate = setCount;
		this.filterPosition = filterPosition;
		this.name = name;
		time = 5;
	}

	/**
	 * Copies the nine setting values including type, but not id, parent or the enabled flag, so
	 * the copy is enabled and unattached until those are set.
	 */
	public BeamSettings(BeamSettings copy) {
		this.current = copy.current;
		this.voltage = copy.voltage;
		this.lowCountRate = copy.lowCountRate;
		this.maxCountRate = copy.maxCountRate;
		this.setCountRate = copy.setCountRate;
		this.filterPosition = copy.filterPosition;
		this.name = copy.name;
		this.time = copy.time;
		this.type = copy.type;
	}

	void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Maps the stored ordinal back to the enum, e.g. 0 gives ApplicationType.values()[0]; an
	 * ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
	 */
	public ApplicationType getType() {
		return ApplicationType.values()[type];
	}

	public void setType(ApplicationType type) {
		this.type = type.ordinal();
	}

	public void setVoltage(double voltage) {
		this.voltage = voltage;
	}

	public void setFilterPosition(int filterPosition) {
		this.filterPosition = filterPosition;
	}

	public void setCurrent(double current) {
		this.current = current;
	}

	public int getFilterPosition() {
		return filterPosition;
	}

	public double getVoltage() {
		return voltage;
	}

	public double getCurrent() {
		return current;
	}

	public double getLowCountRate() {
		return lowCountRate;
	}

	public double getMaxCountRate() {
		return maxCountRate;
	}

	public double getSetCountRate() {
		return setCountRate;
	}

	public double getTime() {
		return time;
	}
	
	public boolean getIsEnabled() {
		return isEnabled;
	}

	public void setLowCountRate(double lowCountRate) {
		this.lowCountRate = lowCountRate;
	}

	public void setMaxCountRate(double maxCountRate) {
		this.maxCountRate = maxCountRate;
	}

	public void setSetCountRate(double setCountRate) {
		this.setCountRate = setCountRate;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * Accepts only a ModeConfiguration; any other object, including null, leaves the current
	 * parent unchanged.
	 */
	@Override
	public void setParentCollection(Object parent) {
		if (parent instanceof ModeConfiguration) {
			modeConfiguration = (ModeConfiguration) parent;
		}
	}

	ModeConfiguration getParentCollection() {
		return modeConfiguration;
	}
}
