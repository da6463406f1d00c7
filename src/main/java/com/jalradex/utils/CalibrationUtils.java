/*
 * Shows calibration report dialogs and supplies helpers for status colours and name checks. The
 * home report runs as a background task under a loading overlay. It finds the named mode
 * configuration, collects its calibration models, sorts them by name, pairs each with its status,
 * and then shows the list. The base report asks the controller directly for its items. Both
 * reports go through one shared modal-dialog routine, and the three status constants map to
 * display colours.
 */
package com.jalradex.utils;

import com.jalradex.BaseFrame;
import com.jalradex.interfaces.CalHomeControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.uimodel.CalibrationItem;
import com.jalradex.view.calibrations.CalibrationReportBasePanel;
import com.jalradex.view.calibrations.CalibrationReportHomePanel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class CalibrationUtils {

    public static final String NOT_STARTED = "Not Started";
    public static final String INCOMPLETE = "Not All Standards Shot";
    public static final String COMPLETED = "Completed";

    /**
     * Display home calibration report dialog
     * @param controller CalHomeControllerInterface
     * @param modelName modelcfg
     */
    public static void doShowHomeCalibrationReport(CalHomeControllerInterface controller, String modelName) {

        // onBefore, onBackground and onAfter run in that order. mCalibrations is filled in
        // onBackground and read in onAfter.
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane) {

            // Starts as an empty list, so onAfter still gets a list when the configuration or its
            // models are not found, and the report then shows no rows.
            List<CalibrationItem> mCalibrations = new ArrayList<>();

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Loading report ...");
            }

            @Override
            public void onBackground() {
                // look up the mode configuration by the model name passed in
                Object modeConfiguration = controller.getModelByAppTypeAndName(BaseFrame.mAppType, modelName);
                if (modeConfiguration != null) {
                    Collection<ICalibrationModel> bases = controller.getModelsForModeCfg(modeConfiguration);
                    if (bases != null) {
                        // Sorting happens before mapping, so rows appear in case-sensitive String
                        // order; "Zinc" comes before "alloy". Each model's status costs one
                        // controller call.
                        mCalibrations = bases.stream()
                                             .sorted(CAL_MODEL_NAME_COMPARATOR)
                                             .map(base -> new CalibrationItem(base.getName(), controller.getCalModelStatus(BaseFrame.mAppType, base.getName())))
                                             .collect(Collectors.toList());
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                CalibrationUtils.showCalibrationReport(new CalibrationReportHomePanel(controller, mCalibrations));
            }
        });

    }

    /**
     * Display cal base calibration report dialog
     * @param controller CalHomeControllerInterface
     * @param base base model abstract name
     */
    public static void doShowBaseCalibrationReport(CalHomeControllerInterface controller, String base) {
        List<CalibrationItem> calibrationItems = new ArrayList<>();
        // A null controller or a null or empty base name yields a report with no items instead of
        // a failure.
        if (controller != null && base != null && !base.isEmpty()) {
            calibrationItems.addAll(controller.getFullCalModelStatus(BaseFrame.mAppType, base));
        }
        showCalibrationReport(new CalibrationReportBasePanel(calibrationItems));
    }

    /**
     * Because the dialog is modal, setVisible blocks until the user closes it. Only then is the
     * dialog handed back to DialogManager.
     */
    private static void showCalibrationReport(JPanel panel) {
        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.getContentPane().add(panel);
        dialog.setModal(true);
        dialog.setTitle("Calibration Report");
        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setVisible(true);
        DialogManager.returnsADialog(dialog);
    }

    /**
     * Matching is exact. A null, empty or unknown status such as "completed" in lower case gives
     * black.
     */
    public static Color getColorByStatus(String status) {
        Color color = Color.BLACK;
        if (status != null && !status.isEmpty()) {
            switch (status) {
                case COMPLETED:
                    color = BaseFrame.MEDIUM_GREEN;
                    break;
                case INCOMPLETE:
                    color = BaseFrame.DARK_ORANGE;
                    break;
                case NOT_STARTED:
                    color = BaseFrame.MEDIUM_GRAY;
            }
        }
        return color;
    }

    /**
     * Orders models by the natural String order of getName.
     */
    public static final Comparator<ICalibrationModel> CAL_MODEL_NAME_COMPARATOR = Comparator.comparing(ICalibrationModel::getName);

    /**
     * Checks run in order, and the first failure shows its message and returns false, so the user
     * sees one message at a time. For example, "my_cal" passes the space check and fails the
     * underscore check. name must be non-null, and the duplicate check is exact and
     * case-sensitive.
     */
    public static boolean isNameValid(String name, List<String> modeCfgNames) {
        if (name.isEmpty()) {
            BaseFrame.showMessageDialog("Calibration model name can not be blank.");
            return false;
        }
        if (name.contains(" ")) {
            BaseFrame.showMessageDialog("Calibration model name can not contains space.");
            return false;
        }
        if (name.contains("_")) {
            BaseFrame.showMessageDialog("Name can not contain underscore _");
            return false;
        }
        if (modeCfgNames != null && modeCfgNames.contains(name)) {
            BaseFrame.showMessageDialog("Calibration model name is already in use.");
            return false;
        }
        return true;
    }
}
