/*
 * Static helpers for calibration models and mode configurations. They filter empirical curves by
 * element, turn beam settings into acquisition parameters, read and write per-beam lists of offset
 * elements, and parse per-beam test times. They also convert a model's inverse matrix setups into
 * serializer structs or a V1 deconvolution object. Saving goes through updateModel, which picks
 * the SqliteDbObjLoader writer by the model's runtime type. setXCalOffsetElements saves its model
 * right after changing it.
 */
package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.InverseMatrixDeconvolution;
import com.jalradex.InverseMatrixSerializer;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.params.XRFAcquisitionParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelUtils {

    /**
     * ************************************************************************
     * Find the empirical curves for the given atomicNum
     ***************************************************************************
     */
    @SuppressWarnings("Java8ReplaceForEach")
    static public ArrayList<EmpiricalCurve> getIRCurvesByAtomicNum(Collection<EmpiricalCurve> irCurves,
                                                                   int atomicNum) {
        // Builds a new list and leaves the input collection unchanged; with no matches it returns
        // an empty list.
        ArrayList<EmpiricalCurve> newList = new ArrayList<>();
        for (EmpiricalCurve irCurve : irCurves) {
            if (irCurve.getAtomicElement() == atomicNum) {
                newList.add(irCurve);
            }
        }
        return newList;
    }

    public static Unit getDisplayUnitType(DerivativeCalModel derivativeCalModel) {
        // Returns whatever Unit.getUnitByName gives for the model's stored unit string.
        return Unit.getUnitByName(derivativeCalModel.getUnit());
    }
    
    // Model Configuration helper methods //////////////////////////////////////////////////////////////
    
    // Returns either a BeamSettings object with the given name or null.
    private static BeamSettings findBeam(List<BeamSettings> beamList, String beamName) {
        // Returns the first beam whose name matches exactly.
        for (BeamSettings beam : beamList) {
            if (beam.getName().equals(beamName)) {
                return beam;
            }
        }
        return null;
    }
    
    /**
     * ************************************************************************
     * Get the beam configs of the mode config; for Aluminum only the low voltage and
     * high voltage beams are used.
     ***************************************************************************
     */
    public static XRFAcquisitionParams[] getBeamConfigs(ModeConfiguration modeCfg) {

        List<BeamSettings> beamSettingsList = modeCfg.getBeamSettings();

        // The check reads the global application type, not modeCfg's type.
        if (MainFrame.mAppType == ApplicationType.Aluminum) {
            // Aluminum keeps only the two named beams, low voltage first, and drops any that are
            // absent.
            List<BeamSettings> alBeamSettings = new ArrayList<>();
            BeamSettings b1 = findBeam(beamSettingsList, "AluminumLowVoltage");
            if (b1 != null) {
                alBeamSettings.add(b1);
            }

            b1 = findBeam(beamSettingsList, "AlloyHighVoltage");
            if (b1 != null) {
                alBeamSettings.add(b1);
            }
            beamSettingsList = alBeamSettings;
        }
        // An empty or null list returns null rather than an empty array, including Aluminum when
        // neither beam is found.
        if (beamSettingsList != null && beamSettingsList.size() > 0) {
            XRFAcquisitionParams beamConfigs[] = new XRFAcquisitionParams[beamSettingsList.size()];

            int i = 0;
            for (BeamSettings beamSettings : beamSettingsList) {
                // The array keeps list order, so index i is the i-th beam setting.
                beamConfigs[i++] = new XRFAcquisitionParams(beamSettings);
            }
            return beamConfigs;
        } else {
            // No beams, so there are no beam configs.
            return null;
        }
    }

    // Standard data helper methods //////////////////////////////////////////////////////////////
    
    public static boolean isStandardDataUnitTypeCompatible(IStandard standard,
                                                           Dimension dimension) {
        // A null standard is never compatible.
        if (standard != null) {
            // Defaults to MassRatio when the standard has no model or its unit name gives no Unit.
            Dimension standardDimension = Dimension.MassRatio;
            if (standard.getModel() != null) {
                String unitStr = standard.getModel().getUnit();
                Unit unit = Unit.getUnitByName(unitStr);
                if (unit != null) {
                    standardDimension = unit.getDimension();
                }
            }
            return dimension.equals(standardDimension);
        } else {
            return false;
        }
    }

    public static ArrayList<AtomicElement> getXCalOffsetElements(NGXModel model, int beamNumber) {
        ArrayList<AtomicElement> atomicElements = new ArrayList<>();
        // A null model, a missing array or a beamNumber past its end all yield an empty list.
        if (model != null) {
            Set<AtomicElement> atomicElementSet = new HashSet<>();
            int[][] offsetElements = model.getXcalOffsetElements();
            if (offsetElements != null && offsetElements.length > beamNumber) {
                for (int i = 0; i < offsetElements[beamNumber].length; i++) {
                    int elementNumber = offsetElements[beamNumber][i];
                    // Values of zero or less are skipped as empty slots.
                    if (elementNumber > 0) {
                        // The HashSet removes duplicates, so a row {26, 0, 26, 29} gives two
                        // elements in no set order.
                        atomicElementSet.add(AtomicElement.getElementByAtomicNum(elementNumber));
                    }
                }
            }
            atomicElements.addAll(atomicElementSet);
        }
        return atomicElements;
    }

    public static void setXCalOffsetElements(NGXModel model, ArrayList<AtomicElement> elements,
                                             int beamNumber) {
        if (model == null) {
            return;
        }
        int[][] offsetElements = model.getXcalOffsetElements();
        // With no array yet, one empty row is made per configured beam.
        if (offsetElements == null) {
            offsetElements = new int[model.getModeConfiguration().getBeamSettings().size()][0];
        }
        // An out-of-range beam is ignored, but the model is still saved below.
        if (offsetElements.length > beamNumber) {
            int[] atomicElements = new int[elements.size()];
            for (int i = 0; i < atomicElements.length; i++) {
                atomicElements[i] = elements.get(i).atomicNumber;
            }
            offsetElements[beamNumber] = atomicElements;
        }
        model.setXcalOffsetElements(offsetElements);
        updateModel(model);
    }


// Test time methods ///////////////////////////////////////////////////////////////////////
    /**
     * ************************************************************************
     * Use the string that defines test time for each beam to return an array
     ***************************************************************************
     */
    static public int[] getBeamTestTimeFromString(String timeString) {
        // Returns null for an empty string and for any part that is not an integer.
        if (StringUtils.isEmptyString(timeString)) {
            return null;
        } else {
            try {
                // "10, 20,30" gives [10, 20, 30], while "10,,20" has an empty part and returns
                // null.
                String[] values = timeString.split(",");
                int[] times = new int[values.length];

                for (int i = 0; i < values.length; i++) {
                    times[i] = Integer.parseInt(values[i].trim());
                }
                return times;
            } catch (Exception e) {
                return null;
            }
        }
    }
// End of test time methods //////////////////////////////////////////////////////////////////

    
// IR curve helper methods  //////////////////////////////////////////////////////////////////    
    public static void deleteRowForElement(ArrayTable table, int atomicNumber) {
        for (int i = 0; i < table.rows(); i++) {
            // Column 0 holds the atomic number.
            int rowAtomicNumber = table.getInt(i, 0);
            if (atomicNumber == rowAtomicNumber) {
                table.deleteRow(i);
                // After a delete the next row moves into index i, so i steps back to check it.
                i--;
            }
        }
    }

// IM template methods ////////////////////////////////////////////////////////////
    private static InverseMatrixSerializer.DataStruct getIMDataStruct(InverseMatrixSetup setup) {
        // A setup with no params yields null.
        Collection<InverseMatrixParams> params = setup.getParams();
        InverseMatrixSerializer.DataStruct invDataStruct = null;
        if (params != null) {
            invDataStruct = new InverseMatrixSerializer.DataStruct();
            int noOfParams = params.size();
            int index = 0;
            // The arrays are sized for all params, but params without a standard are skipped,
            // which leaves trailing null or zero slots.
            String[] samples = new String[noOfParams];
            int[] atomicElements = new int[noOfParams];
            InverseMatrixSerializer.DataStruct.RegionStruct[] regionStruct = new InverseMatrixSerializer.DataStruct.RegionStruct[noOfParams];

            Gson gson = new Gson();
            for (InverseMatrixParams param : params) {
                NGXStandard standard = param.getStandard();
                if (standard != null) {
                    samples[index] = standard.getName();
                    atomicElements[index] = param.getElement();
                    InverseMatrixSerializer.DataStruct.RegionStruct region = new InverseMatrixSerializer.DataStruct.RegionStruct();
                    region.min = param.getRegionMin();
                    region.max = param.getRegionMax();
                    // The stored params string is parsed as JSON into the region.
                    region.params = gson.fromJson(param.getParams(), JsonObject.class);

                    // Only the two integration region classes are accepted; any other class drops
                    // the whole setup.
                    if (param.getRegionClass() == EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2) {
                        region.name = EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2.name();
                    } else if (param.getRegionClass() == EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION) {
                        region.name = EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION.name();
                    } else {
                        // Unsupported region class, so the setup can't be converted
                        return null;
                    }
                    regionStruct[index++] = region;
                }
            }
            // The setup's V2 flag decides the type tag.
            invDataStruct.type = setup.isV2() ? "v2" : "v1";
            invDataStruct.matrix = setup.getMatrix();
            invDataStruct.airRates = setup.getAirRates();
            invDataStruct.samples = samples;
            invDataStruct.atomicElements = atomicElements;
            invDataStruct.regions = regionStruct;
        }
        return invDataStruct;
    }

    /**
     * ************************************************************************
     * This returns each IM for the model set up in a list which will be used as a template for
     * serialization into some external form.
     ***************************************************************************
     */
    public static List<InverseMatrixSerializer.DataStruct> getInverseMatrixTemplate(NGXModel ngxModel) {

        List<InverseMatrixSerializer.DataStruct> invMatrix = new ArrayList<>();

        // With no setups the result stays empty.
        Collection<InverseMatrixSetup> inverseMatrixSetups = ngxModel != null ? ngxModel.
                getInverseMatrixSetups() : null;
        if (inverseMatrixSetups != null) {
            // Each convertible setup sits at its beamIndex (in V2 the absolute config index the
            // native library reads it under); the places before it without one get an empty
            // struct. A null model gives an empty list.
            for (InverseMatrixSetup setup : inverseMatrixSetups) {
                InverseMatrixSerializer.DataStruct invDataStruct = getIMDataStruct(setup);
                if (invDataStruct == null) {
                    continue;
                }
                // Example: if the first setup has beamIndex 2, three empty structs are added and
                // index 2 is then replaced; a later setup with the same index overwrites it.
                while (invMatrix.size() <= setup.getBeamIndex()) {
                    invMatrix.add(new InverseMatrixSerializer.DataStruct());
                }
                invMatrix.set(setup.getBeamIndex(), invDataStruct);
            }
        }
        return invMatrix;
    }

    private static InverseMatrixSetup getMatchingIMSetup(List<InverseMatrixSetup> imSetups,
                                                         int beamIndex) {
        // Returns the first setup with this beam index, or null.
        for (InverseMatrixSetup imSetup : imSetups) {
            if (imSetup.getBeamIndex() == beamIndex) {
                return imSetup;
            }
        }
        return null;
    }

    @SuppressWarnings("Java8ReplaceForEach")
    public static InverseMatrixDeconvolution getV1InverseMatrixTemplate(NGXModel ngxModel,
                                                                        int beamIndex) {
        InverseMatrixDeconvolution inverseMatrix = null;
        Collection<InverseMatrixSetup> invMatrixSetups = ngxModel != null ?
                                                          ngxModel.getInverseMatrixSetups() :
                                                          null;
        if (invMatrixSetups != null) {
            List<InverseMatrixSetup> inverseMatrixSetups = new ArrayList<>(invMatrixSetups);
            InverseMatrixSetup imSetup = getMatchingIMSetup(inverseMatrixSetups, beamIndex);
            // Only a V1 setup that has a matrix gives a result; V2 setups, missing setups and
            // setups without a matrix return null.
            if (imSetup != null && !imSetup.isV2() && imSetup.getMatrix() != null) {
                inverseMatrix = InverseMatrixDeconvolution.fromIMSetup(imSetup);
            }
        }
        return inverseMatrix;
    }

// Model methods ////////////////////////////////////////////////////////////////
    public static void updateModel(ICalibrationModel model) {
        // A null model is not saved.
        if (model != null) {
            SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();
            // Derivative models use their own writer; every other model is cast to NGXModel.
            if (model instanceof DerivativeCalModel) {
                sqliteDbObjLoader.writeDerivativeCalModel((DerivativeCalModel)model);
            } else {
                sqliteDbObjLoader.writeModel((NGXModel)model);
            }
        }
    }
}
