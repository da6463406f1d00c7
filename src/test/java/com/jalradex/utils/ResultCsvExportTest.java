/*
 * Saves made-up results in a fresh profile for each test, exports them through NgCsvExport as
 * ResultExportUtil's CSV path does, and reads the file back with opencsv. open and close bracket
 * each test, so the SqliteDbObjLoader singleton points at that test's databases. save builds
 * chemistry from alternating element and percent arguments. export reloads each saved result by
 * test id, formats it and writes all rows at once. Rows are compared from a later column on,
 * leaving out the leading columns, the first of which is the date.
 */
package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import au.com.bytecode.opencsv.CSVReader;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.controllers.DisplaySettingsController;
import com.jalradex.controllers.ExportController;
import com.jalradex.export.NgCsvExport;
import com.jalradex.export.template.Constants;
import com.jalradex.export.template.Template;
import com.jalradex.export.template.TemplateUtils;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.Formula;
import com.jalradex.ngdata.NGXStorage;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IDisplaySettings;
import com.jalradex.results.TestResultFormatter;
import com.jalradex.testutil.Shots;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result CSV layout, on results saved in a temporary profile and joined as the CSV export joins them.
 */
class ResultCsvExportTest {

    @TempDir
    Path mDir;

    /**
     * Kept because the action level test saves formulas straight on the storage rather than
     * through the loader.
     */
    private NGXStorage mStorage;

    @BeforeEach
    void open() throws Exception {
        // Both databases go in the temporary folder, so every test starts with an empty profile.
        mStorage = NGXStorage.getInstance(Shots.source(mDir.resolve("user.db")), Shots.source(mDir.resolve("cal.db")),
                (state, arg) -> { }, "SN-1", "profile key".getBytes(StandardCharsets.UTF_8), false);
        SqliteDbObjLoader.init(mStorage);
    }

    @AfterEach
    void close() {
        SqliteDbObjLoader.closeDb();
    }

    /**
     * Arguments come in element and percent pairs; an odd count throws at index i + 1, and a wrong
     * type throws a ClassCastException.
     */
    private static AnalysisResult save(ApplicationType type, Object... elementsAndPercents) {
        List<IChemInfo> chem = new ArrayList<>();
        for (int i = 0; i < elementsAndPercents.length; i += 2) {
            ChemInfo info = new ChemInfo();
            info.setAtomicNumber(((AtomicElement) elementsAndPercents[i]).atomicNumber);
            info.setPercent((Double) elementsAndPercents[i + 1]);
            // Every element gets uncertainty 0.1.
            info.setUncertainty(0.1);
            chem.add(info);
        }
        AnalysisResult result = new AnalysisResult();
        result.setType(type);
        result.setDate(1000L);
        result.setSerialNumber("SN-1");
        result.setChemistry(chem);
        // Saving gives the result the test id export reloads it by; the rows show 1 and 2 for the
        // first and second result saved.
        SqliteDbObjLoader.getInstance().saveResult(result, false);
        return result;
    }

    /** Exports the results as ResultExportUtil's CSV case does and reads the file back. */
    private List<String[]> export(Template template, List<String> actionLevels, AnalysisResult... results) throws Exception {
        File file = mDir.resolve("out.csv").toFile();
        ExportController controller = new ExportController();
        TestResultFormatter formatter = new TestResultFormatter(mDir.toString());
        formatter.setPrecisionCalculation(true);
        // Preferred elements come from the template, so the element columns follow the template's
        // order.
        formatter.setPreferredElements(template.getChemElements());
        formatter.setShowUncertaintyPlusMinus(false);
        try (NgCsvExport csv = new NgCsvExport(ResultExportUtil.getExportAssetsProvider(), file, template, actionLevels,
                ResultExportUtil.getTemplateData(), true, false)) {
            for (AnalysisResult saved : results) {
                IDisplaySettings display = ResultExportUtil.getDisplaySettings(saved.getType(), saved.getModelName(), new DisplaySettingsController());
                // Reloaded from the database, so the row shows what was stored rather than the
                // object built in save.
                AnalysisResult result = controller.getUserResultById(saved.getTestId());
                // The sigma factor comes from the display settings' original-formula option.
                double nSigma = ResultUtils.getNsigma(result, display.isShowOriginalFormulasEnabled(), true);
                csv.prepareResult(display, display.getDisplayUnit(),
                        ResultExportUtil.formatResult(result, formatter, display, display.getDisplayUnit(), nSigma, controller),
                        formatter.formatChemResults(), null, null, null);
            }
            // Rows prepared above are written together here, and closing the export finishes the
            // file before it is read back.
            csv.writeAll();
        }
        // Reads with the same delimiter the template wrote with.
        try (CSVReader reader = new CSVReader(new FileReader(file), template.isUsingSemicolonAsDelimiter() ? ';' : ',')) {
            return reader.readAll();
        }
    }

