/*
 * Implements the frame-level controller hooks: sets up application types for the device family,
 * opens and closes the database, refreshes a derivative calibration model before saving, checks
 * stored inverse matrices against their parameters and compares the analyzer serial number with
 * the database. checkCalibration returns null when there are no errors, so callers must test for
 * null rather than an empty array. A serial mismatch that the user does not confirm posts a logout
 * event on the main frame's event bus.
 */
package com.jalradex.controllers;

import com.jalradex.BaseFrame;
import com.jalradex.InverseMatrixDeconvolution;
import com.jalradex.MainFrame;
import com.jalradex.events.LogoutEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.BaseFrameControllerInterface;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.Settings;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.utils.ApplicationTypeUtils;
import com.jalradex.utils.DeviceFamily;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.InverseMatrixConfigUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.calibrations.DerivativeCalCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFrameController extends BaseController implements BaseFrameControllerInterface {
    /**
     * This static logger hides the inherited instance LOGGER field within this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseFrameController.class);

    @Override
    public void doAnalyzerTypeSetup() {
        ApplicationTypeUtils.initializeApplicationTypes(DeviceFamily.XFamily, BaseFrame.getFullPathToJalradexFolder());
        // Sets the default spectra sampling rate globally, on the main frame's static field, as
        // part of the same setup.
        MainFrame.mSpectraDefaultSamplingRate = 0.1f;
    }

    @Override
    public void openDatabase() {
        SqliteDbObjLoader.openDb();
    }

    @Override
    public void closeDatabase() {
        SqliteDbObjLoader.closeDb();
    }

    @Override
    public void saveValues() {
        // The cast requires the instance manager to hold a DerivativeCalCalculator under that key;
        // the model is recomputed only when it reports a pending refresh.
        DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
        if (dcc.needsRefresh()) {
            dcc.calculateCurrentModel();
        }
    }

    @Override
    public String[] checkCalibration() {
        List<String> errors = new ArrayList<>();

        // Holds the ids of models already reported, so each model produces at most one message
        // even when several setups share it.
        Set<Integer> invalidModels = new HashSet<>();
        List<InverseMatrixSetup> v1Setups = SqliteDbObjLoader.getInstance().getV1Setups(true);
        for (InverseMatrixSetup v1Setup : v1Setups) {
            ICalibrationModel model = v1Setup.getModel();
            if (model != null) {
                if (InverseMatrixConfigUtils.supportsV1Imd(model.getType()) && !invalidModels.contains(model.getId())) {
                    Collection<InverseMatrixParams> params = v1Setup.getParams();
                    double[] matrix = v1Setup.getMatrix();
                    // Setups without parameters are skipped; with parameters, the matrix must
                    // exist and be square in the element count.
                    if (!params.isEmpty()) {
                        if(matrix == null || matrix.length == 0) {
                            errors.add("Please compute Inverse matrix for model: " + model.getName());
                            invalidModels.add(model.getId());
                        } else {
                            int numElements = InverseMatrixDeconvolution.getNoOfElements(params);
                            // For example, 4 elements need a 16-entry matrix; 15 or 20 entries
                            // means the matrix must be recomputed.
                            if (Math.pow(numElements, 2) != matrix.length) {
                                errors.add("Please compute Inverse matrix for model: " + model.getName());
                                invalidModels.add(model.getId());
                            }
                        }
                    }
                }
            }
        }

        // Null, not an empty array, signals that every checked setup is valid.
        return errors.isEmpty() ? null : errors.toArray(new String[0]);
    }

    @Override
    public void checkSerialNumber() {
        // Runs only when instrument info is loaded and a database is present; a missing stored
        // serial number leaves the matched flag unchanged.
        if (BaseFrame.mInstrumentInfo != null && MainFrame.isDbPresent()) {
            Settings settings = SqliteDbObjLoader.getInstance().getSettings();
            if (settings != null && settings.getSerialNumber() != null) {
                BaseFrame.mInstrumentIDMatched = settings.getSerialNumber().equals(BaseFrame.mInstrumentInfo.instrumentID);

                if (!BaseFrame.mInstrumentIDMatched) {
                    String msg = "Analyzer serial # doesn't match database, continue?";

                    // Any answer but Yes, including closing the dialog, posts a logout; the cast
                    // requires the controller interface to be the MainFrame.
                    if (JOptionPane.showConfirmDialog(MainFrame.mLayeredPane, msg, "WARNING", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        ((MainFrame) mControllerInterface).getGlobalEventBus().post(new LogoutEvent());
                    }
                }
            }
        }
    }

    //
    // BaseControllerInterface
    //

    @Override
    public void onActionEvent(final BaseControllerInterface.ActionEvent actionEvent, final Object data) {
        // Only the disclaimer action is handled; other events are ignored.
        switch (actionEvent) {
            case SHOW_DISCLAIMER_DIALOG:
                MainFrame.showDisclaimerDialog();
                break;
        }
    }
}
