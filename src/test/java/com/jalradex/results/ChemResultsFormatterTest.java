/*
 * Builds a ChemResultsFormatter from hand-made chemistry readings and checks the rows that
 * format() returns: their names, values, value and precision texts, order and grade states. The
 * chem and formatter helpers set a shared baseline: auto unit, LOD at 3 sigma, shown uncertainty
 * at 2 sigma, precision 3 and non-detects shown. Each test then changes only the setters it
 * exercises. Several tests call format() again after a setter on the same formatter, so each call
 * must reflect the settings current at that moment.
 */
package com.jalradex.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.ElementSortOrder;
import com.jalradex.GradeComparisonState;
import com.jalradex.OxideCompound;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.Formula;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IFormattedChemResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.Test;

/**
 * How measured chemistry becomes the rows and texts of a result.
 */
class ChemResultsFormatterTest {

    /**
     * Builds one reading from an element's atomic number, a percent, a one-sigma uncertainty and a
     * type code that is passed through unchanged.
     */
    private static IChemInfo chem(AtomicElement element, double percent, double uncertainty, int type) {
        ChemInfo info = new ChemInfo();
        info.setAtomicNumber(element.atomicNumber);
        info.setPercent(percent);
        info.setUncertainty(uncertainty);
        info.setType(type);
        return info;
    }

    /**
     * The readings are copied into an ArrayList, so the formatter is given a modifiable list
     * rather than the immutable one that List.of returns.
     */
    private static ChemResultsFormatter formatter(ApplicationType type, IChemInfo... chems) {
        ChemResultsFormatter f = new ChemResultsFormatter();
        f.setApplicationType(type);
        f.setChemistryResults(new ArrayList<>(List.of(chems)));
        f.setDisplayUnit(ChemResultsFormatter.UNIT_AUTO);
        f.setLodSigma(3);
        f.setDisplaySigma(2);
        f.setPrecision(3);
        f.setShowNonDetectedElements(true);
        return f;
    }

    /**
     * Collects row names in row order, so comparing them with a fixed list checks both which rows
     * are kept and their order.
     */
    private static List<String> names(List<IFormattedChemResult> rows) {
        List<String> names = new ArrayList<>();
        rows.forEach(r -> names.add(r.getName()));
        return names;
    }

    @Test
    void readingBelowItsLodIsShownAsNdWithLessThanLod() {
        // Ni 0.025 with uncertainty 0.01 is below 3 sigma (0.03); Fe is detected, ± 2 sigma
        ChemResultsFormatter f = formatter(ApplicationType.Alloy, chem(AtomicElement.Iron, 70, 0.1, 0), chem(AtomicElement.Nickel, 0.025, 0.01, 0));
        f.setShowChemLessLODAsND(true);
        f.setShowUncertaintyPlusMinus(true);
        List<IFormattedChemResult> rows = f.format();
        // Nickel's 0.025 lies under 3 × 0.01, so with showChemLessLODAsND its value text is ND and
        // its precision text starts with "<".
        assertEquals("ND", rows.get(1).getValueString());
        assertTrue(rows.get(1).getPrecisionString().startsWith("<"), rows.get(1).getPrecisionString());
        assertTrue(rows.get(0).getPrecisionString().startsWith("\u00b1 "), rows.get(0).getPrecisionString());
        // The detected iron row's precision is the display sigma times its uncertainty: 2 × 0.1 =
        // 0.2.
        assertEquals(0.2, rows.get(0).getPrecision(), 1e-12);
    }

    @Test
    void nonDetectsAreLeftOutWhenNotShown() {
        // Nickel at 5 with uncertainty 0.1 is far above 3 × 0.1, so it is only its type value that
        // makes the row drop out once non-detected elements are hidden.
        ChemResultsFormatter f = formatter(ApplicationType.Alloy, chem(AtomicElement.Iron, 70, 0.1, 0), chem(AtomicElement.Nickel, 5, 0.1, 8));
        f.setShowNonDetectedElements(false);
        assertEquals(List.of("Fe"), names(f.format()));
    }

    @Test
    void leRowIsRenamedWhenEstimatedAndDroppedOtherwise() {
        // With type 0x20 the aluminum reading is not shown as Al. The test expects the name LE
        // while estimation is on, and no row at all once it is off.
        IChemInfo le = chem(AtomicElement.Aluminum, 20, 0.1, 0x20);
        ChemResultsFormatter f = formatter(ApplicationType.Alloy, chem(AtomicElement.Iron, 70, 0.1, 0), le);
        f.setLeEstimationEnabled(true);
        assertEquals(List.of("Fe", "LE"), names(f.format()));
        f.setLeEstimationEnabled(false);
        assertEquals(List.of("Fe"), names(f.format()));
    }

