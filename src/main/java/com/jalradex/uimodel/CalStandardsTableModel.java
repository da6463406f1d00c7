/*
 * Swing table model that shows the calibration standards of one calibration model as rows, with a
 * name column, mode-dependent metadata columns, and one assay column per atomic element. setModel
 * clears the rows and caches the model's display unit, default beam times and name editability,
 * then loads compatible standards on a background task and appends them on the Swing event thread.
 * A static lock is taken in setModel and released in the task's onAfter, so a setModel call that
 * arrives during a load returns at once. Reads and edits go through the
 * StandardControllerInterface. Edits to beam times, required shots or assays are copied to every
 * standard in the shared list when the edited standard is shared. Cells are resolved by their
 * column's identifier string, not by a fixed index.
 */
package com.jalradex.uimodel;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.utils.StandardUtils;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.StandardTypeUtils;
import com.jalradex.view.FramePanel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jfree.util.Log;

public class CalStandardsTableModel extends AbstractTableModel {
    public static final String NAME_COLUMN_IDENTIFIER = "Name";
    public static final String XRF_BEAM_TIMES_COLUMN_IDENTIFIER = "Beam Times";
    public static final String LIBZ_TESTS_COLUMN_IDENTIFIER = "Tests";
    public static final String LIBZ_TYPE_COLUMN_IDENTIFIER = "Type";
    public static final String LIBZ_REQ_SHOTS_COLUMN_IDENTIFIER = "ReqShots#";
    public static final String LIBZ_FPALLOY_GRADE_COLUMN_IDENTIFIER = "Grade";
    private final Comparator<IStandard> mStdComparator;
    private final StandardControllerInterface mStandardController;
    private final DecimalFormat mAssayValueFormatter = new DecimalFormat("0");
    private final List<IStandard> mDisplayingStandards = new ArrayList<IStandard>();
    private FramePanel mRootPane = null;
    private Unit mDisplayUnit = Unit.Percent;
    private ICalibrationModel mModel;
    private String mDefaultBeamTimes = "";
    /**
     * Cache of standard name to shared flag, filled lazily by setValueAt and cleared by setModel.
     */
    private final HashMap<String, Boolean> mSharedStandardsMap = new HashMap<>();
    private boolean mNameEditable;
    /**
     * Static, so one load in any instance blocks setModel on every instance until that load ends.
     */
    private static final ReentrantLock mLock = new ReentrantLock();
    private final List<String> mColumnIdentifiers = new ArrayList<String>();
    /**
     * Index of the first element column: 2 for XRF (Name, Beam Times), 4 for LIBZ, 5 for LIBZ
     * FingerprintAlloy.
     */
    private final int mColumnOffset;//offset for atomic elements

    public CalStandardsTableModel(final StandardControllerInterface calStandardInterface) {
        mStandardController = calStandardInterface;
        // Boolean ordering puts false first, so standards that are not drift-correction standards
        // sort ahead, each group by name.
        mStdComparator = Comparator.comparing(IStandard::isDriftCorrectionStandard).thenComparing(IStandard::getName);
        // With pattern "0", this formats 1.23456 as 1.2346 and 2.0 as 2.
        mAssayValueFormatter.setMaximumFractionDigits(4);
        mColumnIdentifiers.add(NAME_COLUMN_IDENTIFIER);
        if (BaseFrame.isLIBZ()) {
            mColumnIdentifiers.add(LIBZ_TESTS_COLUMN_IDENTIFIER);
            mColumnIdentifiers.add(LIBZ_TYPE_COLUMN_IDENTIFIER);
            mColumnIdentifiers.add(LIBZ_REQ_SHOTS_COLUMN_IDENTIFIER);

            if (BaseFrame.mAppType == ApplicationType.FingerprintAlloy) {
                mColumnIdentifiers.add(LIBZ_FPALLOY_GRADE_COLUMN_IDENTIFIER);
            }

        } else {
            mColumnIdentifiers.add(XRF_BEAM_TIMES_COLUMN_IDENTIFIER);
        }
        mColumnOffset = mColumnIdentifiers.size();
        // Element columns follow in AtomicElement.values() order and are identified by symbol;
        // getValueAt and setValueAt map the symbol back to an atomic number.
        mColumnIdentifiers.addAll(Arrays.stream(AtomicElement.values()).map(element -> element.symbol).collect(Collectors.toList()));
    }

    public int getRowCount() {
        return mDisplayingStandards.size();
    }

