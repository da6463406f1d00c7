/*
 * Describes a reference standard: its name, type, base and unit, a collection of assays keyed by
 * atomic number, flags for calibration and drift-correction roles, and a required shot count.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;

import java.util.Collection;

public interface IStandard
{

	int getId();

	ICalibrationModel getModel();

	ApplicationType getType();

	void setType(ApplicationType type);

	String getName();

	void setName(String name);

	String getBase();

	Collection<? extends IAssay> getAssays();

	void setAssays(Collection<? extends IAssay> assays);

	/**
	 * Assays are added, removed and looked up by atomic number;
	 * StandardUtils.getAssayByAtomicNumber treats a null from getAssayFor as a missing assay.
	 */
	void addAssay(int atomicNumber, double percent, double uncertainty);

	void removeAssay(int atomicNumber);

	void clearAssays();

	String getUnit();

	void setUnit(String unit);

	IAssay getAssayFor(int atomicNumber);

	String getBeamTimes();

	void setBeamTimes(String beamTimes);

	boolean isTypeCalibrationStandard();

	/**
	 * Sets the type calibration flag.
	 */
	void setTypeCalibrationStandard(boolean typeCalibrationStandard);

	boolean isDriftCorrectionStandard();

	void setDriftCorrectionStandard(boolean isDriftCorrection);

	/**
	 * This flag is separate from isDriftCorrectionStandard, so the interface lets a
	 * drift-correction standard exist without being the selected one.
	 */
	boolean isSelectedDriftCorrectionStandard();

	void setSelectedDriftCorrectionStandard(boolean isSelected);

	boolean isFactoryStandard();

	void setFactoryStandard(boolean isFactory);

	void setNumRequiredShots(int numberOfRequiredShots);

	int getNumRequiredShots();

	void setCalibrationLocationsForImportExport(Collection<String> calibrationLocations);

	Collection<String> getCalibrationLocationsForImportExport();

	boolean isUserDcStandard();

	void setUserDcStandard(boolean isUserDcStandard);
}