    @Test
    void elementIsShownAsItsOxide() {
        ChemResultsFormatter f = formatter(ApplicationType.Alloy, chem(AtomicElement.Aluminum, 10, 0.1, 0));
        // The oxide row takes the compound's name, and its value is the element percent divided by
        // a per-compound factor: 10 / 0.52925 ≈ 18.89 for Al2O3.
        f.setOxides(Map.of(AtomicElement.Aluminum, OxideCompound.Al2O3));
        IFormattedChemResult row = f.format().get(0);
        assertEquals("Al2O3", row.getName());
        assertEquals(10 / 0.52925, row.getValue(), 1e-9);
        // Replacing both the chemistry and the oxide map on the same formatter checks a second
        // compound: 10 / 0.92832 ≈ 10.77 for PbO.
        f.setChemistryResults(new ArrayList<>(List.of(chem(AtomicElement.Lead, 10, 0.1, 0))));
        f.setOxides(Map.of(AtomicElement.Lead, OxideCompound.PbO));
        assertEquals(10 / 0.92832, f.format().get(0).getValue(), 1e-9);
    }

    @Test
    void soilAboveTenPercentIsMaskedUnlessActualValuesAreShown() {
        ChemResultsFormatter f = formatter(ApplicationType.Soil, chem(AtomicElement.Iron, 12, 0.1, 0));
        // With masking on in Soil mode, a 12 % reading shows as >10% and its precision text is
        // emptied.
        f.setPercentMaskingEnabled(true);
        IFormattedChemResult row = f.format().get(0);
        assertEquals(">10%", row.getValueString());
        assertEquals("", row.getPrecisionString());
        // Asking for actual values overrides the mask. The test only checks that the text is no
        // longer >10%.
        f.setNeedToShowActualValue(true);
        assertTrue(!f.format().get(0).getValueString().equals(">10%"));
    }

    @Test
    void formulaRowsComeFirstThenElementsByDescendingConcentration() {
        // Nickel comes first and iron second in the input, so the expected Fe, Cr, Ni order must
        // come from the concentration sort, not from input order.
        ChemResultsFormatter f = formatter(ApplicationType.Alloy, chem(AtomicElement.Nickel, 10, 0.1, 0), chem(AtomicElement.Iron, 70, 0.1, 0), chem(AtomicElement.Chromium, 18, 0.1, 0));
        Formula sum = new Formula();
        sum.setName("FeNi");
        sum.setDefinition("Fe+Ni");
        sum.setComplex(true);
        sum.setPassCriteria(Range.between(0.0, 85.0));
        sum.setFailCriteria(Range.between(0.0, Double.POSITIVE_INFINITY));
        f.setActiveFormulas(List.of(sum));
        f.setSortOrder(ElementSortOrder.Concentration);
        List<IFormattedChemResult> rows = f.format();
        // The formula row leads the list, with the value Fe + Ni = 70 + 10 = 80.
        assertEquals(List.of("FeNi", "Fe", "Cr", "Ni"), names(rows));
        assertEquals(80, rows.get(0).getValue(), 1e-9);
        // the formula's action level: 80 is at most the pass level 85
        assertEquals(com.jalradex.ActionLevelResult.Pass, rows.get(0).getActionLevelResult());
    }

    @Test
    void autoUnitSwitchesToPpmBelowTheModesThreshold() {
        // alloy modes switch below 0.001 %, modes without grade matching below 1 %
        ChemResultsFormatter alloy = formatter(ApplicationType.Alloy, chem(AtomicElement.Lead, 0.5, 0.01, 0));
        alloy.setShowUnits(true);
        String alloyText = alloy.format().get(0).getValueString();
        ChemResultsFormatter soil = formatter(ApplicationType.Soil, chem(AtomicElement.Lead, 0.5, 0.01, 0));
        soil.setShowUnits(true);
        String soilText = soil.format().get(0).getValueString();
        assertTrue(alloyText.endsWith("%"), alloyText);
        // Soil switches to ppm because 0.5 % is under its 1 % threshold: 0.5 × 10000 = 5000 ppm.
        // Alloy keeps % because 0.5 is above 0.001.
        assertEquals("5000 ppm", soilText);
    }

    @Test
    void gradeComparisonIsBorderlineWithinOnePrecisionOfTheRange() {
        // A row built directly with value 1.5 and precision 0.1 has no grade range yet, so its
        // state is None.
        FormattedChemResult row = new FormattedChemResult(AtomicElement.Chromium, 1.5, 0.1);
        assertEquals(GradeComparisonState.None, row.getGradeComparisonState());
        row.setGradeRange(Range.between(1.0, 2.0));
        assertEquals(GradeComparisonState.Positive, row.getGradeComparisonState());
        // 2.05 is above the range's 2.0 maximum but within one precision of it (up to 2.1), hence
        // Borderline. 2.2 is past that margin, hence Negative.
        row.setValue(2.05);
        assertEquals(GradeComparisonState.Borderline, row.getGradeComparisonState());
        row.setValue(2.2);
        assertEquals(GradeComparisonState.Negative, row.getGradeComparisonState());
        row.setValue(1.5);
        // An invalid row is Negative even though its value 1.5 lies inside the range.
        row.setInvalid(true);
        assertEquals(GradeComparisonState.Negative, row.getGradeComparisonState());
    }
}