    public int getColumnCount() {
        return mColumnIdentifiers.size();
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        String columnName = getColumnName(columnIndex);
        switch (columnName) {
            case NAME_COLUMN_IDENTIFIER:
            case LIBZ_TYPE_COLUMN_IDENTIFIER:
            case XRF_BEAM_TIMES_COLUMN_IDENTIFIER:
                return String.class;
            case LIBZ_REQ_SHOTS_COLUMN_IDENTIFIER:
            case LIBZ_TESTS_COLUMN_IDENTIFIER:
            case LIBZ_FPALLOY_GRADE_COLUMN_IDENTIFIER:
                return Integer.class;
            // Every element column falls here and is typed Double.
            default:
                return Double.class;

        }
    }

    public List<IStandard> getDisplayingStandards() {
        return mDisplayingStandards;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Guards reads of rows that are no longer present, such as during a reload after the list
        // was cleared.
        if (rowIndex >= mDisplayingStandards.size()) {
            return null;
        }

        final IStandard standard = mDisplayingStandards.get(rowIndex);
        String columName = getColumnName(columnIndex);
        if (NAME_COLUMN_IDENTIFIER.equals(columName)) {
            return standard.getName();
        }
        if (XRF_BEAM_TIMES_COLUMN_IDENTIFIER.equals(columName)) {
            String beamTimes = mStandardController.getStandardBeamTimes(standard);
            // An empty per-standard value falls back to the model-wide default cached in setModel.
            if (StringUtils.isEmptyString(beamTimes)) {
                return mDefaultBeamTimes;
            }
            return beamTimes;
        }
        if (LIBZ_TESTS_COLUMN_IDENTIFIER.equals(columName)) {
            return mStandardController.getAcquisitionsForStandard(standard).size();
        }
        if (LIBZ_TYPE_COLUMN_IDENTIFIER.equals(columName)) {
            return StandardTypeUtils.getStandardDescription(standard);
        }
        if (LIBZ_REQ_SHOTS_COLUMN_IDENTIFIER.equals(columName)) {
            return standard.getNumRequiredShots();
        }
        if (LIBZ_FPALLOY_GRADE_COLUMN_IDENTIFIER.equals(columName)) {
            return mStandardController.getGradeForStandard(standard);
        }
        final int atomicNumber = AtomicElement.getAtomicNumberBySymbol(columName);
        // The stored assay is scaled into the display unit; a negative result is returned as null,
        // so the cell is left blank.
        final double assayValue = StandardUtils.getAssayByAtomicNumber(standard, atomicNumber) * mDisplayUnit.mConversionFactor;
        if (assayValue < 0) {
            return null;
        }
        return assayValue;
    }

