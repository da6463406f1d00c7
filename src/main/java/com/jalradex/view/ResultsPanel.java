/*
 * Renders one analysis result as a scrolling Swing panel. The panel shows a heading with
 * application name, test number, date and grade matches, then a column title row and one row per
 * formatted element, or an energy calibration pass/fail view instead. setResult is the entry
 * point: it stores the result, reloads display settings from the per-application JSON file, and
 * routes to the chemistry or calibration refresh. The chemistry path fills a ChemResultsFormatter
 * from those settings, or from built-in defaults when no file loads. It then draws a grid of
 * averaged tests, RA rows, or standard rows with karat and lead-paint banners. Setters for
 * elements, formulas, sigma, units and grade only take effect if called before setResult or
 * doRefresh, because they are read only while the formatter is filled.
 */
package com.jalradex.view;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.jalradex.ActionLevelResult;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.DisplaySettingsParams;
import com.jalradex.ElementSortOrder;
import com.jalradex.FlagUtil;
import com.jalradex.JSONFile;
import com.jalradex.OxideCompound;
import com.jalradex.PassFailResult;
import com.jalradex.RohsType;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.components.AtomicElementPanel;
import com.jalradex.components.PBLabel;
import com.jalradex.displayutils.ElementDisplayNameUtil;
import com.jalradex.displayutils.KaratUtils;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.ngdata.FlagManager;
import com.jalradex.ngdata.NGXResultItemType;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.ngdata.model.IResultItem;
import com.jalradex.results.ChemResultsFormatter;
import com.jalradex.uimodel.CalibrationDetail;
import com.jalradex.utils.CalDetailsProvider;
import com.jalradex.utils.ChemistryPanelProvider;
import com.jalradex.utils.IconFactory;
import com.jalradex.view.calibrations.CalDetailItemPanel;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every refresh clears mContentPanel and rebuilds it from scratch, so no row component survives
 * from one result to the next; anything carried between renders lives only in the fields below.
 */
public class ResultsPanel extends JPanel
{
    /**
     * Model name that marks a lead-paint calibration check; the heading compares it
     * case-sensitively, while the banner and row logic ignore case.
     */
    private static final String PCS_CAL_MODEL = "PCS Cal";
    /**
     * Fallback values applied in setFormatterData only when no display settings were loaded.
     * LeadPaint gets precision 2 and display sigma 1.0, every other type gets precision 0 and
     * sigma 2, and the LOD sigma of 3 applies to all types.
     */
    public static final int DEFAULT_LEAD_PAINT_PRECISION = 2;
    public static final int DEFAULT_AUTO_PRECISION = 0;
    public static final float DEFAULT_DISPLAY_SIGMA_LEAD_PAINT = 1.0f;
    public static final float DEFAULT_DISPLAY_SIGMA = 2f;
    public static final float DEFAULT_LOD_SIGMA = 3f;
    /**
     * Gold concentration above which the karat banner is shown; a plated reading shows it
     * regardless. Gold at exactly 5.0 on an unplated sample gets no banner.
     */
    private static final float THRESHOLD_GOLD_KARAT = 5.0f;

    /**
     * Shared formatter for the date line in both heading layouts.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Outer scroll pane; its vertical bar is set back to the top after each chemistry render.
     */
    private final JScrollPane mScrollPanel;
    /**
     * Three-column MigLayout that wraps every three cells; most rows span two cells and wrap
     * explicitly, so each added panel normally takes a row of its own.
     */
    private final JPanel mContentPanel;
    private IAnalysisResult mAnalysisResult;
    /**
     * Tests shown as extra grid columns in the averaged view, held in reverse of the order given
     * to setAveragedResults; never null, and refilled on every setResult.
     */
    private List<IAnalysisResult> mAveragedResults = new ArrayList<IAnalysisResult>();
    /**
     * Formatter for the main result; options pushed into it persist across renders until
     * setFormatterData overwrites them.
     */
    private final ChemResultsFormatter mFormatter = new ChemResultsFormatter();
    private ResultsPanelCallback mCallback;
    /**
     * Set while the heading is drawn and read afterwards by the column titles and by each
     * ResultItemPanel, so the heading has to be drawn before the rows.
     */
    private boolean mHasGradeRangeAvailable;
    private boolean mShowFormulas;
    private boolean mIsXcalMode;
    private List<AtomicElement> mFixedElements;
    private List<AtomicElement> mDefaultElements;
    private List<IFormula> mActiveFormulas;
    private double mNSigma;
    private Dimension mDimension;
    /**
     * Unit handed to the formatter only when display settings exist; without settings the unit
     * comes from mDimension instead.
     */
    private String mDisplayUnit = Unit.Percent.mDisplayString;
    /**
     * Replacement written into the settings file for any display unit entry that Unit cannot
     * resolve.
     */
    private String mDefaultDisplayUnit = Unit.Percent.mDisplayString;
    private IGrade mGrade;
    /**
     * Replaced on every setResult by a fresh load from file, so a value given through
     * setDisplaySettings lasts only until the next setResult; doRefresh keeps whatever is current.
     */
    private DisplaySettingsParams mDisplaySettings;
    /**
     * When set, the panel it returns replaces the whole default chemistry display.
     */
    private ChemistryPanelProvider mChemistryPanelProvider;
    /**
     * Derived from the result's analysis flags in setResult; selects the calibration heading, the
     * calibration column titles and the calibration refresh path.
     */
    private boolean mIsCalibrationResult;
    private CalDetailsProvider mCalDetailsProvider;

    /**
     * Wraps the content panel in the scroll pane and lets the scroll pane fill this panel; nothing
     * is shown until a result is set.
     */
    public ResultsPanel()
    {
        mContentPanel = new JPanel(new MigLayout("wrap 3, gapy 1"));
        mScrollPanel = new JScrollPane(mContentPanel);
        setLayout(new MigLayout("fill"));

        add(mScrollPanel, "grow, push");
    }

