/*
 * Renders a landscape PDF report of lead paint readings with PDFjet: a cover page with logo,
 * report title, inspection company and site details, then content pages that each carry a header
 * block, a table of up to 20 readings and an optional footer. createPDF fills the per-run instance
 * fields, builds the fonts, draws the cover, then calls addContentPage repeatedly, and its
 * addContent removes each reading it draws from the caller's results map. Pages keep coming until
 * the map is empty and the end-of-readings marker has been drawn, which can take a page with no
 * data rows. Columns and their order come from the options' field list, and each content table is
 * shrunk step by step until it fits the page width.
 */
package com.jalradex.export;

import com.pdfjet.Box;
import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Letter;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;
import com.pdfjet.TextLine;
import com.jalradex.ActionLevelResult;
import com.jalradex.PassFailResult;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IMultipleExportAssetProvider;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps per-run state in fields that createPDF overwrites, so concurrent calls on one instance
 * would mix each other's assets, options and counters.
 */
public final class NgLeadPaintPdfMultipleExport {

    private static final Logger LOGGER = LoggerFactory.getLogger(NgLeadPaintPdfMultipleExport.class);

    // PDF layout constants
    private static final float TOP_DIVIDER_SIZE = 0.5f;
    /**
     * Divider thicknesses in points: the thin value for the cover's upper rule and the
     * end-of-readings rule, the thicker one for footer rules and content table cell borders.
     */
    private static final float BOTTOM_DIVIDER_SIZE = 0.8f;

    private static final float PAGE_SIDE_PADDING = 40f;

    /**
     * The logo is scaled to fit inside this width by height box while keeping its aspect ratio;
     * see addCoverPage.
     */
    private static final float COMPANY_LOGO_MAX_WIDTH = 220f;
    private static final float COMPANY_LOGO_MAX_HEIGHT = 600f;
    private static final float COMPANY_LOGO_LEFT_PADDING = 40f;

    /**
     * Cover title, address, divider and data table all start at this x, leaving the strip on the
     * left for the logo.
     */
    private static final float COVER_PAGE_LEFT_PADDING = 300f;

    private static final float COVER_TITLE_TOP_PADDING = 96f;
    private static final float COVER_ADDRESS_TOP_PADDING = 116f;

    private static final float COVER_DATA_TOP_PADDING = 208f;
    private static final float COVER_DATA_KEY_WIDTH = 112f;
    private static final float COVER_DATA_VALUE_WIDTH = 200f;
    private static final float COVER_DATA_CELL_RIGHT_PADDING = 12f;
    private static final float COVER_DATA_CELL_SMALL_VERTICAL_PADDING = 2f;
    /**
     * The small padding keeps the three site address rows together as one block; the larger one
     * separates the other cover entries.
     */
    private static final float COVER_DATA_CELL_VERTICAL_PADDING = 10.5f;

    private static final float PAGE_CONTENT_TOP_PADDING = 26f;
    private static final float PAGE_CONTENT_BOTTOM_PADDING = 38f;

    /**
     * Footer positions are subtracted from the page height, so those rules sit a fixed distance
     * above the bottom edge whatever the page height.
     */
    private static final float PAGE_CONTENT_COVER_TOP_DIVIDER_PADDING = 185f;
    private static final float PAGE_CONTENT_COVER_BOTTOM_DIVIDER_PADDING = 30f;
    private static final float PAGE_CONTENT_FOOTER_DIVIDER_PADDING = 57f;

    private static final float HEADER_TOP_PADDING = 16f;

    private static final float HEADER_SECTION_KEY_WIDTH = 94f;
    private static final float HEADER_SECTION_VALUE_WIDTH = 143f;
    private static final float HEADER_SECTION_LONG_VALUE_WIDTH = 190f;

    private static final float HEADER_SECTION_TEXT_SIDE_PADDING = 4f;
    private static final float HEADER_SECTION_TEXT_BOTTOM_PADDING = 2f;

    /**
     * Fixed y of every content table, below the title and the three-row header block.
     */
    private static final float CONTENT_TABLE_TOP_PADDING = 126f;

    private static final float CONTENT_HEADER_CELL_VERTICAL_PADDING_TOP = 8f;
    private static final float CONTENT_HEADER_CELL_VERTICAL_PADDING_BOTTOM = 4f;

