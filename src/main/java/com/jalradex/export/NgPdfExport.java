/*
 * Renders a test result as a paginated US Letter PDF with the PDFjet library. There are two entry
 * points: createPDF for a single result and createMergedPDF for a merged XRF/LIBS pair. Each entry
 * point stores its inputs in instance fields and creates the fonts. It then splits the chemistry
 * results into formulas, plain elements and formula descriptions, and calls a page builder in a
 * loop. The builder draws what fits and removes each drawn item from the shared lists and maps, so
 * the loop stops once they are empty. Pages are collected first and numbered only after the total
 * is known, then added to the document, which is then closed. Fonts, options, the grade-range flag
 * and the last page offset live in fields, so one export must finish before another starts on the
 * same instance.
 */
package com.jalradex.export;

import com.pdfjet.Box;
import com.pdfjet.Cell;
import com.pdfjet.Chart;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Letter;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;
import com.pdfjet.TextLine;
import com.jalradex.ActionLevelResult;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BarcodeExportFormat;
import com.jalradex.CollectionUtil;
import com.jalradex.FlagUtil;
import com.jalradex.PassFailResult;
import com.jalradex.StringUtils;
import com.jalradex.displayutils.KaratUtils;
import com.jalradex.displayutils.LocationUtils;
import com.jalradex.ngdata.CalibrationResultItemType;
import com.jalradex.ngdata.FlagManager;
import com.jalradex.ngdata.PdfImageEntity;
import com.jalradex.ngdata.RangeSelector;
import com.jalradex.ngdata.ScalarResult;
import com.jalradex.ngdata.SpectraEntity;
import com.jalradex.ngdata.model.IBeamMetadata;
import com.jalradex.ngdata.model.IDisplaySettings;
import com.jalradex.ngdata.model.IExportAssetProvider;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IGradeMatch;
import com.jalradex.ngdata.model.IResultItem;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.utils.DateUtil;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each page has two columns. The left column is CHEM_ELEMENTS_BOX_WIDTH (328) wide at x 44, so it
 * spans 44 to 372; it holds grades, formulas, elements and calibration data. The right info column
 * is INFO_BOX_WIDTH (174) wide and ends at the right margin, so on a 612-wide page it spans 394 to
 * 568. Full-width boxes such as spectra and the signature are placed below whichever column ends
 * lower.
 */
public final class NgPdfExport {
    private static final Logger LOGGER = LoggerFactory.getLogger(NgPdfExport.class);

    // region Constants
    private static final float PAGE_SIDE_PADDING = 44.0f;
    /**
     * Size of the white box that addPageNumber fills over the bottom rule; the "n/N" text is
     * centred inside these 30 x 20 points.
     */
    private static final float PAGE_NUMBER_BOX_WIDTH = 30.0f;
    private static final float PAGE_NUMBER_BOX_HEIGHT = 20.0f;
    /**
     * Used only in addPageNumber, and there as a horizontal distance: the number box starts at
     * pageWidth - 52 - 44, which is 516 on a 612-wide page.
     */
    private static final float PAGE_Y_OFFSET = 52.0f;
    private static final float DIVIDER_SIZE = 1.0f;
    /**
     * Thickness of the divider under the RA column header and under the karat band, slightly
     * heavier than the 1-point row dividers.
     */
    private static final float DIVIDER_SIZE_ELEMENT_PRO_HEADER = 1.5f;

    /**
     * Bounds for the company logo; it is scaled uniformly by the smaller of the two ratios so it
     * fits inside 100 x 40 without distortion.
     */
    private static final float COMPANY_LOGO_MAX_WIDTH = 100.0f;
    private static final float COMPANY_LOGO_MAX_HEIGHT = 40.0f;
    private static final float HEADER_COMPANY_LOGO_Y = 29.0f;
    private static final float HEADER_TEXT_X_OFFSET = 26.0f;
    /**
     * On a merged first page this y is the top of the test-id icons and of the right info column;
     * icons are fitted into an 11-point square.
     */
    private static final float MERGED_TESTS_ICONS_Y = 83.0f;
    private static final float MERGED_TESTS_ICONS_MAX_SIZE = 11.0f;
    private static final float MERGED_TESTS_ICONS_X_OFFSET = 2.0f;
    private static final float HEADER_SERIES_ICON_Y = 32.0f;
    private static final float HEADER_SERIES_ICON_MAX_SIZE = 25.0f;
    private static final float HEADER_TEXT_DATE_X_OFFSET = 80.0f;
    private static final float HEADER_TEXT_Y = 48.0f;
    private static final float AVG_TEST_ID_OFFSET_Y = 1.0f;
    /**
     * Y of the horizontal header rule. On the first page the info column starts 32 points below
     * it, at 101, and the grade and pass/fail blocks are measured from it.
     */
    private static final float HEADER_LINE_Y = 69.0f;
    /**
     * Distance of the footer rule from the page bottom; on a 792-high page the rule is drawn at
     * 764.
     */
    private static final float BOTTOM_LINE_Y = 28.0f;

    private static final float HEADER_VERTICAL_DIVIDER_Y = 20.0f;
    private static final float VERTICAL_DIVIDER_HEIGHT = 24.0f;

    private static final float PASS_FAIL_BOX_Y_OFFSET = 12.0f;
    /**
     * Full pass/fail view (grade name, score and separator) versus short view (result only). In
     * the short view the left column is moved up by the 36-point difference.
     */
    private static final float PASS_FAIL_BOX_HEIGHT_FULL = 92.0f;
    private static final float PASS_FAIL_BOX_HEIGHT_SHORT = 56.00f;
    private static final float PASS_FAIL_SEPARATOR_Y_OFFSET = 55.00f;
    /**
     * The separator is a filled box only 0.02 high, so it renders as a hairline across the full
     * pass/fail box.
     */
    private static final float PASS_FAIL_SEPARATOR_HEIGHT = 0.02f;
    private static final float PASS_FAIL_GRADE_TITLE_Y_OFFSET = 18.00f;
    private static final float PASS_FAIL_GRADE_NAME_Y_OFFSET = 45.00f;
    private static final float PASS_FAIL_GRADE_SCORE_X_OFFSET = 10.00f;
    /**
     * Despite its name this is used as a horizontal gap between the pass/fail title and the
     * threshold text.
     */
    private static final float PASS_FAIL_THRESHOLD_Y_OFFSET = 4.00f;
    private static final float PASS_FAIL_RESULT_Y_OFFSET_FULL = 82.00f;
    private static final float PASS_FAIL_RESULT_Y_OFFSET_SHORT = 45.00f;

    private static final float APPLICATION_MODE_Y_OFFSET = 24.0f;

    /**
     * Subtracted from the left column start when neither a grade, a base nor a model name is
     * drawn, pulling the boxes up from 186 to 106.
     */
    private static final float GRADES_Y_OFFSET = 80;
    private static final float FIRST_GRADE_Y_OFFSET = 50;
    private static final float MERGED_FIRST_GRADE_Y_OFFSET = 60;
    /**
     * First merged grade baseline: 69 + 60 = 129 when the test-id row is shown, 69 + 48 = 117 when
     * it is not.
     */
    private static final float MERGED_FIRST_GRADE_Y_OFFSET_NO_TEST_INFO = 48;
    private static final float FIRST_GRADE_MATCH_SCORE_OFFSET_X = 4;
    private static final float FIRST_GRADE_MATCH_SCORE_OFFSET_Y = 10;
    private static final float SECOND_THIRD_GRADE_MATCH_SCORE_OFFSET_Y = 6;
    private static final float SECOND_GRADE_Y_OFFSET = 24;


    /**
     * Geometry of the section title bar: bars 4 points high, a 6-point lead bar, 3.5 points of
     * space on each side of the title text, and an 8-point allowance below the title.
     */
    private static final float LIST_TITLE_LINE_HEIGHT = 4.0f;
    private static final float LIST_TITLE_LINE_TEXT_OFFSET = 6.0f;
    private static final float LIST_TITLE_LINE_TEXT_SIDE_OFFSET = 3.5f;
    private static final float LIST_TITLE_LINE_BOTTOM_OFFSET = 8.0f;

    /**
     * Standard row height for elements, formulas, scalars, matches and text test-info rows. The
     * paging checks compare multiples of it with the height left.
     */
    private static final float LIST_ITEM_HEIGHT = 32.0f;

    private static final float FORMULAS_DESCRIPTION_LIST_ITEM_HEIGHT = 23.0f;

    /**
     * Gap between stacked boxes, also used as the top inset of the first row under a title bar.
     */
    private static final float VERTICAL_BOXES_OFFSET = 8.0f;

    private static final float PF_MARKER_HEIGHT = 16.6f;
    private static final float PF_MARKER_TEXT_SIDE_OFFSET = 5.5f;
    private static final float PF_MARKER_TEXT_TOP_OFFSET = 12.0f;

    private static final float CHEM_ELEMENTS_BOX_WIDTH = 328.0f;
    /**
     * Left column start on a first page for app types without calibration checks; it leaves room
     * below the header for the grade names or pass/fail box.
     */
    private static final float CHEM_ELEMENTS_BOX_OFFSET_Y = 186.0f;

    private static final float CHEM_ELEMENTS_ELEMENT_PRO_HEADER_HEIGHT = 12.0f;

    private static final float CHEM_ELEMENT_ITEM_COLOR_MARKER_HEIGHT = 20.0f;
    /**
     * The grade-range and pass/fail markers are right-aligned in the row, so they start at 328 -
     * 89 = 239.
     */
    private static final float CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH = 89.0f;
    private static final float CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET = 11.0f;
    private static final float CHEM_ELEMENT_ITEM_SYMBOL_TOP_OFFSET = 15.0f;
    private static final float CHEM_ELEMENT_ITEM_NAME_TOP_OFFSET = 24.0f;
    private static final float CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET = 19.5f;
    private static final float CHEM_ELEMENT_ITEM_PERCENT_FIRST_LINE_TOP_OFFSET = 13.0f;
    private static final float CHEM_ELEMENT_ITEM_PERCENT_SECOND_LINE_TOP_OFFSET = 25.0f;
    private static final float CHEM_ELEMENT_ITEM_UNCERTAINTY_TOP_OFFSET = 19.0f;
    /**
     * Value column at x 84 and uncertainty column at x 170 inside each 328-wide row.
     */
    private static final float CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET = 84.0f;
    private static final float CHEM_ELEMENT_ITEM_UNCERTAINTY_X_OFFSET = 170.0f;

    private static final float FORMULA_ITEM_SYMBOL_TOP_OFFSET = 14.0f;
    private static final float FORMULA_ITEM_DESCRIPTION_X_OFFSET = 60.0f;

    private static final float INFO_BOX_WIDTH = 174.0f;
    /**
     * Gap between the header rule and the top of the first-page info column (69 + 32 = 101).
     */
    private static final float INFO_BOX_Y_OFFSET = 32.0f;

    private static final float INSTRUMENT_INFO_ITEM_HEIGHT = 18.0f;
    private static final float INSTRUMENT_INFO_ITEM_NAME_TOP_OFFSET = 11.5f;
    private static final float INSTRUMENT_INFO_ITEM_TEXT_X_OFFSET = 70.0f;
    private static final float INSTRUMENT_INFO_ITEM_LOCATION_TOP_OFFSET = 10.0f;
    private static final float INSTRUMENT_INFO_VERTICAL_DIVIDER_HEIGHT = 18.0f;

    private static final float BEAM_SETTINGS_ITEM_HEIGHT = 18.0f;
    private static final float BEAM_SETTINGS_ITEM_TOP_OFFSET = 11.5f;
    private static final float BEAM_SETTINGS_ITEM_TEXT_X_OFFSET = 70.0f;

    private static final float TEST_INFO_VERTICAL_DIVIDER_HEIGHT = 23.0f;
    private static final float TEST_INFO_ITEM_NAME_TOP_OFFSET = 14.0f;
    private static final float TEST_INFO_ITEM_VALUE_TOP_OFFSET = 26.0f;

    private static final float TEST_INFO_BARCODE_X_OFFSET = 10.0f;
    private static final float INFO_ITEM_TEXT_X_OFFSET = 10.0f;
    /**
     * A result photo is drawn only when more than this height is left in the info column, and this
     * much is then reserved whatever the scaled photo height is.
     */
    private static final float IMAGE_MAX_HEIGHT = 190.0f;
    private static final float INFO_Y_TOP_OFFSET = 20.0f;

    /**
     * The spectra box is 330 high; the chart inside starts 15 below its top and is 300 high, and
     * the legend table goes below the box.
     */
    private static final float SPECTRA_BOX_HEIGHT = 330.0f;
    private static final float SPECTRA_LEGEND_PADDING = 15.0f;
    private static final float SPECTRA_LEGEND_RADIUS = 4.0f;
    private static final float SPECTRA_GRAPH_Y_OFFSET = 15.0f;
    private static final float SPECTRA_GRAPH_HEIGHT = 300.0f;

    private static final float CAL_CHECK_DATE_Y_OFFSET = 35.0f;

    private static final float SIGNATURE_BOX_HEIGHT = 35.0f;
    /**
     * The signature and date underlines sit 3 points below the label baseline, at 38 inside the
     * box.
     */
    private static final float SIGNATURE_DIVIDER_HEIGHT = SIGNATURE_BOX_HEIGHT + 3;

    /**
     * Thresholds for reduceFontIfNeeded: up to 9 characters keep the normal font, 10 to 16 use the
     * 10-point font, and longer values use the 9-point font.
     */
    private static final int MEDIUM_NUMBER_OF_CHARS = 9;
    private static final int MAX_NUMBER_OF_CHARS = 16;

    /**
     * The star box is 62 wide and is placed at x 266 in a 328-wide row, which puts it flush with
     * the right edge.
     */
    private static final float STAR_BOX_HEIGHT = 24.0f;
    private static final float STAR_BOX_WIDTH = 62.0f;
    private static final float STAR_RADIUS = 6.0f;

    /**
     * Barcode image heights and the row heights reserved for them; each row is 37 points taller
     * than its image, leaving room for the field label.
     */
    private static final int BARCODE_IMAGE_HEIGHT = 49;
    private static final int BARCODE_IMAGE_LIST_ITEM_HEIGHT = 86;
    private static final int BARCODE_IMAGE_HEIGHT_2D = 151;
    private static final int BARCODE_IMAGE_LIST_ITEM_HEIGHT_2D = 188;
    /**
     * Divided by 5.5 this gives 20, the extra header height added for the karat band on
     * precious-metals pages.
     */
    private static final int PM_PLUS_CHEM_ELEM_Y_OFFSET = 110;

    private static final float USER_INFO_ITEM_HEIGHT = 14.0f;
    private static final float USER_INFO_ITEM_TOP_OFFSET = 11.5f;
    private static final float USER_INFO_ITEM_TEXT_X_OFFSET = 70.0f;
    private static final float USER_INFO_VERTICAL_DIVIDER_HEIGHT = 10.0f;

    private static final float MERGED_SUMMARY_LIST_ITEM_HEIGHT = 20.0f;
    private static final float MERGED_SUMMARY_XRF_X_OFFSET = 130.0f;
    private static final float MERGED_SUMMARY_LIBS_X_OFFSET = 330.0f;
    private static final float MERGED_SUMMARY_KEY_X_OFFSET = 2.0f;
    private static final float MERGED_SUMMARY_ITEM_TOP_OFFSET = 14.0f;

    /**
     * Gold concentrations above this value get a karat band; plated items can get one below it.
     */
    private static final float GOLD_KARAT_THRESHOLD = 5.0f;

    /**
     * Starts with ", " because getFormattedDate appends it directly after the time text.
     */
    private static final String DATE_FORMAT = ", MM/dd/yyyy";
    /**
     * The first-grade logic compares names with this text by equals() to decide whether a real
     * match was found and whether grade ranges are shown.
     */
    private static final String NO_GRADE_MATCH = "No Grade Match";
    private static final String NO_MATCHES = "No Matches";
    private static final String SCALARS = "SCALARS";
    private static final String AVG_LABEL = "AVG";

    private static final String TITLE_MATERIAL_REPORT = "Material Report";
    private static final String TITLE_CALIBRATION_REPORT = "Calibration Report";
    private static final String TITLE_PASS_FAIL_GRADE = "PASS/FAIL GRADE";
    private static final String TITLE_PASS_FAIL_RESULT = "PASS/FAIL RESULT";
    private static final String TITLE_PASS_FAIL_THRESHOLD = "THRESHOLD";
    private static final String TITLE_FORMULAS = "FORMULAS";
    private static final String TITLE_MERGE_INFO = "MERGE INFO";
    private static final String TITLE_CHEM_ELEMENTS = "CHEMICAL ELEMENTS";
    private static final String TITLE_INSTRUMENT_INFO = "INSTRUMENT INFO";
    private static final String TITLE_DISPLAY_PREFS = "DISPLAY PREFS";
    private static final String TITLE_USER_INFO = "USER INFO";
    private static final String TITLE_BEAM_SETTINGS = "BEAM SETTINGS";
    private static final String TITLE_TEST_INFO = "TEST INFO";
    private static final String TITLE_SPECTRA = "SPECTRA";
    private static final String TITLE_RA = "RA";
    private static final String TITLE_LINES = "LINES";

    private static final String TITLE_CAL_CHECK = "CALIBRATION VALIDATION";

    private static final String INFO_KEY_SERIAL_ID = "SERIAL #";
    private static final String INFO_KEY_DISPLAY_SIGMA = "DISPLAY SIGMA";
    private static final String INFO_KEY_LOD_SIGMA = "LOD SIGMA";
    private static final String INFO_KEY_GPS_LOCATION = "GPS LOCATION";

    private static final String BEAM_KEY_NAME = "NAME";
    private static final String BEAM_KEY_VOLTAGE = "VOLTAGE (kV)";
    private static final String BEAM_KEY_CURRENT = "CURRENT (\u00B5A)";
    private static final String BEAM_KEY_FILTER_POSITION = "FILTER POSITION";
    private static final String BEAM_KEY_REAL_TIME = "REAL TIME (s)";
    private static final String BEAM_KEY_LIVE_TIME = "LIVE TIME (s)";

    private static final String LEAD_PAINT_ALPHA_DISPLAY_NAME = "Alpha";
    private static final String LEAD_PAINT_BETA_DISPLAY_NAME = "Beta";
    private static final String LEAD_PAINT_GAMMA_DISPLAY_NAME = "Gamma";

    private static final String USER_NAME_KEY = "USER ID";
    /**
     * Appended by truncateTextLine after it shortens a value that is too wide.
     */
    private static final String THREE_DOTS = "...";

    private static final String CAL_CHECK = "CAL CHECK";
    private static final String ENERGY_CAL_CHECK = "ENERGY CAL CHECK";
    private static final String CALIBRATION_DETAILS = "CALIBRATION DETAILS";

    private static final String SIGNATURE = "Signature:";
    private static final String DATE = "Date:";

    private static final String MERGED_SUMMARY_TEST_ID = "TEST #";
    private static final String MERGED_SUMMARY_DATE = "DATE";
    private static final String MERGED_SUMMARY_SERIAL_ID = "SERIAL #";
    private static final String MERGED_SUMMARY_GRADE_MATCH = "GRADE MATCH";
    private static final String MERGED_SUMMARY_APP_MODE = "APP MODE/MODEL";
    private static final String MERGED_SUMMARY_CALIBRATION_MODEL = "CALIBRATION MODEL/MATRIX ID";
    private static final String MERGED_SUMMARY_LOCATION = "GPS LOCATION";

    /**
     * Joins grade and score in the merged summary ("name / 87"); addSummaryGrade splits on it to
     * draw the two parts in different fonts.
     */
    private static final String SLASH_WITH_SPACES = " / ";

    /**
     * Colour of the 1-point row dividers in every list box.
     */
    private static final String DIVIDER_COLOR = "#f0f0f0";
    private static final String GRADE_MATCH_MARKER_COLOR_PASS = "#aef2ae";
    private static final String GRADE_MATCH_MARKER_COLOR_FAIL = "#f9b5a1";
    private static final String GRADE_MATCH_MARKER_COLOR_INCONCLUSIVE = "#faee71";
    private static final String FORMULA_MARKER_COLOR_PASS = "#8bed8b";
    private static final String FORMULA_MARKER_COLOR_FAIL = "#f9b5a1";
    private static final String FORMULA_MARKER_COLOR_INCONCLUSIVE = "#f6e313";
    private static final String COLOR_ELEMENT_PRO_VALID = "#008000";
    private static final String COLOR_ELEMENT_PRO_INVALID = "#e33400";
    private static final String GRADE_MATCH_TEXT_COLOR_PASS = "#3a523a";
    private static final String GRADE_MATCH_TEXT_COLOR_FAIL = "#543c35";
    private static final String GRADE_MATCH_TEXT_COLOR_INCONCLUSIVE = "#565025";
    private static final String NOMINAL_ELEMENT_COLOR = "#1093c8";
    private static final String PASS_FAIL_BOX_COLOR_PASS = "#dbf8db";
    private static final String PASS_FAIL_BOX_COLOR_FAIL = "#fed4ce";
    private static final String PASS_FAIL_LABEL_COLOR_PASS = "#219631";
    private static final String PASS_FAIL_LABEL_COLOR_FAIL = "#c23723";
    /**
     * Spectra colours are picked by index: the first five spectra get their own colour, and every
     * spectrum from the sixth on shares the last one.
     */
    private static final String SPECTRA_GRAPH_COLOR_1 = "#FF4500";
    private static final String SPECTRA_GRAPH_COLOR_2 = "#0000CD";
    private static final String SPECTRA_GRAPH_COLOR_3 = "#91C626";
    private static final String SPECTRA_GRAPH_COLOR_4 = "#C500FF";
    private static final String SPECTRA_GRAPH_COLOR_5 = "#CD0067";
    private static final String SPECTRA_GRAPH_COLOR_6 = "#00CDA8";

    private static final String MERGED_LIBS_TEST_ID_BG_COLOR = "#F4F2F9";
    private static final String MERGED_LIBS_TEST_ID_TEXT_COLOR = "#0B2B9E";

    /**
     * Fill of the match star box by star count: 3 and 2 have their own colours, and any other
     * count uses the one-star colour.
     */
    private static final String COLOR_THREE_STARS_BOX = "#B5F4B5";
    private static final String COLOR_TWO_STARS_BOX = "#FFD15D";
    private static final String COLOR_ONE_STAR_BOX = "#FFA99B";
    private static final String COLOR_BLACK = "#000000";


    // endregion