    /**
     * Returns null when the application has no settings file path or the file does not exist,
     * which makes setFormatterData fall back to its built-in defaults. After loading, any display
     * unit entry that Unit cannot resolve and that is not the literal Auto is replaced with the
     * name of the default display unit.
     */
    private DisplaySettingsParams getDisplaySettings(ApplicationType appType) {
        File displaySettingFile = BaseFrame.getDisplaySettingFile(appType);
        if (displaySettingFile == null)
            return null;

        DisplaySettingsParams displaySettings = null;
        if (displaySettingFile.exists()) {
            JSONFile<DisplaySettingsParams> config = new JSONFile<DisplaySettingsParams>(displaySettingFile);
            try {
                displaySettings = config.load(DisplaySettingsParams.class);
                if(displaySettings != null && displaySettings.displayUnitsMap != null)
                {
                    boolean saveFile = false;
                    for (Map.Entry<String, String> entry: displaySettings.displayUnitsMap.entrySet()) {
                        // Auto is accepted as a valid choice even though Unit has no entry by that
                        // name.
                        if(Unit.getUnitByName(entry.getValue()) == null && !entry.getValue().equals("Auto")) {
                            saveFile = true;
                            String displayUnit = mDefaultDisplayUnit;
                            displaySettings.displayUnitsMap.put(entry.getKey(), Unit.getUnitByName(displayUnit).name());
                        }
                    }

                    // The file is rewritten only when at least one entry was replaced, so
                    // unmodified settings files stay untouched.
                    if(saveFile)
                        config.save(displaySettings);
                }
            }
            catch (IOException ex) {
                logger.warn(ex.toString());
            }

        }

        return displaySettings;
    }

    /**
     * Used only to number a result whose own test id is 0: with a last id of 41, the heading reads
     * Test #42.
     */
    private int mLastTestId = 0;
    public void setLastTestId(int lastTestId) {
        this.mLastTestId = lastTestId;
    }

