/*
 * Builds an XRF acquire request for a calibration run. build() loads the mode configuration
 * through SqliteDbObjLoader and insists on at least one beam setting. It then overwrites beam
 * times with the caller's array and drops beams whose time is not positive. XRFAcquireRequestUtil
 * supplies the base request, to which the model name, the optional beam-time string and a test
 * type are added. All four fields are set once in the constructor and only read afterwards.
 */
package com.jalradex.utils;

import com.jalradex.ApplicationType;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XRFAcquireRequestBuilder {
    /**
     * Index i of this array gives the time for beam setting i. It must be non-null, because its
     * length is read when the settings are adjusted and when the test type is chosen.
     */
    protected int[] mBeamTimes;
    protected String mBeamTimeStr;
    protected ApplicationType mApplicationType;
    protected String mModeCfgName;

    static Logger logger = LoggerFactory.getLogger(XRFAcquireRequestBuilder.class);

    public XRFAcquireRequestBuilder(int[] beamTimes, String beamTimeStr, ApplicationType applicationType,
                                    String modeCfgName) {
        mBeamTimes = beamTimes;
        mBeamTimeStr = beamTimeStr;
        mApplicationType = applicationType;
        mModeCfgName = modeCfgName;
    }

    /**
     * Throws a plain Exception when the mode configuration is missing or has no beam settings. It
     * returns null when XRFAcquireRequestUtil produces no request.
     */
    public XRFAcquireRequest build() throws Exception {
        ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(mApplicationType, mModeCfgName);
        List<BeamSettings> beamSettings = modeCfg != null ? modeCfg.getBeamSettings() : null;
        if (beamSettings == null || beamSettings.isEmpty()) {
            throw new Exception("unable to get beam settings for type: "
                                        + mApplicationType
                                        + " modeCfg: " + mModeCfgName);
        }

        XRFAcquireRequest acquireRequest = buildXRFAcquireRequest(beamSettings);
        return acquireRequest;
    }

    protected ModeConfiguration getModeConfiguration() {
        SqliteDbObjLoader dbLoader = SqliteDbObjLoader.getInstance();
        ModeConfiguration modeConfig = dbLoader.getModeConfiguration(mApplicationType, mModeCfgName);
        return modeConfig;
    }

    protected XRFAcquireRequest buildXRFAcquireRequest(List<BeamSettings> beamSettings) {
        // The BeamSettings objects taken from the list are themselves updated with the new time
        // and enabled flag. Only the returned list leaves out the skipped beams.
        beamSettings = changeBeamSettingsTimeForXcal(beamSettings);
        XRFAcquireRequest acquireRequest = XRFAcquireRequestUtil.getAcquireRequestForXCal(mApplicationType,
                                                                                          beamSettings);
        if (acquireRequest == null) {
            return null;
        }

        acquireRequest.params.put("modelName", mModeCfgName);
        if (mBeamTimeStr != null && !mBeamTimeStr.isEmpty()) {
            acquireRequest.params.put("beamtimeVal", mBeamTimeStr);
        }

        // For Geochem, the test type follows the number of beams kept after filtering: 2 gives
        // two-beam, 3 gives three-beam, and any other count, including 0, gives single-beam. For
        // other types it follows the length of mBeamTimes, zero entries included. So {30, 0} gives
        // two-beam even though only one beam is kept.
        int testType;
        if (mApplicationType == ApplicationType.Geochem) {
            switch (beamSettings.size()) {
                case 2:
                    testType = ModeConfigManager.TEST_TYPE_TWO_BEAM;
                    break;
                case 3:
                    testType = ModeConfigManager.TEST_TYPE_THREE_BEAM;
                    break;
                default:
                    testType = ModeConfigManager.TEST_TYPE_SINGLE_BEAM;
                    break;
            }
        } else {
            if (mBeamTimes.length == 1) {
                testType = ModeConfigManager.TEST_TYPE_SINGLE_BEAM;
            } else {
                testType = ModeConfigManager.TEST_TYPE_TWO_BEAM;
            }
        }
        acquireRequest.params.put("testType", testType);
        return acquireRequest;
    }

    private List<BeamSettings> changeBeamSettingsTimeForXcal(List<BeamSettings> beamSettings) {
        List<BeamSettings> modifiedSettings = new ArrayList<BeamSettings>();
        // Only indexes present in both lists are used. With times {30, 0, 60} and two settings,
        // beam 0 is kept at 30, beam 1 is skipped for its 0 time, and the 60 is ignored.
        int size = Math.min(mBeamTimes.length, beamSettings.size());
        for (int i = 0; i < size; i++) {
            int beamTime = mBeamTimes[i];
            if (beamTime <= 0) {
                continue;
            }
            BeamSettings settings = beamSettings.get(i);
            settings.setTime(beamTime);
            settings.setEnabled(true);
            modifiedSettings.add(settings);
        }
        return modifiedSettings;
    }
}
