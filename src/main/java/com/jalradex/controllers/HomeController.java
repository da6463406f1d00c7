/*
 * Supplies the home screen's grid of application-type buttons and handles its actions. It tells
 * the view whether in-house FP is supported for a type and lists the mode configuration names for
 * the current app type, both through the view's onDataProvided callback. It also starts
 * calibration template export or import. Other events pass through with no effect.
 */
package com.jalradex.controllers;

import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.HomeControllerInterface;
import com.jalradex.utils.ExportUtil;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.SqliteDbObjLoader;

import java.util.List;

public class HomeController extends BaseController implements HomeControllerInterface {

    @Override
    public ApplicationType[][] getButtonLayout() {
        // Inner arrays differ in length (4, 3, 4, 4, 4), so callers must use each one's own
        // length.
        return new ApplicationType[][]{
                    { ApplicationType.Alloy, ApplicationType.PreciousMetals, ApplicationType.Residuals, ApplicationType.SulfidicCorrosion },
                    { ApplicationType.Aluminum, ApplicationType.Turnings, ApplicationType.LithiumBrines },
                    { ApplicationType.Empirical, ApplicationType.Soil, ApplicationType.DetectOre, ApplicationType.Water },
                    { ApplicationType.Mining, ApplicationType.Geochem, ApplicationType.CarCats,ApplicationType.Coatings },
                    { ApplicationType.RohsAlloy, ApplicationType.RohsPolymer, ApplicationType.LeadPaint, ApplicationType.Ree }
        };
    }

    @Override
    public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {
        switch(actionEvent) {
            case GET_IN_HOUSE_FP_SUPPORTED:
                // The reply comes only when the data is an ApplicationType; any other data gets no
                // reply at all.
                if (data instanceof ApplicationType) {
                    Boolean isInHouseFPSupported = FPComputeProcess.isV2FpSupported((ApplicationType)data);
                    mControllerInterface.onDataProvided(actionEvent, isInHouseFPSupported);
                }
                break;
            case ON_EXPORT_CALIBRATION_TEMPLATE_CLICKED:
                ExportUtil.doExportCalibrationTemplate();
                break;
            case ON_IMPORT_CALIBRATION_TEMPLATE_CLICKED:
                ExportUtil.doImportCalibrationTemplate();
                break;
            case GET_MODE_CONFIGURATIONS:
                // Uses the globally selected MainFrame.mAppType, not the event data.
                List<String> modeConfigurations = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(MainFrame.mAppType);
                mControllerInterface.onDataProvided(actionEvent, modeConfigurations);
                break;
        }
    }
}
