/*
 * Builds what the result export needs and runs CSV, single-result PDF and multi-result PDF exports
 * of stored analysis results. doExportTreeNodes and doExportResults collect result descriptors and
 * show a modal options dialog. After that dialog closes, doExportByFormat runs a background task
 * that, for each result, loads the result, builds display settings from a per-application JSON
 * file (getDisplaySettings), formats it through one shared TestResultFormatter (formatResult), and
 * passes the formatted data to the CSV or PDF exporter. Anonymous classes adapt stored settings,
 * templates and export options to the exporter interfaces. Export templates live in a global JSON
 * file read by getTemplatesSet and written by saveTemplatesToFile, and several answers depend on
 * static BaseFrame state such as the analyzer type and the last export directory.
 */
package com.jalradex.utils;

import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalradex.ActionLevelResult;
import com.jalradex.ActionLevelType;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BarcodeExportFormat;
import com.jalradex.BaseFrame;
import com.jalradex.CameraType;
import com.jalradex.DisplaySettingsParams;
import com.jalradex.ElementSortOrder;
import com.jalradex.JSONFile;
import com.jalradex.OxideCompound;
import com.jalradex.RohsType;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.common.ResultExportSettings;
import com.jalradex.components.DefaultJalraDexTreeNode;
import com.jalradex.components.ExportOptionsPanel;
import com.jalradex.displayutils.KaratUtils;
import com.jalradex.export.NgCsvExport;
import com.jalradex.export.NgExportUtils;
import com.jalradex.export.NgPdfExport;
import com.jalradex.export.NgPdfMultipleExport;
import com.jalradex.export.template.ColumnItem;
import com.jalradex.export.template.Constants;
import com.jalradex.export.template.Template;
import com.jalradex.export.template.TemplateData;
import com.jalradex.export.template.TemplateUtils;
import com.jalradex.export.template.TemplatesHelper;
import com.jalradex.export.template.TemplatesSet;
import com.jalradex.export.template.UnitItem;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.interfaces.DisplaySettingsControllerInterface;
import com.jalradex.interfaces.ExportControllerInterface;
import com.jalradex.ngdata.PdfImageEntity;
import com.jalradex.ngdata.SpectraEntity;
import com.jalradex.ngdata.UserSetting;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IAnalysisResultDescriptor;
import com.jalradex.ngdata.model.IDisplaySettings;
import com.jalradex.ngdata.model.IExportAssetProvider;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IMultipleExportAssetProvider;
import com.jalradex.ngdata.model.ISpectrumExporter;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.results.TestResultFormatter;
import com.jalradex.view.DisplaySettingsDialogPanel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JRootPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultExportUtil {
    private final static Logger LOGGER = LoggerFactory.getLogger(ResultExportUtil.class);

    /**
     * getPdfFilenameNoExtension appends the test id straight after this prefix, with no separator,
     * so the id supplies the only number in a single-result PDF name.
     */
    private static final String PDF_FILE_NAME_PREFIX = "JalraDex Result Test #";
    private static final String PDF_MULTI_FILE_NAME_PREFIX = "Multi Pdf Export Report";
    /**
     * Base name for lead-paint multi-result PDFs, used by getLeadPaintMultiExportPdfFile whenever
     * the caller passes a null or empty name.
     */
    private static final String LEAD_PAINT_MULTI_PDF_FILE_NAME_PREFIX = "Lead Paint Export Report";
    /**
     * Timestamp pattern for the default CSV and multi-PDF names. It uses only dots and one hyphen
     * as separators, so the name has no colons or slashes. Two names made within the same second
     * are identical.
     */
    private static final String EXPORT_CSV_DATE_PATTERN = "yyyy.MM.dd-HH.mm.ss";

    /**
     * Name of the built-in CSV template; getDefaultExportUserSettings also stores it as the
     * default value of the "Csv Template Name" user setting.
     */
    public static final String EXPORT_CSV_DEFAULT_TEMPLATE_NAME = "Default";

    /**
     * In multi-PDF unit strings this character is replaced by SQUARED_SYMBOL_REPLACEMENT, so a
     * unit ending in a superscript two is written with a plain digit two.
     */
    public static final String SQUARED_SYMBOL = "²";
    public static final String SQUARED_SYMBOL_REPLACEMENT = "2";

    /**
     * Extensions include the leading dot, because getFilenameWithExtension and
     * createPdfFileForReport join name and extension with no separator.
     */
    public static final String PDF_EXT = ".pdf";
    public static final String CSV_EXT = ".csv";

    public static final int BEAMS_TO_EXPORT_COUNT = 3;

    /**
     * formatResult takes lead-paint formulas from the TIMED_MODEL model. The CSV export reads the
     * lead-paint action level from the QUICK_MODEL model.
     */
    public static final String TIMED_MODEL = "Timed";
    public static final String QUICK_MODEL = "Quick";

    /**
     * In the fallback display-unit lookup, a RoHS result whose model name equals this value maps
     * to RohsAlloy, and any other RoHS model maps to RohsPolymer.
     */
    public static final String ROHS_ALLOY_MODEL = "Alloy";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. isImageFileValid accepts a logo file only if its length
     * is strictly below this.
     */
    private final static int MAX_IMAGE_FILE_SIZE = 10 * 1024 * 1024;

    /**
     * The format comes from the saved ResultExportSettings and is switched on in doExportByFormat.
     * Pdf writes one file per result, while Csv and PdfMulti each write one file that holds every
     * selected result.
     */
    public static enum ExportFormat {
        Csv,
        Pdf,
        PdfMulti;
    }

    /**
     * Returns a new anonymous TemplateData on each call, with fixed English headers for columns
     * and sections. Only two answers depend on state: the default spectra format (Raw on LIBZ, Mca
     * otherwise) and the mineralogical flag (true when the analyzer type is NIR). Both are read
     * from BaseFrame each time the method is called, not when the object is built.
     */
    public static TemplateData getTemplateData() {
        return new TemplateData() {
            @Override
            public String getDefaultTemplateName() {
                return EXPORT_CSV_DEFAULT_TEMPLATE_NAME;
            }

            @Override
            public String getReportTitle() {
                return "Report";
            }

            @Override
            public String getHeaderDateColumnName() {
                return "Date/Time";
            }

            @Override
            public String getHeaderSerialColumnName() {
                return "Serial Number";
            }

            @Override
            public String getHeaderCustomerColumnName() {
                return "Customer";
            }

            @Override
            public String getHeaderProjectColumnName() {
                return "Project";
            }

            @Override
            public String getHeaderInspectorColumnName() {
                return "Inspector";
            }

            @Override
            public String getTestDateColumnName() {
                return "Date";
            }

            @Override
            public String getTestIdColumnName() {
                return "Test #";
            }

            @Override
            public String getSerialNumberColumnName() {
                return "Serial #";
            }

            @Override
            public String getGradeMatch1ColumnName() {
                return "Grade Match #1";
            }

            @Override
            public String getGradeMatch2ColumnName() {
                return "Grade Match #2";
            }

            @Override
            public String getGradeMatch3ColumnName() {
                return "Grade Match #3";
            }

            @Override
            public String getPassFailColumnName() {
                return "Pass/Fail";
            }

            @Override
            public String getPassFailGradeColumnName() {
                return "Pass/Fail Grade";
            }

            @Override
            public String getPassFailScoreColumnName() {
                return "Pass/Fail Score";
            }

            @Override
            public String getPassFailThresholdColumnName() {
                return "Pass/Fail Threshold";
            }

            @Override
            public String getUnitTypeColumnName() {
                return "Unit type";
            }

            @Override
            public String getModeColumnName() {
                return "Mode";
            }

            @Override
            public String getCalibrationModelColumnName() {
                return "Calibration Model/Matrix ID";
            }

            @Override
            public String getDisplaySigmaColumnName() {
                return "Display Sigma";
            }

            @Override
            public String getLodSigmaColumnName() {
                return "LOD Sigma";
            }

            @Override
            public String getNSigmaColumnName() {
                return "nSigma";
            }

            @Override
            public String getLatitudeColumnName(){
                return "Latitude";
            }

            @Override
            public String getLongitudeColumnName(){
                return "Longitude";
            }

            @Override
            public String getRealTimeColumnName(){
                return "Real Time";
            }

            @Override
            public String getLiveTimeColumnName(){
                return "Live Time";
            }

            @Override
            public ISpectrumExporter.SpectraFormat getDefaultSpectraFormat() {
                return BaseFrame.isLIBZ() ? ISpectrumExporter.SpectraFormat.Raw : ISpectrumExporter.SpectraFormat.Mca;
            }

            @Override
            public String getBeamInfoSectionName() {
                return "Beam Info";
            }

            @Override
            public String getChemistrySectionName() {
                return "Chemistry";
            }

            @Override
            public String getFormulasSectionName() {
                return "Formulas";
            }

            @Override
            public boolean isMineralogicalAnalysis() {
                return BaseFrame.mAnalyzerType == InstrumentInfo.NIR;
            }

            @Override
            public String getVNIRMatch1ColumnName() {
                return "VNIR Match #1";
            }

            @Override
            public String getVNIRMatch2ColumnName() {
                return "VNIR Match #2";
            }

            @Override
            public String getVNIRMatch3ColumnName() {
                return "VNIR Match #3";
            }

            @Override
            public String getSWIRMatch1ColumnName() {
                return "SWIR Match #1";
            }

            @Override
            public String getSWIRMatch2ColumnName() {
                return "SWIR Match #2";
            }

            @Override
            public String getSWIRMatch3ColumnName() {
                return "SWIR Match #3";
            }

            @Override
            public String getLibraryNameColumnName() {
                return "Library Name";
            }

            @Override
            public String getScalarsColumnName() {
                return "Scalars";
            }

            @Override
            public String getPlateAlertColumnName() { return "Gold PlateID"; }

            @Override
            public String getIsAveragedColumnName() { return "AVG"; }

            @Override
            public String getClassificationLevelColumnName() {
                return "Classification Level";
            }

            @Override
            public String getActionLevelColumnName() {
                return "Action Level";
            }

            @Override
            public String getBeamNameColumnName() {
                return "Name";
            }

            @Override
            public String getVoltageColumnName() {
                return "Voltage";
            }

            @Override
            public String getCurrentColumnName() {
                return "Current";
            }

            @Override
            public String getFilterPositionColumnName() {
                return "Filter Position";
            }
        };
    }


    /**
     * Passes a null name, which makes the two-argument overload use the timestamped default CSV
     * name.
     */
    public static File getExportCsvFile(final String rootDir) {
        return getExportCsvFile(rootDir, null);
    }

    /**
     * Creates the directory tree first, then returns a File for the given name or the default one.
     * The existence check and the "(n)" numbering used for single PDFs are not applied here, so an
     * existing file of the same name is returned as is.
     */
    public static File getExportCsvFile(final String rootDir, final String filename) {
        File root = new File(rootDir);
        root.mkdirs();
        return new File(root, (filename != null) ? filename : getDefaultExportCsvFilename());
    }

    /**
     * Same scheme as getExportCsvFile, but the default name ends in ".pdf". Multi-PDF exports
     * therefore also reuse an existing name rather than numbering it.
     */
    public static File getExportMultiPdfFile(final String rootDir, final String filename) {
        File root = new File(rootDir);
        root.mkdirs();
        return new File(root, (filename != null) ? filename : getDefaultExportPdfMultiFilename());
    }

    /**
     * Builds a new SimpleDateFormat on each call. SimpleDateFormat keeps mutable state and is not
     * thread-safe, so a fresh instance avoids sharing one across the UI and background threads.
     */
    public static String getDefaultExportCsvFilename() {
        final String filenameNoExtension = new SimpleDateFormat(EXPORT_CSV_DATE_PATTERN).format(new Date());
        return getFilenameWithExtension(filenameNoExtension, CSV_EXT);
    }

    public static String getDefaultExportPdfMultiFilename() {
        final String filenameNoExtension = new SimpleDateFormat(EXPORT_CSV_DATE_PATTERN).format(new Date());
        return getFilenameWithExtension(filenameNoExtension, PDF_EXT);
    }

    /**
     * Plain concatenation, so the extension must carry its own dot: ("report", ".csv") gives
     * "report.csv", and ("report", "csv") would give "reportcsv".
     */
    public static String getFilenameWithExtension(final String filenameNoExtension, final String extension) {
        return String.format("%s%s", filenameNoExtension, extension);
    }


    /**
     * Picks the first name not yet on disk. Example for test 42: "JalraDex Result Test #42.pdf",
     * then "JalraDex Result Test #42 (1).pdf", then "(2)" and so on. The directory is created first
     * so exists() checks the right place.
     */
    public static File getExportPdfFile(final String rootDir, final int testId) {
        File root = new File(rootDir);
        root.mkdirs();
        int numCopies = 0;
        String fileName = getPdfFilenameNoExtension(testId);
        File file = createPdfFileForReport(root, fileName, numCopies);
        while (file.exists()) {
            numCopies++;
            file = createPdfFileForReport(root, fileName, numCopies);
        }
        return file;
    }

    /**
     * Uses the same " (n)" numbering as getExportPdfFile, applied to the caller's name or to the
     * lead-paint prefix. The name must not already end in ".pdf", because createPdfFileForReport
     * appends it: "Site.pdf" would become "Site.pdf.pdf".
     */
    public static File getLeadPaintMultiExportPdfFile(final String rootDir, final String name){
        File root = new File(rootDir);
        root.mkdirs();
        int numCopies = 0;
        String fileName = name == null || name.isEmpty() ? LEAD_PAINT_MULTI_PDF_FILE_NAME_PREFIX : name;
        File file = createPdfFileForReport(root, fileName, numCopies);
        while (file.exists()) {
            numCopies++;
            file = createPdfFileForReport(root, fileName, numCopies);
        }
        return file;
    }

    /**
     * Name shown as the suggestion in the export dialog; for test id 42 it is the prefix followed
     * by "42.pdf". No disk check is made here, so the file actually written by getExportPdfFile
     * can differ by a " (n)" suffix.
     */
    public static String getDefaultExportPdfFilename(final int testId){
        return getFilenameWithExtension(getPdfFilenameNoExtension(testId), PDF_EXT);
    }

    private static String getPdfFilenameNoExtension(final int testId){
        return String.format("%s%s", PDF_FILE_NAME_PREFIX, testId);
    }

    /**
     * A suffix is added only when numCopies is above zero, and ".pdf" is always added last.
     * ("Report", 0) gives "Report.pdf"; ("Report", 2) gives "Report (2).pdf".
     */
    private static File createPdfFileForReport(File folder, String fileNameIn, int numCopies) {
        String fileName = fileNameIn;
        if (numCopies > 0) {
            fileName = String.format("%s (%s)", fileName, numCopies);
        }
        fileName = String.format("%s%s", fileName, PDF_EXT);
        return new File(folder, fileName);
    }

    /**
     * Reads the DisplaySettingsParams file once, at call time, and decodes the preferred-element
     * list and the oxide mapping from their JSON strings. It then returns an anonymous
     * IDisplaySettings that captures these values. When no params are available (No_Type, missing
     * file or read error), every getter returns a fixed default: for example display sigma 2.0,
     * LOD sigma 3.0, three displayed grades and precision 0. getDisplayUnit is the exception: it
     * is recomputed on every call and can query the controller each time.
     */
    public static IDisplaySettings getDisplaySettings(final ApplicationType appType,
                                                      final String modelName,
                                                      final DisplaySettingsControllerInterface displaySettingsController) {
        DisplaySettingsParams finalDisplaySettings = getDisplaySettingParams(appType, modelName);
        List<AtomicElement> preferredAtomicElements = null;
        Map<AtomicElement, OxideCompound> mappedOxides = null;
        if (finalDisplaySettings != null) {
            final String chemElementsJSONString = finalDisplaySettings.chemElements;
            // A null or empty string selects the application's default elements. A JSON value that
            // Gson parses to null (the literal null) is replaced by an empty list, which means no
            // preferred elements rather than the defaults.
            if (chemElementsJSONString != null && !chemElementsJSONString.equals("")) {
                final Type type = new TypeToken<List<AtomicElement>>() {
                }.getType();
                preferredAtomicElements = new Gson().fromJson(chemElementsJSONString, type);
                if (preferredAtomicElements == null) {
                    preferredAtomicElements = new ArrayList<>();
                }
            } else {
                preferredAtomicElements = ResultUtils.getDefaultChemElements(appType);
            }

            final String oxideMapping = finalDisplaySettings.oxideMapping;
            // Without an oxide-mapping string, mappedOxides stays null and getOxides returns null.
            // The mapping is also null whenever the params themselves are missing.
            if (oxideMapping != null) {
                // EnumMap needs an instance creator that knows its key type
                final Gson gson = new GsonBuilder().registerTypeAdapter(EnumMap.class, (InstanceCreator<EnumMap>) mapType -> {
                    // mapType is the parameterized EnumMap<AtomicElement, OxideCompound> type from
                    // the TypeToken below, so its first argument is the AtomicElement class. The
                    // raw EnumMap(Class) constructor builds an empty map keyed by that enum, which
                    // Gson then fills.
                    Type[] types = ((ParameterizedType) mapType).getActualTypeArguments();
                    return new EnumMap((Class<?>) types[0]);
                }).create();
                final Type type = new TypeToken<EnumMap<AtomicElement, OxideCompound>>() {
                }.getType();
                mappedOxides = gson.fromJson(oxideMapping, type);
            }
        }
        // Both locals are reassigned above, so they are not effectively final. These final copies
        // are what the anonymous class below is allowed to capture.
        final List<AtomicElement> finalPreferredAtomicElements = preferredAtomicElements;
        final Map<AtomicElement, OxideCompound> finalMappedOxides = mappedOxides;
        return new IDisplaySettings() {

            // With stored params, the unit comes from ResultUtils. Without them, the controller's
            // default is used, keyed by a combined model name. In that branch modelName must be
            // non-null for RoHS, because equals is called on it.
            @Override
            public String getDisplayUnit() {
                String displayUnit = null;
                if (finalDisplaySettings != null) {
                    displayUnit = ResultUtils.getDisplayUnit(finalDisplaySettings, appType, modelName, displaySettingsController);
                } else {
                    String modelNameCombined = appType == ApplicationType.Rohs ? (modelName.equals(ROHS_ALLOY_MODEL) ? ApplicationType.RohsAlloy.name() : ApplicationType.RohsPolymer.name()) : modelName;
                    displayUnit = displaySettingsController.getDefaultDisplayUnit(appType, modelNameCombined);
                }

                return displayUnit;
            }

            @Override
            public int getPrecision() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.precision : 0;
            }

            @Override
            public float getDisplaySigma() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.displaySigma : 2.0f;
            }

            @Override
            public float getLodSigma() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.lodSigma : 3.0f;
            }

            @Override
            public int getNumberDisplayedGrades() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.numberDisplayedGrades : 3;
            }

            @Override
            public int getMinGradeMatchNumber() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.minGradeMatchNumber : 0;
            }

            @Override
            public int getClosenessBestMatch()
            {
                return 0;
            }

            @Override
            public int getKaratPrecision() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.karatPrecision : KaratUtils.DEFAULT_KARAT_PRECISION;
            }

            @Override
            public boolean isShowPlateIdEnabled() {
                // Plate ID options apply only to PreciousMetals. Every other application type
                // reports false whatever the stored flag says.
                if(appType != ApplicationType.PreciousMetals){
                    return false;
                }

                return (finalDisplaySettings != null) ? finalDisplaySettings.showIsPlated : false;
            }

            @Override
            public boolean isPlateIdAvailable() {
                if(appType != ApplicationType.PreciousMetals){
                    return false;
                }

                return (finalDisplaySettings != null) ? finalDisplaySettings.isPlateIdAvailable : false;
            }

            @Override
            public List<AtomicElement> getPreferredElements() {
                return (finalPreferredAtomicElements != null) ? finalPreferredAtomicElements : ResultUtils.getDefaultChemElements(appType);
            }

            // The stored sort order is an index into ElementSortOrder.values(). A value of 0
            // selects the first constant, and a value outside the array length throws
            // ArrayIndexOutOfBoundsException.
            @Override
            public ElementSortOrder getElementsSortOrder() {
                return (finalDisplaySettings != null) ? ElementSortOrder.values()[finalDisplaySettings.chemElementsSortOrder] : ElementSortOrder.AtomicNumber;
            }

            @Override
            public Map<AtomicElement, OxideCompound> getOxides() {
                return finalMappedOxides;
            }

            @Override
            public boolean isShowNonDetectsEnabled() {
                //always force show non detects for lead paint
                if (appType == ApplicationType.LeadPaint) {
                    return true;
                } else {
                    return (finalDisplaySettings != null) ? finalDisplaySettings.showNonDetectElementsEnabled : false;
                }
            }

            // Mirrors isShowNonDetectsEnabled: lead paint is forced one way, and every other type
            // uses the stored flag, or false when there are no params.
            @Override
            public boolean isShowChemLessLodAsNdEnabled() {
                //always don't show below lod chems for lead paint
                if (appType == ApplicationType.LeadPaint) {
                    return false;
                } else {
                    return (finalDisplaySettings != null) ? finalDisplaySettings.showChemLessLodAsNdEnabled : false;
                }
            }

            @Override
            public boolean isLeEstimationEnabled() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.leEnabled : false;
            }

            @Override
            public boolean isPercentMaskingEnabled() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.showPercentMaskingEnabled : false;
            }

            @Override
            public boolean isShowNominalChemEnabled() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.showNominalChemEnabled : false;
            }

            @Override
            public boolean isShowUnits() {
                return true;
            }

            // RA-based types never show the plus-minus. Other types show it unless the unit is
            // ppm, and RoHS shows it even in ppm. A non-RA result in % gives true, the same result
            // in ppm gives false, and RoHS in ppm gives true. getDisplayUnit must not return null
            // here, since equalsIgnoreCase is called on it.
            @Override
            public boolean isShowUncertaintyPlusMinus() {
                //ra doesn't have a plus minus
                return !appType.isRaBased() && (!(getDisplayUnit().equalsIgnoreCase(Unit.PPM.mDisplayString)) || appType == ApplicationType.Rohs);
            }

            @Override
            public boolean isShowOriginalFormulasEnabled() {
                return (finalDisplaySettings != null) ? finalDisplaySettings.showOriginalFormulasEnabled : false;
            }

            @Override
            public boolean isLiveUpdatesEnabled() {
                return false;
            }

            @Override
            public boolean isShowLargeGradeFontEnabled() {
                return false;
            }

            // Uncertainty is hidden only for lead paint, which matches the forced non-detect
            // handling above.
            @Override
            public boolean isShowUncertaintyEnabled() {
                return appType != ApplicationType.LeadPaint;
            }

            @Override
            public boolean isShowGeolocationEnabled() {
                return false;
            }

            @Override
            public boolean isSaveOnAbortEnabled() {
                return false;
            }

            @Override
            public CameraType getCameraType() {
                return null;
            }
            @Override
            public List<AtomicElement> getFixedElements() {
                return null;
            }

            @Override
            public boolean isShowAllScalars() {
                return false;
            }

            @Override
            public boolean isShowHqiMatchEnabled() {
                return false;
            }

        };
    }

    /**
     * Reads the settings file again on every call. If no params can be loaded, it falls back to
     * the dialog's default nSigma for the result's application type.
     */
    public static double getNSigmaFromDisplaySettings(final IAnalysisResult result) {
        DisplaySettingsParams displaySettings = getDisplaySettingParams(result.getType(), result.getModelName());
        return displaySettings == null ? DisplaySettingsDialogPanel.getDefaultNSigma(result.getType()) : displaySettings.nSigma;
    }

    /**
     * Returns null for No_Type, for a missing settings file (logged as an error) and for an
     * IOException while loading (logged as a warning). The caller must treat null as "use
     * defaults", as getDisplaySettings does.
     */
    public static DisplaySettingsParams getDisplaySettingParams(final ApplicationType appType, final String modelName) {
        if (appType == ApplicationType.No_Type) {
            // No application type means no display settings
            return null;
        }
        DisplaySettingsParams displaySettings = null;
        final File displaySettingFile = BaseFrame.getDisplaySettingFile(appType);
        if (displaySettingFile.exists()) {
            final JSONFile<DisplaySettingsParams> config = new JSONFile<>(displaySettingFile);
            try {
                displaySettings = config.load(DisplaySettingsParams.class);
            } catch (IOException exception) {
                LOGGER.warn("IOException while reading DisplaySettingsParams from file, {}", exception.toString());
            }
        } else {
            LOGGER.error("No display settings file found for application type: {}", appType.name());
        }

        return displaySettings;
    }

    /**
     * Returns a live view rather than a snapshot: each getter reads exportSettings when the
     * exporter calls it, so later changes to the settings object show up. GPS, user info, 24-hour
     * time and signature are fixed to false, barcodes to an empty map, and template test info to
     * null.
     */
    public static NgPdfExport.NgPdfExportOptions getNgPdfExportOptions(final ResultExportSettings exportSettings, final Vector<? extends ITestInfoField> allTestInfoFieldsIncludingArchived) {
        return new NgPdfExport.NgPdfExportOptions() {
            @Override
            public boolean isShowTestId() {
                return exportSettings.isExportingTestNum();
            }

            @Override
            public boolean isShowDate() {
                return exportSettings.isExportingDate();
            }

            @Override
            public boolean isShowSerialId() {
                return exportSettings.isExportingSerialNum();
            }

            @Override
            public boolean isShowMode() {
                return exportSettings.isExportingMode();
            }

            @Override
            public boolean isShowModel() {
                return exportSettings.isExportingCalModelMatrixID();
            }

            @Override
            public boolean isShowSpectra() {
                return exportSettings.isExportingSpectra();
            }

            @Override
            public boolean isShowUnits() {
                return exportSettings.isExportingUnits();
            }

            @Override
            public boolean isShowFormulas() {
                return exportSettings.isExportingFormulas();
            }

            @Override
            public boolean isShowFormulaCalculations() {
                return exportSettings.isExportingFormulaCalcs();
            }

            @Override
            public int numberOfGradesToDisplay() {
                return exportSettings.getNumberOfGradesToDisplay();
            }

            @Override
            public boolean isShowGradeMatchScore() {
                return exportSettings.isExportingGradeMatchScore();
            }

            // When all fields are included, the names of every field, archived ones too, are
            // returned, and a null vector yields an empty list. Otherwise the names come from the
            // JSON list stored in the settings. getPdfTestInfoFields must then return a non-null
            // string, because getTestInfoFieldsFromString calls isEmpty on it.
            @Override
            public List<String> getTestInfoFields() {
                if(exportSettings.getIncludeAllTestInfoFields()) {
                    return allTestInfoFieldsIncludingArchived == null ? new ArrayList<>() : allTestInfoFieldsIncludingArchived.stream().map(testInfoField -> testInfoField.getName()).collect(Collectors.toList());
                }

                final String json = exportSettings.getPdfTestInfoFields();
                return getTestInfoFieldsFromString(json);
            }

            @Override
            public Map<String, BarcodeExportFormat> getTestInfoBarcodesFromTemplate() {
                return new HashMap<>();
            }

            @Override
            public List<String> getTestInfoFromTemplate() {
                return null;
            }

            @Override
            public boolean isIncludeAllTestInfoFieldsEnabled() {
                return exportSettings.getIncludeAllTestInfoFields();
            }

            @Override
            public boolean isShowImage() {
                return exportSettings.isExportingImage();
            }

            @Override
            public boolean isShowPassFail() {
                return exportSettings.isExportingPassFail();
            }

            @Override
            public boolean isShowPassFailGrade() {
                return exportSettings.isExportingPassFailGrade();
            }

            @Override
            public boolean isShowPassFailScore() {
                return exportSettings.isExportingPassFailScore();
            }

            @Override
            public boolean isShowPassFailThreshold() {
                return exportSettings.isExportingPassFailThreshold();
            }

            @Override
            public boolean isShowDisplaySigma() {
                return exportSettings.isExportingDisplaySigma();
            }

            @Override
            public boolean isShowLodSigma() {
                return exportSettings.isExportingLODSigma();
            }

            @Override
            public boolean isShowGpsLocation() {
                return false;
            }

            @Override
            public boolean isShowUserInfo() {
                return false;
            }

            @Override
            public boolean isShowBeamName() {
                return exportSettings.isExportingBeamName();
            }

            @Override
            public boolean isShowBeamVoltage() {
                return exportSettings.isExportingVoltage();
            }

            @Override
            public boolean isShowBeamCurrent() {
                return exportSettings.isExportingCurrent();
            }

            @Override
            public boolean isShowBeamFilterPosition() {
                return exportSettings.isExportingFilterPosition();
            }

            @Override
            public boolean isShowBeamRealTime() {
                return exportSettings.isExportingRealTime();
            }

            @Override
            public boolean isShowBeamLiveTime() {
                return exportSettings.isExportingLiveTime();
            }

            @Override
            public boolean is24HourFormat() {
                return false;
            }

            @Override
            public boolean isShowLibraryName() {
                return exportSettings.isShowLibraryNameEnabled();
            }

            @Override
            public boolean isShowSignature() {
                return false;
            }

            @Override
            public boolean isShowScalars() {
                return exportSettings.isShowScalarsEnabled();
            }
        };
    }

    /**
     * Supplies the images and fixed English titles for single-result PDFs. The logos come from the
     * user logo folder or from bundled resources, several icons and titles are null, and the
     * application name comes from UiUtils.
     */
    public static IExportAssetProvider getExportAssetsProvider() {
        return new IExportAssetProvider() {
            @Override
            public PdfImageEntity getCompanyLogo() {
                // The first valid image in the company logo folder is preferred. It is re-encoded
                // as PNG in memory, so the PDF receives PNG bytes whether the source was JPG, GIF
                // or PNG. An IOException is logged, and the bundled logo is used instead.
                String logoImageFileName = "/images/JalraDex.png";
                InputStream is = null;
                BufferedImage bitmapLogoImage = null;
                try {
                    bitmapLogoImage = getExportLogo();
                    if (bitmapLogoImage != null) {
                        ByteArrayOutputStream baos=new ByteArrayOutputStream();
                        ImageIO.write(bitmapLogoImage,"png",baos);
                        baos.close();
                        is = new ByteArrayInputStream(baos.toByteArray());
                    }
                } catch (IOException e) {
                    LOGGER.info("Unable to read company logo file");
                }

                // No user logo was found or loaded. requireNonNull turns a missing bundled
                // resource into a NullPointerException instead of passing a null stream on.
                if (bitmapLogoImage == null) {
                    is = new BufferedInputStream(Objects.requireNonNull(getClass().getResourceAsStream(logoImageFileName)));
                }

                return new PdfImageEntity(is, 1);
            }

            @Override
            public PdfImageEntity getDeviceSeriesIcon() {
                String seriesIconFileName;
                // The icon depends on the analyzer type: NIR and XRF have their own icons, and any
                // other type gets the third one.
                if (BaseFrame.mAnalyzerType == InstrumentInfo.NIR) {
                    seriesIconFileName = "/images/N-logo.png";
                } else if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
                    seriesIconFileName = "/images/X-logo.png";
                } else {
                    seriesIconFileName = "/images/Z-logo.png";
                }
                BufferedInputStream is = new BufferedInputStream(Objects.requireNonNull(getClass().getResourceAsStream(seriesIconFileName)));
                return new PdfImageEntity(is, 1);
            }

            @Override
            public PdfImageEntity getZIcon() {
                return null;
            }

            @Override
            public PdfImageEntity getXIcon() {
                return null;
            }

            @Override
            public PdfImageEntity getRedZIcon() {
                return null;
            }

            @Override
            public PdfImageEntity getBlueLinkIcon() {
                return null;
            }

            // Paths that do not exist, are not regular files or cannot be read are skipped. A
            // stream that fails to open is logged and skipped, so the list can be shorter than
            // photoPaths. A null list gives an empty result. The image type argument depends on
            // whether the device is LIBZ.
            @Override
            public List<PdfImageEntity> getResultPhotos(List<String> photoPaths) {
                List<PdfImageEntity> photos = new ArrayList<>();
                if (photoPaths != null) {
                    for (String photoPath : photoPaths) {
                        File pictureFile = new File(photoPath);
                        if (pictureFile.exists() && pictureFile.isFile() && pictureFile.canRead()) {
                            try {
                                photos.add(new PdfImageEntity(new FileInputStream(pictureFile), BaseFrame.isLIBZ() ? 0 : 1));
                            } catch (Exception e) {
                                LOGGER.error("Error while reading image: {}", e.getMessage());
                            }
                        }
                    }
                }
                return photos;
            }

            @Override
            public PdfImageEntity getBarcodeImage(String barcode, int barcodeType, int width, int height, float textSize) {
                return null;
            }

            @Override
            public boolean is2DBarcode(int barcodeType) {
                return false;
            }

            @Override
            public String getHeaderTitle() {
                return "Material Report";
            }

            @Override
            public String getFormulasTitle(){
                return "FORMULAS";
            }

            @Override
            public String getMergedSummaryTitle(){ return null; }

            @Override
            public String getChemElementsTitle(){
                return "CHEMICAL ELEMENTS";
            }

            @Override
            public String getInstrumentInfoTitle(){
                return "INSTRUMENT INFO";
            }

            @Override
            public String getDisplayPrefsTitle() {
                return null;
            }

            @Override
            public String getTestInfoTitle(){
                return "TEST INFO";
            }

            @Override
            public String getAvgMarkerString() {
                return "AVG";
            }

            @Override
            public String getLocalizedApplicationName(ApplicationType appType) {
                return UiUtils.getModeName(appType);
            }

            @Override
            public String getBeamTitle() {
                return "Beam";
            }

            @Override
            public String getBeamSettingsTitle() {
                return "BEAM SETTINGS";
            }

        };
    }

    /**
     * Convenience overload that formats in the unit from the display settings. CSV and multi-PDF
     * exports call the other overload with a unit from the template.
     */
    public static IFormattedTestResult formatResult(@Nonnull IAnalysisResult result, @Nonnull TestResultFormatter testResultFormatter,
                                                    @Nonnull IDisplaySettings displaySettings, double nSigma, ExportControllerInterface controller) {
        return formatResult(result, testResultFormatter, displaySettings, displaySettings.getDisplayUnit(), nSigma, controller);
    }

    /**
     * Configures the shared formatter step by step and then calls format(). The formatter keeps
     * this state afterwards, so a caller's next formatChemResults() on the same formatter
     * describes this result; calls for different results must not interleave. Any exception,
     * including an unknown RoHS model name in valueOf, is logged and yields null, and every caller
     * skips null results.
     */
    public static IFormattedTestResult formatResult(@Nonnull IAnalysisResult result, @Nonnull TestResultFormatter testResultFormatter,
                                                    @Nonnull IDisplaySettings displaySettings,String displayUnit, double nSigma, ExportControllerInterface controller) {
        try {
            testResultFormatter.setTestResult(result);
            testResultFormatter.setDisplaySettings(displaySettings);
            testResultFormatter.setDisplayUnit(displayUnit);
            // Nominal chemistry is never shown on LIBZ devices, whatever the display settings say.
            testResultFormatter.setDisplayNominalChemEnabled(!BaseFrame.isLIBZ() && displaySettings.isShowNominalChemEnabled());

            testResultFormatter.setGrade(controller.getGrade(result));

            final String modelName = result.getModelName();
            List<IFormula> formulasForTestBeingPerformed;
            // RoHS results with a model name use the formulas of the selected formula group, or
            // none when no group is selected. Lead paint uses the Timed model's formulas, and
            // every other type uses the formulas of its mode. RohsType.valueOf requires an exact
            // constant name; any other name throws, which formatResult turns into a null result.
            if (result.getType() == ApplicationType.Rohs && !StringUtils.isEmptyString(modelName)) {
                final RohsType rohsType = RohsType.valueOf(modelName);
                final String formulaModel = RohsType.getFormulaModel(rohsType);
                final String formulaGroup = controller.getSelectedFormulaGroup(result.getType());
                formulasForTestBeingPerformed = !StringUtils.isEmptyString(formulaGroup) ? (List<IFormula>) controller.getSelectedFormulas(result.getType(), formulaGroup, formulaModel) : null;
            } else if (result.getType() == ApplicationType.LeadPaint) {
                formulasForTestBeingPerformed = (List<IFormula>) controller.getFormulasPerModeAndModel(result.getType(), TIMED_MODEL, true);
            } else {
                formulasForTestBeingPerformed = (List<IFormula>) controller.getFormulasPerMode(result.getType(), true);
            }

            // With "show original formulas" on, the formulas saved with the result are used;
            // otherwise the current configuration chosen above is used.
            final List<? extends IFormula> activeFormulas  = displaySettings.isShowOriginalFormulasEnabled() ? result.getFormulas() : formulasForTestBeingPerformed;
            testResultFormatter.setActiveFormulas(activeFormulas);
            testResultFormatter.setNSigma(nSigma);
            return testResultFormatter.format();
        } catch (Exception e) {
            LOGGER.error("Exception while exporting result:", e);
            return null;
        }
    }
    /**
     * Returns the action level of the first non-null chem result for lead, or Inactive when there
     * is none. Guava's Collections2.filter returns a live filtered view and requires a non-null
     * input collection.
     */
    public static ActionLevelResult getLeadActionLevelResult(final List<IFormattedChemResult> formattedChemResults) {
        Collection<IFormattedChemResult> leads = Collections2.filter(formattedChemResults, (input) -> (input != null) && (input.getElement() == AtomicElement.Lead));
        if (leads != null && leads.size() > 0) {
            return leads.iterator().next().getActionLevelResult();
        }
        return ActionLevelResult.Inactive;
    }

    /**
     * Appends the names of the mode's formulas to actionLvls, skipping names already present, and
     * returns the same list. It mutates its argument, so earlier entries keep their position.
     */
    private static List<String> getActionLevelsForMode(ApplicationType appType, List<String> actionLvls, ExportControllerInterface exportControllerInterface){
        List<? extends IFormula> formulas = exportControllerInterface.getFormulasPerMode(appType, true);
        if(formulas != null){
            for(IFormula formula:formulas){
                if(!(actionLvls.contains(formula.getName()))){
                    actionLvls.add(formula.getName());
                }
            }
        }

        return actionLvls;
    }

    /**
     * Lead-paint names come first, then RoHS names. A name shared by both modes appears once, at
     * its lead-paint position. With both flags false the list is empty.
     */
    public static List<String> getActionLevels(boolean isLeadPaint, boolean isRohs, ExportControllerInterface exportController){
        List<String> actionLvls = new ArrayList<String>();
        if(isLeadPaint){
            actionLvls = getActionLevelsForMode(ApplicationType.LeadPaint, actionLvls, exportController);
        }
        if(isRohs){
            actionLvls = getActionLevelsForMode(ApplicationType.Rohs, actionLvls, exportController);
        }

        return actionLvls;
    }

    /**
     * Sorts higher test ids first. Comparing ids 7 and 3 gives 3 - 7 = -4, so 7 is placed before
     * 3.
     */
    public static final Comparator<IAnalysisResultDescriptor> RESULTS_DESCENDING_COMPARATOR = (r1, r2) -> r2.getTestId() - r1.getTestId();

    /**
     * Descriptor nodes are used directly, attachment nodes contribute their parent's descriptor,
     * and other node types are ignored. The HashSet merges a result that was selected both
     * directly and through an attachment, as far as the descriptor's equals and hashCode allow.
     * The HashSet's iteration order is unspecified, so the list passed on has no defined order.
     */
    public static void doExportTreeNodes(@Nonnull final JRootPane rootPane, @Nonnull final ExportOptionsPanel exportOptionsPanel, @Nonnull final List<DefaultJalraDexTreeNode> selectedTests, @Nonnull ExportControllerInterface exportController, @Nonnull final DisplaySettingsControllerInterface displaySettingsController) {
        Set<IAnalysisResultDescriptor> resultDescriptorSet = new HashSet<>();
        for (final DefaultJalraDexTreeNode node : selectedTests) {
            IAnalysisResultDescriptor resultDescriptor = null;
            if (node.getType() == DefaultJalraDexTreeNode.NodeType.ResultDescriptor) {
                resultDescriptor = (IAnalysisResultDescriptor) node.getUserObject();
            } else if (node.getType() == DefaultJalraDexTreeNode.NodeType.Attachment) {
                final DefaultJalraDexTreeNode resultNode = (DefaultJalraDexTreeNode) node.getParent();
                resultDescriptor = (IAnalysisResultDescriptor) resultNode.getUserObject();
            }
            if (resultDescriptor != null) {
                resultDescriptorSet.add(resultDescriptor);
            }
        }
        final List<IAnalysisResultDescriptor> results = new ArrayList<>(resultDescriptorSet);
        doExportResults(rootPane, exportOptionsPanel, results, exportController, displaySettingsController);
    }

    public static void doExportResults(@Nonnull final JRootPane rootPane, @Nonnull final ExportOptionsPanel exportOptionsPanel, @Nonnull final List<IAnalysisResultDescriptor> results, @Nonnull ExportControllerInterface exportController, @Nonnull final DisplaySettingsControllerInterface displaySettingsController) {

        // Returns before a dialog is borrowed, so an empty selection leaves the dialog pool
        // untouched.
        if (results.isEmpty()) {
            BaseFrame.showMessageDialog("No spectrum to export");
            return;
        }

        // The dialog is borrowed from DialogManager and handed back further down. setVisible(true)
        // on a modal dialog blocks until the user closes it, so every later step runs after the
        // dialog is dismissed.
        JDialog dialog = DialogManager.borrowAModalDialog();

        dialog.setModal(true);
        dialog.setTitle("Result Export Settings");

        ResultExportUtil.ExportFormat format = exportOptionsPanel.getResultExportSetting().getExportFormat();

        // The first result's id is used only to build the suggested single-PDF name. With input
        // from doExportTreeNodes, which result comes first is not defined.
        final int firstSelectedResultId = results.get(0).getTestId();

        final String csvFileName = ResultExportUtil.getDefaultExportCsvFilename();
        final String pdfFileName = ResultExportUtil.getDefaultExportPdfFilename(firstSelectedResultId);
        final String pdfMultiFileName = ResultExportUtil.getDefaultExportPdfMultiFilename();

        exportOptionsPanel.setCsvFileName(csvFileName);
        exportOptionsPanel.setPdfFileName(pdfFileName);
        exportOptionsPanel.setPdfMultiFileName(pdfMultiFileName);

        // The suggestion follows the format currently saved in the settings: Csv gets the
        // timestamp CSV name, PdfMulti the timestamp PDF name, and anything else the test-numbered
        // PDF name.
        final String saveAsName = (format == ResultExportUtil.ExportFormat.Csv) ? csvFileName : (format == ResultExportUtil.ExportFormat.PdfMulti) ? pdfMultiFileName : pdfFileName;

        exportOptionsPanel.setSaveAsName(BaseFrame.mConfigs.lastExportReportDir, saveAsName);

        // Clamps the panel to 97% of the root pane. A preferred width of 1200 in a root pane 1000
        // wide gives min(1200, 970) = 970.
        final int width = (int) Math.min(exportOptionsPanel.getPreferredSize().width, rootPane.getWidth() * 0.97);
        final int height = (int) Math.min(exportOptionsPanel.getPreferredSize().height, rootPane.getHeight() * 0.97);

        exportOptionsPanel.setPreferredSize(new Dimension(width, height));
        exportOptionsPanel.refreshUI();
        dialog.getContentPane().add(exportOptionsPanel);

        exportOptionsPanel.setDialog(dialog);

        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setVisible(true);

        DialogManager.returnsADialog(dialog);

        //Deal with auto export/direct export
        if (exportOptionsPanel.isAutoExportNow()) {
            // With no output file chosen, nothing is exported.
            final File outFile = exportOptionsPanel.getOutputFile();
            if (outFile == null) return;
            // Only the file name is taken; doExportByFormat writes into
            // BaseFrame.mConfigs.lastExportReportDir. The same name serves as both the CSV name
            // and the multi-PDF name, because only one format is exported per run.
            String outputFileName = exportOptionsPanel.getOutputFile().getName();
            results.sort(Comparator.comparingInt(IAnalysisResultDescriptor::getTestId)); //sort lowest to highest so first result has lowest id
            doExportByFormat(exportOptionsPanel, exportController, displaySettingsController, results,  outputFileName, outputFileName);
        }
    }

    /**
     * Runs the export as a background task. onBefore shows the loading overlay, onBackground
     * writes the files, and onAfter reports the result through the success flag. Any exception
     * inside onBackground is logged, sets success to false and stops the export at that point. The
     * results list is sorted in place, so the caller's list order can change.
     */
    public static void doExportByFormat(@Nonnull final ExportOptionsPanel exportOptionsPanel, @Nonnull final ExportControllerInterface exportController, @Nonnull final DisplaySettingsControllerInterface displaySettingsController, @Nonnull final List<IAnalysisResultDescriptor> results, @Nonnull final String csvFilename, @Nonnull final String multiPdfFilename) {
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane) {
            boolean success = true;
            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Exporting ...");
            }

            @Override
            public void onBackground() {
                try {
                    final ResultExportSettings exportSettings = exportOptionsPanel.getResultExportSetting();
                    final IExportAssetProvider assetsProvider = getExportAssetsProvider();
                    // One formatter serves every result in the run, so settings made on it, such
                    // as the preferred elements or the plus-minus flag, stay in effect for later
                    // results until they are set again.
                    final TestResultFormatter testResultFormatter = new TestResultFormatter(BaseFrame.getFullPathToPicturesDir());
                    testResultFormatter.setPrecisionCalculation(true);

                    Template template = exportOptionsPanel.getCurrentTemplate();
                    if (template == null) { // fall back to the default template
                        template = TemplateUtils.getDefaultTemplate(getTemplateData());
                    }
                    // The units are taken from the template before any column changes. A null list
                    // leaves every result in its display-settings unit.
                    final List<UnitItem> units = template.getUnits();

                    // Latitude and longitude columns are removed before any format runs, so no
                    // export produced here contains them.
                    template.getOtherFields().removeIf(columnItem -> columnItem.getContent() == Constants.ColumnContent.Latitude ||
                            columnItem.getContent() == Constants.ColumnContent.Longitude);

                    switch (exportOptionsPanel.getResultExportSetting().getExportFormat()) {
                        case Csv:
                            // Export to CSV
                            if (template == null) { // fall back to the default template
                                template = TemplateUtils.getDefaultTemplate(getTemplateData());
                            }
                            // CSV uses the template's element list and never shows the plus-minus,
                            // unlike the single-PDF path, which takes both from each result's
                            // display settings.
                            testResultFormatter.setPreferredElements(template.getChemElements());
                            testResultFormatter.setShowUncertaintyPlusMinus(false);

                            // Only a descending template re-sorts the list. An ascending template
                            // keeps the incoming order, which is ascending by test id only when
                            // the call came through doExportResults' auto export.
                            if (!template.isSortOrderAscending() && results.size() > 1) {
                                results.sort(RESULTS_DESCENDING_COMPARATOR);
                            }

                            boolean isExportActionLevel = false;
                            // With a tungsten anode, the classification level is exported even
                            // when its column is not selected. Otherwise both levels depend on the
                            // selected columns.
                            boolean isExportClassificationLevel = BaseFrame.mIsTungstenAnode;
                            for(ColumnItem item : template.getOtherFields()) {
                                if(item.isSelected()) {
                                    if(item.getContent().equals(Constants.ColumnContent.ActionLevel)) {
                                        isExportActionLevel = true;
                                    } else if(item.getContent().equals(Constants.ColumnContent.ClassificationLevel)) {
                                        isExportClassificationLevel = true;
                                    }
                                }
                            }

                            // The template lists the application types whose action-level columns
                            // it wants. When neither lead paint nor RoHS is listed, the
                            // constructor without action-level names is used; otherwise the
                            // formula names from getActionLevels are passed in.
                            boolean isExportLeadPaintActionLevel = template.getActionLevelAppTypeNames().contains(ApplicationType.LeadPaint.name());
                            boolean isExportRohsActionLevel = template.getActionLevelAppTypeNames().contains(ApplicationType.Rohs.name());

                            final NgCsvExport csvExport;

                            if(!isExportLeadPaintActionLevel && !isExportRohsActionLevel) {
                                csvExport = new NgCsvExport(assetsProvider, getExportCsvFile(BaseFrame.mConfigs.lastExportReportDir, csvFilename), template, getTemplateData(), true);
                            } else {
                                csvExport = new NgCsvExport(assetsProvider, getExportCsvFile(BaseFrame.mConfigs.lastExportReportDir, csvFilename), template, getActionLevels(isExportLeadPaintActionLevel, isExportRohsActionLevel, exportController), getTemplateData(), true, false);
                            }

                            // finally closes the CSV file even when a result throws. The exception
                            // still ends the loop and reaches the outer catch, so the run is
                            // reported as failed.
                            try {
                            for (IAnalysisResultDescriptor resultDescriptor : results) {
                                IDisplaySettings displaySettings = getDisplaySettings(resultDescriptor.getType(), resultDescriptor.getModelName(), displaySettingsController);
                                final IAnalysisResult result = exportController.getUserResultById(resultDescriptor.getTestId());

                                // The display-settings unit can be overridden by the template.
                                // Most types look up the unit item by application type name.
                                // Empirical and LithiumBrines choose among that type's items by
                                // the result's dimension. When no item matches, the
                                // display-settings unit stays.
                                String displayUnit = displaySettings.getDisplayUnit();
                                if(units != null) {
                                    UnitItem unitItem = result.getType() != ApplicationType.Empirical && result.getType() != ApplicationType.LithiumBrines ? TemplateUtils.getUnitItemByAppTypeName(units, result.getType().name()) : TemplateUtils.getUnitItemByDimensionName(TemplateUtils.getUnitItemsByApplicationType(units, result.getType()), result.getDimension());
                                    if(unitItem != null) {
                                        displayUnit = TemplateUtils.getUnitDisplayNameConsideringAuto(unitItem.getUnit());
                                    }
                                }

                                double nSigma = ResultUtils.getNsigma(result, displaySettings.isShowOriginalFormulasEnabled(), true);
                                final IFormattedTestResult formattedResult = formatResult(result, testResultFormatter, displaySettings, displayUnit, nSigma, exportController);

                                if (formattedResult != null) {
                                    // For lead paint, the classification level comes from the
                                    // formulas saved with the result and the action level from the
                                    // current Quick model formulas. Each is an empty string when
                                    // its column is not exported. With a tungsten anode, the
                                    // classification value is passed in the slot the other branch
                                    // uses for the action level, and the first slot gets an empty
                                    // string.
                                    if (result.getType() == ApplicationType.LeadPaint) {
                                        String classificationLevel = "";
                                        if (isExportClassificationLevel) {
                                            classificationLevel = getLeadPaintFormulaPassCriteriaValue(result.getFormulas(), false);
                                        }

                                        String actionLevel = "";
                                        if (isExportActionLevel) {
                                            actionLevel = getLeadPaintFormulaPassCriteriaValue(exportController, QUICK_MODEL, false);
                                        }

                                        if(BaseFrame.mIsTungstenAnode) {
                                            csvExport.prepareResult(displaySettings, displayUnit, formattedResult, testResultFormatter.formatChemResults(), "", classificationLevel, null);
                                        }else {
                                            csvExport.prepareResult(displaySettings, displayUnit, formattedResult, testResultFormatter.formatChemResults(), classificationLevel, actionLevel, null);
                                        }
                                    } else {
                                        // Other application types have no lead-paint levels, so
                                        // both level arguments are null.
                                        csvExport.prepareResult(displaySettings, displayUnit, formattedResult, testResultFormatter.formatChemResults(), null, null, null);
                                    }
                                }
                            }

                            csvExport.writeAll();
                            } finally {
                                csvExport.close();
                            }

                            // Only the built-in default template is reset to its defaults after
                            // the export, and the panel is then refreshed from it. A user template
                            // is left as the export left it.
                            if(template.isDefault()) {
                                TemplateUtils.resetToDefault(template, getTemplateData());
                                exportOptionsPanel.updateUiFromTemplate(template);
                            }

                            break;
                        case Pdf:
                            // Export to Pdf
                            final NgPdfExport.NgPdfExportOptions pdfOptions = getNgPdfExportOptions(exportSettings, exportController.getAllTestInfoFieldsIncludingArchived());

                            // Writes one PDF per result. Each name comes from getExportPdfFile, so
                            // an existing file gets a " (n)" suffix. The csvFilename and
                            // multiPdfFilename arguments are not used in this branch.
                            for (IAnalysisResultDescriptor resultDescriptor : results) {
                                IDisplaySettings displaySettings = getDisplaySettings(resultDescriptor.getType(), resultDescriptor.getModelName(), displaySettingsController);
                                final IAnalysisResult result = exportController.getUserResultById(resultDescriptor.getTestId());

                                // RA-based results get no units
                                testResultFormatter.setShowUnits(pdfOptions.isShowUnits() && displaySettings.isShowUnits() && !resultDescriptor.getType().isRaBased());
                                // Unlike CSV and multi-PDF, the plus-minus and the preferred
                                // elements follow each result's own display settings, set again on
                                // every iteration.
                                testResultFormatter.setShowUncertaintyPlusMinus(displaySettings.isShowUncertaintyPlusMinus());

                                double nSigma = ResultUtils.getNsigma(result, displaySettings.isShowOriginalFormulasEnabled(), true);

                                testResultFormatter.setPreferredElements(displaySettings.getPreferredElements());

                                // This overload formats in the display-settings unit; template
                                // unit items have no effect on single PDFs.
                                final IFormattedTestResult formattedResult = formatResult(result, testResultFormatter, displaySettings, nSigma, exportController);

                                if (formattedResult != null) {
                                    final File pdfFile = ResultExportUtil.getExportPdfFile(BaseFrame.mConfigs.lastExportReportDir, result.getTestId());
                                    final FileOutputStream pdfStream = new FileOutputStream(pdfFile);
                                    List<SpectraEntity> spectraEntities = new ArrayList<>();
                                    if (pdfOptions.isShowSpectra()) {
                                        spectraEntities = exportController.getSpectraEntitiesFromAnalysisResult(result);
                                    }
                                    IFormattedTestResult formattedCalCheckResult = null;
                                    List<IFormattedChemResult> chemForCalCheck = new ArrayList<>();

                                    final NgPdfExport pdfExport = new NgPdfExport();
                                    // format() and formatChemResults() read the formatter state
                                    // that formatResult just set for this result. The
                                    // calibration-check arguments are always null and empty here,
                                    // and the chart axis labels are fixed.
                                    pdfExport.createPDF(assetsProvider, displaySettings, testResultFormatter.format(), testResultFormatter.formatChemResults(), pdfOptions, pdfStream, spectraEntities, "Energy (keV)", "Intensity (cps)", formattedCalCheckResult, chemForCalCheck);
                                }
                            }
                            break;

                        case PdfMulti:
                            // Export to MultiPdf

                            if (template == null) { // fall back to the default template
                                template = TemplateUtils.getDefaultTemplate(getTemplateData());
                            }
                            testResultFormatter.setPreferredElements(template.getChemElements());
                            testResultFormatter.setShowUncertaintyPlusMinus(false);

                            // The start and end dates come from the first and last descriptors
                            // before the optional descending sort below, so they follow the
                            // incoming order. An empty list throws IndexOutOfBoundsException here,
                            // which the outer catch reports as a failed export.
                            final long startDate = results.get(0).getDate();
                            final long endDate = results.get(results.size() - 1).getDate();

                            // Unlike the CSV branch, this sort runs even for a single result.
                            if (!template.isSortOrderAscending()) {
                                results.sort(RESULTS_DESCENDING_COMPARATOR);
                            }

                            final IMultipleExportAssetProvider assetsProviderMulti = getMultipleTestsExportAssetsProvider(template, startDate, endDate);
                            final NgPdfMultipleExport.NgPdfMultipleExportOptions pdfMultiOptions = getNgPdfMultipleExportOptions(template);
                            // LinkedHashMap keeps the formatted results in the sorted order, which
                            // is the order the multi-PDF lists them in.
                            final Map<IFormattedTestResult, List<IFormattedChemResult>> resultsMap = new LinkedHashMap<>(results.size());
                            // Keyed by test id, so a second result with the same id replaces the
                            // earlier entry's settings.
                            final Map<Long, NgPdfMultipleExport.DisplaySettingsMultiPdf> displaySettingsMap = new HashMap<>();

                            for (IAnalysisResultDescriptor resultDescriptor : results) {
                                IDisplaySettings displaySettings = getDisplaySettings(resultDescriptor.getType(), resultDescriptor.getModelName(), displaySettingsController);
                                final IAnalysisResult result = exportController.getUserResultById(resultDescriptor.getTestId());

                                String displayUnit = displaySettings.getDisplayUnit();
                                if(units != null) {
                                    UnitItem unitItem = result.getType() != ApplicationType.Empirical && result.getType() != ApplicationType.LithiumBrines ? TemplateUtils.getUnitItemByAppTypeName(units, result.getType().name()) : TemplateUtils.getUnitItemByDimensionName(TemplateUtils.getUnitItemsByApplicationType(units, result.getType()), result.getDimension());
                                    if(unitItem != null) {
                                        displayUnit = TemplateUtils.getUnitDisplayNameConsideringAuto(unitItem.getUnit());
                                    }
                                }

                                double nSigma = ResultUtils.getNsigma(result, displaySettings.isShowOriginalFormulasEnabled(), true);

                                IFormattedTestResult formattedResult = formatResult(result, testResultFormatter, displaySettings, displayUnit, nSigma, exportController);
                                if (formattedResult != null) {
                                    List<IFormattedChemResult> formattedChemistry = testResultFormatter.formatChemResults();
                                    resultsMap.put(formattedResult, formattedChemistry);
                                    final ApplicationType applicationType = formattedResult.getType();
                                    final String finalDisplayUnit = displayUnit; //Needed to access this in unnamed class below
                                    // Per-result column values for the multi-PDF. RA-based results
                                    // get empty strings for all three. A null template unit falls
                                    // back to the display-settings unit, and a superscript two is
                                    // rewritten as a plain digit two.
                                    NgPdfMultipleExport.DisplaySettingsMultiPdf displaySettingsMultiPdf = new NgPdfMultipleExport.DisplaySettingsMultiPdf() {
                                        @Override
                                        public String getUnitType() {
                                            return applicationType.isRaBased() ? "" : ((finalDisplayUnit != null ? finalDisplayUnit : displaySettings.getDisplayUnit()).replace(SQUARED_SYMBOL, SQUARED_SYMBOL_REPLACEMENT));
                                        }

                                        @Override
                                        public String getDisplaySigma() {
                                            return applicationType.isRaBased() ? "" : String.valueOf(displaySettings.getDisplaySigma());
                                        }

                                        @Override
                                        public String getLodSigma() {
                                            return applicationType.isRaBased() ? "" : String.valueOf(displaySettings.getLodSigma());
                                        }
                                    };

                                    displaySettingsMap.put(formattedResult.getTestId(), displaySettingsMultiPdf);
                                }
                            }
                            // A single file holds every result. An existing file with this name is
                            // reused rather than numbered.
                            final File pdfFileMulti = getExportMultiPdfFile(BaseFrame.mConfigs.lastExportReportDir, multiPdfFilename);
                            final FileOutputStream pdfStreamMulti = new FileOutputStream(pdfFileMulti);
                            final NgPdfMultipleExport pdfMultipleTestsExport = new NgPdfMultipleExport(assetsProviderMulti, template, getTemplateData());
                            pdfMultipleTestsExport.createPDF(assetsProviderMulti, resultsMap, pdfMultiOptions, pdfStreamMulti, displaySettingsMap);

                            if(template.isDefault()) {
                                TemplateUtils.resetToDefault(template, getTemplateData());
                                exportOptionsPanel.updateUiFromTemplate(template);
                            }

                            break;
                        // Csv, Pdf and PdfMulti are the only ExportFormat constants, so this
                        // branch writes nothing; success stays true.
                        default:
                            break;
                    }

                } catch (Exception e) {
                    LOGGER.error("Export result failed.", e);
                    success = false;
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                if (success) {
                    BaseFrame.showMessageDialog("Result(s) Exported.");
                } else {
                    BaseFrame.showMessageDialog("Result Export Failed.");
                }
            }
        });
    }

    /**
     * Header and footer text is read from the template each time a getter is called, and the two
     * dates are fixed when the provider is built. Action and classification levels are always
     * empty strings.
     */
    public static IMultipleExportAssetProvider getMultipleTestsExportAssetsProvider(final Template template, final long startDate, final long endDate) {
        return new IMultipleExportAssetProvider() {
            @Override
            public PdfImageEntity getCompanyLogo() {
                PdfImageEntity pdfImageEntity = null;
                // A logo is used only when the template names a file that NgExportUtils accepts
                // for PDF. An invalid or unreadable file is logged and leaves the logo null.
                if (!StringUtils.isEmptyString(template.getLogoFilePath())) {
                    final File imageFile = new File(template.getLogoFilePath());
                    try {
                        final int imageType = NgExportUtils.getPdfImageType(imageFile);
                        if (NgExportUtils.isImageFileValidForPdf(imageFile, imageType)) {

                            pdfImageEntity = new PdfImageEntity(new FileInputStream(imageFile), imageType);
                        } else {
                            LOGGER.error("Company logo image file is not valid!");
                        }
                    } catch (FileNotFoundException e) {
                        LOGGER.error("Can't read image file {}, {}", imageFile.getPath(), e);
                    }
                }

                return pdfImageEntity;
            }

            @Override
            public long getStartDate() {
                return startDate;
            }

            @Override
            public long getEndDate() {
                return endDate;
            }

            @Override
            public String getActionLevel() {
                return "";
            }

            @Override
            public String getClassificationLevel() {
                return "";
            }

            @Override
            public String getReportTitle() {
                return template.getTitle();
            }

            @Override
            public String getReportNumber() {
                return template.getReportNum();
            }

            @Override
            public String getAnalyzerInfo() {
                return template.getAnalyzer();
            }

            @Override
            public String getNotes() {
                return template.getNotes();
            }

            @Override
            public String getInspectionCompanyName() {
                return template.getHeaderName();
            }

            @Override
            public String getInspectionCompanyAddressStreet() {
                return template.getHeaderStreetAddress();
            }

            @Override
            public String getInspectionCompanyAddressCity() {
                return template.getHeaderCity();
            }

            @Override
            public String getInspectionCompanyAddressState() {
                return template.getHeaderState();
            }

            @Override
            public String getInspectionCompanyAddressZipCode() {
                return template.getHeaderZipCode();
            }

            @Override
            public String getInspectionSiteName() {
                return template.getFooterName();
            }

            @Override
            public String getInspectionSiteAddressStreet() {
                return template.getFooterStreetAddress();
            }

            @Override
            public String getInspectionSiteAddressCity() {
                return template.getFooterCity();
            }

            @Override
            public String getInspectionSiteAddressState() {
                return template.getFooterState();
            }

            @Override
            public String getInspectionSiteAddressZipCode() {
                return template.getFooterZipCode();
            }

            @Override
            public String getInspectionSiteGeoLocation() {
                return template.getFooterGeoLocation();
            }

            @Override
            public String getLocalizedApplicationName(ApplicationType appType){
                return UiUtils.getModeName(appType);
            }

        };
    }

    /**
     * Only the footer option depends on the template. Fields are null, and colouring and
     * classification level are switched off.
     */
    public static NgPdfMultipleExport.NgPdfMultipleExportOptions getNgPdfMultipleExportOptions(final Template template) {
        return new NgPdfMultipleExport.NgPdfMultipleExportOptions() {
            @Override
            public List<String> getFields() {
                return null;
            }

            @Override
            public boolean isIncludeFooter() {
                return template.isFooterBetweenPages();
            }

            @Override
            public boolean isColorizeResults() {
                return false;
            }

            @Override
            public boolean isShowClassificationLevel() {
                return false;
            }
        };
    }

    /**
     * Scans the given model's lead-paint formulas and stops at the first one whose action level
     * type is LeadPaint. It returns String.valueOf that formula's pass-criteria maximum, or
     * NgExportUtils' unit-bearing string when units are requested. A null list or no match gives
     * an empty string.
     */
    public static String getLeadPaintFormulaPassCriteriaValue(final ExportControllerInterface exportController, final String model, boolean shouldDisplayUnits) {
        final List<IFormula> leadPaintFormulasTimed = (List<IFormula>) exportController.getFormulasPerModeAndModel(ApplicationType.LeadPaint, model, true);
        String classificationLevel = "";
        if(leadPaintFormulasTimed != null) {
            for (IFormula formula : leadPaintFormulasTimed) {
                if (ActionLevelType.LeadPaint.equals(formula.getActionLevelType())) {
                    classificationLevel = shouldDisplayUnits ? NgExportUtils.getLeadPaintValueString(String.valueOf(formula.getPassCriteria().getMaximum()))  : String.valueOf(formula.getPassCriteria().getMaximum());
                    break;
                }
            }
        }

        return classificationLevel;
    }

    /**
     * Same search as the controller-based overload, but over a given list; the CSV export passes
     * the formulas saved with the result.
     */
    public static String getLeadPaintFormulaPassCriteriaValue(final List<IFormula> formulas, boolean shouldDisplayUnits) {
        String classificationLevel = "";
        if(formulas != null) {
            for (IFormula formula : formulas) {
                if (ActionLevelType.LeadPaint.equals(formula.getActionLevelType())) {
                    classificationLevel = shouldDisplayUnits ? NgExportUtils.getLeadPaintValueString(String.valueOf(formula.getPassCriteria().getMaximum()))  : String.valueOf(formula.getPassCriteria().getMaximum());
                    break;
                }
            }
        }

        return classificationLevel;
    }

    /**
     * Adds only the keys the controller does not have yet and never overwrites an existing value.
     * Once all five keys exist, further calls add nothing.
     */
    public static void addDefaultExportUserSettingsIfNeeded(final ExportControllerInterface controller){
        for(UserSetting setting : getDefaultExportUserSettings()){
            if(controller.getUserSettingByKey(setting.getKey()) == null){
                LOGGER.info("Add default export user setting: key = {}, value = {}", setting.getKey(), setting.getValue());
                controller.addUserSetting(setting);
            }
        }
    }

    /**
     * Five defaults: auto export off, CSV off, single PDF on, multi-PDF off, and the default CSV
     * template name. The booleans are stored as the strings "true" and "false".
     */
    public static List<UserSetting> getDefaultExportUserSettings(){
        List<UserSetting> userSettings = new ArrayList<>();

        userSettings.add(new UserSetting("Auto Export", String.valueOf(false)));
        userSettings.add(new UserSetting("Export Csv", String.valueOf(false)));
        userSettings.add(new UserSetting("Export Pdf", String.valueOf(true)));
        userSettings.add(new UserSetting("Export Pdf Multi", String.valueOf(false)));
        userSettings.add(new UserSetting("Csv Template Name", EXPORT_CSV_DEFAULT_TEMPLATE_NAME));

        return userSettings;
    }

    /**
     * Binds a TemplatesHelper to this class's own load and save of the global template file.
     */
    public static TemplatesHelper getTemplatesHelper() {
        return new TemplatesHelper(new TemplatesHelper.TemplatesAction(){
            @Override
            public TemplatesSet getTemplatesSet() {
                return ResultExportUtil.getTemplatesSet();
            }

            @Override
            public void saveTemplatesToFile(TemplatesSet templatesSet) {
                ResultExportUtil.saveTemplatesToFile(templatesSet);
            }
        });
    }

    public static List<Template> getTemplates() {
        return getTemplates(getTemplatesHelper());
    }

    /**
     * A null helper reads the file directly. An empty set yields a single default template, added
     * to the helper only when there is one. Sets older than version 14 are upgraded only through a
     * helper. The returned list is a new ArrayList on each call, so changing its membership does
     * not change the set.
     */
    public static List<Template> getTemplates(TemplatesHelper templatesHelper) {
        TemplatesSet templatesSet = null;

        if(templatesHelper != null) {
            templatesSet = templatesHelper.getTemplatesSet();
        } else {
            templatesSet = getTemplatesSet();
        }

        final TemplateData templateData = getTemplateData();
        if(templatesSet.getTemplates().isEmpty()) {
            final Template defaultTemplate = TemplateUtils.getDefaultTemplate(templateData);
            defaultTemplate.setDefault(true);
            // Replaces the element list with a separate ArrayList holding the same elements, so
            // later edits to this template's list do not reach the list it was built from.
            defaultTemplate.setChemElements(new ArrayList<>(defaultTemplate.getChemElements()));
            if(templatesHelper != null) {
                templatesHelper.addTemplate(defaultTemplate);
            }

            return new ArrayList<>(Arrays.asList(defaultTemplate));
        }else {
            if(templatesSet.getVersion() < 14) {
                if(templatesHelper != null) {
                    templatesHelper.upgradeTemplatesSet(templatesSet, templateData);
                }
            }
            return new ArrayList<>(templatesSet.getTemplates());
        }
    }

    /**
     * A missing file creates a new empty set of version 14 and saves it. A JsonSyntaxException
     * triggers a second attempt that loads the content as a String and parses that string as the
     * set. When that also fails, or anything else throws, or the load yields null, an unsaved
     * empty version-14 set is returned.
     */
    public static TemplatesSet getTemplatesSet() {
        JSONFile jsonFile = new JSONFile<>(new File(BaseFrame.getFullPathToGlobalConfigFile("export_templates.json")));
        if (jsonFile.exists()) {
            try {
                TemplatesSet templateSet;
                TemplatesSet set = null;
                try {
                    templateSet = (TemplatesSet) jsonFile.load(TemplatesSet.class);
                    return templateSet == null ? new TemplatesSet(14) : templateSet;
                } catch (JsonSyntaxException jse) {
                    LOGGER.error("File is using old Json style and will be updated to new style {}", jse.getMessage());
                    Gson gson = new Gson();
                    try {
                        String jsonString = (String) jsonFile.load(String.class);
                        set = gson.fromJson(jsonString, TemplatesSet.class);
                    } catch (com.google.gson.JsonSyntaxException e) {
                        LOGGER.error("Wrong syntax in export template file, load default template {}", jse.getMessage());
                        return new TemplatesSet(14);
                    }
                }
                return set == null ? new TemplatesSet(14) : set;
            } catch (Exception e) {
                LOGGER.error("Exception while loading export template file {}", e.getMessage());
                return new TemplatesSet(14);
            }
        }else {
            TemplatesSet templatesSet = new TemplatesSet(14);
            saveTemplatesToFile(templatesSet);
            return templatesSet;
        }
    }

    /**
     * Failures are only logged, so a caller cannot tell whether the templates were written.
     */
    public static void saveTemplatesToFile(TemplatesSet templatesSet) {
        JSONFile<TemplatesSet> jsonFile = new JSONFile<>(new File(BaseFrame.getFullPathToGlobalConfigFile("export_templates.json")));
        try {
            jsonFile.save(templatesSet);
        } catch (IOException e) {
            LOGGER.error(e.toString(), e);
        }
    }

    public static List<String> getTemplateNames(List<Template> templates) {
        List<String> templateNames = new ArrayList<>();
        for(Template template : templates) {
            templateNames.add(template.getName());
        }
        return templateNames;
    }

    /**
     * Returns the first template whose name matches exactly, case-sensitively. A null or empty
     * list or name, or no match, gives null.
     */
    public static Template getTemplateByName(List<Template> templates, String name) {
        if(templates != null && !templates.isEmpty() && name != null && !name.isEmpty()) {
            for(Template template : templates) {
                if(template.getName().equals(name)) {
                    return template;
                }
            }
        }
        return null;
    }

    /**
     * One shared Type for List<String>, reused by every parse in getTestInfoFieldsFromString.
     */
    private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();

    /**
     * An empty string gives an empty list, and a null argument throws NullPointerException. JSON
     * that Gson parses to null (the literal null) makes the method return null.
     */
    public static List<String> getTestInfoFieldsFromString(final String json) {
        final Gson gson = new Gson();
        return !json.isEmpty() ? gson.fromJson(json, STRING_LIST_TYPE) : new ArrayList<>();
    }

    /**
     * Takes the first file in the folder's listing that isImageFileValid accepts; File.listFiles
     * gives no guaranteed order. ImageIO.read returns null when no reader handles the file, and
     * the loop has already stopped by then, so the caller falls back to the bundled logo. A
     * missing folder is created and null is returned.
     */
    public static BufferedImage getExportLogo() throws IOException {
        BufferedImage logo = null;
        File logoDir = new File(BaseFrame.getFullPathToCompanyLogoFolder());

        if (logoDir.isDirectory()) {
            // Logo folder exists, use the first valid image in it
            File[] listFiles = logoDir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (isImageFileValid(file)) {
                        logo = ImageIO.read(file);
                        break;
                    }
                }
            } else { // Listing the folder failed
                logoDir.mkdirs();
            }
        } else {
            // Create the logo folder if it doesn't exist
            logoDir.mkdirs();
        }

        return logo;
    }

    /**
     * Requires a readable regular file below 10,485,760 bytes whose name ends, ignoring case, in
     * .jpg, .png, .gif or .jpeg. "LOGO.PNG" passes, "logo.bmp" fails, and a file of exactly
     * 10,485,760 bytes fails.
     */
    private static boolean isImageFileValid(File imgFile) {
        if (imgFile != null) {
            if (imgFile.isFile() && imgFile.canRead() && imgFile.length() < MAX_IMAGE_FILE_SIZE) {
                final String[] validExts = new String[] {".jpg", ".png", ".gif", ".jpeg"};
                for (String ext : validExts) {
                    if (imgFile.getName().toLowerCase().endsWith(ext)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