    private static final float CONTENT_CELL_VERTICAL_PADDING = 5.25f;
    private static final float CONTENT_CELL_HORIZONTAL_PADDING = 10f;

    /**
     * Each pass of the shrink loop in addContent lowers both table fonts by 0.2 points and the
     * cell side padding by 1 point.
     */
    private static final float FONT_DECREASE_STEP = 0.2f;
    private static final float HORIZONTAL_PADDING_STEP = 1f;
    /**
     * Data rows per content page; the two header rows come on top of this count.
     */
    private static final int CONTENT_TABLE_MAX_ROWS_COUNT = 20;

    // Text constants
    private static final String INSPECTION_DATE = "Inspection Date:";
    private static final String INSPECTION_SITE = "Inspection Site:";
    private static final String INSTRUMENT_TYPE = "Instrument Type:";
    private static final String ACTION_LEVEL = "Action Level:";
    private static final String CLASSIFICATION_LEVEL = "Classification Level:";
    private static final String JOB_NUMBER = "Job Number:";
    private static final String NOTES = "Notes:";
    private static final String TOTAL_READINGS = "Total Readings:";
    private static final String UNIT_STARTED = "Unit Started:";
    private static final String UNIT_ENDED = "Unit Ended:";
    private static final String END_OF_READINGS = "--- End of Readings ---";
    // Hex color constants
    private static final String COLOR_DIVIDER_TOP = "#cccccc";
    private static final String COLOR_DIVIDER_BOTTOM = "#707070";
    private static final String COLOR_DIVIDER_END_OF_READINGS = "#b7b7b7";
    private static final String COLOR_CONTENT_BG = "#f0f0f0";
    /**
     * Text color for failed readings when colorizing is on.
     */
    private static final String COLOR_CONTENT_POSITIVE = "#d60000";

    private IMultipleExportAssetProvider mAssetData;
    private NgLeadPaintPdfMultipleExportOptions mOptions;
    /**
     * Counted before any page consumes the map, so every page header shows the original total.
     */
    private int mTotalReadings;

    private Font mFontCoverReportTitle;
    private Font mFontCoverTitle;
    private Font mFontCoverMainContent;
    private Font mFontReportTitle;
    private Font mFontMainContent;
    private Font mFontHeaderFooter;
    private Font mFontContent;
    /**
     * Current side padding for content cells; reset to CONTENT_CELL_HORIZONTAL_PADDING at the
     * start of each page and read by both content cell builders, so rows must be built after the
     * reset.
     */
    private float mContentCellHorizontalPadding;

    /**
     * Set by addEndOfReadingsMarker; createPDF keeps adding pages until it is true.
     */
    private boolean mIsEndOfReadingsDrawn;

    /**
     * Writes the whole report to out and empties results as a side effect, so the map's entry
     * iterator must support remove, and rows follow the map's iteration order. Example: 45
     * readings give the cover plus pages of 20, 20 and 5 rows, the last carrying the marker; 40
     * readings give a third page holding only the header rows and the marker.
     */
    public void createPDF(@Nonnull IMultipleExportAssetProvider assetData, @Nonnull Map<IFormattedTestResult, List<IFormattedChemResult>> results,
                          @Nonnull NgLeadPaintPdfMultipleExportOptions options, @Nonnull OutputStream out) throws Exception {

        mAssetData = assetData;
        mOptions = options;
        mIsEndOfReadingsDrawn = false;
        // Must be read here, before the page loop drains the map.
        mTotalReadings = results.size();

        PDF pdf = new PDF(out);
        initFonts(pdf);

        addCoverPage(pdf);
        // Continues while readings remain or while the last page was full, since a full page never
        // receives the marker.
        while (!results.isEmpty() || !mIsEndOfReadingsDrawn) {
            addContentPage(pdf, results);
        }

        pdf.close();
    }

