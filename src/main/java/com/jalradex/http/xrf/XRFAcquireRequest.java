/*
 * Describes one XRF acquisition: the application type, the acquisition conditions, an optional
 * grade library name and a free-form params map keyed by the PARAM_KEY constants. A request can
 * carry a nested request of the same type in rohsAutoPolymerRequest.
 */
package com.jalradex.http.xrf;

import com.jalradex.AcquisitionParams;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class XRFAcquireRequest {

    public static final String PARAM_KEY_EMPIRICAL_CONFIG = "empiricalConfig";
    public static final String PARAM_KEY_FP_MODEL = "FPModel";
    public static final String PARAM_KEY_FINGERPRINT_LIB = "fingerprintLib";
    public static final String PARAM_KEY_ELEMENTLIST = "elementList";
    public static final String PARAM_KEY_MODEL_NAME = "modelName";
    public static final String PARAM_KEY_RAW_BEAMTIME_VAL = "beamtimeVal";
    public static final String PARAM_KEY_CONDITION_CODE = "conditionCode";
    public static final String PARAM_KEY_TEST_TYPE = "testType";
    public static final String PARAM_KEY_DESCRIPTION = "desc";
    public static final String PARAM_KEY_IS_CALIBRATION = "isCalibration";

    public ApplicationType appType;
    public boolean saveAcquisition;
    public AcquisitionParams[] conditions;
    public String gradeMatchLibraryName;
    public XRFAcquireRequest rohsAutoPolymerRequest;
    public Map<String, Object> params;
    public boolean isMatrixIDFinished = false;


    public static class EmpiricalConfig {
        /**
         * Because this is a HashSet, duplicates are dropped according to ElementPriority's equals
         * and hashCode.
         */
        public Set<ElementPriority> elementPriorities =  new HashSet<>();
    }

    public static class ElementPriority {
        public String modelName;
        public AtomicElement element;
        public int priority;
        public int beamIndex;
        @Override
        public int hashCode() {
            // The hash XORs the four parts, so equal objects always hash alike. For example,
            // priority 3 with beamIndex 3 gives 3^3 = 0, the same as 0 and 0, so such entries
            // share a bucket and equals tells them apart. A null modelName or element throws
            // NullPointerException.
            return modelName.hashCode() ^ element.hashCode() ^ priority ^ beamIndex;
        }
        @Override
        public boolean equals(Object obj) {
            // The class must match exactly, so a subclass instance is never equal to this one.
            if(obj != null && obj.getClass() == ElementPriority.class) {
                ElementPriority other = (ElementPriority)obj;
                return modelName.equals(other.modelName) && element.equals(other.element) && priority == other.priority && beamIndex == other.beamIndex;
            }
            return false;
        }
    }
 }