    // region Fields
    private IExportAssetProvider mAssetData;
    /**
     * mExportData is set only by createPDF and mMergeExportData only by createMergedPDF. The
     * helpers reached from the merged page builder read neither mExportData nor the single-export
     * beam settings.
     */
    private IDisplaySettings mDisplaySettings;
    private NgPdfExportOptions mExportData;
    private NgPdfMergeExportOptions mMergeExportData;
    /**
     * Reset to false by each entry point. It is set from the first displayed grade: true only when
     * that grade is a real match. addChemResult reads it to decide whether to draw grade-range
     * markers. Since the grade header is drawn on the first page before any element rows, later
     * pages reuse the first page's value.
     */
    private boolean mIsShowGradeRange;
    private String mSpectraXAxisTitle;
    private String mSpectraYAxisTitle;
    /**
     * Element names that get the red icon in merged exports. It is consulted only when
     * addChemResult receives a non-null icon, which only the merged builder passes.
     */
    private List<String> mLibsChemElementsToMark;
    /**
     * Bottom of the content on the most recent page plus an 8-point gap. It is written at the end
     * of addPageWithContent, and createPDF uses it to place the signature box on the last page.
     */
    private float mLastPageOffsetY;

    /**
     * Fonts are created against the current PDF by initFonts, so they must be rebuilt for every
     * new document before any text is measured or drawn.
     */
    private Font mFontInlineTitle;
    private Font mFontTestInfoKey;
    private Font mFontSymbol;
    private Font mFontSymbolFormula;
    private Font mFontDescription;
    private Font mFontPercent;
    private Font mFontPrecision;
    private Font mFontSmall;
    private Font mFontSmallOblique;
    private Font mFontMedium;
    private Font mFontAppName;
    private Font mFontPassFailMarker;
    private Font mFontGradeMatchScore;
    private Font mFontHeaderData;
    private Font mFontMaterialReport;
    private Font mFontGradeMatchName;
    private Font mFont18GradeMatchScore;
    private Font mFont16GradeMatchScore;
    private Font mFontPassFailGrade;
    private Font mFontPassFailResult;
    private Font mFontGradeMatchLarge;

    /**
     * Fonts chosen per export from the longest value and grade-range strings, so long numbers
     * shrink to fit their columns.
     */
    private Font mPercentageFont;
    private Font mPrecisionFont;
    private Font mGradeRangeFont;
    /**
     * The cal-check result is still to be drawn while this is non-null. It is set to null once
     * drawn, which lets the page loop in createPDF end.
     */
    private IFormattedTestResult mCalCheckResult;

    /**
     * Formats beam numbers with at most two decimals and no trailing zeros, e.g. 40.0 becomes "40"
     * and 1.5 stays "1.5".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");

    /**
     * Row kind in the test-info column; it sets the row height (32, 86 or 188) and whether an
     * image or text is drawn.
     */
    private enum TestInfoType {
        TEXT,
        BARCODE_IMAGE,
        BARCODE_2D_IMAGE
    }

    // endregion

    // region Interfaces

    public interface NgPdfMergeExportOptions {
        /**
         * Options for the merged report. numberOfGradesToDisplay is clamped to 0..3 by the page
         * builder, and each isShowSummary flag adds one row to both summary maps.
         */
        boolean isShowMergedTestId();

        boolean isShowMergedReportDate();

        int numberOfGradesToDisplay();

        boolean isShowMergedGradeMatchingScore();

        boolean isShowMergedFormulas();

        boolean isShowMergedFormulaCalculations();

        boolean isShowMergedTestInfo();

        boolean isShowMergedDisplaySigma();

        boolean isShowMergedLodSigma();

        boolean isShowSummaryTestId();

        boolean isShowSummaryDate();

        boolean isShowSummaryGradeMatch();

        boolean isShowSummaryGradeMatchingScore();

        boolean isShowSummaryMode();

        boolean isShowSummaryCalibrationModeMatrixId();

        boolean isShowSummarySerialNumber();

        boolean isShowSummaryGpsLocation();

        boolean is24HourFormat();
    }

    /**
     * Options for the single report. populateTestInfo changes two of the returned collections in
     * place: it appends names to the getTestInfoFields list and drains the
     * getTestInfoBarcodesFromTemplate map.
     */
    public interface NgPdfExportOptions {
        boolean isShowTestId();

        boolean isShowDate();

        boolean isShowSerialId();

        boolean isShowMode();

        boolean isShowModel();

        boolean isShowSpectra();

        boolean isShowUnits();

        boolean isShowFormulas();

        boolean isShowFormulaCalculations();

        /**
         * Clamped to 0..3 before use, so 5 behaves as 3 and -1 as 0.
         */
        int numberOfGradesToDisplay();

        boolean isShowGradeMatchScore();

        List<String> getTestInfoFields();

        /**
         * Maps a test-info field name to its barcode format: DoNotInclude adds nothing, Image
         * draws a barcode picture, and any other format shows the field as text.
         */
        Map<String, BarcodeExportFormat> getTestInfoBarcodesFromTemplate();

        /**
         * A null list turns off template filtering of the selected fields.
         */
        List<String> getTestInfoFromTemplate();

        boolean isIncludeAllTestInfoFieldsEnabled();

        boolean isShowImage();

        boolean isShowPassFail();

        boolean isShowPassFailGrade();

        boolean isShowPassFailScore();

        boolean isShowPassFailThreshold();

        boolean isShowDisplaySigma();

        boolean isShowLodSigma();

        boolean isShowGpsLocation();

        boolean isShowUserInfo();

        boolean isShowBeamName();

        boolean isShowBeamVoltage();

        boolean isShowBeamCurrent();

        boolean isShowBeamFilterPosition();

        boolean isShowBeamRealTime();

        boolean isShowBeamLiveTime();

        boolean is24HourFormat();

        boolean isShowScalars();

        boolean isShowLibraryName();

        boolean isShowSignature();
    }

    // endregion

    // region Public methods

    public void createPDF(
            IExportAssetProvider assetData,
            IDisplaySettings displaySettings,
            IFormattedTestResult result,
            List<IFormattedChemResult> chemResults,
            NgPdfExportOptions exportData,
            OutputStream out,
            List<SpectraEntity> spectraList,
            String spectraXAxisTitle,
            String spectraYAxisTitle,
            IFormattedTestResult calCheckResult,
            List<IFormattedChemResult> calCheckChemResults) throws Exception {
        // Stores the inputs in fields for the helpers and then builds the pages. chemResults and
        // spectraList may be null. result and calCheckChemResults must not be null, because their
        // members are read on every round of the page loop.
        mAssetData = assetData;
        mDisplaySettings = displaySettings;
        mExportData = exportData;
        mSpectraXAxisTitle = spectraXAxisTitle;
        mSpectraYAxisTitle = spectraYAxisTitle;
        mCalCheckResult = calCheckResult;
        // Reset here so a grade match from an earlier export on this instance cannot turn on
        // grade-range markers.
        mIsShowGradeRange = false;

        // The PDF object writes to out; the document is completed only when close() runs at the
        // end.
        PDF pdf = new PDF(out);

        // Must run before initChemElementsFonts and before any TextLine is built, because those
        // read the font fields created here.
        initFonts(pdf);

        boolean showFormulas = exportData.isShowFormulas();
        List<IFormattedChemResult> formulas = new ArrayList<>();
        List<IFormattedChemResult> chemElements = new ArrayList<>();
        Map<String, String> formulasDescriptions = new HashMap<>();

        // Length of the longest value and grade-range strings seen, later used to pick smaller
        // fonts when values are long.
        int percentValueMaxLength = 0;
        int gradeRangeValueMaxLength = 0;

        if (chemResults != null) {
            for (IFormattedChemResult chemResult : chemResults) {
                percentValueMaxLength = Math.max(percentValueMaxLength, chemResult.getValueString().length());
                gradeRangeValueMaxLength = Math.max(gradeRangeValueMaxLength, chemResult.getGradeRangeString().length());
                // Complex formulas never enter the element list. They go to the formula list when
                // formulas are shown, and their descriptions go to the description map when
                // calculations are shown.
                if (chemResult.isFormula() && chemResult.isComplex()) {
                    if (showFormulas) {
                        formulas.add(chemResult);
                    }
                    if (exportData.isShowFormulaCalculations()) {
                        // The description map is a HashMap keyed by formula name, so a repeated
                        // name keeps the last description, and the descriptions come out in no
                        // guaranteed order.
                        formulasDescriptions.put(chemResult.getName(), chemResult.getDescription());
                    }
                } else {
                    // Other results always go to the element list. When formulas are shown, those
                    // with an active action-level result (not null, Inactive or ConfigInvalid) are
                    // also added to the formula list, so they appear in both boxes.
                    chemElements.add(chemResult);
                    if (showFormulas) {
                        final ActionLevelResult actionLevelResult = chemResult.getActionLevelResult();
                        if (actionLevelResult != null && actionLevelResult != ActionLevelResult.Inactive && actionLevelResult != ActionLevelResult.ConfigInvalid) {
                            formulas.add(chemResult);
                        }
                    }

                }
            }
        }

        // Must follow the loop above, since the font choice depends on the maximum lengths it
        // gathered.
        initChemElementsFonts(percentValueMaxLength, gradeRangeValueMaxLength);

        // The beam list may be null. The page builder consumes beams from this same list, or
        // clears it when no beam field is enabled.
        final List<IBeamMetadata> beams = result.getBeamMetadata();
        // Linked maps keep insertion order, which is the order the test-info rows and barcode
        // images are drawn in.
        Map<String, String> testInfoFields = new LinkedHashMap<>(0);
        HashMap<String, PdfImageEntity> barcodeImages = new LinkedHashMap<>(0);
        HashMap<String, PdfImageEntity> barcodeImages2D = new LinkedHashMap<>(0);
        populateTestInfo(result, barcodeImages, barcodeImages2D, testInfoFields);
        final List<PdfImageEntity> resultPhotosList = mAssetData.getResultPhotos(result.getResultPhotoPaths());
        // When photos are turned off an empty list is used, so the page loop never waits on
        // photos.
        final List<PdfImageEntity> resultPhotos = mExportData.isShowImage() && resultPhotosList != null ? resultPhotosList : new ArrayList<>(0);

        // generate the first Page
        List<Page> pages = new ArrayList<>(1);
        // Only the first page gets the header, grade or pass/fail block and user and instrument
        // info.
        pages.add(addPageWithContent(pdf, result, formulas, chemElements, formulasDescriptions, beams, testInfoFields, resultPhotos, spectraList, calCheckChemResults, barcodeImages, barcodeImages2D, true));

        // if there is more data add more pages
        while (formulas.size() > 0 || chemElements.size() > 0 || formulasDescriptions.size() > 0 || (beams != null && beams.size() > 0) ||
                testInfoFields.size() > 0 || resultPhotos.size() > 0 || (mExportData.isShowSpectra() && spectraList != null && spectraList.size() > 0) || mCalCheckResult != null || calCheckChemResults.size() > 0) {
            // Each later page starts both columns at the top margin with no header. The builder
            // removes what it draws, and the loop condition tests the same collections and the
            // cal-check field.
            pages.add(addPageWithContent(pdf, result, formulas, chemElements, formulasDescriptions, beams, testInfoFields, resultPhotos, spectraList, calCheckChemResults, barcodeImages, barcodeImages2D, false));
        }

        // The signature goes on the last page at the offset recorded by the last builder call.
        if (mExportData.isShowSignature() && !pages.isEmpty()) {
            addSignatureBox(pages.get(pages.size() - 1), mLastPageOffsetY);
        }

        // Page numbers need the final count, so they are added only after all pages exist, e.g.
        // the second of three pages shows "2/3".
        for (int i = 0; i < pages.size(); i++) {
            final Page page = pages.get(i);
            addPageNumber(page, i + 1, pages.size());
            pdf.addPage(page);
        }

        pdf.close();
    }

    private void populateTestInfo(IFormattedTestResult result, HashMap<String, PdfImageEntity> barcodeImages, HashMap<String, PdfImageEntity> barcodeImages2D, Map<String, String> testInfoFields) {
        // Fills testInfoFields (name to value) and the two barcode image maps for the single
        // export. When the result has no test info the method returns at once and all three maps
        // stay empty.
        Map<String, String> testInfo = result.getTestInfo();
        if (testInfo == null || testInfo.isEmpty()) {
            return;
        }

        // Collect the field shown for the current result (if any)
        List<String> selectedTestInfoFields = mExportData.getTestInfoFields();
        // Collect the fields shown in the current template (by barcode)
        Map<String, BarcodeExportFormat> barcodesFromTemplate = mExportData.getTestInfoBarcodesFromTemplate();

        // Walks every barcode entry of the template and removes each one after handling it, so the
        // options' map is empty when this loop ends.
        Iterator<Map.Entry<String, BarcodeExportFormat>> iterator = barcodesFromTemplate.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BarcodeExportFormat> barcode = iterator.next();
            ITestInfoField barcodeField = getTestInfoFieldByName(result, barcode.getKey());
            // Nothing is added for a barcode whose field is missing from the result or whose
            // format is DoNotInclude.
            if (barcodeField != null && barcode.getValue() != BarcodeExportFormat.DoNotInclude) {
                String name = barcodeField.getName();
                // The name is appended to the options' selected list so that it counts as a
                // selected field below.
                selectedTestInfoFields.add(name);
                // Only the Image format builds a picture; a field with another format stays a
                // plain text row.
                if (barcode.getValue() == BarcodeExportFormat.Image) {
                    tryToCreateBarcodeImage(barcodeField, barcodeImages, barcodeImages2D);
                }
            }
            // Remove the processed barcode from the template map
            iterator.remove();
        }

        // Collect the list of fields from the template (if any)
        List<String> namesFromTemplate = mExportData.getTestInfoFromTemplate();
        if (namesFromTemplate != null) {
            // Keep only the fields from the test and the ones from the template
            selectedTestInfoFields = CollectionUtil.getIntersection(namesFromTemplate, selectedTestInfoFields);
        }

