/*
 * Turns beam settings into acquisition requests for the XRF HTTP client, with one method per
 * analysis kind (empirical, XCal, FP, derivative, calibration), plus helpers that store per-mode
 * condition flags as JSON strings. Each request method feeds the beams into one
 * AcquireRequest.Builder in list order. For each beam it chains filter position, tube voltage and
 * current, test time in milliseconds, count-rate limits and beam name, then calls nextCondition.
 * After the beams it adds an analysis section where there is one and calls create. A beam with a
 * non-positive time, voltage or current makes the method return null instead of a request, and the
 * calibration variant also writes the reasons into the caller's StringBuilder. The only state
 * involved is the aluminium current constant and MainFrame.mAppType, which the calibration method
 * reads.
 */
package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.jalradex.AcquisitionParams;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.MainFrame;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ElementBeamPriority;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.params.XRFAcquisitionParams;
import com.jalradex.xrf.XRFHttpClient;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class XRFAcquireRequestUtil
{
    /**
     * The raw HashMap type token makes Gson treat the value as a map, so the result is a JSON
     * object of the string pairs, e.g. {"a":"1"}.
     */
    public static String serializeMap(Map<String, String> map)
    {
        Gson gson = new Gson();
        Type gsonType = new TypeToken<HashMap>()
        {
        }.getType();
        return gson.toJson(map, gsonType);
    }


    /**
     * Stores, under the mode's toString, a JSON array with one boolean per condition, true when
     * its maximum time is positive: times 5000, 0 and 3000 ms give "[true,false,true]". An
     * existing entry for the same mode is replaced.
     */
    public static void populateConditionCodeMap(Map<String, String> map, ApplicationType mode, AcquisitionParams[] conditions)
    {
        JsonArray conditionCodes = new JsonArray();

        for (AcquisitionParams params : conditions)
            conditionCodes.add(params.maxTimeMillisec > 0);

        map.put(mode.toString(), conditionCodes.toString());
    }


    /**
     * Same layout as the array overload, but each flag is the beam's enabled state, in list order.
     */
    public static void populateConditionCodeMap(Map<String, String> map, ApplicationType mode, List<BeamSettings> beamSettings)
    {
        JsonArray conditionCodes = new JsonArray();
        for (BeamSettings beamSetting : beamSettings)
            conditionCodes.add(beamSetting.getIsEnabled());
        map.put(mode.toString(), conditionCodes.toString());
    }


    /**
     * Returns null as soon as any beam fails verifyParams. Element priorities come only from the
     * first model, so an empty model list throws.
     */
    public static XRFAcquireRequest getAcquireRequestForEmpirical(ModeConfiguration modeConfiguration, ApplicationType appType)
    {
        XRFHttpClient.AcquireRequest.Builder builder = new XRFHttpClient.AcquireRequest.Builder(appType);

        List<BeamSettings> acquisitionParams = modeConfiguration.getBeamSettings();
        for (int i = 0; i < acquisitionParams.size(); i++)
        {
            BeamSettings beamSettings = acquisitionParams.get(i);
            // Checked before anything of this beam is added; a failure drops the partly filled
            // builder and the caller gets null.
            if (verifyParams(beamSettings) == false) return null;
            // Time is held in seconds and becomes whole milliseconds with the fraction cut off:
            // 2.5 s gives 2500 ms, 0.0015 s gives 1 ms.
            builder.filterPos(beamSettings.getFilterPosition())
                    .tubeParams((float)(beamSettings.getVoltage()), (float)beamSettings.getCurrent())
                    .testTime((long) (beamSettings.getTime() * 1000), TimeUnit.MILLISECONDS)
                    .lowCountRate((float)beamSettings.getLowCountRate())
                    .maxCountRate((float)beamSettings.getMaxCountRate())
                    .setCountRate((float)beamSettings.getSetCountRate())
                    .beamName(beamSettings.getName())
                    .nextCondition();
        }

        XRFAcquireRequest.EmpiricalConfig empiricalConfig = new XRFAcquireRequest.EmpiricalConfig();
        Collection<ElementBeamPriority> elementBeamPriorities = modeConfiguration.getModels().get(0).getElementBeamPriorities();


        for (ElementBeamPriority elementPriority : elementBeamPriorities )
        {
            XRFAcquireRequest.ElementPriority xrfElementPriority = new XRFAcquireRequest.ElementPriority();
            xrfElementPriority.modelName = elementPriority.getModel().getName();
            xrfElementPriority.beamIndex = elementPriority.getBeamIndex();
            // The atomic number is turned into an AtomicElement here; model name, beam index and
            // priority are copied unchanged.
            xrfElementPriority.element = AtomicElement.getElementByAtomicNum(elementPriority.getAtomicElement());
            xrfElementPriority.priority = elementPriority.getPriority();
            empiricalConfig.elementPriorities.add(xrfElementPriority);
        }
        // The empirical section carries the mode's name together with the priorities collected
        // above.
        builder.empiricalAnalysis(empiricalConfig, modeConfiguration.getName());
        return builder.create();
    }


    /**
     * Same beam loop as the empirical request, but the caller supplies the application type and no
     * analysis section is added, so the request holds only the beam conditions.
     */
    public static XRFAcquireRequest getAcquireRequestForXCal(ApplicationType appType, List<BeamSettings> acquisitionParams)
    {
        XRFHttpClient.AcquireRequest.Builder builder = new XRFHttpClient.AcquireRequest.Builder(appType);

        for (int i = 0; i < acquisitionParams.size(); i++)
        {
            BeamSettings beamSettings = acquisitionParams.get(i);
            if (verifyParams(beamSettings) == false) return null;
            builder.filterPos(beamSettings.getFilterPosition())
                    .tubeParams((float) beamSettings.getVoltage(), (float) beamSettings.getCurrent())
                    .testTime((long) (beamSettings.getTime() * 1000), TimeUnit.MILLISECONDS)
                    .lowCountRate((float) beamSettings.getLowCountRate())
                    .maxCountRate((float) beamSettings.getMaxCountRate())
                    .setCountRate((float) beamSettings.getSetCountRate())
                    .beamName(beamSettings.getName())
                    .nextCondition();
        }
        return builder.create();

    }


    /**
     * The application type comes from the mode itself, and the FP section added after the beams
     * carries only the mode's name.
     */
    public static XRFAcquireRequest getAcquireRequestForFP(ModeConfiguration modeConfiguration) throws IOException
    {
        XRFHttpClient.AcquireRequest.Builder builder = new XRFHttpClient.AcquireRequest.Builder(modeConfiguration.getType());
        List<BeamSettings> beamSettingsList = modeConfiguration.getBeamSettings();
        for (int i = 0; i < beamSettingsList.size(); i++)
        {
            BeamSettings beamSettings = beamSettingsList.get(i);
            if (verifyParams(beamSettings) == false) return null;
            builder.filterPos(beamSettings.getFilterPosition())
                    .tubeParams((float) beamSettings.getVoltage(), (float) beamSettings.getCurrent())
                    .testTime((long) (beamSettings.getTime() * 1000), TimeUnit.MILLISECONDS)
                    .lowCountRate((float) beamSettings.getLowCountRate())
                    .maxCountRate((float) beamSettings.getMaxCountRate())
                    .setCountRate((float) beamSettings.getSetCountRate())
                    .beamName(beamSettings.getName())
                    .nextCondition();
        }
        builder.fpAnalysis(modeConfiguration.getName());
        return builder.create();
    }


    /**
     * Uses the enabled beams of the list in order, where numBeams is the number of enabled beams
     * anywhere in the list. When beamTimes is not null, it holds one entry per beam of the list.
     */
    public static XRFAcquireRequest getAcquireRequestForDerivative(DerivativeCalModel derivModel, int[] beamTimes)
    {

        ApplicationType appType = derivModel.getModel().getType();

        XRFHttpClient.AcquireRequest.Builder builder = new XRFHttpClient.AcquireRequest.Builder(appType);

        // Disabled entries stay in this list and are skipped below.
        List<BeamSettings> beamSettings = BeamSettingsUtils.getDerivCalBeamSettings(derivModel);
        // count only the enabled beams
        int numBeams = 0;
        for (BeamSettings beamSetting : beamSettings)
        {
            if (beamSetting.getIsEnabled())
                numBeams++;
        }

        // i walks the list while b counts enabled beams already added, so the loop stops right
        // after the last enabled beam. For enabled flags true, false, true, numBeams is 2: i=0 is
        // added, i=1 skipped, i=2 added and the loop ends. Trailing disabled beams are never read.
        for (int i = 0, b = 0; b < numBeams; i++)
        {
            BeamSettings params = beamSettings.get(i);
            if (!params.getIsEnabled()) continue;
            // A non-null beamTimes overrides each beam's own time, matched by list index and
            // given in seconds.
            float beamTime = beamTimes != null ? beamTimes[i] : (float) params.getTime();
            // b is counted before validation, which makes no difference because a failed beam ends
            // the method.
            b++;
            if (verifyParams(params) == false) return null;
            // The values are sent as floats, as for the other analysis types.
            builder.filterPos(params.getFilterPosition())
                    .tubeParams((float) params.getVoltage(), (float) params.getCurrent())
                    .testTime((long) (beamTime * 1000), TimeUnit.MILLISECONDS)
                    .lowCountRate((float) params.getLowCountRate())
                    .maxCountRate((float) params.getMaxCountRate())
                    .setCountRate((float) params.getSetCountRate())
                    .beamName(params.getName())
                    .nextCondition();
        }
        // The derivative request is sent as an FP analysis under the derivative model's name.
        builder.fpAnalysis(derivModel.getName());

        return builder.create();
    }


    /**
     * Replaces the configured current for the beam named AluminumLowVoltage while the running
     * application type is Aluminum.
     */
    private static float ALUMINUM_PURES_CURRENT = 20;
    /**
     * Only the first min(beamConfigs.length, customBeamTimes.length) beams are considered, e.g. 4
     * configs and 3 times give 3. Returns null when either array is null or that minimum is 0, and
     * when a used beam fails the check. errorMessageBuilder is written only on that failure and
     * must then be non-null.
     */
    public static XRFAcquireRequest getAcquireRequestForCalibration(NGXModel empiricalModel, XRFAcquisitionParams[] beamConfigs, int[] customBeamTimes, boolean isAir, StringBuilder errorMessageBuilder)
    {
        if (beamConfigs != null && customBeamTimes != null)
        {
            final int numBeams = Math.min(beamConfigs.length, customBeamTimes.length);
            if (numBeams >0)
            {
                // Unlike the other methods, this builder is made without an application type.
                XRFHttpClient.AcquireRequest.Builder builder = new XRFHttpClient.AcquireRequest.Builder();
                // A set, so an atomic number listed by several beams or sources is sent once.
                Set<Integer> atomicNumToAnalyzer = new HashSet<Integer>();
                for (int i = 0; i < numBeams; i++)
                {
                    int beamTime = customBeamTimes[i];
                    if (beamTime <= 0) continue; // skip beams with no test time

                    // A skipped beam also contributes none of its elements to the set.
                    XRFAcquisitionParams beamConfig = beamConfigs[i];

                    for (int atomicNum : beamConfig.getHighPerformanceElements())
                        atomicNumToAnalyzer.add(atomicNum);
                    for (int atomicNum : beamConfig.getAvailableElements())
                        atomicNumToAnalyzer.add(atomicNum);

                    float current = beamConfig.getCurrent();

                    if (MainFrame.mAppType == ApplicationType.Aluminum) {
                        if (beamConfig.getName().equals("AluminumLowVoltage"))
                        {
                            current = ALUMINUM_PURES_CURRENT;
                        }
                    }

                    // The check uses the config's own testTime, not the custom time sent below,
                    // together with the possibly replaced current.
                    List<String> errorMessages = getErrorsMessages(current,
                            beamConfig.testTime, beamConfig.getVoltage());
                    if (errorMessages.isEmpty() == false)
                    {
                        // Header first, then each message on its own line; the return drops every
                        // beam already added to the builder.
                        errorMessageBuilder.append("Please check acquisition settings.");
                        for (String msg:errorMessages)
                            errorMessageBuilder.append("\n").append(msg);
                        return null;
                    }

                    // 1000L makes the seconds-to-milliseconds product a long, so a large int time
                    // can't overflow: 90 s gives 90000 ms. For an air measurement the low count
                    // rate is sent as 0.
                    builder.filterPos(beamConfig.getFilterPos())
                            .tubeParams(beamConfig.getVoltage(), current )
                            .testTime(beamTime * 1000L, TimeUnit.MILLISECONDS)
                            .lowCountRate(isAir ? 0 : beamConfig.getLowCountRate())
                            .maxCountRate(beamConfig.getMaxCountRate())
                            .setCountRate(beamConfig.getSetCountRate())
                            .beamName(beamConfig.getName())
                            .nextCondition();
                }

                // FP elements may be null and are then skipped; curve elements are always added.
                int[] atomicNums = empiricalModel.getFpElements();
                if (atomicNums != null)
                    for (int atomicNum : atomicNums)
                        atomicNumToAnalyzer.add(atomicNum);

                for (EmpiricalCurve curve : empiricalModel.getEmpiricalCurves())
                    atomicNumToAnalyzer.add(curve.getAtomicElement());

                // The array follows the HashSet's iteration order, which is tied neither to
                // insertion nor to numeric order.
                int[] fpElementNums = new int[atomicNumToAnalyzer.size()];
                int i = 0;
                for (Integer num : atomicNumToAnalyzer)
                    fpElementNums[i++] = num;

                builder.calibrationMode(fpElementNums);
                return builder.create();
            }
        }
        return null;
    }

    /**
     * Zero counts as an error just like negative values; a beam gives up to three messages, in
     * current, time, voltage order.
     */
    private static List<String> getErrorsMessages(double current, double testTime, double voltage)
    {
        List<String> errorMessages = new ArrayList<>(3);
        if (current <= 0)
            errorMessages.add("Current can't be less 0");
        if (testTime <= 0)
            errorMessages.add("TestTime can't be less 0");
        if (voltage <= 0)
            errorMessages.add("Voltage can't be less 0");
        return errorMessages;
    }


    /**
     * Collects the errors of every beam under one header. An empty list, or a list with no
     * errors, gives the bare header.
     */
    public static String getAcquisitionSettingsErrorMessage(  List<BeamSettings> beamSettings   )
    {
       String result = "Please check acquisition settings.";
        // Messages are appended in list order, each on its own line: one beam with current 0 and
        // time 0 adds two lines under the header.
        for (BeamSettings bm : beamSettings)
       {
           List<String> errorMessages = getErrorsMessages(bm.getCurrent(),
                   bm.getTime(), bm.getVoltage());
           for (String msg : errorMessages)
               result += "\n" + msg;
       }
       return result;
    }


    /**
     * The same three checks as getErrorsMessages; all values must be strictly positive for the
     * request builders to go on.
     */
    private static boolean verifyParams(BeamSettings settings)
    {
        return settings.getTime() > 0 && settings.getVoltage() > 0 && settings.getCurrent() > 0;
    }
}
