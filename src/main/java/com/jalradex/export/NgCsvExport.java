/*
 * Builds a CSV export of test results in memory and writes it out in one pass. The constructor
 * reads the template to fix the column layout, counts the base columns and stores a header row as
 * the first entry of mAllLines. Each prepareResult call then appends one data row whose cells
 * follow the same order as that header. Spectra x values and per-result scalar names are spliced
 * into the header lazily, the first time a result supplies them, and data rows grow to match.
 * Callers call writeAll once all rows are prepared, then close to release the file writer.
 */
package com.jalradex.export;

import au.com.bytecode.opencsv.CSVWriter;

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
import com.jalradex.ngdata.ExportSpectraData;
import com.jalradex.ngdata.FingerprintMatchResult;
import com.jalradex.ngdata.ScalarResult;
import com.jalradex.ngdata.model.IBeamMetadata;
import com.jalradex.ngdata.model.IDisplaySettings;
import com.jalradex.ngdata.model.IExportAssetProvider;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IResultItem;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * NgCsvExport class generates a CSV (comma-separated value) file.
 */

public final class NgCsvExport implements Closeable {

    /**
     * Suffix for action-level header cells, so an element column such as "Fe" is followed by "Fe
     * P/F".
     */
    private static final String PF_POSTFIX = "P/F";
    private static final char SEMICOLON_SEPARATOR = ';';
    private static final int FIRST_MATCH_INDEX = 0;
    private static final int SECOND_MATCH_INDEX = 1;
    private static final int THIRD_MATCH_INDEX = 2;
    /**
     * Marks that the scalar header slot has already been expanded, so updateHeaderForScalars runs
     * at most once.
     */
    private static final int INVALID_COLUMN_NUM = -1;
    private static final String FORMAT_TWO_SEPARATED_STRINGS = "%s %s";

    private final IExportAssetProvider mAssetProvider;
    private final List<ColumnItem> mGeneralBodyColumns;
    private final List<ColumnItem> mBeamColumns;
    private final List<AtomicElement> mChemElementsForExport;
    private final List<FormulaItem> mFormulas;
    private final List<String> mActionLevels;
    private final List<String> mActionLevelAppTypesNames;
    private final boolean mIsExportUncertainty;
    /**
     * Row buffer: index 0 holds the header row built by prepareBodyColumnNames, followed by one
     * array per prepareResult call in call order. Nothing reaches the file until writeAll.
     */
    private final List<String[]> mAllLines = new ArrayList<>();
    private final CSVWriter mWriter;
    /**
     * Header width before spectra or scalar expansion; data rows add those extra cells on top of
     * it.
     */
    private final int mColumnsNum;
    private final int mBeamsCount;
    private final boolean mIs24HourFormat;
    private final boolean mSpectraIncluded;
    /**
     * Null until the first result with spectra data arrives; after that it fixes how many spectra
     * cells every later row gets.
     */
    private double[] mSpectraXValues;
    /**
     * Set from the template's other fields, while mScalarColumnNum below is the header index of
     * the scalar column among the body columns, reset to INVALID_COLUMN_NUM once the header has
     * been expanded.
     */
    private boolean mContainsScalars;
    private int mScalarColumnNum;

