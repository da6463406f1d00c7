/*
 * Reads a threshold table from CSV. The first row is scanned to find the required
 * calibration/element, threshold and n-sigma columns, plus an optional pair of chem-adjust offset
 * and slope columns. Every later row then fills a fresh ThresholdTable keyed by calibration and
 * element.
 */
package com.jalradex.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.base.Preconditions;
import com.jalradex.AtomicElement;
import com.jalradex.CSVThresholdTableSerializer;
import com.jalradex.ThresholdTable;

import java.io.IOException;
import java.util.regex.Matcher;

public class PBCSVThresholdTableSerializer extends CSVThresholdTableSerializer {

    @Override
    protected void read(CSVReader reader) throws IOException {
        int cal_symbolColumn=-1;
        int thresholdColumn = -1;
        int nsigmaColumn	= -1;
        int chemadjustoffsetColumn = -1;
        int chemadjustslopeColumn = -1;
        String[] line = reader.readNext();
        for(int i = 0; i < line.length; i++){
            // Each header cell is tested against the patterns in this order, and only its first
            // match counts. If two cells match the same pattern, the later column wins.
            if(CAL_ELEMENT_HEADER_REGEX.matcher(line[i]).find()){
                cal_symbolColumn = i;
            }else if(THRESHOLD_REGEX.matcher(line[i]).find()){
                thresholdColumn = i;
            }else if(NSGIMA_REGEX.matcher(line[i]).find()){
                nsigmaColumn = i;
            }else if (CHEMADJUST_OFFSET_REGEX.matcher(line[i]).find()){
                chemadjustoffsetColumn = i;
            }else if (CHEMADJUST_SLOPE_REGEX.matcher(line[i]).find()){
                chemadjustslopeColumn = i;
            }
        }

        // Reading stops before any data row when a required column is missing; the chem-adjust
        // columns are optional.
        Preconditions.checkState(cal_symbolColumn >= 0
                && thresholdColumn >= 0 &&
                nsigmaColumn >= 0);
        mThresholdTable = new ThresholdTable();

        while ((line = reader.readNext()) != null) {
            try{
                String calElementStr = line[cal_symbolColumn];
                Matcher m = CAL_ELEMENT_REGEX.matcher(calElementStr);
                Preconditions.checkState(m.find());
                String calibration = m.group(1);
                AtomicElement element = parseElement(m.group(2));
                double threshold = Double.parseDouble(line[thresholdColumn]);
                double criticalValue = Double.parseDouble(line[nsigmaColumn]);
                // Chem adjust is read only when both the offset and slope columns exist; if just
                // one is present, neither is used.
                boolean hasChemAdjust = chemadjustoffsetColumn >= 0 && chemadjustslopeColumn >= 0;
                double offset = hasChemAdjust ? Double.parseDouble(line[chemadjustoffsetColumn]) : 0;
                double slope = hasChemAdjust ? Double.parseDouble(line[chemadjustslopeColumn]) : 0;
                // Every value is parsed before the first setter runs, so a row with one bad number
                // leaves the table untouched.
                mThresholdTable.setDetectThreshold(calibration, element, threshold);
                mThresholdTable.setCriticalValue(calibration, element, criticalValue);
                if (hasChemAdjust) {
                    mThresholdTable.setChemAdjust(calibration, element, offset, slope);
                }
            }catch(Exception e){
                // A failure in a row, such as an element cell that does not match or a short row,
                // is logged and only that row is skipped; reading goes on with the next row.
                LOGGER.error("error parsing line: {} {}", line,e);
            }
        }
    }

}
