/*
 * Holds the acquisition choices for a test: a test type plus either a mode configuration or a
 * derivative calibration model, never both, since each setter clears the other. From that choice
 * it derives the display name, the beam settings and an XRF acquire request, which carries a
 * serialized condition-code map built from the same beam settings.
 */
package com.jalradex.uimodel;

import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.utils.BeamSettingsUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.XRFAcquireRequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcquisitionSettingsViewModel {
    private int mTestType;
    private ModeConfiguration mModeCfg;
    private DerivativeCalModel mDerivCalModel;


    public AcquisitionSettingsViewModel()  {  }

    /**
     * Copies references, so the copy shares the same configuration objects as the original.
     */
    public AcquisitionSettingsViewModel(AcquisitionSettingsViewModel copy) {
        mTestType = copy.mTestType;
        mModeCfg = copy.mModeCfg;
        mDerivCalModel = copy.mDerivCalModel;
    }

    public void reset() {
        mTestType = 0;
        mModeCfg = null;
        mDerivCalModel = null;
    }

    public int getTestType() {
        return mTestType;
    }

    public void setTestType(int testType) {
        mTestType = testType;
    }

    /**
     * Relies on the setters keeping at most one of the two models set.
     */
    public boolean isDerivative() {
        return mDerivCalModel != null;
    }

    public ModeConfiguration getModeConfig() {
        return mModeCfg;
    }

    public void setModeConfig(ModeConfiguration modeConfig) {
        mModeCfg = modeConfig;
        mDerivCalModel = null;
    }

    public DerivativeCalModel getDerivCalModel() {
        return mDerivCalModel;
    }

    public void setDerivCalModel(DerivativeCalModel dcm) {
        mDerivCalModel = dcm;
        mModeCfg = null;
    }

    public String getModelName() {
        if (mModeCfg == null && mDerivCalModel == null) {
            return "";
        }

        return (isDerivative()) ? mDerivCalModel.getName() : mModeCfg.getName();
    }

    /**
     * Returns null when neither model is set. With override, a mode configuration's beam settings
     * come from the modified settings looked up by its type and name, copied into a new list;
     * otherwise its own list is returned.
     */
    public List<BeamSettings> getBeamSettings(boolean override) {
        if (mModeCfg == null && mDerivCalModel == null) {
            return null;
        }

        return isDerivative() ? BeamSettingsUtils.getDerivCalBeamSettings(mDerivCalModel) :
                override ? new ArrayList<>(BeamSettingsUtils.getModifiedBeamSettings(mModeCfg.getType(), mModeCfg.getName())) :
                        mModeCfg.getBeamSettings();
    }

    /**
     * Chooses the request path: RoHS auto combines two stored configurations, otherwise the mode
     * configuration or the derivative model is used; returns null when none applies.
     */
    public XRFAcquireRequest getAcquireRequest(boolean isRohsAuto, boolean needsTestType) throws IOException {
        XRFAcquireRequest request = null;
        if (isRohsAuto) {
            SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();

            List<ModeConfiguration> modeCfgs = dbObjLoader.getModeConfigurationForType(ApplicationType.RohsAlloy);
            // Only the first stored configuration of each RoHS type is used.
            ModeConfiguration rohsAlloyModeCfg = (modeCfgs == null || modeCfgs.isEmpty()) ? null : modeCfgs.get(0);

            modeCfgs = dbObjLoader.getModeConfigurationForType(ApplicationType.RohsPolymer);
            ModeConfiguration rohsPolymerModeCfg = (modeCfgs == null || modeCfgs.isEmpty()) ? null : modeCfgs.get(0);

            // Both types must have a configuration, or no request is built and null is returned.
            if(rohsAlloyModeCfg != null && rohsPolymerModeCfg != null) {
                // Alloy beams come first, then polymer beams, in one request built for the alloy
                // type.
                List<BeamSettings> beamSettings = new ArrayList<>(rohsAlloyModeCfg.getBeamSettings());
                beamSettings.addAll(rohsPolymerModeCfg.getBeamSettings());

                request = XRFAcquireRequestUtil.getAcquireRequestForXCal(ApplicationType.RohsAlloy, beamSettings);
                if (request != null)
                {
                    request.params.put("modelName", "Auto");

                    Map<String, String> ccMap = new HashMap<>();

                    // Beam settings of both types are added to the same map before it is
                    // serialized once.
                    XRFAcquireRequestUtil.populateConditionCodeMap(ccMap, ApplicationType.RohsAlloy, rohsAlloyModeCfg.getBeamSettings());
                    XRFAcquireRequestUtil.populateConditionCodeMap(ccMap, ApplicationType.RohsPolymer, rohsPolymerModeCfg.getBeamSettings());

                    request.params.put("conditionCode", XRFAcquireRequestUtil.serializeMap(ccMap));
                }
            }
        } else if (mModeCfg != null) {
            ApplicationType appType = mModeCfg.getType();
            // Each application type picks its request builder: empirical, FP, or XCal for every
            // type not listed.
            switch (appType) {
                case Water:
                case Empirical:
                case Soil:
                case Ree:
                case LeadPaint:
                case RohsPolymer:
                case Coatings:
                case DetectOre:
                    request = XRFAcquireRequestUtil.getAcquireRequestForEmpirical(mModeCfg, appType);
                    break;
                case Mining:
                case CarCats:
                case Geochem:
                    request = XRFAcquireRequestUtil.getAcquireRequestForFP(mModeCfg);
                    break;
                default:
                    request = XRFAcquireRequestUtil.getAcquireRequestForXCal(appType, mModeCfg.getBeamSettings());
                    break;
            }
            if (request != null)
            {
                // In RoHS mode the model name is sent and the test type is not, even when
                // needsTestType is true.
                if (MainFrame.isInRohsMode())
                {
                    request.params.put("modelName", appType.name());
                }
                else if (needsTestType)
                {
                    request.params.put("testType", mTestType);
                }

                Map<String, String> ccMap = new HashMap<>();
                // getBeamSettings(false) uses the configuration's own beam list, not the modified
                // one.
                XRFAcquireRequestUtil.populateConditionCodeMap(ccMap, appType, getBeamSettings(false));
                request.params.put("conditionCode", XRFAcquireRequestUtil.serializeMap(ccMap));
            }
        } else if (mDerivCalModel != null) {
            // The application type for the condition code is taken from the derivative's model,
            // and the beams come from the derivative beam settings.
            ApplicationType appType = mDerivCalModel.getModel().getType();
            request = XRFAcquireRequestUtil.getAcquireRequestForDerivative(mDerivCalModel, null);

            Map<String, String> ccMap = new HashMap<>();
            XRFAcquireRequestUtil.populateConditionCodeMap(ccMap, appType, getBeamSettings(false));
            request.params.put("conditionCode", XRFAcquireRequestUtil.serializeMap(ccMap));
        }

        return request;
    }
}
