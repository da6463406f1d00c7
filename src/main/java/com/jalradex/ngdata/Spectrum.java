/*
 * Maps one spectrum row for ORMLite. It stores acquisition settings and results as columns, the
 * coefficient and data arrays as serialized values, and a link to its parent acquisition. It also
 * holds an eagerly loaded child collection of SpectrumMetadata rows ordered by their id.
 * getMetadata wraps that collection once and caches the wrapper until setMetadata replaces it,
 * while getChildCollection exposes the raw collection to the base class.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName=Spectrum.TABLE_NAME)
public class Spectrum extends TableHasCollection
{
	static final String TABLE_NAME = "Spectrum";
	static final String ID_COLUMN = "id";
	static final String ACQUISITION_ID_COLUMN = "acquisition_id";

	/**
	 * Generated by the database on insert. transient only keeps it out of Java serialization, not
	 * out of the table.
	 */
	@DatabaseField(generatedId = true)
	private transient int id;

	/**
	 * Through ON DELETE CASCADE, deleting the referenced Acquisition row makes the database delete
	 * this spectrum too.
	 */
	@DatabaseField(foreign = true, columnDefinition = "INTEGER REFERENCES Acquisition(id) ON DELETE CASCADE")
	private transient NGXAcquisition acquisition;

	/**
	 * Loaded together with the spectrum and sorted by the metadata id column.
	 */
	@ForeignCollectionField(eager = true, orderColumnName = SpectrumMetadata.ID_COLUMN)
	private Collection<SpectrumMetadata> metadata;
	/**
	 * Cache built from metadata on the first getMetadata call. It is not a database field.
	 */
	private Collection<SpectrumMetadata> mMetadata;


	/**
	 * Stored as serialized Java arrays rather than as one column per element.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private double[] coefficients;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private double[] data;

	@DatabaseField
	private double comptonIntensity;

	@DatabaseField
	private double rayleighIntensity;

	@DatabaseField
	private double realTime;

	@DatabaseField
	private double voltage;

	@DatabaseField
	private double current;

	@DatabaseField
	private double liveTime;

	@DatabaseField
	private double liveTimeMultiplier;

	@DatabaseField
	private int fastPeak;

	@DatabaseField
	private int numBins;

	@DatabaseField
	private int filterPosition;

	@DatabaseField
	private int outputEvents;


	public int getId() {
		return id;
	}
	/**
	 * Package-private, so only code in this package can set the generated id.
	 */
	void setId(int id) {
		this.id = id;
	}


	public double getComptonIntensity() {
		return comptonIntensity;
	}

	public double getCurrent() {
		return current;
	}

	public double getLiveTime() {
		return liveTime;
	}

	public double getLiveTimeMultiplier() {
		return liveTimeMultiplier;
	}

	public double getRayleighIntensity() {
		return rayleighIntensity;
	}

	public double getRealTime() {
		return realTime;
	}

	public double getVoltage() {
		return voltage;
	}

	public double[] getCoefficients() {
		return coefficients;
	}

	public double[] getData() {
		return data;
	}

	public int getFastPeak() {
		return fastPeak;
	}

	public int getFilterPosition() {
		return filterPosition;
	}

	public int getNumBins() {
		return numBins;
	}

	public int getOutputEvents() {
		return outputEvents;
	}

	public void setCoefficients(double[] coefficients) {
		this.coefficients = coefficients;
	}

	public void setComptonIntensity(double comptonIntensity) {
		this.comptonIntensity = comptonIntensity;
	}

	public void setCurrent(double current) {
		this.current = current;
	}

	public void setData(double[] data) {
		this.data = data;
	}

	public void setFastPeak(int fastPeak) {
		this.fastPeak = fastPeak;
	}

	public void setFilterPosition(int filterPosition) {
		this.filterPosition = filterPosition;
	}

	public void setLiveTime(double liveTime) {
		this.liveTime = liveTime;
	}

	public void setLiveTimeMultiplier(double liveTimeMultiplier) {
		this.liveTimeMultiplier = liveTimeMultiplier;
	}

	public void setNumBins(int numBins) {
		this.numBins = numBins;
	}

	public void setOutputEvents(int outputEvents) {
		this.outputEvents = outputEvents;
	}

	public void setRayleighIntensity(double rayleighIntensity) {
		this.rayleighIntensity = rayleighIntensity;
	}

	public void setRealTime(double realTime) {
		this.realTime = realTime;
	}

	public void setVoltage(double voltage) {
		this.voltage = voltage;
	}

	public Collection<SpectrumMetadata> getMetadata() {
		// The first call wraps the ORMLite collection through StorageUtils. Later calls return the
		// same wrapper until setMetadata resets it.
		if(mMetadata == null)
			mMetadata = StorageUtils.getModifiableCollection(metadata);

		return mMetadata;
	}

	public void setMetadata(Collection<SpectrumMetadata> metadata) {
		this.metadata = metadata;
		mMetadata = null;
	}

	@Override
	protected Collection<SpectrumMetadata> getChildCollection() {
		return metadata;
	}

	@Override
	public void setParentCollection(Object parent)
	{
		// Any parent other than an NGXAcquisition is ignored and leaves acquisition unchanged.
		if(parent instanceof NGXAcquisition)
			acquisition = (NGXAcquisition) parent;
	}

}
