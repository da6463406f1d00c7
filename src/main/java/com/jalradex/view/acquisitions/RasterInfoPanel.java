/*
 * Shows a spectrum's test conditions as label/value pairs laid out three pairs per row, with an
 * optional beam name first. testConditions stores the spectrum and beam name, then rebuilds the
 * panel. refreshUI clears the panel, fills a two-column table of names and numbers, then places
 * each pair at an explicit cell column and row. Both inputs must be non-null for anything to
 * appear.
 */
package com.jalradex.view.acquisitions;

import com.jalradex.ArrayTable;
import com.jalradex.components.PBLabel;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.view.BaseRasterInfoPanel;

public class RasterInfoPanel extends BaseRasterInfoPanel<Spectrum> {

    private Spectrum mTestConditions;
    private String mBeamName;
    
    private static final String ECAL_OFFSET = "ECal Offset";
    private static final String COUNT_RATE = "Count rate";
    private static final String REAL_TIME = "Real Time";
    private static final String VOLTAGE = "Voltage";
    private static final String CURRENT = "Current";
    private static final String LIVE_TIME = "Live Time";
    private static final String LIVE_TIME_MULTIPLIER = "Live Time Multiplier";
    private static final String FAST_PEAK = "Fast Peak";
    private static final String ECAL_SLOPE = "ECal Slope";
    private static final String FILTER_POSITION = "Filter Position";
    private static final String OUTPUT_EVENTS = "Output Events";
    private static final String BEAM_NAME = "Beam Name";


    @Override
    public void refreshUI() {
        // Clearing first means each call rebuilds from scratch; the null case still revalidates
        // and repaints so the old labels disappear.
        removeAll();
        if(mTestConditions == null || mBeamName == null) {
            revalidate();
            repaint();
            return;
        }
        
        // Output events per unit of live time; a zero live time gives an infinite or NaN result,
        // which is shown as 0.
        double countRate =  mTestConditions.getOutputEvents() / mTestConditions.getLiveTime();
        if(!Double.isFinite(countRate)) {
            countRate =  0.0;
        }
        
        ArrayTable arrayTable = ArrayTable.createWithColumnTypes(new Class<?>[] {String.class, double.class});
        arrayTable.addRow(REAL_TIME, mTestConditions.getRealTime());
        arrayTable.addRow(COUNT_RATE, countRate);
        arrayTable.addRow(VOLTAGE, mTestConditions.getVoltage());
        arrayTable.addRow(LIVE_TIME, mTestConditions.getLiveTime());
        arrayTable.addRow(FAST_PEAK, mTestConditions.getFastPeak());
        arrayTable.addRow(CURRENT, mTestConditions.getCurrent());
        arrayTable.addRow(LIVE_TIME_MULTIPLIER, mTestConditions.getLiveTimeMultiplier());
        // Coefficient 0 is shown as the offset and coefficient 1 as the slope.
        arrayTable.addRow(ECAL_OFFSET, mTestConditions.getCoefficients()[0]);
        arrayTable.addRow(FILTER_POSITION, mTestConditions.getFilterPosition());
        arrayTable.addRow(OUTPUT_EVENTS, mTestConditions.getOutputEvents());
        arrayTable.addRow(ECAL_SLOPE, mTestConditions.getCoefficients()[1]);

        int row = 0;
        int cnt = 0;
        int col = 0;
        // A non-empty beam name takes the first pair slot of row 1, so cnt starts at 1 and the
        // first table row fills columns 2 and 3 of that same row.
        if(!mBeamName.isEmpty()) {
            cnt++;
            row++;
            add(new PBLabel(BEAM_NAME), String.format("cell %d %d", col++, row));
            add(new PBLabel(mBeamName), String.format("cell %d %d", col++, row));
        }
        
        for(int i = 0; i < arrayTable.rows(); i++) {
            // A new row starts before every third pair. With a beam name, cnt 1 and 2 stay on row
            // 1 and cnt 3 moves to row 2; without one, cnt 0 moves from row 0 to row 1 at once.
            if((cnt % 3) == 0) {
                row++;
            }
            String key = (String)arrayTable.getObject(i, 0);
            String value;
            if(!key.equals(FILTER_POSITION)) {
                // Rounds to four decimals: 1.234567 becomes 12345.67, then 12346, then 1.2346.
                double val = arrayTable.getDouble(i, 1) * 10000;
                val = Math.round(val);
                val = val / 10000;
                value = String.valueOf(val);
            }
            else {
                // Filter position is shown as a whole number, truncated toward zero.
                int val = (int)arrayTable.getDouble(i, 1);
                value = String.valueOf(val);
            }
            add(new PBLabel(key + ":"), String.format("cell %d %d", col++, row));
            add(new PBLabel(value), String.format("cell %d %d", col++, row));
            // Three pairs use columns 0 to 5, so the column wraps back to 0 after the sixth.
            if(col == 6) {
                col = 0;
            }
            cnt++;
        }
        revalidate();
        repaint();
    }
    
    @Override
    public void testConditions(Spectrum testConditions, String beamName) {
        mTestConditions = testConditions;
        mBeamName = beamName;
        refreshUI();
    }
}
