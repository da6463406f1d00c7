/*
 * Builds and runs a Swing settings form that edits the display settings of one application type
 * and stores them as a JSON file, using BaseFrame.getDisplaySettingFile and JSONFile. The form is
 * built once in the constructor. Each loadContent call then clears it and either fills it from the
 * stored file or rebuilds defaults through the controller. Save (doSave) writes the fields back,
 * notifies the callback and disposes the hosting dialog. Three pieces of state are shared by the
 * handlers: the selected-element list, which the element picker's callbacks change and which is
 * kept as Gson JSON in mChemElementsVal, and the per-model unit and dimension maps, which the unit
 * combo listeners update. setController must come before loadContent, because the defaults path
 * and the unit fallback both call the controller.
 */
package com.jalradex.view;

import com.google.gson.Gson;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.DisplaySettingsParams;
import com.jalradex.ElementSortOrder;
import com.jalradex.JSONFile;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.displayutils.KaratUtils;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.DisplaySettingsControllerInterface;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the element picker's callback target (ElementControlInterface) and takes its controller
 * through setController; every setting it edits lives in the widgets and fields below until doSave
 * copies them into a DisplaySettingsParams.
 */
public class DisplaySettingsDialogPanel extends BasePanel implements
        ElementControlPanel.ElementControlInterface,
        BaseControllerInterface.ControllerInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(DisplaySettingsDialogPanel.class.getSimpleName());

    /**
     * Called only after a successful file write in doSave, so listeners can reload the display
     * from the new settings.
     */
    public interface DisplaySettingsHandlerCallback {
        void onDisplaySettingsChanged();
    }

    private DisplaySettingsHandlerCallback mCallback;
    /**
     * Number of element symbols per row on the Selected Elements button; updateSelectedElements
     * starts a new HTML line before every seventh symbol.
     */
    private final static int MAX_ELEMENT_COUNT_IN_ROW = 7;
    private final static String SORT_ORDER_BY_ATOMIC_NUMBER = "By Atomic Number";
    private final static String SORT_ORDER_BY_CONCENTRATION = "By Concentration";
    private final static String SORT_ORDER_BY_NAME = "By Name";
    private final static String SORT_ORDER_BY_SYMBOL = "By Symbol";
    private final static String SORT_ORDER_BY_CUSTOM = "Custom Order";
    /**
     * Index into the sort combo, whose entries are AtomicNumber, Concentration and Name in that
     * order, so the default is Concentration.
     */
    private final static int DEFAULT_ELEMENT_SORT_ORDER_INDEX = 1;
    private final static String DEFAULT_SELECTED_ELEMENTS = "";
    /**
     * Defaults for the three sigma text fields; resetDefaults writes them as text, and doSave
     * parses the text again rather than reading the cached doubles.
     */
    private final static double DEFAULT_LOD_SIGMA_VAL = 3.;
    private final static double DEFAULT_DISPLAY_SIGMA_VAL = 2.;
    private final static double DEFAULT_NSIGMA = 0.;
    /**
     * Non-zero nSigma defaults are returned by getDefaultNSigma only for Rohs (3) and LeadPaint
     * (2); every other type gets DEFAULT_NSIGMA.
     */
    private final static double DEFAULT_ROHS_NSIGMA = 3.;
    private static final double DEFAULT_LEAD_PAINT_NSIGMA = 2.;
    private final static boolean DEFAULT_ENABLE_LE_ESTIMATION = true;
    private final static int DEFAULT_MIN_GRADE_MATCH_VAL = 0;
    private final static int DEFAULT_NUM_DISPLAYED_GRADES_VAL = 3;
    /**
     * Index into the precision combo ("Auto", "0.", "0.0", ...), so 4 selects "0.000".
     */
    private final static int DEFAULT_PRECISION_INDEX = 4;
    private final static boolean DEFAULT_SHOW_GRID_VIEW_FOR_AVG = false;
    private final static boolean DEFAULT_SHOW_NON_DETECT_ELEMENTS = true;
    private final static boolean DEFAULT_SHOW_CHEM_LESS_LOD_AS_ND = false;
    public static final boolean DEFAULT_SHOW_PERCENT_MASKING = true;
    private final static boolean DEFAULT_NOMINAL_CHEM = false;
    private final static boolean DEFAULT_SHOW_ORIGINAL_FORMULAS = false;
    private static final boolean DEFAULT_PASS_FAIL_DISPLAY = false;
    private final static boolean DEFAULT_SHOW_SAMPLE_ID_IN_TEST_TREE = false;
    private final static boolean DEFAULT_SHOW_PLATE_ALERT = true;

    /**
     * Fixed unit list for types where useAutoMassRatioValues is false; loadContent shows its only
     * entry in a plain label instead of a combo.
     */
    public final static String[] MASS_RATIO_VALUES_ALLOY = new String[]{
            Unit.Percent.mDisplayString
    };
    /**
     * Units offered to non-alloy types and RohsAlloy; chooseDimensionValues matches the stored
     * unit's display text against these positions, so "Auto" stays at index 2.
     */
    public final static String[] MASS_RATIO_VALUES_AUTO = new String[]{
            Unit.Percent.mDisplayString,
            Unit.PPM.mDisplayString,
            "Auto"
    };
    /**
     * Water's variant of the selectable list, which adds PPB; here "Auto" sits at index 3.
     */
    public final static String[] ALL_MASS_RATIO_VALUES = new String[]{
            Unit.Percent.mDisplayString,
            Unit.PPM.mDisplayString,
            Unit.PPB.mDisplayString,
            "Auto"
    };
    /**
     * Units for the SurfaceDensity dimension; the combo is built from this array, and
     * chooseDimensionValues searches it by display text to find the index to select.
     */
    public final static String[] SURFACE_DENSITY_VALUES = new String[]{
            Unit.MgPerCmSq.mDisplayString,
            Unit.GPerMSq.mDisplayString,
            Unit.UgPerCmSq.mDisplayString,
            Unit.MgPerMSq.mDisplayString,
            Unit.UgPerInSq.mDisplayString,
            Unit.MgPerInSq.mDisplayString
    };
    public final static String[] LENGTH_VALUES = new String[]{
            Unit.Micrometer.mDisplayString,
            Unit.Nanometer.mDisplayString
    };

    /**
     * Null until the first loadContent; setDialog and doSelectedElements fall back to "N/A" in
     * titles while it is unset.
     */
    private ApplicationType mAppType;
    /**
     * Supplies model data and default units; resetDefaults and chooseDimensionValues dereference
     * it, so it must be set before loadContent runs.
     */
    private DisplaySettingsControllerInterface mController;
    private JDialog mDialog;

    private final PBComboBox<ElementSortOrder> mElementSortOrderComboBox;
    private final PBLabel mSelectedElementsLabel;
    private final PBButton mSelectedElementsButton;
    private final PBLabel mLeadPaintAdvancedModeLabel;
    private final PBCheckBox mLeadPaintAdvancedModeCheckbox;
    private final JTextField mLODSigma;
    private final JTextField mDisplaySigma;
    private final PBLabel mNSigmaLabel;
    private final JTextField mNSigma;
    private final PBCheckBox mLeEnabledCheckbox;
    private final JFormattedTextField mMinGradeMatchNumber;
    private final JTextField mNumberDisplayedGrades;
    private final PBComboBox<String> mPrecisionComboBox;
    private final PBCheckBox mShowChemLessLodAsNdEnabledCheckbox;
    private final PBLabel mShowPercentMaskingEnabledLabel;
    private final PBCheckBox mShowPercentMaskingEnabledCheckbox;
    private final PBCheckBox mShowNominalChemEnabledCheckbox;
    private final PBCheckBox mShowNonDetectElementsEnabledCheckbox;
    private final PBCheckBox mShowOriginalFormulasEnabledCheckbox;
    private final PBLabel mPassFailDisplayLabel;
    private final PBCheckBox mPassFailDisplayCheckbox;
    private final PBCheckBox mShowGridViewForAvgTestCheckbox;
    private final PBCheckBox mShowSampleIdInTestTreeCheckbox;

    //Precious metals specific
    private final PBComboBox<String> mKaratPrecisionComboBox;

    private final PBLabel mShowPlateIdCheckboxLabel;
    private final PBCheckBox mShowPlateIdCheckbox;

    /**
     * Cached values that the key listeners refresh on each key release; of these, doSave reads
     * only mNumberDisplayedGradesVal, and the sigma values are parsed from the field text instead.
     */
    private double mLODSigmaVal = DEFAULT_LOD_SIGMA_VAL;
    private double mDisplaySigmaVal = DEFAULT_DISPLAY_SIGMA_VAL;
    /**
     * Set from getDefaultNSigma at the start of every loadContent; the constructor shows 0.0
     * because the field starts at its Java default.
     */
    private double mNSigmaVal;
    private int mMinGradeMatchNumberVal = DEFAULT_MIN_GRADE_MATCH_VAL;
    private int mNumberDisplayedGradesVal = DEFAULT_NUM_DISPLAYED_GRADES_VAL;
    /**
     * Model name to Unit constant name (or "Auto"); loaded from the file or filled by the
     * controller, and updated in place by the three unit combo listeners.
     */
    private HashMap<String, String> mDisplayUnitsMapVal;
    /**
     * Model name to Dimension name; chooseDimensionValues reads it to decide which unit combo to
     * show for the selected model.
     */
    private HashMap<String, String> mDimensionsMapVal;
    /**
     * JSON array of element names; it is written back only in doSelectedElements, resetDefaults
     * and the lead-paint checkbox listener, so edits made through the element callbacks are not
     * saved until one of those runs.
     */
    private String mChemElementsVal;
    private String mOxideMappingVal;

    /**
     * Working list of selected elements; the picker callbacks and the sort step change it, and
     * every assignment in this class creates a LinkedList.
     */
    private List<AtomicElement> mAtomicElements;
    /**
     * Lists the model names taken from the units map; with exactly one name it is hidden and
     * mModelNamesLabel shows that name instead.
     */
    private final PBComboBox<String> mModelNamesComboBox;
    private final DefaultComboBoxModel<String> mModelNamesModel;
    private final JComboBox mMassRationDisplayTypeComboBox;
    private final JComboBox mSurfaceDensityDisplayTypeComboBox;
    private final JComboBox mLengthDisplayTypeComboBox;

    private JLabel mModelNamesLabel;

    private JLabel mUnitDisplayLabel;

    /**
     * Adds the element only when it is checked and not already present, compared by identity, so
     * checking an element twice leaves a single entry; unchecking removes its first occurrence and
     * does nothing if it is absent.
     */
    @Override
    public void onElementSelected(AtomicElement element, boolean isChecked) {
        boolean isElementExists = false;
        for (AtomicElement atomicElement : mAtomicElements) {
            if (atomicElement == element) {
                isElementExists = true;
                break;
            }
        }

        if (!isElementExists && isChecked) {
            mAtomicElements.add(element);
        } else if (!isChecked) {
            mAtomicElements.remove(element);
        }
    }

    /**
     * Select All fills the list with the application type's default set from
     * getDefaultChemElements, which for types such as Rohs is a short fixed list rather than every
     * element.
     */
    @Override
    public void doSelectAllClearAllAction(boolean isSelectAll) {
        if (mAtomicElements == null) {
            return;
        }

        mAtomicElements.clear();
        if (isSelectAll) {
            mAtomicElements.addAll(getDefaultChemElements(mAppType));
        }
    }

    @Override
    public void setController(BaseControllerInterface c) {
        mController = (DisplaySettingsControllerInterface) c;
    }

    /**
     * The body is empty: no controller data is consumed by this panel.
     */
    @Override
    public void onDataProvided(com.jalradex.interfaces.BaseControllerInterface.ActionEvent id, Object o) {

    }

    /**
     * Every widget is created whatever the mode, so later code can read and set any of them. In
     * quantitative-analysis mode many rows are simply never added to a container, so they stay
     * invisible while keeping their values.
     */
    public DisplaySettingsDialogPanel(DisplaySettingsHandlerCallback callback) {
        mCallback = callback;

        setLayout(new MigLayout("fill"));

        // Read once here, so the choice of which rows to add is fixed for the life of the panel.
        final boolean isQuantitativeAnalysisBasedMode = BaseFrame.isQuantitativeAnalysisBasedMode();

        JPanel unitTypesPanel = new JPanel();
        unitTypesPanel.setLayout(new MigLayout("fill"));
        unitTypesPanel.setBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true),
                        "Model based elements", TitledBorder.LEFT, TitledBorder.TOP,
                        getFont().deriveFont(Font.BOLD)));

        // Adding the first name to this model also selects it, which fires the combo's action
        // listener and runs chooseDimensionValues; code that fills it must set the unit and
        // dimension maps first.
        mModelNamesModel = new DefaultComboBoxModel<>();
        PBLabel modelLabel = new PBLabel("Model:");
        unitTypesPanel.add(modelLabel, "pushx, growx");

        mModelNamesComboBox = new PBComboBox<>(mModelNamesModel);
        mModelNamesComboBox.addActionListener(e -> doOnModelNameSelected());
        unitTypesPanel.add(mModelNamesComboBox, "pushx, growx, hidemode 3, wrap");

        mModelNamesLabel = new PBLabel();
        mModelNamesLabel.setVisible(false);
        unitTypesPanel.add(mModelNamesLabel, "pushx, growx, hidemode 3, wrap");


        // Starts with the fixed percent list; loadContent swaps in the selectable model when the
        // type allows it.
        mMassRationDisplayTypeComboBox = new JComboBox(new DefaultComboBoxModel(MASS_RATIO_VALUES_ALLOY));
        mMassRationDisplayTypeComboBox.addActionListener(e -> doOnMassRatioDisplayTypeSelected());
        mMassRationDisplayTypeComboBox.setVisible(false);

        // The three unit combos start hidden; chooseDimensionValues makes at most one of them
        // visible, and with "hidemode 3" the hidden ones take no space in the row.
        mSurfaceDensityDisplayTypeComboBox = new JComboBox(new DefaultComboBoxModel(SURFACE_DENSITY_VALUES));
        mSurfaceDensityDisplayTypeComboBox.setSelectedIndex(0);
        mSurfaceDensityDisplayTypeComboBox.addActionListener(e -> doOnSurfaceDensityDisplayTypeSelected());
        mSurfaceDensityDisplayTypeComboBox.setVisible(false);

        mLengthDisplayTypeComboBox = new JComboBox(new DefaultComboBoxModel(LENGTH_VALUES));
        mLengthDisplayTypeComboBox.setSelectedIndex(0);
        mLengthDisplayTypeComboBox.addActionListener(e -> doOnLengthTypeSelected());
        mLengthDisplayTypeComboBox.setVisible(false);

        mUnitDisplayLabel = new PBLabel();
        mUnitDisplayLabel.setVisible(false);


        unitTypesPanel.add(new PBLabel("Unit"), "pushx, growx");
        unitTypesPanel.add(mMassRationDisplayTypeComboBox, "hidemode 3");
        unitTypesPanel.add(mSurfaceDensityDisplayTypeComboBox, "hidemode 3");
        unitTypesPanel.add(mLengthDisplayTypeComboBox, "hidemode 3");
        unitTypesPanel.add(mUnitDisplayLabel, "hidemode 3");

        // The whole unit panel is left out in quantitative-analysis mode, although its combos and
        // label are still updated by the other methods.
        if (!isQuantitativeAnalysisBasedMode) {
            add(unitTypesPanel, "span, pushx, growx, gapbottom 10, wrap");
        }

        // "sg labels" puts every label in one size group so the label column lines up; "wmax pref
        // + 10px" keeps the text fields from stretching past their preferred width.
        String labelConstraints = "sg labels, pushx, growx, hidemode 3";
        String textFieldConstraints = "pushx, growx, wmax pref + 10px, wrap";
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new MigLayout("fill"));

        // Only three sort orders are offered; a stored Symbol order is shown as Name by
        // loadContent.
        DefaultComboBoxModel<ElementSortOrder> elementSortModel =
                new DefaultComboBoxModel<>();
        elementSortModel.addElement(ElementSortOrder.AtomicNumber);
        elementSortModel.addElement(ElementSortOrder.Concentration);
        elementSortModel.addElement(ElementSortOrder.Name);

        PBLabel elementSortOrderLabel = new PBLabel("Element Sort Order:");
        contentPanel.add(elementSortOrderLabel, labelConstraints);
        mElementSortOrderComboBox = new PBComboBox<>(elementSortModel);
        mElementSortOrderComboBox.setRenderer(new ElementSortOrderCellRenderer());
        mElementSortOrderComboBox.setSelectedIndex(DEFAULT_ELEMENT_SORT_ORDER_INDEX);
        contentPanel.add(mElementSortOrderComboBox, "growx, wrap");

        mSelectedElementsLabel = new PBLabel("Selected Elements:");
        contentPanel.add(mSelectedElementsLabel, labelConstraints);
        // Starts empty; updateSelectedElements replaces the text with an HTML symbol list, or
        // "None" when no element is selected.
        mSelectedElementsButton = new PBButton(DEFAULT_SELECTED_ELEMENTS);
        mSelectedElementsButton.setBorderPainted(false);
        mSelectedElementsButton.addActionListener(actionEvent -> doSelectedElements());
        contentPanel.add(mSelectedElementsButton, "grow, wrap, hidemode 3");

        mLeadPaintAdvancedModeLabel = new PBLabel("Advanced Mode:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mLeadPaintAdvancedModeLabel, labelConstraints);
        }
        mLeadPaintAdvancedModeCheckbox = new PBCheckBox();
        mLeadPaintAdvancedModeCheckbox.setSelected(false);
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mLeadPaintAdvancedModeCheckbox, "hidemode 3, wrap");
        }
        // Toggling advanced mode replaces the selection with the lead-paint defaults for the new
        // state (every element when checked, a fixed pair when not) and stores the JSON at once;
        // the selected-elements button is hidden for lead paint, so it is not refreshed here.
        mLeadPaintAdvancedModeCheckbox.addActionListener(e ->
        {
            mAtomicElements.clear();
            mAtomicElements.addAll(getDefaultChemElements(mAppType));
            mChemElementsVal = new Gson().toJson(mAtomicElements);
        });

        PBLabel lodSigmaLabel = new PBLabel("LOD Sigma:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(lodSigmaLabel, labelConstraints);
        }
        mLODSigma = new JTextField();
        // Re-parses the field on each key release; the cached double is not what doSave writes,
        // because doSave parses the text again.
        mLODSigma.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mLODSigmaVal = CommonUtils.validatePositiveNumber(mLODSigma);
            }
        });
        mLODSigma.setText(String.valueOf(mLODSigmaVal));
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mLODSigma, textFieldConstraints);
        }

        PBLabel displaySigmaLabel = new PBLabel("Display Sigma:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(displaySigmaLabel, labelConstraints);
        }
        mDisplaySigma = new JTextField();
        mDisplaySigma.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mDisplaySigmaVal = CommonUtils.validatePositiveNumber(mDisplaySigma);
            }
        });

        mDisplaySigma.setText(String.valueOf(mDisplaySigmaVal));
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mDisplaySigma, textFieldConstraints);
        }

        mNSigmaLabel = new PBLabel("nSigma:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mNSigmaLabel, labelConstraints);
        }
        mNSigma = new JTextField();
        mNSigma.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mNSigmaVal = CommonUtils.validatePositiveNumber(mNSigma);
            }
        });
        mNSigma.setText(String.valueOf(mNSigmaVal));
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mNSigma, textFieldConstraints);
        }

        PBLabel leEnabledLabel = new PBLabel("Enable LE Estimation:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(leEnabledLabel, "sg labels, pushx, growx");
        }
        mLeEnabledCheckbox = new PBCheckBox();
        mLeEnabledCheckbox.setSelected(true);
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mLeEnabledCheckbox, "hidemode 3, wrap");
        }

        PBLabel minGradeMatchNumberLabel = new PBLabel("Min Grade Match Number:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(minGradeMatchNumberLabel, labelConstraints);
        }

        // Integer formatter that commits on each valid edit; doSave casts getValue() to Integer,
        // so the field must hold an Integer value when saving.
        NumberFormatter formatter = new NumberFormatter();
        formatter.setValueClass(Integer.class);
        formatter.setCommitsOnValidEdit(true);
        mMinGradeMatchNumber = new JFormattedTextField(formatter);
        mMinGradeMatchNumber.setText(String.valueOf(mMinGradeMatchNumberVal));
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mMinGradeMatchNumber, textFieldConstraints);
        }

        PBLabel numberDisplayedGradesLabel = new PBLabel("Number of Grades to Display:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(numberDisplayedGradesLabel, labelConstraints);
        }
        mNumberDisplayedGrades = new JTextField();
        mNumberDisplayedGrades.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                // The parsed number is truncated to int, so typing 4.9 caches 4.
                mNumberDisplayedGradesVal = (int) CommonUtils.validatePositiveNumber(mNumberDisplayedGrades);
            }
        });
        mNumberDisplayedGrades.setText(String.valueOf(mNumberDisplayedGradesVal));
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mNumberDisplayedGrades, textFieldConstraints);
        }

        DefaultComboBoxModel<String> precisionModel = new DefaultComboBoxModel<>();
        precisionModel.addElement("Auto");
        precisionModel.addElement("0.");
        precisionModel.addElement("0.0");
        precisionModel.addElement("0.00");
        precisionModel.addElement("0.000");
        precisionModel.addElement("0.0000");
        precisionModel.addElement("0.00000");

        PBLabel precisionLabel = new PBLabel("Precision:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(precisionLabel, labelConstraints);
        }
        mPrecisionComboBox = new PBComboBox<>(precisionModel);

        // Selects "0.000" by default; the chosen index, not the pattern text, is what gets stored.
        mPrecisionComboBox.setSelectedIndex(DEFAULT_PRECISION_INDEX);
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mPrecisionComboBox, "wrap");
        }

        // Karat precision choices; the stored value is the index, so 2 means "0.00".
        DefaultComboBoxModel<String> kaaratPrecisionModel = new DefaultComboBoxModel<>();
        kaaratPrecisionModel.addElement("0.");
        kaaratPrecisionModel.addElement("0.0");
        kaaratPrecisionModel.addElement("0.00");
        kaaratPrecisionModel.addElement("0.000");
        mKaratPrecisionComboBox = new PBComboBox<>(kaaratPrecisionModel);

        mKaratPrecisionComboBox.setSelectedIndex(KaratUtils.DEFAULT_KARAT_PRECISION);

        mShowPlateIdCheckbox = new PBCheckBox();
        mShowPlateIdCheckbox.setSelected(true);
        mShowPlateIdCheckboxLabel = new PBLabel("Enable Gold PlateId:");
        // The karat and plate rows appear only for the precious-metals application, but doSave
        // still records the plate checkbox's visibility as isPlateIdAvailable.
        if (BaseFrame.mAppType == ApplicationType.PreciousMetals) {
            contentPanel.add(new PBLabel("Karat Precision: "), labelConstraints);
            contentPanel.add(mKaratPrecisionComboBox, "wrap");
            contentPanel.add(mShowPlateIdCheckboxLabel, labelConstraints);
            contentPanel.add(mShowPlateIdCheckbox, "hidemode 3, wrap");
        }

        PBLabel showGridViewForAvgTestLabel = new PBLabel("Show Grid view for ");
        showGridViewForAvgTestLabel.setIcon(IconFactory.createIcon("/icons/svg/avg.svg", 29, 16));
        showGridViewForAvgTestLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        mShowGridViewForAvgTestCheckbox = new PBCheckBox();
        mShowGridViewForAvgTestCheckbox.setSelected(DEFAULT_SHOW_GRID_VIEW_FOR_AVG);
        // The grid-view option is added only on LIBZ and outside quantitative-analysis mode.
        if (BaseFrame.isLIBZ() && !isQuantitativeAnalysisBasedMode) {
            contentPanel.add(showGridViewForAvgTestLabel, labelConstraints);
            contentPanel.add(mShowGridViewForAvgTestCheckbox, "hidemode 3, wrap");
        }

        PBLabel showNonDetectElementsEnabledLabel = new PBLabel("Show non detect elements:");
        contentPanel.add(showNonDetectElementsEnabledLabel, labelConstraints);
        mShowNonDetectElementsEnabledCheckbox = new PBCheckBox();
        mShowNonDetectElementsEnabledCheckbox.setSelected(DEFAULT_SHOW_NON_DETECT_ELEMENTS);
        contentPanel.add(mShowNonDetectElementsEnabledCheckbox, "hidemode 3, wrap");

        PBLabel showChemLessLodAsNdEnabledLabel = new PBLabel("Show Chem < LOD as ND:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(showChemLessLodAsNdEnabledLabel, labelConstraints);
        }
        mShowChemLessLodAsNdEnabledCheckbox = new PBCheckBox();
        mShowChemLessLodAsNdEnabledCheckbox.setSelected(DEFAULT_SHOW_CHEM_LESS_LOD_AS_ND);
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mShowChemLessLodAsNdEnabledCheckbox, "hidemode 3, wrap");
        }

        mShowPercentMaskingEnabledLabel = new PBLabel("Show % Masking >10%:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mShowPercentMaskingEnabledLabel, labelConstraints);
        }
        mShowPercentMaskingEnabledCheckbox = new PBCheckBox();
        mShowPercentMaskingEnabledCheckbox.setSelected(DEFAULT_SHOW_PERCENT_MASKING);
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mShowPercentMaskingEnabledCheckbox, "hidemode 3, wrap");
        }

        // Item events fire only when the state changes. Clearing "Show non detect elements" greys
        // out "Show Chem < LOD as ND" without changing its checked state.
        mShowNonDetectElementsEnabledCheckbox.addItemListener(e -> {
            showChemLessLodAsNdEnabledLabel.setEnabled(mShowNonDetectElementsEnabledCheckbox.isSelected());
            mShowChemLessLodAsNdEnabledCheckbox.setEnabled(mShowNonDetectElementsEnabledCheckbox.isSelected());
        });

        // The reverse link: while "Chem < LOD as ND" is checked, "Show non detect elements" cannot
        // be changed, so the user cannot turn it off underneath that option.
        mShowChemLessLodAsNdEnabledCheckbox.addItemListener(e -> {
            mShowNonDetectElementsEnabledCheckbox.setEnabled(!mShowChemLessLodAsNdEnabledCheckbox.isSelected());
        });

        PBLabel showNominalChemEnabledLabel = new PBLabel("Show Nominal Chemistry:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(showNominalChemEnabledLabel, labelConstraints);
        }
        mShowNominalChemEnabledCheckbox = new PBCheckBox();
        mShowNominalChemEnabledCheckbox.setSelected(DEFAULT_NOMINAL_CHEM);
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mShowNominalChemEnabledCheckbox, "hidemode 3, wrap");
        }

        PBLabel showOriginalFormulasEnabledLabel = new PBLabel("Show Original Formulas:");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(showOriginalFormulasEnabledLabel, labelConstraints);
        }
        mShowOriginalFormulasEnabledCheckbox = new PBCheckBox();
        mShowOriginalFormulasEnabledCheckbox.setSelected(DEFAULT_SHOW_ORIGINAL_FORMULAS);
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mShowOriginalFormulasEnabledCheckbox, "hidemode 3, wrap");
        }

        mPassFailDisplayLabel = new PBLabel("P/F Display");
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mPassFailDisplayLabel, labelConstraints);
        }
        mPassFailDisplayCheckbox = new PBCheckBox();
        mPassFailDisplayCheckbox.setSelected(DEFAULT_PASS_FAIL_DISPLAY);
        if (!isQuantitativeAnalysisBasedMode) {
            contentPanel.add(mPassFailDisplayCheckbox, "hidemode 3, wrap");
        }

        PBLabel showShowSampleIdInTestTreeLabel = new PBLabel("Show sample ID in the list:");
        contentPanel.add(showShowSampleIdInTestTreeLabel, labelConstraints);
        mShowSampleIdInTestTreeCheckbox = new PBCheckBox();
        // Taken from the application-wide setting rather than the per-type file; doSave writes it
        // back to BaseFrame instead of into the JSON.
        mShowSampleIdInTestTreeCheckbox.setSelected(BaseFrame.showSampleIdInTestTree());
        contentPanel.add(mShowSampleIdInTestTreeCheckbox, "hidemode 3, wrap");

        // Only the settings rows scroll; the unit panel above and the Save button below stay
        // fixed, and the scroll area asks for 400 by 400 pixels.
        JScrollPane contentScrollPane = new JScrollPane(contentPanel,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        int preferredScrollWidth = 400;
        int preferredScrollHeight = 400;
        Dimension dimension = new Dimension(preferredScrollWidth,
                preferredScrollHeight);
        contentScrollPane.setPreferredSize(dimension);

        add(contentScrollPane, "grow, push, wrap");

        PBButton saveButton = new PBButton("Save");
        saveButton.addActionListener(actionEvent -> doSave());
        add(saveButton, "gapy 3mm, align right");

        // Created last; nothing in the constructor reads these before this point, and doClean
        // relies on them being non-null afterwards.
        mAtomicElements = new LinkedList<>();
        mDimensionsMapVal = new HashMap<>();
        mDisplayUnitsMapVal = new HashMap<>();
    }

    /**
     * Shows each sort order as readable text and copies the list's selection colours onto the
     * label so the highlighted row looks selected.
     */
    private static class ElementSortOrderCellRenderer extends PBLabel implements
            ListCellRenderer<ElementSortOrder> {
        @Override
        public Component getListCellRendererComponent(
                JList<? extends ElementSortOrder> jList, ElementSortOrder elementSortOrder,
                int i, boolean isSelected, boolean cellHasFocus) {

            if (isSelected) {
                setBackground(jList.getSelectionBackground());
                setForeground(jList.getSelectionForeground());
            } else {
                setBackground(jList.getBackground());
                setForeground(jList.getForeground());
            }

            String labelText;
            switch (elementSortOrder) {
                case AtomicNumber:
                    labelText = SORT_ORDER_BY_ATOMIC_NUMBER;
                    break;

                case Concentration:
                    labelText = SORT_ORDER_BY_CONCENTRATION;
                    break;

                case Name:
                    labelText = SORT_ORDER_BY_NAME;
                    break;

                case Custom:
                    labelText = SORT_ORDER_BY_CUSTOM;
                    break;

                // Any order without its own case, such as Symbol, is shown as "-".
                default:
                    labelText = "-";
                    break;
            }
            setText(labelText);
            return this;
        }
    }

    /**
     * The title includes mAppType, so calling this after loadContent shows the type name; before
     * that it reads "N/A".
     */
    public void setDialog(JDialog dialog) {
        mDialog = dialog;
        if (mDialog != null) {
            mDialog.setTitle(String.format("%s: Display Settings", mAppType != null ? mAppType.toString() : "N/A"));
        }
    }

    /**
     * Clearing the reference after dispose makes a later call a no-op, since doSave runs on
     * loadContent as well as on the Save button.
     */
    private void doClose() {
        if (mDialog != null) {
            mDialog.dispose();
            mDialog = null;
        }
    }

    /**
     * Order matters: doClean empties the lists and maps, the type-dependent visibility is set, and
     * only then are values filled from the file or from resetDefaults. With saveData true the
     * result is also written out at once, which may close the dialog.
     */
    public void loadContent(ApplicationType applicationType, boolean saveData) {
        doClean();

        mAppType = applicationType;
        // Only the cached double is reset here; the nSigma text comes from the file or from
        // resetDefaults below.
        mNSigmaVal = getDefaultNSigma(mAppType);

        // Percent masking is offered only for Soil; its checkbox value is still saved for other
        // types.
        boolean show_percent_masking = (mAppType == ApplicationType.Soil);
        mShowPercentMaskingEnabledLabel.setVisible(show_percent_masking);
        mShowPercentMaskingEnabledCheckbox.setVisible(show_percent_masking);

        boolean isLeadPaint = (mAppType == ApplicationType.LeadPaint);
        mSelectedElementsLabel.setVisible(!isLeadPaint);
        mSelectedElementsButton.setVisible(!isLeadPaint);

        mLeadPaintAdvancedModeLabel.setVisible(isLeadPaint);
        mLeadPaintAdvancedModeCheckbox.setVisible(isLeadPaint);

        // nSigma can be edited only for the two RoHS variants; for other types the field is
        // disabled but its text is still parsed and saved.
        boolean isRohs = (mAppType == ApplicationType.RohsAlloy) || (mAppType == ApplicationType.RohsPolymer);
        mNSigmaLabel.setEnabled(isRohs);
        mNSigma.setEnabled(isRohs);

        // Selectable types get a fresh combo model (Water adds PPB); others hide the combo and
        // show the fixed percent text in the label.
        if (useAutoMassRatioValues()) {
            mMassRationDisplayTypeComboBox.setModel(new DefaultComboBoxModel<>(mAppType == ApplicationType.Water ? ALL_MASS_RATIO_VALUES : MASS_RATIO_VALUES_AUTO));
            mMassRationDisplayTypeComboBox.setVisible(true);
            mUnitDisplayLabel.setVisible(false);
        } else {
            mMassRationDisplayTypeComboBox.setVisible(false);
            mUnitDisplayLabel.setVisible(true);
            mUnitDisplayLabel.setText(MASS_RATIO_VALUES_ALLOY[0]);
        }

        // The P/F row is shown only for types that support grade matching.
        mPassFailDisplayLabel.setVisible(mAppType.isGradeMatchSupported());
        mPassFailDisplayCheckbox.setVisible(mAppType.isGradeMatchSupported());

        File displaySettingFile = BaseFrame.getDisplaySettingFile(applicationType);
        if (displaySettingFile != null && displaySettingFile.exists()) {
            JSONFile<DisplaySettingsParams> config = new JSONFile<>(displaySettingFile);

            try {
                DisplaySettingsParams displaySettings = config.load(DisplaySettingsParams.class);

                // The stored value is the combo index written by doSave, read back as an enum
                // ordinal, so the combo order and the enum order must agree, and the value must be
                // a valid ordinal.
                ElementSortOrder sortOrder = ElementSortOrder.values()[displaySettings.chemElementsSortOrder];
                int selectedSortOrderIndex;
                switch (sortOrder) {
                    case AtomicNumber:
                    case Concentration:
                    case Name:
                        selectedSortOrderIndex = sortOrder.ordinal();
                        break;

                    // Symbol has no entry in the combo, so it is shown as Name.
                    case Symbol:
                        selectedSortOrderIndex = ElementSortOrder.Name.ordinal();
                        break;

                    default:
                        selectedSortOrderIndex = ElementSortOrder.AtomicNumber.ordinal();
                        break;
                }
                mElementSortOrderComboBox.setSelectedIndex(selectedSortOrderIndex);

                mAtomicElements = new LinkedList<>();
                mChemElementsVal = displaySettings.chemElements;
                // Gson writes enum constants by name, so the stored JSON is an array of names that
                // getElementByName maps back; the list is then sorted by atomic number for
                // display.
                String[] chemElements = new Gson().fromJson(mChemElementsVal, String[].class);
                if (chemElements != null && chemElements.length > 0) {
                    for (String chemElement : chemElements) {
                        mAtomicElements.add(AtomicElement.getElementByName(chemElement));
                    }
                    sortSelectedElements(ElementSortOrder.AtomicNumber);
                    updateSelectedElements();
                }

                if (isLeadPaint) {
                    mLeadPaintAdvancedModeCheckbox.setSelected(displaySettings.leadPaintAdvancedModeEnabled);
                }

                mLODSigma.setText(Float.toString(displaySettings.lodSigma));
                mDisplaySigma.setText(Float.toString(displaySettings.displaySigma));

                mNSigma.setText(Float.toString(displaySettings.nSigma));

                mLeEnabledCheckbox.setSelected(displaySettings.leEnabled);
                mMinGradeMatchNumber.setText(Integer.toString(displaySettings.minGradeMatchNumber));
                mNumberDisplayedGrades.setText(Integer.toString(displaySettings.numberDisplayedGrades));
                // Set directly because the key listener that normally refreshes this value does
                // not run for setText.
                mNumberDisplayedGradesVal = displaySettings.numberDisplayedGrades;
                mPrecisionComboBox.setSelectedIndex(displaySettings.precision);
                mKaratPrecisionComboBox.setSelectedIndex(displaySettings.karatPrecision);
                mShowGridViewForAvgTestCheckbox.setSelected(displaySettings.showGridViewForAvg);
                // Plate checked state is kept only when a plate ID is available, so a stored true
                // with isPlateIdAvailable false loads as unchecked.
                mShowPlateIdCheckboxLabel.setVisible(displaySettings.isPlateIdAvailable);
                mShowPlateIdCheckbox.setVisible(displaySettings.isPlateIdAvailable);
                mShowPlateIdCheckbox.setSelected(displaySettings.showIsPlated && displaySettings.isPlateIdAvailable);
                mShowNonDetectElementsEnabledCheckbox.setSelected(displaySettings.showNonDetectElementsEnabled);
                // The LOD-as-ND option is restored only when non-detect elements are shown;
                // otherwise it keeps its current state.
                if (displaySettings.showNonDetectElementsEnabled) {
                    mShowChemLessLodAsNdEnabledCheckbox.setSelected(displaySettings.showChemLessLodAsNdEnabled);
                }
                mShowPercentMaskingEnabledCheckbox.setSelected(displaySettings.showPercentMaskingEnabled);
                mShowNominalChemEnabledCheckbox.setSelected(displaySettings.showNominalChemEnabled);
                mShowOriginalFormulasEnabledCheckbox.setSelected(displaySettings.showOriginalFormulasEnabled);

                mShowSampleIdInTestTreeCheckbox.setSelected(BaseFrame.showSampleIdInTestTree());

                mOxideMappingVal = displaySettings.oxideMapping;
                mDimensionsMapVal = displaySettings.dimensionsMap;
                // The maps are assigned before any name is added, because adding the first name
                // selects it and runs chooseDimensionValues, which reads these maps.
                mModelNamesModel.removeAllElements();
                mDisplayUnitsMapVal = displaySettings.displayUnitsMap;
                if (mDisplayUnitsMapVal != null && mDisplayUnitsMapVal.size() > 0) {
                    // Each key except "InverseMatrix" becomes a model choice; with no map at all,
                    // the application type name is the single model.
                    for (String key : mDisplayUnitsMapVal.keySet()) {
                        if (!key.equals("InverseMatrix")) {
                            mModelNamesModel.addElement(key);
                        }
                    }
                } else {
                    mModelNamesModel.addElement(applicationType.name());
                }

                // With exactly one model the combo is hidden and the label shows that name; with
                // none or several the combo stays visible.
                mModelNamesComboBox.setVisible(mModelNamesComboBox.getItemCount() != 1);
                mModelNamesLabel.setVisible(mModelNamesComboBox.getItemCount() == 1);
                mModelNamesLabel.setText(mModelNamesModel.getElementAt(0));
            } catch (IOException ex) {
                LOGGER.warn(ex.toString());
            }
        } else {
            // With no stored file the form is rebuilt from the controller's model data, and the
            // defaults are written to disk.
            resetDefaults();
        }

        if (saveData) {
            doSave();
        }
    }

    /**
     * Chooses which unit control to show for the selected model and selects its stored unit.
     * Example: a Water model stored as MassRatio with unit name "PPM" is mapped to PPM's display
     * text, which matches ALL_MASS_RATIO_VALUES[1], so index 1 is selected. Selecting an index
     * fires that combo's listener, which writes the unit back into mDisplayUnitsMapVal.
     */
    private void chooseDimensionValues() {
        String modelName = (String) mModelNamesComboBox.getSelectedItem();
        // Without a dimensions map every model is treated as MassRatio; an empty type name also
        // falls back to MassRatio.
        String typeName = mDimensionsMapVal != null ? mDimensionsMapVal.get(modelName) : com.jalradex.Dimension.MassRatio.name();
        com.jalradex.Dimension selectedDimension = !StringUtils.isEmptyString(typeName) ? com.jalradex.Dimension.getDimensionByName(typeName) : com.jalradex.Dimension.MassRatio;
        int massRatioIndex = 0;
        String unitTypeName = modelName != null && mDisplayUnitsMapVal != null ? mDisplayUnitsMapVal.get(modelName) : Unit.Percent.name();
        // When no unit is recorded for the model the visible controls are left unchanged;
        // resetDefaults depends on this when the model is added before its mapping exists.
        if (unitTypeName == null) {
            return;
        }

        // "Auto" is kept as-is; any other stored name is turned into display text, and an unknown
        // name is replaced with the controller's default unit for the application.
        if (!unitTypeName.equals("Auto")) {
            Unit unit = Unit.getUnitByName(unitTypeName);
            if (unit == null) {
                unitTypeName = mController.getDefaultDisplayUnit(mAppType, mAppType.name());
            } else {
                unitTypeName = unit.mDisplayString;
            }
        }
        if (selectedDimension == com.jalradex.Dimension.MassRatio) {
            // For the fixed-percent types the label set in loadContent is left showing; an
            // unmatched unit falls back to index 0, the percent entry.
            if (useAutoMassRatioValues()) {
                if (unitTypeName != null) {
                    String[] massRatioValues = mAppType == ApplicationType.Water ? ALL_MASS_RATIO_VALUES : MASS_RATIO_VALUES_AUTO;
                    for (int i = 0; i < massRatioValues.length; i++) {
                        if (unitTypeName.equalsIgnoreCase(massRatioValues[i])) {
                            massRatioIndex = i;
                            break;
                        }
                    }
                }
                mMassRationDisplayTypeComboBox.setSelectedIndex(massRatioIndex);
                mMassRationDisplayTypeComboBox.setVisible(true);
                mUnitDisplayLabel.setVisible(false);
            }
            mSurfaceDensityDisplayTypeComboBox.setVisible(false);
            mLengthDisplayTypeComboBox.setVisible(false);
        } else if (selectedDimension == com.jalradex.Dimension.SurfaceDensity) {
            mMassRationDisplayTypeComboBox.setVisible(false);
            massRatioIndex = 0;
            if (unitTypeName != null) {
                for (int i = 0; i < SURFACE_DENSITY_VALUES.length; i++) {
                    if (unitTypeName.equalsIgnoreCase(SURFACE_DENSITY_VALUES[i])) {
                        massRatioIndex = i;
                        break;
                    }
                }
            }
            // Lead paint always shows mg/cm² as plain text instead of offering a choice, even
            // though the matching index was computed above.
            if (mAppType == ApplicationType.LeadPaint) {
                mSurfaceDensityDisplayTypeComboBox.setVisible(false);
                mMassRationDisplayTypeComboBox.setVisible(false);
                mLengthDisplayTypeComboBox.setVisible(false);
                mUnitDisplayLabel.setVisible(true);
                mUnitDisplayLabel.setText(Unit.MgPerCmSq.mDisplayString);
            } else {
                mSurfaceDensityDisplayTypeComboBox.setSelectedIndex(massRatioIndex);
                mSurfaceDensityDisplayTypeComboBox.setVisible(true);
                mUnitDisplayLabel.setVisible(false);
            }
            mLengthDisplayTypeComboBox.setVisible(false);
        } else if (selectedDimension == com.jalradex.Dimension.Length) {
            mMassRationDisplayTypeComboBox.setVisible(false);
            mSurfaceDensityDisplayTypeComboBox.setVisible(false);
            massRatioIndex = 0;
            if (unitTypeName != null) {
                for (int i = 0; i < LENGTH_VALUES.length; i++) {
                    if (unitTypeName.equalsIgnoreCase(LENGTH_VALUES[i])) {
                        massRatioIndex = i;
                        break;
                    }
                }
            }
            mLengthDisplayTypeComboBox.setSelectedIndex(massRatioIndex);
            mLengthDisplayTypeComboBox.setVisible(true);
            mUnitDisplayLabel.setVisible(false);
        } else if (selectedDimension == com.jalradex.Dimension.VolumeDensity) {
            mSurfaceDensityDisplayTypeComboBox.setVisible(false);
            mMassRationDisplayTypeComboBox.setVisible(false);
            mLengthDisplayTypeComboBox.setVisible(false);
            mUnitDisplayLabel.setVisible(true);
            mUnitDisplayLabel.setText(Unit.MgPerLtr.mDisplayString);
        } else {
            mMassRationDisplayTypeComboBox.setSelectedIndex(massRatioIndex);
            mMassRationDisplayTypeComboBox.setVisible(true);
            mUnitDisplayLabel.setVisible(false);
            mSurfaceDensityDisplayTypeComboBox.setVisible(false);
            mLengthDisplayTypeComboBox.setVisible(false);
            LOGGER.error("Unsupported dimension type");
        }
    }

    /**
     * Copies every field into a new DisplaySettingsParams and writes it. The combo selections are
     * stored as indexes and the sigma fields are parsed from their text. On success the callback
     * runs and then the dialog closes; a write failure is only logged and the dialog stays open.
     */
    private void doSave() {
        DisplaySettingsParams displaySettings = new DisplaySettingsParams();
        displaySettings.precision = mPrecisionComboBox.getSelectedIndex();
        displaySettings.chemElementsSortOrder = mElementSortOrderComboBox.getSelectedIndex();
        displaySettings.minGradeMatchNumber = (Integer) mMinGradeMatchNumber.getValue();
        // The cached value is used, so text typed but not yet seen by the key listener (for
        // example set by setText) is not picked up unless loadContent or resetDefaults also set
        // the cache.
        displaySettings.numberDisplayedGrades = mNumberDisplayedGradesVal;

        // Any unparsable sigma text stops the save before anything is written, and the user is
        // asked to correct it.
        try {
            displaySettings.lodSigma = Float.parseFloat(mLODSigma.getText());
            displaySettings.displaySigma = Float.parseFloat(mDisplaySigma.getText());

            displaySettings.nSigma = Float.parseFloat(mNSigma.getText());
        } catch (NumberFormatException e) {
            BaseFrame.showMessageDialog("Please enter valid numbers for the sigma values.");
            return;
        }

        displaySettings.leEnabled = mLeEnabledCheckbox.isSelected();
        displaySettings.showGridViewForAvg = mShowGridViewForAvgTestCheckbox.isSelected();
        displaySettings.showNominalChemEnabled = mShowNominalChemEnabledCheckbox.isSelected();
        displaySettings.showNonDetectElementsEnabled = mShowNonDetectElementsEnabledCheckbox.isSelected();
        displaySettings.showChemLessLodAsNdEnabled = mShowChemLessLodAsNdEnabledCheckbox.isSelected();
        displaySettings.showPercentMaskingEnabled = mShowPercentMaskingEnabledCheckbox.isSelected();
        displaySettings.showOriginalFormulasEnabled = mShowOriginalFormulasEnabledCheckbox.isSelected();

        // Type-specific fields are set only for their own type; for others the values
        // DisplaySettingsParams starts with are written.
        if (mAppType == ApplicationType.LeadPaint) {
            displaySettings.leadPaintAdvancedModeEnabled = mLeadPaintAdvancedModeCheckbox.isSelected();
        }

        if (mAppType == ApplicationType.PreciousMetals) {
            displaySettings.karatPrecision = mKaratPrecisionComboBox.getSelectedIndex();
            displaySettings.showIsPlated = mShowPlateIdCheckbox.isSelected();
            // Availability is taken from the checkbox's visibility, which loadContent sets from
            // the stored flag.
            displaySettings.isPlateIdAvailable = mShowPlateIdCheckbox.isVisible();
        }
        displaySettings.displayUnitsMap = mDisplayUnitsMapVal;
        displaySettings.dimensionsMap = mDimensionsMapVal;
        displaySettings.chemElements = mChemElementsVal;
        displaySettings.oxideMapping = mOxideMappingVal;

        // Applied before the file write, so it takes effect even if writing fails.
        BaseFrame.setShowSampleIdInTestTree(mShowSampleIdInTestTreeCheckbox.isSelected());

        File displaySettingFile = BaseFrame.getDisplaySettingFile(mAppType);
        if (displaySettingFile != null) {
            JSONFile<DisplaySettingsParams> config = new JSONFile<>(displaySettingFile);

            try {
                // Creates the per-type settings folder on first save so the JSON write does not
                // fail for a missing directory.
                if (!displaySettingFile.getParentFile().exists()) {
                    Files.createDirectories(displaySettingFile.getParentFile().toPath());
                }
                config.save(displaySettings);
                if (mCallback != null) {
                    mCallback.onDisplaySettingsChanged();
                }

                doClose();
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Shows the element picker as a modal dialog. While it is open, this panel's onElementSelected
     * and doSelectAllClearAllAction change mAtomicElements. After it closes the list is sorted,
     * the button text refreshed and the JSON updated.
     */
    private void doSelectedElements() {
        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setMinimumSize(new Dimension(1200, 700));
        dialog.setTitle(String.format("%s: Select Elements", mAppType != null ? mAppType.toString() : "N/A"));

        ElementControlPanel elementControlPanel = new ElementControlPanel(true);
        elementControlPanel.setCallback(this);
        elementControlPanel.setSelectedElements(mAtomicElements, true);

        dialog.getContentPane().add(elementControlPanel);
        dialog.setModal(true);

        try {
            dialog.pack();
            dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
            // For a modal dialog this call blocks until the picker is closed, so the finally block
            // runs with the user's final selection.
            dialog.setVisible(true);
        } catch (Exception e) {
            LOGGER.error("", e);
            BaseFrame.showMessageDialog("Error Creating Display Settings Dialog.");
        } finally {
            DialogManager.returnsADialog(dialog);

            // The selection is always stored in atomic-number order, whatever sort order is chosen
            // for display.
            sortSelectedElements(ElementSortOrder.AtomicNumber);
            updateSelectedElements();
            mChemElementsVal = new Gson().toJson(mAtomicElements);
        }
    }

    /**
     * Builds an HTML button label of comma-separated symbols. Example with nine elements: "A, B,
     * C, D, E, F, G, <br>H, I", where the break goes after the comma at every index that is a
     * multiple of seven.
     */
    private void updateSelectedElements() {
        int elementCount = mAtomicElements.size();

        if (elementCount > 0) {
            StringBuilder chemElementsBuilder = new StringBuilder();

            chemElementsBuilder.append("<html>");
            chemElementsBuilder.append(mAtomicElements.get(0).symbol);

            for (int i = 1; i < mAtomicElements.size(); i++) {
                chemElementsBuilder.append(", ");
                if (i % MAX_ELEMENT_COUNT_IN_ROW == 0) {
                    chemElementsBuilder.append("<br>");
                }

                chemElementsBuilder.append(mAtomicElements.get(i).symbol);
            }

            chemElementsBuilder.append("</html>");
            mSelectedElementsButton.setText(chemElementsBuilder.toString());
        } else {
            mSelectedElementsButton.setText("None");
        }
    }

    /**
     * Only AtomicNumber, Name and Symbol sort; Concentration and Custom leave the list as it is. A
     * sort replaces mAtomicElements with a new LinkedList, so another holder of the old list sees
     * it emptied.
     */
    private void sortSelectedElements(ElementSortOrder elementSortOrder) {
        if (mAtomicElements.size() > 1) {
            AtomicElement[] elements = new AtomicElement[mAtomicElements.size()];
            mAtomicElements.toArray(elements);

            boolean isSortingDone = false;
            switch (elementSortOrder) {
                case AtomicNumber:
                    Arrays.sort(elements, AtomicElement.ATOMIC_NUMBER_COMPARATOR);
                    isSortingDone = true;
                    break;

                case Name:
                    Arrays.sort(elements, AtomicElement.ATOMIC_NAME_COMPARATOR);
                    isSortingDone = true;
                    break;

                case Symbol:
                    Arrays.sort(elements, AtomicElement.ATOMIC_SYMBOL_COMPARATOR);
                    isSortingDone = true;
                    break;
            }

            if (isSortingDone) {
                mAtomicElements.clear();
                mAtomicElements = new LinkedList<>(Arrays.asList(elements));
            }
        }
    }

    /**
     * Runs whenever the model combo's selection changes, including the automatic selection when
     * the first name is added to an empty model.
     */
    private void doOnModelNameSelected() {
        chooseDimensionValues();
    }

    /**
     * Turns a combo entry into the value kept in the units map: "Auto" stays as it is, text that
     * Unit.getUnitByName resolves becomes that constant's name(), and anything else is returned
     * unchanged.
     */
    private String getUnitTypeName(String unitType) {
        String unitTypeName = unitType;
        if (!unitType.equals("Auto")) {
            Unit unit = Unit.getUnitByName(unitType);
            if (unit != null) {
                unitTypeName = unit.name();
            }
        }
        return unitTypeName;
    }

    /**
     * Records the chosen mass-ratio unit for the currently selected model; nothing is stored when
     * no model is selected or the map is null.
     */
    private void doOnMassRatioDisplayTypeSelected() {
        String unitTypeName = (String) mMassRationDisplayTypeComboBox.getSelectedItem();
        // A null selection, as happens while the combo's model is being replaced, is treated as
        // percent.
        if (unitTypeName == null) {
            unitTypeName = Unit.Percent.name();
        }

        String unitName = getUnitTypeName(unitTypeName);
        String modelName = (String) mModelNamesComboBox.getSelectedItem();
        if (mDisplayUnitsMapVal != null && unitName != null && modelName != null) {
            mDisplayUnitsMapVal.put(modelName, unitName);
        }
    }

    /**
     * Same as the mass-ratio handler but for surface density, defaulting to mg/cm² when nothing is
     * selected.
     */
    private void doOnSurfaceDensityDisplayTypeSelected() {
        String unitTypeName = (String) mSurfaceDensityDisplayTypeComboBox.getSelectedItem();
        if (unitTypeName == null) {
            unitTypeName = Unit.MgPerCmSq.mDisplayString;
        }

        String unitName = getUnitTypeName(unitTypeName);

        String modelName = (String) mModelNamesComboBox.getSelectedItem();
        if (mDisplayUnitsMapVal != null && unitName != null && modelName != null) {
            mDisplayUnitsMapVal.put(modelName, unitName);
        }
    }

    /**
     * Same pattern for length units, defaulting to micrometres.
     */
    private void doOnLengthTypeSelected() {
        String unitTypeName = (String) mLengthDisplayTypeComboBox.getSelectedItem();
        if (unitTypeName == null) {
            unitTypeName = Unit.Micrometer.mDisplayString;
        }

        String unitName = getUnitTypeName(unitTypeName);

        String modelName = (String) mModelNamesComboBox.getSelectedItem();
        if (mDisplayUnitsMapVal != null && unitName != null && modelName != null) {
            mDisplayUnitsMapVal.put(modelName, unitName);
        }
    }

    /**
     * Non-alloy types and RohsAlloy get a selectable mass-ratio combo; the other alloy types are
     * fixed to percent.
     */
    private boolean useAutoMassRatioValues() {
        return !mAppType.isAlloyType() || mAppType == ApplicationType.RohsAlloy;
    }

    /**
     * Rebuilds model names and unit maps from the controller and sets every field back to its
     * default, then saves. It assumes loadContent has set mAppType and that the maps are non-null.
     */
    private void resetDefaults() {
        // Deferred with invokeLater, so it runs after this method and the current event finish and
        // overrides any mass-ratio selection made while the models are added below.
        if (mMassRationDisplayTypeComboBox.getModel() != null && mAppType == ApplicationType.CarCats) {
            //reset value currently selected to Ppm
            SwingUtilities.invokeLater(() -> {
                mMassRationDisplayTypeComboBox.getModel().setSelectedItem(Unit.PPM.mDisplayString);
            });
        }

        mModelNamesModel.removeAllElements();

        HashMap<String, String> dimensionMap = new HashMap<>();
        HashMap<String, String> displayUnitsMap = new HashMap<>();
        Collection<String> modelNames = new ArrayList<>();
        // The controller fills the three collections; a positive return means model data was found
        // for the type.
        int size = mController.getModelData(dimensionMap, displayUnitsMap, modelNames, mAppType);
        // The maps are filled before the names are added, because adding the first name triggers
        // chooseDimensionValues, which reads them.
        if (size > 0) {
            mDimensionsMapVal.putAll(dimensionMap);
            mDisplayUnitsMapVal.putAll(displayUnitsMap);
            for (String modelName : modelNames) {
                mModelNamesModel.addElement(modelName);
            }
        } else {
            // The listener runs on this add while the maps are still empty, so
            // chooseDimensionValues returns early and the label set below stays as the unit
            // display.
            mModelNamesModel.addElement(mAppType.name());
            //make default mapping if DISPLAY_UNITS is empty
            String unitName = mController.getDefaultDisplayUnit(mAppType, mModelNamesModel.getElementAt(0));
            mUnitDisplayLabel.setText(unitName != null ? unitName : "");
            mUnitDisplayLabel.setVisible(!mUnitDisplayLabel.getText().isEmpty());

            com.jalradex.Dimension dimensionFound = null;
            Unit unitFound = null;
            // Finds the dimension whose unit list contains the default unit's display text; the
            // break leaves only the inner loop, so if several dimensions match, the last one
            // scanned is kept.
            for (com.jalradex.Dimension dimension : com.jalradex.Dimension.values()) {
                for (Unit unit : dimension.mUnits) {
                    if (unit.mDisplayString.equals(unitName)) {
                        dimensionFound = dimension;
                        unitFound = unit;
                        break;
                    }
                }
            }
            // The mapping is recorded only when the display text was found in some dimension, so
            // an unknown default leaves both maps empty for this type.
            if (dimensionFound != null) {
                mDimensionsMapVal.put(mAppType.name(), dimensionFound.name());
                mDisplayUnitsMapVal.put(mAppType.name(), unitFound.name());
            }
        }

        // With one model the name is shown in a label instead of the combo.
        boolean oneModel = mModelNamesModel.getSize() == 1;
        mModelNamesComboBox.setVisible(!oneModel);
        mModelNamesLabel.setVisible(oneModel);
        if (oneModel) {
            mModelNamesLabel.setText(mModelNamesModel.getElementAt(0));
        }

        mElementSortOrderComboBox.setSelectedIndex(DEFAULT_ELEMENT_SORT_ORDER_INDEX);
        mSelectedElementsButton.setText(DEFAULT_SELECTED_ELEMENTS);
        mLODSigma.setText(String.valueOf(DEFAULT_LOD_SIGMA_VAL));
        mDisplaySigma.setText(String.valueOf(DEFAULT_DISPLAY_SIGMA_VAL));
        mNSigma.setText(String.valueOf(getDefaultNSigma(mAppType)));
        mLeEnabledCheckbox.setSelected(DEFAULT_ENABLE_LE_ESTIMATION);
        mMinGradeMatchNumber.setText(String.valueOf(DEFAULT_MIN_GRADE_MATCH_VAL));
        mNumberDisplayedGrades.setText(String.valueOf(DEFAULT_NUM_DISPLAYED_GRADES_VAL));
        mNumberDisplayedGradesVal = DEFAULT_NUM_DISPLAYED_GRADES_VAL;
        mPrecisionComboBox.setSelectedIndex(DEFAULT_PRECISION_INDEX);
        mShowGridViewForAvgTestCheckbox.setSelected(DEFAULT_SHOW_GRID_VIEW_FOR_AVG);

        mShowNonDetectElementsEnabledCheckbox.setSelected(DEFAULT_SHOW_NON_DETECT_ELEMENTS);
        mShowChemLessLodAsNdEnabledCheckbox.setSelected(DEFAULT_SHOW_CHEM_LESS_LOD_AS_ND);

        mShowPercentMaskingEnabledCheckbox.setSelected(DEFAULT_SHOW_PERCENT_MASKING);
        mShowNominalChemEnabledCheckbox.setSelected(DEFAULT_NOMINAL_CHEM);
        mShowOriginalFormulasEnabledCheckbox.setSelected(DEFAULT_SHOW_ORIGINAL_FORMULAS);
        mShowSampleIdInTestTreeCheckbox.setSelected(DEFAULT_SHOW_SAMPLE_ID_IN_TEST_TREE);

        // The selection resets to the type's defaults, which for lead paint depend on the
        // advanced-mode checkbox as it stands now.
        mAtomicElements.clear();
        mAtomicElements.addAll(getDefaultChemElements(mAppType));
        mChemElementsVal = new Gson().toJson(mAtomicElements);

        updateSelectedElements();

        // Writes the defaults immediately, so a type with no file gets one on its first load.
        doSave();
    }

    /**
     * Empties the shared list and maps in place rather than replacing them, and blanks the model
     * label, so each load starts with no leftover selection or units.
     */
    private void doClean() {
        if (mAtomicElements != null) {
            mAtomicElements.clear();
            updateSelectedElements();
        }
        if (mDimensionsMapVal != null) {
            mDimensionsMapVal.clear();
        }
        if (mDisplayUnitsMapVal != null) {
            mDisplayUnitsMapVal.clear();
        }

        mModelNamesLabel.setText("");
    }

    /**
     * Default element set per application type; any type without a case gets every element. The
     * returned lists are fixed-size or immutable, so callers copy them into mAtomicElements with
     * addAll rather than keep them.
     */
    private List<AtomicElement> getDefaultChemElements(ApplicationType appType) {
        List<AtomicElement> elements;

        switch (appType) {
            case LeadPaint:
                // In advanced mode lead paint gets every element; otherwise it gets this fixed
                // pair.
                elements = mLeadPaintAdvancedModeCheckbox.isSelected() ? getAllElements() :
                        Arrays.asList(AtomicElement.Lead, AtomicElement.Lawrencium);
                break;

            case Residuals:
                elements = Arrays.asList(AtomicElement.Vanadium, AtomicElement.Chromium, AtomicElement.Nickel,
                        AtomicElement.Copper, AtomicElement.Niobium);
                break;

            case SulfidicCorrosion:
                elements = Collections.singletonList(AtomicElement.Silicon);
                break;

            case Rohs:
            case RohsAlloy:
            case RohsPolymer:
                elements = Arrays.asList(AtomicElement.Chromium, AtomicElement.Bromine, AtomicElement.Cadmium,
                        AtomicElement.Mercury, AtomicElement.Lead, AtomicElement.Chlorine);
                break;
            case CarCats:
                elements = Arrays.asList(
                        AtomicElement.Rhodium, AtomicElement.Palladium,
                        AtomicElement.Platinum);
                break;
            case CarbonSi:
                elements = Arrays.asList(
                        AtomicElement.Carbon, AtomicElement.Silicon);
                break;

            default:
                elements = getAllElements();
                break;
        }

        return elements;
    }

    /**
     * Every AtomicElement constant, in declaration order.
     */
    private List<AtomicElement> getAllElements() {
        return Arrays.asList(AtomicElement.values());
    }

    /**
     * Only Rohs gets 3 and LeadPaint 2; RohsAlloy and RohsPolymer, the types for which loadContent
     * enables the field, fall through to 0.
     */
    public static double getDefaultNSigma(ApplicationType appType) {
        if (appType == ApplicationType.Rohs) {
            return DEFAULT_ROHS_NSIGMA;
        } else if (appType == ApplicationType.LeadPaint) {
            return DEFAULT_LEAD_PAINT_NSIGMA;
        }

        return DEFAULT_NSIGMA;
    }
}