    /**
     * Draws the top rows in one of two layouts, chosen by isShowGridForAvg. Both show the type
     * label, a right-aligned test number stacked above the date, and a separator. The grid layout
     * then adds only grade matches, while the standard layout also sets mHasGradeRangeAvailable
     * and adds the column title row.
     */
    private void displayResultHeading()
    {
        int testId = mAnalysisResult.getTestId();
        if(testId == 0)
            testId = mLastTestId + 1;
        ApplicationType appType = mAnalysisResult.getType();
        if (isShowGridForAvg()) {
            PBLabel resultTypeLabel = new PBLabel(appType.name());
            resultTypeLabel.setFont(resultTypeLabel.getFont().deriveFont(Font.BOLD, 14));
            resultTypeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            resultTypeLabel.setIcon(IconFactory.createIcon("/icons/svg/avg_large.svg", 37, 22));

            PBLabel testIdLabel = new PBLabel(String.format("Test #%s", testId));
            testIdLabel.setFont(resultTypeLabel.getFont().deriveFont(Font.BOLD, 12));
            PBLabel dateLabel = new PBLabel(String.format("%s", DATE_FORMAT.format(mAnalysisResult.getDate())));

            mContentPanel.add(resultTypeLabel);
            // split 2 with flowy puts the test number and the date in one cell, stacked
            // vertically; the wrap on the date ends the heading row.
            mContentPanel.add(testIdLabel, "align right, gapbottom 1, split 2, flowy");
            mContentPanel.add(dateLabel, " gaptop 1, wrap");
            mContentPanel.add(new JSeparator(), "span2, pushx, growx, gaptop 5, gapbottom 5, wrap");

            if (mAnalysisResult.getType().isGradeMatchSupported()) {
                // Without settings, three grades are shown and no score floor applies.
                int numberDisplayedGrades = mDisplaySettings != null ? mDisplaySettings.numberDisplayedGrades : 3;
                double minGradeMatchNumber = mDisplaySettings != null ? mDisplaySettings.minGradeMatchNumber : 0;
                StringBuilder sb;
                boolean matchShown = false;
                // Index 0 reads the first match and index 1 the second; every index from 2 upward
                // reads the third match.
                for (int i = 0; i < numberDisplayedGrades; ++i) {
                    sb = new StringBuilder("<html> ");
                    String gradeMatch;
                    double gradeMatchScore;

                    if (i == 0) {
                        gradeMatch = mAnalysisResult.getFirstGradeMatch();
                        gradeMatchScore = mAnalysisResult.getFirstGradeMatchScore();
                    } else if (i == 1) {
                        gradeMatch = mAnalysisResult.getSecondGradeMatch();
                        gradeMatchScore = mAnalysisResult.getSecondGradeMatchScore();
                    } else {
                        gradeMatch = mAnalysisResult.getThirdGradeMatch();
                        gradeMatchScore = mAnalysisResult.getThirdGradeMatchScore();
                    }

                    // A floor of 0 disables filtering; otherwise the score must be strictly above
                    // the floor. With a floor of 80, a score of exactly 80 is hidden here, while
                    // the standard layout keeps it.
                    boolean showMatch = !StringUtils.isEmptyString(gradeMatch) && (minGradeMatchNumber == 0 || gradeMatchScore > minGradeMatchNumber);
                    if (showMatch) {
                        // Only the top match is bold, and each score is printed with no decimals
                        // as a superscript.
                        if(i == 0) {
                            sb.append("<b>");
                        }

                        sb.append(gradeMatch);
                        sb.append(" <sup> ");
                        sb.append(String.format("%.0f", gradeMatchScore));
                        sb.append(" </sup>");

                        if(i == 0) {
                            sb.append("</b>");
                        }

                        sb.append("</html>");
                        PBLabel gradeMatchLabel = new PBLabel(sb.toString());
                        // split keeps all shown matches in one row, each indented by 10.
                        mContentPanel.add(gradeMatchLabel, "split, gapleft 10");
                        matchShown = true;
                    }
                }
                // The closing separator appears only if at least one match passed the filter; this
                // layout has no No Grade Match notice.
                if (matchShown){
                    mContentPanel.add(new JSeparator(), "newline, span2, pushx, growx, gaptop 5, gapbottom 5, wrap");
                }
            }
        } else {
            // The three RoHS types share one display name in the label.
            boolean isRohsApp = appType == ApplicationType.Rohs || appType == ApplicationType.RohsPolymer || appType == ApplicationType.RohsAlloy;
            String appName = isRohsApp ? "RoHS" : appType.name();
            boolean isPcsCalTest = PCS_CAL_MODEL.equals(mAnalysisResult.getModelName());
            // RoHS types and types that support several models show the model name beside the
            // application name.
            boolean showModelName = isRohsApp || appType.isMultipleModelType();
            boolean showRohsForced = false;
            // A RoHS result whose base is anything other than Auto gets Forced appended after the
            // model name; a null base leaves it off, and the label then ends with a space.
            if(mAnalysisResult.getBase() != null)
                showRohsForced = isRohsApp &&  !mAnalysisResult.getBase().equals("Auto");

            PBLabel resultTypeLabel;
            // Label precedence is an NIR analyzer type first, then a calibration result, then the
            // PCS Cal model, then model-bearing types, and otherwise the bare application name.
            if (BaseFrame.mAnalyzerType == InstrumentInfo.NIR) {
                resultTypeLabel = new PBLabel(String.format("%s : %s", appType.name(), mAnalysisResult.getModelName()));
            } else if (mIsCalibrationResult) {
                resultTypeLabel = new PBLabel("Energy Cal");
            } else if (isPcsCalTest) {
                resultTypeLabel = new PBLabel(String.format("%s (%s)", appType.name(), PCS_CAL_MODEL));
            } else if (showModelName) {
                resultTypeLabel = new PBLabel(String.format("%s : %s %s", appName, mAnalysisResult.getModelName(), showRohsForced ? "Forced" : ""));
            } else {
                resultTypeLabel = new PBLabel(appType.name());
            }
            resultTypeLabel.setFont(resultTypeLabel.getFont().deriveFont(Font.BOLD, 14));
            resultTypeLabel.setHorizontalTextPosition(SwingConstants.LEFT);

            PBLabel testIdLabel = new PBLabel(String.format("Test #%s", testId));
            testIdLabel.setFont(resultTypeLabel.getFont().deriveFont(Font.BOLD, 12));
            PBLabel dateLabel = new PBLabel(String.format("%s", DATE_FORMAT.format(mAnalysisResult.getDate())));

            mContentPanel.add(resultTypeLabel);
            mContentPanel.add(testIdLabel, "align right, gapbottom 1, split 2, flowy");
            mContentPanel.add(dateLabel,  " gaptop 1, wrap");
            mContentPanel.add(new JSeparator(),  "span 2, pushx, growx, gaptop 5, gapbottom 5, wrap");

            // Calibration results skip grade matching, which also keeps the Grade Match column
            // hidden.
            if (mAnalysisResult.getType().isGradeMatchSupported() && !mIsCalibrationResult) {

                String firstGradeMatch = null;
                String secondGradeMatch = null;
                String thirdGradeMatch = null;

                int numberDisplayedGrades = mDisplaySettings != null ? mDisplaySettings.numberDisplayedGrades : 3;
                // 0 shows no matches and 1 or 2 show that many; any other value, including a
                // negative one, shows all three.
                switch (numberDisplayedGrades) {
                    case 0:
                        break;
                    case 1:
                        firstGradeMatch = mAnalysisResult.getFirstGradeMatch();
                        break;
                    case 2:
                        firstGradeMatch = mAnalysisResult.getFirstGradeMatch();
                        secondGradeMatch = mAnalysisResult.getSecondGradeMatch();
                        break;
                    default:
                        firstGradeMatch = mAnalysisResult.getFirstGradeMatch();
                        secondGradeMatch = mAnalysisResult.getSecondGradeMatch();
                        thirdGradeMatch = mAnalysisResult.getThirdGradeMatch();
                        break;
                }
                List<String> names = new ArrayList<>();
                List<Double> values = new ArrayList<>();
                // Here a score equal to the floor passes: with a floor of 80, a score of 80 is
                // listed.
                int minGradeMatchNumber = mDisplaySettings != null ? mDisplaySettings.minGradeMatchNumber : 0;
                if (!StringUtils.isEmptyString(firstGradeMatch) && mAnalysisResult.getFirstGradeMatchScore() >= minGradeMatchNumber) {
                    names.add(firstGradeMatch);
                    values.add(mAnalysisResult.getFirstGradeMatchScore());
                }
                if (!StringUtils.isEmptyString(secondGradeMatch) && mAnalysisResult.getSecondGradeMatchScore() >= minGradeMatchNumber) {
                    names.add(secondGradeMatch);
                    values.add(mAnalysisResult.getSecondGradeMatchScore());
                }
                if (!StringUtils.isEmptyString(thirdGradeMatch) && mAnalysisResult.getThirdGradeMatchScore() >= minGradeMatchNumber) {
                    names.add(thirdGradeMatch);
                    values.add(mAnalysisResult.getThirdGradeMatchScore());
                }
                // No Grade Match appears only when grades were requested; with a count of 0 or
                // below, the area stays empty.
                if(!names.isEmpty()) {
                    displayTopMatch(names, values);
                } else {
                    if(numberDisplayedGrades > 0)
                        displayNoGradeMatch();
                }
                // The Grade Match column needs both a grade on mFormatter and at least one listed
                // match. doRefreshChemResult sets the grade before this method runs, which is why
                // it fills the formatter first.
                mHasGradeRangeAvailable = mFormatter.getGrade() != null && !names.isEmpty();
            }
            else {
                mHasGradeRangeAvailable = false;
            }

            PBLabel elemLabel = new PBLabel("Element", BaseFrame.BOLD_HELVETICA_SIZE_12);
            // The shared size group labels gives every title the same width, so the titles line up
            // with the row cells below.
            String labelConstraints = "sg labels, push, grow";
            EmptyBorder labelsBorder = new EmptyBorder(0, 10, 0, 10);
            JPanel labelPanel;
            // Calibration shows an unlabelled first column, then Value and Expected Value.
            // RA-based types show Element, RA and Lines, and all others show Element, Chemistry
            // and Uncertainty, plus Grade Match when available.
            if (mIsCalibrationResult) {
                labelPanel = new JPanel(new MigLayout("fill, ins 1"));
                PBLabel emptyPanel = new PBLabel("", BaseFrame.BOLD_HELVETICA_SIZE_12);
                labelPanel.add(emptyPanel, labelConstraints);
                PBLabel valueLabel = new PBLabel("Value", BaseFrame.BOLD_HELVETICA_SIZE_12);
                labelPanel.add(valueLabel, labelConstraints);
                valueLabel.setBorder(labelsBorder);
                PBLabel expectedValue = new PBLabel("Expected Value", BaseFrame.BOLD_HELVETICA_SIZE_12);
                expectedValue.setBorder(labelsBorder);
                labelPanel.add(expectedValue, labelConstraints);
            } else if (mAnalysisResult.getType().isRaBased()) {
                labelPanel = new JPanel(new MigLayout("fill, ins 1"));
                labelPanel.add(elemLabel, labelConstraints);
                PBLabel raLabel = new PBLabel("RA", BaseFrame.BOLD_HELVETICA_SIZE_12);
                labelPanel.add(raLabel, labelConstraints);
                raLabel.setBorder(labelsBorder);
                PBLabel linesLabel = new PBLabel("Lines", BaseFrame.BOLD_HELVETICA_SIZE_12);
                labelPanel.add(linesLabel, labelConstraints);
                linesLabel.setBorder(labelsBorder);

            } else {
                labelPanel = new JPanel(new MigLayout("fill, ins 1"));
                labelPanel.add(elemLabel, labelConstraints);
                PBLabel chemistryLabel = new PBLabel("Chemistry", BaseFrame.BOLD_HELVETICA_SIZE_12);
                labelPanel.add(chemistryLabel, labelConstraints);
                chemistryLabel.setBorder(labelsBorder);
                PBLabel uncertaintyLabel = new PBLabel("Uncertainty", BaseFrame.BOLD_HELVETICA_SIZE_12);
                labelPanel.add(uncertaintyLabel, labelConstraints);
                uncertaintyLabel.setBorder(labelsBorder);
                if (mHasGradeRangeAvailable) {
                    PBLabel gradeMatchLabel = new PBLabel("Grade Match", BaseFrame.BOLD_HELVETICA_SIZE_12);
                    gradeMatchLabel.setBorder(labelsBorder);
                    labelPanel.add(gradeMatchLabel, labelConstraints);
                }
            }

            // When the analyzer type is NIR, the title row is built but not added.
            if (BaseFrame.mAnalyzerType != InstrumentInfo.NIR)
                mContentPanel.add(labelPanel, "span2, wrap, sg elements, pushx, growx, gapy 10");
        }

        // Revalidating after adding components makes the layout pick them up before the repaint.
        mContentPanel.revalidate();
        mContentPanel.repaint();
    }