    /***
     * The constructor, where spectra may be included
     * @param assetProvider Provides method to get the actual string
     * @param file Output file
     * @param template Template, used for the export
     * @param actionLevels Action levels, used for the export (or "null")
     * @param templateData Template data for the export
     * @param is24HourFormat Format of 24 hours or not
     * @param spectraIncluded spectra is included or not
     * @throws IOException Throws I/O errors
     */
    public NgCsvExport(IExportAssetProvider assetProvider, @Nonnull File file, @Nonnull Template template,
                       List<String> actionLevels, @Nonnull TemplateData templateData,
                       boolean is24HourFormat, boolean spectraIncluded) throws IOException {
        mAssetProvider = assetProvider;
        // Without the semicolon option, opencsv's default comma separator is used.
        mWriter = template.isUsingSemicolonAsDelimiter() ?
                new CSVWriter(new FileWriter(file), SEMICOLON_SEPARATOR) :
                new CSVWriter(new FileWriter(file));
        mGeneralBodyColumns = template.getAllBodySelectedFieldsSortedByIndex();
        // Null lists from the template are replaced with empty ones, so the size arithmetic and
        // loops below need no null checks.
        mBeamColumns = template.getBeamSelectedFields() == null ? new ArrayList<>() : template.getBeamSelectedFields();
        mBeamsCount = template.getBeamsToExportCount();
        mChemElementsForExport = template.getChemElements() == null ? new ArrayList<>() : template.getChemElements();
        mIsExportUncertainty = template.isExportUncertainty();
        mFormulas = template.getFormulas() == null ? new ArrayList<>() : template.getFormulas();
        mActionLevels = actionLevels == null ? new ArrayList<>() : actionLevels;
        mIs24HourFormat = is24HourFormat;
        mSpectraIncluded = spectraIncluded;
        // remove from mActionLevels not necessary element symbols
        // template's results to export saved by ApplicationType or AtomicElement objects but
        // action levels are saved by their titles.
        mActionLevels.removeIf(s -> !mChemElementsForExport.contains(AtomicElement.getElementBySymbol(s)));
        mActionLevelAppTypesNames = template.getActionLevelAppTypeNames() == null ?
                new ArrayList<>() : template.getActionLevelAppTypeNames();
        // Each element and formula takes one column, or two when the uncertainty column is
        // exported.
        int columnsNumUncertaintyMultiplier = 1;
        if (mIsExportUncertainty) {
            columnsNumUncertaintyMultiplier++;
        }

        // The first selected Scalars item is enough to switch on the per-row widening by the
        // scalar count.
        for (ColumnItem item : template.getOtherFields()){
            if(item.getContent() == Constants.ColumnContent.Scalars && item.isSelected()){
                mContainsScalars = true;
                break;
            }
        }

        // Section placeholders in the body list produce no column of their own, so their count is
        // subtracted and their expanded columns are added back. Example: 6 body columns of which 2
        // are sections, 1 beam column for 2 beams, 3 elements and 1 formula with uncertainty, and
        // 1 action level give 6 - 2 + 2 + 6 + 2 + 1 = 15.
        mColumnsNum = mGeneralBodyColumns.size() - template.getSections().size() +
                mBeamColumns.size() * mBeamsCount +
                mChemElementsForExport.size() * columnsNumUncertaintyMultiplier +
                mFormulas.size() * columnsNumUncertaintyMultiplier +
                mActionLevels.size();
        // Must run after mColumnsNum is set, because it sizes the header row from it and records
        // mScalarColumnNum.
        prepareBodyColumnNames(templateData);
    }

    /**
     * Creates instance of NgCsvExport class.
     * This constructor used when spectra is not included.
     * @param assetProvider Provides method to get the actual string
     * @param file Output file
     * @param template Template, used for the export
     * @param templateData Template data for the export
     * @param is24HourFormat Format of 24 hours or not
     * @throws IOException  Throws I/O errors
     */

    public NgCsvExport(IExportAssetProvider assetProvider, @Nonnull File file, @Nonnull Template template,
                       @Nonnull TemplateData templateData, boolean is24HourFormat)
              throws IOException {
        this(assetProvider, file, template, null, templateData, is24HourFormat, false);
    }

    /**
     * Method for preparing the data to export.
     * It is necessary to call it for each row of the result data which should be added to the resulting file.
     * After this method calls you need to call {@link #writeAll()} to generate the final CSV file
     *
     * @param displaySettings Display settings
     * @param displayUnit - instrument display unit. If null will be applied unit from the display settings.
     * @param formattedResult Formatted result objects
     * @param chemResults formatted chemistry result. Contains correct formatted result data.
     * @param classificationLevel Classification level (or "null")
     * @param actionLevel Action level (or "null")
     * @param spectraData Spectra data (x and y values)
    */

