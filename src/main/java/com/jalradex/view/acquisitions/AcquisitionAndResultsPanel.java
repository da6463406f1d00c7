/*
 * Builds and drives a Swing view that lists stored XRF tests in a tree, plots the selected
 * spectra, shows their analysis results, and starts, chains and aborts analyzer scans. A shot-type
 * combo box picks one of four tree shapes. showTest reloads the chosen date range on a background
 * task through the matching populateTree method, and onNodeSelected turns the picked nodes into
 * plotted spectra, the info panel and the results panel. Scans go through AnalyzerControl using
 * the request held in mXRFAcquireRequest; their results come back through onScanFinish,
 * onLiveUpdate or a calibration event, are saved, may be exported, and may start the next
 * auto-repeat shot. Menu actions arrive as numbered AcquisitionPanelEvent posts on the shared
 * event bus, and onDisplay and onHide bracket each showing by adding and removing the shot-type
 * listener and by reloading or clearing state.
 */
package com.jalradex.view.acquisitions;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.jalradex.AcquisitionParams;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.FPConfigFile;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.TaskQueue;
import com.jalradex.ThreadUtils;
import com.jalradex.common.BaseSpectrumXYDataset;
import com.jalradex.common.ExportMCA;
import com.jalradex.common.NgxSpectrumXYDataset;
import com.jalradex.components.AcquirePanel;
import com.jalradex.components.AnalyzeSettingDialogPanel;
import com.jalradex.components.ChooseStandardPanel;
import com.jalradex.components.DateSelectorPanel;
import com.jalradex.components.DefaultJalraDexTreeNode;
import com.jalradex.components.EmissionLinesPanel;
import com.jalradex.components.ExportModePanel;
import com.jalradex.components.ExportOptionsPanel;
import com.jalradex.components.NgxEmissionLinesPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBLabel;
import com.jalradex.components.SpectrumExportPanel;
import com.jalradex.components.XRFRasterSettingDialogPanel;
import com.jalradex.controllers.DisplaySettingsController;
import com.jalradex.controllers.ExportController;
import com.jalradex.controllers.HomeController;
import com.jalradex.controllers.StandardController;
import com.jalradex.controllers.TestInfoController;
import com.jalradex.events.AcquisitionPanelEvent;
import com.jalradex.events.CalibrationCompleteEvent;
import com.jalradex.events.FactoryModeEvent;
import com.jalradex.events.LogoutEvent;
import com.jalradex.events.RohsAutoModeSelectionChangedEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.events.SettingsEvent;
import com.jalradex.events.TestInProgressEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFAcquireResponse;
import com.jalradex.ngdata.AcquisitionsToResults;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.AnalysisResultDescriptor;
import com.jalradex.ngdata.Attachment;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.NGXStandardsToAcquisitions;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IAnalysisResultDescriptor;
import com.jalradex.ngdata.model.IAttachment;
import com.jalradex.ngdata.model.IAttachmentIterator;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IResultsDescriptorIterator;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.serializer.CsvReader;
import com.jalradex.serializer.CsvRow;
import com.jalradex.serializer.CsvWriter;
import com.jalradex.utils.AcquisitionResponseUtil;
import com.jalradex.utils.AnalyzerControl;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CalDetailsProvider;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.ExportUtils;
import com.jalradex.utils.LineUtils;
import com.jalradex.utils.LinesUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.ResultExportUtil;
import com.jalradex.utils.SpectraUtil;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.TreeNodeFactory;
import com.jalradex.utils.UiUtils;
import com.jalradex.utils.Utils;
import com.jalradex.utils.XRFAcquireRequestUtil;
import com.jalradex.view.BaseRasterInfoPanel;
import com.jalradex.view.CalDetailsController;
import com.jalradex.view.DisplaySettingsDialogPanel;
import com.jalradex.view.ResultsPanel;
import com.jalradex.view.statusbar.StatusBar;
import com.jalradex.view.testinfo.TestInfoPanel;
import com.jalradex.xrf.XRFHttpClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreeNode;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.time.DateUtils;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the callback for the analyzer, date selector, results panel, live scan updates,
 * acquisition settings dialog, display settings dialog and test-info panel. Much of its behaviour
 * therefore runs when those components call back, not from its own buttons. The superclass
 * supplies the chart, tree, scan button, event bus and spectrum dataset fields used throughout.
 */
