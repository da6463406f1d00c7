/*
 * Displays the derivative calibration curve for one element of a DerivativeCalModel, with result
 * percent on the x axis and assay percent on the y axis. A selection event sets the model and
 * element, and onDisplay rereads the model from the database and reloads the data. Clicking a
 * standard point toggles it between enabled and disabled through the shared
 * DerivativeCalCalculator. The calculator stores the change in the model's metadata and refits the
 * curve, and the chart and settings panel are then refreshed.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.Subscribe;
import com.jalradex.common.CurveIRPoint;
import com.jalradex.components.CurveSettingsPanel;
import com.jalradex.events.CalibrationCurveSelectedEvent;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.SqliteDbObjLoader;

import java.util.List;

import javax.swing.SwingUtilities;

public final class DerivativeCalCurvePanel extends CalCurvePanel {

    @Subscribe
    @Override
    public void onCalibrationCurveSelectedEvent(CalibrationCurveSelectedEvent event) {
        // Update the selection on the EDT
        SwingUtilities.invokeLater(() -> {
            // EventBus may deliver events on any thread, so the new model and element are set on
            // the EDT. This handler does not redisplay the curve itself.
            mModel = event.mModel;
            mAtomicElement = event.mAtomicElement;
            mRegionEditPanel.doClearAll(); // Remove extra chart items (like regions)
        });


    }

    @Override
    protected boolean isAbleToDisplayCurve() {
        return (mModel != null);
    }

    @Override
    protected CurveSettingsPanel createCurveSettingsPanel() {
        return new CurveSettingsPanel(true);
    }

    @Override
    protected void refreshCurveDisplay() {
        if (mCalCurveData == null) {
            return;
        }
        mCurveDataset.removeAllSeries();
        mCurveDataset.addSeries(mCalCurveData.getCurveXYSeries());

        mCurveSettingsPanel.setDerivativeCal(mModel, mAtomicElement);
    }

    @Override
    protected void doAddDisabledStandardPoint(Object irCurve, IStandard standard) {
        // The irCurve argument is ignored. The change goes to the calculator registered with
        // InstanceManager, for the currently selected element.
        DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
        dcc.doAddDisabledStandard(mAtomicElement, standard);
    }

    @Override
    protected void doRemoveDisabledStandardPoint(Object irCurve, IStandard standard) {
        DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
        dcc.doRemoveDisabledStandard(mAtomicElement, standard);
    }

    @Override
    protected String getXAxisLabel() {
        return "Percent (Results)";
    }

    @Override
    protected String getYAxisLabel() {
        return "Percent (Assays)";
    }

    @Override
    protected boolean splitPanelSupport() {
        return false;
    }

    @Override
    public void onCurveSettingChanged(Object irCurve) {
        displayCurve();

    }

    @Override
    public void onDisplay() {
        // A model must already be set by a selection event. Rereading it by name picks up the
        // metadata the calculator has written.
        mModel = SqliteDbObjLoader.getInstance().readDerivativeCalModel(mModel.getName());
        setInitialData();
    }

    @Override
    protected void handleChartClick(List<CurveIRPoint> points, Object theClosestMatchPoint) {
        // Point type 0 is a standard point
        if (((CurveIRPoint) theClosestMatchPoint).mPointType == 0) {
            // An enabled standard point is disabled and a disabled one is re-enabled. Clicks on
            // other point types only trigger the redraw below.
            if (((CurveIRPoint) theClosestMatchPoint).mEnabled) {
                doAddDisabledStandardPoint(null, ((CurveIRPoint) theClosestMatchPoint).mStandard);
            } else {
                doRemoveDisabledStandardPoint(null, ((CurveIRPoint) theClosestMatchPoint).mStandard);
            }
        }
        displayCurve();
        mCurveSettingsPanel.refreshStandard();
    }
}