    public void prepareResult(@Nonnull IDisplaySettings displaySettings,
                              String displayUnit,
                              @Nonnull IFormattedTestResult formattedResult,
                              @Nonnull List<IFormattedChemResult> chemResults,
                              String classificationLevel, String actionLevel,
                              ExportSpectraData spectraData) {
        int lineLength = mColumnsNum;
        int spectraLength = 0;
        // The header is widened with x values only once, from the first spectra data seen. Later
        // rows reuse that length even if their own x values differ.
        if(mSpectraIncluded && mSpectraXValues == null && spectraData != null) {
            updateHeaderWithSpectraValues(spectraData);
        }
        if(mSpectraIncluded) {
            spectraLength = mSpectraXValues != null ? mSpectraXValues.length : 0;
            lineLength += spectraLength;
        }

        // Runs on the first call only, because updateHeaderForScalars sets mScalarColumnNum to
        // INVALID_COLUMN_NUM. The header's single scalar cell becomes one cell per scalar of this
        // result.
        if(mContainsScalars && mScalarColumnNum != INVALID_COLUMN_NUM) {
            updateHeaderForScalars(formattedResult.getScalars());
        }
        // The scalar slot is already counted once in mColumnsNum, hence size minus one: a result
        // with 4 scalars adds 3 cells. The header is sized from the first result's scalars, so
        // later rows line up with it when they carry the same count.
        lineLength += mContainsScalars ? formattedResult.getScalars().size() - 1 : 0;

        // Cells that no branch writes stay null.
        String[] line = new String[lineLength];
        Map<String, String> resultTestInfo = formattedResult.getTestInfo();
        ApplicationType appType = formattedResult.getType();
        int i = 0;
        // Walks the body columns in the same order as prepareBodyColumnNames, so cell i lands
        // under header cell i. Changing either loop requires the same change in the other.
        for (ColumnItem item : mGeneralBodyColumns) {
            Constants.ColumnContent content = item.getContent();
            // Sections expand into several cells each, then skip the single-cell write at the end
            // of the loop.
            if (item.getType() == Constants.ColumnType.Section) {
                switch (content) {
                    case Chemistry:
                        for (AtomicElement element : mChemElementsForExport){
                            // An element with no result still fills its value, uncertainty and P/F
                            // cells with empty strings, which keeps later columns aligned.
                            IFormattedChemResult chemResult = NgExportUtils
                                    .getFormattedChemResultByAtomicElement(element, chemResults);
                            if(chemResult != null) {
                                line[i++] = chemResult.getValueString();
                            } else {
                                line[i++] = "";
                            }

                            if(mIsExportUncertainty){
                                if(chemResult != null){
                                    line[i++] = chemResult.getPrecisionString();
                                } else {
                                    line[i++] = "";
                                }
                            }

                            // The P/F cell exists only for symbols that survived the constructor's
                            // filter, matching the header.
                            if(mActionLevels.contains(element.symbol)){
                                if(chemResult != null) {
                                    line[i++] = getActionLevelValue(appType, chemResult);
                                } else {
                                    line[i++] = "";
                                }
                            }
                        }
                    break;
                    case Formulas:
                        for (FormulaItem formula : mFormulas) {
                            String value = "";
                            String formulaUncertainty = "";
                            // The first chem result that is a complex formula with this name, for
                            // the result's own application type, wins. With no match, the value
                            // and uncertainty cells stay empty.
                            for (IFormattedChemResult chemInfo : chemResults) {
                                if (chemInfo.isFormula() &&
                                        chemInfo.isComplex() &&
                                        formula.getAppTypeName().equals(appType.name()) &&
                                        formula.getFormulaName().equals(chemInfo.getName())) {
                                    value = chemInfo.getValueString();
                                    formulaUncertainty = chemInfo.getPrecisionString();
                                    break;
                                }
                            }
                            line[i++] = value;
                            if(mIsExportUncertainty){
                                line[i++] = formulaUncertainty;
                            }
                        }
                    break;
                    case BeamInfo:
                        if (!mBeamColumns.isEmpty()) {
                            List<IBeamMetadata> beamsMetadata = formattedResult.getBeamMetadata();
                            // Beams are matched by position: a result with fewer beams than
                            // mBeamsCount gets empty cells for the missing ones, and extra beams
                            // are ignored.
                            for (int j = 0; j < mBeamsCount; j++){
                                IBeamMetadata beamMetadata = null;
                                if(beamsMetadata != null && j < beamsMetadata.size()){
                                    beamMetadata = beamsMetadata.get(j);
                                }
                                for (ColumnItem columnItem : mBeamColumns){
                                    String value = "";
                                    if(beamMetadata != null){
                                        switch (columnItem.getContent()) {
                                            case BeamName:
                                                value = beamMetadata.getBeamName();
                                                break;
                                            case Voltage:
                                                // Numbers use the default locale, so the decimal
                                                // separator follows the device settings.
                                                value = String.format(Locale.getDefault(), "%.2f",
                                                        beamMetadata.getVoltage());
                                                break;
                                            case Current:
                                                value = String.format(Locale.getDefault(), "%.2f",
                                                        beamMetadata.getCurrent());
                                                break;
                                            case FilterPosition:
                                                value = String.valueOf(beamMetadata.getFilterPosition());
                                                break;
                                            case LiveTime:
                                                value = String.format(Locale.getDefault(), "%.2f",
                                                        beamMetadata.getLiveTime());
                                                break;
                                            case RealTime:
                                                value = String.format(Locale.getDefault(), "%.2f",
                                                        beamMetadata.getRealTime());
                                                break;
                                        }
                                    }
                                    line[i++] = value;
                                }
                            }
                        }
                }
                continue;
            }
            // Writes one cell per result item; an item that ScalarResult cannot convert gives an
            // empty cell.
            if (content == Constants.ColumnContent.Scalars) {
                List<IResultItem> resultItems = formattedResult.getScalars();
                if (resultItems != null) {
                    for (IResultItem resultItem : resultItems){
                        ScalarResult scalar = ScalarResult.fromResultItem(resultItem);
                        line[i++] = scalar == null ? "" : String.format(Locale.getDefault(),
                                "%.2f", scalar.getValue());
                    }
                }
                continue;
            }
            String value = "";
            switch (content) {
                case TestDate:
                    long timestamp = formattedResult.getTestTimestamp();
                    Date date = new Date(timestamp);
                    // Chooses a 24-hour clock, or a 12-hour clock with an AM/PM marker.
                    String pattern = mIs24HourFormat ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd hh:mm:ss a";
                    DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                    value = dateFormat.format(date);
                    break;
                case TestId:
                    value = String.valueOf(formattedResult.getTestId());
                    break;
                case SerialNumber:
                    value = formattedResult.getSerialNumber();
                    break;
                case GradeMatch1:
                    value = NgExportUtils.getGradeMatchValue(FIRST_MATCH_INDEX, appType, formattedResult);
                    break;
                case GradeMatch2:
                    value = NgExportUtils.getGradeMatchValue(SECOND_MATCH_INDEX, appType, formattedResult);
                    break;
                case GradeMatch3:
                    value = NgExportUtils.getGradeMatchValue(THIRD_MATCH_INDEX, appType, formattedResult);
                    break;
                case UnitType:
                    // RA-based application types leave the unit blank. Otherwise an explicit
                    // displayUnit overrides the one from the display settings, and a superscript
                    // two becomes a plain 2, as in "cm²" to "cm2".
                    value = appType.isRaBased() ? "" :
                            (displayUnit != null ? displayUnit : displaySettings.getDisplayUnit()).
                                    replace("\u00b2", "2"); // replace the unicode symbol to the regular characters
                    break;
                case AnalyticalMode:
                    value = mAssetProvider.getLocalizedApplicationName(appType);
                    // if lead paint + base, then aggregate this
                    if (appType == ApplicationType.LeadPaint && formattedResult.getBase() != null)
                        value = String.format(Locale.getDefault(),"%s (%s)", value, formattedResult.getBase());
                    break;
                case CalibrationModel:
                    String modelName = formattedResult.getModelName();
                    // Only model-based types report a model. For RoHS, any base other than "Auto"
                    // marks it as forced, so model M becomes "M Forced".
                    if (modelName != null && appType.isModelBasedType()) {
                        // if rohs, + base, then aggregate this
                        if ( appType == ApplicationType.Rohs && formattedResult.getBase() != null) {
                            String forcedSuffix = "";
                            if(!"Auto".equals(formattedResult.getBase())) {
                                forcedSuffix = " Forced";
                            }
                            value = String.format(Locale.getDefault(), "%s%s", modelName, forcedSuffix);
                        } else {
                            value = modelName;
                        }
                    }
                    break;
                case PassFail:
                    String passFailResult = formattedResult.getPassFailResult();
                    // if Inactive then display empty string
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
                    // Sigma values are blank for RA-based types.
                    value = appType.isRaBased() ?
                            "" : String.valueOf(displaySettings.getDisplaySigma());
                    break;
                case LodSigma:
                    value = appType.isRaBased() ?
                            "" : String.valueOf(displaySettings.getLodSigma());
                    break;
                case Latitude:
                    value = String.valueOf(formattedResult.getLatitude());
                    break;
                case Longitude:
                    value = String.valueOf(formattedResult.getLongitude());
                    break;
                case IsAveraged:
                    value = formattedResult.isAverageResult() ? mAssetProvider.getAvgMarkerString()
                            : "";
                    break;
                case ClassificationLevel:
                    value = classificationLevel != null ? classificationLevel : "";
                    break;
                case ActionLevel:
                    value = actionLevel != null ? actionLevel : "";
                    break;
                case TestInfo:
                    // Values are looked up by the raw template field name, while the header strips
                    // newlines from that name.
                    value = getTestInfoValueByFieldName(resultTestInfo,
                            item.getName()); // use the original template field name
                    break;
                case LibraryName:
                    value = formattedResult.getLibraryName();
                    break;
                case SWIRMatch1 :
                    value = formatFingerprintMatches(formattedResult.getSWIRMatches(), FIRST_MATCH_INDEX);
                    break;
                case SWIRMatch2 :
                    value = formatFingerprintMatches(formattedResult.getSWIRMatches(), SECOND_MATCH_INDEX);
                    break;
                case SWIRMatch3 :
                    value = formatFingerprintMatches(formattedResult.getSWIRMatches(), THIRD_MATCH_INDEX);
                    break;
                case VNIRMatch1 :
                    value = formatFingerprintMatches(formattedResult.getVNIRMatches(), FIRST_MATCH_INDEX);
                    break;
                case VNIRMatch2 :
                    value = formatFingerprintMatches(formattedResult.getVNIRMatches(), SECOND_MATCH_INDEX);
                    break;
                case VNIRMatch3 :
                    value = formatFingerprintMatches(formattedResult.getVNIRMatches(), THIRD_MATCH_INDEX);
                    break;
                case PlateId:
                    value = "";
                    // Plating text appears only for precious metals without cal check enabled, and
                    // only when the plating flag is known; otherwise the cell is empty.
                    if (formattedResult.isPlated() != null &&
                            formattedResult.getType() == ApplicationType.PreciousMetals &&
                            !formattedResult.getType().isCalCheckEnabled()) {
                        value = formattedResult.isPlated() ? "Plating Possible" :
                                "Plating Not Detected";
                    }
                    break;

            }
            line[i++] = value;
        }
        // add spectra values if available
        if(spectraData != null && spectraData.yValues != null && spectraData.yValues.length >= spectraLength) {
            // Spectra cells start right after the body cells. If yValues is null or shorter than
            // the header's x values, those cells are left null.
            for(int x = 0; x < spectraLength; x++) {
                line[i + x] = String.valueOf(spectraData.yValues[x]);
            }
        }
        mAllLines.add(line);
    }

