/*
 * Maps one per-element result row for a spectrum, stored in the SpectraMetadata table. Each row
 * holds an atomic element number, an FP percent and its uncertainty, and a deconvolved rate and
 * its uncertainty. Its spectrum column references the Spectrum table, and setParentCollection
 * links a row to its spectrum.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=SpectrumMetadata.TABLE_NAME)
public class SpectrumMetadata extends TableHasCollection
{
	static final String TABLE_NAME = "SpectraMetadata";
	/**
	 * Spectrum uses this as the order column for its metadata collection.
	 */
	static final String ID_COLUMN = "id";


	@DatabaseField(generatedId = true)
	private transient int id;

	/**
	 * Built from Spectrum's constants to read INTEGER REFERENCES Spectrum(id) ON DELETE CASCADE,
	 * so deleting a spectrum removes its metadata rows.
	 */
	@DatabaseField(foreign = true, columnDefinition = "INTEGER REFERENCES " + Spectrum.TABLE_NAME + "(" + Spectrum.ID_COLUMN + ") ON DELETE CASCADE")
	private transient Spectrum spectrum;

	@DatabaseField
	private int atomicElement;

	@DatabaseField
	private double fpPercent;

	@DatabaseField
	private double fpUncertainty;

	@DatabaseField
	private double deconvolvedRate;

	@DatabaseField
	private double deconvolvedUncertainty;

	public double getDeconvolvedUncertainty() {
		return deconvolvedUncertainty;
	}

	public double getDeconvolvedRate() {
		return deconvolvedRate;
	}

	public double getFpPercent() {
		return fpPercent;
	}

	public double getFpUncertainty() {
		return fpUncertainty;
	}

	public int getAtomicElement() {
		return atomicElement;
	}


	public void setAtomicElement(int atomicElement) {
		this.atomicElement = atomicElement;
	}

	public void setDeconvolvedRate(double deconvolvedRate) {
		this.deconvolvedRate = deconvolvedRate;
	}

	public void setDeconvolvedUncertainty(double deconvolvedUncertainty) {
		this.deconvolvedUncertainty = deconvolvedUncertainty;
	}

	public void setFpPercent(double fpPercent) {
		this.fpPercent = fpPercent;
	}

	public void setFpUncertainty(double fpUncertainty) {
		this.fpUncertainty = fpUncertainty;
	}

	@Override
	public void setParentCollection(Object parent)
	{
		// Parents of any other type are ignored and leave spectrum unchanged.
		if(parent instanceof Spectrum)
			spectrum = (Spectrum) parent;
	}
}