    /**
     * Adds one label per match in list order. The first is bold, and scores are rounded to whole
     * numbers, so 97.6 prints as 98. Callers pass only non-empty lists, and the separator then
     * starts a new row after the shared split cell.
     */
    private void displayTopMatch(List<String> names, List<Double> values) {
        for(int i = 0; i < names.size(); ++i) {
            StringBuilder sb = new StringBuilder("<html> ");

            if(i == 0) {
                sb.append("<b>");
            }

            sb.append(names.get(i));
            sb.append(" <sup> ");
            sb.append(String.format("%.0f", values.get(i)));
            sb.append(" </sup>");

            if(i == 0) {
                sb.append("</b>");
            }

            sb.append("</html>");

            PBLabel gradeMatchLabel = new PBLabel(sb.toString());
            mContentPanel.add(gradeMatchLabel, "split, gapleft 10");
        }
        mContentPanel.add(new JSeparator(), "span2, newline, pushx, growx, gapy 5, wrap");

    }

    /**
     * Used when grades were requested but none passed the score floor.
     */
    private void displayNoGradeMatch() {
        PBLabel nameLabel = new PBLabel("No Grade Match", BaseFrame.PLAIN_HELVETICA_SIZE_13);
        mContentPanel.add(nameLabel, "wrap, gapleft 10, gapy 5");
        mContentPanel.add(new JSeparator(), "span2, pushx, growx, gapy 5, wrap");
    }