    /**
     * Method for generating the resulting CSV file
     * All the data, passed with {@link #prepareResult} to the file
     */

    public void writeAll() {
        // Writes the header and every prepared row in one call; all rows are held in memory until
        // then.
        mWriter.writeAll(mAllLines);
    }

    /**
     * Method for closing the file connection. Must be called after writing to file
     * @throws IOException if closing the writer fails
     */

    @Override
    public void close() throws IOException {
        // Closes the CSVWriter, which also closes the FileWriter it wraps.
        mWriter.close();
    }

    /**
     * Builds the header row stored at mAllLines index 0. Sections expand to element symbols with
     * optional "+/-" and "P/F" cells, to formula names likewise, and to one cell per beam and beam
     * column. Test-info columns use their own names and other columns their localized title, with
     * newlines removed.
     */
    private void prepareBodyColumnNames(@Nonnull TemplateData templateData) {
        String[] line = new String[mColumnsNum];
        int i = 0;
        for (ColumnItem item : mGeneralBodyColumns) {
            if(item.getType() == Constants.ColumnType.Section) {
                switch (item.getContent()) {
                    case Chemistry:
                        for (AtomicElement element : mChemElementsForExport) {
                            line[i++] = element.symbol;
                            if (mIsExportUncertainty) {
                                line[i++] = String.format(Locale.getDefault(), FORMAT_TWO_SEPARATED_STRINGS,
                                        element.symbol, "+/-");
                            }
                            if (mActionLevels.contains(element.symbol)) {
                                line[i++] = String.format(Locale.getDefault(), FORMAT_TWO_SEPARATED_STRINGS,
                                        element.symbol, PF_POSTFIX);
                            }
                        }
                        // This continue moves on to the next body column, skipping the final
                        // single-cell write.
                        continue;
                    case Formulas:
                        for (FormulaItem formula : mFormulas) {
                            line[i++] = formula.getFormulaName();
                            if (mIsExportUncertainty) {
                                line[i++] = String.format(Locale.getDefault(), FORMAT_TWO_SEPARATED_STRINGS,
                                        formula.getFormulaName(), "+/-");
                            }
                        }
                        continue;
                    case BeamInfo:
                        if (!mBeamColumns.isEmpty()) {
                            // Beams are numbered from 1 in the header. Two beams with two columns
                            // give four cells: beam 1 first column, beam 1 second column, beam 2
                            // first column, beam 2 second column.
                            for (int j = 1; j <= mBeamsCount; j++) {
                                for (ColumnItem columnItem : mBeamColumns){
                                    line[i++] = String.format(Locale.getDefault(),
                                            "%s %d %s",
                                            mAssetProvider.getBeamTitle(),
                                            j,
                                            TemplateUtils.getLocalizedColumnName(
                                                    columnItem.getContent(), templateData));
                                }
                            }
                        }
                }
                continue;
            }
            if (item.getType() == Constants.ColumnType.TestInfo) {
                line[i++] = item.getName().replace("\n", "");
                continue;
            }
            if(item.getContent() == Constants.ColumnContent.Scalars){
                // Remembers where the scalar placeholder sits, so updateHeaderForScalars can later
                // replace it with the real scalar names.
                mScalarColumnNum = i;
            }
            line[i++] = TemplateUtils.getLocalizedColumnName(item.getContent(), templateData).replace("\n", "");
        }
        mAllLines.add(line);
    }

