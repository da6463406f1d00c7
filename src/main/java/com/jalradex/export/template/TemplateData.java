/*
 * Defines the localized strings and defaults a template set needs: template name, report title,
 * header and column captions, section names and a default spectra format, plus whether the
 * analysis is mineralogical. TemplatesHelper hands an implementation to
 * TemplateUtils.upgradeTemplatesSet.
 */
package com.jalradex.export.template;

import com.jalradex.ngdata.model.ISpectrumExporter.SpectraFormat;

/**
 * Contains template data specific to a language.
 */
public interface TemplateData {
    /**
     * @return default name of template
     */
    String getDefaultTemplateName();

    /**
     * @return default title of report in template
     */
    String getReportTitle();

    /**
     * Captions for the five header columns.
     */
    String getHeaderDateColumnName();
    String getHeaderSerialColumnName();
    String getHeaderCustomerColumnName();
    String getHeaderProjectColumnName();
    String getHeaderInspectorColumnName();

    String getTestDateColumnName();
    String getTestIdColumnName();
    String getSerialNumberColumnName();
    String getGradeMatch1ColumnName();
    String getGradeMatch2ColumnName();
    String getGradeMatch3ColumnName();
    String getPassFailColumnName();
    String getPassFailGradeColumnName();
    String getPassFailScoreColumnName();
    String getPassFailThresholdColumnName();
    String getUnitTypeColumnName();
    String getModeColumnName();
    String getCalibrationModelColumnName();
    String getDisplaySigmaColumnName();
    String getLodSigmaColumnName();
    String getNSigmaColumnName();
    String getLatitudeColumnName();
    String getLongitudeColumnName();
    String getIsAveragedColumnName();
    String getClassificationLevelColumnName();
    String getActionLevelColumnName();

    /**
     * Captions for the beam detail columns.
     */
    String getBeamNameColumnName();
    String getVoltageColumnName();
    String getCurrentColumnName();
    String getFilterPositionColumnName();
    String getRealTimeColumnName();
    String getLiveTimeColumnName();

    /**
     * The Template constructor requires a non-null SpectraFormat, which this method can provide.
     */
    SpectraFormat getDefaultSpectraFormat();

    /**
     * Names for the beam info, chemistry and formulas sections rather than for single columns.
     */
    String getBeamInfoSectionName();
    String getChemistrySectionName();
    String getFormulasSectionName();

    boolean isMineralogicalAnalysis();

    /**
     * Captions for the three VNIR match columns and the three SWIR match columns.
     */
    String getVNIRMatch1ColumnName();
    String getVNIRMatch2ColumnName();
    String getVNIRMatch3ColumnName();

    String getSWIRMatch1ColumnName();
    String getSWIRMatch2ColumnName();
    String getSWIRMatch3ColumnName();

    String getLibraryNameColumnName();
    String getScalarsColumnName();

    String getPlateAlertColumnName();

}