    /**
     * Builds the chemistry rows from mFormatter, whose data must already be set. The averaged view
     * draws a grid of AVG plus one column per averaged test, RA-based types get compact
     * ResultItemPanels, and all other types get optional karat and lead-paint banners followed by
     * standard rows. Entries with neither an element nor a formula are skipped; outside the grid
     * they are also logged as unknown.
     */
    private void displayChemistryResult()
    {
        if (mAnalysisResult != null) {
            boolean showAvgView = isShowGridForAvg();
            if (showAvgView) {
                // Hiding units keeps the narrow grid cells to bare values; this stays on
                // mFormatter until setFormatterData next fills it for a result that has chemistry.
                mFormatter.setShowUnits(false);
            }
            final List<IFormattedChemResult> chemInfos = mFormatter.format();

            // A null list from the formatter leaves only the heading on screen.
            if (chemInfos != null) {
                if (showAvgView) {
                    // A separate formatter, so that filling it once per averaged test leaves
                    // mFormatter's options untouched.
                    ChemResultsFormatter formatter = new ChemResultsFormatter();

                    // Keyed by test id, so two averaged results with the same id share the values
                    // of whichever was formatted later. Null entries are skipped here and shown as
                    // N/A in the grid.
                    Map<Integer, List<IFormattedChemResult>> avgChemInfos = new HashMap<Integer, List<IFormattedChemResult>>();
                    for (IAnalysisResult result : mAveragedResults) {
                        if (result == null)
                            continue;
                        setFormatterData(formatter, result);
                        formatter.setShowUnits(false);
                        avgChemInfos.put(result.getTestId(), formatter.format());
                    }
                    // Draw table header, with test columns in reverse order
                    Border emptyBorder = BorderFactory.createEmptyBorder(5, 8, 5, 8);
                    String labelConstraints = "sg labels, push, grow, gap 0";
                    JPanel titleItemPanel = new JPanel();
                    titleItemPanel.setLayout(new MigLayout("fill, insets 0, gapx 4, gapy 0"));
                    JLabel elementLabel = new JLabel("Element");
                    elementLabel.setFont(elementLabel.getFont().deriveFont(Font.BOLD, 12));
                    elementLabel.setPreferredSize(new java.awt.Dimension(60, 40));
                    titleItemPanel.add(elementLabel, "gapx 10");
                    JLabel avgLabel = new JLabel("AVG", SwingConstants.CENTER);
                    avgLabel.setFont(elementLabel.getFont().deriveFont(Font.BOLD, 12));
                    avgLabel.setBorder(emptyBorder);
                    avgLabel.setOpaque(true);
                    avgLabel.setBackground(BaseFrame.MEDIUM_SNOW_BLUE);
                    titleItemPanel.add(avgLabel, labelConstraints);

                    for (int i = 0; i < mAveragedResults.size(); ++i) {
                        // Columns are numbered down from the list size, so with three averaged
                        // tests the headers read 3, 2, 1. Because the list was reversed when
                        // stored, column 3 holds the last test passed in.
                        JLabel testNumber = new JLabel(String.valueOf(mAveragedResults.size() - i), SwingConstants.CENTER);
                        testNumber.setFont(elementLabel.getFont().deriveFont(Font.BOLD, 12));
                        testNumber.setBorder(emptyBorder);
                        testNumber.setOpaque(true);
                        testNumber.setBackground(BaseFrame.MEDIUM_ALMOND);
                        titleItemPanel.add(testNumber, labelConstraints);
                    }
                    mContentPanel.add(titleItemPanel, "sgx elements, wrap, pushx, growx, gap 0, span 2");

                    int j = 0;
                    // j counts only drawn rows, so the alternating light and medium backgrounds
                    // stay in step even when entries are skipped.
                    for (IFormattedChemResult chemInfo : chemInfos) {
                        AtomicElement element = chemInfo.getElement();
                        if (element != null || chemInfo.isFormula()) {
                            JPanel avgResultItemPanel = new JPanel();
                            avgResultItemPanel.setLayout(new MigLayout("fill, insets 0, gapx 4, gapy 0"));
                            AtomicElementPanel atomicElementPanel = new AtomicElementPanel(chemInfo);
                            avgResultItemPanel.add(atomicElementPanel, "gapx 10");
                            // A formula colour, when present, overrides the row striping for that
                            // cell.
                            Color formulasColor = ResultItemPanel.getFormulasColor(chemInfo);
                            JLabel avgValue = new JLabel(chemInfo.getValueString(), SwingConstants.CENTER);
                            avgValue.setBorder(emptyBorder);
                            avgValue.setOpaque(true);
                            avgValue.setBackground(formulasColor != null ? formulasColor : j % 2 == 0 ? BaseFrame.LIGHT_SNOW_BLUE : BaseFrame.MEDIUM_SNOW_BLUE);
                            avgResultItemPanel.add(avgValue, labelConstraints);
                            for (IAnalysisResult result : mAveragedResults) {
                                String valueToShow = "";
                                Color formulasColorAvg = null;
                                if (result != null) {
                                    List<IFormattedChemResult> chemInfoAvg = avgChemInfos.get(result.getTestId());
                                    // Matched by name rather than position, since each test's
                                    // formatted list may hold different entries; no match leaves
                                    // the cell blank.
                                    IFormattedChemResult chemResult = getFormattedChemResultByName(chemInfo.getName(), chemInfoAvg);
                                    if (chemResult != null)
                                        valueToShow = chemResult.getValueString();
                                    formulasColorAvg = ResultItemPanel.getFormulasColor(chemResult);
                                } else {
                                    valueToShow = "N/A";
                                }
                                JLabel value = new JLabel(valueToShow, SwingConstants.CENTER);
                                value.setOpaque(true);
                                value.setBackground(formulasColorAvg != null ? formulasColorAvg : j % 2 == 0 ? BaseFrame.LIGHT_ALMOND : BaseFrame.MEDIUM_ALMOND);
                                avgResultItemPanel.add(value, labelConstraints);
                            }

                            mContentPanel.add(avgResultItemPanel, "sgx elements, wrap, pushx, growx, gap 0, span 2");
                            ++j;
                        }
                    }
                } else if (mAnalysisResult.getType().isRaBased()) {
                    for (IFormattedChemResult chemInfo : chemInfos) {
                        AtomicElement element = chemInfo.getElement();
                        if (element != null || chemInfo.isFormula()) {
                            ResultItemPanel resultItemPanel = new ResultItemPanel(chemInfo, false, false, true);

                            mContentPanel.add(resultItemPanel, "span2, sgx elements, wrap, pushx, growx, gapy 1px");
                        } else {
                            logger.error("Unknown element: {}", chemInfo.getName());
                        }
                    }
                } else {
                    // Plating status comes from the first IsPlated result item and is true when
                    // its first integer value is 1.
                    if (mAnalysisResult.getType() == ApplicationType.PreciousMetals) {
                        boolean isPlated = false;
                        for (IResultItem item : mAnalysisResult.getResultItems()) {
                            if (item.getType() == NGXResultItemType.IsPlated.ordinal()) {
                                isPlated = item.getIValue1() == 1;
                                break;
                            }
                        }
                        // At most one banner is added, from the first gold entry that passes the
                        // check. Gold at 3.0 on an unplated sample adds nothing.
                        for (IFormattedChemResult result : chemInfos) {
                            if (result.getElement() != null && result.getElement() == AtomicElement.Gold) {
                                double concentration = result.getValue();
                                if (concentration > THRESHOLD_GOLD_KARAT || isPlated) {
                                    // Karat precision falls back to the utility's default when no
                                    // settings were loaded.
                                    String value = KaratUtils.getKaratValue(concentration, mDisplaySettings != null ? mDisplaySettings.karatPrecision : KaratUtils.DEFAULT_KARAT_PRECISION);
                                    JLabel karatLabel = getKaratLabel(isPlated, value);
                                    mContentPanel.add(karatLabel, "span2, pushx, growx, gapy 5px, sgx elements, wrap");
                                    break;
                                }
                            }
                        }
                    }
                    // Lead paint gets a coloured banner. For ordinary models it follows the action
                    // level of lead; for the PCS Cal model it follows the result's overall
                    // pass/fail.
                    if (mAnalysisResult.getType() == ApplicationType.LeadPaint) {
                        JLabel passFailLabel = null;
                        if (!mAnalysisResult.getModelName().equalsIgnoreCase(PCS_CAL_MODEL)) {
                            for (IFormattedChemResult result : chemInfos) {
                                if (result.getElement() != null) {
                                    AtomicElement element = result.getElement();
                                    // Only the first lead entry is examined; an action level other
                                    // than Pass or Fail leaves no banner. A non-empty base is
                                    // appended in parentheses to Negative or Positive.
                                    if (element == AtomicElement.Lead) {
                                        if (result.getActionLevelResult() == ActionLevelResult.Pass) {
                                            if (mAnalysisResult.getBase() != null && !mAnalysisResult.getBase().isEmpty())
                                                passFailLabel = new JLabel("Negative (" + mAnalysisResult.getBase() + ")", null, SwingConstants.CENTER);
                                            else
                                                passFailLabel = new JLabel("Negative", null, SwingConstants.CENTER);
                                            passFailLabel.setBackground(BaseFrame.PASS_COLOR);
                                        } else if (result.getActionLevelResult() == ActionLevelResult.Fail) {
                                            if (mAnalysisResult.getBase() != null && !mAnalysisResult.getBase().isEmpty())
                                                passFailLabel = new JLabel("Positive (" + mAnalysisResult.getBase() + ")", null, SwingConstants.CENTER);
                                            else
                                                passFailLabel = new JLabel("Positive", null, SwingConstants.CENTER);
                                            passFailLabel.setBackground(BaseFrame.FAIL_COLOR);
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (mAnalysisResult.getPassFailResult() == PassFailResult.Pass) {
                                passFailLabel = new JLabel("PCS Cal Pass", null, SwingConstants.CENTER);
                                passFailLabel.setBackground(BaseFrame.PASS_COLOR);
                            } else if(mAnalysisResult.getPassFailResult() == PassFailResult.Fail){
                                passFailLabel = new JLabel("PCS Cal Fail", null, SwingConstants.CENTER);
                                passFailLabel.setBackground(BaseFrame.FAIL_COLOR);
                            }
                        }

                        // White text on the pass or fail colour, with the same padding used by the
                        // karat banner.
                        if (passFailLabel != null) {
                            passFailLabel.setForeground(Color.white);
                            passFailLabel.setOpaque(true);
                            passFailLabel.setFont(passFailLabel.getFont().deriveFont(Font.PLAIN, 14));
                            passFailLabel.setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));

                            mContentPanel.add(passFailLabel, "span2, pushx, growx, gapy 5px, sgx elements, wrap");
                        }
                    }
                    // Compared ignoring case, like the banner check above, and handed to every
                    // standard row.
                    boolean isPCSCal = mAnalysisResult.getType() == ApplicationType.LeadPaint && mAnalysisResult.getModelName().equalsIgnoreCase(PCS_CAL_MODEL);
                    for (IFormattedChemResult chemInfo : chemInfos) {
                        AtomicElement element = chemInfo.getElement();
                        if (element != null || chemInfo.isFormula()) {
                            ResultItemPanel resultItemPanel = new ResultItemPanel(chemInfo, mHasGradeRangeAvailable, isPCSCal, false);

                            mContentPanel.add(resultItemPanel, "span2, sgx elements, wrap, pushx, growx, gapy 1px,");
                        } else {
                            logger.error("Unknown element: {}", chemInfo.getName());
                        }
                    }
                }
            }
        }
        mContentPanel.revalidate();
        mContentPanel.repaint();
        // Scrolls back to the top so a new result is seen from its heading.
        mScrollPanel.getVerticalScrollBar().setValue(0);
    }

    /**
     * The plating wording is used only when the reading is plated and the settings both enable the
     * notice and report plate ID as available. Otherwise the text is just the value followed by
     * Karat.
     */
    private JLabel getKaratLabel(boolean isPlated, String value) {
        JLabel karatLabel;
        String sb;
        if (isPlated && mDisplaySettings != null && mDisplaySettings.showIsPlated && mDisplaySettings.isPlateIdAvailable) {
            sb = String.format(Locale.getDefault(), "Gold Plating Possible | %s Karat", value);
        } else {
            sb = value.concat(" Karat");
        }
        karatLabel = new JLabel(sb, null, SwingConstants.CENTER);
        karatLabel.setOpaque(true);
        karatLabel.setFont(karatLabel.getFont().deriveFont(Font.PLAIN, 14));
        karatLabel.setBackground(BaseFrame.GOLD_YELLOW);
        karatLabel.setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));
        return karatLabel;
    }