    /**
     * A missing map or a missing key both yield an empty cell.
     */
    private String getTestInfoValueByFieldName(Map<String, String> resultTestInfo, @Nonnull String fieldName) {
        String value = resultTestInfo != null ? resultTestInfo.get(fieldName) : null;
        return value != null ? value : "";
    }

    /**
     * Returns a P/F cell only for application types listed in the template's action-level app
     * types, and only for a result other than null, Inactive or ConfigInvalid. Lead paint reports
     * Pass as "Negative" and Fail as "Positive", with any other result left empty; other types use
     * the enum name.
     */
    private String getActionLevelValue(@Nonnull ApplicationType appType, @Nonnull IFormattedChemResult chemInfo) {
        String value = "";
        ActionLevelResult actionLevelResult = chemInfo.getActionLevelResult();
        if (mActionLevelAppTypesNames.contains(appType.name()) &&
                actionLevelResult != null &&
                actionLevelResult != ActionLevelResult.Inactive
                && actionLevelResult != ActionLevelResult.ConfigInvalid) {
            if (appType == ApplicationType.LeadPaint) {
                if (actionLevelResult == ActionLevelResult.Pass) value = "Negative";
                else if (actionLevelResult == ActionLevelResult.Fail) value = "Positive";
            } else {
                value = actionLevelResult.name();
            }
        }
        return value;
    }

