/*
 * Per-element calibration curve panel for a derivative calibration model. Deleting a curve removes
 * that element's entries from the model's atomic-number, beam, slope and offset arrays, drops the
 * first metadata entry for the same atomic number, updates the model through ModelUtils, and then
 * recalculates it with the shared DerivativeCalCalculator. Axis labels switch between Percent and
 * PPM based on the model's unit.
 */
package com.jalradex.view.calibrations;

import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.Unit;
import com.jalradex.common.CalCurveData;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.DerivativeCalModelMetadata;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.ModelUtils;

import java.util.Collection;

public final class DerivativeCalMiniCurvePanel extends CalMiniCurvePanel
{

	public DerivativeCalMiniCurvePanel(ICalibrationModel model,
			AtomicElement ae, String name,
			CalMiniCurvePanelCallback callback)
	{
		super(model, null, ae, name, 0, callback);
	}

	@Override
	protected void handleCurveDeletion()
	{
		DerivativeCalModel dcm = (DerivativeCalModel) mModel;

		int[] atomicNums = dcm.getAtomicNums();
		int[] beams = dcm.getBeams();
		double[] coefficientSlopes = dcm.getCoefficientSlopes();
		double[] coefficientOffsets = dcm.getCoefficientOffsets();

		// The four per-element arrays become columns of one table, so the next step can remove an
		// element's row from all of them at once.
		ArrayTable beamElementCombo = ArrayTable.createWithColumns(atomicNums, beams, coefficientSlopes, coefficientOffsets);

		int atomicNumber = mAtomicElement.atomicNumber;
		ModelUtils.deleteRowForElement(beamElementCombo, atomicNumber);

		// Columns are read back in the order they were created (0 to 3), and each cast matches its
		// original array type.
		dcm.setAtomicNums((int[]) beamElementCombo.getColumn(0));
		dcm.setBeams((int[]) beamElementCombo.getColumn(1));

		dcm.setCoefficientSlopes((double[]) beamElementCombo.getColumn(2));
		dcm.setCoefficientOffsets((double[]) beamElementCombo.getColumn(3));

		// Keep metadata and calibration (data) in-sync. If an element was removed from
		// the calibration, remove the associated metadata.
		Collection<DerivativeCalModelMetadata> modelMetadata = dcm.getMetadata();
		if ( modelMetadata != null ) {
			DerivativeCalModelMetadata metadataToRemove = null;

			for(DerivativeCalModelMetadata metadata : modelMetadata) {
				// With the break below, at most one metadata entry is removed, namely the first
				// one whose element matches.
				if ( metadata.getAtomicElement() == atomicNumber ) {
					metadataToRemove = metadata;
					break;
				}
			}

			// The removal happens after the loop rather than inside it, so the collection is not
			// changed while it is being iterated.
			if ( metadataToRemove != null ) {
				modelMetadata.remove(metadataToRemove);
			}
		}

		// The model is updated before the calculator runs, so the recalculation sees the reduced
		// arrays.
		ModelUtils.updateModel(dcm);

		DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);

		dcc.calculate(dcm);
	}

	@Override
	protected String getDeleteCurveMessage()
	{
		int atomicNumber = mAtomicElement.atomicNumber;

		String name = String.format("%s", AtomicElement.getElementByAtomicNum(atomicNumber).symbol);

		return String.format("Are you sure you want to delete the %s curve from this calibration?", name);
	}

	@Override
	protected void refreshUI(CalCurveData cd)
	{
		super.refreshUI(cd);

		// Clearing the series first leaves the dataset holding only the curve from cd.
		mCurveDataset.removeAllSeries();
		mCurveDataset.addSeries(cd.getCurveXYSeries());
	}

	@Override
	protected String getXAxisLabel()
	{
		// For example, a model whose unit is Percent gets "Percent (Results)"; any other unit
		// falls back to the PPM label.
		return isUsingPercent() ? "Percent (Results)" : "PPM (Results)";
	}

	@Override
	protected String getYAxisLabel()
	{
		return isUsingPercent() ? "Percent (Assays)" : "PPM (Assays)";
	}

	private boolean isUsingPercent()
	{
		return Unit.Percent == CommonUtils.getModelUnit(mModel);
	}
}