    /**
     * Order matters here. The formatter is filled first because the heading reads its grade, and
     * the heading is drawn before the rows because it sets mHasGradeRangeAvailable for them. A
     * null result leaves an empty, repainted panel.
     */
    private void doRefreshChemResult()
    {
        mContentPanel.removeAll();

        if (mAnalysisResult == null) {
            mContentPanel.revalidate();
            mContentPanel.repaint();
            return;
        }

        setFormatterData(mFormatter, mAnalysisResult);
        displayResultHeading();

        // A provider takes over the whole chemistry area; the default rows, banners and scroll
        // reset are then skipped.
        if (mChemistryPanelProvider != null) {
            mContentPanel.add(mChemistryPanelProvider.getChemistryPanel(mAnalysisResult), "span2, growx, wrap, gaptop 10");
        }
        else {
            displayChemistryResult();
        }
    }

    /**
     * Calibration view: the heading, a pass/fail banner, then one row per detail from the
     * provider. Without a provider only the banner shows, and a null detail list adds no rows.
     */
    private void doRefreshCalibrationResult() {
        mContentPanel.removeAll();

        if (mAnalysisResult == null) {
            mContentPanel.revalidate();
            mContentPanel.repaint();
            return;
        }

        displayResultHeading();
        JLabel passFailLabel = getPassFailLabel();
        mContentPanel.add(passFailLabel, "span2, pushx, growx, gapy 5px, sgx elements, wrap");

        if (mCalDetailsProvider != null)
        {
            List<CalibrationDetail> details = mCalDetailsProvider.getCalibrationDetails(mAnalysisResult);
            for (CalibrationDetail detail : details != null ? details : new ArrayList<CalibrationDetail>()) {
                CalDetailItemPanel itemPanel = new CalDetailItemPanel(detail);

                mContentPanel.add(itemPanel, "span2, sgx elements, wrap, pushx, growx, gapy 1px,");
            }
        }
    }