    /**
     * Appends one header cell per x value after the existing header cells; it is called only while
     * mSpectraXValues is still null.
     */
    private void updateHeaderWithSpectraValues(ExportSpectraData spectraData) {
        mSpectraXValues = spectraData.xValues;
        // Index 0 holds the header that the constructor stored.
        String line[] = mAllLines.get(0);
        String newLine[] = new String[line.length + mSpectraXValues.length];
        System.arraycopy(line, 0, newLine, 0, line.length);
        for(int i = 0; i < mSpectraXValues.length; i++) {
            newLine[i + line.length] = String.valueOf(mSpectraXValues[i]);
        }
        mAllLines.set(0, newLine);
    }

    /**
     * Copies the header, replacing the cell at mScalarColumnNum with one name per scalar. A
     * 10-cell header with 3 scalars gives 12 cells, and an item that cannot be converted gets an
     * empty name.
     */
    private void updateHeaderForScalars(List<IResultItem> resultItems) {
        String line[] = mAllLines.get(0);
        String newLine[] = new String[line.length + resultItems.size() - 1];

        for(int i = 0, j = 0; i < line.length; i++) {
            if(i == mScalarColumnNum) {
                for (IResultItem resultItem : resultItems) {
                    ScalarResult scalar = ScalarResult.fromResultItem(resultItem);
                    newLine[j++] = scalar == null ? "" : scalar.getScalarName();
                }
                mScalarColumnNum = INVALID_COLUMN_NUM;
            } else {
                newLine[j++] = line[i];
            }
        }
        mAllLines.set(0, newLine);
    }

    /**
     * Returns "name [score]" with a two-decimal score for the match at matchIndex. It returns "No
     * match found" when the list is null, too short or the item is not a fingerprint match; a
     * 2-item list asked for index 2 gives "No match found".
     */
    private String formatFingerprintMatches(List<IResultItem> resultItems, int matchIndex) {
        if(resultItems != null && !resultItems.isEmpty() && resultItems.size() > matchIndex) {
            IResultItem resultItem = resultItems.get(matchIndex);
            FingerprintMatchResult fpMatch = FingerprintMatchResult.fromResultItem(resultItem);
            if(fpMatch == null) {
                return "No match found";
            }

            return String.format(Locale.getDefault(), "%s [%.2f]",
                    fpMatch.getFingerprintName(), fpMatch.getMatchScore());
        } else {
            return "No match found";
        }
    }
}