    private static List<String> tail(String[] line, int from) {
        // A view from index from to the end; from 1 drops the date column.
        return Arrays.asList(line).subList(from, line.length);
    }

    @Test
    void headerHasTemplateFieldsAndElementsInTemplateOrderAndOneRowPerTest() throws Exception {
        Template template = TemplateUtils.getDefaultTemplate(ResultExportUtil.getTemplateData());
        template.setChemElements(new ArrayList<>(List.of(AtomicElement.Nickel, AtomicElement.Iron, AtomicElement.Copper)));
        AnalysisResult first = save(ApplicationType.Alloy, AtomicElement.Iron, 70.0, AtomicElement.Nickel, 12.0);
        AnalysisResult second = save(ApplicationType.Alloy, AtomicElement.Iron, 99.0);
        List<String[]> lines = export(template, null, first, second);
        // A header line plus one row for each of the two results.
        assertEquals(3, lines.size());
        // Ni, Fe, Cu follow the order given to setChemElements, not the order each result lists
        // its elements in.
        assertEquals(List.of("Date", "Test #", "Serial #", "Grade Match #1", "Grade Match #2", "Grade Match #3", "Mode", "AVG", "Ni", "Fe", "Cu"),
                List.of(lines.get(0)));
        // values as the formatter gives them; an element the test did not measure is an empty cell
        assertEquals(List.of("1", "SN-1", "No Grade Match", "No Grade Match", "No Grade Match", "Alloy", "", "12.00", "70.00", ""), tail(lines.get(1), 1));
        assertEquals(List.of("2", "SN-1", "No Grade Match", "No Grade Match", "No Grade Match", "Alloy", "", "", "99.00", ""), tail(lines.get(2), 1));
    }

    @Test
    void uncertaintyAndActionLevelColumnsFollowEachElement() throws Exception {
        Template template = TemplateUtils.getDefaultTemplate(ResultExportUtil.getTemplateData());
        template.setChemElements(new ArrayList<>(List.of(AtomicElement.Lead, AtomicElement.Zinc)));
        template.setIsExportUncertainty(true);
        template.setUseSemicolonAsDelimiter(true);
        template.setActionLevelAppTypeNames(new ArrayList<>(List.of(ApplicationType.LeadPaint.name())));
        // Turning on the unit type field is what puts "Unit type" ahead of "Mode" in the header.
        template.getOtherFields().stream().filter(c -> c.getContent() == Constants.ColumnContent.UnitType).forEach(c -> c.setSelected(true));
        // One LeadPaint formula each for Pb and Cd on the timed model, with pass and fail ranges
        // of 0 to 1.
        for (String name : new String[] {"Pb", "Cd"}) {
            Formula formula = new Formula();
            formula.setType(ApplicationType.LeadPaint);
            formula.setName(name);
            formula.setDefinition(name);
            formula.setModelName(ResultExportUtil.TIMED_MODEL);
            formula.setPassCriteria(Range.between(0.0, 1.0));
            formula.setFailCriteria(Range.between(0.0, 1.0));
            formula.setSelected(true);
            formula.setInUse(true);
            formula.setValid(true);
            mStorage.saveFormula(formula);
        }
        // Pb 0.5 lies inside the 0 to 1 range and Pb 4.0 in the next result lies outside it.
        AnalysisResult below = save(ApplicationType.LeadPaint, AtomicElement.Lead, 0.5, AtomicElement.Zinc, 3.0);
        AnalysisResult above = save(ApplicationType.LeadPaint, AtomicElement.Lead, 4.0);
        // Cd has an action level but is not among the template's elements, so it gets no column
        List<String[]> lines = export(template, ResultExportUtil.getActionLevels(true, false, new ExportController()), below, above);
        // Each element gets a value and an uncertainty column; only Pb gets a P/F column, since Zn
        // has no action level. The first six columns are skipped.
        assertEquals(List.of("Unit type", "Mode", "AVG", "Pb", "Pb +/-", "Pb P/F", "Zn", "Zn +/-"), tail(lines.get(0), 6));
        // lead paint shows a passed action level as Negative and a failed one as Positive; the unit's ² becomes 2
        assertEquals(List.of("mg/cm2", "Lead Paint", "", "0.500", "0.200", "Negative", "3.00", "0.200"), tail(lines.get(1), 6));
        // The second result has no Zn, so both of its Zn cells are empty.
        assertEquals(List.of("mg/cm2", "Lead Paint", "", "4.00", "0.200", "Positive", "", ""), tail(lines.get(2), 6));
    }
}
