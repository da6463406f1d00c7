/*
 * Defines the data model for a field-by-field comparison between two sides of calibration setup
 * data; it holds results only and has no comparing logic. Every node extends BaseDiff with a name,
 * a DiffType and flat DiffItem rows, and containers nest: a template holds models, acquisition
 * parameters and beam settings, a model holds standards, curves and matrix setups, and curves hold
 * regions. All lists start empty, so a builder can add to them without null checks.
 */
package com.jalradex.utils;

import java.util.ArrayList;
import java.util.List;

public class DiffUtils {
    public enum DiffType {
        Added,
        Deleted,
        Changed,
        Identical
    }

    /**
     * One compared field: both values are kept as text, and mDiffType says whether it was added,
     * deleted, changed or identical between them.
     */
    public static class DiffItem {
        public String mFieldName;
        public String mValue1;
        public String mValue2;
        public DiffType mDiffType;
        public DiffItem(String fieldName, String value1, String value2, DiffType diffType) {
            mFieldName= fieldName;
            mValue1 = value1;
            mValue2 = value2;
            mDiffType = diffType;
        }
    }

    public static class BaseDiff {
        public String mName;
        public DiffType mType;
        public List<DiffItem> mItems = new ArrayList<DiffItem>();
    }

    public static class TemplateDiff extends BaseDiff {
        public List<ModelDiff> mModels = new ArrayList<ModelDiff>();
        public List<DiffItem> mAcquisitionParameters = new ArrayList<DiffItem>();
        public List<BeamSettingsDiff> mBeamSettings  = new ArrayList<BeamSettingsDiff>();
    }

    /**
     * Subclasses that add nothing still mark what kind of node a BaseDiff is.
     */
    public static class BeamSettingsDiff extends BaseDiff {
    }

    public static class ModelDiff extends BaseDiff {
        public List<StandardDiff> mStandards = new ArrayList<StandardDiff>();
        public List<CurveDiff> mCurves = new ArrayList<CurveDiff>();
        public List<DiffItem> mResultIds = new ArrayList<DiffItem>();
        public List<DiffItem> mFpElements = new ArrayList<DiffItem>();

        public List<XCalOffsetElementsDiff> mXcalOffsetElements = new ArrayList<XCalOffsetElementsDiff>();
        public List<ElementBeamPrioritiesDiff> mElementBeamPriorities = new ArrayList<ElementBeamPrioritiesDiff>();
        public List<InverseMatrixSetupsDiff> mInverseMatrixSetups = new ArrayList<InverseMatrixSetupsDiff>();
    }

    public static class XCalOffsetElementsDiff extends BaseDiff {
    }

    public static class ElementBeamPrioritiesDiff extends BaseDiff {
    }

    public static class InverseMatrixSetupsDiff extends BaseDiff {
        public List<InverseMatrixParamsDiff> mInverseMatrixParams = new ArrayList<InverseMatrixParamsDiff>();
        public List<DiffItem> mMatrix = new ArrayList<DiffItem>();
        public List<DiffItem> mAirRates = new ArrayList<DiffItem>();
    }

    public static class InverseMatrixParamsDiff extends BaseDiff {
    }

    public static class StandardDiff extends BaseDiff {
        public List<AssayDiff> mAssays = new ArrayList<AssayDiff>();
        public List<DiffItem> mCalibrationLocations = new ArrayList<DiffItem>();
    }

    public static class AssayDiff extends BaseDiff {
    }

    /**
     * Inherits the coefficient and sgolay parameter rows from CoefficientsDiff, and RegionDiff
     * shares that parent, so curves and their regions carry those rows the same way.
     */
    public static class CurveDiff extends CoefficientsDiff {
        public List<DiffItem> mIrRange = new ArrayList<DiffItem>();
        public List<DiffItem> mExcludedStandards = new ArrayList<DiffItem>();
        public List<RegionDiff> mRegions = new ArrayList<RegionDiff>();
    }

    public static class CoefficientsDiff extends BaseDiff {
        public List<DiffItem> mCoefficients = new ArrayList<DiffItem>();
        public List<DiffItem> mSgolayParams = new ArrayList<DiffItem>();
    }

    public static class RegionDiff extends CoefficientsDiff {
        public List<DiffItem> mWaveLengthRange = new ArrayList<DiffItem>();
    }
}