    /**
     * Creates the shared fonts; content pages copy the header/footer and content sizes into their
     * own fonts, so shrinking a table never changes these.
     */
    private void initFonts(@Nonnull PDF pdf) throws Exception {
        mFontCoverReportTitle = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontCoverReportTitle.setSize(20f);

        mFontCoverTitle = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontCoverTitle.setSize(10.5f);

        mFontCoverMainContent = new Font(pdf, CoreFont.HELVETICA);
        mFontCoverMainContent.setSize(11f);

        mFontReportTitle = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontReportTitle.setSize(13.5f);

        mFontMainContent = new Font(pdf, CoreFont.HELVETICA);
        mFontMainContent.setSize(10f);

        mFontHeaderFooter = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontHeaderFooter.setSize(8.5f);

        mFontContent = new Font(pdf, CoreFont.HELVETICA);
        mFontContent.setSize(8f);
    }

    private void addCoverPage(@Nonnull PDF pdf) throws Exception {
        Page page = NgExportUtils.getEmptyPage(pdf, Letter.LANDSCAPE);

        // The logo is optional; when createImage returns null the cover is drawn without it.
        Image customLogo = NgExportUtils.createImage(pdf, mAssetData.getCompanyLogo());
        if (customLogo != null) {
            // Scaling by the smaller ratio keeps both sides inside the box. Example: a 440 by 100
            // logo gives ratios 0.5 and 6, so it is scaled by 0.5 to 220 by 50.
            float scaleWidth = COMPANY_LOGO_MAX_WIDTH / customLogo.getWidth();
            float scaleHeight = COMPANY_LOGO_MAX_HEIGHT / customLogo.getHeight();
            customLogo.scaleBy(Math.min(scaleWidth, scaleHeight));
            customLogo.setLocation(COMPANY_LOGO_LEFT_PADDING, COVER_TITLE_TOP_PADDING);
            customLogo.drawOn(page);
        }

        TextLine reportTitle = new TextLine(mFontCoverReportTitle, mAssetData.getReportTitle());
        reportTitle.setLocation(COVER_PAGE_LEFT_PADDING, COVER_TITLE_TOP_PADDING);
        reportTitle.drawOn(page);

        // Three single-cell rows: company name, then the two address lines built by NgExportUtils.
        List<List<Cell>> addressData = new ArrayList<>();
        addressData.add(Collections.singletonList(new Cell(mFontCoverMainContent, mAssetData.getInspectionCompanyName())));
        addressData.add(Collections.singletonList(new Cell(mFontCoverMainContent, NgExportUtils.getAddressFirstLine(
                mAssetData.getInspectionCompanyAddressStreet(), mAssetData.getInspectionCompanyAddressCity(),
                mAssetData.getInspectionCompanyAddressState(), mAssetData.getInspectionCompanyAddressZipCode()))));
        addressData.add(Collections.singletonList(new Cell(mFontCoverMainContent, NgExportUtils.getAddressSecondLine(
                mAssetData.getInspectionCompanyAddressCity(), mAssetData.getInspectionCompanyAddressState(),
                mAssetData.getInspectionCompanyAddressZipCode()))));

        Table addressTable = new Table();
        addressTable.setData(addressData);
        addressTable.setNoCellBorders();
        addressTable.setPosition(COVER_PAGE_LEFT_PADDING, COVER_ADDRESS_TOP_PADDING);
        addressTable.drawOn(page);

        Box topDivider = new Box();
        topDivider.setPosition(COVER_PAGE_LEFT_PADDING, PAGE_CONTENT_COVER_TOP_DIVIDER_PADDING);
        // Runs from the text column to PAGE_SIDE_PADDING before the right edge; a 792-point-wide
        // page gives 792 - 40 - 300 = 452 points.
        topDivider.setSize(page.getWidth() - PAGE_SIDE_PADDING - COVER_PAGE_LEFT_PADDING, TOP_DIVIDER_SIZE);
        topDivider.setFillShape(true);
        topDivider.setColor(NgExportUtils.getIntColorFromHex(COLOR_DIVIDER_TOP));
        topDivider.drawOn(page);

        List<List<Cell>> coverData = new ArrayList<>();
        // The continuation rows of the site address have empty keys so their values line up under
        // the site name.
        coverData.add(getCoverRow(INSPECTION_SITE, mAssetData.getInspectionSiteName(), COVER_DATA_CELL_SMALL_VERTICAL_PADDING));
        coverData.add(getCoverRow("", NgExportUtils.getAddressFirstLine(mAssetData.getInspectionSiteAddressStreet(),
                mAssetData.getInspectionSiteAddressCity(), mAssetData.getInspectionSiteAddressState(),
                mAssetData.getInspectionSiteAddressZipCode()), COVER_DATA_CELL_SMALL_VERTICAL_PADDING));
        coverData.add(getCoverRow("", NgExportUtils.getAddressSecondLine(mAssetData.getInspectionSiteAddressCity(),
                mAssetData.getInspectionSiteAddressState(), mAssetData.getInspectionSiteAddressZipCode()), COVER_DATA_CELL_VERTICAL_PADDING));
        coverData.add(getCoverRow(INSPECTION_DATE, NgExportUtils.getDateInterval(mAssetData.getStartDate(),
                mAssetData.getEndDate()), COVER_DATA_CELL_VERTICAL_PADDING));
        coverData.add(getCoverRow(INSTRUMENT_TYPE, mAssetData.getAnalyzerInfo(), COVER_DATA_CELL_VERTICAL_PADDING));
        String actionLevelToDisplay = mOptions.isShowClassificationLevel() ? mAssetData.getActionLevel() : mAssetData.getClassificationLevel();
        coverData.add(getCoverRow(ACTION_LEVEL, actionLevelToDisplay, COVER_DATA_CELL_VERTICAL_PADDING));
        coverData.add(getCoverRow(JOB_NUMBER, mAssetData.getReportNumber(), COVER_DATA_CELL_VERTICAL_PADDING));
        coverData.add(getCoverRow(NOTES, mAssetData.getNotes(), COVER_DATA_CELL_VERTICAL_PADDING));

        Table coverTable = new Table();
        coverTable.setData(coverData);
        coverTable.setNoCellBorders();
        coverTable.setPosition(COVER_PAGE_LEFT_PADDING, COVER_DATA_TOP_PADDING);
        // Lets long values such as notes wrap inside the 200-point value column instead of running
        // past it.
        coverTable.wrapAroundCellText();
        coverTable.drawOn(page);

        Box footerDivider = new Box();
        // Full-width rule 30 points above the bottom edge, inset by PAGE_SIDE_PADDING on both
        // sides.
        footerDivider.setPosition(PAGE_SIDE_PADDING, page.getHeight() - PAGE_CONTENT_COVER_BOTTOM_DIVIDER_PADDING);
        footerDivider.setSize(page.getWidth() - 2 * PAGE_SIDE_PADDING, BOTTOM_DIVIDER_SIZE);
        footerDivider.setColor(NgExportUtils.getIntColorFromHex(COLOR_DIVIDER_BOTTOM));
        footerDivider.setFillShape(true);
        footerDivider.drawOn(page);

        pdf.addPage(page);
    }

