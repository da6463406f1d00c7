/*
 * Declares a thresholds controller that loads, edits, validates, sorts and saves a thresholds
 * table. The table is passed as Object through every accessor and setter. Callers therefore hold
 * an opaque table, obtained from getThresholdsTableFromSerializer or createDefaultThresholdTable,
 * and address its cells by row index, and the implementation alone decides the concrete table
 * type. Model lookup, validation and file paths take the current BaseSelectedEvent as context.
 */
package com.jalradex.interfaces;

import com.jalradex.AtomicElement;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.ngdata.model.ICalibrationModel;

import java.io.File;
import java.util.List;

public interface ThresholdsControllerInterface extends BaseControllerInterface
{
    boolean applyFactors(BaseSelectedEvent baseSelectedEvent, Object thresholdTable);

    List<ICalibrationModel> getModels(BaseSelectedEvent baseSelectedEvent);

    boolean isAllResultsReprocessed(List<ICalibrationModel> models);

    String getThresholdsFilePath(BaseSelectedEvent baseSelectedEvent);

    boolean saveThresholdsFile(Object thresholdsFile, File outFile);

    /**
     * The only method here that declares a checked exception, so callers must handle any load
     * failure themselves.
     */
    Object getThresholdsTableFromSerializer(File file) throws Exception;

    void onCalCurveElementSelected(Object thresholdFile, BaseSelectedEvent baseSelectedEvent, AtomicElement element, int beamIndex, boolean isSelected);

    /**
     * Takes no table argument, so the answer comes from controller state rather than from a
     * particular table.
     */
    boolean isTableMultiBeam();

    String[] getColumnNames();


    void sortTable(Object thresholdTable);

    boolean isImportedTableValid(Object thresholdTable, BaseSelectedEvent baseSelectedEvent);

    String getBase(Object thresholdTable, int rowIndex);

    int getElement(Object thresholdTable, int rowIndex);

    /**
     * Generic cell read addressed by both row and column index; the typed getters below take only
     * a row index.
     */
    double getDouble(Object thresholdTable, int rowIndex, int columnIndex);

    int getRowCount(Object thresholdTable);

    int getBeamValue(Object thresholdTable, int rowIndex);

    void setBeamValue(Object thresholdTable, int rowIndex, int beamValue);

    void setThresholdValue(Object thresholdTable, int rowIndex, double thresholdValue);

    void setNSigmaValue(Object thresholdTable, int rowIndex, double value);

    void setChemAdjustSlopeValue(Object thresholdTable, int rowIndex, double value);

    void setChemAdjustOffsetValue(Object thresholdTable, int rowIndex, double offsetValue);

    void clearTable(Object thresholdTable);

    double getThresholdValue(Object thresholdTable, int rowIndex);

    double getNSigmaValue(Object thresholdTable, int rowIndex);

    double getChemAdjustSlopeValue(Object thresholdTable, int rowIndex);

    double getChemAdjustOffsetValue(Object thresholdTable, int rowIndex);

    int getAlgorithm(Object thresholdTable, int rowIndex);

    void setAlgorithm(Object thresholdTable, int rowIndex, int algorithm);

    Object createDefaultThresholdTable(String modelName);


}
