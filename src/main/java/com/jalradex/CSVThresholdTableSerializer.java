/*
 * Reads and writes a ThresholdTable as CSV in two layouts. In the first, one cell holds
 * "calibration_beam/element" and columns are found by regex on header text. In the second,
 * calibration, element and beam have their own columns, found by whole, case-insensitive header
 * names. Every read builds a fresh table in mThresholdTable for getThresholdTable to return, and a
 * row that fails to parse is logged and added to the table's corruption message instead of ending
 * the read. Both writers emit the beam minus one and both readers add one back, so a written file
 * reads back to the same beams.
 */
package com.jalradex;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVThresholdTableSerializer {

    protected final static Logger LOGGER = LoggerFactory.getLogger(CSVThresholdTableSerializer.class);

    /**
     * Unanchored and searched with find, so any header containing this text, in any case, marks
     * the combined calibration/element column.
     */
    protected static final Pattern CAL_ELEMENT_HEADER_REGEX = Pattern.compile("(?i)Calibration/CurveSymbol");
    /**
     * Anchored and case-insensitive: only a header that is exactly "Threshold" in some case
     * matches, not "Percent threshold".
     */
    protected static final Pattern THRESHOLD_REGEX = Pattern.compile("(?i)^Threshold$");
    /**
     * Unlike the other patterns this one is case-sensitive, so a header written "NSigma" is not
     * recognised.
     */
    protected static final Pattern NSGIMA_REGEX = Pattern.compile("^nSigma$");
    /**
     * Matches the "Chem adjust offset" and "Chem adjust slope" headers that write produces, as
     * well as shorter forms such as "Chem offset".
     */
    protected static final Pattern CHEMADJUST_OFFSET_REGEX = Pattern.compile("(?i)Chem.*offset$");
    protected static final Pattern CHEMADJUST_SLOPE_REGEX = Pattern.compile("(?i)Chem.*slope$");

    /**
     * These need "User" earlier in the header, so a "User offset" header never hits the chem
     * patterns, which need "Chem"; read tests the chem patterns first, so a header containing both
     * words goes to a chem column.
     */
    protected static final Pattern CHEMADJUST_USER_FACTOR_REGEX = Pattern.compile("(?i)User.*factor$");
    protected static final Pattern CHEMADJUST_USER_OFFSET_REGEX = Pattern.compile("(?i)User.*offset$");

    /**
     * The greedy first group makes the split fall at the last slash: "A/B/X" gives calibration
     * "A/B" and element "X"; a cell with no slash fails find.
     */
    protected static final Pattern CAL_ELEMENT_REGEX = Pattern.compile("(.*)/(.*)");

    private static final String CALIBRATION_BASE_V2_HEADER = "Calibration base";
    private static final String ELEMENT_V2_HEADER = "Element";
    private static final String BEAM_V2_HEADER = "Beam";
    private static final String THRESHOLD_V2_HEADER = "Percent threshold";
    private static final String SIGMA_V2_HEADER = "nSigma";
    private static final String CHEM_SLOPE_V2_HEADER = "Chem slope";
    private static final String CHEM_OFFSET_V2_HEADER = "Chem offset";
    private static final String USER_SLOPE_V2_HEADER = "User slope";
    private static final String USER_OFFSET_V2_HEADER = "User offset";

    /**
     * Order of the header row that writeV2Format emits; readV2Format finds columns by name, so a
     * file with these columns in another order reads the same.
     */
    private static final String[] THRESHOLD_FILE_V2_COLUMNS = {
            CALIBRATION_BASE_V2_HEADER,
            ELEMENT_V2_HEADER,
            BEAM_V2_HEADER,
            THRESHOLD_V2_HEADER,
            SIGMA_V2_HEADER,
            CHEM_SLOPE_V2_HEADER,
            CHEM_OFFSET_V2_HEADER,
            USER_SLOPE_V2_HEADER,
            USER_OFFSET_V2_HEADER
    };


    /**
     * Replaced by each read call; null until the first read.
     */
    protected ThresholdTable mThresholdTable;

    public ThresholdTable getThresholdTable() {
        return mThresholdTable;
    }

    /**
     * Uses condition code 0, so rows whose calibration has no underscore suffix get beam 1.
     */
    public void readFromFile(File file) throws IOException {
        CSVReader reader = new CSVReader(new FileReader(file));
        try {
            read(reader);
        } finally {
            reader.close();
        }
    }

    public void readFromV2File(File file) throws Exception {
        CSVReader reader = new CSVReader(new FileReader(file));
        try {
            readV2Format(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * conditionCode supplies the beam for rows without an underscore suffix: code 2 gives beam 3.
     */
    public void readFromFile(File file, int conditionCode) throws IOException {
        CSVReader reader = new CSVReader(new FileReader(file));
        try {
            read(reader, conditionCode);
        } finally {
            reader.close();
        }
    }

    /**
     * With no finally block the reader is closed only when read returns normally; closing it also
     * closes the given stream.
     */
    public void readFromInputStream(InputStream in) throws IOException {
        CSVReader reader = new CSVReader(new InputStreamReader(in));
        read(reader);
        reader.close();
    }

    public void readFromInputStreamV2(InputStream in) throws Exception {
        final CSVReader reader = new CSVReader(new InputStreamReader(in));
        readV2Format(reader);
        reader.close();
    }

    /**
     * Tries the symbol lookup first and, when it gives null, the enum constant name via valueOf;
     * an empty string yields null, and an unknown name throws IllegalArgumentException, which the
     * read loops catch as a bad row.
     */
    protected static AtomicElement parseElement(final String elementStr) {

        AtomicElement arg = AtomicElement.getElementBySymbol(elementStr);
        if (arg != null) return arg;

        if (!elementStr.isEmpty()) {
            arg = AtomicElement.valueOf(elementStr);
        } else {
            arg = null;
        }
        return arg;
    }

    protected void read(CSVReader reader) throws IOException {
        read(reader, 0);
    }

    protected void read(CSVReader reader, int conditionCode) throws IOException {
        int cal_symbolColumn = -1;
        int thresholdColumn = -1;
        int nsigmaColumn = -1;
        int chemadjustoffsetColumn = -1;
        int chemadjustslopeColumn = -1;

        int chemAdjustUserFactorColumn = -1;
        int chemAdjustUserOffsetColumn = -1;

        // The first row must be the header; on empty input readNext returns null and line.length
        // throws NullPointerException.
        String[] line = reader.readNext();

        // Each header is tested against the patterns in the order below and takes the first match;
        // a later header matching the same pattern replaces the earlier index.
        for (int i = 0; i < line.length; i++) {

            if (CAL_ELEMENT_HEADER_REGEX.matcher(line[i]).find()) {
                cal_symbolColumn = i;
            } else if (THRESHOLD_REGEX.matcher(line[i]).find()) {
                thresholdColumn = i;
            } else if (NSGIMA_REGEX.matcher(line[i]).find()) {
                nsigmaColumn = i;
            } else if (CHEMADJUST_OFFSET_REGEX.matcher(line[i]).find()) {
                chemadjustoffsetColumn = i;
            } else if (CHEMADJUST_SLOPE_REGEX.matcher(line[i]).find()) {
                chemadjustslopeColumn = i;
            } else if (CHEMADJUST_USER_FACTOR_REGEX.matcher(line[i]).find()) {
                chemAdjustUserFactorColumn = i;
            } else if (CHEMADJUST_USER_OFFSET_REGEX.matcher(line[i]).find()) {
                chemAdjustUserOffsetColumn = i;
            }
        }

        // Throws IllegalStateException before any table is built when the combined, threshold or
        // nSigma column is missing, so mThresholdTable keeps its previous value; the chem and user
        // columns are optional.
        Preconditions.checkState(cal_symbolColumn >= 0 && thresholdColumn >= 0 && nsigmaColumn >= 0);

        mThresholdTable = new ThresholdTable();
        String tableCorruptedMessage = "";
        Boolean tableCorrupted = false;

        // Each row is parsed on its own, so a short row, a non-numeric value or a cell without a
        // slash only marks that row bad and the loop goes on.
        while ((line = reader.readNext()) != null) {
            try {

                String calElementStr = line[cal_symbolColumn];
                Matcher m = CAL_ELEMENT_REGEX.matcher(calElementStr);
                Preconditions.checkState(m.find());

                String calibration = m.group(1);
                // An empty part after the slash gives a null element, which is passed to the
                // setters as is.
                AtomicElement element = parseElement(m.group(2));
                int beam = 1;

                // "Steel_2" becomes calibration "Steel", beam 3. The split is at the last
                // underscore, and a non-numeric part after it fails the row.
                String[] calibrationBeamArr = calibration.split("_(?=[^_]*$)");
                if (calibrationBeamArr.length > 1) {
                    calibration = calibrationBeamArr[0];
                    beam = Integer.parseInt(calibrationBeamArr[1]) + 1;
                } else {
                    // Without an underscore the whole text is the calibration and the beam is
                    // conditionCode plus one, so the default code 0 gives beam 1.
                    beam = conditionCode + 1;
                }

                double threshold = Double.parseDouble(line[thresholdColumn]);
                double criticalValue = Double.parseDouble(line[nsigmaColumn]);

                mThresholdTable.setDetectThreshold(calibration, element, threshold, beam);
                mThresholdTable.setCriticalValue(calibration, element, criticalValue, beam);

                // Chem values are stored only when both columns exist; setChemAdjust takes the
                // offset before the slope.
                if (chemadjustoffsetColumn >= 0 && chemadjustslopeColumn >= 0) {
                    double offset = Double.parseDouble(line[chemadjustoffsetColumn]);
                    double slope = Double.parseDouble(line[chemadjustslopeColumn]);
                    mThresholdTable.setChemAdjust(calibration, element, offset, slope, beam);
                }
                // The same both-columns rule applies to the user factor and offset.
                if(chemAdjustUserFactorColumn >= 0 && chemAdjustUserOffsetColumn >=0) {
                    double userOffset = Double.parseDouble(line[chemAdjustUserOffsetColumn]);
                    double userFactor = Double.parseDouble(line[chemAdjustUserFactorColumn]);
                    mThresholdTable.setChemAdjustUserFactorAndOffset(calibration, element, userFactor, userOffset, beam);
                }
            } catch (Exception e) {
                LOGGER.error("error parsing line: {} {}", line, e);
                tableCorrupted = true;

                // Joins the raw cells with spaces so the corruption message shows each failed row
                // as its own "line:" entry after a CRLF.
                String brokenLine = "";
                for (String val : line) {
                    brokenLine += val + " ";
                }
                tableCorruptedMessage += "\r\n" + "line: " + brokenLine;
            }
        }
        if (tableCorrupted) {
            // Rows that parsed stay in the table; the flag and the collected message, with a
            // single "Error parsing" prefix, mark it as incomplete.
            mThresholdTable.setIsTableCorrupted(true, "\r\nError parsing" + tableCorruptedMessage);
        }
    }

    /**
     * Writes the layout read accepts: the header texts match read's patterns, and the first cell
     * joins calibration, beam minus one and symbol. Example: calibration "A_B" with beam 1 gives
     * "A_B_0/" plus the symbol, and read splits at the last underscore back to "A_B" and beam 1.
     */
    private void write(ThresholdTable table, CSVWriter writer) throws IOException {
        ArrayTable arrayTable = table.getTable();
        // One array serves the header and every row; each writeNext call consumes the cells before
        // they are overwritten.
        String[] line = new String[7];
        line[0] = "Calibration/CurveSymbol";
        line[1] = "Threshold";
        line[2] = "nSigma";
        line[3] = "Chem adjust slope";
        line[4] = "Chem adjust offset";

        line[5] = "User factor";
        line[6] = "User offset";

        writer.writeNext(line);

        for (int i = 0; i < arrayTable.rows(); i++) {
            AtomicElement element = AtomicElement.getElementByAtomicNum(arrayTable.getInt(i, 1));
            String calibration = (String) arrayTable.getObject(i, 0);
            int condition = arrayTable.getInt(i, 2) - 1;
            String calBeam = calibration + "_" + condition;

            line[0] = String.format("%s/%s", calBeam, element.symbol);
            // Threshold comes from table column 4 and nSigma from column 3, the reverse of their
            // order in the file; the chem slope and offset are likewise taken from 6 then 5.
            line[1] = Double.toString(arrayTable.getDouble(i, 4));
            line[2] = Double.toString(arrayTable.getDouble(i, 3));
            //Slope
            line[3] = Double.toString(arrayTable.getDouble(i, 6));
            //Offset
            line[4] = Double.toString(arrayTable.getDouble(i, 5));
            //User Factor
            line[5] = Double.toString(arrayTable.getDouble(i, 7));
            //User Offset
            line[6] = Double.toString(arrayTable.getDouble(i, 8));
            writer.writeNext(line);
        }
    }

    /**
     * The finally block closes the writer, flushing the file, even when write throws.
     */
    public void writeToFile(ThresholdTable table, File file) throws IOException {
        final CSVWriter writer = new CSVWriter(new FileWriter(file));
        try {
            write(table, writer);
        } finally {
            writer.close();
        }
    }

    public void writeV2Format(ThresholdTable table, File file) throws IOException {
        // Null arguments are logged and nothing is written; no exception reaches the caller.
        if (table == null || file == null) {
            LOGGER.info("invalid arguments");
            return;
        }

        // The quote character '\0' makes opencsv write cells unquoted, so a value containing a
        // comma would split into extra cells when read back.
        final CSVWriter writer = new CSVWriter(new FileWriter(file), ',', '\0');
        try {

        // Rows are sorted by ELEMENT_SYMBOL_COMPARATOR before writing; the sort acts on the table
        // from getCopyOfTable, while the v1 writer reads getTable in its existing order.
        final ArrayTable arrayTable = table.getCopyOfTable();

        arrayTable.sort(ThresholdTable.ELEMENT_SYMBOL_COMPARATOR);

        String line[] = new String[THRESHOLD_FILE_V2_COLUMNS.length];

        for (int i = 0; i < THRESHOLD_FILE_V2_COLUMNS.length; i++) {
            line[i] = THRESHOLD_FILE_V2_COLUMNS[i];
        }

        writer.writeNext(line);

        for (int i = 0; i < arrayTable.rows(); i++) {
            line[0] = arrayTable.getObject(i, 0).toString();
            line[1] = AtomicElement.getElementByAtomicNum(arrayTable.getInt(i, 1)).symbol;
            // Beam is written minus one, so beam 1 becomes "0"; readV2Format adds the one back.
            line[2] = Integer.toString(arrayTable.getInt(i, 2) - 1);
            // Same source columns as the v1 writer: threshold 4, nSigma 3, chem slope 6, chem
            // offset 5, user factor 7, user offset 8.
            line[3] = Double.toString(arrayTable.getDouble(i, 4));
            line[4] = Double.toString(arrayTable.getDouble(i, 3));
            line[5] = Double.toString(arrayTable.getDouble(i, 6));
            line[6] = Double.toString(arrayTable.getDouble(i, 5));
            line[7] = Double.toString(arrayTable.getDouble(i, 7));
            line[8] = Double.toString(arrayTable.getDouble(i, 8));

            writer.writeNext(line);
        }

        } finally {
            writer.close();
        }
    }

    /**
     * Header names are compared whole and case-insensitively, so column order is free but
     * shortened names are not accepted; a duplicate header keeps the last index.
     */
    private void readV2Format(CSVReader reader) throws Exception {
        int calibrationBaseColumn = -1;
        int elementColumn = -1;
        int beamColumn = -1;
        int thresholdColumn = -1;
        int nsigmaColumn = -1;

        int chemSlopeColumn = -1;
        int chemOffsetColumn = -1;

        int userSlopeColumn = -1;
        int userOffsetColumn = -1;

        String[] line = reader.readNext();

        for (int i = 0; i < line.length; i++) {
            if (CALIBRATION_BASE_V2_HEADER.equalsIgnoreCase(line[i])) {
                calibrationBaseColumn = i;
            } else if (ELEMENT_V2_HEADER.equalsIgnoreCase(line[i])) {
                elementColumn = i;
            } else if (BEAM_V2_HEADER.equalsIgnoreCase(line[i])) {
                beamColumn = i;
            } else if (THRESHOLD_V2_HEADER.equalsIgnoreCase(line[i])) {
                thresholdColumn = i;
            } else if (SIGMA_V2_HEADER.equalsIgnoreCase(line[i])) {
                nsigmaColumn = i;
            } else if (CHEM_SLOPE_V2_HEADER.equalsIgnoreCase(line[i])) {
                chemSlopeColumn = i;
            } else if (CHEM_OFFSET_V2_HEADER.equalsIgnoreCase(line[i])) {
                chemOffsetColumn = i;
            } else if (USER_SLOPE_V2_HEADER.equalsIgnoreCase(line[i])) {
                userSlopeColumn = i;
            } else if (USER_OFFSET_V2_HEADER.equalsIgnoreCase(line[i])) {
                userOffsetColumn = i;
            }
        }

        String tableCorruptedMessage = "";
        Boolean tableCorrupted = false;

        // Unlike read, missing required columns do not throw: the flag is set, no rows are read,
        // and the result is an empty table marked corrupted with an empty message. Example: a
        // header without "Beam" ends with zero entries and message "".
        try {
            Preconditions.checkState(calibrationBaseColumn >= 0 && elementColumn >= 0 && beamColumn >= 0 && thresholdColumn >= 0 && nsigmaColumn >= 0);
        } catch (IllegalStateException e) {
            tableCorrupted = true;
        }

        // Created before the row loop so getThresholdTable returns a non-null table even when the
        // header check failed.
        mThresholdTable = new ThresholdTable();
        if (!tableCorrupted) {
            while ((line = reader.readNext()) != null) {
                try {

                    String calibration = line[calibrationBaseColumn];
                    AtomicElement element = parseElement(line[elementColumn]);

                    // "0" in the file becomes beam 1, undoing writeV2Format's minus one.
                    int beam = Integer.parseInt(line[beamColumn]) + 1;

                    double threshold = Double.parseDouble(line[thresholdColumn]);
                    double criticalValue = Double.parseDouble(line[nsigmaColumn]);

                    mThresholdTable.setDetectThreshold(calibration, element, threshold, beam);
                    mThresholdTable.setCriticalValue(calibration, element, criticalValue, beam);

                    // The slope is parsed first here, but setChemAdjust still receives offset then
                    // slope.
                    if (chemSlopeColumn >= 0 && chemOffsetColumn >= 0) {
                        double slope = Double.parseDouble(line[chemSlopeColumn]);
                        double offset = Double.parseDouble(line[chemOffsetColumn]);
                        mThresholdTable.setChemAdjust(calibration, element, offset, slope, beam);
                    }

                    // The "User slope" column feeds the factor argument of
                    // setChemAdjustUserFactorAndOffset.
                    if (userSlopeColumn >= 0 && userOffsetColumn >= 0) {
                        double userSlope = Double.parseDouble(line[userSlopeColumn]);
                        double userOffset = Double.parseDouble(line[userOffsetColumn]);

                        mThresholdTable.setChemAdjustUserFactorAndOffset(calibration, element, userSlope, userOffset, beam);
                    }

                } catch (Exception e) {
                    LOGGER.error("error parsing line: {} {}", line, e);
                    tableCorrupted = true;

                    String brokenLine = "";
                    for (String val : line) {
                        brokenLine += val + " ";
                    }

                    // Each failed row adds its own "Error parsing" heading, unlike read, which
                    // adds it once.
                    tableCorruptedMessage += "\r\n" + "Error parsing" + "\r\n" + "line: " + brokenLine;
                }
            }
        }

        if (tableCorrupted) {
            mThresholdTable.setIsTableCorrupted(true, tableCorruptedMessage);
        }
    }
}