    /**
     * Builds a key/value row: the key in the bold cover font at 112 points and the value in the
     * regular cover font at 200 points, both with the same bottom padding.
     */
    private List<Cell> getCoverRow(String key, String value, float verticalPadding) {
        List<Cell> row = new ArrayList<>();
        row.add(getCoverKeyCell(mFontCoverTitle, key, COVER_DATA_KEY_WIDTH, verticalPadding));
        row.add(getCoverKeyCell(mFontCoverMainContent, value, COVER_DATA_VALUE_WIDTH, verticalPadding));
        return row;
    }

    /**
     * Serves both key and value cells; only font, width and bottom padding differ between them.
     */
    private Cell getCoverKeyCell(Font font, @Nonnull String text, float width, float verticalPadding) {
        Cell cell = new Cell(font, text);
        cell.setWidth(width);
        cell.setRightPadding(COVER_DATA_CELL_RIGHT_PADDING);
        cell.setBottomPadding(verticalPadding);
        return cell;
    }

    /**
     * The header is the same on every page, while addContent consumes up to
     * CONTENT_TABLE_MAX_ROWS_COUNT readings from results.
     */
    private void addContentPage(@Nonnull PDF pdf, @Nonnull Map<IFormattedTestResult, List<IFormattedChemResult>> results) throws Exception {
        Page page = NgExportUtils.getEmptyPage(pdf, Letter.LANDSCAPE);

        addHeader(page);
        addContent(pdf, page, results);
        if (mOptions.isIncludeFooter()) {
            addFooter(page);
        }

        pdf.addPage(page);
    }

