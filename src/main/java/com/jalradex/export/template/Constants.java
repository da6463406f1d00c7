/*
 * Groups the enums that classify template columns and choose how chemical elements are ordered and
 * how spectra are exported.
 */
package com.jalradex.export.template;

public class Constants {
    /**
     * Stored on Template through setElementalAnalysisFields or setChemElementsSortOrder.
     */
    public enum ChemElementsSortOrderType {
        ByAtomicNumber, BySymbol, CustomOrder
    }

    /**
     * Set on every ColumnItem; HeaderItem always passes Header.
     */
    public enum ColumnType {
        Header, Main, Other, Beam, TestInfo, Section
    }

    /**
     * Identifies what a column holds; together with name and type it decides ColumnItem equality,
     * and by itself it makes up the whole ColumnItem hash.
     */
    public enum ColumnContent {
        HeaderDate,
        HeaderSerial,
        HeaderCustomer,
        HeaderProject,
        HeaderInspector,
        TestDate,
        TestId,
        SampleId,
        SerialNumber,
        GradeMatch,
        GradeMatch1,
        GradeMatch2,
        GradeMatch3,
        PassFail,
        UnitType,
        AnalyticalMode,
        CalibrationModel,
        DisplaySigma,
        LodSigma,
        NSigma,
        Latitude,
        Longitude,
        IsAveraged,
        BeamName,
        Voltage,
        Current,
        FilterPosition,
        RealTime,
        LiveTime,
        ClassificationLevel,
        ActionLevel,
        PassFailGrade,
        PassFailScore,
        PassFailThreshold,
        TestInfo,
        BeamInfo,
        Chemistry,
        Formulas,
        Spectra,
        LibraryName,
        Scalars,
        VNIRMatch1,
        VNIRMatch2,
        VNIRMatch3,
        SWIRMatch1,
        SWIRMatch2,
        SWIRMatch3,
        PlateId
    }

    public enum SpectraExportMethod {
        // spectrum goes to separate file
        SeparateFile,
        // spectrum is included in the csv
        IncludedInCsv
    }
}
