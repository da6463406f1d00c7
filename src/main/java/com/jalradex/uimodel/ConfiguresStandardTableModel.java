/*
 * Backs a Swing table of standards, one row per standard or per group of same-named standards. The
 * fixed leading columns are followed by one assay column per atomic element. setStandards or
 * addStandard build the rows, and getValueAt reads names, test counts, model names, units, LIBZ
 * fields and assays from each row's standard. setValueAt writes edits back through the standard
 * controller; an edit to a shared standard is copied to every standard the controller lists as
 * sharing it, and each one is then saved. Tag text for a row needs the maps stored by
 * setStandards, and several columns act differently when BaseFrame.isLIBZ() is false.
 */
package com.jalradex.uimodel;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITag;
import com.jalradex.ngdata.utils.StandardUtils;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.StandardTypeUtils;
import com.jalradex.utils.UiUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.ArrayUtils;

public class ConfiguresStandardTableModel extends AbstractTableModel {
    /**
     * Leading column indexes run consecutively from 0. The LIBZ indexes get their own handling
     * only in LIBZ mode; otherwise getValueAt and setValueAt fall through to the assay code for
     * them.
     */
    public static final int NAME_COLUMN_INDEX = 0;
    public static final int TESTS_COLUMN_INDEX = NAME_COLUMN_INDEX+1;
    public static final int CALIBRATIONS_COLUMN_INDEX = TESTS_COLUMN_INDEX+1;
    public static final int UNIT_TYPE_COLUMN_INDEX = CALIBRATIONS_COLUMN_INDEX+1;
    public static final int LIBZ_TYPE_COLUMN_INDEX = UNIT_TYPE_COLUMN_INDEX+1;
    public static final int LIBZ_LOCATIONS_COLUMN_INDEX = LIBZ_TYPE_COLUMN_INDEX+1;
    public static final int LIBZ_REQ_SHOTS_COLUMN_INDEX = LIBZ_LOCATIONS_COLUMN_INDEX+1;

    private final StandardControllerInterface mStandardController;
    private final List<StandardTableItem> mStandardTableItems = new ArrayList<>();
     private final DecimalFormat mAssayValueFormatter = new DecimalFormat("0");
    private boolean mNameEditable;
    /**
     * Count of caller-supplied column names: assay column c maps to AtomicElement.values()[c -
     * mColumnOffset], so with 7 leading names column 7 is the first enum element.
     */
    private final int mColumnOffset;
    private final String[]  mColumnNames;
    /**
     * Both maps are stored by setStandards and read by getTagListForStandard, which addStandard
     * also calls; they stay null until setStandards receives a non-null list.
     */
    private Map<Integer, ITag> mTagsById;
    private Map<Integer, List<Integer>> mTagsByStandard;

    /**
     * One table row holds the standard whose fields are shown, its test count as text, the names
     * of the models it appears in, and its tags as a comma-separated name list.
     */
    public class StandardTableItem
    {
        public IStandard mStandard;
        /**
         * Parsed to an int by getValueAt for the tests column.
         */
        public String mNumTests = "N/A";
        public Set<String> mModels;
        public String mTagNameList;
    }

    public ConfiguresStandardTableModel(StandardControllerInterface standardController, String[] columnNames) {
        mStandardController = standardController;

        mAssayValueFormatter.setMaximumFractionDigits(4);
        mColumnOffset = columnNames.length;
        // Column names are the caller's names followed by every element symbol, in enum order.
        mColumnNames = (String[]) ArrayUtils.addAll(columnNames, Arrays.stream(AtomicElement.values()).map(e -> e.symbol).toArray());

    }

    @Override
    public int getRowCount() {
        return mStandardTableItems.size();
    }