    private void addHeader(@Nonnull Page page) throws Exception {
        TextLine reportTitle = new TextLine(mFontReportTitle, mAssetData.getReportTitle());
        // Adding the line's height to the top padding puts the title's baseline below the top
        // margin; the header table below uses the same sum plus HEADER_TOP_PADDING.
        reportTitle.setLocation(PAGE_SIDE_PADDING, PAGE_CONTENT_TOP_PADDING + reportTitle.getHeight());
        reportTitle.drawOn(page);

        // Three rows of three key/value pairs: site name and address first, then dates, total and
        // action level, then unit times and the optional classification level.
        List<List<Cell>> headerData = new ArrayList<>();
        headerData.add(getHeaderRow(INSPECTION_SITE, mAssetData.getInspectionSiteName(), INSPECTION_DATE,
                NgExportUtils.getDateInterval(mAssetData.getStartDate(), mAssetData.getEndDate()), UNIT_STARTED,
                NgExportUtils.getDate(mAssetData.getStartDate(), "MM/dd/yyyy hh:mm:ss a")));
        headerData.add(getHeaderRow("", NgExportUtils.getAddressFirstLine(mAssetData.getInspectionSiteAddressStreet(),
                mAssetData.getInspectionSiteAddressCity(), mAssetData.getInspectionSiteAddressState(),
                mAssetData.getInspectionSiteAddressZipCode()), TOTAL_READINGS, String.valueOf(mTotalReadings), UNIT_ENDED,
                NgExportUtils.getDate(mAssetData.getEndDate(), "MM/dd/yyyy hh:mm:ss a")));
        String actionLevelToDisplay = mOptions.isShowClassificationLevel() ? mAssetData.getActionLevel() : mAssetData.getClassificationLevel();
        // With the classification option off, both key and value of the last pair are blank, so
        // the cells remain but show nothing.
        String classificationLevelToDisplay = mOptions.isShowClassificationLevel() ? mAssetData.getClassificationLevel() : "";
        String classificationLevelKey = mOptions.isShowClassificationLevel() ? CLASSIFICATION_LEVEL : "";
        headerData.add(getHeaderRow("", NgExportUtils.getAddressSecondLine(
                mAssetData.getInspectionSiteAddressCity(), mAssetData.getInspectionSiteAddressState(),
                mAssetData.getInspectionSiteAddressZipCode()), ACTION_LEVEL, actionLevelToDisplay, classificationLevelKey,
                classificationLevelToDisplay));

        Table headerTable = new Table();
        headerTable.setData(headerData);
        headerTable.setNoCellBorders();
        headerTable.setPosition(PAGE_SIDE_PADDING, PAGE_CONTENT_TOP_PADDING + reportTitle.getHeight() + HEADER_TOP_PADDING);
        headerTable.drawOn(page);
    }

