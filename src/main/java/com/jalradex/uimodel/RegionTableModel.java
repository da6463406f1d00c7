/*
 * Presents a list of RegionDetailObj rows as a read-only Swing table, with every cell resolved
 * through the RegionTableModelDataInterface given to the constructor. Regions and curves are held
 * as plain Object, so names, ranges, algorithm and sample-rate values are all looked up by passing
 * them back to that interface. The column count is the length of the header array read once in the
 * constructor, and any column index above 10 reads as null. Rows are added, removed or cleared in
 * bulk, each followed by a full data-changed event.
 */
package com.jalradex.uimodel;

import com.jalradex.AtomicElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.Range;

public class RegionTableModel extends AbstractTableModel
{
    public boolean mViewOnlyMode = false;
    String[] mColumnNames;
    public List<RegionDetailObj> mRegionDetailObjs = new ArrayList<RegionDetailObj>();
    private RegionTableModelDataInterface mInterface;

    public RegionTableModel(RegionTableModelDataInterface dataInterface) {
        mInterface = dataInterface;
        mColumnNames = mInterface.getColumnNames();
    }

    @Override
    public int getRowCount()
    {
        return mRegionDetailObjs.size();
    }

    @Override
    public int getColumnCount()
    {
        return mColumnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        RegionDetailObj regionDetailObj = mRegionDetailObjs.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
                return (regionDetailObj.mModel == null) ? "-" : regionDetailObj.mModel.getName();

            // Shows the curve's element symbol, its one-based curve index and the concentration
            // range text, so a curve index of 0 is displayed as 1.
            case 1:
            {
                Object irCurve = regionDetailObj.mIRCurve;
                if (irCurve == null)
                {
                    return "-";
                }
                else return String.format("%s %d %s",
                        AtomicElement.getElementByAtomicNum(mInterface.getIrCurveAtomicElement(irCurve)).symbol,
                        regionDetailObj.mCurveIndex + 1, mInterface.getConcentrationRangeString(irCurve));
            }

            case 2:
                return regionDetailObj.mNumDen;

            case 3:
                return mInterface.getRegionName(regionDetailObj.mRegion);

            // Range bounds are divided by 1000 for display, so a range of 2500 to 7500 shows as
            // 2.5 and 7.5; a missing range gives an empty cell.
            case 4:
                if (mInterface.getRegionRange(regionDetailObj.mRegion) == null)
                    return null;

                return mInterface.getRegionRange(regionDetailObj.mRegion).getMinimum() / 1000.0;

            case 5:
                if (mInterface.getRegionRange(regionDetailObj.mRegion) == null)
                    return null;

                return mInterface.getRegionRange(regionDetailObj.mRegion).getMaximum() / 1000.0;

            case 6:
                return mInterface.getRegionAlgorithmDisplayName(regionDetailObj.mRegion);

            case 7:
                return mInterface.getSgolayParamsString(regionDetailObj.mRegion);

            case 8:
                return mInterface.getFactor(regionDetailObj.mRegion);

            case 9:
                // The baseline flag is shown as the text true or false, matching the String class
                // reported for this column.
                return String.valueOf(mInterface.isBaselineSubtraction(regionDetailObj.mRegion));

            case 10:
                return mInterface.getSampleRate(regionDetailObj.mRegion);

            default:
                return null;
        }
    }

    @Override
    public String getColumnName(int column)
    {
        return mColumnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        // Reporting Double for the range, factor and sample-rate columns lets a renderer
        // registered for Double format them as numbers.
        switch (columnIndex)
        {
            case 4:
            case 5:
            case 8:
            case 10:
                return Double.class;
        }

        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    /**
     * Appends every object in the given list and then refreshes the whole table rather than firing
     * a row-range insert.
     */
    public void addRegionDetailObj(List<RegionDetailObj> regionDetailObjs)
    {
        mRegionDetailObjs.addAll(regionDetailObjs);
        fireTableDataChanged();
    }

    public void removeRegionsByRowID(int[] rowIDs)
    {
        // Sorting ascending and then removing from the last index down keeps the lower indices
        // valid; for rows {3, 1} the list loses index 3 and then index 1. The caller's array is
        // left sorted in place.
        Arrays.sort(rowIDs);

        for (int i = rowIDs.length - 1; i >= 0; i--)
        {
            mRegionDetailObjs.remove(rowIDs[i]);
        }

        fireTableDataChanged();
    }

    public RegionDetailObj getRegionDetailObj(int row)
    {
        return mRegionDetailObjs.get(row);
    }

    public void clear()
    {
        mRegionDetailObjs.clear();
        fireTableDataChanged();
    }


    /**
     * Supplies display values for the opaque region and curve objects stored in each row, plus the
     * column header names.
     */
    public interface RegionTableModelDataInterface {
        public String getRegionName(Object region);

        public int getIrCurveAtomicElement(Object irCurve);

        public String getConcentrationRangeString(Object irCurve);

        public Range<Double> getRegionRange(Object region);

        public Object getRegionClass(Object region);

        public void setRegionClass(Object region, Object regionClass);

        public String getRegionAlgorithmDisplayName(Object region);

        public String getSgolayParamsString(Object region);

        public double getFactor(Object region);

        public boolean isBaselineSubtraction(Object region);

        public double getSampleRate(Object region);

        public void setSampleRate(Object region, double sampleRate);

        public String[] getColumnNames();
    }
}
