package com.jalradex.interfaces;

import com.jalradex.AtomicElement;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.ngdata.model.ICalibrationModel;

import java.io.File;
import java.util.List;

/**
 * Thresholds tables travel as Object, and rows are addressed by int index; callers pass back the
 * table objects these methods create or import.
 */
public interface ThresholdsControllerInterface extends BaseControllerInterface
{
    boolean applyFactors(BaseSelectedEvent selectedItem, Object factors);

    List<ICalibrationModel> getModels(BaseSelectedEvent selectedItem);

    boolean isAllResultsReprocessed(List<ICalibrationModel> models);

    String getThresholdsFilePath(BaseSelectedEvent newItem);

    /**
     * Failure is reported through the boolean result, not an exception.
     */
    boolean saveThresholdsFile(Object thresholdsTable, File file);

    /**
     * Declares a checked Exception, so read or parse failures reach the caller instead of a
     * default value.
     */
    Object getThresholdsTableFromSerializer(File selectedFile) throws Exception;

    void onCalCurveElementSelected(Object thresholdsTable, BaseSelectedEvent selectedItem, AtomicElement selectedElement, int element, boolean selected);

    boolean isTableMultiBeam();

    String[] getColumnNames();


    void sortTable(Object thresholdsTable);

    boolean isImportedTableValid(Object value, BaseSelectedEvent selectedItem);

    String getBase(Object tableData, int row);

    int getElement(Object tableData, int row);

    double getDouble(Object tableData, int row, int column);

    int getRowCount(Object tableData);

    int getBeamValue(Object tableData, int selectedRowIndex);

    void setBeamValue(Object appliedTableData, int row, int beamValue);

    void setThresholdValue(Object appliedTableData, int row, double thresholdValue);

    void setNSigmaValue(Object importedTableData, int row, double i);

    void setChemAdjustSlopeValue(Object importedTableData, int row, double value);

    void setChemAdjustOffsetValue(Object appliedTableData, int row, double offsetValue);

    void clearTable(Object tableData);

    double getThresholdValue(Object tableData, int row);

    double getNSigmaValue(Object tableData, int row);

    double getChemAdjustSlopeValue(Object tableData, int row);

    double getChemAdjustOffsetValue(Object tableData, int row);

    int getAlgorithm(Object tableData, int row);

    void setAlgorithm(Object thresholdsTable, int row, int algorithm);

    /**
     * Starting point when no thresholds file is imported.
     */
    Object createDefaultThresholdTable(String defaultName);


}