    /**
     * Builds the page's readings table from the front of results, shrinks it until it fits between
     * the side paddings, draws it and adds the end marker when this page finished the readings.
     */
    private void addContent(@Nonnull PDF pdf, @Nonnull Page page, @Nonnull Map<IFormattedTestResult, List<IFormattedChemResult>> results) throws Exception {
        float maxTableWidth = page.getWidth() - 2 * PAGE_SIDE_PADDING;

        // Undoes the previous page's shrinking; it must come before the row builders, which read
        // this field.
        mContentCellHorizontalPadding = CONTENT_CELL_HORIZONTAL_PADDING;

        // Per-page fonts start at the shared sizes and are the only ones reduced, so the shared
        // fonts used by the marker and footer keep their size.
        Font headerFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
        headerFont.setSize(mFontHeaderFooter.getSize());
        Font contentFont = new Font(pdf, CoreFont.HELVETICA);
        contentFont.setSize(mFontContent.getSize());
        List<List<Cell>> contentData = new ArrayList<>(CONTENT_TABLE_MAX_ROWS_COUNT);
        // Two header rows: field names, then a unit line.
        contentData.add(getContentHeaderRow(true));
        contentData.add(getContentHeaderRow(false));

        int i = 0;
        Iterator<Map.Entry<IFormattedTestResult, List<IFormattedChemResult>>> iterator = results.entrySet().iterator();
        // Takes at most CONTENT_TABLE_MAX_ROWS_COUNT entries and removes each one, which is what
        // lets createPDF's loop end; i ends as the number of data rows on this page.
        while (iterator.hasNext() && i < CONTENT_TABLE_MAX_ROWS_COUNT) {
            Map.Entry<IFormattedTestResult, List<IFormattedChemResult>> entry = iterator.next();
            // The index passed equals the row's position in the table, so the first data row gets
            // 2, which getContentCell uses for its separator and stripe parity.
            contentData.add(getContentRow(entry, contentData.size()));
            iterator.remove();
            i++;
        }

        Table contentTable = new Table();
        contentTable.setData(contentData);
        contentTable.setPosition(PAGE_SIDE_PADDING, CONTENT_TABLE_TOP_PADDING);
        contentTable.setCellBordersWidth(BOTTOM_DIVIDER_SIZE);
        // Columns are first sized to their content at the default fonts and padding.
        contentTable.autoAdjustColumnWidths();

        // Shrink fonts and paddings until the table fits the page width
        while (contentTable.getWidth() > maxTableWidth) {
            // After three passes the header font is 7.9, the content font 7.4 and the side padding
            // 7 points.
            headerFont.setSize(headerFont.getSize() - FONT_DECREASE_STEP);
            contentFont.setSize(contentFont.getSize() - FONT_DECREASE_STEP);
            mContentCellHorizontalPadding -= HORIZONTAL_PADDING_STEP;

            // Rows 0 and 1 are the header rows and rows 2 to i + 1 the data rows, so this bound
            // covers every row on the page.
            for (int j = 0; j <= i + 1; j++) {
                contentTable.setFontInRow(j, j <= 1 ? headerFont : contentFont);

                // Only left and right padding change; the vertical padding set by the builders
                // stays.
                for (int k = 0; k < contentTable.getRow(j).size(); k++) {
                    Cell cell = contentTable.getCellAtRowColumn(j, k);
                    cell.setLeftPadding(mContentCellHorizontalPadding);
                    cell.setRightPadding(mContentCellHorizontalPadding);
                }
            }
            // Widths are recomputed with the new fonts and padding before the loop checks the
            // width again.
            contentTable.autoAdjustColumnWidths();
        }

        // The returned point's y marks where the table ends and positions the marker.
        Point point = contentTable.drawOn(page);

        // Only a page that emptied the map without filling all 20 slots gets the marker; a page
        // that takes exactly the last 20 readings leaves it for one more page.
        if (results.isEmpty() && i < CONTENT_TABLE_MAX_ROWS_COUNT) {
            addEndOfReadingsMarker(page, point.getY());
        }
    }

    /**
     * Draws a centered label and a full-width thin rule under the table, then sets the flag that
     * ends createPDF's loop.
     */
    private void addEndOfReadingsMarker(@Nonnull Page page, float yOffset) throws Exception {
        TextLine endOfReadingsText = new TextLine(mFontHeaderFooter, END_OF_READINGS);
        // x centers the label as (page width - label width) / 2; y is its baseline, one cell
        // padding plus its height below the table.
        endOfReadingsText.setLocation((page.getWidth() - endOfReadingsText.getWidth()) / 2f,
                yOffset + CONTENT_CELL_VERTICAL_PADDING + endOfReadingsText.getHeight());
        endOfReadingsText.drawOn(page);

        Box divider = new Box();
        // The rule sits the label's height plus 10.5 points below the table, which is 5.25 points
        // below the label's baseline.
        divider.setPosition(PAGE_SIDE_PADDING, yOffset + endOfReadingsText.getHeight() +
                COVER_DATA_CELL_VERTICAL_PADDING);
        divider.setSize(page.getWidth() - 2 * PAGE_SIDE_PADDING, TOP_DIVIDER_SIZE);
        divider.setColor(NgExportUtils.getIntColorFromHex(COLOR_DIVIDER_END_OF_READINGS));
        divider.setFillShape(true);
        divider.drawOn(page);

        mIsEndOfReadingsDrawn = true;
    }

