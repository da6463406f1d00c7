/*
 * Buffers lead-paint test results as CSV rows in memory and writes them in one batch. The
 * constructor opens the file and queues a header row built from the caller's field list; each
 * prepareResult call queues one row whose cells follow that same field order. writeAll then hands
 * every queued row to the writer, and close must follow to flush and release the file. Known
 * column titles get computed values, and any other field name is looked up in the test's info map.
 */
package com.jalradex.export;

import au.com.bytecode.opencsv.CSVWriter;

import com.jalradex.ActionLevelResult;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import static com.jalradex.export.NgExportUtils.CAL_SHOT_LABEL;
import static com.jalradex.export.NgExportUtils.COLUMN_ACTION_LEVEL;
import static com.jalradex.export.NgExportUtils.COLUMN_CLASSIFICATION_LEVEL;
import static com.jalradex.export.NgExportUtils.COLUMN_DATE_TIME;
import static com.jalradex.export.NgExportUtils.COLUMN_LEAD;
import static com.jalradex.export.NgExportUtils.COLUMN_MODE;
import static com.jalradex.export.NgExportUtils.COLUMN_RESULT;
import static com.jalradex.export.NgExportUtils.COLUMN_TEST_ID;
import static com.jalradex.export.NgExportUtils.DATE_FORMAT_SHORT_YEAR;
import static com.jalradex.export.NgExportUtils.PCS_CAL_MODEL;
import static com.jalradex.export.NgExportUtils.RESULT_NEGATIVE;
import static com.jalradex.export.NgExportUtils.RESULT_POSITIVE;

final public class NgLeadPaintCsvExport implements Closeable {

    /**
     * The header is always the first element, followed by result rows in the order prepareResult
     * was called.
     */
    private final List<String[]> mAllLines = new ArrayList<>();
    private final CSVWriter mWriter;
    private final List<String> mFields;

    /**
     * FileWriter creates or truncates the file at once and uses the platform default charset.
     */
    public NgLeadPaintCsvExport(@Nonnull File file, @Nonnull List<String> fields) throws IOException {
        mWriter = new CSVWriter(new FileWriter(file));
        mFields = fields;
        prepareBodyColumnNames();
    }

    public void prepareResult(@Nonnull IFormattedTestResult testResult, IFormattedChemResult chemResult, String classificationLevel, String actionLevel) {
        String [] line = new String[mFields.size()];

        // A calibration shot gets the CAL label on its test id, a pass/fail label as its result,
        // and blank info columns.
        boolean isPscCalShot = PCS_CAL_MODEL.equals(testResult.getModelName());

        int i = 0;
        Map<String, String> resultTestInfo = testResult.getTestInfo();
        for (String field : mFields) {

            // A null field is skipped without advancing i, so later values move one cell left and
            // the last cell stays null.
            if (field == null) {
                continue;
            }
            switch (field) {
                case COLUMN_TEST_ID:
                    // With CAL_SHOT_LABEL starting with a space, id 12 gives "12  (CAL)", and a
                    // normal shot gives "12 " with a trailing space.
                    line[i++] = String.format("%s %s", testResult.getTestId(), isPscCalShot ? CAL_SHOT_LABEL : "");
                    break;
                case COLUMN_RESULT:
                    // A missing chemistry result is shown as Inactive.
                    ActionLevelResult actionLevelResult = chemResult != null ? chemResult.getActionLevelResult() : ActionLevelResult.Inactive;
                    // Pass maps to "Negative", Fail to "Positive", and any other level is written
                    // by its enum name.
                    line[i++] = isPscCalShot ? NgExportUtils.getPassFailResultString(testResult.getPassFailResult()) :
                            (actionLevelResult == ActionLevelResult.Pass ? RESULT_NEGATIVE :
                                    (actionLevelResult == ActionLevelResult.Fail ? RESULT_POSITIVE : actionLevelResult.name()));
                    break;
                case COLUMN_LEAD:
                    line[i++] = chemResult != null ? chemResult.getValueString() : "";
                    break;
                case COLUMN_MODE:
                    String mode = testResult.getBase();
                    line[i++] = mode != null ? mode : "";
                    break;
                case COLUMN_DATE_TIME:
                    line[i++] = NgExportUtils.getDate(testResult.getTestTimestamp(), DATE_FORMAT_SHORT_YEAR);
                    break;
                case COLUMN_ACTION_LEVEL:
                    line[i++] = actionLevel != null && !actionLevel.isEmpty() ? actionLevel : "";
                    break;
                case COLUMN_CLASSIFICATION_LEVEL:
                    line[i++] = (classificationLevel != null && !classificationLevel.isEmpty()) ? classificationLevel : "";
                    break;
                default:
                    // A null map, a missing key or the "No Selection" placeholder all give an
                    // empty cell.
                    String testInfoValue = resultTestInfo != null ? resultTestInfo.get(field) : "";
                    line[i++] = testInfoValue != null && !isPscCalShot && !testInfoValue.equals(NgExportUtils.TEST_INFO_NO_SELECTION) ? testInfoValue : "";
                    break;
            }
        }
        mAllLines.add(line);
    }

    public void writeAll() {
        // Writes the whole list each time, so a second call writes the header and earlier rows
        // again.
        mWriter.writeAll(mAllLines);
    }

    @Override
    public void close() throws IOException {
        // Closing the CSVWriter also closes the FileWriter, which flushes any buffered rows to
        // disk.
        mWriter.close();
    }

    /**
     * Field names are used as header text directly, except Lead, which gets its unit appended.
     */
    private void prepareBodyColumnNames() {
        String [] line = new String[mFields.size()];
        int i = 0;
        for (String field : mFields) {

            line[i++] = COLUMN_LEAD.equals(field) ? NgExportUtils.getLeadPaintValueString(COLUMN_LEAD) : field;
        }
        mAllLines.add(line);
    }
}