    @Override
    public String getColumnName(final int column) {
        // Indices past the identifiers fall back to AbstractTableModel's spreadsheet-style
        // letters.
        if (column < getColumnCount()) {
            return mColumnIdentifiers.get(column);
        }
        return super.getColumnName(column);
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        String columnName = getColumnName(columnIndex);
        if (NAME_COLUMN_IDENTIFIER.equals(columnName)) {
            return mNameEditable;
        }

        // Type, Tests and Grade are read-only; Beam Times, ReqShots# and every element column are
        // editable.
        return !LIBZ_TYPE_COLUMN_IDENTIFIER.equals(columnName) &&
                !LIBZ_TESTS_COLUMN_IDENTIFIER.equals(columnName) &&
                !LIBZ_FPALLOY_GRADE_COLUMN_IDENTIFIER.equals(columnName);
    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
        IStandard standard = mDisplayingStandards.get(rowIndex);
        String columnName = getColumnName(columnIndex);

        // The shared flag is cached by name, so the controller is asked at most once per name
        // until setModel clears the map.
        Boolean isSharedStandard = mSharedStandardsMap.get(standard.getName());
        if (isSharedStandard == null) {
            isSharedStandard = mStandardController.isSharedStandard(standard);
            mSharedStandardsMap.put(standard.getName(), isSharedStandard);
        }

        final List<IStandard> standardsToUpdate;
        if (isSharedStandard) {
            standardsToUpdate = mStandardController.getSharedStandardsList(standard);
        } else {
            standardsToUpdate = Collections.singletonList(standard);
        }

        // A rename is ignored when empty or unchanged; it is refused if the standard is shared
        // (checked fresh rather than from the cache) or another standard in mModel already has the
        // name. Only this standard is renamed.
        if (NAME_COLUMN_IDENTIFIER.equals(columnName)) {
            if (mNameEditable) {
                final String newName = CommonUtils.getObjectAsString(aValue);
                if (!StringUtils.isEmptyString(newName) && newName.compareTo(standard.getName()) != 0) {
                    IStandard existedStandard = null;
                    for (final IStandard modelStandard : mModel.getStandards()) {
                        if (modelStandard.getName().equals(newName)) {
                            existedStandard = modelStandard;
                            break;
                        }
                    }
                    // fail if std is shared
                    if (mStandardController.isSharedStandard(standard)) {
                        BaseFrame.showMessageDialog("Standard is shared. Unable to rename.");
                        return;
                    }
                    if (existedStandard == null) {
                        standard.setName(newName);
                        mStandardController.updateStandardsModelStandard(mModel, standard);
                    } else {
                        BaseFrame.showMessageDialog("Name already exists");
                    }
                }
            }
        } else if (XRF_BEAM_TIMES_COLUMN_IDENTIFIER.equals(columnName)) {
            // The value is stored and saved on this standard under mModel, then set as shared beam
            // times on each standard to update and saved into that standard's own model.
            String beamTimes = CommonUtils.getObjectAsString(aValue);
            mStandardController.setStandardBeamTimes(standard, beamTimes);
            mStandardController.updateStandardsModelStandard(mModel, standard);
            for (IStandard standardToUpdate : standardsToUpdate) {

                mStandardController.setSharedStandardBeamTimes(standardToUpdate, beamTimes);

                ICalibrationModel model = standardToUpdate.getModel();
                mStandardController.updateStandardsModelStandard(model, standardToUpdate);

            }
        } else if (LIBZ_REQ_SHOTS_COLUMN_IDENTIFIER.equals(columnName)) {

            int numRequiredShots = CommonUtils.getObjectAsInt(aValue);
            // Only negative counts are rejected, so 0 is accepted.
            if (numRequiredShots < 0) {
                BaseFrame.showMessageDialog("Invalid input for number of shots: " + aValue, "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                standard.setNumRequiredShots(numRequiredShots);
                mStandardController.updateStandardsModelStandard(mModel, standard);
                for (IStandard standardToUpdate : standardsToUpdate) {
                    standardToUpdate.setNumRequiredShots(numRequiredShots);
                    ICalibrationModel model = standardToUpdate.getModel();
                    mStandardController.updateStandardsModelStandard(model, standardToUpdate);
                }
            }
        } else {
            final Unit unitType = mDisplayUnit;
            final int atomicNumber = AtomicElement.getAtomicNumberBySymbol(columnName);
            // A cleared cell (null) removes the assay for that element.
            if (aValue == null) {
                standard.removeAssay(atomicNumber);
            } else {
                double newValue = 0;
                boolean invalidValue = false;
                try {
                    // The entered value is converted back to stored units by dividing by the
                    // conversion factor, e.g. a factor of 10 turns an entered 25 into 2.5.
                    newValue = (CommonUtils.getObjectAsDouble(aValue) / unitType.mConversionFactor);
                    if (newValue < 0) {
                        invalidValue = true;
                    }
                } catch (final NumberFormatException e1) {
                    invalidValue = true;
                }

                if (invalidValue) {
                    JOptionPane.showMessageDialog(mRootPane, "Invalid assay value: " + aValue, "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // The 0 to 100 limit applies to the stored value after division and only when the
                // display unit is PPM.
                if (unitType == Unit.PPM && newValue > 100) {
                    JOptionPane.showMessageDialog(mRootPane, "Invalid Input. Value must be between 0 to 100", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                standard.addAssay(atomicNumber, newValue, 0.0);
            }

            // Each standard to update receives this standard's whole assay set, so a removal also
            // propagates.
            for (IStandard standardToUpdate : standardsToUpdate) {
                standardToUpdate.setAssays(standard.getAssays());
                ICalibrationModel model = standardToUpdate.getModel();
                mStandardController.updateStandardsModelStandard(model, standardToUpdate);
            }
        }

        // Invalid input and a refused shared rename return early and fire nothing; every other
        // path, including a duplicate-name rejection, fires this event.
        fireTableRowsUpdated(rowIndex, rowIndex);

    }

    /**
     * Returns the live list, the same one as getDisplayingStandards, so callers' changes show
     * without a table event.
     */
    public List<IStandard> getStandards() {
        return mDisplayingStandards;
    }

    public IStandard getStandard(final int index) {
        return mDisplayingStandards.get(index);
    }

    /**
     * Replaces the row without firing an event; the caller must refresh the view.
     */
    public void updateStandard(final int index, final IStandard standard) {
        mDisplayingStandards.set(index, standard);
    }

    public void setFramePane(final FramePanel framePane) {
        mRootPane = framePane;
    }

    public int getColumnOffset() {
        return mColumnOffset;
    }

    public void setModel(final ICalibrationModel model, final boolean nameEditable, boolean clearTable) {
        // A call made while a load is in progress is dropped, not queued.
        if (mLock.isLocked()) {
            return;
        }


        mLock.lock();

        mDisplayingStandards.clear();

        // A structure change makes the view rebuild its columns; without it, the cleared rows are
        // not announced until the load fires.
        if (clearTable) {
            fireTableStructureChanged();
        }

        mModel = model;
        setDisplayUnit(mModel);
        mDefaultBeamTimes = mStandardController.getModelBeamTimes(mModel);
        mSharedStandardsMap.clear();
        mNameEditable = nameEditable;
        setStandards();

    }

    /**
     * Rows are filtered on the background thread by whether their data unit type suits the model's
     * dimension; an empty dimension defaults to MassRatio. The list is mutated and the event fired
     * inside invokeLater, so both happen on the event thread. When mModel is null nothing is added
     * and the table stays empty.
     */
    private void setStandards() {
        BackgroundTask.runBackgroundTask(new BackgroundTask() {
            @Override
            public void onBackground() {
                if (mModel != null) {
                    final Dimension modelDimension;
                    if (!StringUtils.isEmptyString(mModel.getDimension())) {
                        modelDimension = Dimension.getDimensionByName(mModel.getDimension());
                    } else {
                        modelDimension = Dimension.MassRatio;
                    }

                    final List<IStandard> loaded = new ArrayList<IStandard>();
                    for (final IStandard standard : mStandardController.getStandardsForModel(mModel)) {
                        if (mStandardController.isStandardDataUnitTypeCompatible(standard, modelDimension)) {
                            loaded.add(standard);
                        }
                    }

                    SwingUtilities.invokeLater(() -> {
                        mDisplayingStandards.addAll(loaded);
                        fireTableDataChanged();
                    });
                }

            }

            @Override
            public void onAfter() {
                mLock.unlock();
            }
        });

    }

    private void setDisplayUnit(final ICalibrationModel model) {
        // A null model or an empty unit name defaults to Percent.
        this.mDisplayUnit = (model == null || StringUtils.isEmptyString(model.getUnit()) ? Unit.Percent : Unit.getUnitByName(model.getUnit()));
    }

    public void doDeleteRows(final Integer[] deletedRows) {
        if (mModel != null) {
            // Removing from highest index down keeps the remaining indices valid, e.g. rows {1, 3}
            // remove 3 and then 1. The caller's array is sorted in place, and the int loop
            // variable makes remove use an index, not an object.
            Arrays.sort(deletedRows, Collections.reverseOrder());
            for (final int deletedRow : deletedRows) {
                mDisplayingStandards.remove(deletedRow);
            }
        }

        // This fires even when mModel is null and nothing was removed.
        fireTableStructureChanged();
    }

    public void doSort() {
        mDisplayingStandards.sort(mStdComparator);
        fireTableDataChanged();
    }

    /**
     * swapIndex is clamped to the first or last row; an out-of-range index throws from
     * Collections.swap before the list changes, and the exception is only logged.
     */
    public void doStandardMove(boolean moveUp, int index, int swapIndex) {

        try {
            if (moveUp) {
                if (swapIndex < 0) {
                    swapIndex = 0;
                }
                Collections.swap(mDisplayingStandards, index, swapIndex);
                fireTableRowsUpdated(swapIndex, index);
            } else {
                if (swapIndex > mDisplayingStandards.size() - 1) {
                    swapIndex = mDisplayingStandards.size() - 1;
                }

                Collections.swap(mDisplayingStandards, index, swapIndex);
                fireTableRowsUpdated(index, swapIndex);
            }
        } catch (Exception ex) {
            Log.error(ex.getMessage());
        }
    }

    public boolean isSelectableIndex(int columnIndex) {
        // Only the Type column reports true.
        return getColumnName(columnIndex).equals(LIBZ_TYPE_COLUMN_IDENTIFIER);
    }
}