    /**
     * Draws a rule 57 points above the bottom edge and the footer text with its baseline 38 points
     * above it, so the text sits 19 points below the rule.
     */
    private void addFooter(@Nonnull Page page) throws Exception {
        Box footerDivider = new Box();
        footerDivider.setPosition(PAGE_SIDE_PADDING, page.getHeight() - PAGE_CONTENT_FOOTER_DIVIDER_PADDING);
        footerDivider.setSize(page.getWidth() - 2 * PAGE_SIDE_PADDING, BOTTOM_DIVIDER_SIZE);
        footerDivider.setFillShape(true);
        footerDivider.drawOn(page);

        TextLine footerText = new TextLine(mFontHeaderFooter, getFooterText());
        footerText.setLocation(PAGE_SIDE_PADDING, page.getHeight() - PAGE_CONTENT_BOTTOM_PADDING);
        footerText.drawOn(page);
    }

    /**
     * Widths alternate 94-point key columns with value columns, the first value column getting the
     * wider 190 points for the site name and address.
     */
    private List<Cell> getHeaderRow(String key1, String value1, String key2, String value2, String key3, String value3) {
        List<Cell> row = new ArrayList<>();
        row.add(getHeaderCell(key1, HEADER_SECTION_KEY_WIDTH));
        row.add(getHeaderCell(value1, HEADER_SECTION_LONG_VALUE_WIDTH));
        row.add(getHeaderCell(key2, HEADER_SECTION_KEY_WIDTH));
        row.add(getHeaderCell(value2, HEADER_SECTION_VALUE_WIDTH));
        row.add(getHeaderCell(key3, HEADER_SECTION_KEY_WIDTH));
        row.add(getHeaderCell(value3, HEADER_SECTION_VALUE_WIDTH));
        return row;
    }

    private Cell getHeaderCell(@Nonnull String text, float width) {
        Cell cell = new Cell(mFontMainContent, text);
        cell.setWidth(width);
        cell.setRightPadding(HEADER_SECTION_TEXT_SIDE_PADDING);
        cell.setBottomPadding(HEADER_SECTION_TEXT_BOTTOM_PADDING);
        return cell;
    }

    /**
     * One cell per configured field in option order: the first line holds the field names, the
     * second the lead display unit under a field named exactly Lead and blanks elsewhere.
     */
    private List<Cell> getContentHeaderRow(boolean isFirstLine) {
        List<Cell> row = new ArrayList<>();
        for (String field : mOptions.getFields()) {
            row.add(getContentHeaderCell(isFirstLine ? field : "Lead".equals(field) ? NgExportUtils.getDefaultLeadPaintDisplayUnitString() : "", isFirstLine));
        }
        return row;
    }

    /**
     * The first line gets only top padding and the second only bottom padding, so together they
     * read as one two-line header; the first two border flags are set on opposite lines and the
     * other two are off on both.
     */
    private Cell getContentHeaderCell(@Nonnull String text, boolean isFirstLine) {
        Cell cell = new Cell(mFontHeaderFooter, text);
        cell.setTopPadding(isFirstLine ? CONTENT_HEADER_CELL_VERTICAL_PADDING_TOP : 0);
        cell.setBottomPadding(isFirstLine ? 0 : CONTENT_HEADER_CELL_VERTICAL_PADDING_BOTTOM);
        cell.setLeftPadding(mContentCellHorizontalPadding);
        cell.setRightPadding(mContentCellHorizontalPadding);
        cell.setBorder(65536, isFirstLine);
        cell.setBorder(131072, !isFirstLine);
        cell.setBorder(262144, false);
        cell.setBorder(524288, false);
        return cell;
    }

