/*
 * Builds the default contents of export templates and migrates stored template sets, step by step,
 * to the current file version. A new template, a reset template and the version-0 migration step
 * all draw on the same private factories for header, main, other, beam, section, element, unit,
 * formula and action-level defaults. Several of those factories branch on
 * TemplateData.isMineralogicalAnalysis to decide which columns to include, and every localized
 * column title comes from TemplateData. Column items are identified by fixed index constants, with
 * separate numeric bands for each kind of field. The remaining public helpers find UnitItem
 * entries by application type or dimension, convert between unit names and display strings with a
 * case-insensitive Auto sentinel, and map a ColumnContent value back to its localized title.
 */
package com.jalradex.export.template;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.StringUtils;
import com.jalradex.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class TemplateUtils {
    private TemplateUtils() {}

    /**
     * Named by the simple class name rather than the fully qualified one. It logs each upgrade
     * step and any unit name that is not a Unit constant.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateUtils.class.getSimpleName());

    /**
     * Sentinel stored in place of a Unit constant name. Both unit-conversion helpers match it
     * case-insensitively and always return this exact spelling, so "auto" or "AUTO" become "Auto".
     */
    public static final String UNIT_AUTO = "Auto";

    /**
     * Target version for upgradeTemplatesSet. Each switch case there is keyed by the version a set
     * is currently at and moves it one step forward. A new migration therefore needs a case for
     * the current value of this constant, followed by raising the constant. A version value with
     * no matching case passes through the loop with only the log line and the increment.
     */
    public static final int CURRENT_TEMPLATE_FILE_VERSION = 14;

    /**
     * Thirty-two elements selected for export by default. The array order is not atomic order
     * (Palladium follows Bismuth, for example). Templates built here carry ByAtomicNumber as a
     * separate sort setting.
     */
    private static final AtomicElement[] DEFAULT_CHEMICAL_ELEMENTS_SYMBOLS_FOR_EXPORT = new AtomicElement[] {
            AtomicElement.Magnesium, AtomicElement.Aluminum, AtomicElement.Silicon, AtomicElement.Titanium,
            AtomicElement.Vanadium, AtomicElement.Chromium, AtomicElement.Manganese, AtomicElement.Iron,
            AtomicElement.Cobalt, AtomicElement.Nickel, AtomicElement.Copper, AtomicElement.Zinc,
            AtomicElement.Selenium, AtomicElement.Zirconium, AtomicElement.Niobium, AtomicElement.Molybdenum,
            AtomicElement.Silver, AtomicElement.Cadmium, AtomicElement.Tin, AtomicElement.Hafnium,
            AtomicElement.Tantalum, AtomicElement.Tungsten, AtomicElement.Rhenium, AtomicElement.Lead,
            AtomicElement.Bismuth, AtomicElement.Palladium, AtomicElement.Antimony, AtomicElement.Gold,
            AtomicElement.Phosphorus, AtomicElement.Sulfur, AtomicElement.Yttrium, AtomicElement.Ruthenium };

    /**
     * Number of beams exported by default. The version-0 migration, getDefaultTemplate in both
     * analysis modes, and resetToDefault all set it. The migration overwrites whatever count the
     * stored template held.
     */
    public static final int DEFAULT_BEAMS_TO_EXPORT_COUNT = 2;

    /**
     * Filled lazily by getDefaultUnits on its first call and returned as the same list instance on
     * every later call. Every template given default units through this class therefore shares
     * this one list object with the cache and with each other.
     */
    private static final List<UnitItem> sDefaultUnits = new ArrayList<>();

    /**
     * Header indices 1 to 5, one per default HeaderItem. The groups use separate numeric bands:
     * 1-5 for header, 101-107 for main, 301-392 for other, 501-503 for sections and 701-707 for
     * mineralogical columns.
     */
    private static final int DEFAULT_COLUMN_INDEX_HEADER_DATE = 1;
    private static final int DEFAULT_COLUMN_INDEX_HEADER_SERIAL_NUMBER = 2;
    private static final int DEFAULT_COLUMN_INDEX_HEADER_CUSTOMER = 3;
    private static final int DEFAULT_COLUMN_INDEX_HEADER_PROJECT = 4;
    private static final int DEFAULT_COLUMN_INDEX_HEADER_INSPECTOR = 5;

    /**
     * Main-field indices. GRADE_MATCH_1 to _3 (105-107) are the ones assigned here. The version-1
     * migration gives them to the three columns that replace a single GradeMatch column.
     */
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_TEST_DATE = 101;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_TEST_ID = 102;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_SERIAL_NUMBER = 103;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH = 104;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_1 = 105;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_2 = 106;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_3 = 107;

    /**
     * Other-field indices in the 300 band. A column's position in its list is independent of this
     * index: getDefaultOtherFields adds UnitType (305) before PassFail (301).
     */
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL = 301;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_GRADE = 302;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_SCORE = 303;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_THRESHOLD = 304;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_UNIT_TYPE = 305;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_ANALYTICAL_MODE = 306;
    /**
     * Public, unlike the neighbouring other-field indices, and named without OTHER_FIELD. This
     * file uses it for the mineralogical Scalars column.
     */
    public static final int DEFAULT_COLUMN_INDEX_SCALARS = 307;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_CALIBRATION_MODEL = 308;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_DISPLAY_SIGMA = 309;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_LOD_SIGMA = 310;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_LATITUDE = 311;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_LONGITUDE = 312;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_N_SIGMA = 313;
    /**
     * The version-9 migration also writes 314 onto any existing IsAveraged column, replacing
     * whatever index that column was stored with.
     */
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_IS_AVERAGED = 314;
    /**
     * Classification level, action level and plate alert sit at 390-392, apart from the 301-314
     * run. The plate alert column carries ColumnContent.PlateId as its content.
     */
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_CLASSIFICATION_LEVEL = 390;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_ACTION_LEVEL = 391;
    public static final int DEFAULT_COLUMN_INDEX_PLATE_ALERT = 392;

    /**
     * Indices of the three default report sections. Only non-mineralogical templates receive these
     * sections.
     */
    private static final int DEFAULT_SECTION_INDEX_BEAM_INFO = 501;
    private static final int DEFAULT_SECTION_INDEX_CHEMISTRY = 502;
    private static final int DEFAULT_SECTION_INDEX_FORMULAS = 503;

    /**
     * Start of the test-info band, above the 501-503 section indices and below the 701-707
     * mineralogical indices. The default test-info list built here is empty.
     */
    public static final int MIN_COLUMN_INDEX_TEST_INFO = 600;

    /**
     * Indices used only for mineralogical analysis: the library name plus three VNIR and three
     * SWIR match columns. All of these columns are built with ColumnType.Other, even the ones
     * placed in the main-field list.
     */
    public static final int DEFAULT_COLUMN_INDEX_LIBRARY_NAME = 701;
    public static final int DEFAULT_COLUMN_INDEX_VNIR_MATCH_1 = 702;
    public static final int DEFAULT_COLUMN_INDEX_VNIR_MATCH_2 = 703;
    public static final int DEFAULT_COLUMN_INDEX_VNIR_MATCH_3 = 704;
    public static final int DEFAULT_COLUMN_INDEX_SWIR_MATCH_1 = 705;
    public static final int DEFAULT_COLUMN_INDEX_SWIR_MATCH_2 = 706;
    public static final int DEFAULT_COLUMN_INDEX_SWIR_MATCH_3 = 707;

    // Additional logic required to handle file migrations
    public static void upgradeTemplatesSet(@Nonnull final TemplatesSet templatesSet, @Nonnull final TemplateData templateData) {
        // Migrates every template in the set in place, one version step per loop pass. For
        // example, a set stored at version 5 runs the steps for 5, 6 and so on up to 13, in that
        // order, and is then stamped with CURRENT_TEMPLATE_FILE_VERSION. Steps 1, 4, 8, 9 and 10
        // call methods on the main or other field lists, and only step 1 checks for null first.
        // Those lists must therefore exist by then; step 0 guarantees this for sets starting at
        // version 0.
        int version = templatesSet.getVersion();
        Set<Template> templates = templatesSet.getTemplates();
        while (version < CURRENT_TEMPLATE_FILE_VERSION) {
            // There is no default branch. A version without a case, such as a negative value, is
            // only logged and incremented on that pass.
            switch (version) {
                // Step 0 fills a template from the defaults. Report title, header fields, beam
                // fields, elements, formulas, action-level types, sort order and spectra format
                // are set only when null, so stored values are kept. Main and other fields are
                // always replaced with the defaults for the current analysis mode.
                case 0:
                    for (Template template : templates) {
                        if (template.getReportTitle() == null) {
                            template.setReportTitle(templateData.getReportTitle());
                        }

                        if (template.getHeaderFields() == null) {
                            template.setHeaderFields(getDefaultHeaderFields(templateData));
                        }

                        template.setMainFields(getDefaultMainFields(templateData));

                        template.setOtherFields(getDefaultOtherFields(templateData));

                        if (template.getBeamFields() == null) {
                            template.setBeamFields(getDefaultBeamFields(templateData));
                        }

                        // Force Beams To Export to 2
                        template.setBeamsToExportCount(DEFAULT_BEAMS_TO_EXPORT_COUNT);

                        if (template.getChemElements() == null) {
                            // Copied into a new ArrayList because getDefaultExportElements returns
                            // a fixed-size view over the shared constant array. The copy can grow,
                            // shrink or be edited without touching that array.
                            template.setChemElements(new ArrayList<>(getDefaultExportElements()));
                        }

                        if (template.getFormulas() == null) {
                            template.setFormulas(getDefaultFormulas());
                        }

                        if (template.getActionLevelAppTypeNames() == null) {
                            template.setActionLevelAppTypeNames(getDefaultActionLevelAppTypeNames());
                        }

                        if (template.getChemElementsSortOrderType() == null) {
                            template.setChemElementsSortOrder(Constants.ChemElementsSortOrderType.ByAtomicNumber);
                        }

                        if (template.getSpectraFormat() == null) {
                            template.setSpectraFormat(templateData.getDefaultSpectraFormat());
                        }
                    }
                    break;
                // Step 1 replaces the first GradeMatch main column with GradeMatch1, GradeMatch2
                // and GradeMatch3, appended at the end of the list at indices 105-107. Each new
                // column inherits the removed column's selected flag. A template with null main
                // fields or no GradeMatch column is left unchanged.
                case 1:
                    for (Template template : templates) {
                        boolean doesGradeMatchExist = false;

                        if (template.getMainFields() != null) {
                            List<ColumnItem> mainFields = template.getMainFields();
                            // The initial true is never used. The three new columns are added only
                            // when a GradeMatch item was found, and finding one overwrites this
                            // flag.
                            boolean isGradeMatchSelected = true;
                            for (ListIterator<ColumnItem> iterator = mainFields.listIterator(); iterator.hasNext();) {
                                ColumnItem columnItem = iterator.next();

                                if (columnItem.getContent() == Constants.ColumnContent.GradeMatch) {
                                    doesGradeMatchExist = true;
                                    isGradeMatchSelected = columnItem.isSelected();
                                    // The item is removed through the iterator and the loop then
                                    // breaks, so the list is not changed under a running for-each.
                                    // Any second GradeMatch item stays in the list.
                                    iterator.remove();
                                    break;
                                }
                            }

                            if (doesGradeMatchExist) {
                                mainFields.add(new ColumnItem(templateData.getGradeMatch1ColumnName(),
                                        DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_1, isGradeMatchSelected,
                                        Constants.ColumnType.Main, Constants.ColumnContent.GradeMatch1));

                                mainFields.add(new ColumnItem(templateData.getGradeMatch2ColumnName(),
                                        DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_2, isGradeMatchSelected,
                                        Constants.ColumnType.Main, Constants.ColumnContent.GradeMatch2));

                                mainFields.add(new ColumnItem(templateData.getGradeMatch3ColumnName(),
                                        DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_3, isGradeMatchSelected,
                                        Constants.ColumnType.Main, Constants.ColumnContent.GradeMatch3));
                            }
                        }
                    }
                    break;
                // Step 2 turns off showing the actual chemistry value on every template.
                case 2:
                    for (Template template : templates) {
                        template.setShowActualChemistryValue(false);
                    }
                    break;
                // Steps 3 and 12 both replace each template's unit list with getDefaultUnits,
                // which is the shared cached list. Any stored unit choices are dropped.
                case 3:
                case 12:
                    for (Template template : templates) {
                        template.setUnits(getDefaultUnits());
                    }
                    break;
                // Step 4 adds unselected classification-level and action-level columns at the end
                // of the other fields. Each is added unless contains, using ColumnItem.equals,
                // finds an equal item already there.
                case 4:
                    for (Template template : templates) {
                        List<ColumnItem> otherFields = template.getOtherFields();
                        ColumnItem classificationLevelIem = new ColumnItem(templateData.getClassificationLevelColumnName(),
                                TemplateUtils.DEFAULT_COLUMN_INDEX_OTHER_FIELD_CLASSIFICATION_LEVEL,
                                false, Constants.ColumnType.Other, Constants.ColumnContent.ClassificationLevel);
                        ColumnItem actionLevelItem = new ColumnItem(templateData.getActionLevelColumnName(),
                                TemplateUtils.DEFAULT_COLUMN_INDEX_OTHER_FIELD_ACTION_LEVEL,
                                false, Constants.ColumnType.Other, Constants.ColumnContent.ActionLevel);

                        if (!otherFields.contains(classificationLevelIem)) {
                            otherFields.add(classificationLevelIem);
                        }
                        if (!otherFields.contains(actionLevelItem)) {
                            otherFields.add(actionLevelItem);
                        }
                    }
                    break;
                // Step 5 makes sure there is a Coatings unit set to Length in Micrometer. The
                // first existing Coatings entry is changed in place; otherwise a new entry is
                // appended.
                case 5:
                    for (Template template : templates) {
                        List<UnitItem> units = template.getUnits();
                        if (units == null) {
                            units = getDefaultUnits();
                        }

                        // getUnitItemByAppTypeName returns null for an empty list as well as for
                        // no match, so the append branch also covers a template with an empty unit
                        // list.
                        UnitItem coatingItem = getUnitItemByAppTypeName(units, ApplicationType.Coatings.name());
                        if (coatingItem != null) {
                            coatingItem.setDimensionName(Dimension.Length.name());
                            coatingItem.setUnit(Unit.Micrometer.name());
                        } else {
                            coatingItem = new UnitItem(ApplicationType.Coatings.name(),
                                    Dimension.Length.name(), Unit.Micrometer.name());
                            units.add(coatingItem);
                        }
                    }
                    break;
                // Steps 6 and 7 reset the semicolon-delimiter and spectra-export flags to false
                // for every template.
                case 6:
                    for (Template template : templates) {
                        template.setUseSemicolonAsDelimiter(false);
                    }
                    break;
                case 7:
                    for (Template template : templates) {
                        template.setIsExportSpectra(false);
                    }
                    break;
                // Step 8 builds the three pass/fail columns once, before the loop. Every template
                // lacking them receives the same ColumnItem instances, not copies, so a later
                // setter call on one of these items shows up in every template that received it.
                case 8:
                    ColumnItem passFailGradeColumn = new ColumnItem(
                            templateData.getPassFailGradeColumnName(),
                            DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_GRADE,
                            false, Constants.ColumnType.Other,
                            Constants.ColumnContent.PassFailGrade);

                    ColumnItem passFailScoreColumn = new ColumnItem(
                            templateData.getPassFailScoreColumnName(),
                            DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_SCORE,
                            false, Constants.ColumnType.Other,
                            Constants.ColumnContent.PassFailScore);

                    ColumnItem passFailThreshold = new ColumnItem(
                            templateData.getPassFailThresholdColumnName(),
                            DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_THRESHOLD,
                            false, Constants.ColumnType.Other,
                            Constants.ColumnContent.PassFailThreshold);

                    for (Template template : templates) {
                        List<ColumnItem> otherFields = template.getOtherFields();

                        // Each column is added only when no equal item exists, so running this
                        // step on a template that already has the columns leaves the list
                        // unchanged.
                        if (!otherFields.contains(passFailGradeColumn)) {
                            otherFields.add(passFailGradeColumn);
                        }

                        if (!otherFields.contains(passFailScoreColumn)) {
                            otherFields.add(passFailScoreColumn);
                        }

                        if (!otherFields.contains(passFailThreshold)) {
                            otherFields.add(passFailThreshold);
                        }
                    }
                    break;
                // Step 9 removes the first SampleId main column and adds a selected SerialNumber
                // column at 103 if none is present. It also moves IsAveraged to index 314 and adds
                // an unselected NSigma other column. The two new items are again single instances
                // shared by all templates that receive them.
                case 9:
                    ColumnItem serialNumber = new ColumnItem(templateData.getSerialNumberColumnName(),
                            DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_SERIAL_NUMBER,
                            true, Constants.ColumnType.Main,
                            Constants.ColumnContent.SerialNumber);

                    ColumnItem nSigma = new ColumnItem(templateData.getNSigmaColumnName(),
                            DEFAULT_COLUMN_INDEX_OTHER_FIELD_N_SIGMA,
                            false, Constants.ColumnType.Other,
                            Constants.ColumnContent.NSigma);

                    for (Template template : templates) {
                        List<ColumnItem> mainFields = template.getMainFields();
                        for (ListIterator<ColumnItem> iterator = mainFields.listIterator(); iterator.hasNext();) {
                            ColumnItem columnItem = iterator.next();
                            if (columnItem.getContent() == Constants.ColumnContent.SampleId) {
                                iterator.remove();
                                break;
                            }
                        }

                        if (!mainFields.contains(serialNumber)) {
                            mainFields.add(serialNumber);
                        }

                        List<ColumnItem> otherFields = template.getOtherFields();

                        // Only the first IsAveraged item is re-indexed; the loop breaks right
                        // after, so nothing is removed or added while iterating.
                        for (ColumnItem columnItem : otherFields) {
                            if (columnItem.getContent() == Constants.ColumnContent.IsAveraged) {
                                columnItem.setIndex(DEFAULT_COLUMN_INDEX_OTHER_FIELD_IS_AVERAGED);
                                break;
                            }
                        }

                        if (!otherFields.contains(nSigma)) {
                            otherFields.add(nSigma);
                        }

                    }
                    break;
                // Step 10 removes the first NSigma other column. A set upgraded through this loop
                // from version 9 or below therefore keeps none of the NSigma columns that step 9
                // added.
                case 10:
                    for (Template template : templates) {
                        final List<ColumnItem> otherFields = template.getOtherFields();
                        for (ListIterator<ColumnItem> iterator = otherFields.listIterator(); iterator.hasNext(); ) {
                            ColumnItem columnItem = iterator.next();
                            if (columnItem.getContent() == Constants.ColumnContent.NSigma) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    break;
                // Step 11 gives each template a new empty test-info list, and sections set to the
                // defaults for the analysis mode: three sections, or none for mineralogical
                // analysis.
                case 11:
                    for (Template template : templates) {
                        template.setTestInfoFields(getDefaultTestInfoFields());
                        template.setSections(getDefaultSections(templateData));
                    }
                    break;
                // Step 13 blanks the logo, the header and footer address fields and the report
                // metadata, and turns footer-between-pages on. These are the same values
                // resetToDefault writes.
                case 13:
                    for (Template template : templates) {
                        template.setLogoFileName("");
                        template.setLogoFilePath("");
                        template.setHeaderName("");
                        template.setHeaderStreetAddress("");
                        template.setHeaderCity("");
                        template.setHeaderState("");
                        template.setHeaderZipCode("");
                        template.setFooterBetweenPages(true);
                        template.setFooterName("");
                        template.setFooterStreetAddress("");
                        template.setFooterCity("");
                        template.setFooterState("");
                        template.setFooterZipCode("");
                        template.setTitle("");
                        template.setReportNum("");
                        template.setAnalyzer("");
                        template.setNotes("");
                    }
                    break;
                case 14:
                    for (Template template : templates) {
                        template.setFooterGeoLocation("");
                    }
                    break;
            }
            // The pre-increment inside the log argument is the only place the loop advances
            // version. Removing or reworking this call without keeping the increment makes the
            // loop run forever. The logged number is the version just reached.
            LOGGER.info("Export templates file version upgraded to {}", ++version);
        }

        // Written after the loop, so it also replaces a stored version that is higher than the
        // current one.
        templatesSet.setVersion(CURRENT_TEMPLATE_FILE_VERSION);
    }

    /**
     * Builds a new template from the defaults. Name, title, header, main, other and empty
     * test-info fields, plus the spectra format, go to the constructor, and one setter call fills
     * the elemental-analysis part. Mineralogical templates get empty beam, element, unit, formula,
     * action-level and section lists but still the beam count of 2 and atomic-number sorting.
     * Other templates get the full defaults, with a copied element list and the shared cached unit
     * list.
     */
    public static Template getDefaultTemplate(@Nonnull TemplateData templateData) {
        Template template = new Template(templateData.getDefaultTemplateName(),
                templateData.getReportTitle(), getDefaultHeaderFields(templateData),
                getDefaultMainFields(templateData),
                getDefaultOtherFields(templateData),
                getDefaultTestInfoFields(), templateData.getDefaultSpectraFormat());
        if (!templateData.isMineralogicalAnalysis()) {
            template.setElementalAnalysisFields(getDefaultBeamFields(templateData),
                    DEFAULT_BEAMS_TO_EXPORT_COUNT, new ArrayList<>(getDefaultExportElements()), getDefaultUnits(),
                    getDefaultFormulas(), getDefaultActionLevelAppTypeNames(),
                    Constants.ChemElementsSortOrderType.ByAtomicNumber, getDefaultSections(templateData));
        } else {
            template.setElementalAnalysisFields(new ArrayList<ColumnItem>(), DEFAULT_BEAMS_TO_EXPORT_COUNT,
                    new ArrayList<AtomicElement>(), new ArrayList<UnitItem>(), new ArrayList<FormulaItem>(),
                    new ArrayList<String>(), Constants.ChemElementsSortOrderType.ByAtomicNumber,
                    new ArrayList<ColumnItem>());
        }
        return template;
    }

    /**
     * Overwrites the template's column lists, units, formulas, sections and presentation settings
     * with defaults. It also blanks the logo, header, footer and report fields and turns
     * footer-between-pages on. Beam fields, elements, units and the 2-beam count are set for both
     * analysis modes, while main, other and section lists still follow the mode through their
     * factories. The template's name, report title and header fields are left untouched.
     */
    public static void resetToDefault(@Nonnull Template template, @Nonnull TemplateData templateData) {
        template.setMainFields(getDefaultMainFields(templateData));
        template.setOtherFields(getDefaultOtherFields(templateData));
        template.setTestInfoFields(getDefaultTestInfoFields());
        template.setBeamFields(getDefaultBeamFields(templateData));
        template.setBeamsToExportCount(DEFAULT_BEAMS_TO_EXPORT_COUNT);
        template.setChemElements(new ArrayList<>(getDefaultExportElements()));
        template.setUnits(getDefaultUnits());
        template.setFormulas(getDefaultFormulas());
        template.setActionLevelAppTypeNames(getDefaultActionLevelAppTypeNames());
        template.setChemElementsSortOrder(Constants.ChemElementsSortOrderType.ByAtomicNumber);
        template.setSpectraFormat(templateData.getDefaultSpectraFormat());
        template.setSections(getDefaultSections(templateData));

        template.setSortOrder(false);
        template.setIsExportUncertainty(false);
        template.setLogoFileName("");
        template.setLogoFilePath("");
        template.setHeaderName("");
        template.setHeaderStreetAddress("");
        template.setHeaderCity("");
        template.setHeaderState("");
        template.setHeaderZipCode("");
        template.setFooterBetweenPages(true);
        template.setFooterName("");
        template.setFooterStreetAddress("");
        template.setFooterCity("");
        template.setFooterState("");
        template.setFooterZipCode("");
        template.setFooterGeoLocation("");
        template.setTitle("");
        template.setReportNum("");
        template.setAnalyzer("");
        template.setNotes("");
    }

    /**
     * Builds five selected header items in the order date, serial, customer, project, inspector,
     * at indices 1-5. A new list is made on every call, so changes by one caller do not reach
     * another.
     */
    private static List<HeaderItem> getDefaultHeaderFields(@Nonnull TemplateData templateData) {
        List<HeaderItem> headerFields = new ArrayList<>();

        headerFields.add(new HeaderItem(templateData.getHeaderDateColumnName(),
                DEFAULT_COLUMN_INDEX_HEADER_DATE, true, Constants.ColumnContent.HeaderDate));
        headerFields.add(new HeaderItem(templateData.getHeaderSerialColumnName(),
                DEFAULT_COLUMN_INDEX_HEADER_SERIAL_NUMBER, true, Constants.ColumnContent.HeaderSerial));
        headerFields.add(new HeaderItem(templateData.getHeaderCustomerColumnName(),
                DEFAULT_COLUMN_INDEX_HEADER_CUSTOMER, true, Constants.ColumnContent.HeaderCustomer));
        headerFields.add(new HeaderItem(templateData.getHeaderProjectColumnName(),
                DEFAULT_COLUMN_INDEX_HEADER_PROJECT, true, Constants.ColumnContent.HeaderProject));
        headerFields.add(new HeaderItem(templateData.getHeaderInspectorColumnName(),
                DEFAULT_COLUMN_INDEX_HEADER_INSPECTOR, true, Constants.ColumnContent.HeaderInspector));

        return headerFields;
    }

    /**
     * Returns a new list on each call. Both modes start with selected test date, test id and
     * serial number columns (101-103). Non-mineralogical templates then get three selected
     * grade-match columns (105-107). Mineralogical templates get six match columns (702-707), of
     * which only VNIR match 1 and the three SWIR matches start selected.
     */
    private static List<ColumnItem> getDefaultMainFields(@Nonnull TemplateData templateData) {
        List<ColumnItem> mainFields = new ArrayList<>();

        mainFields.add(new ColumnItem(templateData.getTestDateColumnName(),
                DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_TEST_DATE,
                true, Constants.ColumnType.Main,
                Constants.ColumnContent.TestDate));
        mainFields.add(new ColumnItem(templateData.getTestIdColumnName(),
                DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_TEST_ID,
                true, Constants.ColumnType.Main,
                Constants.ColumnContent.TestId));
        mainFields.add(new ColumnItem(templateData.getSerialNumberColumnName(),
                DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_SERIAL_NUMBER,
                true, Constants.ColumnType.Main,
                Constants.ColumnContent.SerialNumber));

        if (!templateData.isMineralogicalAnalysis()) {
            mainFields.add(new ColumnItem(templateData.getGradeMatch1ColumnName(),
                    DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_1,
                    true, Constants.ColumnType.Main,
                    Constants.ColumnContent.GradeMatch1));
            mainFields.add(new ColumnItem(templateData.getGradeMatch2ColumnName(),
                    DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_2,
                    true, Constants.ColumnType.Main,
                    Constants.ColumnContent.GradeMatch2));
            mainFields.add(new ColumnItem(templateData.getGradeMatch3ColumnName(),
                    DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH_3,
                    true, Constants.ColumnType.Main,
                    Constants.ColumnContent.GradeMatch3));
        } else {
            mainFields.add(new ColumnItem(templateData.getVNIRMatch1ColumnName(),
                    DEFAULT_COLUMN_INDEX_VNIR_MATCH_1, true, Constants.ColumnType.Other,
                    Constants.ColumnContent.VNIRMatch1));
            mainFields.add(new ColumnItem(templateData.getVNIRMatch2ColumnName(),
                    DEFAULT_COLUMN_INDEX_VNIR_MATCH_2, false, Constants.ColumnType.Other,
                    Constants.ColumnContent.VNIRMatch2));
            mainFields.add(new ColumnItem(templateData.getVNIRMatch3ColumnName(),
                    DEFAULT_COLUMN_INDEX_VNIR_MATCH_3, false, Constants.ColumnType.Other,
                    Constants.ColumnContent.VNIRMatch3));
            mainFields.add(new ColumnItem(templateData.getSWIRMatch1ColumnName(),
                    DEFAULT_COLUMN_INDEX_SWIR_MATCH_1, true, Constants.ColumnType.Other,
                    Constants.ColumnContent.SWIRMatch1));
            mainFields.add(new ColumnItem(templateData.getSWIRMatch2ColumnName(),
                    DEFAULT_COLUMN_INDEX_SWIR_MATCH_2, true, Constants.ColumnType.Other,
                    Constants.ColumnContent.SWIRMatch2));
            mainFields.add(new ColumnItem(templateData.getSWIRMatch3ColumnName(),
                    DEFAULT_COLUMN_INDEX_SWIR_MATCH_3, true, Constants.ColumnType.Other,
                    Constants.ColumnContent.SWIRMatch3));
        }

        return mainFields;
    }

    /**
     * List order follows the add order, not the index order. Non-mineralogical gives 15 items:
     * UnitType, AnalyticalMode, CalibrationModel, the four pass/fail columns, DisplaySigma,
     * LodSigma, Latitude, Longitude, IsAveraged, ClassificationLevel, ActionLevel and PlateId;
     * only AnalyticalMode and IsAveraged start selected. Mineralogical gives 6 items:
     * AnalyticalMode, Scalars, Latitude, Longitude, IsAveraged and LibraryName; all but Latitude
     * and Longitude start selected.
     */
    private static List<ColumnItem> getDefaultOtherFields(@Nonnull TemplateData templateData) {
        List<ColumnItem> otherFields = new ArrayList<>();

        if (!templateData.isMineralogicalAnalysis()) {
            otherFields.add(new ColumnItem(templateData.getUnitTypeColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_UNIT_TYPE,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.UnitType));
        }

        otherFields.add(new ColumnItem(templateData.getModeColumnName(),
                DEFAULT_COLUMN_INDEX_OTHER_FIELD_ANALYTICAL_MODE,
                true, Constants.ColumnType.Other,
                Constants.ColumnContent.AnalyticalMode));

        if (!templateData.isMineralogicalAnalysis()) {
            otherFields.add(new ColumnItem(templateData.getCalibrationModelColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_CALIBRATION_MODEL,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.CalibrationModel));
            otherFields.add(new ColumnItem(templateData.getPassFailColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.PassFail));
            otherFields.add(new ColumnItem(templateData.getPassFailGradeColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_GRADE,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.PassFailGrade));
            otherFields.add(new ColumnItem(templateData.getPassFailScoreColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_SCORE,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.PassFailScore));
            otherFields.add(new ColumnItem(templateData.getPassFailThresholdColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL_THRESHOLD,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.PassFailThreshold));
            otherFields.add(new ColumnItem(templateData.getDisplaySigmaColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_DISPLAY_SIGMA,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.DisplaySigma));
            otherFields.add(new ColumnItem(templateData.getLodSigmaColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_LOD_SIGMA,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.LodSigma));
        } else {
            otherFields.add(new ColumnItem(templateData.getScalarsColumnName(),
                    DEFAULT_COLUMN_INDEX_SCALARS, true,
                    Constants.ColumnType.Other, Constants.ColumnContent.Scalars));
        }
        
        otherFields.add(new ColumnItem(templateData.getLatitudeColumnName(),
                DEFAULT_COLUMN_INDEX_OTHER_FIELD_LATITUDE,
                false, Constants.ColumnType.Other,
                Constants.ColumnContent.Latitude));
        otherFields.add(new ColumnItem(templateData.getLongitudeColumnName(),
                DEFAULT_COLUMN_INDEX_OTHER_FIELD_LONGITUDE,
                false, Constants.ColumnType.Other,
                Constants.ColumnContent.Longitude));
        otherFields.add(new ColumnItem(templateData.getIsAveragedColumnName(),
                DEFAULT_COLUMN_INDEX_OTHER_FIELD_IS_AVERAGED,
                true, Constants.ColumnType.Other,
                Constants.ColumnContent.IsAveraged));

        if (!templateData.isMineralogicalAnalysis()) {
            otherFields.add(new ColumnItem(templateData.getClassificationLevelColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_CLASSIFICATION_LEVEL,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.ClassificationLevel));
            otherFields.add(new ColumnItem(templateData.getActionLevelColumnName(),
                    DEFAULT_COLUMN_INDEX_OTHER_FIELD_ACTION_LEVEL,
                    false, Constants.ColumnType.Other,
                    Constants.ColumnContent.ActionLevel));
            otherFields.add(new ColumnItem(templateData.getPlateAlertColumnName(),
                    DEFAULT_COLUMN_INDEX_PLATE_ALERT, false,
                    Constants.ColumnType.Other, Constants.ColumnContent.PlateId));
        } else {
            otherFields.add(new ColumnItem(templateData.getLibraryNameColumnName(),
                    DEFAULT_COLUMN_INDEX_LIBRARY_NAME, true,
                    Constants.ColumnType.Other, Constants.ColumnContent.LibraryName));
        }

        return otherFields;
    }

    /**
     * Returns a new empty list. The default template, resetToDefault and migration step 11 all
     * start the test-info columns empty through this method.
     */
    private static List<ColumnItem> getDefaultTestInfoFields() {
        List<ColumnItem> testInfoFields = new ArrayList<>();

        return testInfoFields;
    }

    /**
     * Builds six beam columns: name, voltage, current, filter position, real time and live time.
     * All start unselected and use the ColumnItem constructor that takes no index, unlike the
     * indexed column items elsewhere in this file.
     */
    private static List<ColumnItem> getDefaultBeamFields(@Nonnull TemplateData templateData) {
        List<ColumnItem> beamFields = new ArrayList<>();

        beamFields.add(new ColumnItem(templateData.getBeamNameColumnName(),
                false, Constants.ColumnType.Beam,
                Constants.ColumnContent.BeamName));
        beamFields.add(new ColumnItem(templateData.getVoltageColumnName(),
                false, Constants.ColumnType.Beam,
                Constants.ColumnContent.Voltage));
        beamFields.add(new ColumnItem(templateData.getCurrentColumnName(),
                false, Constants.ColumnType.Beam,
                Constants.ColumnContent.Current));
        beamFields.add(new ColumnItem(templateData.getFilterPositionColumnName(),
                false, Constants.ColumnType.Beam,
                Constants.ColumnContent.FilterPosition));
        beamFields.add(new ColumnItem(templateData.getRealTimeColumnName(),
                false, Constants.ColumnType.Beam,
                Constants.ColumnContent.RealTime));
        beamFields.add(new ColumnItem(templateData.getLiveTimeColumnName(),
                false, Constants.ColumnType.Beam,
                Constants.ColumnContent.LiveTime));

        return beamFields;
    }

    /**
     * Returns three selected sections (beam info, chemistry, formulas at 501-503) for elemental
     * analysis, and an empty list for mineralogical analysis. A new list is made on each call.
     */
    private static List<ColumnItem> getDefaultSections(@Nonnull TemplateData templateData) {
        List<ColumnItem> sections = new ArrayList<>();

        if (!templateData.isMineralogicalAnalysis()) {
            sections.add(new ColumnItem(templateData.getBeamInfoSectionName(),
                    DEFAULT_SECTION_INDEX_BEAM_INFO,
                    true, Constants.ColumnType.Section,
                    Constants.ColumnContent.BeamInfo));
            sections.add(new ColumnItem(templateData.getChemistrySectionName(),
                    DEFAULT_SECTION_INDEX_CHEMISTRY,
                    true, Constants.ColumnType.Section,
                    Constants.ColumnContent.Chemistry));
            sections.add(new ColumnItem(templateData.getFormulasSectionName(),
                    DEFAULT_SECTION_INDEX_FORMULAS,
                    true, Constants.ColumnType.Section,
                    Constants.ColumnContent.Formulas));
        }

        return sections;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the constant array, so add or remove throws
     * UnsupportedOperationException and set writes into the shared array. Every caller in this
     * file wraps the result in a new ArrayList first.
     */
    private static List<AtomicElement> getDefaultExportElements() {
        return Arrays.asList(TemplateUtils.DEFAULT_CHEMICAL_ELEMENTS_SYMBOLS_FOR_EXPORT);
    }

    /**
     * Builds unit entries per application type, in ApplicationType.values() order, and caches them
     * in sDefaultUnits. Types that are not model-based get MassRatio in Percent. Among model-based
     * types, Coatings gets Length/Micrometer, LeadPaint SurfaceDensity/MgPerCmSq, CarCats
     * MassRatio/PPM and Water MassRatio/PPB; any other model-based type keeps MassRatio/Percent.
     */
    public static List<UnitItem> getDefaultUnits() {
        // A non-empty cache counts as already built, and later calls return it with any changes
        // made to it since. A caller that empties the returned list causes the next call to refill
        // that same list object.
        if (!sDefaultUnits.isEmpty()) {
            return sDefaultUnits;
        }

        for (ApplicationType appType : ApplicationType.values()) {
            Dimension dimension = Dimension.MassRatio;
            Unit unit = Unit.Percent;
            if (appType.isModelBasedType()) {
                switch (appType) {
                    // Empirical adds one entry per Dimension constant, each in that dimension's
                    // base unit, so it ends up with several entries. getUnitItemByAppTypeName
                    // returns only the first of them.
                    case Empirical: {
                        for (Dimension d : Dimension.values()) {
                            sDefaultUnits.add(new UnitItem(appType.name(),
                                    d.name(), d.mBaseUnit.name()));
                        }
                        break;
                    }
                    case Coatings:
                        dimension = Dimension.Length;
                        unit = Unit.Micrometer;
                        break;
                    case LeadPaint:
                        dimension = Dimension.SurfaceDensity;
                        unit = Unit.MgPerCmSq;
                        break;
                    case CarCats:
                        unit = Unit.PPM;
                        break;
                    case LithiumBrines:
                        // LithiumBrines gets two entries, MassRatio and VolumeDensity, each in its
                        // dimension's base unit.
                        for (Dimension d : new Dimension[]{Dimension.MassRatio, Dimension.VolumeDensity}) {
                            sDefaultUnits.add(new UnitItem(appType.name(),
                                    d.name(), d.mBaseUnit.name()));
                        }
                        break;
                    case Water:
                        unit = Unit.PPB;
                        break;
                }
            }

            // Empirical and LithiumBrines already added their own entries inside the switch, so
            // the single default entry is skipped for them. Every other type adds exactly one
            // entry here.
            if ((appType != ApplicationType.Empirical) && (appType != ApplicationType.LithiumBrines)) {
                sDefaultUnits.add(new UnitItem(appType.name(), dimension.name(), unit.name()));
            }
        }

        return sDefaultUnits;
    }

    private static List<FormulaItem> getDefaultFormulas() {
        return new ArrayList<>();
    }

    private static List<String> getDefaultActionLevelAppTypeNames() {
        return new ArrayList<>();
    }

    /**
     * Returns the position of the first template whose name equals the given name. It returns 0
     * when nothing matches or the list is empty, which looks the same as a match at position 0. A
     * template with a null name never matches, because equals is called on the search name.
     */
    public static int getIndexOfLastSelectedTemplate(@Nonnull List<Template> templates,
                                                     @Nonnull String lastSelectedTemplateName) {
        int index = 0;
        for (Template template : templates) {
            if (lastSelectedTemplateName.equals(template.getName())) {
                // indexOf searches again using Template.equals and returns the first equal
                // element's position. That is the matched template's position unless an earlier
                // template is equal to it.
                index = templates.indexOf(template);
                break;
            }
        }

        return index;
    }

    /**
     * Returns the first unit item whose app type name equals the given name. It returns null for a
     * null name, a null or empty list, or no match. For types with several default entries, such
     * as Empirical, the result is only the first one in list order.
     */
    public static UnitItem getUnitItemByAppTypeName(List<UnitItem> units, String appTypeName) {
        UnitItem unitItem = null;
        if (appTypeName != null && units != null && !units.isEmpty()) {
            for (UnitItem unit : units) {
                if (appTypeName.equals(unit.getAppTypeName())) {
                    unitItem = unit;
                    break;
                }
            }
        }

        return unitItem;
    }

    /**
     * Collects every item for the given application type, in list order, into a new list each
     * time. The list is empty when units is null or empty or nothing matches. appType is
     * dereferenced for each element, so it must not be null when the list has entries.
     */
    public static List<UnitItem> getUnitItemsByApplicationType(List<UnitItem> units, ApplicationType appType) {
        final List<UnitItem> items = new ArrayList<>();
        if (units != null && !units.isEmpty()) {
            for (UnitItem unit : units) {
                if (appType.name().equals(unit.getAppTypeName())) {
                    items.add(unit);
                }
            }
        }
        return items;
    }

    /**
     * Matches on dimension name alone, across all application types, so in a mixed list the first
     * item with that dimension wins. Narrowing the list first with getUnitItemsByApplicationType
     * limits the search to one type. Returns null on null or empty input, or when nothing matches.
     */
    public static UnitItem getUnitItemByDimensionName(List<UnitItem> units, String dimensionName) {
        UnitItem unitItem = null;
        if (units != null && !units.isEmpty() && dimensionName != null) {
            for (UnitItem unit : units) {
                if (dimensionName.equals(unit.getDimensionName())) {
                    unitItem = unit;
                    break;
                }
            }
        }

        return unitItem;
    }

    /**
     * Maps a stored Unit constant name to its display string. Input that StringUtils.isEmptyString
     * reports empty gives "", and any casing of "auto" gives "Auto". Other names must match an
     * enum constant exactly: "Micrometer" yields Unit.Micrometer's display string, while
     * "micrometer" makes valueOf throw, which is logged and turned into "".
     */
    public static String getUnitDisplayNameConsideringAuto(final String unit) {
        if (!StringUtils.isEmptyString(unit)) {
            if (unit.equalsIgnoreCase(UNIT_AUTO)) {
                return UNIT_AUTO;
            } else {
                try {
                    return Unit.valueOf(unit).mDisplayString;
                } catch (Exception e) {
                    LOGGER.error("Unit {} is not a constant in com.jalradex.Unit", unit);
                }
            }
        }

        return "";
    }

    /**
     * Converts in the other direction: looks the text up with Unit.getUnitByName and returns the
     * found constant's name. Auto in any casing gives "Auto". Empty input, or text the lookup does
     * not find, gives "" without logging.
     */
    public static String getUnitByDisplayNameConsideringAuto(final String displayName) {
        if (!StringUtils.isEmptyString(displayName)) {
            if (displayName.equalsIgnoreCase(UNIT_AUTO)) {
                return UNIT_AUTO;
            } else if (Unit.getUnitByName(displayName) != null) {
                return Unit.getUnitByName(displayName).name();
            }
        }
        return "";
    }

    /**
     * Maps a column content to its localized title from TemplateData, using the same pairings as
     * the default factories; for example, PlateId maps to the plate-alert title. Contents without
     * a case, such as GradeMatch, SampleId, NSigma, the header contents and the section contents,
     * give "". A null content makes the switch throw NullPointerException.
     */
    public static String getLocalizedColumnName(final Constants.ColumnContent content,
                                                @Nonnull final TemplateData data) {
        switch (content) {
            case TestDate:
                return data.getTestDateColumnName();
            case TestId:
                return data.getTestIdColumnName();
            case SerialNumber:
                return data.getSerialNumberColumnName();
            case GradeMatch1:
                return data.getGradeMatch1ColumnName();
            case GradeMatch2:
                return data.getGradeMatch2ColumnName();
            case GradeMatch3:
                return data.getGradeMatch3ColumnName();
            case PassFail:
                return data.getPassFailColumnName();
            case PassFailGrade:
                return data.getPassFailGradeColumnName();
            case PassFailScore:
                return data.getPassFailScoreColumnName();
            case PassFailThreshold:
                return data.getPassFailThresholdColumnName();
            case ClassificationLevel:
                return data.getClassificationLevelColumnName();
            case ActionLevel:
                return data.getActionLevelColumnName();
            case Latitude:
                return data.getLatitudeColumnName();
            case Longitude:
                return data.getLongitudeColumnName();
            case UnitType:
                return data.getUnitTypeColumnName();
            case AnalyticalMode:
                return data.getModeColumnName();
            case CalibrationModel:
                return data.getCalibrationModelColumnName();
            case DisplaySigma:
                return data.getDisplaySigmaColumnName();
            case LodSigma:
                return data.getLodSigmaColumnName();
            case IsAveraged:
                return data.getIsAveragedColumnName();
            case BeamName:
                return data.getBeamNameColumnName();
            case Voltage:
                return data.getVoltageColumnName();
            case Current:
                return data.getCurrentColumnName();
            case FilterPosition:
                return data.getFilterPositionColumnName();
            case RealTime:
                return data.getRealTimeColumnName();
            case LiveTime:
                return data.getLiveTimeColumnName();
            case LibraryName:
                return data.getLibraryNameColumnName();
            case Scalars:
                return data.getScalarsColumnName();
            case VNIRMatch1:
                return data.getVNIRMatch1ColumnName();
            case VNIRMatch2:
                return data.getVNIRMatch2ColumnName();
            case VNIRMatch3:
                return data.getVNIRMatch3ColumnName();
            case SWIRMatch1:
                return data.getSWIRMatch1ColumnName();
            case SWIRMatch2:
                return data.getSWIRMatch2ColumnName();
            case SWIRMatch3:
                return data.getSWIRMatch3ColumnName();
            case PlateId:
                return data.getPlateAlertColumnName();
            default:
                return "";
        }
    }
}