public class AcquisitionAndResultsPanel extends AcquirePanel implements AnalyzerControl.AnalyzerCallback, DateSelectorPanel.DateSelectorInterface,
    ResultsPanel.ResultsPanelCallback, XRFHttpClient.LiveupdateCallback, XRFRasterSettingDialogPanel.XRFRasterSettingDialogPanelCallback,
    DisplaySettingsDialogPanel.DisplaySettingsHandlerCallback, TestInfoPanel.TestInfoInterface {
    /**
     * Shared by the standard button, the popup menu item and every reset. When the button shows
     * this text, no standard is displayed for the current selection.
     */
    private static final String SET_STANDARD_TEXT = "Set standard";
    /**
     * Holds the same reference as this. Events posted with it are dropped by this panel's own
     * onAcquisitionDisplayEvent, just like those posted with this, so they reach only other
     * subscribers.
     */
    private final Object POST_ORIGINATOR = AcquisitionAndResultsPanel.this;
    static Logger logger = LoggerFactory.getLogger(AcquisitionAndResultsPanel.class);

    /**
     * Chooses the tree shape and the per-node handling in showTest, onNodeSelected,
     * doDeleteAcquisitions and doSelectStandard. UserShots lists result descriptors with
     * attachment children. CalShots lists standard, then acquisition, then spectrum. XCalShots
     * lists standard, then acquisition-to-result link, then spectrum. ShotsWithNoStandard lists
     * acquisition, then spectrum.
     */
    enum ShotTypes {
        UserShots, CalShots, XCalShots, ShotsWithNoStandard

    }
    /**
     * Static, so shared by every instance of the panel. Spectrum export and CSV import tasks are
     * queued here, on a pool sized by ThreadUtils.IO_THREADS.
     */
    static TaskQueue sLoadingQueue = new TaskQueue(ThreadUtils.IO_THREADS);

    private JLabel mIdTimestampLabel;
    private JCheckBox mTestInfoPromptCheckBox;
    private JCheckBox mExportSelectionModeCheckBox;
    private DateSelectorPanel mDateSelectorPanel;
    private PBButton mRemoveStandardFromAcquisitionButton;
    private PBButton mStandardButton;
    /**
     * Node for the single acquisition that the info panel describes. Its user object is an
     * NGXAcquisition, or an AcquisitionsToResults link in XCalShots. It is null when the selection
     * does not resolve to exactly one acquisition, and resetToDefault clears it.
     */
    private DefaultJalraDexTreeNode mSelectedAcquisition;
    private AnalyzeSettingDialogPanel mAnalyzeSettingDialogPanel;
    private String mSpectrumName;
    private JPanel mInfoPanel;
    /**
     * Standard whose tests loadTestsForStandard lists. It is handed to every XRF scan, and
     * onDisplay clears it to null.
     */
    private NGXStandard mStandardToSetToTest;
    private TestInfoPanel mTestInfoPanel;
    private JLabel mCalibrationLabel;
    private JDialog mDialog;
    private boolean mReadOnly = false;
    /**
     * Nodes from the last tree selection. Deletion, spectrum export and selected-node result
     * export all read this list, and resetToDefault empties it.
     */
    private List<DefaultJalraDexTreeNode> mSelectedTests = new ArrayList<>();
    private ResultsPanel mResultsPanel;
    private final ExportOptionsPanel mExportOptionsPanel;
    /**
     * After the settings dialog is saved, at most one of this field and mSelectedDerivModel is
     * non-null: a plain mode configuration or a derivative model. doUpdateScanButtonTitle and live
     * updates read both fields.
     */
    private ModeConfiguration mSelectedModel = null;
    private DerivativeCalModel mSelectedDerivModel = null;
    /**
     * Scan request built by the settings dialog. doScan will not scan while it is null or has no
     * conditions.
     */
    private XRFAcquireRequest mXRFAcquireRequest;
    /**
     * Day-aligned bounds of the last loaded range, in epoch milliseconds. They are written by
     * showTest's background task before the tree is filled.
     */
    private long mStartTimeInUnixTime = 0;
    private long mEndTimeInUnixTime = 0;
    private Date mStartDate;
    private Date mEndDate;
    /**
     * Start time of each page load. showTest clears it for every new range and appends one entry
     * after a successful load.
     */
    private ArrayList<Long> mPageViewTimes = new ArrayList<>(20);
    private boolean mStandardMode = false;
    private JPanel mLeftVerticalPanelWithChart;
    private JPanel mBottomPanel;
    /* PASSFAIL */
    private JPanel mPassFailPanel;
    private JPanel mPFHotKeyPanel;
    private JLabel mPassFailLabel;
    private String mPassFailStr = "";
    /**
     * Lets the pass/fail view replace the chart. It takes effect only while
     * XRFRasterSettingDialogPanel.mIsPassFailOn is also set.
     */
    private Boolean mIsUsingPassFailDisplay = false;
    private PBButton mPFHotkeyOne;
    private PBButton mPFHotkeyTwo;
    private PBButton mPFHotkeyThree;
    /**
     * Copied from the configuration. It is keyed hkOne/hkTwo/hkThree plus Standard or Threshold,
     * and the threshold values must parse as floats when a hot key is pressed.
     */
    private Map<String,String> mPFHotKeyValues = new HashMap<>();

    private JSplitPane mRightSplitPane;
    private JPanel mLeftInfoPanel;
    private ExportModePanel mExportModePanel;
    private JPanel mTreeToSelectionPanel;
    private XRFRasterSettingDialogPanel mXRFRasterSettingDialogPanel = new XRFRasterSettingDialogPanel();
    private DisplaySettingsDialogPanel mDisplaySettingsDialogPanel;
    private JComboBox<ShotTypes> mShotTypeComboBox;
    /**
     * Held in a field so that onDisplay adds, and onHide removes, the same instance. Without that,
     * each showing would register one more listener.
     */
    private final ActionListener mShotTypeChangedListener = e -> doShotTypeSelected();
    /**
     * Read by almost every branch in the panel. It is set by doShotTypeSelected and onDisplay, and
     * it can be changed by a finished scan switching the combo box to UserShots.
     */
    private ShotTypes mSelectedShotType;
    private boolean mIsRohsAuto;
    private boolean mIsTestInProgress = false;
    /**
     * True until the first display after construction or logout. On that display the date selector
     * jumps to the newest stored result instead of refreshing the old range.
     */
    private boolean mIsFirstUserTestOpened = true;
    private final ExportController mExportController = new ExportController();
    /**
     * Last seen value of the sample-id-in-tree display setting. It is compared on settings changes
     * to decide whether the UserShots tree must be rebuilt with new labels.
     */
    private boolean mShowSampleIdInTestTree;
    /**
     * Export naming patterns. The cal forms insert the standard name. The FOLDER patterns are also
     * reused for file names when no test number is available, which is why the same pattern
     * appears with different argument meanings.
     */
    private static final String FOLDER_CAL_SPECTRA_EXPORT_NAME_FORMAT = "%s_%s_%s";
    private static final String FOLDER_SPECTRA_EXPORT_NAME_FORMAT = "%s_%s";
    private static final String CAL_SPECTRA_EXPORT_NAME_FORMAT = "%s_%s_%s_%s";
    private static final String SPECTRA_EXPORT_NAME_FORMAT = "%s_%s_%s";


    public AcquisitionAndResultsPanel() {
        // mInfoPanel, mRasterInfoPanel, mTestInfoPanel and the remove button are not assigned in
        // this constructor. They must already exist when this body runs, having been built by the
        // create methods.
        mAnalyzeSettingDialogPanel = new AnalyzeSettingDialogPanel();
        mInfoPanel.setVisible(false);
        mRasterInfoPanel.setVisible(false);
        mTestInfoPanel.setVisible(false);
        mRemoveStandardFromAcquisitionButton.setEnabled(false);
        mRemoveStandardFromAcquisitionButton.setVisible(false);
        // The export options start in the last report directory from configuration. The panel's
        // controller also serves auto export and the export actions handled by event.
        mExportOptionsPanel = new ExportOptionsPanel(MainFrame.mConfigs.lastExportReportDir, "");
        mExportOptionsPanel.setController(mExportController);
        // Registers this panel through a static setter on the dialog class, not on the
        // mXRFRasterSettingDialogPanel instance.
        XRFRasterSettingDialogPanel.setCallback(this);
    }

    /**
     * Runs when the user changes the shot type. It leaves export mode first, because the export
     * panel only holds UserShots results. It posts action 15, rearranges the info panel for the
     * new type, and allows export selection only for UserShots. The tree is reloaded through the
     * date selector only once a range has been chosen.
     */
    private void doShotTypeSelected() {
        exitExportModeIfNeeded();
        mSelectedShotType = (ShotTypes) mShotTypeComboBox.getSelectedItem();
        mGlobalEventBus.post(new AcquisitionPanelEvent(15, this));

        updateInfoAndResultPanels(mSelectedShotType);

        mExportSelectionModeCheckBox.setEnabled(mSelectedShotType == ShotTypes.UserShots);
        if (mStartDate != null && mEndDate != null) {
            mDateSelectorPanel.doRefresh();
        }
    }

    /**
     * Lays out the left column. The test tree and the export panel share mTreeToSelectionPanel,
     * and hidemode 3 means whichever is hidden takes no space.
     */
    @Override
    protected JPanel createAcquirePanel() {
        mTestInfoPromptCheckBox = new JCheckBox("Prompt For Test Info");
        mExportSelectionModeCheckBox = new JCheckBox("Export Selection");
        mExportSelectionModeCheckBox.addActionListener(e -> exportModePressed());
        mDateSelectorPanel = new DateSelectorPanel(new HomeController().getButtonLayout());
        mDateSelectorPanel.setCallback(this);
        mTestTreeViewPanel.setRootNode(new DefaultJalraDexTreeNode("Tests:"));
        mRemoveStandardFromAcquisitionButton = new PBButton("Remove Test");
        mRemoveStandardFromAcquisitionButton.setToolTipText("Remove test.");
        mRemoveStandardFromAcquisitionButton.addActionListener(e -> doRemoveAcquisitionFromStandard());
        mExportModePanel = new ExportModePanel();
        // The export panel reports whether its checked items include results, and the panel posts
        // action 14 or 15 accordingly with POST_ORIGINATOR.
        mExportModePanel.setListener(containsResults -> {
            if (containsResults) {
                mGlobalEventBus.post(new AcquisitionPanelEvent(14, POST_ORIGINATOR));
            } else {
                mGlobalEventBus.post(new AcquisitionPanelEvent(15, POST_ORIGINATOR));
            }
        });
        mExportModePanel.setVisible(false);

        JPanel controlPanel = new JPanel(new MigLayout("fill, insets 0"));
        controlPanel.add(mDeleteAcquisition, "hidemode 3, pushx, growx, wrap");
        controlPanel.add(mExportModePanel.getSelectAllButton(), "hidemode 3, pushx, growx" + ", wrap");
        controlPanel.add(mRemoveStandardFromAcquisitionButton, "hidemode 3, pushx, growx");
        mShotTypeComboBox = new JComboBox<>(ShotTypes.values());
        mTreeToSelectionPanel = new JPanel(new MigLayout("fill, ins 0"));
        mTreeToSelectionPanel.add(mTestTreeViewPanel,"hidemode 3, push, grow");
        mTreeToSelectionPanel.add(mExportModePanel, "hidemode 3, push, grow");

        JPanel panel = new JPanel(new MigLayout("fill, ins 0"));
        panel.add(mTestInfoPromptCheckBox, "hidemode 0, growx, split");
        panel.add(mAutoRepeatPanel, "hidemode 3, growx");
        panel.add(mExportSelectionModeCheckBox, "growx, wrap");
        panel.add(mScanButton.getUIComponent(), "hidemode 3, grow, wrap");
        panel.add(mPurgeButton, "hidemode 3, growx, wrap");
        panel.add(mShotTypeComboBox, "hidemode 3, H 30:30:30, pushx, growx, wrap");
        panel.add(mDateSelectorPanel, "hidemode 3, pushx, growx, wrap");
        panel.add(mTreeToSelectionPanel, "push, grow, wrap");
        panel.add(controlPanel, "align right, pushx, growx");
        return panel;
    }

    /**
     * Unchecks export selection and runs the same handler as a click, so the tree returns and
     * action 21 is posted. Scans, shot-type changes and onDisplay call this first so they always
     * work on the normal tree.
     */
    private void exitExportModeIfNeeded() {
        if (mExportSelectionModeCheckBox.isSelected()) {
            mExportSelectionModeCheckBox.setSelected(false);
            exportModePressed();
        }
    }

    /**
     * Swaps the tree for the checkbox list of results. Entering export mode clears the tree
     * selection and hides delete, so no stale node selection competes with the checked items.
     * Action 14 is posted only when something is already checked. Leaving export mode restores the
     * tree and posts action 21.
     */
    private void exportModePressed() {
        if (mExportSelectionModeCheckBox.isSelected()) {
            mExportModePanel.getSelectAllButton().setVisible(true);
            mTestTreeViewPanel.setVisible(false);
            mExportModePanel.setVisible(true);
            mGlobalEventBus.post(new AcquisitionPanelEvent(20, this));
            mTestTreeViewPanel.clearSelection();
            mDeleteAcquisition.setVisible(false);
            if (!mExportModePanel.isSelectionEmpty()) {
                mGlobalEventBus.post(new AcquisitionPanelEvent(14, this));
            }
        } else {
            mTestTreeViewPanel.setVisible(true);
            mExportModePanel.setVisible(false);
            mExportModePanel.getSelectAllButton().setVisible(false);
            mGlobalEventBus.post(new AcquisitionPanelEvent(21, this));
            mDeleteAcquisition.setVisible(true);
        }
    }

    @Subscribe
    public void onFactoryModeEvent(FactoryModeEvent factoryModeEvent) {
        // Switches to the Swing event thread before touching the button, because the event may be
        // delivered on the posting thread.
        SwingUtilities.invokeLater(() -> mDeleteAcquisition.setEnabled(factoryModeEvent.mFactoryMode));
    }

    /**
     * Fills the three hot-key buttons from the configuration map and clears any highlight. A
     * missing key shows up as the text null in the label, because string concatenation prints null
     * values that way.
     */
    @Override
    public void setPFHotkeyConfiguration(){
        mPFHotKeyValues = MainFrame.mConfigs.hotKeySelections;

        mPFHotkeyOne.setText("<html>" + mPFHotKeyValues.get("hkOneStandard")+"<br>Threshold: "+mPFHotKeyValues.get("hkOneThreshold") + "</html>");
        mPFHotkeyTwo.setText("<html>" + mPFHotKeyValues.get("hkTwoStandard")+"<br>Threshold: "+mPFHotKeyValues.get("hkTwoThreshold") + "</html>");
        mPFHotkeyThree.setText("<html>" + mPFHotKeyValues.get("hkThreeStandard")+"<br>Threshold: "+mPFHotKeyValues.get("hkThreeThreshold") + "</html>");

        mPFHotkeyOne.setBackground(Color.WHITE);
        mPFHotkeyTwo.setBackground(Color.WHITE);
        mPFHotkeyThree.setBackground(Color.WHITE);
    }

    /**
     * Applies the setting immediately by redrawing the split pane. Before any test has set
     * mPassFailStr, the placeholder P/F Mode is shown, and it gets the red background because it
     * is not "true".
     */
    public void setPassFailDisplay(boolean value){
        mIsUsingPassFailDisplay = value;
        togglePassFailDisplay(mPassFailStr.isEmpty() ? "P/F Mode" : mPassFailStr);
    }

    /**
     * Shows a pass/fail string and rebuilds the upper split. Only "true", in any case, gives
     * green; every other string, including the placeholders Testing... or Test Aborted, gives red.
     * The pass/fail panel replaces the chart only when both the global pass/fail flag and
     * mIsUsingPassFailDisplay are set.
     */
    @Override
    public void togglePassFailDisplay(final String passFailStr){
        Color bgColor = passFailStr.compareToIgnoreCase("true") == 0 ? MainFrame.LIGHT_GREEN : MainFrame.LIGHT_RED;
        mPassFailLabel.setText(passFailStr);
        mPassFailPanel.setBackground(bgColor);
        {
            // The divider position is saved before the left and right components are replaced and
            // restored after, so that swapping components does not move the divider. Re-adding
            // mInfoPanel and mRasterInfoPanel to mBottomPanel moves them out of any other
            // container, because a Swing component has only one parent.
            final int dividerLocation = mRightSplitPane.getDividerLocation();
            if (XRFRasterSettingDialogPanel.mIsPassFailOn && mIsUsingPassFailDisplay) {
                mRightSplitPane.setLeftComponent(mPassFailPanel);
            } else {
                mRightSplitPane.setLeftComponent(mLibzChartPanel);
            }
            mRightSplitPane.setRightComponent(mResultsPanel);
            mBottomPanel.add(mInfoPanel, "hidemode 3, growy, split");
            mBottomPanel.add(mRasterInfoPanel, "hidemode 3, grow" );
            mPassFailStr = passFailStr;
            mRightSplitPane.setDividerLocation(dividerLocation);
        }

    }

    /**
     * Must run before any call to togglePassFailDisplay or setPFHotkeyConfiguration, since those
     * use the components built here. createChartPanel calls it first.
     */
    private void initializePassFail(){
        mPFHotkeyOne = new PBButton();
        mPFHotkeyOne.setFont(mPFHotkeyOne.getFont().deriveFont(Font.BOLD, 20));
        mPFHotkeyOne.setHorizontalAlignment(JLabel.CENTER);
        // Each hot key highlights itself in orange and resets the other two to white. It then
        // writes its threshold and standard into static fields of XRFRasterSettingDialogPanel,
        // where pass/fail evaluation reads them. A null threshold makes Float.parseFloat throw a
        // NullPointerException, and a non-numeric one throws a NumberFormatException.
        mPFHotkeyOne.addActionListener(e -> {
            mPFHotkeyOne.setBackground(Color.ORANGE);
            mPFHotkeyTwo.setBackground(Color.WHITE);
            mPFHotkeyThree.setBackground(Color.WHITE);
            XRFRasterSettingDialogPanel.mThresholdPassValue = Float.parseFloat(mPFHotKeyValues.get("hkOneThreshold"));
            XRFRasterSettingDialogPanel.mSelectedPassFailStd = mPFHotKeyValues.get("hkOneStandard");
        });

        mPFHotkeyTwo = new PBButton();
        mPFHotkeyTwo.setFont(mPFHotkeyOne.getFont().deriveFont(Font.BOLD, 20));
        mPFHotkeyTwo.setHorizontalAlignment(JLabel.CENTER);
        mPFHotkeyTwo.addActionListener(e -> {
            mPFHotkeyOne.setBackground(Color.WHITE);
            mPFHotkeyTwo.setBackground(Color.ORANGE);
            mPFHotkeyThree.setBackground(Color.WHITE);
            XRFRasterSettingDialogPanel.mThresholdPassValue = Float.parseFloat(mPFHotKeyValues.get("hkTwoThreshold"));
            XRFRasterSettingDialogPanel.mSelectedPassFailStd = mPFHotKeyValues.get("hkTwoStandard");
        });

        mPFHotkeyThree = new PBButton();
        mPFHotkeyThree.setFont(mPFHotkeyOne.getFont().deriveFont(Font.BOLD, 20));
        mPFHotkeyThree.setHorizontalAlignment(JLabel.CENTER);
        mPFHotkeyThree.addActionListener(e -> {
            mPFHotkeyOne.setBackground(Color.WHITE);
            mPFHotkeyTwo.setBackground(Color.WHITE);
            mPFHotkeyThree.setBackground(Color.ORANGE);
            XRFRasterSettingDialogPanel.mThresholdPassValue = Float.parseFloat(mPFHotKeyValues.get("hkThreeThreshold"));
            XRFRasterSettingDialogPanel.mSelectedPassFailStd = mPFHotKeyValues.get("hkThreeStandard");
        });

        mPassFailPanel = new JPanel(new BorderLayout());

        mPassFailLabel = new JLabel();
        mPassFailLabel.setFont(mPassFailLabel.getFont().deriveFont(Font.BOLD, 75));
        mPassFailLabel.setHorizontalAlignment(JLabel.CENTER);

        // Three rows and a column count of 0 put the three hot-key buttons in a single vertical
        // column.
        GridLayout btnLayout =  new GridLayout(3,0,0,0);

        mPFHotKeyPanel = new JPanel();
        mPFHotKeyPanel.setLayout(btnLayout);
        mPFHotKeyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Pass Fail Hot Keys",TitledBorder.CENTER, TitledBorder.TOP, getFont().deriveFont(Font.BOLD)));

        mPFHotKeyPanel.add(mPFHotkeyOne);
        mPFHotKeyPanel.add(mPFHotkeyTwo);
        mPFHotKeyPanel.add(mPFHotkeyThree);

        mPassFailPanel.add(mPassFailLabel);
        mPassFailPanel.add(mPFHotKeyPanel, BorderLayout.EAST);

    }

    /**
     * Builds the chart area. The chart column and the results panel go in a horizontal split, with
     * emission lines at a fixed width to the right and the bottom panel below.
     * toggleResultsPanel(false) at the end starts with the results hidden and the divider
     * collapsed.
     */
    @Override
    protected JPanel createChartPanel() {
        initializePassFail();
        JPanel retval = new JPanel(new MigLayout("fill, ins 0"));
        mResultsPanel = new ResultsPanel();
        mResultsPanel.setCallback(this);
        mResultsPanel.setScrollPanelBorder(BorderFactory.createEmptyBorder());
        mResultsPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        mLeftInfoPanel = createInfoLeftPanel();

        mTestInfoPanel = new TestInfoPanel();
        mTestInfoPanel.setController(new TestInfoController());
        mTestInfoPanel.setCallback(this);
        mInfoPanel = new JPanel(new MigLayout("fill, ins 0"));
        mInfoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Info", TitledBorder.LEFT, TitledBorder.TOP, mInfoPanel.getFont().deriveFont(Font.BOLD)));
        mInfoPanel.add(mTestInfoPanel, "grow 50, push, wmax 400, h 105!");


        mLeftVerticalPanelWithChart = new JPanel(new MigLayout("fill, insets 0 0 -2 0"));

        mLeftVerticalPanelWithChart.add(mLibzChartPanel, "grow, push, wrap");

        mRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mLeftVerticalPanelWithChart, mResultsPanel);
        mRightSplitPane.setOneTouchExpandable(true);
        mRightSplitPane.setContinuousLayout(true);
        // A resize weight of 0.7 gives seventy percent of any extra width to the chart side.
        mRightSplitPane.setResizeWeight(0.7f);
        mRightSplitPane.setDividerLocation(mRightSplitPane.getDividerLocation());

        mBottomPanel = new JPanel(new MigLayout("fill, insets 10 0 -2 2"));

        JPanel topPanel = new JPanel(new MigLayout("fill, inset 0"));
        topPanel.add(mRightSplitPane, "grow, push");
        topPanel.add(mEmissionLinesPanel, "hidemode 3, growy, w 180!, wrap");

        retval.add(topPanel, "grow, push, wrap");
        retval.add(mBottomPanel, "hidemode 3, grow, pushx, wrap");
        toggleResultsPanel(false);
        return retval;
    }

    /**
     * Builds the info block used for the cal-type shot views: timestamp and id, a clickable
     * standard button, and the calibrations label. updateInfoAndResultPanels swaps it in and out
     * of mInfoPanel.
     */
    private JPanel createInfoLeftPanel() {
        PBLabel label1 = new PBLabel("Timestamp / Id:");
        mIdTimestampLabel = new JLabel();

        PBLabel label2 = new PBLabel("Standard:");
        mStandardButton = new PBButton(SET_STANDARD_TEXT);
        mStandardButton.addActionListener(e->onStandardClick());

        PBLabel label3 = new PBLabel("Calibrations:");
        mCalibrationLabel = new JLabel("-");

        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(label1, "w 75");
        panel.add(mIdTimestampLabel, "growx, pushx, w 125, wrap");
        panel.add(label2, "w 75");
        panel.add(mStandardButton, "growx, pushx, w 125, wrap");
        panel.add(label3, "w 75");
        panel.add(mCalibrationLabel, "growx, pushx, w 125, wrap");
        return panel;
    }

    // return null if no acquisition is selected
    private NGXAcquisition getSelectedAcquisition() {
        if (mSelectedAcquisition == null) return null;
        // An AcqToRes node stores only the link, so the acquisition is loaded from the database by
        // its id. Every other node type stores the NGXAcquisition itself.
        if (mSelectedAcquisition.getType() == DefaultJalraDexTreeNode.NodeType.AcqToRes) {
            AcquisitionsToResults acqToRes = (AcquisitionsToResults) mSelectedAcquisition.getUserObject();
            return SqliteDbObjLoader.getInstance().getAcquisition(acqToRes.getAcquisitionId());
        }
        return (NGXAcquisition) mSelectedAcquisition.getUserObject();
    }

    // In some cases, node can be deleted after an action (i.e. associating a standard).
    // Select the first item when possible
    private void updateSelectedItem() {
        if (mSelectedAcquisition != null) {
            final DefaultJalraDexTreeNode parentNode = (DefaultJalraDexTreeNode) mSelectedAcquisition.getParent();
            mTestTreeViewPanel.removeNode(mSelectedAcquisition);
            if (!parentNode.isRoot()) {
                if (parentNode.getChildCount() == 0) {         // remove parent
                    mTestTreeViewPanel.removeNode(parentNode);
                    mTestTreeViewPanel.refreshTree();
                    resetToDefault();
                } else {
                    mTestTreeViewPanel.doSelectNode((DefaultJalraDexTreeNode) parentNode.getChildAt(0));
                }
            } else {
                mTestTreeViewPanel.refreshTree(false);
                mTestTreeViewPanel.doSelectNode(parentNode);
            }
        }
    }

    /**
     * A null list from the loader means no association data, so the chooser opens directly.
     * Otherwise a popup offers Set, plus Remove when at least one standard is linked, so
     * stdsForAcq.get(0) in Remove always has an element.
     */
    private void onStandardClick() {
        if (mSelectedAcquisition == null) {
            MainFrame.showMessageDialog("No Test Selected.");
            return;
        }

        final NGXAcquisition theTest = getSelectedAcquisition();
        final List<NGXStandard> stdsForAcq = SqliteDbObjLoader.getInstance().getStandardsForAcquisition(theTest.getId());
        if (stdsForAcq == null) {
            doSelectStandard();
            return;
        }

        JPopupMenu selectMenu = new JPopupMenu();
        JMenuItem addMenuItem = new JMenuItem(SET_STANDARD_TEXT);
        addMenuItem.addActionListener((ActionEvent actionEvent) -> doSelectStandard());

        JMenuItem removeMenuItem = new JMenuItem("Remove standard");
        removeMenuItem.addActionListener((ActionEvent actionEvent) ->
        {
            final NGXStandard standard = stdsForAcq.get(0);
            String standardUsageStr = Utils.getStandardUsageString(standard);
            // If the standard is in use, its usage text is shown and the user must confirm. An
            // empty usage string skips the prompt.
            if (!StringUtils.isEmptyString(standardUsageStr) && !BaseFrame.getUserConfirmation(getRootPane(), standardUsageStr))
                return;
            mStandardButton.setText(SET_STANDARD_TEXT);
            mCalibrationLabel.setText("");
            final String sampleId = theTest.getSampleId();
            // Before unlinking, an acquisition without a sample id takes the standard's name as
            // its sample id and is saved. That way it keeps an identifying label once it leaves
            // the standard.
            if (StringUtils.isEmptyString(sampleId)) {
                theTest.setSampleId(standard.getName());
                SqliteDbObjLoader.getInstance().updateAcquisition(theTest);
            }
            SqliteDbObjLoader.getInstance().unshareAcquisitionFromStandard(theTest, standard);
            updateSelectedItem();
        });

        selectMenu.add(addMenuItem);
        if (stdsForAcq.size() > 0) {
            selectMenu.add(removeMenuItem);
        }
        selectMenu.show(mStandardButton, mStandardButton.getWidth(), mStandardButton.getHeight());
    }


    /**
     * Opens a single-select standard chooser and relinks the selected acquisition. Only the first
     * linked standard counts as current: it is confirmed against its usage first and is excluded
     * from the choices.
     */
    private void doSelectStandard() {
        NGXAcquisition acq = getSelectedAcquisition();
        if (acq == null) return;

        final SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
        final List<NGXStandard> stdsForAcq = dbObjLoader.getStandardsForAcquisition(acq.getId());
        final NGXStandard currentStandard = stdsForAcq != null && stdsForAcq.size() > 0 ? stdsForAcq.get(0) : null;
        if (currentStandard != null) {
            String standardUsageStr = Utils.getStandardUsageString(currentStandard);
            if (!StringUtils.isEmptyString(standardUsageStr) && !BaseFrame.getUserConfirmation(getRootPane(), standardUsageStr))
                return;
        }

        // In ShotsWithNoStandard, a test counts as cross-calibration when the acquisition has a
        // result link in the database. In the other views, it counts when the selected node is an
        // AcqToRes link.
        boolean isXCal = mSelectedShotType == ShotTypes.ShotsWithNoStandard ? dbObjLoader.getAcqToResForAcq(acq) != null :
                mSelectedAcquisition.getType() == DefaultJalraDexTreeNode.NodeType.AcqToRes;

        final Set<IStandard> standardsToChooseFrom = Sets.newHashSet();
        final List<ApplicationType> appTypes = SqliteDbObjLoader.getInstance().getActiveApplicationTypes();
        if (appTypes != null) {
            for (ApplicationType appType : appTypes) {
                Collection<ICalibrationModel> models = new ArrayList<>(SqliteDbObjLoader.getInstance().getModelsForMode(appType));
                if (appType.supportsDerivative()) {
                    models.addAll(SqliteDbObjLoader.getInstance().getDerivativeCalModels(appType));
                }
                for (ICalibrationModel ngxModel : models) {
                    // Splits each mode's models into the matrix model and the others. For most
                    // types the matrix model is the one named InverseMatrix. Multiple-model types
                    // without derivative support compare against the model's own mode
                    // configuration name instead. Cross-calibration offers standards from
                    // non-matching models, and calibration offers standards from the matching one.
                    // For example, with isXCal false an alloy model named InverseMatrix
                    // contributes its standards, and a derivative model does not.
                    final String inverseMatrixModelName = appType.isMultipleModelType() && !appType.supportsDerivative()
                            ? ngxModel.getModeConfiguration().getName() : "InverseMatrix";
                    if ((isXCal && !ngxModel.getName().equalsIgnoreCase(inverseMatrixModelName)) || (!isXCal && ngxModel.getName().equalsIgnoreCase(inverseMatrixModelName))) {
                        standardsToChooseFrom.addAll(ngxModel.getStandards());
                    }
                }
            }
        }

        if (currentStandard != null) {
            standardsToChooseFrom.remove(currentStandard);
        }

        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setModal(true);

        ChooseStandardPanel chooseStandardPanel = Main.mInjector.getInstance(ChooseStandardPanel.class);
        chooseStandardPanel.setSingleSelectOnly(true);
        chooseStandardPanel.setModeFilterable(true);
        chooseStandardPanel.setController(new StandardController());
        chooseStandardPanel.setStandards(new ArrayList<>(standardsToChooseFrom));
        chooseStandardPanel.setDialog(dialog);
        dialog.getContentPane().add(chooseStandardPanel);

        dialog.pack();
        dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
        // The dialog is modal, so this call blocks until the user closes the chooser. getResults
        // is read only after that.
        dialog.setVisible(true);

        List<IStandard> standards = chooseStandardPanel.getResults();
        if (!standards.isEmpty()) {
            final NGXStandard newStandard = (NGXStandard) standards.get(0);
            // UserShots changes nothing. Cal views drop every old link and then link the
            // acquisition to the same-named standard in each app type that shares standards, or to
            // the chosen standard alone when none share. The tree is then reloaded up to the
            // current time so the acquisition appears under its new standard. ShotsWithNoStandard
            // only adds the link and removes the node, which no longer qualifies for that view.
            switch (mSelectedShotType) {
                case UserShots:
                    break;
                case CalShots:
                case XCalShots:
                    // remove existing standards for acquisition
                    if (stdsForAcq != null) {
                        for (NGXStandard standard : stdsForAcq) {
                            dbObjLoader.unshareAcquisitionFromStandard(acq, standard);
                        }
                    }
                    // share acquisition with given standard
                    final List<ApplicationType> sharedTypes = Utils.getSharedAppTypes(newStandard.getType(), false);
                    if (!sharedTypes.isEmpty()) {
                        for (ApplicationType type : sharedTypes) {
                            final NGXStandard sharedStandard = (NGXStandard) dbObjLoader.getStandardByName(newStandard.getName(), type);
                            dbObjLoader.shareAcquisitionWithStandard(acq, sharedStandard);
                        }
                    } else {
                        dbObjLoader.shareAcquisitionWithStandard(acq, newStandard);
                    }
                    showTest(mStartDate, Calendar.getInstance().getTime());
                    break;
                case ShotsWithNoStandard:
                    dbObjLoader.shareAcquisitionWithStandard(acq, newStandard);
                    updateSelectedItem();
                    break;
            }
        }

        // Detaching the dialog before returning it to DialogManager keeps the panel from holding a
        // pooled dialog that may be lent out again.
        chooseStandardPanel.setDialog(null);
        DialogManager.returnsADialog(dialog);
    }

    /**
     * The checkbox is enabled only in UserShots, so a box left checked while another shot type is
     * active does not count as export mode.
     */
    private boolean isExportMode() {
        return mExportSelectionModeCheckBox.isSelected() && mExportSelectionModeCheckBox.isEnabled();
    }

    /**
     * Deletes the selected nodes from the database and the tree on a background task, after the
     * user confirms. What is deleted depends on the shot type and node type. Cal and no-standard
     * views delete whole acquisitions, even when a single spectrum was picked. XCal deletes both
     * the acquisition and its result. UserShots deletes the result row and the spectrum files on
     * disk.
     */
    @Override
    protected void doDeleteAcquisitions() {
        if (mSelectedTests.isEmpty()) {
            MainFrame.showMessageDialog("No Test Selected.");
            return;
        }

        if (BaseFrame.getUserConfirmation(MainFrame.mLayeredPane, "Do you want to delete selected acquisitions")) {
            BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
                @Override
                public void onBefore() {
                    super.onBefore();
                    mLoadingPane.mLabel.setText("Deleting test(s) ...");
                }

                @Override
                public void onBackground() {
                    for (DefaultJalraDexTreeNode node : mSelectedTests) {
                        // A set collects the targets, so selecting both an acquisition and one of
                        // its spectra deletes that acquisition once.
                        switch (mSelectedShotType) {
                            case CalShots:
                            case ShotsWithNoStandard:
                                final Set<NGXAcquisition> acqToDelete = new HashSet<>();
                                switch (node.getType()) {
                                    case Spectrum:
                                        DefaultJalraDexTreeNode acqNode = (DefaultJalraDexTreeNode) node.getParent();
                                        acqToDelete.add((NGXAcquisition) acqNode.getUserObject());
                                        break;
                                    case Acquisition:
                                        acqToDelete.add((NGXAcquisition) node.getUserObject());
                                        break;
                                }

                                for (NGXAcquisition acq : acqToDelete) {
                                    SqliteDbObjLoader.getInstance().deleteAcquisition(acq.getId());
                                }
                                break;

                            case XCalShots:
                                final Set<AcquisitionsToResults> resToDelete = new HashSet<>();
                                switch (node.getType()) {
                                    case AcqToRes:
                                        resToDelete.add((AcquisitionsToResults) node.getUserObject());
                                        break;
                                    case Spectrum:
                                        DefaultJalraDexTreeNode acqToResNode = (DefaultJalraDexTreeNode) node.getParent();
                                        resToDelete.add((AcquisitionsToResults) acqToResNode.getUserObject());
                                        break;
                                    // Selecting a standard in XCalShots deletes the result link
                                    // for every acquisition linked to that standard, together with
                                    // the acquisition and the result.
                                    case Standard:
                                        NGXStandard standard = (NGXStandard) node.getUserObject();
                                        List<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
                                        for (NGXAcquisition acq : acquisitions) {
                                            resToDelete.add(SqliteDbObjLoader.getInstance().getAcqToResForAcq(acq));
                                        }
                                        break;
                                }

                                for (AcquisitionsToResults acqToRes : resToDelete) {
                                    SqliteDbObjLoader.getInstance().deleteAcquisition(acqToRes.getAcquisitionId());
                                    SqliteDbObjLoader.getInstance().deleteResult(acqToRes.getResultId(), true);
                                }
                                break;

                            // A result descriptor takes all its attachment files with it. An
                            // Attachment node removes only its file and leaves the result row in
                            // place. Files are resolved against the user-shots directory, and a
                            // failed File.delete only returns false, so it does not stop the loop.
                            case UserShots:
                                final Set<Attachment> attachmentsToDelete = new HashSet<>();
                                final String userShotsDir = MainFrame.getFullPathToUserShotsDirectory();

                                switch (node.getType()) {
                                    case ResultDescriptor:
                                        final Enumeration<TreeNode> attachmentNodes = node.children();
                                        while (attachmentNodes.hasMoreElements()) {
                                            final DefaultJalraDexTreeNode attachmentNode = (DefaultJalraDexTreeNode) attachmentNodes.nextElement();
                                            attachmentsToDelete.add((Attachment) attachmentNode.getUserObject());
                                        }
                                        final IAnalysisResultDescriptor resultDescriptor = (IAnalysisResultDescriptor) node.getUserObject();
                                        SqliteDbObjLoader.getInstance().deleteResult(resultDescriptor.getTestId(), false);
                                        break;

                                    case Attachment:
                                        attachmentsToDelete.add((Attachment) node.getUserObject());
                                        break;
                                }

                                for (Attachment attachment : attachmentsToDelete) {
                                    new File(userShotsDir, attachment.getFilename()).delete();
                                }
                                break;
                        }

                        // The node leaves the tree even when no database case matched its type. In
                        // ShotsWithNoStandard, a parent emptied by the removal is dropped as well.
                        final DefaultJalraDexTreeNode parentNode = (DefaultJalraDexTreeNode) node.getParent();
                        node.removeFromParent();

                        if (mSelectedShotType == ShotTypes.ShotsWithNoStandard && !parentNode.isRoot() && parentNode.getChildCount() == 0) {
                            parentNode.removeFromParent();
                        }
                    }

                    // One tree change notification after all removals, not one per node.
                    mTestTreeViewPanel.fireTreeChange();
                }

                @Override
                public void onAfter() {
                    super.onAfter();
                }
            });
        }
    }

    @Override
    protected LineUtils getLineUtils() {
        return new LinesUtils();
    }

    @Override
    protected EmissionLinesPanel getEmissionLinesPanel() {
        return new NgxEmissionLinesPanel();
    }

    @Override
    protected BaseRasterInfoPanel getRasterInfoPanel() {
        return new RasterInfoPanel();
    }

    @Override
    protected XYItemRenderer getDataSetRenderer() {
        return NgxSpectrumXYDataset.getSpectrumRenderer();
    }

    @Override
    protected BaseSpectrumXYDataset getSpectrumDataSet() {
        return new NgxSpectrumXYDataset();
    }

    @Override
    protected boolean hasCalibrationForApptype() {
        return SqliteDbObjLoader.getInstance().getModeConfigurationForType(BaseFrame.mAppType).size() > 0;
    }

    /**
     * Reapplies the display settings to the result on show and refreshes it. The UserShots tree is
     * reloaded only when the sample-id setting actually changed, because that setting alters the
     * node labels.
     */
    @Override
    public void onDisplaySettingsChanged() {
        final IAnalysisResult result = mResultsPanel.getResult();
        if (result != null) {
            Utils.configureResultDisplaySettings(result, mResultsPanel, true);
            mResultsPanel.doRefresh();
        }

        final boolean showSampleIdInTestTree = BaseFrame.showSampleIdInTestTree();
        if (mShowSampleIdInTestTree != showSampleIdInTestTree) {
            mShowSampleIdInTestTree = showSampleIdInTestTree;
            if (mSelectedShotType == ShotTypes.UserShots) {
                showTest(mStartDate, mEndDate);
            }
        }
    }

    /**
     * Borrows a pooled modal dialog, shows the settings, and always detaches and returns the
     * dialog in finally, even if building or showing fails.
     */
    private void doShowDisplaySettings() {
        JDialog dialog = DialogManager.borrowAModalDialog();
        mDisplaySettingsDialogPanel.loadContent(BaseFrame.mAppType, false);
        mDisplaySettingsDialogPanel.setDialog(dialog);
        dialog.getContentPane().add(mDisplaySettingsDialogPanel);
        dialog.setModal(true);
        try {
            dialog.pack();
            dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
            dialog.setVisible(true);
        } catch (Exception e) {
            logger.error("", e);
            MainFrame.showMessageDialog("Error Creating Display Settings Dialog.");
        } finally {
            mDisplaySettingsDialogPanel.setDialog(null);
            DialogManager.returnsADialog(dialog);
        }
    }

    /**
     * Unlinks only the first standard of the selected acquisition. The list is then reloaded for
     * mStandardToSetToTest, so this is meant for the loadTestsForStandard view.
     */
    private void doRemoveAcquisitionFromStandard() {
        if (mSelectedAcquisition == null) {
            MainFrame.showMessageDialog("No Test Selected.");
            return;
        }

        if (BaseFrame.getUserConfirmation(MainFrame.mLayeredPane, "Do you want remove acquisition from standard?")) {
            NGXAcquisition acq = getSelectedAcquisition();

            List<NGXStandard> stdsForAcq = SqliteDbObjLoader.getInstance().getStandardsForAcquisition(acq.getId());
            NGXStandard orgStandard = stdsForAcq != null && stdsForAcq.size() > 0 ? stdsForAcq.get(0) : null;
            if (orgStandard != null) {
                SqliteDbObjLoader.getInstance().unshareAcquisitionFromStandard(acq, orgStandard);
            }
            mTestTreeViewPanel.fireTreeChange();
            loadTestsForStandard(mStandardToSetToTest);
        }
    }

    /**
     * Opens the acquisition settings dialog and rebuilds the scan request from it. The request is
     * cleared first, so returning early because the app type has no calibrations leaves doScan
     * with no request to use.
     */
    private void doShowXFRAcquisitionSettings() {
        mXRFAcquireRequest = null;
        List<String> currentModeModels = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(BaseFrame.mAppType);
        if (currentModeModels.size() <= 0) {
            MainFrame.showMessageDialog("No calibration available for selected apptype");
            return;
        }

        final List<String> currentDerivModels = new ArrayList<>();
        // Derivative model names are offered only in mining mode; other modes pass an empty list.
        if (MainFrame.isMining()) {
            for (DerivativeCalModel model : SqliteDbObjLoader.getInstance().getDerivativeCalModels(BaseFrame.mAppType)) {
                currentDerivModels.add(model.getName());
            }
        }

        JDialog dialog = DialogManager.borrowAModalDialog();
        mXRFRasterSettingDialogPanel.setDialog(dialog);
        dialog.getContentPane().add(mXRFRasterSettingDialogPanel);
        dialog.setModal(true);
        try {
            String empiricalModelName = mXRFRasterSettingDialogPanel.getSelectedModelName();
            mXRFRasterSettingDialogPanel.setDataForAnalysis(currentModeModels, currentDerivModels, empiricalModelName);
            dialog.pack();
            dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
            dialog.setVisible(true);
            // A saved dialog sets exactly one of the two model fields and clears the other. The
            // request is rebuilt even when the dialog was closed without saving, using whatever
            // state the dialog holds. finally refreshes the scan button title with the outcome.
            if (mXRFRasterSettingDialogPanel.isSettingSaved()) {
                if (mXRFRasterSettingDialogPanel.isDerivativeMode()) {
                    mSelectedModel = null;
                    mSelectedDerivModel = mXRFRasterSettingDialogPanel.getSelectedDerivModel();
                } else {
                    mSelectedDerivModel = null;
                    mSelectedModel = mXRFRasterSettingDialogPanel.getModeConfig();
                }
            }
            mXRFAcquireRequest = mXRFRasterSettingDialogPanel.getAcquireRequest(mIsRohsAuto);
        } catch (Exception e) {
            logger.error("", e);
            MainFrame.showMessageDialog("Error Creating Acquisition Settings.");
        } finally {
            mXRFRasterSettingDialogPanel.setDialog(null);
            DialogManager.returnsADialog(dialog);
            doUpdateScanButtonTitle();
        }
    }

    /**
     * Shows the analyze settings in a resizable pooled dialog. pack sizes it to its contents once
     * it is filled.
     */
    private void doAnalyzeSetting() {
        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setModal(true);

        mAnalyzeSettingDialogPanel.setDialog(dialog);
        dialog.setSize(300, 200);
        dialog.getContentPane().add(mAnalyzeSettingDialogPanel);
        dialog.setResizable(true);

        dialog.pack();
        dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
        dialog.setVisible(true);
        mAnalyzeSettingDialogPanel.setDialog(null);
        DialogManager.returnsADialog(dialog);
    }

    private boolean isAtleastOneBeamSelected(ApplicationType type) {
        boolean isOneBeamSelected = false;
        List<ModeConfiguration> modeConfigurations = SqliteDbObjLoader.getInstance().getModeConfigurationForType(type);
        if (modeConfigurations != null && !modeConfigurations.isEmpty()) {
            // only the first mode configuration is checked
            ModeConfiguration modeConfiguration = modeConfigurations.get(0);
            List<BeamSettings> beamSettings = modeConfiguration.getBeamSettings();
            for (BeamSettings beamSetting : beamSettings) {
                if (beamSetting.getIsEnabled()) {
                    isOneBeamSelected = true;
                    break;
                }
            }
        }
        return isOneBeamSelected;
    }

    /**
     * Starts one XRF shot. It gives up when a test is already running, when no IP address can be
     * found, when the energy calibration reminder sends the user elsewhere, when RoHS auto mode
     * lacks an enabled beam, or when the user cancels the test-info prompt. Only after those
     * checks does it clear the view and call AnalyzerControl.
     */
    @Override
    protected void doScan(boolean isFirstInSeries) {
        exitExportModeIfNeeded();

        if (mIsTestInProgress) {
            return;
        }

        // With no configured address, the user is asked for one. A null answer aborts the scan,
        // and a non-null answer is broadcast so other listeners store it.
        String ip = MainFrame.mConfigs.ipAddress;
        if (StringUtils.isEmptyString(ip)) {
            ip = MainFrame.getIPAddress();
            if (ip == null) return;
            mGlobalEventBus.post(new SetIPAddressEvent(ip));
        }
        // Records the newest stored result id before the shot, so the results panel knows which
        // test was the last one when this one arrives.
        mResultsPanel.setLastTestId(SqliteDbObjLoader.getInstance().getLastResultId());
        if (mIsUsingPassFailDisplay) {
            mPassFailLabel.setText("Testing...");
            mPassFailPanel.setBackground(Color.WHITE);
        }
        final AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);
        // When energy calibration is due, reply 1 runs the calibration instead of the scan. Reply
        // -1 resets the scan button and stops. Any other reply continues with the scan.
        if (StatusBar.mEnergyCalNeeded) {
            final int response = MainFrame.mEnergyCalReminder.getConfirmation();
            if (response == 1) {
                doCalibration();
                return;
            } else if (response == -1) {
                mScanButton.setTestInProgress(false);
                return;
            }
        }
        /* If Rohs Auto Mode is on, make sure at least one beam is selected for both Alloy and Polymer */
        if (mIsRohsAuto && (!isAtleastOneBeamSelected(ApplicationType.RohsAlloy) || !isAtleastOneBeamSelected(ApplicationType.RohsPolymer))) {
            MainFrame.showMessageDialog("Make sure to select one beam in both Alloy and Polymer");
            return;
        }

        // In UserShots with prompting enabled, the test-info fields are filled before the shot.
        // handleScanFinish later attaches them to the result through getPreTestFields.
        if (mSelectedShotType == ShotTypes.UserShots && mTestInfoPromptCheckBox.isSelected()) {
            Vector<ITestInfoField> testInfoFields = SqliteDbObjLoader.getInstance().getTestInfoFields();
            mTestInfoPanel.setTestInfoFields(testInfoFields, true);
            if (mTestInfoPanel.wasTestCanceled()) { return; }
        }

        // The scan needs both an address and at least one condition. The first shot of a series
        // waits 0 ms. Later shots wait the auto-repeat delay scaled by 1000, so a delay of 5
        // becomes 5000, or 0 when auto-repeat is off. RoHS mode always scans as the general Rohs
        // type.
        if (!StringUtils.isEmptyString(ip) && mXRFAcquireRequest != null && mXRFAcquireRequest.conditions.length > 0) {
            resetToDefault();
            final ApplicationType appType = MainFrame.isInRohsMode() ? ApplicationType.Rohs : BaseFrame.mAppType;
            analyzerControl.doXRFScan(ip, appType, mStandardToSetToTest,
                    mXRFAcquireRequest, MainFrame.mLayeredPane, this, this,
                    mScanAbortButton, new Color(0, 0, 0, 0), false, true
                    , !isFirstInSeries ? 1000L * (mAutoRepeatPanel.isAutoRepeatOn() ? mAutoRepeatPanel.getDelayBetweenShots() : 0) : 0);
        } else if (mXRFAcquireRequest != null && mXRFAcquireRequest.conditions.length >= 1) {
            MainFrame.showMessageDialog("Please check IP address");
        } else {
            // Reached when the request is null or has no conditions. If a mode configuration is
            // selected, its beam settings explain what is missing; otherwise a generic message is
            // shown.
            MainFrame.showMessageDialog(mSelectedModel != null
                    ? XRFAcquireRequestUtil.getAcquisitionSettingsErrorMessage(mSelectedModel.getBeamSettings())
                    : "No acquisition settings found.");
        }
    }

    /**
     * Resetting mScanNum to 0 ends any auto-repeat series. Nothing happens without a configured
     * address. The abort button it builds aborts through the same address as the calibration.
     */
    @Override
    protected void doCalibration() {
        final String ipAddress = MainFrame.mConfigs.ipAddress;
        mScanNum = 0;
        if (!StringUtils.isEmptyString(ipAddress)) {
            final AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);
            JButton abortButton = new JButton("Abort Scan");
            abortButton.setBackground(BaseFrame.LIGHT_RED);
            abortButton.addActionListener(e -> analyzerControl.doXRFScanAbort(ipAddress));
            analyzerControl.doEnergyCal(ipAddress, BaseFrame.mLayeredPane, this, abortButton);
            mScanButton.setTestInProgress(false);
        }
    }

    /**
     * The per-condition variant is not used by this panel; only the five-argument overload handles
     * finished scans.
     */
    @Override
    public void onScanFinish(final AnalysisResult result, final NGXStandard standard, final NGXAcquisition acquisition, final int statusCode,
                             final String errMsg, int conditionCode, boolean isLastTest) {
        // no op
    }

    @Override
    public void onScanFinish(final AnalysisResult result, final NGXStandard standard, final NGXAcquisition test, final int statusCode, final String errMsg) {
        handleScanFinish(result, test, statusCode, errMsg);
    }

    /**
     * Shared end of every scan path. A failure shows the HTTP error and either keeps the
     * auto-repeat position (when shots remain) or zeroes the counter. A success moves the date
     * selector to now, switches the view to UserShots and counts one shot down. The result is then
     * tagged, saved, optionally exported, and may trigger the next shot.
     */
    private void handleScanFinish(final AnalysisResult result, NGXAcquisition acquisition, final int statusCode, final String errMsg) {
        // An empty or null error message is the only success signal; the status code is used only
        // to format the error.
        boolean testSucceeded = StringUtils.isEmptyString(errMsg);
        if (!testSucceeded) {
            MainFrame.displayHttpErrorMsg(MainFrame.mLayeredPane, statusCode, errMsg);
            if (mAutoRepeatPanel.isAutoRepeatOn()) {
                mKeepAutoRepeatPosition = mScanNum > 0 ? true : false;
            } else {
                mScanNum = 0;
            }
        } else {
            mEndDate = Calendar.getInstance().getTime();
            mDateSelectorPanel.setLatestTestTime(mEndDate, false);
            // Selecting UserShots goes through the shot-type listener, when attached, so the tree
            // shows the new result among user tests.
            mShotTypeComboBox.setSelectedItem(ShotTypes.UserShots);
            // Counts down the series. With three shots queued, mScanNum goes 3 to 2 after the
            // first success and doScan(false) is called. After the third success it reaches 0 and
            // chaining stops.
            mScanNum--;
        }
        // In RoHS auto mode the stored result's base is set to Auto, whichever of the three RoHS
        // app types is active.
        if (result != null && (BaseFrame.mAppType == ApplicationType.Rohs || BaseFrame.mAppType == ApplicationType.RohsPolymer || BaseFrame.mAppType == ApplicationType.RohsAlloy) && mIsRohsAuto) {
            result.setBase("Auto");
        }

        setResultMetaData(result);

        if (result != null && mExportOptionsPanel.isAutoExport()) {
            doAutoResultExport(result);
        }

        // Chains only after a success, so one failed shot stops the series. doScan(false) applies
        // the inter-shot delay.
        if (mScanNum > 0 && testSucceeded) {
            doScan(false);
        }
    }

    /**
     * Saves a finished result to the database. In prompted UserShots the pre-test fields are
     * attached first. When pass/fail is on, the big label is updated from the result's pass/fail
     * enum name. The tree is told to select its first node on the next refresh, so the newest test
     * is picked up.
     */
    private void setResultMetaData(AnalysisResult result) {
        if (result == null) return;

        if (mSelectedShotType == ShotTypes.UserShots && mTestInfoPromptCheckBox.isSelected()) {
            result.setTestInfoFields(mTestInfoPanel.getPreTestFields());
        }

        if(XRFRasterSettingDialogPanel.mIsPassFailOn) {
            togglePassFailDisplay(result.getPassFailResult().name());
        }

        SqliteDbObjLoader.getInstance().saveResult(result, false);
        mTestTreeViewPanel.setSelectFirstNodeOnRefresh();
    }

    /**
     * Routes analyzer results through onScanFinish with no standard or acquisition. An error
     * without a result only shows the message.
     */
    @Override
    public void onAnalyzerRequestFinished(int statusCode, String errMsg, final AnalysisResult result) {

        if (result != null) {
            onScanFinish(result, null, null, statusCode, errMsg);
        } else if (!StringUtils.isEmptyString(errMsg)) {
            MainFrame.displayHttpErrorMsg(MainFrame.mLayeredPane, statusCode, errMsg);
        }
    }

    /**
     * Shows Test Aborted when the pass/fail view is in use, sends the abort to the configured
     * address, and keeps the auto-repeat position only if shots remain and auto-repeat is on.
     */
    @Override
    protected void doAbortScan(String userMsg) {
        if(mIsUsingPassFailDisplay) {
            mPassFailLabel.setText("Test Aborted");
        }

        final String ip = MainFrame.mConfigs.ipAddress;
        final AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);
        analyzerControl.doXRFScanAbort(ip);
        mKeepAutoRepeatPosition = mScanNum > 0 && mAutoRepeatPanel.isAutoRepeatOn();
    }

    /**
     * Returns silently when the chart is empty, and shows a message when its first series has no
     * spectrum. Otherwise it marks the emission lines as normalized and clears the markers and all
     * plotted series.
     */
    private void doAnalysis() {
        if (mSpectrumDataSet.getSeriesCount() == 0) return;
        Spectrum analysisSpectrum = (Spectrum) mSpectrumDataSet.getSpectrumAt(0);
        if (analysisSpectrum == null) {
            MainFrame.showMessageDialog("No spectrum selected to analyze.");
            return;
        }
        mEmissionLinesPanel.setDataNormalized(true);
        doRemoveExistingMarkers();
        mSpectrumDataSet.removeAll();
    }

    /**
     * Showing the emission lines recomputes them; hiding clears them, so no stale lines remain for
     * the next showing.
     */
    private void doShowEmissionLines(boolean val) {
        mEmissionLinesPanel.setVisible(val);
        if (val) {
            mEmissionLinesPanel.refreshLines();
        } else {
            mEmissionLinesPanel.clearLines();
        }
    }

    /**
     * Exports the selected spectra as CSV or MCA files after the export dialog is confirmed and
     * the target directory exists. The file work runs on sLoadingQueue. Each failed file, or each
     * test without spectra, is listed in one message at the end.
     */
    private void doSpectraExport() {
        if (mSelectedTests.isEmpty()) {
            MainFrame.showMessageDialog("No spectrum to export");
            return;
        }

        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setModal(true);
        dialog.setTitle("Spectrum Export");
        dialog.setResizable(false);

        final SpectrumExportPanel exportPanel = new SpectrumExportPanel();
        exportPanel.mOutputDestination.setText(MainFrame.mConfigs.lastExportSpectrumDir);
        dialog.getContentPane().add(exportPanel);
        exportPanel.setDialog(dialog);
        dialog.pack();
        dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
        dialog.setVisible(true);
        DialogManager.returnsADialog(dialog);

        // The dialog is already returned to the pool by this point; only the panel's fields are
        // read afterwards.
        if (!exportPanel.mSettingsConfirmedByUser) {
            return;
        }

        File dir = new File(exportPanel.mOutputDestination.getText());
        final boolean exportCSVFormat = exportPanel.mCSVFormat.isSelected();

        if (!dir.exists()) {
            MainFrame.showMessageDialog("Directory does not exist: " + dir.toString());
            return;
        }

        // When grouping is on, each test gets a subfolder named like the test, and its spectra go
        // there. When grouping is off, every file lands directly in the chosen directory.
        final boolean groupOutputByTest = exportPanel.mGroupByTest.isSelected();
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {

            StringBuilder msg = new StringBuilder();
            String filename;

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Exporting ...");
            }

            @Override
            public void onBackground() {
                File parent = dir;
                // Maps each exportable test node to the spectra picked under it. An empty set
                // means export all of its children. A picked spectrum or attachment adds its
                // parent with that one child, and a picked standard adds each of its children with
                // an empty set, so all of their spectra are exported.
                final Map<DefaultJalraDexTreeNode, Set<DefaultJalraDexTreeNode>> selectedNodes = new HashMap<>();
                for (DefaultJalraDexTreeNode selectedNode : mSelectedTests) {
                    switch (selectedNode.getType()) {
                        case AcqToRes:
                        case Acquisition:
                        case ResultDescriptor:
                            if (!selectedNodes.containsKey(selectedNode)) {
                                selectedNodes.put(selectedNode, new HashSet<>());
                            }
                            break;

                        case Spectrum:
                        case Attachment:
                            final DefaultJalraDexTreeNode parentNode = (DefaultJalraDexTreeNode) selectedNode.getParent();
                            if (!selectedNodes.containsKey(parentNode)) {
                                selectedNodes.put(parentNode, new HashSet<>());
                            }
                            selectedNodes.get(parentNode).add(selectedNode);
                            break;

                        case Standard:
                            final Enumeration<TreeNode> children = selectedNode.children();
                            while (children.hasMoreElements()) {
                                final DefaultJalraDexTreeNode childNode = (DefaultJalraDexTreeNode) children.nextElement();
                                if (!selectedNodes.containsKey(childNode)) {
                                    selectedNodes.put(childNode, new HashSet<>());
                                }
                            }
                            break;
                    }
                }

                // Leaf nodes, standards and the root are skipped, so only test-level nodes produce
                // files.
                for (DefaultJalraDexTreeNode node : selectedNodes.keySet()) {
                    if (!node.getAllowsChildren() || node.getType() == DefaultJalraDexTreeNode.NodeType.Standard || node.isRoot()) continue;

                    try {
                        final Enumeration<TreeNode> spectrumNodes = node.children();
                        String timeStamp = "";
                        int testNum = -1;
                        String standardName = "";

                        // Builds the naming parts. Timestamps use getDateString. Acquisitions
                        // carry their id as the test number only outside the cal views. Result
                        // descriptors carry the result's test id. XCal links carry the result id.
                        // Cal views also take the parent standard's name, with spaces turned into
                        // underscores.
                        if (node.getType() == DefaultJalraDexTreeNode.NodeType.Acquisition) {
                            final DefaultJalraDexTreeNode parentNode = (DefaultJalraDexTreeNode) node.getParent();
                            if (!node.isRoot()) {
                                standardName = parentNode.toString().replaceAll(" ", "_");
                            }
                            NGXAcquisition acq = (NGXAcquisition) node.getUserObject();
                            timeStamp += getDateString(acq.getTime());
                            if(mSelectedShotType != ShotTypes.CalShots && mSelectedShotType != ShotTypes.XCalShots) {
                                testNum = acq.getId();
                            }
                        } else if (node.getType() == DefaultJalraDexTreeNode.NodeType.ResultDescriptor) {
                            final IAnalysisResultDescriptor resultDescriptor = (IAnalysisResultDescriptor) node.getUserObject();
                            timeStamp += getDateString(resultDescriptor.getDate());
                            testNum = resultDescriptor.getTestId();
                        } else if (node.getType() == DefaultJalraDexTreeNode.NodeType.AcqToRes) {
                            final DefaultJalraDexTreeNode parentNode = (DefaultJalraDexTreeNode) node.getParent();
                            if (!node.isRoot()) {
                                standardName = parentNode.toString().replaceAll(" ", "_");
                            }
                            AcquisitionsToResults acqToRes = (AcquisitionsToResults) node.getUserObject();
                            NGXAcquisition acq = SqliteDbObjLoader.getInstance().getAcquisition(acqToRes.getAcquisitionId());
                            timeStamp += getDateString(acq.getTime());
                            testNum = acqToRes.getResultId();
                        }

                        // Example: outside the cal views, test number N and timestamp T give the
                        // folder N_T, or just T without a number. In XCalShots with result id N
                        // and standard S the folder is N_T_S, and in CalShots, which has no test
                        // number, it is T_S.
                        String displayName = null;
                        String testNumStr = testNum != -1 ? StringUtils.getTestIdAsString(testNum) : "";
                        boolean testNumberAvailable = !testNumStr.isEmpty();
                        if(mSelectedShotType != ShotTypes.CalShots && mSelectedShotType != ShotTypes.XCalShots) {
                            displayName = testNumberAvailable ? String.format(FOLDER_SPECTRA_EXPORT_NAME_FORMAT, testNumStr, timeStamp) : String.format("%s", timeStamp);
                        } else {
                            displayName = testNumberAvailable ? String.format(FOLDER_CAL_SPECTRA_EXPORT_NAME_FORMAT, testNumStr, timeStamp, standardName) : String.format(FOLDER_SPECTRA_EXPORT_NAME_FORMAT, timeStamp, standardName);
                        }

                        if (groupOutputByTest) {
                            parent = new File(dir + File.separator + displayName);
                            if (!parent.exists()) {
                                parent.mkdir();
                            }
                        }

                        // Takes the explicitly picked children, or, when none were picked, every
                        // child of the test node.
                        Set<DefaultJalraDexTreeNode> selectedSpectrums = selectedNodes.get(node);
                        if (selectedSpectrums.isEmpty()) {
                            selectedSpectrums = new HashSet<>();
                            while (spectrumNodes.hasMoreElements()) {
                                final DefaultJalraDexTreeNode spectrumNode = (DefaultJalraDexTreeNode) spectrumNodes.nextElement();
                                selectedSpectrums.add(spectrumNode);
                            }
                        }

                        // A test with no spectra at all is reported by number, or by timestamp
                        // when it has no number.
                        if (selectedSpectrums.isEmpty()) {
                            msg.append(testNumStr.isEmpty() ? timeStamp : testNumStr).append("\n");
                        }

                        for (DefaultJalraDexTreeNode spectrumNode : selectedSpectrums) {
                            String beamName = "";
                            Spectrum spectrum;
                            if (spectrumNode.getType() == DefaultJalraDexTreeNode.NodeType.Attachment) {
                                Attachment attachment = (Attachment) spectrumNode.getUserObject();
                                beamName = attachment.getBeamName();
                                spectrum = SpectraUtil.getUserSpectra(attachment);
                            } else {
                                spectrum = (Spectrum) spectrumNode.getUserObject();
                            }

                            // Attachments carry their own beam name. Plain spectra fall back to
                            // Beam_ plus the node's beam index, so the second spectrum of a test
                            // with number N and timestamp T becomes N_T_Beam_2.
                            int beamIndex = spectrumNode.getBeamIndex();
                            final String suffix = !beamName.isEmpty() ? beamName : String.format("Beam_%d", beamIndex);
                            String name = null;
                            if(mSelectedShotType != ShotTypes.CalShots && mSelectedShotType != ShotTypes.XCalShots) {
                                name = testNumberAvailable ? String.format(SPECTRA_EXPORT_NAME_FORMAT, testNumStr, timeStamp, suffix) : String.format(FOLDER_SPECTRA_EXPORT_NAME_FORMAT, timeStamp, suffix);
                            } else {
                                name = testNumberAvailable ? String.format(CAL_SPECTRA_EXPORT_NAME_FORMAT, testNumStr, timeStamp, standardName, suffix) : String.format(FOLDER_CAL_SPECTRA_EXPORT_NAME_FORMAT, timeStamp, standardName, suffix);
                            }
                            name = ExportUtils.sanitizeFilename(name); //string might contain characters that cannot appear in a filename

                            if (exportCSVFormat) {
                                filename = parent + File.separator + name + ".csv";
                            } else {
                                filename = parent + File.separator + name + ".mca";
                            }

                            File file = new File(filename);

                            // The CSV holds one row per channel: energy and counts per second.
                            // Slope, offset and live time appear only on the first data row, which
                            // is what doImportCSV reads back. A null spectrum is reported as a
                            // failed file instead of writing an empty one.
                            if (exportCSVFormat) {
                                if (spectrum != null) {
                                    try (CsvWriter writer = new CsvWriter(new OutputStreamWriter(new FileOutputStream(file)), ','))
                                    {
                                        writer.writeNext(new String[]{"Energy (keV)", "Intensity (cps)", "slope", "offset", "liveTime"});
                                        double[] rawData = spectrum.getData();
                                        double slope = spectrum.getCoefficients()[1];
                                        double offset = spectrum.getCoefficients()[0];
                                        double liveTime = spectrum.getLiveTime();
                                        for (int i = 0; i < rawData.length; i++) {
                                            // Energy is the linear calibration slope * channel +
                                            // offset, divided by the keV conversion ratio.
                                            // Intensity is counts divided by live time, so 500
                                            // counts over a live time of 2.0 give 250.
                                            String energy = String.valueOf((slope * i + offset) / FPConfigFile.KEV_TO_EV_RATIO);
                                            String intensity = String.valueOf((rawData[i]) / liveTime);
                                            if (i == 0) {
                                                writer.writeNext(new String[]{energy, intensity, String.valueOf(slope), String.valueOf(offset), String.valueOf(liveTime)});
                                            } else {
                                                writer.writeNext(new String[]{energy, intensity});
                                            }
                                        }
                                    } catch (IOException e) {
                                        logger.error("Can't save XRF spectrum to csv, Reason: {}" + e.getMessage());
                                        msg.append(filename).append("\n");
                                    }
                                } else {
                                    msg.append(filename).append("\n");
                                }
                            } else {
                                // MCA export copies the spectrum's data, calibration, timing, tube
                                // voltage and current, bin count and filter position into the
                                // builder. Any exception here is caught per test node and recorded
                                // under the current filename.
                                double[] mcaData = spectrum.getData();
                                double energyOffset = spectrum.getCoefficients()[0];
                                double energySlope = spectrum.getCoefficients()[1];
                                double livetime = spectrum.getLiveTime();
                                double realtime = spectrum.getRealTime();
                                double liveTimeMultiplier = spectrum.getLiveTimeMultiplier();
                                double tubeKeV = spectrum.getVoltage();
                                double tubeuA = spectrum.getCurrent();
                                int numbins = spectrum.getNumBins();
                                int filterPosition = spectrum.getFilterPosition();
                                final ExportMCA.Builder builder = new ExportMCA.Builder();
                                builder.withMCAData(mcaData)
                                        .configureBins(numbins)
                                        .energyCalibration(energySlope, energyOffset)
                                        .liveTime(livetime)
                                        .realTime(realtime)
                                        .liveTimeMultiplier((float) liveTimeMultiplier)
                                        .tubeParams((float) tubeKeV, (float) tubeuA)
                                        .filterPosition(filterPosition)
                                        .headerFormatHolder();

                                final ExportMCA export = builder.build();
                                export.writeToFile(file);
                            }
                        }
                    } catch (Exception ex) {
                        msg.append(filename).append("\n");
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // An empty message means every file was written. Otherwise the failures are listed
                // under a header.
                if (msg.length() == 0) {
                    MainFrame.showMessageDialog("Spectra exported.");
                } else {
                    msg.insert(0, "The following file(s) or tests failed to export: (might contains no data)\n");
                    MainFrame.showMessageDialog(msg.toString());
                }
            }
        }, sLoadingQueue);
    }

    /**
     * Lets the user pick one file and remembers its folder. It clears the chart and info labels,
     * then parses the file only when its name ends in csv or CSV.
     */
    private void doImportFile() {
        final JFileChooser chooser = new JFileChooser(MainFrame.mConfigs.lastExportDirectory);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileNameExtensionFilter("gz, csv", "gz", "csv"));
        final int retrival = chooser.showOpenDialog(MainFrame.mLayeredPane);
        if (retrival != JFileChooser.APPROVE_OPTION) return;

        MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getParent();
        doRemoveExistingMarkers();
        mIdTimestampLabel.setText((new SimpleDateFormat()).format(new Date(System.currentTimeMillis())));
        mStandardButton.setText(SET_STANDARD_TEXT);
        doRemoveExistingMarkers();
        mSpectrumDataSet.removeAll();

        File file = chooser.getSelectedFile();
        mSpectrumName = file.getName();
        if (mSpectrumName.endsWith("csv") || mSpectrumName.endsWith("CSV")) {
            doImportCSV(file);
        }
    }

    /**
     * Parses a spectrum CSV of the form doSpectraExport writes, on sLoadingQueue, and adds it to
     * the chart afterwards. Any exception, including more than 4096 data rows overflowing the
     * fixed array, ends in the CSV Import Failed dialog and no spectrum is added.
     */
    private void doImportCSV(final File file) {
        final StringBuilder msg = new StringBuilder();
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {

            Spectrum theSpectrum;

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Import ...");
            }

            @Override
            public void onBackground() {
                try (CsvReader reader = new CsvReader(new FileReader(file))) {
                    theSpectrum = new Spectrum();
                    // Channels are placed by row order; the energy column (index 0) is never read.
                    // The array keeps 4096 entries whatever the data size is.
                    double[] data = new double[4096];
                    double slope = 0.00;
                    double offset = 0.00;
                    double livetime = 0.00;
                    int dataSize = 0;
                    // The first call consumes the header row so the loop starts at data.
                    CsvRow row = reader.nextRow();

                    while ((row = reader.nextRow()) != null) {

                        // Right to left, so the first row's live time is read before its intensity is scaled by it.
                        for (int i = row.getNumCols() - 1; i >= 0; i--) {
                            String value = row.getColumn(i);
                            if (i == 1) {
                                // Multiplying by live time turns counts per second back into
                                // counts, so 250 with live time 2.0 restores 500.
                                data[dataSize] = (Double.parseDouble(value) * livetime);
                                dataSize++;
                            } else if (i == 2 && slope == 0.00) {
                                slope = Double.parseDouble(value);
                            } else if (i == 3 && offset == 0.00) {
                                offset = Double.parseDouble(value);
                            } else if (i == 4 && livetime == 0.00) {
                                livetime = Double.parseDouble(value);
                            }
                        }
                    }
                    reader.close();
                    // Stored as [offset, slope], the same order export reads with indices 0 and 1.
                    double coefficients[] = new double[2];
                    coefficients[0] = offset;
                    coefficients[1] = slope;
                    theSpectrum.setCoefficients(coefficients);
                    theSpectrum.setData(data);
                    theSpectrum.setLiveTime(livetime);
                } catch (Exception ex) {
                    msg.append("CSV Import Failed: ").append(ex.getMessage());
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();

                // The spectrum is shown under the file name only when nothing failed.
                if (msg.length() == 0) {
                    if (theSpectrum != null) {
                        mSpectrumDataSet.addSpectrum(theSpectrum, mSpectrumName);
                    }
                } else {
                    JOptionPane.showMessageDialog(getRootPane(), msg);
                }
            }
        }, sLoadingQueue);
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe and this
     * runs on background tasks. The pattern gives underscored year, month and day followed by time
     * down to milliseconds, which suits file and folder names.
     */
    private String getDateString(long time) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmssSSS");
        return dateFormat.format(new Date(time));

    }

    /**
     * The flag makes doScan ignore scan requests while a test runs.
     */
    @Subscribe
    public void onTestInProgressEvent(final TestInProgressEvent event) {
        mIsTestInProgress = event.mIsTestInProgress;
    }

    /**
     * Attached by setDialog. When the hosting dialog closes it removes itself, so it does not fire
     * again, and calls onHide to clear the panel's state.
     */
    private WindowAdapter mWindowAdapter = new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
            super.windowClosing(e);
            try {
                mDialog.removeWindowListener(mWindowAdapter);
                onHide();
            } catch (Exception ex) {
                logger.error("Failed to cleanup on window close. This might lead to memory leak.");
            }
        }
    };

    public void setDialog(final JDialog dialog) {
        mDialog = dialog;
        if (mDialog != null)
            mDialog.addWindowListener(mWindowAdapter);
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public void setStandardMode(boolean val) {
        mStandardMode = val;
    }

    /**
     * Shows the tests linked to one standard in standard mode. It hides the date selector and
     * delete, and hides the scan and remove buttons in read-only mode. The visibility setup runs
     * even for a null standard, which then returns before loading. The load itself brackets a
     * background task with WorkInProgressEvent false and true.
     */
    public void loadTestsForStandard(final NGXStandard standard) {
        mDateSelectorPanel.setVisible(false);
        mDeleteAcquisition.setVisible(false);
        mStandardToSetToTest = standard;
        if (mReadOnly) {
            mScanButton.setVisible(false);
            mRemoveStandardFromAcquisitionButton.setVisible(false);
        } else {
            mScanButton.setVisible(true);
            mRemoveStandardFromAcquisitionButton.setVisible(true);
        }

        if (standard == null) return;
        mGlobalEventBus.post(new WorkInProgressEvent("Loading Tests ...", false));

        mTestTreeViewPanel.clearAll();
        doUpdateScanButtonTitle();
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            @Override
            public void onBackground() {
                try {
                    List<NGXAcquisition> tests = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
                    DefaultJalraDexTreeNode rootNode = mTestTreeViewPanel.getRootNode();
                    for (NGXAcquisition test : tests) {
                        DefaultJalraDexTreeNode acqNode = TreeNodeFactory.createTreeNode(test);
                        final List<Spectrum> spectra = (List) test.getSpectra();
                        if(spectra != null) {
                            for (int i = 0; i < spectra.size(); i++) {
                                // Spectrum nodes are numbered from 1 in the order the acquisition
                                // returns them; -1L leaves the node without an explicit time.
                                DefaultJalraDexTreeNode spectraNode = TreeNodeFactory.createTreeNode(spectra.get(i), false, i + 1, -1L);
                                acqNode.add(spectraNode);
                            }
                        }
                        rootNode.add(acqNode);
                    }

                    mTestTreeViewPanel.setRootNode(rootNode);
                } catch (Exception e) {
                    MainFrame.showMessageDialog("Database access error.");
                    logger.error("", e);
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                mGlobalEventBus.post(new WorkInProgressEvent("Loading Tests ...", true));
            }
        });

    }

    /**
     * Dispatches menu actions by number on the Swing event thread. Events from this panel or
     * without an originator are ignored, so the actions this panel posts itself never come back to
     * it.
     */
    @Subscribe
    public void onAcquisitionDisplayEvent(final AcquisitionPanelEvent event) {
        if (event.mOriginator == this || event.mOriginator == null) return;

        SwingUtilities.invokeLater(() -> {
            switch (event.mAction) {
                case 1:
                    doImportFile();
                    break;

                case 2:
                    doSpectraExport();
                    break;

                case 3:
                    doShowDisplaySettings();
                    break;

                case 4:
                    doShowXFRAcquisitionSettings();
                    break;

                case 5:
                    doAnalyzeSetting();
                    break;

                case 6:
                    doAnalysis();
                    break;

                case 8:
                    doShowEmissionLines(true);
                    break;

                case 9:
                    doShowEmissionLines(false);
                    break;

                // In export mode, the checked results are exported; otherwise, the nodes selected
                // in the tree are.
                case 13:
                    if (isExportMode()) {   // export checked items
                        ResultExportUtil.doExportResults(getRootPane(), mExportOptionsPanel, mExportModePanel.getCheckedAnalysisResults(), mExportController, new DisplaySettingsController());
                    } else {    // export selected items
                        ResultExportUtil.doExportTreeNodes(getRootPane(), mExportOptionsPanel, mSelectedTests, mExportController, new DisplaySettingsController());
                    }
                    break;

                // Known action numbers that this panel receives but does not act on. Any other
                // number shows and logs an invalid-action message.
                case 0:
                case 12:
                case 16:
                    break;

                default:
                    String msg = "Invalid Acquisition Action: " + event.mAction;
                    MainFrame.showMessageDialog(msg);
                    logger.error(msg, "e");
                    break;
            }
        });
    }

    // builds the standard -> acquisition -> spectrum tree for calibration shots
    private void populateTreeForCalShots(long start, long end) {

        // Builds the standard, then acquisition, then spectrum tree for one range. Rows are kept
        // only when the app type passes the date selector's filter and is allowed for the current
        // user.
        final List<NGXStandardsToAcquisitions> standardsToAcquisitions = SqliteDbObjLoader.getInstance().getStandardsAndAcquisitions(start, end);
        final DefaultJalraDexTreeNode rootNode = mTestTreeViewPanel.getRootNode();

        // standardIds lists standard ids in the order their nodes were added to the root. That
        // lets indexOf find the existing node, and it relies on the root starting empty, which
        // showTest ensures with clearAll.
        List<Integer> standardIds = new ArrayList<>();

        for (NGXStandardsToAcquisitions acquisition : standardsToAcquisitions) {
            NGXStandard standard = SqliteDbObjLoader.getInstance().getStandardShortInfo(acquisition.getAcquisitionId());
            ApplicationType appType = standard.getType();
            if (mDateSelectorPanel.getFilteredAppTypes().contains(appType) && BaseFrame.isApplicationTypeAllowed(appType)) {
                DefaultJalraDexTreeNode standardNode;
                if (standardIds.contains(acquisition.getStandardId())) {
                    standardNode = (DefaultJalraDexTreeNode) rootNode.getChildAt(standardIds.indexOf(acquisition.getStandardId()));
                } else {
                    standardIds.add(acquisition.getStandardId());
                    standardNode = TreeNodeFactory.createTreeNode(standard);
                    rootNode.add(standardNode);
                }

                NGXAcquisition ngxAcquisition = SqliteDbObjLoader.getInstance().getAcquisition(acquisition.getAcquisitionId());
                DefaultJalraDexTreeNode acqNode = TreeNodeFactory.createTreeNode(ngxAcquisition);

                ArrayList<Spectrum> spectrums = (ArrayList) ngxAcquisition.getSpectra();
                if(spectrums != null) {
                    for (int i = 0; i < spectrums.size(); i++) {
                        DefaultJalraDexTreeNode spectrumNode = TreeNodeFactory.createTreeNode(spectrums.get(i), false, i + 1, -1L);
                        acqNode.add(spectrumNode);
                    }
                }
                standardNode.add(acqNode);
            }
        }
        mTestTreeViewPanel.setRootNode(rootNode);
    }

    // display result associate with acquisition and corresponding spectra
    private void populateTreeForXCalShots(long start, long end) {

        // Same shape as the cal tree, with acquisition-to-result links in place of acquisitions.
        // Derivative-model standards of Mining and CarCats types are shown even when those types
        // are not otherwise allowed.
        List<AcquisitionsToResults> acquisitionsToResults = SqliteDbObjLoader.getInstance().getAcqusitionsAndResults(start, end);
        final DefaultJalraDexTreeNode rootNode = mTestTreeViewPanel.getRootNode();

        List<Integer> standardIds = new ArrayList<>();
        for (AcquisitionsToResults acqToRes : acquisitionsToResults) {
            NGXStandard standard = SqliteDbObjLoader.getInstance().getStandardShortInfo(acqToRes.getAcquisitionId());
            ApplicationType appType = standard.getType();
            final boolean isDerivative = standard.getModel() instanceof DerivativeCalModel;
            if (mDateSelectorPanel.getFilteredAppTypes().contains(appType)
                    && (BaseFrame.isApplicationTypeAllowed(appType)
                        || appType == ApplicationType.Mining && isDerivative
                        || appType == ApplicationType.CarCats && isDerivative)) {

                DefaultJalraDexTreeNode standardNode;
                if (standardIds.contains(standard.getId())) {
                    standardNode = (DefaultJalraDexTreeNode) rootNode.getChildAt(standardIds.indexOf(standard.getId()));
                } else {
                    standardNode = TreeNodeFactory.createTreeNode(standard);
                    standardIds.add(standard.getId());
                    rootNode.add(standardNode);
                }

                NGXAcquisition ngxAcquisition = SqliteDbObjLoader.getInstance().getAcquisition(acqToRes.getAcquisitionId());
                // The link node is dated with the acquisition's time, since the link itself
                // carries no time.
                DefaultJalraDexTreeNode resultNode = TreeNodeFactory.createTreeNode(acqToRes, false, -1, ngxAcquisition.getTime());

                ArrayList<Spectrum> spectrums = (ArrayList) ngxAcquisition.getSpectra();
                if(spectrums != null) {
                    for (int i = 0; i < spectrums.size(); i++) {
                        DefaultJalraDexTreeNode spectrumNode = TreeNodeFactory.createTreeNode(spectrums.get(i), false, i + 1, -1L);
                        resultNode.add(spectrumNode);
                    }
                }
                standardNode.add(resultNode);
            }
        }
        mTestTreeViewPanel.setRootNode(rootNode);
    }

    /**
     * Builds result descriptor nodes first and indexes them by test id. Spectrum attachments are
     * then loaded in a second pass and hung under their result. Attachments whose result was
     * filtered out or is missing are logged and skipped. The checkbox list for export mode is
     * built alongside.
     */
    private void populateTreeForUserShots(long start, long end) {
        DefaultJalraDexTreeNode rootNode = mTestTreeViewPanel.getRootNode();
        Stopwatch sw = Stopwatch.createStarted();
        logger.error("FTR: Starting to load results for user shots");

        final Map<Integer, DefaultJalraDexTreeNode> resultDescriptorNodesById = new HashMap<>();
        final IResultsDescriptorIterator resultsDescriptorIterator = SqliteDbObjLoader.getInstance().getResultsDescriptorIterator(null, start, end);
        int sampleIdFieldId = -1;
        mShowSampleIdInTestTree = BaseFrame.showSampleIdInTestTree();

        if(resultsDescriptorIterator != null) {
            final List<JCheckBox> checkBoxes = new ArrayList<>();
            while (resultsDescriptorIterator.hasNext()) {
                final IAnalysisResultDescriptor resultDescriptor = resultsDescriptorIterator.next();
                final ApplicationType type = Utils.getCorrectedAppType(resultDescriptor.getType(), resultDescriptor.getModelName());
                // Descriptors whose corrected type is No_Type are never filtered out by the
                // app-type selection.
                if (type != ApplicationType.No_Type) {
                    if (!mDateSelectorPanel.getFilteredAppTypes().contains(type)) continue;
                }

                // With sample ids shown in the tree, each result is fully loaded to find its
                // Sample ID field, which costs one extra database read per descriptor. The field
                // id is passed to the node factory.
                if(mShowSampleIdInTestTree) {
                    final Vector<ITestInfoField> resultTestInfoFields = SqliteDbObjLoader.getInstance().getUserResultById(resultDescriptor.getTestId()).getTestInfoFields();
                    if(resultTestInfoFields != null && resultTestInfoFields.size() > 0) {
                        ITestInfoField sampleIdField = resultTestInfoFields.stream().filter(item -> item.getName().equals("Sample ID")).findFirst().orElse(null);
                        if(sampleIdField != null) {
                            sampleIdFieldId = sampleIdField.getId();
                        }
                    }
                }
                final DefaultJalraDexTreeNode resultDescriptorNode = TreeNodeFactory.createTreeNode(resultDescriptor, false, sampleIdFieldId, -1L);

                resultDescriptorNodesById.put(resultDescriptor.getTestId(), resultDescriptorNode);
                rootNode.add(resultDescriptorNode);
                checkBoxes.add(UiUtils.createCheckBox(resultDescriptor));
            }

            final IAttachmentIterator attachmentIterator = SqliteDbObjLoader.getInstance().getSpectraAttachmentsIterator(null, start, end);
            if(attachmentIterator != null) {
                while (attachmentIterator.hasNext()) {
                    IAttachment attachment = attachmentIterator.next();
                    final DefaultJalraDexTreeNode resultDescriptorNode = resultDescriptorNodesById.get(attachment.getTestId());
                    if(resultDescriptorNode != null){
                        final int index = resultDescriptorNode.getChildCount() + 1; /* 1-based position in the order attachments are loaded */
                        final DefaultJalraDexTreeNode attachmentNode = TreeNodeFactory.createTreeNode(attachment, false, index, -1L);
                        resultDescriptorNode.add(attachmentNode);
                    }
                    else{
                        logger.error("Unable to find result! testId: {}", attachment.getTestId());
                    }
                }
            }
            mTestTreeViewPanel.setRootNode(rootNode);
            mExportModePanel.setResultModel(checkBoxes);
        }
        logger.error("FTR: Done loading tests, {} test loaded, took: {}ms", rootNode.getChildCount(), sw.elapsed(TimeUnit.MILLISECONDS));
    }

    // display only acquisition and corresponding spectra WITHOUT associate standards
    private void populateTreeForShotsWithoutStandards(long start, long end) {
        // Lists acquisitions without any linked standard. Spectra are fetched per acquisition id,
        // not read from the acquisition object.
        List<NGXAcquisition> acquisitionsWithoutStandards = SqliteDbObjLoader.getInstance().getAcquisitionsWithoutStandard(start, end, false);
        final DefaultJalraDexTreeNode rootNode = mTestTreeViewPanel.getRootNode();

        for (NGXAcquisition acq : acquisitionsWithoutStandards) {
            DefaultJalraDexTreeNode acqNode = TreeNodeFactory.createTreeNode(acq);
            List<Spectrum> spectrums = SqliteDbObjLoader.getInstance().getSpectra(acq.getId());
            if(spectrums != null) {
                for (int i = 0; i < spectrums.size(); i++) {
                    DefaultJalraDexTreeNode spectrumNode = TreeNodeFactory.createTreeNode(spectrums.get(i), false, i + 1, -1L);
                    acqNode.add(spectrumNode);
                }
            }
            rootNode.add(acqNode);
        }
        mTestTreeViewPanel.setRootNode(rootNode);
    }

    /**
     * Reloads the tree for a date range under the current shot type. The dates are stored even
     * when one is null, and then only a message is shown. The tree is cleared, and the range is
     * widened to whole days before the background load.
     */
    public void showTest(Date startDate, Date endDate) {
        mStartDate = startDate;
        mEndDate = endDate;

        if (startDate == null || endDate == null) {
            MainFrame.showMessageDialog("Start Date or End Date is not set");
            return;
        }

        mGlobalEventBus.post(new WorkInProgressEvent("Loading Tests ...", false));
        mTestTreeViewPanel.clearAll();
        mPageViewTimes.clear();     // reset paging on new date range selection

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            boolean success = true;

            @Override
            public void onBackground() {
                try {
                    // Truncating the start and taking the ceiling of the end covers whole days. A
                    // start anywhere on one day becomes that day's midnight, and an end anywhere
                    // on a day becomes the following midnight.
                    long startTimeInUnixTime = DateUtils.truncate(startDate, Calendar.DATE).getTime();
                    long endTimeInUnixTime = DateUtils.ceiling(endDate, Calendar.DATE).getTime();
                    mStartTimeInUnixTime = startTimeInUnixTime;
                    mEndTimeInUnixTime = endTimeInUnixTime;
                    // The shot type is read when the task runs, not when showTest was called.
                    switch (mSelectedShotType) {
                        case CalShots:
                            populateTreeForCalShots(mStartTimeInUnixTime, mEndTimeInUnixTime);
                            break;

                        case XCalShots:
                            populateTreeForXCalShots(mStartTimeInUnixTime, mEndTimeInUnixTime);
                            break;

                        case ShotsWithNoStandard:
                            populateTreeForShotsWithoutStandards(mStartTimeInUnixTime, mEndTimeInUnixTime);
                            break;

                        case UserShots:
                            populateTreeForUserShots(mStartTimeInUnixTime, mEndTimeInUnixTime);
                            break;
                    }
                    // Recorded only after a load completes without exception.
                    mPageViewTimes.add(mStartTimeInUnixTime);
                } catch (Exception e) {
                    logger.error("", e);
                    success = false;
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                if (!success) {
                    MainFrame.showMessageDialog("Failed to access database.");
                }
                mGlobalEventBus.post(new WorkInProgressEvent("Loading Tests ...", true));
            }
        });
    }

    @Override
    public void onDateRangeSelected(Date start, Date end) {
        showTest(start, end);
    }

    /**
     * Reloads the current range. Before any range is chosen both dates are null, and showTest
     * shows its not-set message.
     */
    @Override
    public void onFilterChanged() {
        showTest(mStartDate, mEndDate);
    }

    private void resetToDefault() {
        resetToDefault(true);
    }

    /**
     * Clears the chart, selection and info widgets. Passing false leaves the results split as it
     * is, which onNodeSelected uses so the divider does not collapse and reopen on every click.
     */
    private void resetToDefault(boolean toggleResultsPanel) {
        doRemoveExistingMarkers();
        mEmissionLinesPanel.setDataNormalized(false);
        mInfoPanel.setVisible(false);
        mRasterInfoPanel.setVisible(false);
        mTestInfoPanel.setVisible(false);
        mBottomPanel.setVisible(false);
        mSpectrumDataSet.removeAll();
        mSelectedTests.clear();
        mStandardButton.setText(SET_STANDARD_TEXT);
        mCalibrationLabel.setText("");
        mSelectedAcquisition = null;
        mRemoveStandardFromAcquisitionButton.setEnabled(false);
        mResultsPanel.clearAll();
        if (toggleResultsPanel) toggleResultsPanel(false);
    }

    /**
     * Rebuilds the scan button's model label and beam times from the current selection and
     * request. In alloy-based mode with no model chosen, the first mode configuration is used.
     * RoHS auto mode skips beam times entirely.
     */
    @SuppressWarnings("deprecation")
    private void doUpdateScanButtonTitle() {
        mScanButton.reset(BaseFrame.mAppType);
        // Beam times are hidden only when RoHS auto mode is on in RoHS mode.
        mScanButton.showBeamTimes(!mIsRohsAuto || !MainFrame.isInRohsMode());
        // A plain model name is shown outside alloy-based, lead-paint and RoHS modes. A derivative
        // model shows as its name, a slash, and its base model's mode configuration name.
        if (mSelectedModel != null && mSelectedDerivModel == null) {
            if (!MainFrame.isAlloyBasedMode() && !MainFrame.isLeadPaint() && !MainFrame.isInRohsMode()) {
                mScanButton.setModelName(mSelectedModel.getName());
            }
        } else if (mSelectedDerivModel != null) {
            mScanButton.setModelName(mSelectedDerivModel.getName() + "/" + ((NGXModel) mSelectedDerivModel.getModel()).getModeConfiguration().getName());
        }

        ModeConfiguration configuration = null;
        if (mSelectedModel != null) {
            configuration = mSelectedModel;
        } else if (mSelectedDerivModel != null) {
            configuration = ((NGXModel) mSelectedDerivModel.getModel()).getModeConfiguration();
        } else {
            final List<String> currentModeModels = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(BaseFrame.mAppType);
            if (MainFrame.isAlloyBasedMode() && currentModeModels != null && currentModeModels.size() > 0) {
                // by default use the first mode configuration
                configuration = SqliteDbObjLoader.getInstance().getModeConfiguration(BaseFrame.mAppType, currentModeModels.get(0));
            }
        }

        if (configuration != null && mXRFAcquireRequest != null && !mIsRohsAuto) {
            final AcquisitionParams[] conditions = mXRFAcquireRequest.conditions;
            int beamNum = conditions.length;
            // The beam count starts as the number of conditions. A testType parameter narrows it:
            // single beam gives 1, two-beam and auto-beam give 2, three-beam gives 3.
            int testType = ModeConfigManager.TEST_TYPE_UNSPECIFIED;
            if (mXRFAcquireRequest.params.containsKey("testType")) {
                final Object testTypeObj = mXRFAcquireRequest.params.get("testType");
                if (testTypeObj != null) testType = (int) testTypeObj;
                if (testType != ModeConfigManager.TEST_TYPE_UNSPECIFIED) {
                    switch (testType) {
                        case ModeConfigManager.TEST_TYPE_AUTO_BEAM:
                        case ModeConfigManager.TEST_TYPE_TWO_BEAM:
                            beamNum = 2;
                            break;
                        case ModeConfigManager.TEST_TYPE_SINGLE_BEAM:
                            beamNum = 1;
                            break;
                        case ModeConfigManager.TEST_TYPE_THREE_BEAM:
                            beamNum = 3;
                            break;
                    }
                }
            }
            // conditionCode is a JSON object keyed by app type name, each value a JSON boolean
            // array of enabled beams. Any parse failure is ignored and simply leaves no beam times
            // set.
            boolean[] enabledBeams = null;
            if (mXRFAcquireRequest.params.containsKey("conditionCode")) {
                final Object conditionCodeMap = mXRFAcquireRequest.params.get("conditionCode");
                if (conditionCodeMap instanceof String) {
                    try {
                        final Gson gson = new Gson();
                        final Type gsonType = new TypeToken<HashMap>(){}.getType();
                        final Map<String, String> map = gson.fromJson((String) conditionCodeMap, gsonType);

                        final String value = map.get(BaseFrame.mAppType.name());
                        if (value != null) {
                            enabledBeams = new Gson().fromJson(value, boolean[].class);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }

            // Each enabled beam shows its maximum time in whole seconds and each disabled beam
            // shows 0, up to the beam count. For example, maximum times 10000 ms, 20000 ms and
            // 30000 ms with flags [true, false, true] and a two-beam test give 10,0.
            StringBuilder sb = new StringBuilder();
            if (enabledBeams != null && enabledBeams.length > 0) {
                for (int i = 0; i < beamNum && i < enabledBeams.length; i++) {
                    final AcquisitionParams acqParams = conditions[i];
                    if (sb.length() > 0) sb.append(",");
                    if (enabledBeams[i]) {
                        sb.append(acqParams.maxTimeMillisec / 1000L);
                    } else {
                        sb.append("0");
                    }
                }
                if (sb.length() > 0) {
                    mScanButton.setBeamTimes(sb.toString());
                }
            }
        }

        mScanButton.configureScanButton();
    }

    /**
     * The divider size doubles as the visibility flag: 0 means the results side is collapsed. The
     * toggle runs only when the requested state differs. Hiding sets the location to -1 for the
     * default layout, and showing restores the last divider location.
     */
    private void toggleResultsPanel(boolean showResults) {
        final boolean dividerVisible = mRightSplitPane.getDividerSize() > 0;
        final boolean needsToggle = showResults && !dividerVisible || !showResults && dividerVisible;
        if (needsToggle) {
            mRightSplitPane.setDividerSize(dividerVisible ? 0 : (Integer) UIManager.get("SplitPane.dividerSize"));

            if (dividerVisible) {
                mRightSplitPane.setDividerLocation(-1);
            } else {
                mRightSplitPane.setDividerLocation(mRightSplitPane.getLastDividerLocation());
            }
        }
        mResultsPanel.setVisible(showResults);
    }

    /**
     * Prepares the panel each time it is shown. UserShots is selected before the listener is
     * added, so this selection does not trigger doShotTypeSelected. The rest runs later on the
     * event thread: it resets settings and model selections, loads export data, and builds the
     * default acquisition request.
     */
    @Override
    public void onDisplay() {
        super.onDisplay();
        exitExportModeIfNeeded();
        mDisplaySettingsDialogPanel = new DisplaySettingsDialogPanel(this);
        mDisplaySettingsDialogPanel.setController(new DisplaySettingsController());
        mSelectedShotType = ShotTypes.UserShots;
        mShotTypeComboBox.setSelectedItem(ShotTypes.UserShots);
        mShotTypeComboBox.addActionListener(mShotTypeChangedListener);
        updateInfoAndResultPanels(mSelectedShotType);

        SwingUtilities.invokeLater(() -> {
            doUpdateScanButtonTitle();
            if (!mStandardMode) {
                // The first display after construction or logout moves the date selector to the
                // newest stored result, or to now when there is none. Later displays refresh the
                // range already chosen.
                if(mIsFirstUserTestOpened) {
                    IAnalysisResult lastResult = SqliteDbObjLoader.getInstance().getLastResult();
                    mDateSelectorPanel.setLatestTestTime(lastResult != null ? new Date(lastResult.getDate()) : new Date());
                    mIsFirstUserTestOpened = false;
                } else {
                    mDateSelectorPanel.doRefresh();
                }
            }

            // A new settings dialog is created on each display, and the model, derivative,
            // standard and request fields start cleared. initXrfAcquireSettings then repopulates
            // them.
            mXRFRasterSettingDialogPanel = new XRFRasterSettingDialogPanel();
            mSelectedModel = null;
            mSelectedDerivModel = null;
            mStandardToSetToTest = null;
            mXRFAcquireRequest = null;
            try {
                ResultExportUtil.addDefaultExportUserSettingsIfNeeded(mExportController);
                mExportOptionsPanel.setData(mExportController.getUserSettings(), ResultExportUtil.getTemplates(), mExportController.getTestInfoFields());
                mEmissionLinesPanel.setXRFMode();
                // One post uses POST_ORIGINATOR and one uses this. Both are the same reference, so
                // this panel's own handler ignores both.
                mGlobalEventBus.post(new AcquisitionPanelEvent(16, POST_ORIGINATOR));
                mGlobalEventBus.post(new AcquisitionPanelEvent(15, this));
                optimizePlotSetting();
            } catch (Exception e) {
                logger.error("Database Read Error", e);
            }

            mEmissionLinesPanel.initializeData(mSpectrumDataSet, mXYPlot, mXYLineDataset);
            doRemoveExistingMarkers();
            // Computed before initXrfAcquireSettings because the acquire request depends on it.
            mIsRohsAuto = MainFrame.isInRohsMode() && MainFrame.mConfigs.isRohsAutoMode;
            initXrfAcquireSettings();
        });
    }

    /**
     * Picks the first mode configuration for the current app type and builds a request from it. A
     * configuration without beam settings leaves the request untouched and shows a message.
     */
    private void initXrfAcquireSettings() {
        //setup Analyzer setting
        try {
            final List<ModeConfiguration> modeConfigs = SqliteDbObjLoader.getInstance().getModeConfigurationForType(BaseFrame.mAppType);
            if (modeConfigs != null && !modeConfigs.isEmpty()) {
                mSelectedModel = modeConfigs.get(0);
            }
            mXRFRasterSettingDialogPanel.setModel(mSelectedModel);
            if (mSelectedModel != null && mSelectedModel.getBeamSettings() != null && !mSelectedModel.getBeamSettings().isEmpty()) {
                mXRFAcquireRequest = mXRFRasterSettingDialogPanel.getAcquireRequest(mIsRohsAuto);
                doUpdateScanButtonTitle();
            } else {
                MainFrame.showMessageDialog("No acquisition settings found.");
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Undoes onDisplay. It clears the tree, paging and selection, drops the settings dialog, and
     * removes the shot-type listener so the next onDisplay can add it again.
     */
    @Override
    public void onHide() {
        mTestTreeViewPanel.setLegendColorMap(null);
        mTestTreeViewPanel.clearAll();
        mPageViewTimes.clear();
        mXRFRasterSettingDialogPanel = null;
        resetToDefault();
        mShotTypeComboBox.removeActionListener(mShotTypeChangedListener);
    }

    @Override
    public void onResultSelected(final long testID) {
    }

    /**
     * Turns a streaming analyzer update into plotted spectra and, when chemistry is present, a
     * provisional result. The conversion runs on a background task, and the chart and results
     * panel are replaced in onAfter.
     */
    @Override
    public void onLiveUpdate(final XRFAcquireResponse acquireResponse) {
        logger.info("Got live update");
        BackgroundTask.runBackgroundTask(new BackgroundTask() {

            StringBuilder errMsg = new StringBuilder();
            ArrayList<Spectrum> mSpectra = new ArrayList<>();
            AnalysisResult liveUpdateResult = null;

            @Override
            public void onBefore() {
                super.onBefore();
            }

            // Copies one response spectrum. The coefficients are stored as [offset, slope], the
            // order the export code reads.
            private Spectrum getSpectrum(final XRFAcquireResponse.Spectrum input) {
                final Spectrum retval = new Spectrum();
                retval.setCoefficients(new double[]{input.energyOffset, input.energySlope});
                retval.setData(input.data);
                retval.setLiveTime(input.liveTime);
                retval.setRealTime(input.realTime);
                retval.setLiveTimeMultiplier(input.liveTimeMultiplier);
                retval.setFilterPosition(input.filterPos);
                retval.setVoltage(input.keV);
                retval.setCurrent(input.uA);
                return retval;
            }

            @Override
            public void onBackground() {

                final XRFAcquireResponse.ChemResult liveUpdateChem = acquireResponse.chemResult;
                if (liveUpdateChem != null) {
                    // A result is built only when the atomic numbers, percentages and
                    // uncertainties have equal lengths. Otherwise only the spectra are shown.
                    if ((liveUpdateChem.atomicNums.length == liveUpdateChem.percent.length) &&
                            (liveUpdateChem.atomicNums.length == liveUpdateChem.percentStdUncertainty.length)) {

                        final ApplicationType appType = mXRFAcquireRequest.appType;
                        liveUpdateResult = new AnalysisResult();
                        liveUpdateResult.setType(appType);

                        // RoHS types take the model name and base from the response when present.
                        // Other model-based types use the selected mode configuration's name, so
                        // mSelectedModel must be set for them.
                        if (appType == ApplicationType.Rohs || appType == ApplicationType.RohsPolymer || appType == ApplicationType.RohsAlloy) {
                            if (acquireResponse.modelName != null && !acquireResponse.modelName.isEmpty()) {
                                liveUpdateResult.setModelName(acquireResponse.modelName);
                            }
                            if (acquireResponse.base != null && !acquireResponse.base.isEmpty()) {
                                liveUpdateResult.setBase(acquireResponse.base);
                            }
                        } else if (mXRFAcquireRequest.appType.isModelBasedType()) {
                            liveUpdateResult.setModelName(mSelectedModel.getName());
                        }
                        liveUpdateResult.setDate(System.currentTimeMillis());


                        List<IChemInfo> chemInfoList = new ArrayList<>();
                        for (int i = 0; i < liveUpdateChem.atomicNums.length; i++) {
                            ChemInfo chemInfo = new ChemInfo();
                            chemInfo.setAtomicNumber(liveUpdateChem.atomicNums[i]);
                            chemInfo.setPercent(liveUpdateChem.percent[i]);
                            chemInfo.setUncertainty(liveUpdateChem.percentStdUncertainty[i]);
                            chemInfo.setType(liveUpdateChem.type[i]);
                            chemInfoList.add(chemInfo);
                        }
                        liveUpdateResult.setChemistry(chemInfoList);
                        // check grade match result from live update
                        AcquisitionResponseUtil.fillGradeMatchResult(acquireResponse, liveUpdateResult);
                    }
                }
                // Null spectra are skipped, so numbering follows the non-null entries. Spectra [a,
                // null, b] are plotted as Beam 0 and Beam 1.
                for (int i = 0; i < acquireResponse.spectra.length; i++) {

                    if (acquireResponse.spectra[i] != null) {
                        mSpectra.add(getSpectrum(acquireResponse.spectra[i]));
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();

                if (errMsg.length() > 0) {
                    JOptionPane.showMessageDialog(MainFrame.mLayeredPane, errMsg);
                } else if (!mSpectra.isEmpty()) {

                    mSpectrumDataSet.removeAll();
                    int i = 0;
                    for (Spectrum spectrum : mSpectra) {
                        mSpectrumDataSet.addSpectrum(spectrum, "Beam " + i++);
                    }
                    // The results panel opens only when a chemistry result was built. The tree
                    // legend is refreshed so series colours match.
                    if (liveUpdateResult != null) {
                        Utils.configureResultDisplaySettings(liveUpdateResult, mResultsPanel, false);
                        mResultsPanel.setResult(liveUpdateResult, null, true, false, false);
                        toggleResultsPanel(true);
                    }
                    mTestTreeViewPanel.setLegendColorMap(mXYPlot.getLegendItems());
                }
            }
        });
    }

    /**
     * Exports one finished result with the current export options, using the default CSV and
     * multi-PDF file names. The descriptor is built from the result's type ordinal, test id, date,
     * model name and averaging flag.
     */
    private void doAutoResultExport(final AnalysisResult result) {
        if (result == null) {
            MainFrame.showMessageDialog("No result to export");
            return;
        }

        final IAnalysisResultDescriptor resultDescriptor = new AnalysisResultDescriptor(
                result.getType().ordinal(),
                result.getTestId(),
                result.getDate(),
                result.getModelName(),
                result.isAverageResult());

        ResultExportUtil.doExportByFormat(mExportOptionsPanel, mExportController, new DisplaySettingsController(), Arrays.asList(resultDescriptor)
                , ResultExportUtil.getDefaultExportCsvFilename()
                , ResultExportUtil.getDefaultExportPdfMultiFilename());
    }

    /**
     * Turns a tree selection into plotted spectra and, when it resolves to a single test, the info
     * and results panels. The panels are cleared first without collapsing the results split,
     * action 15 is posted, and an empty selection stops there.
     */
    @Override
    public void onNodeSelected(final ArrayList<DefaultJalraDexTreeNode> selectedNodes) {
        resetToDefault(false);
        mTestTreeViewPanel.setLegendColorMap(null);
        mGlobalEventBus.post(new AcquisitionPanelEvent(15, this));

        if (selectedNodes == null || selectedNodes.isEmpty()) return;

        mSelectedTests = selectedNodes;
        String beamName = "";
        NGXAcquisition acquisition;

        switch (mSelectedShotType) {
            case UserShots:
                // Every selected node's spectra are plotted, but the result, calibration details
                // and test info are shown only when the selection covers exactly one result id.
                // Action 14 is posted when at least one result is involved.
                final Set<Integer> resultIds = new HashSet<>();

                IAnalysisResultDescriptor resultDescriptor;
                for (DefaultJalraDexTreeNode selectedNode : selectedNodes) {
                    resultDescriptor = null;
                    DefaultJalraDexTreeNode resultNode;
                    switch (selectedNode.getType()) {
                        case ResultDescriptor:
                            resultDescriptor = (IAnalysisResultDescriptor) selectedNode.getUserObject();
                            break;
                        case Attachment:
                            resultNode = (DefaultJalraDexTreeNode) selectedNode.getParent();
                            resultDescriptor = (IAnalysisResultDescriptor) resultNode.getUserObject();
                            break;
                    }
                    if (resultDescriptor != null) {
                        resultIds.add(resultDescriptor.getTestId());
                    }
                    addAllSpectra(selectedNode);
                }

                if (resultIds.size() >= 1) {
                    if (resultIds.size() == 1) {
                        final AnalysisResult result = SqliteDbObjLoader.getInstance().getUserResultById(resultIds.stream().iterator().next());
                        if (result != null) {
                            Utils.configureResultDisplaySettings(result, mResultsPanel, true);
                            CalDetailsController calDetailsController = new CalDetailsController();
                            CalDetailsProvider provider = new CalDetailsProvider(calDetailsController);
                            mResultsPanel.setCalDetailsProvider(provider);
                            mResultsPanel.setResult(result, null, true, false, true);
                            mTestInfoPanel.setTest(result, mScanNum > 0);
                            if (mTestInfoPanel.isTestInfoAvailable()) {
                                mTestInfoPanel.setVisible(true);
                                mInfoPanel.setVisible(true);
                                // Adding mInfoPanel here moves it into the chart column, since a
                                // component has one parent. The final block below may move it
                                // again.
                                mInfoPanel.add(mTestInfoPanel, "grow 50, push, h 105!");
                                mLeftVerticalPanelWithChart.add(mInfoPanel, "hidemode 3, grow");
                            }
                            toggleResultsPanel(true);
                        }
                    }
                }

                if (resultIds.size() > 0) {
                    mGlobalEventBus.post(new AcquisitionPanelEvent(14, this));
                }
                // With one plotted series, its key up to the first comma becomes the beam name for
                // the raster info panel.
                if (mSpectrumDataSet.getSeriesCount() == 1) {
                    beamName = mSpectrumDataSet.getSeriesKey(0).toString().split(",")[0];
                }
                break;

            // Picking a standard plots all its acquisitions. Standard details and calibrations
            // show only when exactly one acquisition results.
            case CalShots:
                final Set<DefaultJalraDexTreeNode> selectedAcqNodes = new HashSet<>();
                for (DefaultJalraDexTreeNode node : selectedNodes) {
                    switch (node.getType()) {
                        case Spectrum:
                            selectedAcqNodes.add((DefaultJalraDexTreeNode) node.getParent());
                            addAllSpectra(node);
                            break;
                        case Standard:
                            final Enumeration<TreeNode> acqNodes = node.children();
                            while (acqNodes.hasMoreElements()) {
                                final DefaultJalraDexTreeNode acqNode = (DefaultJalraDexTreeNode) acqNodes.nextElement();
                                selectedAcqNodes.add(acqNode);
                                addAllSpectra(acqNode);
                            }
                            break;
                        case Acquisition:
                            selectedAcqNodes.add(node);
                            addAllSpectra(node);
                            break;
                    }
                }

                if (selectedAcqNodes.size() == 1) {
                    mSelectedAcquisition = selectedAcqNodes.iterator().next();
                    acquisition = (NGXAcquisition) mSelectedAcquisition.getUserObject();
                    mInfoPanel.setVisible(true);

                    DefaultJalraDexTreeNode standardNode = (DefaultJalraDexTreeNode) mSelectedAcquisition.getParent();
                    mStandardButton.setText(standardNode.toString());
                    mIdTimestampLabel.setText(mSelectedAcquisition.toString() + " / " + acquisition.getId());

                    updateCalibrationsInfo(acquisition.getId());
                }
                break;

            // mSelectedAcquisition ends as the last link node visited. The result and info are
            // shown only when all picked nodes share one acquisition id; otherwise the field is
            // cleared.
            case XCalShots:
                final Set<Integer> acqIds = new HashSet<>();
                for (DefaultJalraDexTreeNode node : selectedNodes) {
                    switch (node.getType()) {
                        case Spectrum:
                            mSelectedAcquisition = (DefaultJalraDexTreeNode) node.getParent();
                            acqIds.add(((AcquisitionsToResults) mSelectedAcquisition.getUserObject()).getAcquisitionId());
                            addAllSpectra(node);
                            break;
                        case Standard:
                            final Enumeration<TreeNode> resNodes = node.children();
                            while (resNodes.hasMoreElements()) {
                                mSelectedAcquisition = (DefaultJalraDexTreeNode) resNodes.nextElement();
                                acqIds.add(((AcquisitionsToResults) mSelectedAcquisition.getUserObject()).getAcquisitionId());
                                addAllSpectra(mSelectedAcquisition);
                            }
                            break;
                        case AcqToRes:
                            mSelectedAcquisition = node;
                            acqIds.add(((AcquisitionsToResults) mSelectedAcquisition.getUserObject()).getAcquisitionId());
                            addAllSpectra(mSelectedAcquisition);
                            break;
                    }

                }
                if (acqIds.size() == 1) {
                    acquisition = SqliteDbObjLoader.getInstance().getAcquisition(acqIds.stream().iterator().next());
                    final AnalysisResult result = SqliteDbObjLoader.getInstance().getResultForAcquisition(acquisition);
                    if (result != null) {
                        Utils.configureResultDisplaySettings(result, mResultsPanel, true);
                        mResultsPanel.setResult(result, null, false, true, true);
                        toggleResultsPanel(true);
                    }
                    DefaultJalraDexTreeNode standardNode = (DefaultJalraDexTreeNode) mSelectedAcquisition.getParent();
                    mInfoPanel.setVisible(true);
                    mStandardButton.setText(standardNode.toString());
                    mIdTimestampLabel.setText(mSelectedAcquisition.toString() + " / " + acquisition.getId());

                    updateCalibrationsInfo(acquisition.getId());
                } else {
                    mSelectedAcquisition = null;
                }
                break;

            // Spectrum nodes are plotted but do not count as a selected acquisition. The info
            // shows only for exactly one acquisition node that has children.
            case ShotsWithNoStandard:
                final Set<DefaultJalraDexTreeNode> selectedAcqNodesWithoutStd = new HashSet<>();

                for (DefaultJalraDexTreeNode node : selectedNodes) {
                    switch (node.getType()) {
                        case Acquisition:
                            selectedAcqNodesWithoutStd.add(node);
                            break;
                    }
                    addAllSpectra(node);
                }
                if (selectedAcqNodesWithoutStd.size() == 1) {
                    mSelectedAcquisition = selectedAcqNodesWithoutStd.iterator().next();
                    if (mSelectedAcquisition.getChildCount() > 0) {
                        acquisition = (NGXAcquisition) mSelectedAcquisition.getUserObject();
                        mInfoPanel.setVisible(true);
                        mStandardButton.setText(SET_STANDARD_TEXT);
                        mIdTimestampLabel.setText(mSelectedAcquisition.toString() + " / " + acquisition.getId());
                        mCalibrationLabel.setText("-");
                    }
                }
                break;
        }

        // One series shows its test conditions, with the info panel beside them in the bottom
        // strip. With more series, or none, the info panel moves back into the chart column.
        if (mSpectrumDataSet.getSeriesCount() == 1) {
            mRasterInfoPanel.testConditions(mSpectrumDataSet.getSpectrumAt(0), beamName);
            mRasterInfoPanel.setVisible(true);
            mBottomPanel.add(mInfoPanel, "hidemode 3, split");
            mBottomPanel.add(mRasterInfoPanel, "hidemode 3, grow, pushy");
            mBottomPanel.setVisible(true);
        } else {
            mLeftVerticalPanelWithChart.add(mInfoPanel,"hidemode 3, grow");
        }
        mTestTreeViewPanel.setLegendColorMap(mXYPlot.getLegendItems());
        optimizePlotSetting();
    }

    /**
     * Adds to the chart every spectrum beneath a node. Spectrum and attachment nodes add
     * themselves, acquisition and link nodes add their spectrum children, and result descriptors
     * load each attachment's spectrum from disk. Standard nodes add nothing, so callers expand
     * them.
     */
    public void addAllSpectra(final DefaultJalraDexTreeNode rootNode) {
        if(rootNode == null) {
            return;
        }

        switch (rootNode.getType()) {
            case Spectrum: {
                final Spectrum spectra = (Spectrum) rootNode.getUserObject();
                mSpectrumDataSet.addSpectrum(spectra, rootNode.getSpectrumName());
                break;
            }

            case Attachment: {
                final Attachment spectraAttachment = (Attachment) rootNode.getUserObject();
                Spectrum spectra = SpectraUtil.getUserSpectra(spectraAttachment);
                mSpectrumDataSet.addSpectrum(spectra, rootNode.getSpectrumName());
                break;
            }

            case Acquisition:
            case AcqToRes: {
                final Enumeration childrenNodes = rootNode.children();
                while (childrenNodes.hasMoreElements()) {
                    final DefaultJalraDexTreeNode spectrumNode = (DefaultJalraDexTreeNode) childrenNodes.nextElement();
                    final Spectrum spectra = (Spectrum) spectrumNode.getUserObject();
                    mSpectrumDataSet.addSpectrum(spectra, spectrumNode.getSpectrumName());
                }
                break;
            }

            case ResultDescriptor: {
                final Enumeration childrenNodes = rootNode.children();
                while (childrenNodes.hasMoreElements()) {
                    final DefaultJalraDexTreeNode attachmentNode = (DefaultJalraDexTreeNode) childrenNodes.nextElement();
                    final Spectrum spectra = SpectraUtil.getUserSpectra((Attachment) attachmentNode.getUserObject());
                    mSpectrumDataSet.addSpectrum(spectra, attachmentNode.getSpectrumName());
                }
                break;
            }

        }
    }

    /**
     * Only action 1 reloads, and only after a range has been chosen; the reload runs on the event
     * thread.
     */
    @Subscribe
    public void onSettingsEvent(SettingsEvent event) {
        if (event.mAction == 1) {
            SwingUtilities.invokeLater(() -> {
                if (mStartDate != null && mEndDate != null) {
                    showTest(mStartDate, mEndDate);
                }
            });
        }
    }

    /**
     * A null event counts as auto mode off. The RoHS calibrations and the acquire request are
     * rebuilt for the new mode, and the scan button is updated. A request error is only logged,
     * which leaves the previous request in place.
     */
    @Subscribe
    public void onRohsAutoModeSelectionChangedEvent(RohsAutoModeSelectionChangedEvent event) {
        mIsRohsAuto = event != null && event.isAutoMode;
        mXRFRasterSettingDialogPanel.refreshAvailableRohsCalibrations();
        try {
            mXRFAcquireRequest = mXRFRasterSettingDialogPanel.getAcquireRequest(mIsRohsAuto);
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
        doUpdateScanButtonTitle();
    }

    /**
     * Makes the next onDisplay jump the date selector to the newest result again.
     */
    @Subscribe
    public void onLogOutEvent(LogoutEvent event) {
        mIsFirstUserTestOpened = true;
    }

    /**
     * Lists the calibration models behind the acquisition's standards, grouped by app type, as
     * HTML lines. Multiple-model types get their own line. Other types whose model sets are
     * identical share one line: two types each holding only M1 appear as A, B: M1. Order follows
     * HashMap iteration.
     */
    private void updateCalibrationsInfo(int acqId) {
        final Map<ApplicationType, Set<String>> modelNamesMap = new HashMap<>();
        final List<NGXStandard> standards = SqliteDbObjLoader.getInstance().getStandardsForAcquisition(acqId);
        for (NGXStandard standard : standards) {
            // Starts a new set when the type has none yet, or an empty one; otherwise it adds to
            // the existing set, so repeated model names collapse.
            modelNamesMap.compute(standard.getType(), (applicationType, strings) -> {
                final String modelName = standard.getModel().getName();
                if (strings != null && !strings.isEmpty()) {
                    strings.add(modelName);
                    return strings;
                }
                return new HashSet<String>() {{
                    add(modelName);
                }};
            });
        }

        final Set<ApplicationType> duplicateTypes = new HashSet<>();
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<ApplicationType, Set<String>> entry : modelNamesMap.entrySet()) {
            ApplicationType type = entry.getKey();
            if (type.isMultipleModelType()) {
                if (sb.length() > 0) {
                    sb.append("<br>");
                }
                sb.append(type.name()).append(": ").append(String.join(", ", entry.getValue()));
            } else {
                // A type already merged into an earlier line is skipped. Matches are found by an
                // empty symmetric difference, meaning equal sets.
                if (!duplicateTypes.contains(type)) {
                    final Set<ApplicationType> currentDuplicates = new HashSet<>();
                    for (Map.Entry<ApplicationType, Set<String>> entryToCheck : modelNamesMap.entrySet()) {
                        final ApplicationType typeToCheck = entryToCheck.getKey();
                        if (!typeToCheck.equals(type)
                                && !duplicateTypes.contains(typeToCheck)
                                && Sets.symmetricDifference(entry.getValue(), entryToCheck.getValue()).isEmpty()) {
                            currentDuplicates.add(typeToCheck);
                        }
                    }
                    duplicateTypes.addAll(currentDuplicates);
                    if (sb.length() > 0) {
                        sb.append("<br>");
                    }
                    sb.append(type.name());
                    if (!currentDuplicates.isEmpty()) {
                        for (ApplicationType duplicate : currentDuplicates) {
                            sb.append(", ").append(duplicate.name());
                        }
                    }
                    sb.append(": ").append(String.join(", ", entry.getValue()));
                }
            }
        }

        mCalibrationLabel.setText("<html>" + sb + "</html>");
    }

    /**
     * Switches on mSelectedShotType, not on the argument, so callers set the field first.
     * UserShots shows the test-info panel and prompt checkbox. The other types show the standard
     * and calibration block instead.
     */
    private void updateInfoAndResultPanels(final ShotTypes selectedShotType) {
        switch (mSelectedShotType){
            case UserShots:
                mInfoPanel.add(mTestInfoPanel, "grow 50, push, wmax pref, h 105!");
                mInfoPanel.remove(mLeftInfoPanel);
                mTestInfoPromptCheckBox.setVisible(true);
                break;
            case CalShots:
            case XCalShots:
            case ShotsWithNoStandard:
                mInfoPanel.remove(mTestInfoPanel);
                mInfoPanel.add(mLeftInfoPanel);
                mTestInfoPromptCheckBox.setVisible(false);
            default:
                break;

        }
    }

    /**
     * A saved sample id changes the UserShots node labels, so the tree is reloaded when those
     * labels are shown.
     */
    @Override
    public void onTestInfoSaved() {
        if(mShowSampleIdInTestTree && mSelectedShotType == ShotTypes.UserShots){
            showTest(mStartDate, mEndDate);
        }
    }

    /**
     * Clears the abort and in-progress flags and resets the scan button, so a cancelled prompt
     * leaves the panel ready to scan.
     */
    @Override
    public void onTestCanceled() {
        mAbortScan = false;
        mIsTestInProgress = false;
        mScanButton.setTestInProgress(false);
    }

    /**
     * Handled only while the panel is on screen. The result goes through the normal finish path
     * with a null error, so it is saved and counts as a success.
     */
    @Subscribe
    public void onCalibrationCompleteEvent(final CalibrationCompleteEvent event) {
        if(this.isShowing()) {
            final AnalysisResult result = event != null ? event.getResult() : null;
            if (result != null) {
                onScanFinish(result, null, null, event.getStatusCode(), null);
            }
        }
    }
}
