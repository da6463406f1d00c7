/*
 * Renders a landscape PDF report of many test readings: a cover page with company and
 * inspection-site details, then content pages that each repeat a header and hold a table of up to
 * 20 readings. The constructor turns the template into a flat list of column titles. createPDF
 * then builds the fonts and cover page and calls addContentPage until the results map is empty and
 * the end-of-readings marker has been drawn. Each content page removes the readings it draws from
 * the caller's map, so the map itself carries progress between pages. getContentRow must yield
 * cells in exactly the order and number of titles produced by prepareColumnNames, so both walk the
 * body columns with the same skipping rules.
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
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.PassFailResult;
import com.jalradex.export.template.ColumnItem;
import com.jalradex.export.template.Constants;
import com.jalradex.export.template.FormulaItem;
import com.jalradex.export.template.Template;
import com.jalradex.export.template.TemplateData;
import com.jalradex.export.template.TemplateUtils;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IMultipleExportAssetProvider;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NgPdfMultipleExport {
    /**
     * The float constants are layout measures in PDF points, measured from the page's top-left
     * corner.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NgPdfMultipleExport.class);
    private static final float TOP_DIVIDER_SIZE = 0.5f;
    private static final float BOTTOM_DIVIDER_SIZE = 0.8f;
    private static final float PAGE_SIDE_PADDING = 40f;
    private static final float COMPANY_LOGO_MAX_WIDTH = 220f;
    private static final float COMPANY_LOGO_MAX_HEIGHT = 600f;
    private static final float COMPANY_LOGO_LEFT_PADDING = 40f;
    private static final float COVER_PAGE_LEFT_PADDING = 300f;
    private static final float COVER_TITLE_TOP_PADDING = 96f;
    private static final float COVER_ADDRESS_TOP_PADDING = 116f;
    private static final float COVER_DATA_TOP_PADDING = 208f;
    private static final float COVER_DATA_KEY_WIDTH = 112f;
    private static final float COVER_DATA_VALUE_WIDTH = 200f;
    private static final float COVER_DATA_CELL_RIGHT_PADDING = 12f;
    private static final float COVER_DATA_CELL_SMALL_VERTICAL_PADDING = 2f;
    private static final float COVER_DATA_CELL_VERTICAL_PADDING = 10.5f;
    private static final float PAGE_CONTENT_TOP_PADDING = 26f;
    private static final float PAGE_CONTENT_BOTTOM_PADDING = 38f;
    private static final float PAGE_CONTENT_COVER_TOP_DIVIDER_PADDING = 185f;
    private static final float PAGE_CONTENT_COVER_BOTTOM_DIVIDER_PADDING = 30f;
    private static final float PAGE_CONTENT_FOOTER_DIVIDER_PADDING = 57f;
    private static final float HEADER_TOP_PADDING = 16f;
    private static final float HEADER_SECTION_KEY_WIDTH = 94f;
    private static final float HEADER_SECTION_VALUE_WIDTH = 143f;
    private static final float HEADER_SECTION_LONG_VALUE_WIDTH = 190f;
    private static final float HEADER_SECTION_TEXT_SIDE_PADDING = 4f;
    private static final float HEADER_SECTION_TEXT_BOTTOM_PADDING = 2f;
    private static final float CONTENT_TABLE_TOP_PADDING = 126f;
    private static final float CONTENT_HEADER_CELL_VERTICAL_PADDING_TOP = 8f;
    private static final float CONTENT_HEADER_CELL_VERTICAL_PADDING_BOTTOM = 4f;
    private static final float CONTENT_CELL_VERTICAL_PADDING = 5.25f;
    private static final float CONTENT_CELL_HORIZONTAL_PADDING = 8f;

    /**
     * Shrink steps applied on every pass of the fit-to-width loop in addContent.
     */
    private static final float FONT_DECREASE_STEP = 0.05f;
    private static final float HORIZONTAL_PADDING_STEP = 0.05f;
    /**
     * Most readings drawn on one content page; also the starting capacity of the row list.
     */
    private static final int CONTENT_TABLE_MAX_ROWS_COUNT = 20;

    private static final String INSPECTION_DATE = "Inspection Date:";
    private static final String INSPECTION_SITE = "Inspection Site:";
    private static final String INSPECTION_SITE_GEO_LOCATION = "Geo Location:";
    private static final String INSTRUMENT_TYPE = "Instrument Type:";
    private static final String JOB_NUMBER = "Job Number:";
    private static final String NOTES = "Notes:";
    private static final String TOTAL_READINGS = "Total Readings:";
    private static final String UNIT_STARTED = "Unit Started:";
    private static final String UNIT_ENDED = "Unit Ended:";
    private static final String END_OF_READINGS = "--- End of Readings ---";

    private static final String COLOR_DIVIDER_TOP = "#cccccc";
    private static final String COLOR_DIVIDER_BOTTOM = "#707070";
    private static final String COLOR_DIVIDER_END_OF_READINGS = "#b7b7b7";
    private static final String COLOR_CONTENT_BG = "#f0f0f0";
    private static final String COLOR_CONTENT_POSITIVE = "#d60000";

    /**
     * Asset data passed to createPDF; supplies the cover, header and footer text.
     */
    private IMultipleExportAssetProvider mAssetData;
    private NgPdfMultipleExportOptions mOptions;
    /**
     * Reading count taken before any page consumes the map, so every page header shows the full
     * total.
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
     * Horizontal cell padding for the page being built; reset to CONTENT_CELL_HORIZONTAL_PADDING
     * at the start of each page and lowered by the shrink loop.
     */
    private float mContentCellHorizontalPadding;
    /**
     * Set once the end marker is drawn, or when there are no columns; createPDF stops only when
     * this is set and no readings remain.
     */
    private boolean mIsEndOfReadingsDrawn;

    private final List<ColumnItem> mGeneralBodyColumns;
    private final List<FormulaItem> mFormulas;
    private final List<AtomicElement> mChemElementsForExport;
    /**
     * Asset provider from the constructor, used here only for localized application names.
     */
    private final IMultipleExportAssetProvider mAssetProvider;
    /**
     * Flattened column titles; one header cell per entry, and every data row must have the same
     * count.
     */
    private final List<String> mColumnNames;
    private final boolean mIsExportUncertainty;

    public NgPdfMultipleExport(IMultipleExportAssetProvider assetProvider,
                               @Nonnull Template template,
                               @Nonnull TemplateData templateData) {
        // These fields are assigned before prepareColumnNames runs because it reads the columns,
        // elements, formulas and uncertainty flag; a null element or formula list becomes an empty
        // list, so its section adds no columns.
        mAssetProvider = assetProvider;
        mGeneralBodyColumns = template.getAllBodySelectedFieldsSortedByIndex();
        mChemElementsForExport = (template.getChemElements() == null) ? new ArrayList<>() : template.getChemElements();
        mIsExportUncertainty = template.isExportUncertainty();
        mFormulas = (template.getFormulas() == null) ? new ArrayList<>() : template.getFormulas();
        mColumnNames = prepareColumnNames(templateData);
    }

    public void createPDF(@Nonnull IMultipleExportAssetProvider assetData,
                          @Nonnull Map<IFormattedTestResult, List<IFormattedChemResult>> results,
                          @Nonnull NgPdfMultipleExportOptions options,
                          @Nonnull OutputStream out,
                          @Nonnull Map<Long, DisplaySettingsMultiPdf> displaySettingsMap) throws Exception {
        mAssetData = assetData;
        mOptions = options;
        // Counted before the loop, since content pages remove entries from results as they draw
        // them.
        mTotalReadings = results.size();
        PDF pdf = new PDF(out);
        initFonts(pdf);
        addCoverPage(pdf);

        // Each pass adds one page. With 45 readings the pages hold 20, 20 and 5 plus the marker.
        // With exactly 40, the second page is full (i equals 20), so the marker is not drawn
        // there, and a third page follows with only the table header and the marker. An empty map
        // still produces one content page carrying the marker.
        while (!results.isEmpty() || !mIsEndOfReadingsDrawn) {
            addContentPage(pdf, results, displaySettingsMap);
        }

        pdf.close();
    }

    public interface DisplaySettingsMultiPdf {

        String getUnitType();

        String getDisplaySigma();

        String getLodSigma();
    }

    /**
     * Builds the fixed fonts; addContent copies the header/footer and content sizes into per-page
     * fonts, so shrinking a table never changes these.
     */
    private void initFonts(@Nonnull PDF pdf) throws Exception {
        mFontCoverReportTitle = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontCoverReportTitle.setSize(20);

        mFontCoverTitle = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontCoverTitle.setSize(10.5f);

        mFontCoverMainContent = new Font(pdf, CoreFont.HELVETICA);
        mFontCoverMainContent.setSize(11);

        mFontReportTitle = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontReportTitle.setSize(13.5f);

        mFontMainContent = new Font(pdf, CoreFont.HELVETICA);
        mFontMainContent.setSize(10);

        mFontHeaderFooter = new Font(pdf, CoreFont.HELVETICA_BOLD);
        mFontHeaderFooter.setSize(8.5f);

        mFontContent = new Font(pdf, CoreFont.HELVETICA);
        mFontContent.setSize(8);
    }

    private void addCoverPage(@Nonnull PDF pdf) throws Exception {
        // The cover is laid out in two columns: the logo at the left margin, and the title,
        // address, divider and site data starting 300 points from the left.
        Page page = NgExportUtils.getEmptyPage(pdf, Letter.LANDSCAPE);

        Image customLogo = NgExportUtils.createImage(pdf, mAssetData.getCompanyLogo());
        if (customLogo != null) {
            // Scaling by the smaller ratio fits the logo inside a 220 by 600 box and keeps its
            // aspect ratio. For example, 440 by 100 gives ratios 0.5 and 6, so it scales by 0.5 to
            // 220 by 50. A 110 by 50 logo is enlarged by 2 to 220 by 100.
            float widthScale = COMPANY_LOGO_MAX_WIDTH / customLogo.getWidth();
            float heightScale = COMPANY_LOGO_MAX_HEIGHT / customLogo.getHeight();
            customLogo.scaleBy(Math.min(widthScale, heightScale));
            customLogo.setLocation(COMPANY_LOGO_LEFT_PADDING, COVER_TITLE_TOP_PADDING);
            customLogo.drawOn(page);
        }

        TextLine reportTitle = new TextLine(mFontCoverReportTitle, mAssetData.getReportTitle());
        reportTitle.setLocation(COVER_PAGE_LEFT_PADDING, COVER_TITLE_TOP_PADDING);
        reportTitle.drawOn(page);

        // Three single-cell rows: company name, first address line, then a second line built from
        // city, state and zip.
        List<List<Cell>> addressData = new ArrayList<>();
        addressData.add(Collections.singletonList(
                new Cell(mFontCoverMainContent, mAssetData.getInspectionCompanyName())));
        addressData.add(Collections.singletonList(
                new Cell(mFontCoverMainContent,
                        NgExportUtils.getAddressFirstLine(mAssetData.getInspectionCompanyAddressStreet(),
                                mAssetData.getInspectionCompanyAddressCity(),
                                mAssetData.getInspectionCompanyAddressState(),
                                mAssetData.getInspectionCompanyAddressZipCode()))));
        addressData.add(Collections.singletonList(
                new Cell(mFontCoverMainContent,
                        NgExportUtils.getAddressSecondLine(mAssetData.getInspectionCompanyAddressCity(),
                                mAssetData.getInspectionCompanyAddressState(),
                                mAssetData.getInspectionCompanyAddressZipCode()))));

        Table addressTable = new Table();
        addressTable.setData(addressData);
        addressTable.setNoCellBorders();
        addressTable.setPosition(COVER_PAGE_LEFT_PADDING, COVER_ADDRESS_TOP_PADDING);
        addressTable.drawOn(page);

        Box topDivider = new Box();
        topDivider.setPosition(COVER_PAGE_LEFT_PADDING, PAGE_CONTENT_COVER_TOP_DIVIDER_PADDING);
        // The width runs from x = 300 to 40 points before the right edge, matching the text column
        // above it.
        topDivider.setSize(page.getWidth() - PAGE_SIDE_PADDING - COVER_PAGE_LEFT_PADDING, TOP_DIVIDER_SIZE);
        topDivider.setFillShape(true);
        topDivider.setColor(NgExportUtils.getIntColorFromHex(COLOR_DIVIDER_TOP));
        topDivider.drawOn(page);

        List<List<Cell>> coverData = new ArrayList<>();
        // The site name and its two address rows use the small bottom padding so the address reads
        // as one block; the rows after them use the wider gap.
        coverData.add(getCoverRow(INSPECTION_SITE,
                mAssetData.getInspectionSiteName(), COVER_DATA_CELL_SMALL_VERTICAL_PADDING));

        // An empty key places the address line under the site name in the value column.
        coverData.add(getCoverRow("",
                NgExportUtils.getAddressFirstLine(mAssetData.getInspectionSiteAddressStreet(),
                        mAssetData.getInspectionSiteAddressCity(),
                        mAssetData.getInspectionSiteAddressState(),
                        mAssetData.getInspectionSiteAddressZipCode()), COVER_DATA_CELL_SMALL_VERTICAL_PADDING));

        coverData.add(getCoverRow("",
                NgExportUtils.getAddressSecondLine(mAssetData.getInspectionSiteAddressCity(),
                        mAssetData.getInspectionSiteAddressState(),
                        mAssetData.getInspectionSiteAddressZipCode()), COVER_DATA_CELL_VERTICAL_PADDING));

        coverData.add(getCoverRow(INSPECTION_SITE_GEO_LOCATION,
                mAssetData.getInspectionSiteGeoLocation(), COVER_DATA_CELL_VERTICAL_PADDING));

        coverData.add(getCoverRow(INSPECTION_DATE,
                NgExportUtils.getDateInterval(mAssetData.getStartDate(), mAssetData.getEndDate()), COVER_DATA_CELL_VERTICAL_PADDING));

        coverData.add(getCoverRow(INSTRUMENT_TYPE,
                mAssetData.getAnalyzerInfo(), COVER_DATA_CELL_VERTICAL_PADDING));

        coverData.add(getCoverRow(JOB_NUMBER,
                mAssetData.getReportNumber(), COVER_DATA_CELL_VERTICAL_PADDING));

        coverData.add(getCoverRow(NOTES,
                mAssetData.getNotes(), COVER_DATA_CELL_VERTICAL_PADDING));

        Table coverTable = new Table();
        coverTable.setData(coverData);
        coverTable.setNoCellBorders();
        coverTable.setPosition(COVER_PAGE_LEFT_PADDING, COVER_DATA_TOP_PADDING);
        // Wraps long values such as notes inside the fixed 200-point value column rather than
        // widening the table.
        coverTable.wrapAroundCellText();
        coverTable.drawOn(page);

        Box footerDivider = new Box();
        // Divider placed 30 points above the bottom edge, spanning the page between both side
        // margins.
        footerDivider.setPosition(PAGE_SIDE_PADDING, page.getHeight() - PAGE_CONTENT_COVER_BOTTOM_DIVIDER_PADDING);
        footerDivider.setSize(page.getWidth() - 2 * PAGE_SIDE_PADDING, BOTTOM_DIVIDER_SIZE);
        footerDivider.setColor(NgExportUtils.getIntColorFromHex(COLOR_DIVIDER_BOTTOM));
        footerDivider.setFillShape(true);
        footerDivider.drawOn(page);

        pdf.addPage(page);
    }

    /**
     * Builds a two-cell cover row: a bold key cell of fixed width, then a regular value cell;
     * getCoverKeyCell serves both.
     */
    private List<Cell> getCoverRow(String key, String value, float verticalPadding) {
        List<Cell> row = new ArrayList<>();
        row.add(getCoverKeyCell(mFontCoverTitle, key, COVER_DATA_KEY_WIDTH, verticalPadding));
        row.add(getCoverKeyCell(mFontCoverMainContent, value, COVER_DATA_VALUE_WIDTH, verticalPadding));
        return row;
    }

    private Cell getCoverKeyCell(Font font, @Nonnull String text, float width, float verticalPadding) {
        Cell cell = new Cell(font, text);
        cell.setWidth(width);
        cell.setRightPadding(COVER_DATA_CELL_RIGHT_PADDING);
        cell.setBottomPadding(verticalPadding);
        return cell;
    }

    /**
     * Adds one content page: header, a slice of readings (or none if there are no columns),
     * optional footer.
     */
    private void addContentPage(@Nonnull PDF pdf, @Nonnull Map<IFormattedTestResult, List<IFormattedChemResult>> results,
                                @Nonnull Map<Long, DisplaySettingsMultiPdf> displaySettingsMap) throws Exception {
        Page page = NgExportUtils.getEmptyPage(pdf, Letter.LANDSCAPE);
        addHeader(page);

        if (!mColumnNames.isEmpty()) {
            addContent(pdf, page, results, displaySettingsMap);
        } else {
            // Without columns there is nothing to draw, so all readings are dropped
            results.clear();
            // Setting the flag together with clearing the map ends createPDF's loop after this
            // page.
            mIsEndOfReadingsDrawn = true;
        }

        if (mOptions.isIncludeFooter()) {
            addFooter(page);
        }

        pdf.addPage(page);
    }

    /**
     * Draws the title and a three-row, six-column block of site, date, reading-count and unit
     * start/end values; it repeats on every content page.
     */
    private void addHeader(@Nonnull Page page) throws Exception {
        TextLine reportTitle = new TextLine(mFontReportTitle, mAssetData.getReportTitle());
        // The y value adds the title's own height so the text sits below the 26-point top padding
        // rather than across it.
        reportTitle.setLocation(PAGE_SIDE_PADDING, PAGE_CONTENT_TOP_PADDING + reportTitle.getHeight());
        reportTitle.drawOn(page);

        List<List<Cell>> headerData = new ArrayList<>();
        headerData.add(getHeaderRow(INSPECTION_SITE,
                mAssetData.getInspectionSiteName(),
                INSPECTION_DATE,
                NgExportUtils.getDateInterval(mAssetData.getStartDate(), mAssetData.getEndDate()),
                UNIT_STARTED, NgExportUtils.getDate(mAssetData.getStartDate(), "MM/dd/yyyy HH:mm:ss")));

        // The second row continues the site address under the site name and pairs Total Readings
        // with Unit Ended.
        headerData.add(getHeaderRow("",
                NgExportUtils.getAddressFirstLine(mAssetData.getInspectionSiteAddressStreet(),
                        mAssetData.getInspectionSiteAddressCity(),
                        mAssetData.getInspectionSiteAddressState(),
                        mAssetData.getInspectionSiteAddressZipCode()),
                TOTAL_READINGS, String.valueOf(mTotalReadings),
                UNIT_ENDED, NgExportUtils.getDate(mAssetData.getEndDate(), "MM/dd/yyyy HH:mm:ss")));

        // The third row fills only the second address line; the empty strings keep all rows at six
        // cells.
        headerData.add(getHeaderRow("",
                NgExportUtils.getAddressSecondLine(mAssetData.getInspectionSiteAddressCity(),
                        mAssetData.getInspectionSiteAddressState(),
                        mAssetData.getInspectionSiteAddressZipCode()),
                "", "",
                "", ""));

        Table headerTable = new Table();
        headerTable.setData(headerData);
        headerTable.setNoCellBorders();
        // The table starts 16 points below the bottom of the title.
        headerTable.setPosition(PAGE_SIDE_PADDING, PAGE_CONTENT_TOP_PADDING + reportTitle.getHeight() + HEADER_TOP_PADDING);
        headerTable.drawOn(page);
    }

    /**
     * Builds the content table: two header rows, then up to 20 readings taken from the front of
     * the map in its iteration order. Each one is removed as it is used, then the fonts and
     * padding shrink until the table fits between the side margins.
     */
    private void addContent(@Nonnull PDF pdf, @Nonnull Page page, @Nonnull Map<IFormattedTestResult, List<IFormattedChemResult>> results,
                            Map<Long, DisplaySettingsMultiPdf> displaySettingsMap) throws Exception {
        float maxTableWidth = page.getWidth() - 2 * PAGE_SIDE_PADDING;
        // Reset before any cells are built, because the header and data cell builders read this
        // field, and a previous page may have shrunk it.
        mContentCellHorizontalPadding = CONTENT_CELL_HORIZONTAL_PADDING;

        // Fresh fonts for this page only, so the shrink loop starts from the full 8.5 and 8 point
        // sizes on every page.
        Font headerFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
        headerFont.setSize(mFontHeaderFooter.getSize());

        Font contentFont = new Font(pdf, CoreFont.HELVETICA);
        contentFont.setSize(mFontContent.getSize());

        List<List<Cell>> contentData = new ArrayList<>(CONTENT_TABLE_MAX_ROWS_COUNT);
        // Two header rows: column titles, then a units line (see getContentHeaderRow).
        contentData.add(getContentHeaderRow(true));
        contentData.add(getContentHeaderRow(false));

        int i = 0;
        Iterator<Map.Entry<IFormattedTestResult, List<IFormattedChemResult>>> iterator = results.entrySet().iterator();
        while (iterator.hasNext() && i < CONTENT_TABLE_MAX_ROWS_COUNT) {
            Map.Entry<IFormattedTestResult, List<IFormattedChemResult>> entry = iterator.next();
            // contentData.size() is the table row index of this reading, so the first reading gets
            // 2; the settings come from the map by test id.
            contentData.add(getContentRow(entry, contentData.size(), displaySettingsMap.get(entry.getKey().getTestId())));
            // Removing the entry is what moves createPDF forward; the next page starts from the
            // first reading still in the map.
            iterator.remove();
            i++;
        }

        Table contentTable = new Table();
        contentTable.setData(contentData);
        contentTable.setPosition(PAGE_SIDE_PADDING, CONTENT_TABLE_TOP_PADDING);
        contentTable.setCellBordersWidth(BOTTOM_DIVIDER_SIZE);
        contentTable.autoAdjustColumnWidths();

        // shrink fonts and paddings until the table fits the page width
        while (contentTable.getWidth() > maxTableWidth) {
            // Each pass takes 0.05 points off both fonts. After 10 passes the header font is 8.0
            // and the content font 7.5, and the padding has dropped from 8 to 7.5.
            headerFont.setSize(headerFont.getSize() - FONT_DECREASE_STEP);
            contentFont.setSize(contentFont.getSize() - FONT_DECREASE_STEP);
            // Padding only shrinks while the result stays at or above 2 points; after that only
            // the fonts keep getting smaller.
            if (mContentCellHorizontalPadding - HORIZONTAL_PADDING_STEP >= 2f)
                mContentCellHorizontalPadding -= HORIZONTAL_PADDING_STEP;

            // Rows 0 and 1 are the two header rows and rows 2 to i+1 are the i readings, so this
            // covers every row in the table.
            for (int j = 0; j <= i + 1; j++) {
                contentTable.setFontInRow(j, (j <= 1) ? headerFont : contentFont);
                for (int k = 0; k < contentTable.getRow(j).size(); k++) {
                    Cell cell = contentTable.getCellAtRowColumn(j, k);
                    cell.setLeftPadding(mContentCellHorizontalPadding);
                    cell.setRightPadding(mContentCellHorizontalPadding);
                }
            }
            // Widths are recomputed from the new fonts and paddings before the loop tests the
            // width again.
            contentTable.autoAdjustColumnWidths();
        }

        Point point = contentTable.drawOn(page);

        // The marker goes on the page that takes the last readings, provided fewer than 20 were
        // drawn; a full last page leaves the marker for the next page.
        if (results.isEmpty() && i < CONTENT_TABLE_MAX_ROWS_COUNT) {
            addEndOfReadingsMarker(page, point.getY());
        }
    }

    /**
     * Draws centered "End of Readings" text and a full-width divider under the table's bottom
     * edge, then sets the flag that ends createPDF's loop.
     */
    private void addEndOfReadingsMarker(@Nonnull Page page, float yOffset) throws Exception {
        TextLine endOfReadingsText = new TextLine(mFontHeaderFooter, END_OF_READINGS);
        // Centered by subtracting the text width from the page width and halving it.
        endOfReadingsText.setLocation((page.getWidth() - endOfReadingsText.getWidth()) / 2f,
                yOffset + CONTENT_CELL_VERTICAL_PADDING + endOfReadingsText.getHeight());
        endOfReadingsText.drawOn(page);

        Box divider = new Box();
        divider.setPosition(PAGE_SIDE_PADDING,
                yOffset + endOfReadingsText.getHeight() + COVER_DATA_CELL_VERTICAL_PADDING);
        divider.setSize(page.getWidth() - 2 * PAGE_SIDE_PADDING, TOP_DIVIDER_SIZE);
        divider.setColor(NgExportUtils.getIntColorFromHex(COLOR_DIVIDER_END_OF_READINGS));
        divider.setFillShape(true);
        divider.drawOn(page);

        mIsEndOfReadingsDrawn = true;
    }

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
     * Three key/value pairs side by side; the first value column is wider to fit the site name and
     * address.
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
     * The first header row holds the column titles. The second row is blank except under the
     * "Lead" title, where it shows the default lead paint unit string.
     */
    private List<Cell> getContentHeaderRow(boolean isFirstLine) {
        List<Cell> row = new ArrayList<>();
        for (String field : mColumnNames) {
            row.add(getContentHeaderCell(
                    isFirstLine ? field : "Lead".equals(field) ? NgExportUtils.getDefaultLeadPaintDisplayUnitString() : "", isFirstLine));
        }
        return row;
    }

    private Cell getContentHeaderCell(@Nonnull String text, boolean isFirstLine) {
        Cell cell = new Cell(mFontHeaderFooter, text);
        // Padding above the titles and below the units line lets the two rows read as one header
        // block.
        cell.setTopPadding(isFirstLine ? CONTENT_HEADER_CELL_VERTICAL_PADDING_TOP : 0f);
        cell.setBottomPadding(isFirstLine ? 0f : CONTENT_HEADER_CELL_VERTICAL_PADDING_BOTTOM);
        cell.setLeftPadding(mContentCellHorizontalPadding);
        cell.setRightPadding(mContentCellHorizontalPadding);
        // border flags: top, bottom, left, right
        cell.setBorder(65536, isFirstLine);
        cell.setBorder(131072, !isFirstLine);
        cell.setBorder(262144, false);
        cell.setBorder(524288, false);
        return cell;
    }

    /**
     * Builds one reading's cells in the same column order and count as prepareColumnNames; index
     * is the table row index, used for row shading and the first row's border.
     */
    private List<Cell> getContentRow(@Nonnull Map.Entry<IFormattedTestResult, List<IFormattedChemResult>> entry, int index,
                                     DisplaySettingsMultiPdf displaySettingsForResult) {
        IFormattedTestResult formattedResult = entry.getKey();
        ApplicationType appType = formattedResult.getType();
        List<IFormattedChemResult> chemResultList = entry.getValue();
        ActionLevelResult actionLevelResult = NgExportUtils.getLeadActionLevelResult(entry.getValue());
        String passFailResult = formattedResult.getPassFailResult();
        // For this model name the red colouring follows the pass/fail result. Otherwise it follows
        // the lead action level from the chemistry results.
        boolean isPscCalShot = "PCS Cal".equals(formattedResult.getModelName());
        // color 0 is the default brush colour; red is used only when colorizing is turned on in
        // the options.
        int color = (mOptions.isColorizeResults() &&
                (isPscCalShot ? PassFailResult.Fail.name().equals(passFailResult) : actionLevelResult == ActionLevelResult.Fail)) ?
                NgExportUtils.getIntColorFromHex(COLOR_CONTENT_POSITIVE) : 0;

        List<Cell> row = new ArrayList<>();
        Map<String, String> resultTestInfo = formattedResult.getTestInfo();
        IFormattedChemResult chemResult;
        for (ColumnItem item : mGeneralBodyColumns) {
            String value = "";
            Constants.ColumnContent content = item.getContent();
            if (item.getType() == Constants.ColumnType.Section) {
                switch (content) {
                    case Chemistry:
                        // One value cell per chosen element, plus an uncertainty cell when
                        // uncertainty export is on. An element with no result gets empty cells, so
                        // the columns stay aligned.
                        for (AtomicElement element : mChemElementsForExport) {
                            chemResult = NgExportUtils.getFormattedChemResultByAtomicElement(element, chemResultList);
                            value = (chemResult != null) ? chemResult.getValueString() : "";
                            row.add(getContentCell(value, index, color));
                            if (mIsExportUncertainty) {
                                value = (chemResult != null) ? chemResult.getPrecisionString() : "";
                                row.add(getContentCell(value, index, color));
                            }
                        }
                        break;
                    case Formulas:
                        for (FormulaItem formula : mFormulas) {
                            value = "";
                            String formulaUncertainty = "";
                            // Takes the first formula result that is complex, belongs to this
                            // reading's application type and has the formula's name; if none
                            // matches, the value and uncertainty stay empty.
                            for (IFormattedChemResult chemInfo : chemResultList) {
                                if (chemInfo.isFormula() && chemInfo.isComplex() &&
                                        formula.getAppTypeName().equals(appType.name()) && formula.getFormulaName().equals(chemInfo.getName())) {
                                    value = chemInfo.getValueString();
                                    formulaUncertainty = chemInfo.getPrecisionString();
                                    break;
                                }
                            }
                            row.add(getContentCell((value != null) ? value : "", index, color));
                            if (mIsExportUncertainty) {
                                row.add(getContentCell(formulaUncertainty, index, color));
                            }
                        }
                }
                // section columns add their own cells
                continue;
            } else {
                switch (content) {
                    case ClassificationLevel:
                    case ActionLevel:
                        // skipped, matching prepareColumnNames
                        continue;
                    case TestDate:
                        long timestamp = formattedResult.getTestTimestamp();
                        Date date = new Date(timestamp);
                        // Formatted with the default locale as, for example, 2020-01-31 14:05:09.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        value = dateFormat.format(date);
                        break;
                    case TestId:
                        value = String.valueOf(formattedResult.getTestId());
                        break;
                    case SerialNumber:
                        value = formattedResult.getSerialNumber();
                        break;
                    case GradeMatch1:
                        value = NgExportUtils.getGradeMatchValue(0, appType, formattedResult);
                        break;
                    case GradeMatch2:
                        value = NgExportUtils.getGradeMatchValue(1, appType, formattedResult);
                        break;
                    case GradeMatch3:
                        value = NgExportUtils.getGradeMatchValue(2, appType, formattedResult);
                        break;
                    // This case and the two sigma cases are the only ones that read
                    // displaySettingsForResult, the entry for this test id.
                    case UnitType:
                        value = displaySettingsForResult.getUnitType();
                        break;
                    case AnalyticalMode:
                        String applicationName = mAssetProvider.getLocalizedApplicationName(appType);
                        value = applicationName;
                        // Lead paint results with a base get it in brackets after the application
                        // name, such as "Name (base)".
                        if (appType == ApplicationType.LeadPaint && formattedResult.getBase() != null) {
                            value = String.format(Locale.getDefault(), "%s (%s)", applicationName, formattedResult.getBase());
                        }
                        break;
                    case CalibrationModel:
                        String modelName = formattedResult.getModelName();
                        if (modelName != null && appType.isModelBasedType()) {
                            // For Rohs with a base, any base other than "Auto" adds " Forced" to
                            // the model name. Value stays empty unless there is a model name and
                            // the type is model-based.
                            if (appType == ApplicationType.Rohs && formattedResult.getBase() != null) {
                                String forcedSuffix = "";
                                if (!"Auto".equals(formattedResult.getBase())) {
                                    forcedSuffix = " Forced";
                                }
                                value = String.format(Locale.getDefault(), "%s%s", modelName, forcedSuffix);
                            } else {
                                value = modelName;
                            }
                        }
                        break;
                    case PassFail:
                        // Inactive results show a blank cell; other results show the result name
                        // as given.
                        value = PassFailResult.Inactive.name().equals(passFailResult) ? "" : passFailResult;
                        break;
                    case PassFailGrade:
                        value = formattedResult.getPassFailGrade();
                        break;
                    case PassFailScore:
                        value = formattedResult.getPassFailScore();
                        break;
                    case PassFailThreshold:
                        value = formattedResult.getPassFailThreshold();
                        break;
                    case DisplaySigma:
                        value = displaySettingsForResult.getDisplaySigma();
                        break;
                    case LodSigma:
                        value = displaySettingsForResult.getLodSigma();
                        break;
                    case Latitude:
                        value = String.valueOf(formattedResult.getLatitude());
                        break;
                    case Longitude:
                        value = String.valueOf(formattedResult.getLongitude());
                        break;
                    case IsAveraged:
                        if (formattedResult.isAverageResult()) value = "AVG";
                        break;
                    case TestInfo:
                        // Looked up by the column's own name, the same name prepareColumnNames
                        // uses for its title.
                        value = getTestInfoValueByFieldName(resultTestInfo, item.getName());
                        break;
                }
            }
            row.add(getContentCell((value != null) ? value : "", index, color));
        }
        return row;
    }

    /**
     * Returns an empty string if the map is null or has no entry for the field.
     */
    private String getTestInfoValueByFieldName(Map<String, String> resultTestInfo, @Nonnull String fieldName) {
        String value = (resultTestInfo != null) ? resultTestInfo.get(fieldName) : null;
        return (value != null) ? value : "";
    }

    private Cell getContentCell(@Nonnull String text, int index, int color) {
        Cell cell = new Cell(mFontContent, text);
        // index + 1 is even when index is odd, so odd rows are white. The first reading (index 2)
        // gets the grey background, and the shading alternates from there.
        cell.setBgColor(((index + 1) % 2 == 0) ? 0x00FFFFFF : NgExportUtils.getIntColorFromHex(COLOR_CONTENT_BG));
        cell.setTopPadding(CONTENT_CELL_VERTICAL_PADDING);
        cell.setBottomPadding(CONTENT_CELL_VERTICAL_PADDING);
        cell.setLeftPadding(mContentCellHorizontalPadding);
        cell.setRightPadding(mContentCellHorizontalPadding);
        cell.setBrushColor(color);
        // Only the first reading row draws a top border, which separates the readings from the
        // header; the other rows have no borders.
        if (index == 2) {
            // border flags: top, bottom, left, right
            cell.setBorder(65536, true);
            cell.setBorder(131072, false);
            cell.setBorder(262144, false);
            cell.setBorder(524288, false);
        } else {
            cell.setNoBorders();
        }
        return cell;
    }

    private String getFooterText() {
        return NgExportUtils.getNameAndAddressLine(mAssetData.getInspectionCompanyName(),
                mAssetData.getInspectionCompanyAddressStreet(), mAssetData.getInspectionCompanyAddressCity(),
                mAssetData.getInspectionCompanyAddressState(), mAssetData.getInspectionCompanyAddressZipCode());
    }

    /**
     * Builds the column titles in the same walk as getContentRow. Each chosen element or formula
     * becomes one title, plus a second title with " +/-" after it when uncertainty is exported.
     * Test-info columns use their own name; other columns use the localized name from the template
     * data.
     */
    private List<String> prepareColumnNames(@Nonnull TemplateData templateData) {
        List<String> columnNames = new ArrayList<>();

        for (ColumnItem item : mGeneralBodyColumns) {
            Constants.ColumnContent content = item.getContent();
            if (item.getType() == Constants.ColumnType.Section) {
                switch (content) {
                    case Chemistry:
                        for (AtomicElement element : mChemElementsForExport) {
                            columnNames.add(element.symbol);
                            if (mIsExportUncertainty) {
                                columnNames.add(String.format(Locale.getDefault(), "%s %s", element.symbol, "+/-"));
                            }
                        }
                        break;
                    case Formulas:
                        for (FormulaItem formula : mFormulas) {
                            columnNames.add(formula.getFormulaName());
                            if (mIsExportUncertainty) {
                                columnNames.add(String.format(Locale.getDefault(), "%s %s", formula.getFormulaName(), "+/-"));
                            }
                        }
                }
            } else {
                // ClassificationLevel and ActionLevel columns are skipped
                if (content != Constants.ColumnContent.ClassificationLevel &&
                        content != Constants.ColumnContent.ActionLevel) {
                    if (item.getType() == Constants.ColumnType.TestInfo) {
                        // Line breaks are removed so each title fits in one header cell line.
                        columnNames.add(item.getName().replace("\n", ""));
                    } else {
                        columnNames.add(TemplateUtils.getLocalizedColumnName(content, templateData).replace("\n", ""));
                    }
                }
            }
        }
        return columnNames;
    }

    /**
     * Options read by this class: the footer switch and result colouring.
     */
    public interface NgPdfMultipleExportOptions {
        List<String> getFields();

        boolean isIncludeFooter();

        boolean isColorizeResults();

        boolean isShowClassificationLevel();
    }
}