    /**
     * Builds a reading's row with one cell per non-null field in option order, all sharing one
     * stripe and text color. Readings whose model name is PCS Cal count as calibration shots,
     * judged by their pass/fail result instead of the lead action level.
     */
    private List<Cell> getContentRow(@Nonnull Map.Entry<IFormattedTestResult, List<IFormattedChemResult>> entry, int index) {
        IFormattedTestResult formattedResult = entry.getKey();
        ActionLevelResult actionLevelResult = NgExportUtils.getLeadActionLevelResult(entry.getValue());

        String passFailResult = formattedResult.getPassFailResult();
        boolean isPscCalShot = "PCS Cal".equals(formattedResult.getModelName());

        // Colors the text only when colorizing is on and the reading failed: a calibration shot
        // whose pass/fail result equals the name Fail, or another reading whose lead action level
        // is Fail; otherwise the color is 0.
        int color = mOptions.isColorizeResults() &&
                (isPscCalShot ? PassFailResult.Fail.name().equals(passFailResult) : actionLevelResult == ActionLevelResult.Fail) ?
                NgExportUtils.getIntColorFromHex(COLOR_CONTENT_POSITIVE) : 0;

        List<Cell> row = new ArrayList<>();
        Map<String, String> testInfo = formattedResult.getTestInfo();
        for (String field : mOptions.getFields()) {
            if (field != null) {
                switch (field) {
                    case "Test #":
                        // Calibration shots are marked by a suffix on their test id.
                        row.add(getContentCell(formattedResult.getTestId() + (isPscCalShot ? " (CAL)" : ""), index, color));
                        break;
                    case "Result":
                        // Non-calibration readings map Pass to Negative and Fail to Positive; any
                        // other action level shows its enum name.
                        String stringActionLevel = isPscCalShot ? NgExportUtils.getPassFailResultString(passFailResult) :
                                actionLevelResult == ActionLevelResult.Pass ? "Negative" :
                                        actionLevelResult == ActionLevelResult.Fail ? "Positive" : actionLevelResult.name();
                        row.add(getContentCell(stringActionLevel, index, color));
                        break;
                    case "Lead":
                        row.add(getContentCell(NgExportUtils.getLeadPercentage(entry.getValue()), index, color));
                        break;
                    case "Mode":
                        String mode = formattedResult.getBase();
                        row.add(getContentCell(mode != null ? mode : "", index, color));
                        break;
                    case "Date/Time":
                        row.add(getContentCell(NgExportUtils.getDate(formattedResult.getTestTimestamp(), "MM/dd/yy hh:mm:ss a"), index, color));
                        break;
                    default:
                        // Any other field name is a key into the reading's test info; the cell is
                        // blank when the value is missing, equals No Selection, or the reading is
                        // a calibration shot.
                        String testInfoValue = testInfo != null ? testInfo.get(field) : "";
                        row.add(getContentCell(testInfoValue != null && !isPscCalShot && !testInfoValue.equals("No Selection") ? testInfoValue : "", index, color));
                }
            }
        }
        return row;
    }

    /**
     * Backgrounds alternate by index parity: index 2 gives 3 % 2 = 1 and the COLOR_CONTENT_BG
     * shade, index 3 gives 4 % 2 = 0 and the literal 16777215 color.
     */
    private Cell getContentCell(@Nonnull String text, int index, int color) {
        Cell cell = new Cell(mFontContent, text);
        cell.setBgColor((index + 1) % 2 == 0 ? 16777215 : NgExportUtils.getIntColorFromHex(COLOR_CONTENT_BG));
        cell.setTopPadding(CONTENT_CELL_VERTICAL_PADDING);
        cell.setBottomPadding(CONTENT_CELL_VERTICAL_PADDING);
        cell.setLeftPadding(mContentCellHorizontalPadding);
        cell.setRightPadding(mContentCellHorizontalPadding);
        cell.setBrushColor(color);
        if (index == 2) {    // Separator line for the first data row
            cell.setBorder(65536, true);
            cell.setBorder(131072, false);
            cell.setBorder(262144, false);
            cell.setBorder(524288, false);
        } else {
            // Other data rows draw no borders, so only the stripes separate them.
            cell.setNoBorders();
        }
        return cell;
    }

    /**
     * Company name and full address joined on one line, repeated on every page that has a footer.
     */
    private String getFooterText() {
        return NgExportUtils.getNameAndAddressLine(mAssetData.getInspectionCompanyName(),
                mAssetData.getInspectionCompanyAddressStreet(), mAssetData.getInspectionCompanyAddressCity(),
                mAssetData.getInspectionCompanyAddressState(), mAssetData.getInspectionCompanyAddressZipCode());
    }

    /**
     * Report settings read on every page: getFields gives the column names and their order,
     * matched against getContentRow's switch and otherwise used as test info keys; the flags
     * toggle the footer, colored failure text and the classification level pair in the header.
     */
    public interface NgLeadPaintPdfMultipleExportOptions {
        List<String> getFields();
        boolean isIncludeFooter();
        boolean isColorizeResults();
        boolean isShowClassificationLevel();
    }
}