        // Include-all ignores both the selection and the template and takes every field of the
        // result in its own order.
        if (mExportData.isIncludeAllTestInfoFieldsEnabled()) {
            // All test info fields selected
            result.getTestInfoFields().forEach(field -> {
                String fieldName = field.getName();
                String value = field.getTestInfoFieldValue();
                testInfoFields.put(fieldName, value);
            });
        } else if (selectedTestInfoFields != null && !selectedTestInfoFields.isEmpty()) {
            // Show only the fields selected from the template
            // Restore the order of items similar to one from the template
            List<String> finalSelectedTestInfoFields = selectedTestInfoFields;
            // Fields are sorted by their position in the selected list and then filtered. With
            // selected [B, A] and fields [A, B, C], the indexes are 1, 0 and -1, so the sort gives
            // C, B, A and the filter keeps B, A.
            result.getTestInfoFields().stream()
                    .sorted(Comparator.comparing(item -> finalSelectedTestInfoFields.indexOf(item.getName())))
                    .filter(item -> finalSelectedTestInfoFields.contains(item.getName())).forEach(field -> {
                String fieldName = field.getName();
                String value = field.getTestInfoFieldValue();
                testInfoFields.put(fieldName, value);
            });
        }

    }

    /**
     * Picks the value, uncertainty and grade-range fonts for this export. For example, a longest
     * value of 12 characters gives the 10-point font for both value and uncertainty, while 8
     * characters keeps 12-point values and 10.5-point uncertainties.
     */
    private void initChemElementsFonts(int percentValueMaxLength, int gradeRangeValueMaxLength) {

        mPercentageFont = reduceFontIfNeeded(percentValueMaxLength, mFontPercent);
        // The identity test asks whether the value font was reduced. If it was, the uncertainty
        // column uses the same reduced font so both shrink together; otherwise it keeps its own
        // 10.5-point font.
        mPrecisionFont = (mPercentageFont == mFontPercent) ? mFontPrecision : mPercentageFont;
        mGradeRangeFont = reduceFontIfNeeded(gradeRangeValueMaxLength, mFontPrecision);
    }

    /**
     * Returns the original font for up to 9 characters, the 10-point font for 10 to 16, and the
     * 9-point font for 17 or more. Grade ranges start from the 10.5-point font.
     */
    private Font reduceFontIfNeeded(int valueMaxLength, Font originalFont) {
        return valueMaxLength <= MEDIUM_NUMBER_OF_CHARS ? originalFont : valueMaxLength <= MAX_NUMBER_OF_CHARS ? mFontMedium : mFontSmall;
    }

    /**
     * Creates all fonts on the given PDF as Helvetica core fonts in several weights and sizes.
     * Every font field is read by the drawing helpers, so this runs once per document before any
     * page is built.
     */
    private void initFonts(PDF pdf) throws Exception {
        mFontInlineTitle = new Font(pdf, CoreFont.HELVETICA);
        mFontInlineTitle.setSize(5.5f);

        mFontTestInfoKey = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontTestInfoKey.setSize(7);

        mFontDescription = new Font(pdf, CoreFont.HELVETICA);
        mFontDescription.setSize(7);

        mFontSmall = new Font(pdf, CoreFont.HELVETICA);
        mFontSmall.setSize(9);

        mFontSmallOblique = new Font(pdf, CoreFont.HELVETICA_OBLIQUE);
        mFontSmallOblique.setSize(9);

        mFontMedium = new Font(pdf, CoreFont.HELVETICA);
        mFontMedium.setSize(10);

        mFontAppName = new Font(pdf, CoreFont.HELVETICA);
        mFontAppName.setSize(11);

        mFontPrecision = new Font(pdf, CoreFont.HELVETICA);
        mFontPrecision.setSize(10.5f);

        mFontPercent = new Font(pdf, CoreFont.HELVETICA);
        mFontPercent.setSize(12);

        mFontPassFailMarker = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontPassFailMarker.setSize(9.8f);

        mFontGradeMatchScore = new Font(pdf, CoreFont.HELVETICA_OBLIQUE);
        mFontGradeMatchScore.setSize(11);

        mFontHeaderData = new Font(pdf, CoreFont.HELVETICA);
        mFontHeaderData.setSize(13);

        mFontMaterialReport = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontMaterialReport.setSize(13);

        mFontSymbol = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontSymbol.setSize(12.5f);

        mFontSymbolFormula = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontSymbolFormula.setSize(9.5f);

        mFontGradeMatchName = new Font(pdf, CoreFont.HELVETICA_OBLIQUE);
        mFontGradeMatchName.setSize(16);

        mFont18GradeMatchScore = new Font(pdf, CoreFont.HELVETICA);
        mFont18GradeMatchScore.setSize(18);

        mFont16GradeMatchScore = new Font(pdf, CoreFont.HELVETICA);
        mFont16GradeMatchScore.setSize(16);

        mFontPassFailGrade = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontPassFailGrade.setSize(22);

        mFontPassFailResult = new Font(pdf, CoreFont.HELVETICA_BOLD_OBLIQUE);
        mFontPassFailResult.setSize(23);

        mFontGradeMatchLarge = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontGradeMatchLarge.setSize(24);
    }

    /**
     * Asks the asset provider for a barcode image of the field value and files it under the field
     * name in the 2D or linear map. An empty value or a null value type returns false without
     * calling the provider, and a null image returns false with no map entry.
     */
    private boolean tryToCreateBarcodeImage(ITestInfoField field, HashMap<String, PdfImageEntity> barcodeImages,
                                            HashMap<String, PdfImageEntity> barcodeImages2D) {
        if (StringUtils.isEmptyString(field.getTestInfoFieldValue()) || field.getTestInfoFieldValueType() == null)
            return false;
        PdfImageEntity image = mAssetData.getBarcodeImage(field.getTestInfoFieldValue(), field.getTestInfoFieldValueType(),
                130, 30, 10f);
        if (image == null)
            return false;
        else if (mAssetData.is2DBarcode(field.getTestInfoFieldValueType()))
            barcodeImages2D.put(field.getName(), image);
        else
            barcodeImages.put(field.getName(), image);
        return true;
    }

    /**
     * Returns the first field whose name equals the given name, or null when the result has no
     * fields or none matches.
     */
    private ITestInfoField getTestInfoFieldByName(IFormattedTestResult result, String name) {
        if (result.getTestInfoFields() == null || result.getTestInfoFields().size() <= 0)
            return null;
        return result.getTestInfoFields().stream().filter(field -> name.equals(field.getName())).findFirst().orElse(null);
    }

    private Page addPageWithContent(
            PDF pdf,
            @Nonnull IFormattedTestResult result,
            @Nonnull List<IFormattedChemResult> formulas,
            @Nonnull List<IFormattedChemResult> chemResults,
            @Nonnull Map<String, String> formulasDescriptions,
            final List<IBeamMetadata> beams,
            @Nonnull Map<String, String> testInfoFields,
            @Nonnull final List<PdfImageEntity> resultPhotos,
            @Nonnull final List<SpectraEntity> spectraList,
            @Nonnull final List<IFormattedChemResult> calCheckChemResults,
            @Nonnull final HashMap<String, PdfImageEntity> barcodeImages,
            @Nonnull final HashMap<String, PdfImageEntity> barcodeImages2D,
            boolean isFirstPage) throws Exception {
        // create a page in your PDF
        Page page = new Page(pdf, Letter.PORTRAIT, false);
        // Builds one page and consumes what it draws from the passed collections. The left cursor
        // leftSideOffsetY and the right cursors rightSideOffsetY and infoBoxOffsetY move down
        // independently. onePageAvailableHeight and infoBoxAvailableHeight track the room left in
        // each column, and a box is shrunk or deferred to the next page when it does not fit.
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();

        // Page-sized background box drawn first, so everything else paints over it.
        Box pageBox = new Box();
        pageBox.setPosition(0f, 0f);
        pageBox.setSize(pageWidth, pageHeight);
        pageBox.setColor(16777215);
        pageBox.drawOn(page);

        // US Letter is 612 x 792 points, so the left column starts with 792 - 88 = 704 points of
        // room.
        float onePageAvailableHeight = Letter.PORTRAIT[1] - PAGE_SIDE_PADDING * 2;
        // Right-column room is 792 - 69 - 32 - 44 = 647. It is computed the same way on later
        // pages, where the column actually starts at the top margin.
        float infoBoxAvailableHeight = pageHeight - HEADER_LINE_Y - INFO_BOX_Y_OFFSET - PAGE_SIDE_PADDING;

        // appType must not be null on a first page, because its methods are called during the
        // header layout.
        ApplicationType appType = result.getType();
        // analysis flag bits: 2 = mineralogy, 64 = energy calibration
        boolean isMineralogicalResult = FlagUtil.isFlagSet(result.getAnalysisFlags(), FlagManager.MINERALOGICAL);
        boolean isECalCheckResult = FlagUtil.isFlagSet(result.getAnalysisFlags(), FlagManager.CALIBRATION);
        float leftSideOffsetY = PAGE_SIDE_PADDING;
        float rightSideOffsetY = PAGE_SIDE_PADDING;

        Box infoBox = new Box();
        // The info column starts at 101 on the first page (below the header) and at 44 on later
        // pages.
        infoBox.setPosition(pageWidth - PAGE_SIDE_PADDING - INFO_BOX_WIDTH, isFirstPage ? HEADER_LINE_Y + INFO_BOX_Y_OFFSET : PAGE_SIDE_PADDING);
        infoBox.setSize(INFO_BOX_WIDTH, infoBoxAvailableHeight);
        // infoBoxOffsetY is an int, so each compound addition of a float or double is truncated to
        // a whole number by the language.
        int infoBoxOffsetY = 0;

        if (isFirstPage) {
            // Adjust the size of all boxes below the calcheck box on the left side
            if (appType.isCalCheckEnabled()) {
                if (result.isCalCheck()) {
                    leftSideOffsetY = 81.0f;
                } else if (mExportData.isShowMode()) {
                    leftSideOffsetY = 110.0f;
                } else {
                    leftSideOffsetY = 101.0f;
                }
            } else {
                leftSideOffsetY = CHEM_ELEMENTS_BOX_OFFSET_Y;
            }

            // The right column starts at 69 + 32 = 101, matching the info box top.
            rightSideOffsetY = HEADER_LINE_Y + INFO_BOX_Y_OFFSET;

            // draw header
            long timestamp = result.getTestTimestamp();
            // The date line is built even when it is hidden, because its width and x anchor the
            // title and the test id.
            TextLine testDate = new TextLine(mFontHeaderData, getFormattedDate(timestamp, mExportData.is24HourFormat()));
            // Right-aligned 80 points from the page edge, e.g. a 120-wide date starts at 612 - 120
            // - 80 = 412.
            final float testDataX = pageWidth - testDate.getWidth() - HEADER_TEXT_DATE_X_OFFSET;
            testDate.setLocation(testDataX, HEADER_TEXT_Y);
            if (mExportData.isShowDate()) {
                testDate.drawOn(page);
            }

            String avgLabel = result.isAverageResult() ? AVG_LABEL : "";

            if (mExportData.isShowTestId()) {
                TextLine testId = new TextLine(mFontHeaderData, String.format("%s #%s", avgLabel, result.getTestId()));
                // The test id goes under the date, one line height plus 1 point lower,
                // right-aligned the same way.
                testId.setLocation(pageWidth - testId.getWidth() - HEADER_TEXT_DATE_X_OFFSET, HEADER_TEXT_Y + AVG_TEST_ID_OFFSET_Y + testDate.getHeight());
                testId.drawOn(page);
            }

            String fallbackTitle = mAssetData.getHeaderTitle() == null?TITLE_MATERIAL_REPORT:mAssetData.getHeaderTitle();
            // Energy-calibration results always get the calibration title. Otherwise the
            // provider's title is used, or the material report title when the provider returns
            // null.
            final String headerTitle = isECalCheckResult ? TITLE_CALIBRATION_REPORT : fallbackTitle;

            TextLine materialReport = new TextLine(mFontMaterialReport, headerTitle);
            // The title ends 26 points left of the date's x, whether or not the date is drawn.
            float materialReportX = testDataX - HEADER_TEXT_X_OFFSET - materialReport.getWidth();
            materialReport.setLocation(materialReportX, HEADER_TEXT_Y);
            materialReport.drawOn(page);
            if (mExportData.isShowDate()) {
                // The vertical divider sits in the middle of that 26-point gap: dateX - 13 - 1.
                float headerDividerVerticalX = testDataX - (HEADER_TEXT_X_OFFSET / 2) - DIVIDER_SIZE;
                Line headerDividerVertical = new Line(0, VERTICAL_DIVIDER_HEIGHT, DIVIDER_SIZE, VERTICAL_DIVIDER_HEIGHT);
                headerDividerVertical.setWidth(VERTICAL_DIVIDER_HEIGHT);
                headerDividerVertical.setColor(12632256);
                headerDividerVertical.placeIn(pageBox, headerDividerVerticalX, HEADER_VERTICAL_DIVIDER_Y);
                headerDividerVertical.drawOn(page);
            }

            // Full-width rule between the margins at y 69, separating the header from the content.
            Line headerDividerHorizontal = new Line(PAGE_SIDE_PADDING, DIVIDER_SIZE, pageWidth - PAGE_SIDE_PADDING, DIVIDER_SIZE);
            headerDividerHorizontal.setWidth(DIVIDER_SIZE);
            headerDividerHorizontal.placeIn(pageBox, 0, HEADER_LINE_Y);
            headerDividerHorizontal.drawOn(page);

            Image seriesIcon = NgExportUtils.createImage(pdf, mAssetData.getDeviceSeriesIcon());
            if (seriesIcon != null) {
                // Fitted into a 25-point square by the smaller ratio; e.g. a 50 x 100 icon scales
                // by 0.25 to 12.5 x 25 and is right-aligned at the margin.
                float scaleWidth = HEADER_SERIES_ICON_MAX_SIZE / seriesIcon.getWidth();
                float scaleHeight = HEADER_SERIES_ICON_MAX_SIZE / seriesIcon.getHeight();
                seriesIcon.scaleBy(Math.min(scaleWidth, scaleHeight));
                seriesIcon.setLocation(pageWidth - PAGE_SIDE_PADDING - seriesIcon.getWidth(), HEADER_SERIES_ICON_Y);
                seriesIcon.drawOn(page);
            }

            Image companyLogo = NgExportUtils.createImage(pdf, mAssetData.getCompanyLogo());
            if (companyLogo != null) {
                // Example: a 200 x 50 logo gives ratios 0.5 and 0.8, is scaled by 0.5 to 100 x 25,
                // and sits at the left margin.
                float scaleWidth = COMPANY_LOGO_MAX_WIDTH / companyLogo.getWidth();
                float scaleHeight = COMPANY_LOGO_MAX_HEIGHT / companyLogo.getHeight();
                companyLogo.scaleBy(Math.min(scaleWidth, scaleHeight));
                companyLogo.setLocation(PAGE_SIDE_PADDING, HEADER_COMPANY_LOGO_Y);
                companyLogo.drawOn(page);
            }

            // if the app is not rs and we need to show the pass/fail data dont' show the mode here
            // if not we have to show the mMode or Cal Check
            final PassFailResult passFailResult = PassFailResult.getPassFailResultByName(result.getPassFailResult());
            // The pass/fail box is drawn only when the option is on, the result is exactly Pass or
            // Fail, and the result is neither a cal check nor an energy calibration.
            if (mExportData.isShowPassFail() && (passFailResult == PassFailResult.Pass || passFailResult == PassFailResult.Fail)
                    && !result.isCalCheck() && !isECalCheckResult) {
                boolean isPass = (passFailResult == PassFailResult.Pass);
                // The full view adds the grade name, the optional score and the separator; the
                // short view is 56 high.
                boolean isFullView = mExportData.isShowPassFailGrade();

                // inicializing passfail box
                final Box passFailBox = new Box();
                // The box spans the left column at x 44, y 81, and its colour follows the pass or
                // fail outcome.
                passFailBox.setLocation(PAGE_SIDE_PADDING, HEADER_LINE_Y + PASS_FAIL_BOX_Y_OFFSET);
                passFailBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, isFullView ? PASS_FAIL_BOX_HEIGHT_FULL : PASS_FAIL_BOX_HEIGHT_SHORT);
                passFailBox.setColor(NgExportUtils.getIntColorFromHex(isPass ? PASS_FAIL_BOX_COLOR_PASS : PASS_FAIL_BOX_COLOR_FAIL));
                passFailBox.setFillShape(true);
                passFailBox.drawOn(page);

                final TextLine passFailGradeTitle = new TextLine(mFontSmall, isFullView ? TITLE_PASS_FAIL_GRADE : TITLE_PASS_FAIL_RESULT);
                passFailGradeTitle.placeIn(passFailBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, PASS_FAIL_GRADE_TITLE_Y_OFFSET);
                passFailGradeTitle.drawOn(page);

                if (mExportData.isShowPassFailThreshold()) {
                    final TextLine passFailThreshold = new TextLine(mFontSmallOblique, String.format("(%s %s)", TITLE_PASS_FAIL_THRESHOLD, result.getPassFailThreshold()));
                    passFailThreshold.placeIn(passFailBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET + passFailGradeTitle.getWidth() + PASS_FAIL_THRESHOLD_Y_OFFSET, PASS_FAIL_GRADE_TITLE_Y_OFFSET);
                    passFailThreshold.drawOn(page);
                }

                // The mode name is right-aligned inside the box: x = 328 - width - 11.
                if (mExportData.isShowMode() && appType != null) {
                    final TextLine testMode = new TextLine(mFontSmall, mAssetData.getLocalizedApplicationName(appType).toUpperCase());
                    testMode.placeIn(passFailBox, CHEM_ELEMENTS_BOX_WIDTH - testMode.getWidth() - CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, PASS_FAIL_GRADE_TITLE_Y_OFFSET);
                    testMode.drawOn(page);
                }

                // The result label is uppercased and placed at 82 in the full view or 45 in the
                // short view.
                final TextLine passFailResultLabel = new TextLine(mFontPassFailResult, result.getPassFailResult().toUpperCase());
                passFailResultLabel.placeIn(passFailBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, isFullView ? PASS_FAIL_RESULT_Y_OFFSET_FULL : PASS_FAIL_RESULT_Y_OFFSET_SHORT);
                passFailResultLabel.setColor(NgExportUtils.getIntColorFromHex(isPass ? PASS_FAIL_LABEL_COLOR_PASS : PASS_FAIL_LABEL_COLOR_FAIL));
                passFailResultLabel.drawOn(page);

                if (isFullView) {
                    final TextLine passFailGradeName = new TextLine(mFontPassFailGrade, result.getPassFailGrade());
                    passFailGradeName.placeIn(passFailBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, PASS_FAIL_GRADE_NAME_Y_OFFSET);
                    passFailGradeName.drawOn(page);

                    if (mExportData.isShowPassFailScore()) {
                        // The score follows the grade name after a 10-point gap, prefixed by "/ ".
                        final TextLine passFailScore = new TextLine(mFont18GradeMatchScore, "/ " + result.getPassFailScore());
                        passFailScore.placeIn(passFailBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET + passFailGradeName.getWidth() + PASS_FAIL_GRADE_SCORE_X_OFFSET, PASS_FAIL_GRADE_NAME_Y_OFFSET);
                        passFailScore.drawOn(page);
                    }

                    // A thin separator at y 55 spans the box minus 11-point insets on both sides:
                    // 328 - 22 = 306.
                    final Box separator = new Box();
                    separator.placeIn(passFailBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, PASS_FAIL_SEPARATOR_Y_OFFSET);
                    separator.setSize(CHEM_ELEMENTS_BOX_WIDTH - CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET * 2, PASS_FAIL_SEPARATOR_HEIGHT);
                    separator.setColor(NgExportUtils.getIntColorFromHex(isPass ? PASS_FAIL_LABEL_COLOR_PASS : PASS_FAIL_LABEL_COLOR_FAIL));
                    separator.setFillShape(true);
                    separator.drawOn(page);
                }
                else {
                    // Adjust the size of all boxes below the passfail box on the left side
                    leftSideOffsetY -= PASS_FAIL_BOX_HEIGHT_FULL - PASS_FAIL_BOX_HEIGHT_SHORT;
                }
            } else if (appType.isCalCheckEnabled()) {
                // For cal-check-enabled types, a cal-check result gets its own box 76 high.
                // Starting from 81, the cursor then moves to 81 + 76 + 8 = 165.
                if (result.isCalCheck()) {
                    final float calCheckBoxHeight = PASS_FAIL_BOX_HEIGHT_SHORT + 20; // calCheck has different height then the passFail one
                    addCalCheckPassFailBox(page, calCheckBoxHeight, leftSideOffsetY, result, false);

                    // Adjust the size of all boxes below the calcheck box on the left side
                    leftSideOffsetY += calCheckBoxHeight + VERTICAL_BOXES_OFFSET;
                } else if (mExportData.isShowMode()) {
                    // Otherwise only the uppercased mode name is shown, at y 69 + 24 = 93.
                    final TextLine testMode = new TextLine(mFontAppName, mAssetData.getLocalizedApplicationName(appType).toUpperCase());
                    testMode.setLocation(PAGE_SIDE_PADDING, HEADER_LINE_Y + APPLICATION_MODE_Y_OFFSET);
                    testMode.drawOn(page);
                }
            } else {
                if (mExportData.isShowMode()) {
                    final TextLine testMode = new TextLine(mFontAppName, mAssetData.getLocalizedApplicationName(appType).toUpperCase());
                    testMode.setLocation(PAGE_SIDE_PADDING, HEADER_LINE_Y + APPLICATION_MODE_Y_OFFSET);
                    testMode.drawOn(page);
                }

                // Only the first min(option, 3) grade matches are considered, with negative option
                // values treated as 0.
                final int minGradeMatchNumber = mDisplaySettings.getMinGradeMatchNumber();
                int numberDisplayedGrades = mExportData.numberOfGradesToDisplay();
                numberDisplayedGrades = numberDisplayedGrades < 0 ? 0 : numberDisplayedGrades;
                numberDisplayedGrades = numberDisplayedGrades > 3 ? 3 : numberDisplayedGrades;

                final List<IGradeMatch> gradeMatches = result.getGradeMatches();

                // in case we have to draw the vnir and swir results instead of the gradematch
                if (isMineralogicalResult) {
                    float yOffset = HEADER_LINE_Y + APPLICATION_MODE_Y_OFFSET;
                    String title = mAssetData.getLocalizedApplicationName(appType).toUpperCase();

                    if (mExportData.isShowLibraryName()) {
                        title += " | " + result.getLibraryName();
                    }

                    final TextLine testMode = new TextLine(mFontAppName, title);

                    testMode.setLocation(PAGE_SIDE_PADDING, yOffset);
                    testMode.drawOn(page);
                    yOffset += testMode.getHeight();

                    float height = drawRangeMatches(RangeSelector.VNIR.name(), result.getVNIRMatches(), yOffset, page);
                    yOffset += height + VERTICAL_BOXES_OFFSET;
                    height = drawRangeMatches(RangeSelector.SWIR.name(), result.getSWIRMatches(), yOffset, page);
                    yOffset += height + VERTICAL_BOXES_OFFSET;
                    leftSideOffsetY = yOffset;
                } else if (isECalCheckResult) {
                    leftSideOffsetY = 81.0f;
                    final float calCheckBoxHeight = PASS_FAIL_BOX_HEIGHT_SHORT + 20; // calCheck has different height then the passFail one
                    addCalCheckPassFailBox(page, calCheckBoxHeight, leftSideOffsetY, result, false);
                    leftSideOffsetY += calCheckBoxHeight + VERTICAL_BOXES_OFFSET;

                    float ecalDetailsOffset = drawECalDetails(result.getEcalDetails(), leftSideOffsetY, page);
                    leftSideOffsetY += ecalDetailsOffset + VERTICAL_BOXES_OFFSET;
                } else if (appType.isGradeMatchSupported()) {
                    final boolean isShowGradeMatchScore = mExportData.isShowGradeMatchScore();
                    float gradeY = 0;
                    if (gradeMatches != null && !gradeMatches.isEmpty() && numberDisplayedGrades >= 1) {
                        int idx = 0;
                        for (IGradeMatch gradeMatch : gradeMatches) {
                            if ((idx >= numberDisplayedGrades)) break;

                            String gradeName = gradeMatch.getName();
                            double gradeScore = gradeMatch.getMatchScore();
                            // A grade with an empty name or a score below the minimum is shown as
                            // no match; a score equal to the minimum still counts.
                            if (StringUtils.isEmptyString(gradeName) || gradeScore < minGradeMatchNumber) {
                                gradeName = NO_GRADE_MATCH;
                            }

                            // The first slot is always drawn, at y 119 in 24-point type, even when
                            // it is a no-match. It alone sets mIsShowGradeRange.
                            if (idx == 0) {
                                mIsShowGradeRange = !gradeName.equals(NO_GRADE_MATCH);
                                final TextLine nameLine = new TextLine(mFontGradeMatchLarge, gradeName);
                                gradeY = HEADER_LINE_Y + FIRST_GRADE_Y_OFFSET; // so next element will already have the offset value
                                nameLine.setLocation(PAGE_SIDE_PADDING, gradeY);
                                nameLine.drawOn(page);

                                if (!gradeName.equals(NO_GRADE_MATCH) && isShowGradeMatchScore) {
                                    final TextLine scoreLine = new TextLine(mFont16GradeMatchScore,
                                            String.format(Locale.getDefault(), "%.0f", gradeScore));
                                    // The score is rounded to a whole number ("%.0f" turns 87.6
                                    // into "88"), drawn 4 points right of the name and raised by
                                    // 10.
                                    scoreLine.setLocation(PAGE_SIDE_PADDING + nameLine.getWidth() + FIRST_GRADE_MATCH_SCORE_OFFSET_X, gradeY - FIRST_GRADE_MATCH_SCORE_OFFSET_Y);
                                    scoreLine.drawOn(page);
                                }
                            } else if (!gradeName.equals(NO_GRADE_MATCH)) {
                                gradeY += SECOND_GRADE_Y_OFFSET;
                                final TextLine nameLine = new TextLine(mFontGradeMatchName, gradeName);
                                nameLine.setLocation(PAGE_SIDE_PADDING, gradeY);
                                nameLine.drawOn(page);
                                if (isShowGradeMatchScore) {
                                    final TextLine scoreLine = new TextLine(mFontGradeMatchScore,
                                            String.format(Locale.getDefault(), "%.0f", gradeScore));
                                    scoreLine.setLocation(PAGE_SIDE_PADDING + nameLine.getWidth() + FIRST_GRADE_MATCH_SCORE_OFFSET_X, gradeY - SECOND_THIRD_GRADE_MATCH_SCORE_OFFSET_Y);
                                    scoreLine.drawOn(page);
                                }
                            }
                            idx++;
                        }
                    } else {
                        final TextLine firstGradeName = new TextLine(mFontGradeMatchLarge, NO_GRADE_MATCH);
                        gradeY = HEADER_LINE_Y + FIRST_GRADE_Y_OFFSET; // so next element will already have the offset value
                        firstGradeName.setLocation(PAGE_SIDE_PADDING, gradeY);
                        firstGradeName.drawOn(page);
                    }
                } else if (appType == ApplicationType.Geochem) {
                    String baseId = result.getBase();
                    final TextLine baseName = new TextLine(mFontGradeMatchLarge, baseId);
                    baseName.setLocation(PAGE_SIDE_PADDING, HEADER_LINE_Y + FIRST_GRADE_Y_OFFSET);
                    baseName.drawOn(page);
                } else if (!StringUtils.isEmptyString(result.getModelName()) && mExportData.isShowModel()) {
                    String baseId;
                    // For RoHS results with a base, any base other than "Auto" adds " Forced"
                    // after the model name.
                    if (appType == ApplicationType.Rohs && result.getBase() != null) {
                        String forcedSuffix = "";
                        if (!"Auto".equals(result.getBase())) { // Not Auto => Forced
                            forcedSuffix = " Forced";
                        }

                        baseId = String.format("%s %s", result.getModelName(), forcedSuffix);
                    } else {
                        baseId = result.getModelName();
                    }
                    final TextLine baseName = new TextLine(mFontGradeMatchLarge, baseId);
                    baseName.setLocation(PAGE_SIDE_PADDING, HEADER_LINE_Y + FIRST_GRADE_Y_OFFSET);
                    baseName.drawOn(page);
                } else {
                    // Adjust the size of all boxes below the grades on the left side
                    leftSideOffsetY -= GRADES_Y_OFFSET;
                }
            }

            // User info goes at the top of the info column, in a 14-high row 8 points below the
            // column top.
            if (mExportData.isShowUserInfo()) {
                addTitleWithDividerLine(page, infoBox, TITLE_USER_INFO, INFO_BOX_WIDTH);

                Box userInfoBox = new Box();
                userInfoBox.placeIn(infoBox, 0, VERTICAL_BOXES_OFFSET);
                userInfoBox.setSize(INFO_BOX_WIDTH, USER_INFO_ITEM_HEIGHT);

                final Box infoVerticalMarker = new Box();
                infoVerticalMarker.placeIn(userInfoBox, 0, 2.0f);
                infoVerticalMarker.setSize(DIVIDER_SIZE, USER_INFO_ITEM_HEIGHT);
                infoVerticalMarker.setColor(12632256);
                infoVerticalMarker.setFillShape(true);
                infoVerticalMarker.drawOn(page);

                // With a user name the row shows the "USER ID" key and the name. Otherwise it
                // shows only the e-mail, with no key.
                if (!StringUtils.isEmptyString(result.getUserName())) {
                    TextLine info = new TextLine(mFontTestInfoKey, USER_NAME_KEY);
                    info.placeIn(userInfoBox, INFO_ITEM_TEXT_X_OFFSET, USER_INFO_ITEM_TOP_OFFSET);
                    info.setColor(8421504);
                    info.drawOn(page);

                    info = new TextLine(mFontMedium, result.getUserName());
                    info.placeIn(userInfoBox, INFO_ITEM_TEXT_X_OFFSET + INSTRUMENT_INFO_ITEM_TEXT_X_OFFSET, USER_INFO_ITEM_TOP_OFFSET);
                    info.drawOn(page);
                } else {
                    final TextLine info = new TextLine(mFontMedium, result.getUserEmail());
                    info.placeIn(userInfoBox, INFO_ITEM_TEXT_X_OFFSET, USER_INFO_ITEM_TOP_OFFSET);
                    info.drawOn(page);
                }

                // Adjust the size of all boxes below the User Info box
                infoBoxOffsetY += 34.0f;
            }

            // Instrument rows appear in insertion order: serial, display sigma, LOD sigma, GPS.
            Map<String, String> instrumentInfoMap = new LinkedHashMap<>();
            if (mExportData.isShowSerialId()) {
                instrumentInfoMap.put(INFO_KEY_SERIAL_ID, result.getSerialNumber());
            }

            if (mExportData.isShowDisplaySigma()) {
                instrumentInfoMap.put(INFO_KEY_DISPLAY_SIGMA, String.valueOf(mDisplaySettings.getDisplaySigma()));
            }

            if (mExportData.isShowLodSigma()) {
                instrumentInfoMap.put(INFO_KEY_LOD_SIGMA, String.valueOf(mDisplaySettings.getLodSigma()));
            }

            if (mExportData.isShowGpsLocation()) {
                // The GPS row stores only the latitude; the longitude is added as a second line
                // when the row is drawn.
                instrumentInfoMap.put(INFO_KEY_GPS_LOCATION, LocationUtils.convertLatitudeDegToDms(result.getLatitude()));
            }

            if (instrumentInfoMap.size() > 0) {
                final String instrumentInfoTitle = mAssetData.getInstrumentInfoTitle();
                final Box instrumentBox = new Box();
                // The instrument box starts at the current offset; its rows start 16 points (2 x
                // 8) below the title.
                instrumentBox.placeIn(infoBox, 0, infoBoxOffsetY);
                instrumentBox.setSize(INFO_BOX_WIDTH, instrumentInfoMap.size() * INSTRUMENT_INFO_ITEM_HEIGHT);
                addTitleWithDividerLine(page, instrumentBox, instrumentInfoTitle == null ? TITLE_INSTRUMENT_INFO : instrumentInfoTitle, INFO_BOX_WIDTH);

                int i = 0;
                for (Map.Entry<String, String> item : instrumentInfoMap.entrySet()) {
                    final Box instrumentInfoItem = new Box();
                    // Row i sits at offset + 16 + 18i, so the third row is 52 points below the box
                    // top.
                    instrumentInfoItem.placeIn(infoBox, 0, infoBoxOffsetY + LIST_TITLE_LINE_BOTTOM_OFFSET * 2 + i * INSTRUMENT_INFO_ITEM_HEIGHT);
                    instrumentInfoItem.setSize(INFO_BOX_WIDTH, INSTRUMENT_INFO_ITEM_HEIGHT);

                    final Box infoVerticalMarker = new Box();
                    infoVerticalMarker.placeIn(instrumentInfoItem, 0, 0);
                    infoVerticalMarker.setSize(DIVIDER_SIZE, INSTRUMENT_INFO_VERTICAL_DIVIDER_HEIGHT);
                    infoVerticalMarker.setColor(12632256);
                    infoVerticalMarker.setFillShape(true);
                    infoVerticalMarker.drawOn(page);

                    TextLine info = new TextLine(mFontTestInfoKey, item.getKey().toUpperCase());
                    info.placeIn(instrumentInfoItem, INFO_ITEM_TEXT_X_OFFSET, INSTRUMENT_INFO_ITEM_NAME_TOP_OFFSET);
                    info.setColor(8421504);
                    info.drawOn(page);

                    info = new TextLine(mFontMedium, item.getValue().toUpperCase());
                    info.placeIn(instrumentInfoItem, INFO_ITEM_TEXT_X_OFFSET + INSTRUMENT_INFO_ITEM_TEXT_X_OFFSET, INSTRUMENT_INFO_ITEM_NAME_TOP_OFFSET);
                    info.drawOn(page);

                    // The longitude goes 10 points under the latitude within the same 18-high row.
                    if (INFO_KEY_GPS_LOCATION.equals(item.getKey())) {
                        info = new TextLine(mFontMedium, LocationUtils.convertLongitudeDegToDms(result.getLongitude()));
                        info.placeIn(instrumentInfoItem, INFO_ITEM_TEXT_X_OFFSET + INSTRUMENT_INFO_ITEM_TEXT_X_OFFSET, INSTRUMENT_INFO_ITEM_NAME_TOP_OFFSET + INSTRUMENT_INFO_ITEM_LOCATION_TOP_OFFSET);
                        info.drawOn(page);
                    }

                    i++;
                }

                // Adjust the size of all boxes below the Instrumment Info box
                infoBoxOffsetY += (INFO_ITEM_TEXT_X_OFFSET + LIST_TITLE_LINE_TEXT_OFFSET) + instrumentInfoMap.size() * INSTRUMENT_INFO_ITEM_HEIGHT;
                // Together with the line above, n rows advance the column by 16 + 18n + 20; four
                // rows add 108.
                infoBoxOffsetY += INFO_Y_TOP_OFFSET;
            }

            // On the first page the left column starts lower, so its room shrinks by the used
            // part; a start of 186 leaves 704 - 142 = 562.
            onePageAvailableHeight -= leftSideOffsetY - PAGE_SIDE_PADDING;
        }

        infoBoxAvailableHeight -= infoBoxOffsetY;
        // Applies the user and instrument heights to the right cursor; on later pages
        // infoBoxOffsetY is still 0 here.
        rightSideOffsetY += infoBoxOffsetY;

        // Beams are drawn only when at least one beam field is enabled. Otherwise the list is
        // cleared so the page loop does not wait on it.
        if (isBeamSettingsShown() && beams != null && beams.size() > 0) {
            Box beamSettingsBox = new Box();
            beamSettingsBox.placeIn(infoBox, 0, infoBoxOffsetY);
            // Box height = 8 + 18 per field per beam. It only sizes the box that the title bar is
            // drawn in.
            float beamSettingsBoxHeight = VERTICAL_BOXES_OFFSET + BEAM_SETTINGS_ITEM_HEIGHT * getNumberOfAllBeamFields(beams);
            beamSettingsBox.setSize(INFO_BOX_WIDTH, beamSettingsBoxHeight);
            final String beamSettingsTitle = mAssetData.getBeamSettingsTitle();
            addTitleWithDividerLine(page, beamSettingsBox, beamSettingsTitle == null ? TITLE_BEAM_SETTINGS : beamSettingsTitle, INFO_BOX_WIDTH);
            infoBoxAvailableHeight -= LIST_TITLE_LINE_HEIGHT;
            infoBoxOffsetY += VERTICAL_BOXES_OFFSET;
            rightSideOffsetY += VERTICAL_BOXES_OFFSET;

            Iterator<IBeamMetadata> iterator = beams.listIterator();
            // Each beam needs fields x 18 points. A beam that does not fit stays in the list for
            // the next page; with all six fields that is 108.
            while (iterator.hasNext() && infoBoxAvailableHeight > getOneBeamBoxHeight()) {
                IBeamMetadata beam = iterator.next();

                Box beamItemBox = new Box();
                beamItemBox.placeIn(infoBox, 0, infoBoxOffsetY);
                beamItemBox.setSize(
                        INFO_BOX_WIDTH,
                        getOneBeamBoxHeight()
                );

                Box beamVerticalMarker = new Box();
                // The vertical marker is inset 3.5 points at the top and bottom, so with six
                // fields it is 108 - 7 = 101 long.
                float verticalMarkerY = LIST_TITLE_LINE_TEXT_SIDE_OFFSET;
                beamVerticalMarker.placeIn(beamItemBox, 0, verticalMarkerY);
                beamVerticalMarker.setSize(
                        DIVIDER_SIZE,
                        getOneBeamBoxHeight() - verticalMarkerY * 2
                );
                beamVerticalMarker.setColor(12632256);
                beamVerticalMarker.setFillShape(true);
                beamVerticalMarker.drawOn(page);

                Map<String, String> beamItemMap = getBeamItemMap(beam);

                Iterator<Map.Entry<String, String>> beamItemIterator = beamItemMap.entrySet().iterator();
                // Room shrinks by 11.5 per beam plus 18 per row drawn, matching the row spacing
                // below.
                infoBoxAvailableHeight -= BEAM_SETTINGS_ITEM_TOP_OFFSET;
                int j = 0;
                while (beamItemIterator.hasNext()) {
                    // Row j of a beam sits at 11.5 + 18j inside the beam box.
                    float yOffsetInsideBeamItem = BEAM_SETTINGS_ITEM_TOP_OFFSET + BEAM_SETTINGS_ITEM_HEIGHT * j;
                    Map.Entry<String, String> field = beamItemIterator.next();

                    TextLine info = new TextLine(mFontTestInfoKey, field.getKey());
                    info.placeIn(beamItemBox, INFO_ITEM_TEXT_X_OFFSET, yOffsetInsideBeamItem);
                    info.setColor(8421504);
                    info.drawOn(page);

                    // The name row is printed as is. The other rows were made by String.valueOf in
                    // getBeamItemMap, so they parse back to doubles and are shown with at most two
                    // decimals, e.g. "40.0" becomes "40".
                    info = new TextLine(mFontMedium, field.getKey() == BEAM_KEY_NAME ? field.getValue() : DECIMAL_FORMAT.format(Double.parseDouble(field.getValue())));
                    // Values get 174 - 10 - 70 = 94 points before they are truncated with an
                    // ellipsis.
                    float availableWight = INFO_BOX_WIDTH - INFO_ITEM_TEXT_X_OFFSET - BEAM_SETTINGS_ITEM_TEXT_X_OFFSET;
                    truncateTextLine(info, availableWight, mFontMedium);
                    info.placeIn(beamItemBox, INFO_ITEM_TEXT_X_OFFSET + BEAM_SETTINGS_ITEM_TEXT_X_OFFSET, yOffsetInsideBeamItem);
                    info.drawOn(page);
                    // Removing entries only empties this beam's own map, which getBeamItemMap
                    // builds afresh for each beam.
                    beamItemIterator.remove();
                    infoBoxAvailableHeight -= BEAM_SETTINGS_ITEM_HEIGHT;
                    j++;
                }

                // The drawn beam leaves the shared list, and both right-column cursors move by the
                // beam height plus an 8-point gap.
                iterator.remove();
                infoBoxOffsetY += getOneBeamBoxHeight() + VERTICAL_BOXES_OFFSET;
                rightSideOffsetY += getOneBeamBoxHeight() + VERTICAL_BOXES_OFFSET;
            }
        } else if (beams != null) {
            beams.clear();
        }

        final String testInfoTitle = mAssetData.getTestInfoTitle() == null ? TITLE_TEST_INFO : mAssetData.getTestInfoTitle();
        int testInfoCount = testInfoFields.size();
        if (testInfoCount > 0) {
            final Box testInfoBox = new Box();
            testInfoBox.placeIn(infoBox, 0, infoBoxOffsetY);
            // The test-info box height is used only to size the title bar's box.
            float testInfoBoxHeight = calculateTestInfoBoxHeight(testInfoFields, barcodeImages, barcodeImages2D);
            testInfoBox.setSize(INFO_BOX_WIDTH, testInfoBoxHeight);
            addTitleWithDividerLine(page, testInfoBox, testInfoTitle, INFO_BOX_WIDTH);
            infoBoxAvailableHeight -= LIST_TITLE_LINE_HEIGHT;

            Iterator<Map.Entry<String, String>> iterator = testInfoFields.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> field = iterator.next();

                TestInfoType type = TestInfoType.TEXT;
                float testInfoItemHeight = LIST_ITEM_HEIGHT;

                // The image maps decide the row type: 32 for text, 86 for a linear barcode and 188
                // for a 2D barcode.
                if (barcodeImages.get(field.getKey()) != null) {
                    type = TestInfoType.BARCODE_IMAGE;
                    testInfoItemHeight = BARCODE_IMAGE_LIST_ITEM_HEIGHT;
                } else if (barcodeImages2D.get(field.getKey()) != null) {
                    type = TestInfoType.BARCODE_2D_IMAGE;
                    testInfoItemHeight = BARCODE_IMAGE_LIST_ITEM_HEIGHT_2D;
                }

                // A row that does not fit stops the loop, so it and every later field stay in the
                // map for the next page.
                if(infoBoxAvailableHeight < testInfoItemHeight) {
                    break;
                }

                final Box testInfoItem = new Box();
                // Rows sit 8 points below the running offset for visual separation.
                testInfoItem.placeIn(infoBox, 0, infoBoxOffsetY + VERTICAL_BOXES_OFFSET);//incrementing 8 (VERTICAL_BOXES_OFFSET) just for better visual separation between items
                testInfoItem.setSize(INFO_BOX_WIDTH, testInfoItemHeight);

                switch (type) {
                    case TEXT:
                        addTextTestInfo(page, field, testInfoItem);
                        break;
                    case BARCODE_IMAGE:
                        // If the image cannot be created, the field falls back to a text row but
                        // still uses the barcode row height.
                        Image photo = NgExportUtils.createImage(pdf, barcodeImages.get(field.getKey()));
                        if(photo != null) {
                            addBarcodeImagesInTestInfo(field.getKey(), photo, BARCODE_IMAGE_HEIGHT, infoBox, infoBoxOffsetY, page);
                        } else {
                            addTextTestInfo(page, field, testInfoItem);
                        }
                        break;
                    case BARCODE_2D_IMAGE:
                        photo = NgExportUtils.createImage(pdf, barcodeImages2D.get(field.getKey()));
                        if(photo != null) {
                            addBarcodeImagesInTestInfo(field.getKey(), photo, BARCODE_IMAGE_HEIGHT_2D, infoBox, infoBoxOffsetY, page);
                        } else {
                            addTextTestInfo(page, field, testInfoItem);
                        }
                        break;
                    default:
                        break;
                }

                // Drawn fields leave the map, and all three right-column measures move by the row
                // height.
                iterator.remove();
                infoBoxAvailableHeight -= testInfoItemHeight;
                rightSideOffsetY += testInfoItemHeight;
                infoBoxOffsetY += testInfoItemHeight;
            }
        }

        // A photo is drawn only when more than 190 points remain. Only the first photo is drawn,
        // and the whole list is cleared afterwards, so the loop stops waiting on photos.
        if (infoBoxAvailableHeight > IMAGE_MAX_HEIGHT && resultPhotos.size() > 0) {
            Image photo = NgExportUtils.createImage(pdf, resultPhotos.get(0));
            if (photo != null) {
                photo.placeIn(infoBox);
                // The photo is scaled to the 174-point column width, e.g. a 348-wide photo by 0.5.
                float scaleWidth = INFO_BOX_WIDTH / photo.getWidth();
                photo.scaleBy(scaleWidth);
                // The photo starts 20 points below the current column offset.
                float photoOffsetY = INFO_Y_TOP_OFFSET + infoBoxOffsetY;
                photo.setLocation(0, photoOffsetY);
                photo.drawOn(page);
                // A fixed 190 plus the photo's offset is charged against the column, whatever the
                // photo's scaled height is.
                infoBoxAvailableHeight -= IMAGE_MAX_HEIGHT + photoOffsetY;
                rightSideOffsetY += IMAGE_MAX_HEIGHT + photoOffsetY;
            }
            resultPhotos.clear();
        }

        // Scalars are the first box in the left column, sized from the scalars that will be shown
        // and capped at the room left.
        if (mExportData.isShowScalars() && !result.getScalars().isEmpty()) {
            boolean isShowAllScalars = mDisplaySettings.isShowAllScalars();
            float boxHeight = getScalarsBoxHeight(result, isShowAllScalars, onePageAvailableHeight);
            drawScalars(result.getScalars(), isShowAllScalars, leftSideOffsetY, boxHeight, page);

            leftSideOffsetY += boxHeight + VERTICAL_BOXES_OFFSET;
            onePageAvailableHeight -= boxHeight;
            // A full column ends the page early. Whatever was not drawn stays in the lists for the
            // next page.
            if (onePageAvailableHeight <= 0) {
                return page;
            }
        }

        if (formulas.size() > 0) {
            // Height = 8 + 4 + 32 per formula, e.g. 5 formulas need 172; the height is capped at
            // the room left, and rows that do not fit wait for the next page.
            float formulasBoxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + formulas.size() * LIST_ITEM_HEIGHT;
            if (formulasBoxHeight > onePageAvailableHeight) {
                formulasBoxHeight = onePageAvailableHeight;
            }
            addFormulasBox(page, formulasBoxHeight, leftSideOffsetY, formulas);

            leftSideOffsetY += formulasBoxHeight + VERTICAL_BOXES_OFFSET;
            onePageAvailableHeight -= formulasBoxHeight;
            if (onePageAvailableHeight <= 0) {
                return page;
            }
        }

        if (chemResults.size() > 0) {
            float chemElementsBoxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + chemResults.size() * LIST_ITEM_HEIGHT;
            if (chemElementsBoxHeight > onePageAvailableHeight) {
                chemElementsBoxHeight = onePageAvailableHeight;
            }

            addChemElementsBox(page, chemElementsBoxHeight, leftSideOffsetY, chemResults, appType, isFirstPage, true, null, result.isPlated());

            // RA-based and precious-metals pages add 20 points for the RA header row or the karat
            // band, plus the usual 8-point gap.
            final float totalHeightOfChemElements = chemElementsBoxHeight + (appType.isRaBased() || appType == ApplicationType.PreciousMetals ? 20.0f : 0)
                    + VERTICAL_BOXES_OFFSET;

            leftSideOffsetY += totalHeightOfChemElements;
            onePageAvailableHeight -= totalHeightOfChemElements;
            if (onePageAvailableHeight <= 0) {
                return page;
            }
        }

        // The formula-descriptions box uses 23-point rows and adds no trailing gap.
        if (formulasDescriptions.size() > 0) {
            float formulasDescriptionBoxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + formulasDescriptions.size() * FORMULAS_DESCRIPTION_LIST_ITEM_HEIGHT;
            if (formulasDescriptionBoxHeight > onePageAvailableHeight) {
                formulasDescriptionBoxHeight = onePageAvailableHeight;
            }
            addFormulasDescriptionBox(page, formulasDescriptionBoxHeight, leftSideOffsetY, formulasDescriptions);
            onePageAvailableHeight -= formulasDescriptionBoxHeight;
            leftSideOffsetY += formulasDescriptionBoxHeight;
        }

        // The cal-check box is drawn once, with its own title, and the field is cleared so later
        // pages do not draw it again.
        if (mCalCheckResult != null) {
            // Print Cal Check data
            float calCheckBoxHeight = PASS_FAIL_BOX_HEIGHT_SHORT + 20;
            if(calCheckBoxHeight > onePageAvailableHeight) {
                calCheckBoxHeight = onePageAvailableHeight;
            }

            addCalCheckPassFailBox(page, calCheckBoxHeight, leftSideOffsetY, mCalCheckResult, true);
            mCalCheckResult = null;
            leftSideOffsetY += calCheckBoxHeight;
            onePageAvailableHeight -= calCheckBoxHeight;
            if (onePageAvailableHeight <= 0) {
                return page;
            }
        }

        // Print Chem Elements from the Cal Check results
        if(calCheckChemResults.size() > 0) {
            // The extra 20 points leave room for a header row in the cal-check element box, which
            // is drawn without a title bar.
            float calCheckChemElementsBoxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + calCheckChemResults.size() * LIST_ITEM_HEIGHT + 20;
            if(calCheckChemElementsBoxHeight > onePageAvailableHeight) {
                calCheckChemElementsBoxHeight = onePageAvailableHeight;
            }

            addChemElementsBox(page, calCheckChemElementsBoxHeight, leftSideOffsetY, calCheckChemResults, appType, isFirstPage, false, null, result.isPlated());

            leftSideOffsetY += calCheckChemElementsBoxHeight + VERTICAL_BOXES_OFFSET + 20;
            onePageAvailableHeight -= calCheckChemElementsBoxHeight + VERTICAL_BOXES_OFFSET + 20;
            if (onePageAvailableHeight <= 0) {
                return page;
            }
        }


        if (mExportData.isShowSpectra() && spectraList != null && !spectraList.isEmpty()) {
            Cell legendCell = new Cell(mFontMedium);
            float legendCellHeight = legendCell.getHeight();
            // Spectra height = 330 + one legend row per spectrum + 15, e.g. 330 + 3 x 15 + 15 =
            // 390 when a legend cell is 15 high.
            float heightOfSpectraBoxWithLegend = SPECTRA_BOX_HEIGHT + (legendCellHeight * spectraList.size()) + SPECTRA_LEGEND_PADDING;

            // Must fit in both columns, because the box spans the full page width below both of
            // them. Otherwise the list stays and another page is tried, unless this later page is
            // still empty, in which case the box is drawn anyway.
            if (heightOfSpectraBoxWithLegend < Math.min(onePageAvailableHeight, infoBoxAvailableHeight)
                    || (!isFirstPage && leftSideOffsetY == PAGE_SIDE_PADDING && rightSideOffsetY == PAGE_SIDE_PADDING)) {
                // The box spans both columns, so it starts below whichever column currently ends
                // lower.
                addSpectraBox(page, spectraList, Math.max(rightSideOffsetY, leftSideOffsetY));
                onePageAvailableHeight -= heightOfSpectraBoxWithLegend;
                infoBoxAvailableHeight -= heightOfSpectraBoxWithLegend;
                leftSideOffsetY += heightOfSpectraBoxWithLegend;
                infoBoxOffsetY += heightOfSpectraBoxWithLegend;
                rightSideOffsetY += heightOfSpectraBoxWithLegend;
                spectraList.clear();
            }
        }

        // Adds 8 points of gap so the signature box does not touch the last content.
        mLastPageOffsetY = Math.max(rightSideOffsetY, leftSideOffsetY) + VERTICAL_BOXES_OFFSET;

        return page;
    }

    private static float getScalarsBoxHeight(IFormattedTestResult result, boolean isShowAllScalars, float onePageAvailableHeight) {
        // Counts the scalars to be shown: all of them, or only those with a nonzero IValue1 when
        // show-all is off. With 6 scalars of which 4 are nonzero, the height is 8 + 4 + 128 = 140,
        // capped at the room left.
        int size = result.getScalars().size();

        if (!isShowAllScalars) {
            size = 0;
            for (IResultItem scalar : result.getScalars()) {
                if (scalar.getIValue1() != 0) {//trim unmapped scalars if the setting "show all scalars" is set off
                    size++;
                }
            }
        }

        float boxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + size * LIST_ITEM_HEIGHT;
        if(boxHeight > onePageAvailableHeight) {
            boxHeight = onePageAvailableHeight;
        }
        return boxHeight;
    }

    private void addTextTestInfo(Page page, Map.Entry<String, String> field, Box testInfoItem) throws Exception {
        // Draws one text test-info row: a grey marker centred vertically ((32 - 23) / 2 = 4.5 from
        // the top), the uppercased key at 14 and the value at 26. The value is truncated to 164
        // points.
        final Box testInfoVerticalMarker = new Box();
        testInfoVerticalMarker.placeIn(testInfoItem, 0, (LIST_ITEM_HEIGHT - TEST_INFO_VERTICAL_DIVIDER_HEIGHT) / 2);
        testInfoVerticalMarker.setSize(DIVIDER_SIZE, TEST_INFO_VERTICAL_DIVIDER_HEIGHT);
        testInfoVerticalMarker.setColor(12632256);
        testInfoVerticalMarker.setFillShape(true);
        testInfoVerticalMarker.drawOn(page);

        TextLine info = new TextLine(mFontTestInfoKey, field.getKey().toUpperCase());
        info.placeIn(testInfoItem, INFO_ITEM_TEXT_X_OFFSET, TEST_INFO_ITEM_NAME_TOP_OFFSET);
        info.setColor(8421504);
        info.drawOn(page);

        info = new TextLine(mFontMedium, field.getValue());
        float availableWight = INFO_BOX_WIDTH - INFO_ITEM_TEXT_X_OFFSET;
        truncateTextLine(info, availableWight, mFontMedium);
        info.placeIn(testInfoItem, INFO_ITEM_TEXT_X_OFFSET, TEST_INFO_ITEM_VALUE_TOP_OFFSET);
        info.drawOn(page);
    }

    private float calculateTestInfoBoxHeight(Map<String, String> testInfoFields, HashMap<String, PdfImageEntity> barcodeImages, HashMap<String, PdfImageEntity> barcodeImages2D) {
        // Example: three fields, one of them a linear barcode, give 8 + 96 + 86 = 190. The barcode
        // field is counted both as a field and as an image.
        return VERTICAL_BOXES_OFFSET +
                testInfoFields.size() * LIST_ITEM_HEIGHT +
                barcodeImages.size() * BARCODE_IMAGE_LIST_ITEM_HEIGHT +
                barcodeImages2D.size() * BARCODE_IMAGE_LIST_ITEM_HEIGHT_2D;

    }

    private void truncateTextLine(TextLine text, float availableWight, Font font) {
        // Removes one character at a time until the text plus "..." fits, then appends "...". Text
        // that already fits is left unchanged.
        TextLine dots = new TextLine(font, THREE_DOTS);
        if (text.getWidth() > availableWight) {
            while (text.getWidth() + dots.getWidth() > availableWight) {
                text.setText(text.getText().substring(0, text.getText().length() - 1));
            }
            text.setText(text.getText() + THREE_DOTS);
        }
    }

    private void addBarcodeImagesInTestInfo(String title, Image photo, int imageHeight, Box infoBox, int infoBoxOffsetY, Page page) throws Exception {
        // Draws a barcode row: the uppercased field name as the label, then the image at (10, 23).
        // A vertical marker as tall as the label area plus the image runs alongside.
        final Box barcodeItem = new Box();
        barcodeItem.placeIn(infoBox, 0, infoBoxOffsetY + VERTICAL_BOXES_OFFSET);//incrementing 8 (VERTICAL_BOXES_OFFSET) just for better visual separation between items
        barcodeItem.setSize(INFO_BOX_WIDTH, TEST_INFO_VERTICAL_DIVIDER_HEIGHT + imageHeight);

        Box barcodeVerticalMarker = new Box();
        barcodeVerticalMarker.placeIn(barcodeItem, 0, (LIST_ITEM_HEIGHT - TEST_INFO_VERTICAL_DIVIDER_HEIGHT) / 2);
        barcodeVerticalMarker.setSize(DIVIDER_SIZE, TEST_INFO_VERTICAL_DIVIDER_HEIGHT + imageHeight);
        barcodeVerticalMarker.setColor(12632256);
        barcodeVerticalMarker.setFillShape(true);
        barcodeVerticalMarker.drawOn(page);

        TextLine info = new TextLine(mFontTestInfoKey, title.toUpperCase());
        info.placeIn(barcodeItem, INFO_ITEM_TEXT_X_OFFSET, TEST_INFO_ITEM_NAME_TOP_OFFSET);
        info.setColor(8421504);
        info.drawOn(page);

        photo.placeIn(barcodeItem);
        photo.setLocation(INFO_ITEM_TEXT_X_OFFSET, TEST_INFO_VERTICAL_DIVIDER_HEIGHT);

        photo.drawOn(page);

    }

    private void addCalCheckPassFailBox(Page page, float height, float offsetY, IFormattedTestResult calCheckResult, boolean showTitleDivider) throws Exception {
        // Draws a cal-check result box 8 points below offsetY. The coloured inner box is a further
        // 8 lower and 56 high. The title bar is drawn only when requested, and any result other
        // than Pass uses the fail colours.
        final Box calCheckBox = new Box();
        calCheckBox.setLocation(PAGE_SIDE_PADDING, offsetY + 8);
        calCheckBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, height);
        calCheckBox.setColor(16777215);

        if(showTitleDivider)
            addTitleWithDividerLine(page, calCheckBox, TITLE_CAL_CHECK, CHEM_ELEMENTS_BOX_WIDTH);

        final Box passFailCalCheckBox = new Box();
        passFailCalCheckBox.placeIn(calCheckBox, 0, 8);
        passFailCalCheckBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, PASS_FAIL_BOX_HEIGHT_SHORT);
        boolean isPass = PassFailResult.getPassFailResultByName(calCheckResult.getPassFailResult()) == PassFailResult.Pass;
        passFailCalCheckBox.setColor(NgExportUtils.getIntColorFromHex(isPass ? PASS_FAIL_BOX_COLOR_PASS : PASS_FAIL_BOX_COLOR_FAIL));
        passFailCalCheckBox.setFillShape(true);
        passFailCalCheckBox.drawOn(page);
        calCheckBox.drawOn(page);

        // analysis flag bit 64 = energy calibration
        boolean isCalibration = FlagUtil.isFlagSet(calCheckResult.getAnalysisFlags(), FlagManager.CALIBRATION);
        // Energy calibrations get their own title and skip the test id and date.
        final TextLine passFailGradeTitle = new TextLine(mFontSmall, isCalibration ? ENERGY_CAL_CHECK : CAL_CHECK);
        passFailGradeTitle.placeIn(passFailCalCheckBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, PASS_FAIL_GRADE_TITLE_Y_OFFSET);
        passFailGradeTitle.drawOn(page);

        if(!isCalibration) {
            TextLine testID = new TextLine(mFontMedium, String.format("#%s", calCheckResult.getTestId()));
            // The test id is right-aligned at 328 - width - 11, with the date under it at y 35.
            testID.placeIn(passFailCalCheckBox, CHEM_ELEMENTS_BOX_WIDTH - testID.getWidth() - CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, PASS_FAIL_GRADE_TITLE_Y_OFFSET);
            testID.drawOn(page);

            long timestamp = calCheckResult.getTestTimestamp();
            final TextLine testDate = new TextLine(mFontMedium, getFormattedDate(timestamp, mExportData.is24HourFormat()));
            testDate.placeIn(passFailCalCheckBox, CHEM_ELEMENTS_BOX_WIDTH - testDate.getWidth() - CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, CAL_CHECK_DATE_Y_OFFSET);
            testDate.drawOn(page);
        }

        final TextLine passFailResultLabel = new TextLine(mFontPassFailResult, calCheckResult.getPassFailResult().toUpperCase());
        passFailResultLabel.placeIn(passFailCalCheckBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, PASS_FAIL_GRADE_NAME_Y_OFFSET);
        passFailResultLabel.setColor(NgExportUtils.getIntColorFromHex(isPass ? PASS_FAIL_LABEL_COLOR_PASS : PASS_FAIL_LABEL_COLOR_FAIL));
        passFailResultLabel.drawOn(page);
    }

    private String getFormattedDate(long timestamp, boolean is24HourFormat) {
        // Builds the time text from DateUtil and appends ", MM/dd/yyyy" in the default locale, all
        // lowercased.
        final Date date = new Date(timestamp);
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String formattedDate = dateFormat.format(date).toLowerCase();
        String formattedTime = DateUtil.getTimeByHourFormat(timestamp, is24HourFormat).toLowerCase();
        return formattedTime + formattedDate;
    }

    private Map<String, String> getBeamItemMap(IBeamMetadata beam) {
        // The flags and order here match getNumberOfFieldsForBeam, so the rows drawn per beam
        // equal the height reserved for it.
        Map<String, String> beamItemMap = new LinkedHashMap<>();
        if (mExportData.isShowBeamName()) {
            beamItemMap.put(BEAM_KEY_NAME, beam.getBeamName());
        }
        if (mExportData.isShowBeamVoltage()) {
            beamItemMap.put(BEAM_KEY_VOLTAGE, String.valueOf(beam.getVoltage()));
        }
        if (mExportData.isShowBeamCurrent()) {
            beamItemMap.put(BEAM_KEY_CURRENT, String.valueOf(beam.getCurrent()));
        }
        if (mExportData.isShowBeamFilterPosition()) {
            beamItemMap.put(BEAM_KEY_FILTER_POSITION, String.valueOf(beam.getFilterPosition()));
        }
        if (mExportData.isShowBeamRealTime()) {
            beamItemMap.put(BEAM_KEY_REAL_TIME, String.valueOf(beam.getRealTime()));
        }
        if (mExportData.isShowBeamLiveTime()) {
            beamItemMap.put(BEAM_KEY_LIVE_TIME, String.valueOf(beam.getLiveTime()));
        }
        return beamItemMap;
    }

    /**
     * Height of one beam block: 18 points per enabled field, e.g. 4 fields give 72.
     */
    private double getOneBeamBoxHeight() {
        return getNumberOfFieldsForBeam() * BEAM_SETTINGS_ITEM_HEIGHT;
    }

    private int getNumberOfFieldsForBeam() {
        int count = 0;
        if (mExportData.isShowBeamName()) {
            count++;
        }
        if (mExportData.isShowBeamVoltage()) {
            count++;
        }
        if (mExportData.isShowBeamCurrent()) {
            count++;
        }
        if (mExportData.isShowBeamFilterPosition()) {
            count++;
        }
        if (mExportData.isShowBeamRealTime()) {
            count++;
        }
        if (mExportData.isShowBeamLiveTime()) {
            count++;
        }

        return count;
    }

    /**
     * Total rows over all beams, used only for the beam box height.
     */
    private float getNumberOfAllBeamFields(List<IBeamMetadata> beams) {
        return getNumberOfFieldsForBeam() * beams.size();
    }

    private boolean isBeamSettingsShown() {
        return mExportData.isShowBeamName() ||
                mExportData.isShowBeamVoltage() ||
                mExportData.isShowBeamCurrent() ||
                mExportData.isShowBeamFilterPosition() ||
                mExportData.isShowBeamLiveTime() ||
                mExportData.isShowBeamRealTime();
    }

    private void addSignatureBox(Page page, float offsetY) throws Exception {
        // The signature box spans the page between the margins at the given y and is 35 high. Both
        // labels sit on its bottom line and their underlines 3 points lower.
        float pageWidth = page.getWidth();
        float boxWidth = pageWidth - PAGE_SIDE_PADDING * 2;

        Box box = new Box();
        box.setPosition(PAGE_SIDE_PADDING, offsetY);
        box.setSize(boxWidth, SIGNATURE_BOX_HEIGHT);

        final TextLine signatureLabel = new TextLine(mFontMedium, SIGNATURE);
        signatureLabel.placeIn(box, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, SIGNATURE_BOX_HEIGHT);
        signatureLabel.drawOn(page);

        final TextLine dateLabel = new TextLine(mFontMedium, DATE);
        // The date label starts at x 360 inside the box, which is the 328-wide left column plus
        // 32.
        dateLabel.placeIn(box, CHEM_ELEMENTS_BOX_WIDTH + INFO_BOX_Y_OFFSET, SIGNATURE_BOX_HEIGHT);
        dateLabel.drawOn(page);

        final Box firstDivider = new Box();
        // The signature line starts 16 points after the label and is 328 minus the label width
        // long.
        firstDivider.placeIn(box, signatureLabel.getWidth() + VERTICAL_BOXES_OFFSET * 2, SIGNATURE_DIVIDER_HEIGHT);
        firstDivider.setSize(CHEM_ELEMENTS_BOX_WIDTH - signatureLabel.getWidth(), DIVIDER_SIZE);
        firstDivider.setColor(NgExportUtils.getIntColorFromHex(COLOR_BLACK));
        firstDivider.setFillShape(true);
        firstDivider.drawOn(page);

        final Box secondDivider = new Box();
        // The date line starts at the date label width + 328 + 40 and is 174 - date width - 32
        // long.
        secondDivider.placeIn(box, dateLabel.getWidth() + CHEM_ELEMENTS_BOX_WIDTH + (PAGE_SIDE_PADDING - LIST_TITLE_LINE_HEIGHT), SIGNATURE_DIVIDER_HEIGHT);
        secondDivider.setSize(INFO_BOX_WIDTH - dateLabel.getWidth() - INFO_BOX_Y_OFFSET, DIVIDER_SIZE);
        secondDivider.setColor(NgExportUtils.getIntColorFromHex(COLOR_BLACK));
        secondDivider.setFillShape(true);
        secondDivider.drawOn(page);
    }

    private void addSpectraBox(Page page, List<SpectraEntity> spectraList, float offsetY) throws Exception {
        // The box starts 15 points below offsetY. The chart starts 15 points below the box top and
        // is 300 high, and the legend table goes below the 330-high box.
        float pageWidth = page.getWidth();
        float boxWidth = pageWidth - PAGE_SIDE_PADDING * 2;

        Box box = new Box();
        float boxOffsetY = offsetY + SPECTRA_LEGEND_PADDING;
        box.setPosition(PAGE_SIDE_PADDING, boxOffsetY);
        box.setSize(boxWidth, SPECTRA_BOX_HEIGHT);
        addTitleWithDividerLine(page, box, TITLE_SPECTRA, boxWidth);

        Chart chart = new Chart(mFontMedium, mFontMedium);
        chart.setXAxisTitle(mSpectraXAxisTitle);
        chart.setYAxisTitle(mSpectraYAxisTitle);
        chart.setData(getProcessedSpectraData(spectraList));
        chart.setPosition(PAGE_SIDE_PADDING, boxOffsetY + SPECTRA_GRAPH_Y_OFFSET);
        chart.setSize(boxWidth, SPECTRA_GRAPH_HEIGHT);
        chart.drawOn(page);

        addTableToChart(page, spectraList, mFontMedium, offsetY);
    }

    private void addTableToChart(Page page, List<SpectraEntity> spectraList, Font font, float offsetY) throws Exception {
        // One legend row per spectrum: a filled dot in the spectrum's colour, padded 15 on the
        // right, then its name, with no borders.
        Table table = new Table();
        final List<List<Cell>> tableData = new ArrayList<>();
        for (int i = 0; i < spectraList.size(); i++) {
            List<Cell> tableRow = new ArrayList<>();
            Point circle = new Point();
            circle.setRadius(SPECTRA_LEGEND_RADIUS);
            circle.setFillShape(true);
            circle.setColor(getSpectraColor(i));
            Cell cell = new Cell(font);
            cell.setPoint(circle);
            cell.setRightPadding(SPECTRA_LEGEND_PADDING);
            cell.setNoBorders();
            tableRow.add(cell);

            cell = new Cell(font);
            cell.setText(spectraList.get(i).getName());
            cell.setNoBorders();
            tableRow.add(cell);

            tableData.add(tableRow);
        }

        table.setData(tableData);
        table.autoAdjustColumnWidths();
        table.setPosition(PAGE_SIDE_PADDING, offsetY + SPECTRA_LEGEND_PADDING + SPECTRA_BOX_HEIGHT);
        table.drawOn(page);
    }

    private int getSpectraColor(int index) {
        // Indexes 0 to 4 get their own colour; every higher index returns the sixth.
        switch (index) {
            case 0:
                return NgExportUtils.getIntColorFromHex(SPECTRA_GRAPH_COLOR_1);
            case 1:
                return NgExportUtils.getIntColorFromHex(SPECTRA_GRAPH_COLOR_2);
            case 2:
                return NgExportUtils.getIntColorFromHex(SPECTRA_GRAPH_COLOR_3);
            case 3:
                return NgExportUtils.getIntColorFromHex(SPECTRA_GRAPH_COLOR_4);
            case 4:
                return NgExportUtils.getIntColorFromHex(SPECTRA_GRAPH_COLOR_5);
            default:
                return NgExportUtils.getIntColorFromHex(SPECTRA_GRAPH_COLOR_6);
        }
    }

    private List<List<Point>> getProcessedSpectraData(List<SpectraEntity> spectraList) {
        // Converts each spectrum into chart points in its colour, joined by 0.5-wide lines. Points
        // with a negative x or y are dropped.
        List<List<Point>> chartData = new ArrayList<>();
        for (int i = 0; i < spectraList.size(); i++) {
            List<Point> points = new ArrayList<>();
            List<com.jalradex.math.Point> spectraPoints = spectraList.get(i).getPoints();
            for (int j = 0; j < spectraPoints.size(); j++) {
                if (spectraPoints.get(j).getX() < 0 || spectraPoints.get(j).getY() < 0) {
                    continue;
                }

                Point point = new Point();
                point.setColor(getSpectraColor(i));
                point.setPosition(spectraPoints.get(j).getX(), spectraPoints.get(j).getY());
                point.setFillShape(true);
                point.setDrawLineTo(true);
                point.setLineWidth(0.5);
                point.setShape(-1);
                points.add(point);
            }
            chartData.add(points);
        }

        return chartData;
    }

    private void addFormulasBox(Page page, float height, float offsetY, @Nonnull List<IFormattedChemResult> formulas) throws Exception {
        // Rows are drawn while (i + 1) x 32 is below the box height and are removed from the list.
        // For example, a height of 100 draws 3 rows (96 < 100) and leaves the rest for the next
        // page.
        final Box formulasBox = new Box();
        formulasBox.setPosition(PAGE_SIDE_PADDING, offsetY);
        formulasBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, height);
        final String formulasTitle = mAssetData.getFormulasTitle();
        addTitleWithDividerLine(page, formulasBox, formulasTitle == null ? TITLE_FORMULAS : formulasTitle, CHEM_ELEMENTS_BOX_WIDTH);

        Iterator<IFormattedChemResult> iterator = formulas.listIterator();
        int i = 0;
        while (iterator.hasNext() && ((i + 1) * LIST_ITEM_HEIGHT) < height) {
            final IFormattedChemResult formula = iterator.next();

            final Box actionLevelItem = new Box();
            actionLevelItem.placeIn(formulasBox, 0, VERTICAL_BOXES_OFFSET + i * LIST_ITEM_HEIGHT);
            actionLevelItem.setSize(CHEM_ELEMENTS_BOX_WIDTH, LIST_ITEM_HEIGHT);

            final TextLine actionLevel = new TextLine(mFontSymbol, formula.getName());
            actionLevel.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
            actionLevel.drawOn(page);

            final String formulaPercent = formula.getValueString();
            // A value containing "/" is split over two lines and must contain a space. The text
            // before the first space is line one and the text after the last space is line two:
            // "0.12 / 0.40" gives "0.12" and "0.40".
            if (formulaPercent.contains("/")) {
                TextLine actionLevel2 = new TextLine(mFontMedium, formulaPercent.substring(0, formulaPercent.indexOf(" ")));
                actionLevel2.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_FIRST_LINE_TOP_OFFSET);
                // RA values are coloured by whether they were detected, nominal or LE values get
                // the nominal colour, and all others use colour 0.
                actionLevel2.setColor(formula.isRa()
                        ? NgExportUtils.getIntColorFromHex(formula.isDetected() ? COLOR_ELEMENT_PRO_VALID : COLOR_ELEMENT_PRO_INVALID)
                        : formula.isNominal() || formula.isLe() ? NgExportUtils.getIntColorFromHex(NOMINAL_ELEMENT_COLOR) : 0);
                actionLevel2.drawOn(page);

                actionLevel2 = new TextLine(mFontSmall, formulaPercent.substring(formulaPercent.lastIndexOf(" ") + 1));
                actionLevel2.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_SECOND_LINE_TOP_OFFSET);
                actionLevel2.drawOn(page);
            } else {
                final TextLine actionLevel2 = new TextLine(mPercentageFont, formulaPercent);
                actionLevel2.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
                actionLevel2.drawOn(page);
            }

            // The pass/fail marker appears only for active action-level results, the same ones
            // that put an element into the formula list.
            showPfMarker(page, actionLevelItem, formula.getActionLevelResult());

            if (mDisplaySettings.isShowUncertaintyEnabled()) {
                final String formulaPrecision = formula.getPrecisionString();
                if (formulaPrecision != null) {
                    final TextLine actionLevel2 = new TextLine(mPrecisionFont, formulaPrecision);
                    actionLevel2.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_UNCERTAINTY_X_OFFSET, CHEM_ELEMENT_ITEM_UNCERTAINTY_TOP_OFFSET);
                    actionLevel2.setColor(8421504);
                    actionLevel2.drawOn(page);
                }
            }

            drawChemBoxDivider(page, actionLevelItem);

            iterator.remove();
            i++;
        }
    }

    private void addFormulasDescriptionBox(Page page, float height, float offsetY, @Nonnull Map<String, String> formulasDescriptions) throws Exception {
        // Draws formula name/description pairs in 23-point rows while (i + 1) x 23 is below the
        // height, removing each drawn entry. The order follows the HashMap it is given.
        final Box formulasBox = new Box();
        formulasBox.setPosition(PAGE_SIDE_PADDING, offsetY);
        formulasBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, height);
        final String formulasTitle = mAssetData.getFormulasTitle();
        addTitleWithDividerLine(page, formulasBox, formulasTitle == null ? TITLE_FORMULAS : formulasTitle, CHEM_ELEMENTS_BOX_WIDTH);

        Iterator<Map.Entry<String, String>> iterator = formulasDescriptions.entrySet().iterator();
        int i = 0;
        while (iterator.hasNext() && ((i + 1) * FORMULAS_DESCRIPTION_LIST_ITEM_HEIGHT) < height) {
            final Map.Entry<String, String> entry = iterator.next();

            final Box actionLevelItem = new Box();
            actionLevelItem.placeIn(formulasBox, 0, VERTICAL_BOXES_OFFSET + i * FORMULAS_DESCRIPTION_LIST_ITEM_HEIGHT);
            actionLevelItem.setSize(CHEM_ELEMENTS_BOX_WIDTH, FORMULAS_DESCRIPTION_LIST_ITEM_HEIGHT);

            final TextLine actionLevel = new TextLine(mFontSymbolFormula, entry.getKey());
            actionLevel.placeIn(actionLevelItem, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, FORMULA_ITEM_SYMBOL_TOP_OFFSET);
            actionLevel.drawOn(page);

            final TextLine actionLevel2 = new TextLine(mFontMedium, entry.getValue());
            actionLevel2.placeIn(actionLevelItem, FORMULA_ITEM_DESCRIPTION_X_OFFSET, FORMULA_ITEM_SYMBOL_TOP_OFFSET);
            actionLevel2.drawOn(page);

            Box divider = new Box();
            divider.placeIn(actionLevelItem, 0, FORMULAS_DESCRIPTION_LIST_ITEM_HEIGHT - DIVIDER_SIZE);
            divider.setSize(CHEM_ELEMENTS_BOX_WIDTH, DIVIDER_SIZE);
            divider.setColor(NgExportUtils.getIntColorFromHex(DIVIDER_COLOR));
            divider.setFillShape(true);
            divider.drawOn(page);

            iterator.remove();
            i++;
        }
    }

    private void addMergedSummaryBox(Page page, float height, float offsetY, @Nonnull Map<String, String> xrfSummary,
                                     @Nonnull Map<String, String> libsSummary) throws Exception {
        // Draws the full-width (524 on a 612 page) XRF/LIBS summary table: a header row, then one
        // 20-point row per key, starting at 8 + (i + 1) x 20. Both maps are walked together and
        // drained together, so they must hold the same keys in the same order.
        float pageWidth = page.getWidth();
        float boxWidth = pageWidth - PAGE_SIDE_PADDING * 2;
        final Box summaryBox = new Box();
        summaryBox.setPosition(PAGE_SIDE_PADDING, offsetY + VERTICAL_BOXES_OFFSET);
        summaryBox.setSize(boxWidth, height);
        final String summaryTitle = mAssetData.getMergedSummaryTitle();
        addTitleWithDividerLine(page, summaryBox, summaryTitle == null ? TITLE_MERGE_INFO : summaryTitle, boxWidth);

        final Box headerItem = new Box();
        headerItem.placeIn(summaryBox, 0, VERTICAL_BOXES_OFFSET);
        headerItem.setSize(boxWidth, MERGED_SUMMARY_LIST_ITEM_HEIGHT);

        TextLine actionLevel = new TextLine(mFontSymbolFormula, "XRF");
        actionLevel.placeIn(headerItem, MERGED_SUMMARY_XRF_X_OFFSET, MERGED_SUMMARY_ITEM_TOP_OFFSET);
        actionLevel.drawOn(page);

        actionLevel = new TextLine(mFontSymbolFormula, "LIBS");
        actionLevel.placeIn(headerItem, MERGED_SUMMARY_LIBS_X_OFFSET, MERGED_SUMMARY_ITEM_TOP_OFFSET);
        actionLevel.drawOn(page);

        Box divider = new Box();
        divider.placeIn(headerItem, 0, MERGED_SUMMARY_LIST_ITEM_HEIGHT - DIVIDER_SIZE);
        divider.setSize(boxWidth, DIVIDER_SIZE);
        divider.setColor(NgExportUtils.getIntColorFromHex(DIVIDER_COLOR));
        divider.setFillShape(true);
        divider.drawOn(page);

        Iterator<Map.Entry<String, String>> xrfIterator = xrfSummary.entrySet().iterator();
        Iterator<Map.Entry<String, String>> libsIterator = libsSummary.entrySet().iterator();

        int i = 0;
        while (xrfIterator.hasNext() && ((i + 1) * MERGED_SUMMARY_LIST_ITEM_HEIGHT) < height) {
            final Map.Entry<String, String> entryXrf = xrfIterator.next();
            final Map.Entry<String, String> entryLibs = libsIterator.next();

            final Box summaryItem = new Box();
            summaryItem.placeIn(summaryBox, 0, VERTICAL_BOXES_OFFSET + (i + 1) * MERGED_SUMMARY_LIST_ITEM_HEIGHT);
            summaryItem.setSize(boxWidth, MERGED_SUMMARY_LIST_ITEM_HEIGHT);

            TextLine text = new TextLine(mFontTestInfoKey, entryXrf.getKey());
            text.placeIn(summaryItem, MERGED_SUMMARY_KEY_X_OFFSET, MERGED_SUMMARY_ITEM_TOP_OFFSET);
            text.setColor(8421504);
            text.drawOn(page);
            text.setColor(0);

            // Identity comparison works here because the keys are put into the maps as the
            // constant itself; the grade-match row uses the bold font.
            Font font = entryXrf.getKey() == MERGED_SUMMARY_GRADE_MATCH ? mFontSymbolFormula : mFontMedium;

            // A grade with a score ("name / 87") is drawn in two fonts by addSummaryGrade; other
            // values are drawn as one text line.
            if (entryXrf.getKey() == MERGED_SUMMARY_GRADE_MATCH && entryXrf.getValue().contains(SLASH_WITH_SPACES)) {
                addSummaryGrade(page, summaryItem, entryXrf.getValue(), MERGED_SUMMARY_XRF_X_OFFSET);
            } else {
                text = new TextLine(font, entryXrf.getValue());
                text.placeIn(summaryItem, MERGED_SUMMARY_XRF_X_OFFSET, MERGED_SUMMARY_ITEM_TOP_OFFSET);
                text.drawOn(page);
            }

            if (entryXrf.getKey() == MERGED_SUMMARY_GRADE_MATCH && entryLibs.getValue().contains(SLASH_WITH_SPACES)) {
                addSummaryGrade(page, summaryItem, entryLibs.getValue(), MERGED_SUMMARY_LIBS_X_OFFSET);
            } else {
                text = new TextLine(font, entryLibs.getValue());
                text.placeIn(summaryItem, MERGED_SUMMARY_LIBS_X_OFFSET, MERGED_SUMMARY_ITEM_TOP_OFFSET);
                text.drawOn(page);
            }

            // The same divider box is moved to each row and drawn again.
            divider.placeIn(summaryItem, 0, MERGED_SUMMARY_LIST_ITEM_HEIGHT - DIVIDER_SIZE);
            divider.drawOn(page);

            xrfIterator.remove();
            libsIterator.remove();

            i++;
        }
    }

    private void addSummaryGrade(Page page, Box container, String gradeWithScore, float offset) throws Exception {
        // Example: "316L / 92" draws "316L" in the bold font and then " / 92" in the small font
        // right after it.
        String grade = gradeWithScore.substring(0, gradeWithScore.indexOf(SLASH_WITH_SPACES));
        TextLine text = new TextLine(mFontSymbolFormula, grade);
        text.placeIn(container, offset, MERGED_SUMMARY_ITEM_TOP_OFFSET);
        text.drawOn(page);

        String scoreSplash = gradeWithScore.substring(gradeWithScore.indexOf(SLASH_WITH_SPACES), gradeWithScore.length());
        float gradeWidth = text.getWidth();

        text = new TextLine(mFontSmall, scoreSplash);
        text.placeIn(container, offset + gradeWidth, MERGED_SUMMARY_ITEM_TOP_OFFSET);
        text.drawOn(page);
    }

    private void addChemElementsBox(Page page, float height, float offsetY, @Nonnull List<IFormattedChemResult> chemResults, ApplicationType appType, boolean isFirstPage, boolean showTitleDivider, Image redLibsIcon, Boolean isPlated) throws Exception {
        // Draws the element box. It optionally has a title, an RA column header for RA-based
        // types, and a gold karat band on first precious-metals pages. Element rows start below
        // these headers.
        final Box elementsBox = new Box();
        elementsBox.setPosition(PAGE_SIDE_PADDING, offsetY);
        elementsBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, height);
        if(showTitleDivider) {
            final String chemElementTitle = mAssetData.getChemElementsTitle();
            addTitleWithDividerLine(page, elementsBox, chemElementTitle == null ? TITLE_CHEM_ELEMENTS : chemElementTitle, CHEM_ELEMENTS_BOX_WIDTH);
        }

        float headerHeight = 0;

        // The RA header row is 12 high and labels the value column, plus the lines column when
        // uncertainty is shown.
        if (appType.isRaBased()) {
            headerHeight += CHEM_ELEMENTS_ELEMENT_PRO_HEADER_HEIGHT;
            final Box elementProHeaderBox = new Box();
            elementProHeaderBox.placeIn(elementsBox, 0, VERTICAL_BOXES_OFFSET);
            elementProHeaderBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, CHEM_ELEMENTS_ELEMENT_PRO_HEADER_HEIGHT);

            TextLine headerText = new TextLine(mFontInlineTitle, TITLE_RA);
            headerText.placeIn(elementProHeaderBox, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, headerText.getHeight());
            headerText.drawOn(page);

            if (mDisplaySettings.isShowUncertaintyEnabled()) {
                headerText = new TextLine(mFontInlineTitle, TITLE_LINES);
                headerText.placeIn(elementProHeaderBox, CHEM_ELEMENT_ITEM_UNCERTAINTY_X_OFFSET, headerText.getHeight());
                headerText.drawOn(page);
            }

            final Box divider = new Box();
            divider.placeIn(elementProHeaderBox, 0, CHEM_ELEMENTS_ELEMENT_PRO_HEADER_HEIGHT - DIVIDER_SIZE_ELEMENT_PRO_HEADER);
            divider.setSize(CHEM_ELEMENTS_BOX_WIDTH, DIVIDER_SIZE_ELEMENT_PRO_HEADER);
            divider.setColor(NgExportUtils.getIntColorFromHex(DIVIDER_COLOR));
            divider.setFillShape(true);
            divider.drawOn(page);
        }

        // Only on the first page, and only for the first gold entry found; the loop breaks after
        // it whether or not a band was drawn.
        if(isFirstPage && appType == ApplicationType.PreciousMetals) {
            for (IFormattedChemResult result: chemResults) {
                if(result.getElement() == AtomicElement.Gold) {
                    double concentration = result.getValue();
                    // By Java precedence this reads: concentration > 5, OR (plated AND the type
                    // has no cal check). A 3.0 concentration that is plated on such a type still
                    // gets a band.
                    if (concentration > GOLD_KARAT_THRESHOLD || (isPlated != null && isPlated) && !appType.isCalCheckEnabled()) {
                        final Box karatBox = new Box();
                        karatBox.placeIn(elementsBox, 0, VERTICAL_BOXES_OFFSET);
                        // The band adds 110 / 5.5 = 20 points to the header height, pushing the
                        // element rows down.
                        headerHeight += PM_PLUS_CHEM_ELEM_Y_OFFSET / 5.5f;
                        String value = KaratUtils.getKaratValue(concentration, mDisplaySettings.getKaratPrecision());
                        String karatText;
                        // The plating wording also needs plate-id display turned on; otherwise the
                        // band shows only "N Karat".
                        if (isPlated != null && isPlated && mDisplaySettings.isShowPlateIdEnabled() && !appType.isCalCheckEnabled()) {
                            karatText = String.format(Locale.getDefault(), "Gold Plating Possible | %s Karat", value);
                        }
                        else {
                            karatText = value.concat(" Karat");
                        }
                        addKaratLine(page, karatBox, karatText);

                        Box divider = new Box();
                        divider.placeIn(karatBox, 0, CHEM_ELEMENT_ITEM_COLOR_MARKER_HEIGHT + DIVIDER_SIZE_ELEMENT_PRO_HEADER);
                        divider.setSize(CHEM_ELEMENTS_BOX_WIDTH, DIVIDER_SIZE_ELEMENT_PRO_HEADER);
                        divider.setColor(NgExportUtils.getIntColorFromHex(DIVIDER_COLOR));
                        divider.setFillShape(true);
                        divider.drawOn(page);
                    }
                    break;
                }
            }
        }


        // The row check ignores the header height, which the caller adds to its own height sum.
        Iterator<IFormattedChemResult> iterator = chemResults.listIterator();
        int i = 0;
        while (iterator.hasNext() && ((i + 1) * LIST_ITEM_HEIGHT) < height) {
            final IFormattedChemResult chemResult = iterator.next();

            addChemResult(page, elementsBox, chemResult, appType, headerHeight, i, redLibsIcon);

            iterator.remove();
            i++;
        }
    }

    private void addChemResult(Page page, Box elementsBox, IFormattedChemResult chemResult, ApplicationType appType, float headerHeight, int rowIdx, Image redLibsIcon) throws Exception {
        // Draws one element row at y = 8 + headerHeight + 32 x rowIdx: symbol and description on
        // the left, value at x 84, uncertainty at 170, and an optional grade-range marker on the
        // right.
        final Box elemItem = new Box();
        elemItem.placeIn(elementsBox, 0, VERTICAL_BOXES_OFFSET + headerHeight + rowIdx * LIST_ITEM_HEIGHT);
        elemItem.setSize(CHEM_ELEMENTS_BOX_WIDTH, LIST_ITEM_HEIGHT);

        String elementName = chemResult.getName();
        // For lead-paint results the Greek-letter pseudo elements are shown as the words Alpha,
        // Beta and Gamma.
        if (appType == ApplicationType.LeadPaint) {
            elementName = setDisplayNameForPseudoElement(elementName);
        }

        final TextLine element = new TextLine(mFontSymbol, elementName);
        element.placeIn(elemItem, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, CHEM_ELEMENT_ITEM_SYMBOL_TOP_OFFSET);
        element.setColor(chemResult.isNominal() || chemResult.isLe() ? NgExportUtils.getIntColorFromHex(NOMINAL_ELEMENT_COLOR) : 0);
        element.drawOn(page);

        // Marks the element with the red icon just right of the symbol (2-point gap, y 5) when its
        // name is in the merged mark list.
        if (redLibsIcon != null && mLibsChemElementsToMark != null && mLibsChemElementsToMark.contains(elementName)) {
            float scaleWidth = MERGED_TESTS_ICONS_MAX_SIZE / redLibsIcon.getWidth();
            float scaleHeight = MERGED_TESTS_ICONS_MAX_SIZE / redLibsIcon.getHeight();

            redLibsIcon.scaleBy(Math.min(scaleWidth, scaleHeight));
            redLibsIcon.placeIn(elemItem);
            redLibsIcon.setLocation(CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET + element.getWidth() + MERGED_TESTS_ICONS_X_OFFSET,
                    5.0f);
            redLibsIcon.drawOn(page);
        }

        final TextLine element_2 = new TextLine(mFontDescription, chemResult.getDescription());
        element_2.placeIn(elemItem, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, CHEM_ELEMENT_ITEM_NAME_TOP_OFFSET);
        element_2.setColor(chemResult.isNominal() || chemResult.isLe() ? NgExportUtils.getIntColorFromHex(NOMINAL_ELEMENT_COLOR) : 0);
        element_2.drawOn(page);

        final String percent = chemResult.getValueString();
        // Same two-line split as in the formula box: first token on line one, last token on line
        // two, so the value must contain a space.
        if (percent.contains("/")) {
            TextLine percent2 = new TextLine(mFontMedium, percent.substring(0, percent.indexOf(" ")));
            percent2.placeIn(elemItem, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_FIRST_LINE_TOP_OFFSET);
            percent2.setColor(chemResult.isRa()
                    ? NgExportUtils.getIntColorFromHex(chemResult.isDetected() ? COLOR_ELEMENT_PRO_VALID : COLOR_ELEMENT_PRO_INVALID)
                    : chemResult.isNominal() || chemResult.isLe() ? NgExportUtils.getIntColorFromHex(NOMINAL_ELEMENT_COLOR) : 0);
            percent2.drawOn(page);

            percent2 = new TextLine(mFontSmall, percent.substring(percent.lastIndexOf(" ") + 1));
            percent2.placeIn(elemItem, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_SECOND_LINE_TOP_OFFSET);
            percent2.drawOn(page);
        } else {
            final TextLine percent2 = new TextLine(mPercentageFont, percent);
            percent2.placeIn(elemItem, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
            percent2.setColor(chemResult.isRa()
                    ? NgExportUtils.getIntColorFromHex(chemResult.isDetected() ? COLOR_ELEMENT_PRO_VALID : COLOR_ELEMENT_PRO_INVALID)
                    : chemResult.isNominal() || chemResult.isLe() ? NgExportUtils.getIntColorFromHex(NOMINAL_ELEMENT_COLOR) : 0);
            percent2.drawOn(page);
        }


        if (mDisplaySettings.isShowUncertaintyEnabled()) {
            final String precision = chemResult.getPrecisionString();
            if (precision != null) {
                final TextLine precision2 = new TextLine(mPrecisionFont, precision);
                precision2.placeIn(elemItem, CHEM_ELEMENT_ITEM_UNCERTAINTY_X_OFFSET, CHEM_ELEMENT_ITEM_UNCERTAINTY_TOP_OFFSET);
                // Uncertainty is drawn in colour 0 for RA, in the nominal colour for nominal or LE
                // elements, and in grey otherwise.
                precision2.setColor(chemResult.isRa() ? 0 : chemResult.isNominal() || chemResult.isLe() ? NgExportUtils.getIntColorFromHex(NOMINAL_ELEMENT_COLOR) : 8421504);
                precision2.drawOn(page);
            }
        }

        String gradeRangeString = chemResult.getGradeRangeString();
        // Grade ranges are drawn only when the first grade was a real match and this element has a
        // range string.
        if (mIsShowGradeRange && !gradeRangeString.isEmpty()) {
            int markerColor = 16777215;
            int textColor = 16777215;
            switch (chemResult.getGradeComparisonState()) {
                case Positive:
                    markerColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_MARKER_COLOR_PASS);
                    textColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_TEXT_COLOR_PASS);
                    break;
                case Negative:
                    markerColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_MARKER_COLOR_FAIL);
                    textColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_TEXT_COLOR_FAIL);
                    break;
                case Borderline:
                    markerColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_MARKER_COLOR_INCONCLUSIVE);
                    textColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_TEXT_COLOR_INCONCLUSIVE);
                    break;
                default:
                    break;
            }

            final Box colorMarker = new Box();
            // The marker spans x 239 to 328, 5.5 points down the row.
            colorMarker.placeIn(elemItem, CHEM_ELEMENTS_BOX_WIDTH - CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH, 5.5f);
            colorMarker.setSize(CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH, CHEM_ELEMENT_ITEM_COLOR_MARKER_HEIGHT);
            colorMarker.setColor(markerColor);
            colorMarker.setFillShape(true);
            colorMarker.drawOn(page);

            final TextLine gradeRange = new TextLine(mGradeRangeFont, gradeRangeString);
            // The text is centred on the marker: x = 328 - (89 + w) / 2, so a 30-wide range starts
            // at 268.5, centred on 283.5.
            gradeRange.placeIn(elemItem, CHEM_ELEMENTS_BOX_WIDTH - ((CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH + gradeRange.getWidth()) / 2f), CHEM_ELEMENT_ITEM_UNCERTAINTY_TOP_OFFSET);
            gradeRange.setColor(textColor);
            gradeRange.drawOn(page);
        }

        drawChemBoxDivider(page, elemItem);
    }

    private void addTitleWithDividerLine(Page page, Box box, @Nonnull String title, float width) throws Exception {
        // Draws a section header as a grey bar broken by the title. For a 40-wide title, the left
        // bar runs 0 to 6, the text starts at 9.5, and the right bar runs from 53 to the given
        // width.
        Box titleLine = new Box();
        titleLine.placeIn(box, 0, 0);
        titleLine.setSize(LIST_TITLE_LINE_TEXT_OFFSET, LIST_TITLE_LINE_HEIGHT);
        titleLine.setColor(12632256);
        titleLine.setFillShape(true);
        titleLine.drawOn(page);

        TextLine titleTextLine = new TextLine(mFontInlineTitle, title);
        float titleLineEndX = LIST_TITLE_LINE_TEXT_OFFSET + titleTextLine.getWidth() + LIST_TITLE_LINE_TEXT_SIDE_OFFSET * 2;
        titleLine = new Box();
        titleLine.placeIn(box, titleLineEndX, 0);
        titleLine.setSize(width - titleLineEndX, LIST_TITLE_LINE_HEIGHT);
        titleLine.setColor(12632256);
        titleLine.setFillShape(true);
        titleLine.drawOn(page);

        titleTextLine.placeIn(box, LIST_TITLE_LINE_TEXT_OFFSET + LIST_TITLE_LINE_TEXT_SIDE_OFFSET, LIST_TITLE_LINE_HEIGHT);
        titleTextLine.setColor(8421504);
        titleTextLine.drawOn(page);
    }

    private void addKaratLine(Page page, Box box, @Nonnull String title) throws Exception {
        // A full-width 20-high gold band with the karat text centred: x = (328 - w) / 2, baseline
        // 13.
        final Box karatLine = new Box();
        karatLine.placeIn(box, 0, 0);
        karatLine.setSize(CHEM_ELEMENTS_BOX_WIDTH, CHEM_ELEMENT_ITEM_COLOR_MARKER_HEIGHT);
        karatLine.setColor(0xFFD700);
        karatLine.setFillShape(true);
        karatLine.drawOn(page);

        TextLine karatTextLine = new TextLine(mFontSymbolFormula, title);
        karatTextLine.placeIn(box, (CHEM_ELEMENTS_BOX_WIDTH - karatTextLine.getWidth()) / 2f, 13.0f);
        karatTextLine.setColor(0);
        karatTextLine.drawOn(page);
    }

    private void showPfMarker(Page page, Box box, ActionLevelResult actionLevelResult) throws Exception {
        // Draws nothing for null, Inactive or ConfigInvalid. Otherwise it draws the enum name in
        // capitals ("PASS") on a coloured tag at x 239. The tag is the text width plus 11 wide, so
        // the 5.5 inset leaves equal margins on both sides.
        if (actionLevelResult != null && actionLevelResult != ActionLevelResult.Inactive && actionLevelResult != ActionLevelResult.ConfigInvalid) {
            String text = actionLevelResult.name().toUpperCase();
            final TextLine pfText = new TextLine(mFontPassFailMarker, text);
            float textWidth = pfText.getWidth();

            int color = 16777215;
            switch (actionLevelResult) {
                case Pass:
                    color = NgExportUtils.getIntColorFromHex(FORMULA_MARKER_COLOR_PASS);
                    break;
                case Fail:
                    color = NgExportUtils.getIntColorFromHex(FORMULA_MARKER_COLOR_FAIL);
                    break;
                case Inconclusive:
                    color = NgExportUtils.getIntColorFromHex(FORMULA_MARKER_COLOR_INCONCLUSIVE);
                    break;
                default:
                    break;
            }

            final Box pfMarker = new Box();
            pfMarker.placeIn(box, CHEM_ELEMENTS_BOX_WIDTH - CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH, 7.2f);
            pfMarker.setSize(textWidth + 11, PF_MARKER_HEIGHT);
            pfMarker.setColor(color);
            pfMarker.setFillShape(true);
            pfMarker.drawOn(page);

            pfText.placeIn(pfMarker, PF_MARKER_TEXT_SIDE_OFFSET, PF_MARKER_TEXT_TOP_OFFSET);
            pfText.drawOn(page);
        }
    }

    private float drawECalDetails(List<IResultItem> details, float yOffset, Page page) throws Exception {
        // Draws the energy-calibration detail rows and returns the box height, 12 + 32 per item,
        // which the caller adds to the left cursor.
        float height = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + details.size() * LIST_ITEM_HEIGHT;
        final Box rangeBox = new Box();
        rangeBox.setPosition(PAGE_SIDE_PADDING, yOffset);
        rangeBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, height);
        addTitleWithDividerLine(page, rangeBox, CALIBRATION_DETAILS, CHEM_ELEMENTS_BOX_WIDTH);

        for (int i = 0; i < details.size(); i++) {
            IResultItem match = details.get(i);
            // The item's type ordinal picks the number format: 4 decimals for the slope, none for
            // the count and 2 for the rest.
            final CalibrationResultItemType type  = CalibrationResultItemType.fromOrdinal(match.getType());
            String format = "%.2f";
            if (type == CalibrationResultItemType.ECalSlope) {
                format = "%.4f";
            } else if (type == CalibrationResultItemType.ECalCount) {
                format = "%.0f";
            }
            final Box matchBox = new Box();
            matchBox.placeIn(rangeBox, 0, VERTICAL_BOXES_OFFSET + i * LIST_ITEM_HEIGHT);
            matchBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, LIST_ITEM_HEIGHT);

            // Non-error names lose their first four characters, so these names must be at least
            // four characters long.
            final String nameOutput = type == CalibrationResultItemType.Error ? match.getName() : match.getName().substring(4);
            final TextLine name = new TextLine(mFontPercent, nameOutput);
            name.placeIn(matchBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
            name.drawOn(page);

            // Error rows show the string value and the integer value; other rows show the first
            // and second double values in the chosen format.
            String value = type == CalibrationResultItemType.Error ? match.getSValue1() : String.format(Locale.getDefault(), format, match.getDValue1());
            TextLine actual = new TextLine(mPercentageFont, value);
            actual.placeIn(matchBox, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
            actual.setColor(0);
            actual.drawOn(page);

            int markerColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_MARKER_COLOR_FAIL);
            int textColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_TEXT_COLOR_FAIL);

            // Any nonzero IValue1 keeps the fail colours set just above.
            if (match.getIValue1() == 0) {//printing green color for passed items
                markerColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_MARKER_COLOR_PASS);
                textColor = NgExportUtils.getIntColorFromHex(GRADE_MATCH_TEXT_COLOR_PASS);
            }

            final Box colorMarker = new Box();
            colorMarker.placeIn(matchBox, CHEM_ELEMENTS_BOX_WIDTH - CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH, 5.5f);
            colorMarker.setSize(CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH, CHEM_ELEMENT_ITEM_COLOR_MARKER_HEIGHT);
            colorMarker.setColor(markerColor);
            colorMarker.setFillShape(true);
            colorMarker.drawOn(page);

            value = type == CalibrationResultItemType.Error ? String.valueOf(match.getIValue1()) : String.format(Locale.getDefault(), format, match.getDValue2());
            TextLine nominal = new TextLine(mGradeRangeFont, value);
            nominal.placeIn(matchBox, CHEM_ELEMENTS_BOX_WIDTH - ((CHEM_ELEMENT_ITEM_COLOR_MARKER_WIDTH + nominal.getWidth()) / 2f), CHEM_ELEMENT_ITEM_UNCERTAINTY_TOP_OFFSET);
            nominal.setColor(textColor);
            nominal.drawOn(page);

            drawChemBoxDivider(page, matchBox);

        }
        return height;
    }
    private float drawRangeMatches(String rangeTitle, List<IResultItem> matches, float yOffset, Page page) throws Exception {
        // Draws a titled box of range matches and returns its height. With no matches it draws one
        // "No Matches" row and returns 12 + 32 = 44.
        float height = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + matches.size() * LIST_ITEM_HEIGHT;
        final Box rangeBox = new Box();
        rangeBox.setPosition(PAGE_SIDE_PADDING, yOffset);
        rangeBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, height);
        addTitleWithDividerLine(page, rangeBox, rangeTitle, CHEM_ELEMENTS_BOX_WIDTH);

        if (matches.isEmpty()) {
            final Box matchBox = new Box();
            matchBox.placeIn(rangeBox, 0, VERTICAL_BOXES_OFFSET);
            matchBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, LIST_ITEM_HEIGHT);
            TextLine name = new TextLine(mFontPercent, NO_MATCHES);
            name.placeIn(matchBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
            name.drawOn(page);
            drawChemBoxDivider(page, matchBox);
            return height + LIST_ITEM_HEIGHT;
        }
        for (int i = 0; i < matches.size(); i++) {
            IResultItem match = matches.get(i);
            final Box matchBox = new Box();
            matchBox.placeIn(rangeBox, 0, VERTICAL_BOXES_OFFSET + i * LIST_ITEM_HEIGHT);
            matchBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, LIST_ITEM_HEIGHT);
            TextLine name = new TextLine(mFontPercent, match.getName());
            name.placeIn(matchBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
            name.drawOn(page);
            // Each match shows its name and a star box.
            drawStarBox(page, matchBox, match, mDisplaySettings.isShowHqiMatchEnabled());
            drawChemBoxDivider(page, matchBox);
        }
        return height;
    }

    private void drawChemBoxDivider(Page page, Box box) throws Exception {
        // A 1-point divider at the bottom of a 32-high row (y 31), spanning the 328-wide column.
        Box divider = new Box();
        divider.placeIn(box, 0, LIST_ITEM_HEIGHT - DIVIDER_SIZE);
        divider.setSize(CHEM_ELEMENTS_BOX_WIDTH, DIVIDER_SIZE);
        divider.setColor(NgExportUtils.getIntColorFromHex(DIVIDER_COLOR));
        divider.setFillShape(true);
        divider.drawOn(page);
    }

    private void drawStarBox(Page page, Box box, IResultItem match, boolean showHqiScore) throws Exception {
        // Draws a 62 x 24 box coloured by star count, holding either the HQI value or the stars.
        // Stars sit at x = 17 + offset + 14 x row and y = 4 + 8 = 12. One star gives 31, two give
        // 24 and 38, three give 17, 31 and 45, all centred on 31.
        int amountOfStars = match.getIValue3();
        final Box starBox = new Box();
        starBox.placeIn(box, 266, 3.5f);
        starBox.setSize(STAR_BOX_WIDTH, STAR_BOX_HEIGHT);

        String color = COLOR_ONE_STAR_BOX;
        if (amountOfStars == 2) {
            color = COLOR_TWO_STARS_BOX;
        } else if (amountOfStars == 3) {
            color = COLOR_THREE_STARS_BOX;
        }

        starBox.setColor(NgExportUtils.getIntColorFromHex(color));
        starBox.setFillShape(true);
        starBox.drawOn(page);

        // The HQI value is centred horizontally in the box with two decimals.
        if (showHqiScore) {
            String value = String.format(Locale.getDefault(), "%.2f", match.getDValue1());
            final TextLine hqiValue = new TextLine(mPercentageFont, value);
            hqiValue.placeIn(starBox, (STAR_BOX_WIDTH - hqiValue.getWidth()) / 2f, 15.5f);
            hqiValue.drawOn(page);
        } else {
            double horizontalInterval = 14;
            double verticalInterval = 8;
            // Get x from star 1, for star 2 or 3 get horizontal interval
            double starBoxPadding = 3 + horizontalInterval;
            // If there is only two stars, we adjust the width a bit here
            // Otherwise, get the position factor based on 1, 2 or 3 stars always starting from the initial position
            double firstStarOffset = amountOfStars == 2 ? horizontalInterval / 2 : ((amountOfStars) % 3) * horizontalInterval;
            // Get y from star 1, for star 2 or 3 always the same y, center of the box in case this changes
            final Point star = new Point(starBoxPadding + firstStarOffset, verticalInterval / 2f);
            star.setShape(7); // star shape
            star.setRadius(STAR_RADIUS);
            star.setColor(0);
            star.setFillShape(true);

            for (int row = 0; row < amountOfStars; row++) {
                star.placeIn(starBox, row * horizontalInterval, verticalInterval);
                star.drawOn(page);
            }
        }
    }

    private void drawScalars(List<IResultItem> scalars, boolean showAllScalars, float yOffset, float height, Page page) throws Exception {
        // Draws scalar rows while (i + 1) x 32 is below the height. Null items, and unmapped items
        // when show-all is off, are removed without using a row slot. Drawn items are removed too,
        // so whatever is left carries over.
        Box scalarsBox = new Box();
        scalarsBox.setPosition(PAGE_SIDE_PADDING, yOffset);
        scalarsBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, height);
        addTitleWithDividerLine(page, scalarsBox, SCALARS, CHEM_ELEMENTS_BOX_WIDTH);
        Iterator<IResultItem> iterator = scalars.listIterator();
        int i = 0;
        while (iterator.hasNext() && ((i + 1) * LIST_ITEM_HEIGHT) < height) {
            ScalarResult scalar = ScalarResult.fromResultItem(iterator.next());
            if (scalar == null || !showAllScalars && !scalar.isMapped()) {//trim unmapped scalars if the setting "show all scalars" is set off
                iterator.remove();
                continue;
            }
            Box itemBox = new Box();
            itemBox.placeIn(scalarsBox, 0, VERTICAL_BOXES_OFFSET + i * LIST_ITEM_HEIGHT);
            itemBox.setSize(CHEM_ELEMENTS_BOX_WIDTH, LIST_ITEM_HEIGHT);

            // Mapped scalars use the bold symbol font and unmapped ones the plain 12-point font,
            // for both name and value.
            Font font = scalar.isMapped() ? mFontSymbol : mFontPercent;
            TextLine name = new TextLine(font, scalar.getScalarName());
            name.placeIn(itemBox, CHEM_ELEMENT_ITEM_SYMBOL_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
            name.drawOn(page);

            String value = String.format(Locale.getDefault(), "%.2f", scalar.getValue());
            TextLine scalarValue = new TextLine(font, value);
            scalarValue.placeIn(itemBox, CHEM_ELEMENT_ITEM_PERCENT_X_OFFSET, CHEM_ELEMENT_ITEM_PERCENT_TOP_OFFSET);
            scalarValue.drawOn(page);

            drawChemBoxDivider(page, itemBox);

            iterator.remove();
            i++;
        }
    }

    private void addPageNumber(Page page, int pageNumber, int numberOfPages) throws Exception {
        // Draws the footer: a rule between the margins at 28 points above the bottom, and a white
        // box over it holding "n/N".
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();

        final Box pageBox = new Box();
        pageBox.setPosition(0, 0);
        pageBox.setSize(pageWidth, pageHeight);

        Line bottomDividerHorizontal = new Line(PAGE_SIDE_PADDING, DIVIDER_SIZE, pageWidth - PAGE_SIDE_PADDING, DIVIDER_SIZE);
        bottomDividerHorizontal.setWidth(DIVIDER_SIZE);
        bottomDividerHorizontal.placeIn(pageBox, 0, page.getHeight() - BOTTOM_LINE_Y);
        bottomDividerHorizontal.drawOn(page);

        final Box pageNumberBox = new Box();
        // On a 612 x 792 page the box is at (516, 754), so the 20-high box is centred vertically
        // on the rule at 764.
        pageNumberBox.setLocation(pageWidth - PAGE_Y_OFFSET - PAGE_SIDE_PADDING, pageHeight - BOTTOM_LINE_Y - PAGE_NUMBER_BOX_HEIGHT / 2);
        pageNumberBox.setSize(PAGE_NUMBER_BOX_WIDTH, PAGE_NUMBER_BOX_HEIGHT);
        pageNumberBox.setColor(16777215);
        pageNumberBox.setFillShape(true);
        pageNumberBox.drawOn(page);

        TextLine pageNumberText = new TextLine(mFontMedium, String.format(Locale.getDefault(), "%d/%d", pageNumber, numberOfPages));
        // The location is relative to the box, so the text is centred at ((30 - w) / 2, (20 + h) /
        // 2).
        pageNumberText.setLocation((PAGE_NUMBER_BOX_WIDTH - pageNumberText.getWidth()) / 2f, (PAGE_NUMBER_BOX_HEIGHT + pageNumberText.getHeight()) / 2f);
        pageNumberText.placeIn(pageNumberBox);
        pageNumberText.drawOn(page);
    }

    private static String formatLocation(double location) {
        // Six decimals in the default locale, e.g. 12.3456789 gives "12.345679", with the locale's
        // decimal separator.
        return String.format(Locale.getDefault(), "%.6f", location);
    }

    private static String setDisplayNameForPseudoElement(String elementName) {
        // Maps the alpha, beta and gamma escape characters to their display words; any other name
        // is returned unchanged.
        switch (elementName) {
            case "\u03b1":
                elementName = LEAD_PAINT_ALPHA_DISPLAY_NAME;
                break;
            case "\u03b2":
                elementName = LEAD_PAINT_BETA_DISPLAY_NAME;
                break;
            case "\u03b3":
                elementName = LEAD_PAINT_GAMMA_DISPLAY_NAME;
                break;
            default:
                break;
        }
        return elementName;
    }

    // endregion

    // region Merge public methods

    public void createMergedPDF(
            IExportAssetProvider assetData,
            IDisplaySettings displaySettings,
            IFormattedTestResult mergedResult,
            List<IFormattedChemResult> chemResults,
            NgPdfMergeExportOptions exportData,
            OutputStream out,
            IFormattedTestResult xrfResult,
            IFormattedTestResult libsResult,
            List<String> libsChemElementsToMark) throws Exception {
        // Merged counterpart of createPDF. It splits chemistry the same way, builds XRF and LIBS
        // summary maps and display preferences, and pages until all of them are consumed.
        // mergedResult, xrfResult and libsResult must not be null.
        mAssetData = assetData;
        mDisplaySettings = displaySettings;
        mMergeExportData = exportData;
        mLibsChemElementsToMark = libsChemElementsToMark;
        mIsShowGradeRange = false;

        PDF pdf = new PDF(out);

        initFonts(pdf);

        boolean showFormulas = exportData.isShowMergedFormulas();
        List<IFormattedChemResult> formulas = new ArrayList<>();
        List<IFormattedChemResult> chemElements = new ArrayList<>();
        Map<String, String> formulasDescriptions = new HashMap<>();

        int percentValueMaxLength = 0;
        int gradeRangeValueMaxLength = 0;

        if (chemResults != null) {
            for (IFormattedChemResult chemResult : chemResults) {
                percentValueMaxLength = Math.max(percentValueMaxLength, chemResult.getValueString().length());
                gradeRangeValueMaxLength = Math.max(gradeRangeValueMaxLength, chemResult.getGradeRangeString().length());
                // Same split as the single export, using the merged option flags.
                if (chemResult.isFormula() && chemResult.isComplex()) {
                    if (showFormulas) {
                        formulas.add(chemResult);
                    }
                    if (exportData.isShowMergedFormulaCalculations()) {
                        formulasDescriptions.put(chemResult.getName(), chemResult.getDescription());
                    }
                } else {
                    chemElements.add(chemResult);
                    if (showFormulas) {
                        final ActionLevelResult actionLevelResult = chemResult.getActionLevelResult();
                        if (actionLevelResult != null && actionLevelResult != ActionLevelResult.Inactive && actionLevelResult != ActionLevelResult.ConfigInvalid) {
                            formulas.add(chemResult);
                        }
                    }

                }
            }
        }

        initChemElementsFonts(percentValueMaxLength, gradeRangeValueMaxLength);

        // The page builder removes drawn entries from whichever map is chosen here.
        Map<String, String> testInfoFields = mMergeExportData.isShowMergedTestInfo() && mergedResult.getTestInfo() != null ? mergedResult.getTestInfo() : new HashMap<>();

        // Each summary flag adds the same key to both maps in the same order. The maps therefore
        // stay equal in size and key order, which addMergedSummaryBox relies on when it walks them
        // together.
        Map<String, String> libsSummary = new LinkedHashMap<>();
        Map<String, String> xrfSummary = new LinkedHashMap<>();

        if (mMergeExportData.isShowSummaryTestId()) {
            xrfSummary.put(MERGED_SUMMARY_TEST_ID, String.valueOf(xrfResult.getTestId()));
            libsSummary.put(MERGED_SUMMARY_TEST_ID, String.valueOf(libsResult.getTestId()));
        }

        if (mMergeExportData.isShowSummaryDate()) {
            xrfSummary.put(MERGED_SUMMARY_DATE, getFormattedDate(xrfResult.getTestTimestamp(), mMergeExportData.is24HourFormat()));
            libsSummary.put(MERGED_SUMMARY_DATE, getFormattedDate(libsResult.getTestTimestamp(), mMergeExportData.is24HourFormat()));
        }

        if (mMergeExportData.isShowSummarySerialNumber()) {
            xrfSummary.put(MERGED_SUMMARY_SERIAL_ID, String.valueOf(xrfResult.getSerialNumber()));
            libsSummary.put(MERGED_SUMMARY_SERIAL_ID, String.valueOf(libsResult.getSerialNumber()));
        }

        if (mMergeExportData.isShowSummaryGradeMatch()) {
            addGradeMatch(xrfResult, xrfSummary);
            addGradeMatch(libsResult, libsSummary);
        }

        if (mMergeExportData.isShowSummaryMode()) {
            // The mode row shows String.valueOf of the application type.
            xrfSummary.put(MERGED_SUMMARY_APP_MODE, String.valueOf(xrfResult.getType()));
            libsSummary.put(MERGED_SUMMARY_APP_MODE, String.valueOf(libsResult.getType()));
        }

        if (mMergeExportData.isShowSummaryCalibrationModeMatrixId()) {
            xrfSummary.put(MERGED_SUMMARY_CALIBRATION_MODEL, xrfResult.getModelName());
            libsSummary.put(MERGED_SUMMARY_CALIBRATION_MODEL, libsResult.getModelName());
        }

        if (mMergeExportData.isShowSummaryGpsLocation()) {
            xrfSummary.put(MERGED_SUMMARY_LOCATION, LocationUtils.convertDegToDms(xrfResult.getLatitude(), xrfResult.getLongitude()));
            libsSummary.put(MERGED_SUMMARY_LOCATION, LocationUtils.convertDegToDms(libsResult.getLatitude(), libsResult.getLongitude()));
        }

        // Display preferences are shown in the right column under their own title.
        Map<String, String> displayPrefs = new LinkedHashMap<>();
        if (mMergeExportData.isShowMergedDisplaySigma()) {
            displayPrefs.put(INFO_KEY_DISPLAY_SIGMA, String.valueOf(mDisplaySettings.getDisplaySigma()));
        }
        if (mMergeExportData.isShowMergedLodSigma()) {
            displayPrefs.put(INFO_KEY_LOD_SIGMA, String.valueOf(mDisplaySettings.getLodSigma()));
        }

        List<Page> pages = new ArrayList<>(1);
        pages.add(addPageWithMergedContent(pdf, mergedResult, formulas, chemElements, formulasDescriptions, testInfoFields, displayPrefs, libsSummary, xrfSummary, libsResult.getTestId(), xrfResult.getTestId(), true));
        // The loop tests xrfSummary but not libsSummary, because the summary box drains both maps
        // together.
        while (formulas.size() > 0 || chemElements.size() > 0 || formulasDescriptions.size() > 0 || testInfoFields.size() > 0 || xrfSummary.size() > 0) {
            pages.add(addPageWithMergedContent(pdf, mergedResult, formulas, chemElements, formulasDescriptions, testInfoFields, displayPrefs, libsSummary, xrfSummary, libsResult.getTestId(), xrfResult.getTestId(), false));
        }

        for (int i = 0; i < pages.size(); i++) {
            final Page page = pages.get(i);
            addPageNumber(page, i + 1, pages.size());
            pdf.addPage(page);
        }

        pdf.close();
    }

    private void addGradeMatch(IFormattedTestResult result, Map<String, String> summary) {
        // Puts the top grade into the summary, or the no-match text when there are no matches or
        // the top score does not exceed the minimum. A score equal to the minimum is no match
        // here.
        final List<IGradeMatch> gradeMatchesLibs = result.getGradeMatches();
        final int minGradeMatchNumber = mDisplaySettings.getMinGradeMatchNumber();
        if (gradeMatchesLibs != null && gradeMatchesLibs.size() > 0 && gradeMatchesLibs.get(0).getMatchScore() > minGradeMatchNumber) {
            final IGradeMatch firstGrade = gradeMatchesLibs.get(0);
            String grade = firstGrade.getName();
            if (mMergeExportData.isShowSummaryGradeMatchingScore()) {
                // With scores enabled the value becomes "name / 87"; addMergedSummaryBox later
                // splits it on the " / " separator.
                grade += SLASH_WITH_SPACES + String.format(Locale.getDefault(), "%.0f", firstGrade.getMatchScore());
            }
            summary.put(MERGED_SUMMARY_GRADE_MATCH, grade);
        } else {
            summary.put(MERGED_SUMMARY_GRADE_MATCH, NO_GRADE_MATCH);
        }
    }

    // endregion

    private Page addPageWithMergedContent(
            PDF pdf,
            @Nonnull IFormattedTestResult result,
            @Nonnull List<IFormattedChemResult> formulas,
            @Nonnull List<IFormattedChemResult> chemResults,
            @Nonnull Map<String, String> formulasDescriptions,
            @Nonnull Map<String, String> testInfoFields,
            @Nonnull Map<String, String> displayPrefs,
            @Nonnull Map<String, String> libsSummary,
            @Nonnull Map<String, String> xrfSummary,
            long libsTestId,
            long xrfTestId,
            boolean isFirstPage) throws Exception {
        // create a page in your PDF
        Page page = new Page(pdf, Letter.PORTRAIT, false);
        // Builds one merged page. The first page gets the header, the XRF and LIBS test ids, and
        // the grades. Every page then fills the info column with test info and display
        // preferences, and the left column with formulas, elements, formula descriptions and the
        // summary table, removing drawn items.
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();

        final Box pageBox = new Box();
        pageBox.setPosition(0, 0);
        pageBox.setSize(pageWidth, pageHeight);
        pageBox.setColor(16777215);
        pageBox.drawOn(page);

        float onePageAvailableHeight = Letter.PORTRAIT[1] - PAGE_SIDE_PADDING * 2;
        // Right-column room starts at 792 - 69 - 14 - 44 = 665.
        float infoBoxAvailableHeight = pageHeight - HEADER_LINE_Y - USER_INFO_ITEM_HEIGHT - PAGE_SIDE_PADDING;

        ApplicationType appType = result.getType();
        float leftSideOffsetY = PAGE_SIDE_PADDING;
        float rightSideOffsetY = PAGE_SIDE_PADDING;

        Box infoBox = new Box();
        // The info column starts at y 83 on the first page and at 44 on later ones.
        infoBox.setPosition(pageWidth - PAGE_SIDE_PADDING - INFO_BOX_WIDTH, isFirstPage ? MERGED_TESTS_ICONS_Y : PAGE_SIDE_PADDING);
        infoBox.setSize(INFO_BOX_WIDTH, infoBoxAvailableHeight);
        int infoBoxOffsetY = 0;

        if (isFirstPage) {
            leftSideOffsetY = MERGED_TESTS_ICONS_Y;
            rightSideOffsetY = MERGED_TESTS_ICONS_Y;

            // draw header
            float headerXOffset = PAGE_SIDE_PADDING;
            long timestamp = result.getTestTimestamp();
            final TextLine testDate = new TextLine(mFontHeaderData, getFormattedDate(timestamp, mMergeExportData.is24HourFormat()));
            // The merged date is flush with the right margin: x = 612 - width - 44.
            final float testDateX = pageWidth - testDate.getWidth() - headerXOffset;
            testDate.setLocation(testDateX, HEADER_TEXT_Y);

            if (mMergeExportData.isShowMergedReportDate()) {
                testDate.drawOn(page);

                // When the date is shown, the title moves left by the date width plus 26, with the
                // divider centred in that gap.
                headerXOffset += testDate.getWidth() + HEADER_TEXT_X_OFFSET;
                float headerDividerVerticalX = testDateX - (HEADER_TEXT_X_OFFSET / 2) - DIVIDER_SIZE;
                Line headerDividerVertical = new Line(0, VERTICAL_DIVIDER_HEIGHT, DIVIDER_SIZE, VERTICAL_DIVIDER_HEIGHT);
                headerDividerVertical.setWidth(VERTICAL_DIVIDER_HEIGHT);
                headerDividerVertical.setColor(12632256);
                headerDividerVertical.placeIn(pageBox, headerDividerVerticalX, HEADER_VERTICAL_DIVIDER_Y);
                headerDividerVertical.drawOn(page);
            }

            String headerTitle = mAssetData.getHeaderTitle();
            final TextLine materialReport = new TextLine(mFontMaterialReport, headerTitle == null ? TITLE_MATERIAL_REPORT : headerTitle);
            // The title is right-aligned at the current header offset.
            final float materialReportX = pageWidth - headerXOffset - materialReport.getWidth();
            materialReport.setLocation(materialReportX, HEADER_TEXT_Y);
            materialReport.drawOn(page);

            final Line headerDividerHorizontal = new Line(PAGE_SIDE_PADDING, DIVIDER_SIZE, pageWidth - PAGE_SIDE_PADDING, DIVIDER_SIZE);
            headerDividerHorizontal.setWidth(DIVIDER_SIZE);
            headerDividerHorizontal.placeIn(pageBox, 0, HEADER_LINE_Y);
            headerDividerHorizontal.drawOn(page);

            final Image companyLogo = NgExportUtils.createImage(pdf, mAssetData.getCompanyLogo());
            if (companyLogo != null) {
                float scaleWidth = COMPANY_LOGO_MAX_WIDTH / companyLogo.getWidth();
                float scaleHeight = COMPANY_LOGO_MAX_HEIGHT / companyLogo.getHeight();
                companyLogo.scaleBy(Math.min(scaleWidth, scaleHeight));
                companyLogo.setLocation(PAGE_SIDE_PADDING, HEADER_COMPANY_LOGO_Y);
                companyLogo.drawOn(page);
            }

            // show both Xrf and Libs test ids
            if (mMergeExportData.isShowMergedTestId()) {
                // The XRF id, icons and the LIBS id form one row: text baseline at 93, icons
                // topped at 83, each piece placed after the previous one with 2- or 4-point gaps.
                leftSideOffsetY = HEADER_LINE_Y + APPLICATION_MODE_Y_OFFSET;
                float mergedTestIdsX = PAGE_SIDE_PADDING;

                TextLine testIdXrf = new TextLine(mFontHeaderData, String.format("#%s", xrfTestId));
                testIdXrf.setLocation(mergedTestIdsX, leftSideOffsetY);
                testIdXrf.drawOn(page);
                mergedTestIdsX += testIdXrf.getWidth() + MERGED_TESTS_ICONS_X_OFFSET;

                final Image xIcon = NgExportUtils.createImage(pdf, mAssetData.getXIcon());
                if (xIcon != null) {
                    float scaleWidth = MERGED_TESTS_ICONS_MAX_SIZE / xIcon.getWidth();
                    float scaleHeight = MERGED_TESTS_ICONS_MAX_SIZE / xIcon.getHeight();
                    xIcon.scaleBy(Math.min(scaleWidth, scaleHeight));
                    xIcon.setLocation(mergedTestIdsX, MERGED_TESTS_ICONS_Y);
                    xIcon.drawOn(page);
                    mergedTestIdsX += xIcon.getWidth() + MERGED_TESTS_ICONS_X_OFFSET * 2;
                }

                final Image linkBlueIcon = NgExportUtils.createImage(pdf, mAssetData.getBlueLinkIcon());
                if(linkBlueIcon != null) {
                    float scaleWidth = MERGED_TESTS_ICONS_MAX_SIZE / linkBlueIcon.getWidth();
                    float scaleHeight = MERGED_TESTS_ICONS_MAX_SIZE / linkBlueIcon.getHeight();
                    linkBlueIcon.scaleBy(Math.min(scaleWidth, scaleHeight));
                    linkBlueIcon.setLocation(mergedTestIdsX, MERGED_TESTS_ICONS_Y);
                    linkBlueIcon.drawOn(page);
                    mergedTestIdsX += linkBlueIcon.getWidth() + MERGED_TESTS_ICONS_X_OFFSET * 2;
                }

                TextLine testIdLibs = new TextLine(mFontHeaderData, String.format("#%s", libsTestId));

                // The LIBS id sits on a tinted box 20 high, starting at y 79. The box is the id
                // width + 6 + 11 wide, which leaves room for the icon that follows.
                final Box libsBox = new Box();
                libsBox.setLocation(mergedTestIdsX, MERGED_TESTS_ICONS_Y - LIST_TITLE_LINE_HEIGHT);
                float libsBoxWidth = testIdLibs.getWidth() + LIST_TITLE_LINE_TEXT_OFFSET + MERGED_TESTS_ICONS_MAX_SIZE;
                libsBox.setSize(libsBoxWidth, MERGED_SUMMARY_LIST_ITEM_HEIGHT);
                libsBox.setColor(NgExportUtils.getIntColorFromHex(MERGED_LIBS_TEST_ID_BG_COLOR));
                libsBox.setFillShape(true);
                libsBox.drawOn(page);

                testIdLibs.setColor(NgExportUtils.getIntColorFromHex(MERGED_LIBS_TEST_ID_TEXT_COLOR));
                testIdLibs.setLocation(mergedTestIdsX + MERGED_TESTS_ICONS_X_OFFSET, leftSideOffsetY);
                testIdLibs.drawOn(page);
                mergedTestIdsX += testIdLibs.getWidth() + MERGED_TESTS_ICONS_X_OFFSET + MERGED_TESTS_ICONS_X_OFFSET;

                final Image zIcon = NgExportUtils.createImage(pdf, mAssetData.getZIcon());
                if (zIcon != null) {
                    float scaleWidth = MERGED_TESTS_ICONS_MAX_SIZE / zIcon.getWidth();
                    float scaleHeight = MERGED_TESTS_ICONS_MAX_SIZE / zIcon.getHeight();
                    zIcon.scaleBy(Math.min(scaleWidth, scaleHeight));
                    zIcon.setLocation(mergedTestIdsX, MERGED_TESTS_ICONS_Y);
                    zIcon.drawOn(page);
                }

                leftSideOffsetY += testIdXrf.getHeight();
            }

            final int minGradeMatchNumber = mDisplaySettings.getMinGradeMatchNumber();
            int numberDisplayedGrades = mMergeExportData.numberOfGradesToDisplay();
            numberDisplayedGrades = numberDisplayedGrades < 0 ? 0 : numberDisplayedGrades;
            numberDisplayedGrades = numberDisplayedGrades > 3 ? 3 : numberDisplayedGrades;

            final List<IGradeMatch> gradeMatches = result.getGradeMatches();
            // The left cursor is reset to the first grade baseline here, 129 with the id row and
            // 117 without, replacing the value set in the id row.
            leftSideOffsetY = HEADER_LINE_Y + (mMergeExportData.isShowMergedTestId() ? MERGED_FIRST_GRADE_Y_OFFSET : MERGED_FIRST_GRADE_Y_OFFSET_NO_TEST_INFO);

            // Here a null application type is allowed; it skips to the model-name branch.
            if (appType != null && appType.isGradeMatchSupported()) {
                final boolean isShowGradeMatchScore = mMergeExportData.isShowMergedGradeMatchingScore();
                if (gradeMatches != null && !gradeMatches.isEmpty() && numberDisplayedGrades >= 1) {
                    int idx = 0;
                    for (IGradeMatch gradeMatch : gradeMatches) {
                        if ((idx >= numberDisplayedGrades)) break;

                        String gradeName = gradeMatch.getName();
                        double gradeScore = gradeMatch.getMatchScore();
                        if (StringUtils.isEmptyString(gradeName) || gradeScore < minGradeMatchNumber) {
                            gradeName = NO_GRADE_MATCH;
                        }

                        if (idx == 0) {
                            mIsShowGradeRange = !gradeName.equals(NO_GRADE_MATCH);
                            final TextLine nameLine = new TextLine(mFontGradeMatchLarge, gradeName);
                            nameLine.setLocation(PAGE_SIDE_PADDING, leftSideOffsetY);
                            nameLine.drawOn(page);

                            if (!gradeName.equals(NO_GRADE_MATCH) && isShowGradeMatchScore) {
                                final TextLine scoreLine = new TextLine(mFont16GradeMatchScore, String.format(Locale.getDefault(), "%.0f", gradeScore));
                                scoreLine.setLocation(PAGE_SIDE_PADDING + nameLine.getWidth() + FIRST_GRADE_MATCH_SCORE_OFFSET_X, leftSideOffsetY - FIRST_GRADE_MATCH_SCORE_OFFSET_Y);
                                scoreLine.drawOn(page);
                            }
                            // Unlike the single export, each drawn grade advances the cursor by
                            // its own line height.
                            leftSideOffsetY += nameLine.getHeight();
                        } else if (!gradeName.equals(NO_GRADE_MATCH)) {
                            // The third slot gets 8 extra points above it.
                            if (idx == 2) {
                                leftSideOffsetY += VERTICAL_BOXES_OFFSET;
                            }

                            final TextLine nameLine = new TextLine(mFontGradeMatchName, gradeName);
                            nameLine.setLocation(PAGE_SIDE_PADDING, leftSideOffsetY);
                            nameLine.drawOn(page);
                            if (isShowGradeMatchScore) {
                                final TextLine scoreLine = new TextLine(mFontGradeMatchScore, String.format(Locale.getDefault(), "%.0f", gradeScore));
                                scoreLine.setLocation(PAGE_SIDE_PADDING + nameLine.getWidth() + FIRST_GRADE_MATCH_SCORE_OFFSET_X, leftSideOffsetY - SECOND_THIRD_GRADE_MATCH_SCORE_OFFSET_Y);
                                scoreLine.drawOn(page);
                            }
                            leftSideOffsetY += nameLine.getHeight();
                        }
                        idx++;
                    }
                } else {
                    final TextLine firstGradeName = new TextLine(mFontGradeMatchLarge, NO_GRADE_MATCH);
                    firstGradeName.setLocation(PAGE_SIDE_PADDING, leftSideOffsetY);
                    firstGradeName.drawOn(page);
                    leftSideOffsetY += firstGradeName.getHeight();
                }
            } else if (appType == ApplicationType.Geochem) {
                String baseId = result.getBase();
                final TextLine baseName = new TextLine(mFontGradeMatchLarge, baseId);
                baseName.setLocation(PAGE_SIDE_PADDING, leftSideOffsetY);
                baseName.drawOn(page);
                leftSideOffsetY += baseName.getHeight();
            } else if (!StringUtils.isEmptyString(result.getModelName())) {
                String baseId;
                if (appType == ApplicationType.Rohs && result.getBase() != null) {
                    String forcedSuffix = "";
                    if (!"Auto".equals(result.getBase())) { // Not Auto => Forced
                        forcedSuffix = " Forced";
                    }

                    baseId = String.format("%s %s", result.getModelName(), forcedSuffix);
                } else {
                    baseId = result.getModelName();
                }
                final TextLine baseName = new TextLine(mFontGradeMatchLarge, baseId);
                baseName.setLocation(PAGE_SIDE_PADDING, leftSideOffsetY);
                baseName.drawOn(page);
                leftSideOffsetY += baseName.getHeight();
            }
        }

        final String testInfoTitle = mAssetData.getTestInfoTitle() == null ? TITLE_TEST_INFO : mAssetData.getTestInfoTitle();
        int testInfoCount = testInfoFields.size();
        if (testInfoCount > 0) {
            final Box testInfoBox = new Box();
            testInfoBox.placeIn(infoBox, 0, infoBoxOffsetY);
            // The box height is 8 + 32 per field and only sizes the title bar's box.
            testInfoBox.setSize(INFO_BOX_WIDTH, VERTICAL_BOXES_OFFSET + testInfoFields.size() * LIST_ITEM_HEIGHT);
            addTitleWithDividerLine(page, testInfoBox, testInfoTitle, INFO_BOX_WIDTH);
            infoBoxAvailableHeight -= LIST_TITLE_LINE_HEIGHT;

            int i = 0;
            Iterator<Map.Entry<String, String>> iterator = testInfoFields.entrySet().iterator();
            // A row is drawn only while more than 32 points remain. Undrawn fields stay in the map
            // for the next page.
            while (iterator.hasNext() && infoBoxAvailableHeight > LIST_ITEM_HEIGHT) {
                Map.Entry<String, String> field = iterator.next();

                final Box testInfoItem = new Box();
                testInfoItem.placeIn(infoBox, 0, infoBoxOffsetY + VERTICAL_BOXES_OFFSET + i * LIST_ITEM_HEIGHT);
                testInfoItem.setSize(INFO_BOX_WIDTH, LIST_ITEM_HEIGHT);

                final Box testInfoVerticalMarker = new Box();
                testInfoVerticalMarker.placeIn(testInfoItem, 0, (LIST_ITEM_HEIGHT - TEST_INFO_VERTICAL_DIVIDER_HEIGHT) / 2);
                testInfoVerticalMarker.setSize(DIVIDER_SIZE, TEST_INFO_VERTICAL_DIVIDER_HEIGHT);
                testInfoVerticalMarker.setColor(12632256);
                testInfoVerticalMarker.setFillShape(true);
                testInfoVerticalMarker.drawOn(page);

                TextLine info = new TextLine(mFontTestInfoKey, field.getKey().toUpperCase());
                info.placeIn(testInfoItem, INFO_ITEM_TEXT_X_OFFSET, TEST_INFO_ITEM_NAME_TOP_OFFSET);
                info.setColor(8421504);
                info.drawOn(page);

                info = new TextLine(mFontMedium, field.getValue());
                float availableWight = INFO_BOX_WIDTH - INFO_ITEM_TEXT_X_OFFSET;
                truncateTextLine(info, availableWight, mFontMedium);
                info.placeIn(testInfoItem, INFO_ITEM_TEXT_X_OFFSET, TEST_INFO_ITEM_VALUE_TOP_OFFSET);
                info.drawOn(page);

                iterator.remove();

                i++;
                infoBoxAvailableHeight -= LIST_ITEM_HEIGHT;
            }

            // The cursors advance by 16 + 32 x the field count taken before the loop, even when
            // some fields were deferred.
            rightSideOffsetY += LIST_TITLE_LINE_BOTTOM_OFFSET * 2 + testInfoCount * LIST_ITEM_HEIGHT;
            infoBoxOffsetY += LIST_TITLE_LINE_BOTTOM_OFFSET * 2 + testInfoCount * LIST_ITEM_HEIGHT;
        }


        // Preferences are drawn only when more than one row height remains, with rows at offset +
        // 16 + 18i.
        if (displayPrefs.size() > 0 && infoBoxAvailableHeight > LIST_ITEM_HEIGHT) {
            final String displayPrefsTitle = mAssetData.getDisplayPrefsTitle();
            final Box displayPrefsBox = new Box();
            displayPrefsBox.placeIn(infoBox, 0, infoBoxOffsetY);
            displayPrefsBox.setSize(INFO_BOX_WIDTH, displayPrefs.size() * INSTRUMENT_INFO_ITEM_HEIGHT);
            addTitleWithDividerLine(page, displayPrefsBox, displayPrefsTitle == null ? TITLE_DISPLAY_PREFS : displayPrefsTitle, INFO_BOX_WIDTH);
            infoBoxAvailableHeight -= LIST_TITLE_LINE_HEIGHT;

            int i = 0;
            Iterator<Map.Entry<String, String>> iterator = displayPrefs.entrySet().iterator();
            while (iterator.hasNext() && infoBoxAvailableHeight > INSTRUMENT_INFO_ITEM_HEIGHT) {
                Map.Entry<String, String> field = iterator.next();

                final Box instrumentInfoItem = new Box();
                instrumentInfoItem.placeIn(infoBox, 0, infoBoxOffsetY + LIST_TITLE_LINE_BOTTOM_OFFSET * 2 + i * INSTRUMENT_INFO_ITEM_HEIGHT);
                instrumentInfoItem.setSize(INFO_BOX_WIDTH, INSTRUMENT_INFO_ITEM_HEIGHT);

                final Box infoVerticalMarker = new Box();
                infoVerticalMarker.placeIn(instrumentInfoItem, 0, 0);
                infoVerticalMarker.setSize(DIVIDER_SIZE, INSTRUMENT_INFO_ITEM_HEIGHT);
                infoVerticalMarker.setColor(12632256);
                infoVerticalMarker.setFillShape(true);
                infoVerticalMarker.drawOn(page);

                TextLine info = new TextLine(mFontTestInfoKey, field.getKey().toUpperCase());
                info.placeIn(instrumentInfoItem, INFO_ITEM_TEXT_X_OFFSET, INSTRUMENT_INFO_ITEM_NAME_TOP_OFFSET);
                info.setColor(8421504);
                info.drawOn(page);

                info = new TextLine(mFontMedium, field.getValue().toUpperCase());
                info.placeIn(instrumentInfoItem, INFO_ITEM_TEXT_X_OFFSET + INSTRUMENT_INFO_ITEM_TEXT_X_OFFSET, INSTRUMENT_INFO_ITEM_NAME_TOP_OFFSET);
                info.drawOn(page);

                if (INFO_KEY_GPS_LOCATION.equals(field.getKey())) {
                    info = new TextLine(mFontMedium, LocationUtils.convertLongitudeDegToDms(result.getLongitude()));
                    info.placeIn(instrumentInfoItem, INFO_ITEM_TEXT_X_OFFSET + INSTRUMENT_INFO_ITEM_TEXT_X_OFFSET, INSTRUMENT_INFO_ITEM_NAME_TOP_OFFSET + INSTRUMENT_INFO_ITEM_LOCATION_TOP_OFFSET);
                    info.drawOn(page);
                }

                iterator.remove();

                i++;
                infoBoxAvailableHeight -= INSTRUMENT_INFO_ITEM_HEIGHT;
            }
            // For two preferences the cursors advance by 16 + 36 + 40 = 92.
            rightSideOffsetY += (INFO_ITEM_TEXT_X_OFFSET + LIST_TITLE_LINE_TEXT_OFFSET) + displayPrefs.size() * INSTRUMENT_INFO_ITEM_HEIGHT + INFO_Y_TOP_OFFSET * 2;
            infoBoxOffsetY += (INFO_ITEM_TEXT_X_OFFSET + LIST_TITLE_LINE_TEXT_OFFSET) + displayPrefs.size() * INSTRUMENT_INFO_ITEM_HEIGHT + INFO_Y_TOP_OFFSET * 2;
        }


        // This is applied on every merged page; on later pages the cursor is still 44, so nothing
        // is subtracted.
        onePageAvailableHeight -= leftSideOffsetY - PAGE_SIDE_PADDING;

        if (formulas.size() > 0) {
            float formulasBoxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + formulas.size() * LIST_ITEM_HEIGHT;
            if (formulasBoxHeight > onePageAvailableHeight) {
                formulasBoxHeight = onePageAvailableHeight;
            }
            addFormulasBox(page, formulasBoxHeight, leftSideOffsetY, formulas);

            leftSideOffsetY += formulasBoxHeight + VERTICAL_BOXES_OFFSET;
            onePageAvailableHeight -= formulasBoxHeight;
            if (onePageAvailableHeight <= 0) {
                return page;
            }
        }

        if (chemResults.size() > 0) {
            float chemElementsBoxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + chemResults.size() * LIST_ITEM_HEIGHT;
            if (chemElementsBoxHeight > onePageAvailableHeight) {
                chemElementsBoxHeight = onePageAvailableHeight;
            }
            // The red icon is passed so addChemResult can mark the listed elements.
            final Image redLibsIcon = NgExportUtils.createImage(pdf, mAssetData.getRedZIcon());
            addChemElementsBox(page, chemElementsBoxHeight, leftSideOffsetY, chemResults, appType, isFirstPage, true, redLibsIcon, result.isPlated());

            final float totalHeightOfChemElements = chemElementsBoxHeight + (appType.isRaBased() || appType == ApplicationType.PreciousMetals ? 20.0f : 0)
                    + VERTICAL_BOXES_OFFSET;

            leftSideOffsetY += totalHeightOfChemElements;
            onePageAvailableHeight -= totalHeightOfChemElements;
            if (onePageAvailableHeight <= 0) {
                return page;
            }
        }

        if (formulasDescriptions.size() > 0) {
            float formulasDescriptionBoxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + formulasDescriptions.size() * FORMULAS_DESCRIPTION_LIST_ITEM_HEIGHT;
            if (formulasDescriptionBoxHeight > onePageAvailableHeight) {
                formulasDescriptionBoxHeight = onePageAvailableHeight;
            }
            addFormulasDescriptionBox(page, formulasDescriptionBoxHeight, leftSideOffsetY, formulasDescriptions);
            // Unlike the single export, the descriptions box is followed by an 8-point gap and can
            // end the page.
            onePageAvailableHeight -= formulasDescriptionBoxHeight + VERTICAL_BOXES_OFFSET;
            leftSideOffsetY += formulasDescriptionBoxHeight + VERTICAL_BOXES_OFFSET;
            if (onePageAvailableHeight <= 0) {
                return page;
            }
        }

        if (xrfSummary.size() > 0) {
            // The height is reserved at 23 points per row, while the summary rows are drawn 20
            // high, which leaves slack at the bottom.
            float summaryBoxHeight = LIST_TITLE_LINE_BOTTOM_OFFSET + LIST_TITLE_LINE_HEIGHT + xrfSummary.size() * FORMULAS_DESCRIPTION_LIST_ITEM_HEIGHT;
            // The summary is drawn only when it fits both columns. Otherwise both maps stay full
            // and the next page tries again.
            if (summaryBoxHeight < Math.min(onePageAvailableHeight, infoBoxAvailableHeight)) {
                // The box starts at the right cursor when the info column has less room left, and
                // at the left cursor otherwise.
                addMergedSummaryBox(page, summaryBoxHeight, (infoBoxAvailableHeight < onePageAvailableHeight ? rightSideOffsetY : leftSideOffsetY), xrfSummary, libsSummary);
                onePageAvailableHeight -= summaryBoxHeight;
                infoBoxAvailableHeight -= summaryBoxHeight;
                leftSideOffsetY += summaryBoxHeight;
                infoBoxOffsetY += summaryBoxHeight;
                if (onePageAvailableHeight <= 0) {
                    return page;
                }
            }
        }
        return page;
    }
}
