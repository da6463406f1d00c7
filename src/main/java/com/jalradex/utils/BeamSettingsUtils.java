/*
 * Static helpers for editing a calibration model's beam list. They remove a beam by position,
 * fetch a model's beams (leaving out the "AlloyLowVoltage" beam for Aluminum), ask the user to
 * confirm a delete, and pick an unused "Beam N" name. The delete prompt reports how many
 * acquisitions hold a shot for that beam. The two derivative-cal methods work as a pair:
 * getDerivCalBeamSettings builds new beams from the base model's beams and overlays the derivative
 * model's enabled flags and times. setDerivCalBeamSettings compares an edited list against those
 * stored arrays and writes back only the arrays that changed.
 */
package com.jalradex.utils;

import com.google.common.collect.Collections2;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Doubles;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.Spectrum;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class BeamSettingsUtils {
    
    /**
     * Builds a new list instead of editing the input, so the caller's list keeps every entry. An
     * index outside 0..size-1 matches nothing and yields a full copy; for example, [A,B,C] with
     * index 1 gives [A,C].
     */
    public static List <BeamSettings> deleteBeamSetting(List <BeamSettings> beamSettingsList, int index) {
        List <BeamSettings> newBeamSettingsList = new ArrayList<>();
        int i = 0;
        for (BeamSettings beamSettings : beamSettingsList) {
                if (i != index) {
                    newBeamSettingsList.add(beamSettings);
                }
                ++i;
        }
        return newBeamSettingsList;
    }
    
    /**
     * Returns null when the manager returns null. For Aluminum, only the first beam named exactly
     * "AlloyLowVoltage" is removed, and the removal acts on the collection the manager returned.
     */
    public static Collection<BeamSettings> getModifiedBeamSettings(ApplicationType appType, String modelName) {
        Collection<BeamSettings> retval = ModeConfigManager.getInstance().getAllBeamSettingsForModel(appType, modelName);

        if (appType == ApplicationType.Aluminum && retval != null) {
            BeamSettings lowVoltBeam = null;
            for(BeamSettings settings : retval) {
                if (settings.getName().equals("AlloyLowVoltage")) {
                    lowVoltBeam = settings;
                    break;
                }
            }
            //  the "AlloyLowVoltage" beam is not shown for Aluminum
            if (lowVoltBeam != null) {
                retval.remove(lowVoltBeam);
            }

            return retval;
        }

        return retval;
    }
    
    /**
     * Counts the acquisitions for this calibration that give an XRF-compatible shot at beamIndex,
     * and does this before any prompt. With a count of zero, one confirmation decides the result.
     * Otherwise a second warning shows the count, and both prompts must be confirmed; for example,
     * 3 matching acquisitions mean two prompts, and declining either returns false.
     */
    public static boolean confirmationWarnDialogToDelete(ApplicationType appType, String modelName, int beamIndex, Component rootPane) {
        SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();
        Set<Integer> acquisitionIds = sqliteDbObjLoader.getAcquisitionIdsForCalibration(appType, modelName);

        int acquisitionBeamsCount = 0;
        for(int acquisitionId : acquisitionIds) {
            Spectrum spectrum = AcquisitionParamsUtil.getXRFCompatibleShot(sqliteDbObjLoader.getModeConfiguration(appType, modelName),
                    beamIndex, sqliteDbObjLoader.getAcquisition(acquisitionId));
            if(spectrum != null) {
                ++acquisitionBeamsCount;
            }
        }

        boolean doDelete = false;
        String firstMsg = "Are you sure you want to delete this Beam Settings?";
        if (BaseFrame.getUserConfirmation(rootPane, firstMsg)) {
            if (acquisitionBeamsCount == 0) {
                doDelete = true;
            } else {
                String secondMsg = String.format("WARNING: Deleting this Beam will affect %d number of acquisitions. Continue?", acquisitionBeamsCount);
                if (BaseFrame.getUserConfirmation(rootPane, secondMsg)) {
                    doDelete = true;
                }
            }
        }
        
        return doDelete;
    }
    
    /**
     * The index is incremented before formatting, so the first candidate is beamIndex+1, and
     * candidates keep rising until one is absent from beamNames. For example, beamIndex 2 with
     * {"Beam 3","Beam 4"} tries "Beam 3", then "Beam 4", and returns "Beam 5". Matching is exact
     * and case-sensitive.
     */
    public static String generateBeamName(int beamIndex, Collection<String> beamNames) {
        boolean foundDuplicate;
        String defaultBeamName;
        do {
            foundDuplicate = false;
            defaultBeamName = String.format("Beam %d", ++beamIndex);
            for(String beamName : beamNames) {
                if (beamName.equals(defaultBeamName)) {
                    foundDuplicate = true;
                    break;
                }
            }
        } while(foundDuplicate);
        return defaultBeamName;
    }
    
    /**
     * The result has one entry per base model beam, or none when the base list is null. Each entry
     * is made with new BeamSettings(...) from the base beam, and the derivative model's stored
     * arrays are then applied by position.
     */
    public static List<BeamSettings> getDerivCalBeamSettings(DerivativeCalModel dcm) {
        List<BeamSettings> dcmBeamList = new ArrayList<>();
        
        List<BeamSettings> baseModelBeamList = ((NGXModel)dcm.getModel()).getModeConfiguration().getBeamSettings();
        int numBaseModeBeams = baseModelBeamList != null ? baseModelBeamList.size() : 0;
        for (int i = 0; i < numBaseModeBeams; i++) {
            dcmBeamList.add(new BeamSettings(baseModelBeamList.get(i)));
        }
        
        // Positions past the end of a stored array keep the base beam's value. For example, with 4
        // base beams and an enabled array of length 2, beams 3 and 4 keep their base flags.
        boolean enabledBeams[] = dcm.getEnabledBeams();
        int numEnabledBeams = enabledBeams != null ? enabledBeams.length : 0;
        for (int i = 0; i < numEnabledBeams; i++) {
            dcmBeamList.get(i).setEnabled(enabledBeams[i]);
        }
        double[] beamTimes = dcm.getBeamTimes();
        int numBeamTimes = beamTimes != null ? beamTimes.length : 0;
        for (int i = 0; i < numBeamTimes; i++) {
            dcmBeamList.get(i).setTime(beamTimes[i]);
        }
        
        return dcmBeamList;
    }
    
    /**
     * Walks newSettings by index alongside the base model's beams, so newSettings is read as
     * lining up position by position with that base list. Returns true when at least one of the
     * two stored arrays was rewritten.
     */
    public static boolean setDerivCalBeamSettings(DerivativeCalModel dcm, List<BeamSettings> newSettings) {
        boolean enabledBeamsDiffer = false, beamTimesDiffer = false;

        boolean [] currentEnabledBeams = dcm.getEnabledBeams();
        double [] currentBeamTimes = dcm.getBeamTimes();
        List<BeamSettings> baseModelBeamList = ((NGXModel)dcm.getModel()).getModeConfiguration().getBeamSettings();
        for (int idx=0; idx < newSettings.size(); ++idx) {
            BeamSettings currentBeam = baseModelBeamList.get(idx);
            BeamSettings derivCalBeam = newSettings.get(idx);
            
            // check for differences between previous and current beams
            if ((currentEnabledBeams != null && currentEnabledBeams.length > idx) ?
                    currentEnabledBeams[idx] != derivCalBeam.getIsEnabled() :
                    derivCalBeam.getIsEnabled() != currentBeam.getIsEnabled()) {
                enabledBeamsDiffer = true;
            }
            if ((currentBeamTimes != null && currentBeamTimes.length > idx) ?
                    currentBeamTimes[idx] != derivCalBeam.getTime() :
                    derivCalBeam.getTime() != currentBeam.getTime()) {
                beamTimesDiffer = true;
            }
        }

        //  if the base cal model input data changed then update the
        //  deriv cal model enabledBeams and beamTimes data
        if (enabledBeamsDiffer) {
            // The whole array is rebuilt from newSettings rather than patched, so its length
            // becomes newSettings.size() even if the stored array was shorter.
            boolean [] enabledBeams = Booleans.toArray(Collections2.transform(newSettings, BeamSettings::getIsEnabled));
            dcm.setEnabledBeams(enabledBeams);
        }
        if (beamTimesDiffer) {
            double[] beamTimes = Doubles.toArray(Collections2.transform(newSettings, BeamSettings::getTime));
            dcm.setBeamTimes(beamTimes);
        }
        
        return enabledBeamsDiffer || beamTimesDiffer;
    }
    
}