    /**
     * Any result other than Pass, including null, is labelled Fail.
     */
    private JLabel getPassFailLabel() {
        JLabel passFailLabel;
        if (mAnalysisResult.getPassFailResult() == PassFailResult.Pass) {
            passFailLabel = new JLabel("Energy Cal: Pass", null, SwingConstants.CENTER);
            passFailLabel.setBackground(BaseFrame.PASS_COLOR);
        } else {
            passFailLabel = new JLabel("Energy Cal: Fail", null, SwingConstants.CENTER);
            passFailLabel.setBackground(BaseFrame.FAIL_COLOR);
        }
        passFailLabel.setForeground(Color.white);
        passFailLabel.setOpaque(true);
        passFailLabel.setFont(passFailLabel.getFont().deriveFont(Font.PLAIN, 14));
        passFailLabel.setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));
        return passFailLabel;
    }

    public IAnalysisResult getResult()
    {
        return mAnalysisResult;
    }

    /**
     * Shorthand for no averaged tests with X-cal mode off.
     */
    public void setResult(IAnalysisResult result, boolean showFormulas, boolean isFinal)
    {
        setResult(result, null, showFormulas, false, isFinal);
    }

    public void setResult(IAnalysisResult result, List<IAnalysisResult> averagedResults, boolean showFormulas, boolean isFinal) {
        setResult(result, averagedResults, showFormulas, false, isFinal);
    }

    /**
     * Requires a non-null result. Rohs results are mapped to RohsAlloy or RohsPolymer from the
     * model name, so the matching settings file is loaded. RohsType.valueOf throws if the model
     * name is not exactly the name of a RohsType constant.
     */
    public void setResult(IAnalysisResult result, List<IAnalysisResult> averagedResults, boolean showFormulas, boolean isXCal, boolean isFinal)
    {
        mAnalysisResult = result;
        setAveragedResults(averagedResults);
        mShowFormulas = showFormulas;
        mIsXcalMode = isXCal;
        ApplicationType resultAppType = result.getType();
        ApplicationType appType;
        if(resultAppType == ApplicationType.Rohs) {
            RohsType rohsType = RohsType.valueOf(result.getModelName());
            appType = rohsType == RohsType.Alloy ? ApplicationType.RohsAlloy : ApplicationType.RohsPolymer;
        } else {
            appType = resultAppType;
        }
        // Loaded before routing, so both refresh paths and isShowGridForAvg see this result's
        // settings.
        mDisplaySettings = getDisplaySettings(appType);
        // flag 64 marks an energy calibration result
        mIsCalibrationResult = FlagUtil.isFlagSet(result.getAnalysisFlags(), FlagManager.CALIBRATION);
        if (mIsCalibrationResult) {
            doRefreshCalibrationResult();
        }
        else {
            doRefreshChemResult();
        }
    }

    /**
     * Redraws the current result as chemistry using the stored settings and the latest setter
     * values, without reloading the settings file; it never takes the calibration path.
     */
    public void doRefresh()
    {
        doRefreshChemResult();
    }

    /**
     * Pushes result data and display options into a formatter. With chemistry present, options
     * come from the loaded settings when they exist and otherwise from per-type defaults. With no
     * chemistry, only the type, empty formulas and empty chemistry are set, and other options stay
     * as that formatter last had them.
     */
    private void setFormatterData(@Nonnull ChemResultsFormatter formatter, IAnalysisResult result) {
        formatter.setApplicationType(result.getType());
        List<IChemInfo> chemInfoList = result.getChemistry();
        if (chemInfoList != null && !chemInfoList.isEmpty()) {
            formatter.setIsAverage(result.isAverageResult());
            formatter.setGrade(mGrade);
            formatter.setChemistryResults(chemInfoList);
            // Units are hidden for LeadPaint and RA-based types; the plus-minus uncertainty is
            // hidden only for RA-based types.
            formatter.setShowUnits(result.getType() != ApplicationType.LeadPaint && !result.getType().isRaBased());
            formatter.setShowUncertaintyPlusMinus(!result.getType().isRaBased());

            ApplicationType resultAppType = result.getType();

            formatter.setPreferredElements(getPreferredElements(mDisplaySettings));
            formatter.setFixedElements(mFixedElements);
            formatter.setPrecisionCalculation(true);
            formatter.setElementDisplayNames(ElementDisplayNameUtil.getElementDisplayNameMap(resultAppType));
            formatter.setElementDescriptions(ElementDisplayNameUtil.getElementDescriptionMap(resultAppType));
            if(mDisplaySettings != null) {
                formatter.setDisplayUnit(mDisplayUnit);

                Map<AtomicElement, OxideCompound> mappedOxides = null;
                String oxideMapping = mDisplaySettings.oxideMapping;
                if (oxideMapping != null) {
                    // An EnumMap cannot be created without its key class, so the creator reads it
                    // from the first type argument of the requested map type.
                    Gson gson = new GsonBuilder().registerTypeAdapter(EnumMap.class, new InstanceCreator<EnumMap>() {
                        public EnumMap createInstance(Type type) {
                            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
                            return new EnumMap((Class) types[0]);
                        }
                    }).create();
                    Type type = new TypeToken<EnumMap<AtomicElement, OxideCompound>>() {
                    }.getType();
                    // A null oxide mapping leaves mappedOxides null, and that null is passed to
                    // the formatter as is.
                    mappedOxides = gson.fromJson(oxideMapping, type);
                }

                formatter.setPrecision(mDisplaySettings.precision);
                formatter.setDisplaySigma(mDisplaySettings.displaySigma);
                formatter.setShowNonDetectedElements(mDisplaySettings.showNonDetectElementsEnabled);
                formatter.setLodSigma(mDisplaySettings.lodSigma);
                formatter.setOxides(mappedOxides);
                // The stored sort order is an ordinal into ElementSortOrder, so 0 selects its
                // first constant.
                formatter.setSortOrder(ElementSortOrder.values()[mDisplaySettings.chemElementsSortOrder]);
                formatter.setShowChemLessLODAsND(mDisplaySettings.showChemLessLodAsNdEnabled);
                formatter.setPercentMaskingEnabled(mDisplaySettings.showPercentMaskingEnabled);
                // Nominal chemistry is never shown when BaseFrame.isLIBZ() is true, whatever the
                // setting.
                formatter.setDisplayNominalChemEnabled(!BaseFrame.isLIBZ() && mDisplaySettings.showNominalChemEnabled);
                formatter.setLeEstimationEnabled(mDisplaySettings.leEnabled);
                // With formulas on, the setting chooses between the result's own formulas and the
                // list from setActiveFormulas; with formulas off, an empty list is passed.
                formatter.setActiveFormulas(mShowFormulas ?
                        (mDisplaySettings.showOriginalFormulasEnabled ? result.getFormulas() : mActiveFormulas) :
                        new ArrayList<IFormula>());
                formatter.setNSigma(mNSigma);
            } else {
                // In the default path the unit comes from mDimension. Non-detected elements are
                // shown for LeadPaint, Soil, DetectOre and Rohs; chemistry below LOD is shown as
                // ND only for Soil and DetectOre; nominal chemistry is shown for Alloy and
                // Aluminum.
                formatter.setDisplayUnit(Dimension.getDefaultDisplayUnitByDimension(mDimension));
                formatter.setPrecision(resultAppType == ApplicationType.LeadPaint ? DEFAULT_LEAD_PAINT_PRECISION : DEFAULT_AUTO_PRECISION);
                formatter.setDisplaySigma(resultAppType == ApplicationType.LeadPaint ? DEFAULT_DISPLAY_SIGMA_LEAD_PAINT : DEFAULT_DISPLAY_SIGMA);
                formatter.setShowNonDetectedElements(resultAppType == ApplicationType.LeadPaint || resultAppType == ApplicationType.Soil || resultAppType == ApplicationType.DetectOre || resultAppType == ApplicationType.Rohs);
                formatter.setShowChemLessLODAsND(resultAppType == ApplicationType.Soil || resultAppType == ApplicationType.DetectOre);
                formatter.setLodSigma(DEFAULT_LOD_SIGMA);
                formatter.setPercentMaskingEnabled(true);
                formatter.setSortOrder(ElementSortOrder.AtomicNumber);
                formatter.setDisplayNominalChemEnabled(resultAppType == ApplicationType.Alloy || resultAppType == ApplicationType.Aluminum);
                formatter.setLeEstimationEnabled(true);
                formatter.setActiveFormulas(mShowFormulas ?mActiveFormulas : new ArrayList<IFormula>());
                formatter.setNSigma(mNSigma);
            }
        } else {
            // Empty chemistry clears formulas and chemistry, so no rows from an earlier result
            // remain.
            formatter.setActiveFormulas(new ArrayList<IFormula>());
            formatter.setChemistryResults(new ArrayList<IChemInfo>());
        }
    }

    public ChemResultsFormatter getFormatter()
    {
        return mFormatter;
    }

    /**
     * Drops the result and all rows; settings, averaged results and setter values are kept.
     */
    public void clearAll()
    {
        mAnalysisResult = null;
        mContentPanel.removeAll();
        mContentPanel.revalidate();
        mContentPanel.repaint();
    }

    public void setCallback(ResultsPanelCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Chooses the element list for the formatter. X-cal mode gets every element, and missing
     * settings or a null or blank element list give the defaults; otherwise the JSON list from
     * settings is used. A list that parses to null gives an empty list, not the defaults.
     */
    private List<AtomicElement> getPreferredElements(DisplaySettingsParams displaySettings)
    {
        if(mIsXcalMode)
            return Arrays.asList(AtomicElement.values());

        if(displaySettings == null)
            return mDefaultElements;

        String chemElementsJSONString = displaySettings.chemElements;

        List<AtomicElement> preferredAtomicElements;

        if(chemElementsJSONString == null || chemElementsJSONString.equals("")) {
            preferredAtomicElements = mDefaultElements;
        } else {
            Type type = new TypeToken<List<AtomicElement>>() {}.getType();
            preferredAtomicElements = new Gson().fromJson(chemElementsJSONString, type);
            if(preferredAtomicElements == null) {
                preferredAtomicElements = new ArrayList<AtomicElement>();
            }
        }

        return preferredAtomicElements;
    }

    public void setFixedElements(List<AtomicElement> elements) {
        mFixedElements = elements;
    }

    public void setDefaultElements(List<AtomicElement> elements) {
        mDefaultElements = elements;
    }

    public void setActiveFormulas(List<IFormula> formulas) {
        mActiveFormulas = formulas;
    }

    public void setNSigma(double nSigma) {
        mNSigma = nSigma;
    }

    public void setDimension(Dimension dimension) {
        mDimension = dimension;
    }

    public void setDisplayUnit(String displayUnit) {
        mDisplayUnit = displayUnit;
    }

    public void setDefaultDisplayUnit(String displayUnit) {
        mDefaultDisplayUnit = displayUnit;
    }

    public void setGrade(IGrade grade) {
        mGrade = grade;
    }

    public void setScrollPanelBorder(Border border) {
        mScrollPanel.setBorder(border);
    }

    /**
     * Copies the given list and reverses the copy, so A, B, C is stored as C, B, A; the caller's
     * list is not modified. A null or empty argument leaves the stored list empty.
     */
    public void setAveragedResults(List<IAnalysisResult> averagedResults) {
        mAveragedResults.clear();
        if(averagedResults != null && !averagedResults.isEmpty()) {
            mAveragedResults.addAll(averagedResults);
            Collections.reverse(mAveragedResults);
        }
    }

    /**
     * Returns the internal list itself in reversed order, so changes to it show up in the next
     * render.
     */
    public List<IAnalysisResult> getAveragedResults() {
        return mAveragedResults;
    }

    /**
     * Callbacks a host can register through setCallback: a selected result id and a pass/fail
     * display toggle by name.
     */
    public interface ResultsPanelCallback
    {
        void onResultSelected(long resultId);
        void togglePassFailDisplay(String passFailName);
    }

    /**
     * Returns the first non-null entry whose name equals the given name, or null when nothing
     * matches. The Guava filter is a lazy view, so both the size check and the iterator walk the
     * source list.
     */
    private static IFormattedChemResult getFormattedChemResultByName(final String name, List<IFormattedChemResult> formattedChemResults) {
        Collection<IFormattedChemResult> chemInfos =  Collections2.filter(formattedChemResults, new Predicate<IFormattedChemResult>() {
            @Override
            public boolean apply(IFormattedChemResult input) {
                return input != null && input.getName().equals(name);
            }
        });
        if(chemInfos != null && chemInfos.size() > 0) {
            return chemInfos.iterator().next();
        }

        return  null;
    }

    /**
     * True only when BaseFrame.isLIBZ() is true, settings are loaded with the grid option on, the
     * result is averaged and at least one averaged test is held. It reads mAnalysisResult, so a
     * result must already be set.
     */
    public boolean isShowGridForAvg() {
       return BaseFrame.isLIBZ() && mDisplaySettings != null && mDisplaySettings.showGridViewForAvg && mAnalysisResult.isAverageResult() && !mAveragedResults.isEmpty();
    }

    /**
     * Takes effect for doRefresh, but the next setResult replaces it with a fresh load from file.
     */
    public void setDisplaySettings(DisplaySettingsParams displaySettings) {
        mDisplaySettings = displaySettings;
    }

    /**
     * The provider is consulted on each chemistry refresh, so setting it takes effect from the
     * next setResult or doRefresh.
     */
    public void setChemistryPanelProvider(ChemistryPanelProvider provider) {
        mChemistryPanelProvider = provider;
    }


    public void setCalDetailsProvider(CalDetailsProvider calDetailsProvider) {
        mCalDetailsProvider = calDetailsProvider;
    }

    /**
     * Receives warnings about unreadable settings files and errors for unknown element entries.
     */
    static Logger logger = LoggerFactory.getLogger(ResultsPanel.class);
}