    @Override
    public int getColumnCount() {
        return mColumnNames.length;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        // Outside LIBZ mode the LIBZ cases fall through to the default, so those columns report
        // Double like the assay columns.
        switch (columnIndex)
        {
            case NAME_COLUMN_INDEX: return String.class;  // name
            case TESTS_COLUMN_INDEX: return Integer.class;   // num tests
            case CALIBRATIONS_COLUMN_INDEX: return String.class;             // models
            case UNIT_TYPE_COLUMN_INDEX: return Object.class;
            case LIBZ_TYPE_COLUMN_INDEX:
            case LIBZ_LOCATIONS_COLUMN_INDEX:
                if (BaseFrame.isLIBZ())
                    return String.class;

            case LIBZ_REQ_SHOTS_COLUMN_INDEX:
                if (BaseFrame.isLIBZ())
                    return Integer.class;

            default: return Double.class;// assays
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A row past the end yields null rather than an exception.
        if (rowIndex >= mStandardTableItems.size())
            return null;
        StandardTableItem standardItem = mStandardTableItems.get(rowIndex);
        switch (columnIndex) {
            case NAME_COLUMN_INDEX:
                return standardItem.mStandard.getName();
            case TESTS_COLUMN_INDEX:
                return UiUtils.getStringToInt(standardItem.mNumTests);
            case CALIBRATIONS_COLUMN_INDEX:
                // Model names are copied and sorted, so the text does not depend on HashSet order;
                // for example {M2, M1} shows as "M1, M2".
                List<String> modelNames = new ArrayList<>(standardItem.mModels);
                modelNames.sort(null);
                return String.join(", ", modelNames);
            case UNIT_TYPE_COLUMN_INDEX:
                // A unit name that the Unit lookup does not recognise is shown as Percent, the
                // same fallback that the assay code and setValueAt use.
                Unit unit = Unit.getUnitByName(standardItem.mStandard.getUnit());
                if (unit == null) {
                    unit = Unit.Percent;
                }
                return unit;
            case LIBZ_TYPE_COLUMN_INDEX:
                if (BaseFrame.isLIBZ()) {
                    return StandardTypeUtils.getStandardDescription(standardItem.mStandard);
                }
            case LIBZ_LOCATIONS_COLUMN_INDEX:
                if (BaseFrame.isLIBZ()) {
                    return standardItem.mTagNameList;
                }
            case LIBZ_REQ_SHOTS_COLUMN_INDEX:
                if (BaseFrame.isLIBZ())
                {
                    return standardItem.mStandard.getNumRequiredShots();
                }
            // The stored assay is multiplied by the unit's conversion factor for display; for
            // example, 0.25 with a factor of 4 shows 1.0. A negative result is shown as an empty
            // cell.
            default: // Assays
                int atomicNumber =  AtomicElement.values()[columnIndex -mColumnOffset].atomicNumber;

                unit = Unit.getUnitByName(standardItem.mStandard.getUnit());
                if (unit == null) {
                    unit = Unit.Percent;
                }

                double assayValue = StandardUtils.getAssayByAtomicNumber(standardItem.mStandard,atomicNumber) * unit.mConversionFactor;
                return assayValue < 0 ? null : assayValue;
        }
    }

    /**
     * Each comma-separated name is trimmed and looked up, and ids not above zero are dropped. The
     * set removes duplicates, so "a, b, a" yields at most two ids in no fixed order, and a string
     * that StringUtils treats as empty gives an empty list.
     */
    private List<Integer> getTagIdsFromTagNames(String tagNames) {
        Set<Integer> retval = new HashSet<>();

        if (!StringUtils.isEmptyString(tagNames)) {
            String[] tagNamesArray = tagNames.split(",");

            for (String tagName : tagNamesArray) {
                int tagId = mStandardController.findTagId(tagName.trim());
                if (tagId > 0) {
                    retval.add(tagId);
                }
            }
        }

        return new ArrayList<>(retval);
    }

    public String getColumnName(int column) {
        return mColumnNames[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Column 0 follows the flag passed to setStandards. The tests and models columns are never
        // editable, and in LIBZ mode the type and location columns are also read-only.
        if(columnIndex == 0) {
            return mNameEditable;
        }
        else {
            if (BaseFrame.isLIBZ()) {
                return columnIndex != TESTS_COLUMN_INDEX && columnIndex != CALIBRATIONS_COLUMN_INDEX && columnIndex != LIBZ_TYPE_COLUMN_INDEX && columnIndex != LIBZ_LOCATIONS_COLUMN_INDEX;
            } else {
                return columnIndex != TESTS_COLUMN_INDEX && columnIndex != CALIBRATIONS_COLUMN_INDEX;
            }
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (rowIndex >= mStandardTableItems.size())
            return;
        StandardTableItem standardItem = mStandardTableItems.get(rowIndex);
        if (standardItem == null)
            return;

        // Shared standards are edited as a group: every standard in the controller's shared list
        // gets the same change and is saved at the end. An unshared standard is the only member of
        // the list.
        IStandard standard = standardItem.mStandard;
        List<IStandard> standardsToUpdate;
        if (mStandardController.isSharedStandard(standard)) {
            standardsToUpdate = mStandardController.getSharedStandardsList(standard);
        } else {
            standardsToUpdate = Collections.singletonList(standard);
        }

        switch (columnIndex) {
            case NAME_COLUMN_INDEX:{
                if(mNameEditable) {
                    String newName = CommonUtils.getObjectAsString(aValue);

                    // The row's own standard is set as well as the list, so it changes even if the
                    // shared list does not contain it.
                    standard.setName(newName);
                    for (IStandard standardToUpdate : standardsToUpdate) {
                        standardToUpdate.setName(newName);
                    }
                }
            }
            break;

            // Test counts and model names are derived, so edits to them are ignored, although the
            // save and row refresh below still run.
            case TESTS_COLUMN_INDEX:
                break;

            case CALIBRATIONS_COLUMN_INDEX:
                break;

            case UNIT_TYPE_COLUMN_INDEX:{
                // The unit editor must supply a Unit, and its name() is what the standard stores.
                String unitName = ((Unit)aValue).name();

                standard.setUnit(unitName);
                for (IStandard standardToUpdate : standardsToUpdate) {
                    standardToUpdate.setUnit(unitName);
                }
                break;
            }

            // In LIBZ mode the type column is not written. Outside it, this case falls through the
            // cases below into the assay code.
            case LIBZ_TYPE_COLUMN_INDEX:{
                if (BaseFrame.isLIBZ())
                    break;
            }

            case LIBZ_LOCATIONS_COLUMN_INDEX: {
                if (BaseFrame.isLIBZ()) {
                    String tagNameList = CommonUtils.getObjectAsString(aValue);
                    standardItem.mTagNameList = tagNameList;
                    List<Integer> tagIdsFromTagNames = getTagIdsFromTagNames(tagNameList);
                    // Only standards whose type equals the current app type get their tag ids
                    // replaced.
                    standardsToUpdate.stream()
                            .filter(iStandard -> iStandard.getType().equals(BaseFrame.mAppType))
                            .forEach(iStandard -> mStandardController.updateTagIdsForStandard(iStandard.getId(), tagIdsFromTagNames));

                    // Tags are saved by updateTagIdsForStandard, so this returns before
                    // updateStandard and the row refresh, and only this cell is repainted.
                    fireTableCellUpdated(rowIndex, columnIndex);
                    return;
                }
            }
            case LIBZ_REQ_SHOTS_COLUMN_INDEX:
                if (BaseFrame.isLIBZ()) {
                    int numRequiredShots = CommonUtils.getObjectAsInt(aValue);
                    // Zero is accepted. A negative count shows an error and leaves the shot count
                    // unchanged.
                    if (numRequiredShots < 0) {
                        BaseFrame.showMessageDialog("Invalid input for number of shots: " + aValue, "Error", JOptionPane.ERROR_MESSAGE);
                        break;
                    } else {
                        standard.setNumRequiredShots(numRequiredShots);
                        for (IStandard sharedStandard : standardsToUpdate) {
                            sharedStandard.setNumRequiredShots(numRequiredShots);
                        }
                    }
                    break;
                }
            default: {
                // Assays
                Unit unit = Unit.getUnitByName(standard.getUnit());
                if (unit == null) {
                    unit = Unit.Percent;
                }

                int atomicNumber = AtomicElement.values()[columnIndex - mColumnOffset].atomicNumber;
                // Clearing the cell removes the element's assay instead of storing a value.
                if (aValue == null) {
                    standard.removeAssay(atomicNumber);
                } else {
                    double newValue = 0;
                    boolean invalidValue = false;
                    try {
                        // The typed value is in the display unit, so it is divided by the
                        // conversion factor; for example, with a factor of 10, typing 5 stores
                        // 0.5.
                        newValue = CommonUtils.getObjectAsDouble(aValue) / unit.mConversionFactor;
                        if (newValue < 0)  // don't use <= here since it will prevent setting the element value to zero.
                            invalidValue = true;
                    } catch (NumberFormatException e) {
                        invalidValue = true;
                    }

                    // Invalid input returns before anything is saved or refreshed.
                    if (invalidValue) {
                        BaseFrame.showMessageDialog("Invalid assay value: " + aValue, "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    else if(unit == Unit.PPM && newValue > 100)
                    {
                        // For PPM the limit is checked on the converted value, so it bounds what
                        // is stored, not what was typed.
                        BaseFrame.showMessageDialog("Invalid Input. Value must be between 0 to 100", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    standard.addAssay(atomicNumber, newValue, 0);
                }

                // Shared standards receive the row standard's whole assay set after the change.
                for (IStandard standardToUpdate : standardsToUpdate) {
                    standardToUpdate.setAssays(standard.getAssays());
                }

                break;
            }
        }

        // Every affected standard is saved through the controller. Then the whole row is
        // refreshed, because a name, unit or assay change can alter other cells.
        if (standardsToUpdate != null) {
            for (IStandard standardToUpdate : standardsToUpdate) {
                mStandardController.updateStandard(standardToUpdate);
            }

            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    public String getTagListForStandard(int stdId) {
        List<String> tagNames = new ArrayList<>();

        // Every listed tag id must be present in mTagsById. A standard without tags gives an empty
        // string; otherwise the tag names are joined with ", " in list order.
        List<Integer> tagIds = mTagsByStandard.get(stdId);
        if (tagIds != null) {
            for (Integer tagId : tagIds) {
                tagNames.add(mTagsById.get(tagId).getName());
            }
        }

        return String.join(", ", tagNames);
    }

    private String getNumTestsForStandard(Map<Integer,Integer> numTestsByStd, int stdId) {
        Integer numTests = numTestsByStd.get(stdId);
        // A standard missing from the count map shows 0 tests.
        return String.valueOf(numTests != null ? numTests.intValue() : 0);
    }

    public void setStandards(List<IStandard> standards, Map<Integer, Integer> numTestsByStd, Map<Integer, ITag> tagsById, Map<Integer, List<Integer>> tagsByStandard, boolean nameEditable) {
        // Rows are cleared first, so a null list leaves the table empty.
        mStandardTableItems.clear();

        if (standards == null)
            return;

        mTagsById = tagsById;
        mTagsByStandard = tagsByStandard;

        Map<String, StandardTableItem> standardsToItemMap = new HashMap<>();
        Map<IStandard, StandardTableItem> standardsToItemMapEmpirical = new HashMap<>();

        StandardTableItem item;

        for (IStandard standard : standards)
        {
            // Standards of a single-model type share one row per name and collect model names,
            // while each multiple-model standard gets its own row. For example, single-model "A"
            // in M1 and M2 gives one row showing "M1, M2", and the first standard seen supplies
            // that row's standard, test count and tags.
            item = standardsToItemMap.get(standard.getName());

            if(item == null || standard.getType().isMultipleModelType()) {
                item = new StandardTableItem();
                item.mStandard = standard;
                item.mNumTests = getNumTestsForStandard(numTestsByStd, standard.getId());
                item.mModels = new HashSet<>();
                item.mTagNameList = getTagListForStandard(standard.getId());
            }
            item.mModels.add(standard.getModel().getName());

            if(standard.getType().isMultipleModelType()){
            	standardsToItemMapEmpirical.put(standard, item);
            }else{
            	standardsToItemMap.put(standard.getName(), item);
            }
        }

        // Only the map that matches the app type is shown, so standards of the other kind are left
        // out of the table.
        if(BaseFrame.mAppType.isMultipleModelType()) {
            mStandardTableItems.addAll(standardsToItemMapEmpirical.values());
        } else {
            mStandardTableItems.addAll(standardsToItemMap.values());
        }

        // Rows are sorted by standard name, and the name-edit flag is stored before listeners are
        // told to reload.
        mStandardTableItems.sort(Comparator.comparing(s -> s.mStandard.getName()));
        mNameEditable = nameEditable;
        fireTableDataChanged();
    }

    public int getColumnOffset() {
        return mColumnOffset;
    }

    public IStandard getStandard(int index) {
        IStandard retval = null;
        // List.get throws for an index out of range; the null check only covers a null entry.
        StandardTableItem item = mStandardTableItems.get(index);
        if(item != null) {
            retval = item.mStandard;
        }

        return retval;
    }
    public StandardTableItem getStandardItem(int index)
    {
        return mStandardTableItems.get(index);
    }

    public void removeStandards(List<IStandard> standards)
    {
        for(IStandard standard: standards) {
            removeStandard(standard);
        }

        fireTableDataChanged();
    }

    /**
     * The loop runs over a copy so that rows can be removed from the live list inside it. Rows
     * match by name, and for multiple-model types the model id must also match, so only that
     * model's row is removed.
     */
    private void removeStandard(IStandard standard)
    {
        List<StandardTableItem> items = new ArrayList<>(mStandardTableItems);

        for(StandardTableItem item: items) {
            IStandard itemStandard = item.mStandard;
            if (itemStandard.getName().equals(standard.getName()))
            {
                if(!standard.getType().isMultipleModelType()
                || standard.getModel().getId() == itemStandard.getModel().getId())
                    mStandardTableItems.remove(item);
            }
        }
    }

    public List<IStandard> getStandards()
    {
        List<IStandard> standards = new ArrayList<>();
        for(StandardTableItem item: mStandardTableItems)
            standards.add(item.mStandard);
        return standards;
    }


    /**
     * Swaps the row's standard for the new one at the same position, leaving its models, tags and
     * test count as they were. An unchanged name makes the call do nothing.
     */
    public void renameStandard(String existingStandardName, IStandard newStandard, int modelRow)
    {
        if(existingStandardName.equals(newStandard.getName()))
            return;
        StandardTableItem item = mStandardTableItems.get(modelRow);
        mStandardTableItems.remove(modelRow);
        item.mStandard = newStandard;
        mStandardTableItems.add(modelRow, item);
        fireTableRowsUpdated(modelRow,modelRow);

    }
    public void addStandard(IStandard standard)
    {
        String modelName = standard.getModel().getName();
        StandardTableItem item = getExistingItem(standard);

        // An existing row with the same name is reused for single-model types, and for
        // multiple-model types only when it already lists this model. Otherwise a new row is
        // appended, unsorted, with its test count taken from the size of the controller's
        // acquisition list.
        if((item != null && !standard.getType().isMultipleModelType()) ||
            (item != null && standard.getType().isMultipleModelType()) && item.mModels.contains(modelName)) {

            item.mStandard = standard;
            item.mModels.add(modelName);
            item.mTagNameList = getTagListForStandard(standard.getId());
        }
        else {
            item = new StandardTableItem();
            item.mStandard = standard;
            item.mModels = new HashSet<>();
            item.mModels.add(modelName);
            item.mNumTests = String.valueOf(mStandardController.getAcquisitionsForStandard(standard).size());
            item.mTagNameList = getTagListForStandard(standard.getId());
            mStandardTableItems.add(item);
        }

        fireTableDataChanged();
    }

    public void clearAll() {
        mStandardTableItems.clear();
        // Fires a structure change rather than a data change, so listening tables rebuild their
        // columns too.
        fireTableStructureChanged();
    }

    public List<IStandard> getStandards(int modelIndex) {

        List<IStandard> standards = new ArrayList<>();
        StandardTableItem tableItem = mStandardTableItems.get(modelIndex);
        IStandard standard = tableItem.mStandard;
        // From each model in the standard's mode configuration that this row lists, every standard
        // with the row's name is collected.
        List<ICalibrationModel> modelsInModeCfg = mStandardController.getModelsInModeConfigByStandard(standard);
        for(ICalibrationModel model: modelsInModeCfg)
        {
            if(tableItem.mModels.contains(model.getName())) {
                for (IStandard std : model.getStandards()) {
                    if (standard.getName().equals(std.getName())) {
                        standards.add(std);
                    }
                }
            }
        }

        return standards;
    }

    public List<StandardTableItem> getStandardTableItems() {
        // Returns the live list, so changes made by a caller bypass table events.
        return mStandardTableItems;
    }

    /**
     * Returns the first row with the same name, whatever its model or type.
     */
    private StandardTableItem getExistingItem(IStandard standard) {
        for(StandardTableItem item: mStandardTableItems) {
            if(item.mStandard.getName().equals(standard.getName())) {
                return item;
            }
        }

        return null;
    }
}
