/*
 * Shows the standards of the selected calibration model as a tree of standard, acquisition and
 * spectrum nodes, and shoots calibration spectra for them on the XRF analyzer. Event-bus handlers
 * set the application type, mode config name, base name and model. doRefresh then rebuilds the
 * tree from SqliteDbObjLoader on a background task. Selecting nodes plots their spectra and picks
 * the standard that doScan shoots. doScan either runs one analyzer scan, whose onScanFinish
 * callback adds the new acquisition to the tree and drives repeats and auto increment, or, with
 * Auto Calibration checked, hands a list of standards to startAutoCalScan to shoot in turn at
 * their sample positions. Live updates replace the plot while a shot runs, and deletion unshares
 * and deletes acquisitions before pruning the tree.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.ThreadUtils;
import com.jalradex.common.AutoCalTableModel;
import com.jalradex.common.BaseSpectrumXYDataset;
import com.jalradex.common.NgxSpectrumXYDataset;
import com.jalradex.components.AcquirePanel;
import com.jalradex.components.DefaultJalraDexTreeNode;
import com.jalradex.components.EmissionLinesPanel;
import com.jalradex.components.NgxEmissionLinesPanel;
import com.jalradex.components.PBButton;
import com.jalradex.controllers.AutoCalController;
import com.jalradex.controllers.StandardController;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.InvalidateModelEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.events.TestInProgressEvent;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFAcquireResponse;
import com.jalradex.ngdata.AcquisitionsToResults;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.NGXStandardsToAcquisitions;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.AcquisitionParamsUtil;
import com.jalradex.utils.AnalyzerControl;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.LineUtils;
import com.jalradex.utils.LinesUtils;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.TemplateImportUtils;
import com.jalradex.utils.TreeNodeFactory;
import com.jalradex.utils.Utils;
import com.jalradex.utils.XRFAcquireRequestUtil;
import com.jalradex.view.BaseRasterInfoPanel;
import com.jalradex.view.acquisitions.RasterInfoPanel;
import com.jalradex.view.statusbar.StatusBar;
import com.jalradex.xrf.XRFHttpClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.TreeNode;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalAcquireSpectraPanel extends AcquirePanel
        implements AnalyzerControl.AnalyzerCallback, XRFHttpClient.LiveupdateCallback {

    private static final Logger logger = LoggerFactory.getLogger(CalAcquireSpectraPanel.class);

    /**
     * Model resolved by onBaseSelectedEvent or onInvalidateModelEvent. It supplies the standards
     * for doRefresh and the auto-cal table. It is cast to DerivativeCalModel when mIsDerivative is
     * set and to NGXModel otherwise.
     */
    private ICalibrationModel mModel;
    /**
     * Nodes from the latest onNodeSelected call, kept in selection order. doDeleteAcquisitions
     * works only on these.
     */
    private final List<DefaultJalraDexTreeNode> mSelectedNodes = new ArrayList<>();

    /**
     * Standard that doScan shoots and that onScanFinish appends new acquisitions to. It stays null
     * unless exactly one non-root node is selected; an acquisition or spectrum selection maps up
     * to its standard.
     */
    private DefaultJalraDexTreeNode mSelectedStandardNode;
    private JCheckBox mAutoIncrement;
    private JCheckBox mAutoCalibration;
    private PBButton mAutoCalSetupButton;
    private PBButton mAutoCalibrationConnection;

    /**
     * Switches request building, tree node types and model lookup to the derivative path. Set it
     * through setDerivative before base selection events arrive, because getModelByBaseName
     * receives it.
     */
    private boolean mIsDerivative = false;
    private String mBaseName;
    private ApplicationType mApplicationType;
    private String mModeCfgName;

    /**
     * Mirrors the latest TestInProgressEvent. While true, doScan returns without doing anything
     * and the auto-cal abort button also aborts the running analyzer scan.
     */
    private boolean mIsTestInProgress = false;

    private final StandardController mStandardController;
    /**
     * Holds the standards offered for auto calibration, with enabled flags and changer positions.
     * populateAutoCalSetup fills it, the configureAutoCal dialog edits it and doScan reads the
     * enabled rows.
     */
    private AutoCalTableModel mAutoCalSetupModel;


    public CalAcquireSpectraPanel() {
        super();
        // Resolves models by base name and supplies model-wide beam times when a standard has
        // none.
        mStandardController = new StandardController();

    }

    @Override
    protected JPanel createAcquirePanel() {
        mAutoIncrement = new JCheckBox("Auto Increment");
        mAutoCalibrationConnection = new PBButton("Auto Cal Connection");
        mAutoCalibrationConnection.setVisible(false);

        mAutoCalibration = new JCheckBox("Auto Calibration");
        // Runs on every check-state change. The scan button is told first so it matches the box in
        // both branches. When the serial port cannot be opened, unchecking the box fires this
        // listener again with DESELECTED, which closes the connection and hides the auto-cal
        // buttons.
        mAutoCalibration.addItemListener(e -> {
            mScanButton.setAutoCalOn(mAutoCalibration.isSelected());
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (AutoCalController.getInstance().openACSSerialPort()) {
                    // A forced reset rebuilds the auto-cal table from the current model's
                    // standards each time auto calibration is switched on.
                    populateAutoCalSetup(true);
                    // Ping results recolour the connection button green or red. A disconnect
                    // unchecks the box, and the deselect branch below then closes the connection.
                    AutoCalController.getInstance().setPingListener(new AutoCalController.AutoCalPingListener() {
                        @Override
                        public void handlePingResult(boolean connected) {
                            if (connected) {
                                mAutoCalibrationConnection.setText("Auto Cal Connected");
                                mAutoCalibrationConnection.setBackground(Color.GREEN);
                            } else {
                                mAutoCalibrationConnection.setText("Auto Cal Disconnected");
                                mAutoCalibrationConnection.setBackground(Color.red);
                            }
                        }
                        @Override
                        public void handleDisconnect() {
                            mAutoCalibration.setSelected(false);
                        }
                    });
                    mAutoCalibrationConnection.setVisible(true);
                    mAutoCalSetupButton.setVisible(true);
                } else {
                    MainFrame.showMessageDialog("AutoCal machine not found, please check the connection", "Error", JOptionPane.ERROR_MESSAGE);
                    mAutoCalibration.setSelected(false);
                }
            } else {
                AutoCalController.getInstance().closeConnection();
                mAutoCalibrationConnection.setVisible(false);
                mAutoCalSetupButton.setVisible(false);
            }
        });

        mAutoCalSetupModel = new AutoCalTableModel();
        mAutoCalSetupButton = new PBButton();
        mAutoCalSetupButton.setContentAreaFilled(false);
        mAutoCalSetupButton.setBorder(BorderFactory.createEmptyBorder());
        mAutoCalSetupButton.setIcon(IconFactory.createIcon("/icons/svg/gear.svg", 20, 20));
        mAutoCalSetupButton.setVisible(false);
        mAutoCalSetupButton.addActionListener(e -> configureAutoCal());

        // Placeholder root until doRefresh installs the root built from the model.
        mTestTreeViewPanel.setRootNode(new DefaultJalraDexTreeNode("Standards"));

        JPanel controlPanel = new JPanel(new MigLayout("fill, insets 0"));
        controlPanel.add(mDeleteAcquisition, "growx, pushx");

        // With hidemode 3, hidden components take no space, so the auto-cal controls and the
        // auto-repeat panel can share one row depending on which onBaseSelectedEvent shows.
        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(mAutoIncrement, "split, grow, hidemode 3");
        panel.add(mAutoCalibration, "grow, hidemode 3");
        panel.add(mAutoCalibrationConnection, "hidemode 3, w pref!, split 2");
        panel.add(mAutoCalSetupButton, "hidemode 3");
        panel.add(mAutoRepeatPanel, "grow, hidemode 3");
        panel.add(mScanButton.getUIComponent(), "newline, grow, wrap");
        panel.add(mSearchTextField, "h 28:28:28, grow, split 2, flowy");
        panel.add(mTestTreeViewPanel, "push, grow, wrap, gapy 0");
        panel.add(controlPanel, "growx, pushx, w 50%");

        return panel;
    }

    @Override
    protected JPanel createChartPanel() {
        // The chart takes 80% of the height. The raster info panel below it stays hidden until
        // onNodeSelected finds exactly one plotted spectrum.
        JPanel retval = new JPanel(new MigLayout("fill"));
        retval.add(mLibzChartPanel, "push, grow, h 80%, wrap");
        retval.add(mRasterInfoPanel, "push, grow, hmax pref, hidemode 3");
        return retval;
    }

    /**
     * Returns true only when "Confirm" is pressed. "Confirm" sits at index 0, which equals
     * YES_OPTION. "Cancel" is the default button, and closing the window returns CLOSED_OPTION, so
     * both give false.
     */
    private static boolean getUserConfirmation(Component parentComponent, String message) {

        // display the JOptionPane showOptionDialog
        Object[] options = {"Confirm", "Cancel"};
        String title = "Confirmation";

        // A read-only, transparent, 30-column JTextArea with word wrap lets long messages break
        // over several lines instead of widening the dialog.
        JTextArea messageWrapper = new JTextArea(message, 0, 30);
        messageWrapper.setBorder(BorderFactory.createEmptyBorder());
        messageWrapper.setOpaque(false);
        messageWrapper.setEditable(false);
        messageWrapper.setFocusable(false);
        messageWrapper.setLineWrap(true);
        messageWrapper.setWrapStyleWord(true);
        // Sizing the area to its preferred size before showing lets the option pane lay out the
        // wrapped text at that width.
        messageWrapper.setSize(messageWrapper.getPreferredSize());

        int n = JOptionPane.showOptionDialog(parentComponent, messageWrapper, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[options.length-1]); //default button title
        return n == JOptionPane.YES_OPTION;
    }

    /**
     * When the application type shares acquisitions with no other type, only the link to this
     * standard is removed. Otherwise every standard linked to the acquisition loses it, which
     * reaches other shared modes. Only after unlinking is the acquisition row itself deleted.
     */
    private void deleteAcquisition(NGXAcquisition acquisition, NGXStandard standard) {
        SqliteDbObjLoader dbLoader = SqliteDbObjLoader.getInstance();
        List<ApplicationType> sharedTypes = Utils.getSharedAppTypes(mApplicationType, false);
        if (sharedTypes.isEmpty()) {
            dbLoader.unshareAcquisitionFromStandard(acquisition, standard);
        } else {
            for (NGXStandard std : dbLoader.getStandardsForAcquisition(acquisition.getId())) {
                dbLoader.unshareAcquisitionFromStandard(acquisition, std);
            }
        }

        logger.info("Deleting acquisition: {}", acquisition.getId());
        dbLoader.deleteAcquisition(acquisition.getId());
    }

    @Override
    protected void doDeleteAcquisitions() {
        // Does nothing with an empty selection or when the user cancels the confirmation.
        if (!mSelectedNodes.isEmpty()) {
            boolean confirm = getUserConfirmation(getRootPane(),
                    "Do you want to remove selected acquisitions? This will affect any shared modes also");
            if (confirm) {
                // Tree edits are collected and applied only after the loop, so getParent lookups
                // for later selected nodes still see the original tree.
                Set<DefaultJalraDexTreeNode> treeNodesToRemoveChildren = new HashSet<>();
                Set<DefaultJalraDexTreeNode> treeNodesToRemove = new HashSet<>();
                // Acquisition ids already deleted in this pass. Selecting both spectra of
                // acquisition 42, or a standard plus one of its acquisitions, deletes 42 only
                // once.
                Set<Integer> acqsDeleted = new HashSet<>();
                for (DefaultJalraDexTreeNode node : mSelectedNodes) {
                    DefaultJalraDexTreeNode.NodeType type = node.getType();
                    switch (type) {
                        // A standard node loses all its acquisitions and its children, but the
                        // standard node itself stays in the tree.
                        case Standard: {
                            NGXStandard standard = (NGXStandard)node.getUserObject();

                            List<NGXAcquisition> acquisitionList = SqliteDbObjLoader.getInstance().
                                    getAcquisitionsForStandard(standard.getId());
                            for (NGXAcquisition calShot : acquisitionList) {
                                if (acqsDeleted.add(calShot.getId())) {
                                    deleteAcquisition(calShot, standard);
                                }
                            }

                            treeNodesToRemoveChildren.add(node);
                        } break;
                        // An AcqToRes node is resolved to its acquisition through the database.
                        // The parent node is taken as the owning standard.
                        case Acquisition:
                        case AcqToRes: {
                            NGXAcquisition acquisition = getAcquisitionFromTreeNode(node);
                            NGXStandard standard = (NGXStandard)((DefaultJalraDexTreeNode)node.getParent()).getUserObject();
                            if (acquisition != null && acqsDeleted.add(acquisition.getId())) {
                                deleteAcquisition(acquisition, standard);
                            }

                            treeNodesToRemove.add(node);
                        } break;
                        // A single spectrum is never deleted alone. Its whole parent acquisition
                        // is deleted and that acquisition node is removed; the grandparent is the
                        // standard.
                        case Spectrum: {
                            DefaultJalraDexTreeNode acqNode = (DefaultJalraDexTreeNode)node.getParent();
                            NGXAcquisition acquisition = getAcquisitionFromTreeNode(acqNode);
                            NGXStandard standard =
                                    (NGXStandard)((DefaultJalraDexTreeNode)node.getParent().getParent()).getUserObject();

                            if (acquisition != null && acqsDeleted.add(acquisition.getId())) {
                                deleteAcquisition(acquisition, standard);
                            }

                            treeNodesToRemove.add((DefaultJalraDexTreeNode)node.getParent());
                        } break;
                        default:
                            break;
                    }
                }

                for (DefaultJalraDexTreeNode nodeToRemoveChildren : treeNodesToRemoveChildren) {
                    nodeToRemoveChildren.removeAllChildren();
                }

                for (DefaultJalraDexTreeNode nodeToRemove : treeNodesToRemove) {
                    mTestTreeViewPanel.removeNode(nodeToRemove);
                }

                mTestTreeViewPanel.refreshTree();
            }
        }
    }

    /**
     * These factories supply the XRF line utilities, emission lines panel, raster info panel,
     * renderer and dataset types that the base panel builds its chart from.
     */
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
        return true;
    }

    @Subscribe
    public void onTestInProgressEvent(TestInProgressEvent event) {
        mIsTestInProgress = event.mIsTestInProgress;
    }

    @Override
    protected void doScan(final boolean isFirstInSeries) {
        // A scan already running, reported through TestInProgressEvent, makes a new request a
        // silent no-op.
        if (mIsTestInProgress) {
            return;
        }
        if (mSelectedStandardNode == null) {
            JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "No standard selected.");
            return;
        }

        // For a non-Alloy application type in the shared list, a standard with the same name under
        // Alloy blocks the shot; the user is told to shoot it in Alloy mode.
        if (mApplicationType != ApplicationType.Alloy && Utils.getSharedAppTypes(null, true).contains(mApplicationType)) {
            IStandard alloyStandard = SqliteDbObjLoader.getInstance()
                    .getStandardByName(mSelectedStandardNode.toString(), ApplicationType.Alloy);
            if (alloyStandard != null) {
                MainFrame.showMessageDialog("Please shoot shared modes in Alloy mode");
                return;
            }
        }

        // A derivative model takes the mode configuration of its underlying NGX model. Otherwise
        // the configuration is looked up by application type and mode config name.
        final ModeConfiguration modeConfig;
        if (mIsDerivative) {
            DerivativeCalModel dcm = (DerivativeCalModel)mModel;
            modeConfig = ((NGXModel)dcm.getModel()).getModeConfiguration();
        } else {
            modeConfig = ModeConfigUtils.getModeConfig(mApplicationType, mModeCfgName);
        }

        if (modeConfig.getBeamSettings() == null || modeConfig.getBeamSettings().size() == 0) {
            JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "No acquisition settings found.");
            return;
        }

        // With no stored IP address, the user is prompted. Cancelling the prompt (null) abandons
        // the scan; otherwise the new address is broadcast so other listeners store it.
        String ip = MainFrame.mConfigs.ipAddress;
        if (StringUtils.isEmptyString(ip)) {
            ip = MainFrame.getIPAddress();
            if (ip == null) {
                return;
            }
            mGlobalEventBus.post(new SetIPAddressEvent(ip));
        }

        final AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);

        // A response of 1 runs the energy calibration instead of this scan and -1 cancels it. Any
        // other response continues with the scan.
        if (StatusBar.mEnergyCalNeeded) {
            int response = MainFrame.mEnergyCalReminder.getConfirmation();
            if (response == 1) {
                doCalibration();
                return;
            } else if (response == -1) {
                mScanButton.setTestInProgress(false);
                return;
            }
        }

        // Clears the plot and tree legend colours so only spectra from the coming shot are shown.
        mSpectrumDataSet.removeAll();
        mTestTreeViewPanel.setLegendColorMap(null);

        // With auto calibration checked, this branch always returns. It either starts the changer
        // run or reports that the changer has disconnected.
        if (mAutoCalibration.isSelected()) {
            if (AutoCalController.getInstance().isConnected()) {
                List<AutoCalTableModel.AutoCalTableDataObject> standards = mAutoCalSetupModel.getEnabledStandards();
                // ask if user wants to skip the standards already shot
                List<Integer> standardIds = standards.stream().flatMap(autoCalTableDataObject -> Stream.of(autoCalTableDataObject.getStandard().getId()))
                        .collect(Collectors.toList());
                // Example: enabled standards with ids 1, 2 and 3, where only 2 already has
                // acquisitions. If the user confirms skipping, only 1 and 3 are shot; otherwise
                // all three are shot again.
                List<NGXStandardsToAcquisitions> alreadyShotStandards = SqliteDbObjLoader.getInstance().getStandardsAndAcquisitions(standardIds);
                if (alreadyShotStandards != null && !alreadyShotStandards.isEmpty()) {
                    if (MainFrame.getUserConfirmation(MainFrame.mLayeredPane,
                            "Some standards are already shot. Should auto calibration skip those standards?")) {
                        List<Integer> alreadyShotStandardIds = alreadyShotStandards.stream()
                                .flatMap(stdToAcq -> Stream.of(stdToAcq.getStandardId())).collect(Collectors.toList());
                        standards = standards.stream().filter(
                                autoCalTableDataObject -> !alreadyShotStandardIds.contains(autoCalTableDataObject.getStandard().getId()))
                                .collect(Collectors.toList());
                    }
                }

                startAutoCalScan(modeConfig, ip, standards);
                return;
            } else {
                MainFrame.showMessageDialog("AutoCal machine disconnected, please check the connection or re-setup the machine if necessary", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        NGXStandard standard = (NGXStandard)mSelectedStandardNode.getUserObject();
        XRFAcquireRequest xrfAcquireRequest = getAcquireRequest(modeConfig, standard);
        // A null request means getAcquireRequest has already shown the error, so only the scan
        // button's in-progress state is reset.
        if (xrfAcquireRequest == null) {
            mScanButton.setTestInProgress(false);
            return;
        }

        // Shows live updates here through onLiveUpdate and reports through this panel's
        // AnalyzerCallback methods. The first shot in a series starts at once. Later shots wait
        // the auto-repeat delay, converted from seconds to milliseconds (a delay of 5 gives
        // 5000L), or 0 when auto repeat is off.
        analyzerControl.doXRFScan(ip, mApplicationType, standard, xrfAcquireRequest, MainFrame.mLayeredPane, this, this, mScanAbortButton, null, !mIsDerivative, false, isFirstInSeries ? 0L :
                (mAutoRepeatPanel.isAutoRepeatOn() ? mAutoRepeatPanel.getDelayBetweenShots() : 0) * 1000L);
    }

    private XRFAcquireRequest getAcquireRequest(ModeConfiguration modeCfg, NGXStandard standard) {
        // A standard's own beam times string overrides the model's times when it parses to values.
        int[] customBeamTimes = ModelUtils.getBeamTestTimeFromString(standard.getBeamTimes());
        StringBuilder errorMessage = new StringBuilder();
        // The calibration path passes an air flag: true when the selected standard node's name
        // contains "air" in any case. startAutoCalScan therefore selects the node before calling
        // this method.
        XRFAcquireRequest xrfAcquireRequest = mIsDerivative
                ? XRFAcquireRequestUtil.getAcquireRequestForDerivative((DerivativeCalModel)mModel, customBeamTimes)
                : XRFAcquireRequestUtil.getAcquireRequestForCalibration((NGXModel)mModel, ModelUtils.getBeamConfigs(modeCfg), customBeamTimes,
                mSelectedStandardNode.toString().toLowerCase().contains("air"), errorMessage);
        // A missing request or one with no conditions produces a default message, unless the util
        // has already written a more specific one.
        if (xrfAcquireRequest == null || xrfAcquireRequest.conditions == null
                || xrfAcquireRequest.conditions.length == 0) {
            if (errorMessage.length() == 0) {
                errorMessage.append("No beam settings or standard beam times found")
                        .append("\nPlease ensure test times match available beam settings");
            }
        } else if (mIsDerivative) {
            Map<String, String> map = new HashMap<>();
            XRFAcquireRequestUtil.populateConditionCodeMap(map, mApplicationType, xrfAcquireRequest.conditions);
            xrfAcquireRequest.params.put("conditionCode", XRFAcquireRequestUtil.serializeMap(map));

            xrfAcquireRequest.params.put("isCalibration", true);
        }

        // Any message, including one the util wrote for a request that has conditions, is shown,
        // and null is returned so callers stop.
        if (errorMessage.length() > 0) {
            MainFrame.showMessageDialog(errorMessage.toString());
            return null;
        }
        return xrfAcquireRequest;
    }

    private void startAutoCalScan(ModeConfiguration modeConfiguration, String ipAddress,
                                  List<AutoCalTableModel.AutoCalTableDataObject> standardsToShoot) {
        final AutoCalController controller = AutoCalController.getInstance();

        PBButton abortButton = new PBButton("Abort Auto Calibration");
        abortButton.setBackground(BaseFrame.LIGHT_RED);
        // Aborts the running analyzer scan, if any, before telling the controller to stop. The
        // loop below also checks that abort flag before each standard.
        abortButton.addActionListener(e -> {
            if (mIsTestInProgress) {
                doAbortScan(null);
            }
            controller.abortAutoCal();
        });

        OverlayLoadingBackgroundTask autoCalTask = new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane, abortButton, null) {
            @Override
            public void onBackground() {
                final AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);
                // Stops before the next standard once the run is aborted or the changer
                // disconnects. Standards with no node in the tree are skipped.
                for (AutoCalTableModel.AutoCalTableDataObject object : standardsToShoot) {
                    if (controller.isAborted() || !controller.isConnected()) break;

                    NGXStandard standard = (NGXStandard) object.getStandard();
                    DefaultJalraDexTreeNode node = mTestTreeViewPanel.getNodeByName(standard.getName());
                    if (node != null) {
                        try {
                            // The node is selected on a separate thread, and get() waits for it.
                            // mSelectedStandardNode is therefore set before getAcquireRequest
                            // reads its name. A failed selection skips this standard.
                            ThreadUtils.IO_THREADS.submit(()-> {
                                mTestTreeViewPanel.doSelectNode(node);
                                mTestTreeViewPanel.scrollToTreePath();
                            }).get();
                        } catch (Exception e) {
                            CalAcquireSpectraPanel.this.LOGGER.info("Error selecting node ", e);
                            continue;
                        }
                        mLoadingPane.mLabel.setText("Moving to sample:  " + standard.getName());
                        mLoadingPane.mSecondLabel.setVisible(true);
                        // The label shows getIndex, while the changer is moved with
                        // getAutoCalIndex.
                        mLoadingPane.mSecondLabel.setText("Target Location: " + object.getIndex());

                        final XRFAcquireRequest request = getAcquireRequest(modeConfiguration, standard);
                        if (request == null) {
                            continue;
                        }

                        // A failed move skips this standard without scanning it.
                        if (controller.moveToSample(object.getAutoCalIndex())) {
                            analyzerControl.doAutoCalScan(ipAddress, mApplicationType, standard, request, mLoadingPane, new AnalyzerControl.AnalyzerCallback() {
                                @Override
                                public void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition theTest, int statusCode, String msg) {
                                    // A non-empty message is shown as an error, replaced by "Auto
                                    // Cal aborted" when the run was aborted, and nothing is added
                                    // to the tree.
                                    if (!StringUtils.isEmptyString(msg)) {
                                        if (controller.isAborted()) {
                                            msg = "Auto Cal aborted";
                                        }
                                        MainFrame.showMessageDialog(msg, "Error", JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    if (theTest == null) {
                                        return;
                                    }

                                    // The new acquisition is linked to every related standard
                                    // before its node is built, matching the manual path in
                                    // onScanFinish.
                                    for (IStandard stdToShareWith : TemplateImportUtils.getStandardsToShareWith(standard)) {
                                        SqliteDbObjLoader.getInstance().shareAcquisitionWithStandard(theTest, (NGXStandard)stdToShareWith);
                                    }

                                    final DefaultJalraDexTreeNode testTreeNode = TreeNodeFactory.createTreeNode(theTest);
                                    final List<Spectrum> spectrumList = (List<Spectrum>)theTest.getSpectra();
                                    if (spectrumList != null) {
                                        for (int i = 0; i < spectrumList.size(); i++) {
                                            final Spectrum spectrum = spectrumList.get(i);
                                            // Spectrum nodes are numbered from 1 in spectra order.
                                            // The acquisition node is then added under this
                                            // standard's tree node.
                                            final DefaultJalraDexTreeNode spectrumNode = TreeNodeFactory.createTreeNode(spectrum, false, i + 1, -1L);
                                            testTreeNode.add(spectrumNode);
                                        }
                                    }
                                    node.add(testTreeNode);
                                }

                                @Override
                                public void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition acquisition, int statusCode, String errMsg,
                                    int conditionCode, boolean isLastTest) {
                                }

                                @Override
                                public void onAnalyzerRequestFinished(int statusCode, String msg, AnalysisResult result) { }
                            }, CalAcquireSpectraPanel.this, !mIsDerivative);
                        }
                    }
                }
            }
        };
        // Abort notifications from the changer cancel the background run.
        controller.setTestListener(new AutoCalController.AutoCalTestListener() {
            @Override
            public void handleAutoCalAbort() {
                autoCalTask.cancel();
            }

            @Override
            public void handlePositionValue(int value) {
                // Positions arrive 0-based and are shown 1-based: a value of 2 shows "Current
                // location: 3". A negative value clears and hides the label.
                if (value >= 0) {
                    int currentLoc = value + 1;
                    autoCalTask.mLoadingPane.mThirdLabel.setVisible(true);
                    autoCalTask.mLoadingPane.mThirdLabel.setText("Current location: " + currentLoc);
                } else {
                    autoCalTask.mLoadingPane.mThirdLabel.setText("");
                    autoCalTask.mLoadingPane.mThirdLabel.setVisible(false);
                }
            }
        });
        BackgroundTask.runBackgroundTask(autoCalTask);
    }

    @Override
    protected void doCalibration() {
        // Without a stored IP address, the energy calibration is skipped silently rather than
        // prompting as doScan does.
        String ipAddress = MainFrame.mConfigs.ipAddress;
        if (StringUtils.isEmptyString(ipAddress))
            return;

        final AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);
        JButton abortButton = new JButton("Abort Scan");
        abortButton.setBackground(BaseFrame.LIGHT_RED);
        abortButton.addActionListener(e -> analyzerControl.doXRFScanAbort(ipAddress));

        // The abort button sends an XRF abort to the same address. The scan button's in-progress
        // state is cleared as soon as doEnergyCal returns.
        analyzerControl.doEnergyCal(ipAddress, BaseFrame.mLayeredPane, this, abortButton);
        mScanButton.setTestInProgress(false);
    }

    /**
     * Only Acquisition and AcqToRes nodes are expanded, with every child added to the plot as a
     * spectrum under its node's name. A null node or any other type adds nothing.
     */
    private void addAllSpectra(DefaultJalraDexTreeNode acqNode) {
        if (acqNode != null) {
            if (acqNode.getType() == DefaultJalraDexTreeNode.NodeType.Acquisition ||
                    acqNode.getType() == DefaultJalraDexTreeNode.NodeType.AcqToRes) {
                Enumeration<TreeNode> spectraNodes = acqNode.children();
                while(spectraNodes.hasMoreElements()) {
                    DefaultJalraDexTreeNode spectraNode = (DefaultJalraDexTreeNode)spectraNodes.nextElement();
                    mSpectrumDataSet.addSpectrum(spectraNode.getUserObject(), spectraNode.getSpectrumName());
                }
            }
        }
    }

    @Override
    public void onNodeSelected(ArrayList<DefaultJalraDexTreeNode> selectedNodes) {
        // Selection state and the plot are rebuilt from scratch on every call, so a standard
        // chosen earlier does not survive a new selection.
        mSelectedNodes.clear();
        mSelectedStandardNode = null;
        mSpectrumDataSet.removeAll();

        mRasterInfoPanel.setVisible(false);

        mScanButton.reset(mApplicationType);

        if (selectedNodes == null || selectedNodes.size() == 0) {
            mDeleteAcquisition.setEnabled(false);
        } else {
            if (selectedNodes.size() == 1) {
                DefaultJalraDexTreeNode selectedNode = selectedNodes.get(0);
                // Selecting the root alone returns here, so the delete button, plot and scan
                // button configuration are left untouched.
                if (selectedNode.isRoot()) {
                    return;
                }
                mDeleteAcquisition.setEnabled(true);

                // An acquisition maps to its parent and a spectrum to its grandparent, so doScan
                // always shoots a standard node.
                if (selectedNode.getType() == DefaultJalraDexTreeNode.NodeType.Standard) {
                    mSelectedStandardNode = selectedNode;
                } else if (selectedNode.getType() == DefaultJalraDexTreeNode.NodeType.Acquisition ||
                        selectedNode.getType() == DefaultJalraDexTreeNode.NodeType.AcqToRes) {
                    mSelectedStandardNode = (DefaultJalraDexTreeNode) selectedNode.getParent();
                } else if (selectedNode.getType() == DefaultJalraDexTreeNode.NodeType.Spectrum) {
                    mSelectedStandardNode = (DefaultJalraDexTreeNode) selectedNode.getParent().getParent();
                }
            }

            for (DefaultJalraDexTreeNode selectedNode : selectedNodes) {
                mSelectedNodes.add(selectedNode);
                switch (selectedNode.getType()) {
                    // A standard plots the spectra of all its acquisitions, going through
                    // addAllSpectra for each child.
                    case Standard: {
                        Enumeration<TreeNode> children = selectedNode.children();
                        while(children.hasMoreElements()) {
                            addAllSpectra((DefaultJalraDexTreeNode)children.nextElement());
                        }
                    } break;
                    case Acquisition:
                    case AcqToRes:
                        addAllSpectra(selectedNode);
                        break;
                    case Spectrum:
                        mSpectrumDataSet.addSpectrum(selectedNode.getUserObject(), selectedNode.getSpectrumName());
                        break;
                    default:
                        break;
                }
            }

            // Exactly one plotted spectrum shows the raster info panel with the beam setting name
            // that getSpectraName matches. Otherwise, if the dataset reports its display limit
            // reached, the user is told the current series count.
            if (mSpectrumDataSet.getSeriesCount() == 1) {
                mRasterInfoPanel.setVisible(true);
                Spectrum spectrum = (Spectrum) mSpectrumDataSet.getSpectrumAt(0);
                mRasterInfoPanel.testConditions(spectrum, getSpectraName(spectrum));
            } else if (mSpectrumDataSet.isMaxSpectraDisplayed()) {
                MainFrame.showMessageDialog("Max displaying spectra limit reached. Limit = "
                        + mSpectrumDataSet.getSeriesCount());
            }
            mTestTreeViewPanel.setLegendColorMap(mXYPlot.getLegendItems());

            optimizePlotSetting();
        }

        if (mSelectedStandardNode != null) {
            NGXStandard standard = (NGXStandard)mSelectedStandardNode.getUserObject();
            mScanButton.setModelName(standard.getName());

            // An empty beam-times string on the standard falls back to the model-wide beam times
            // from StandardController.
            String beamTimes = standard.getBeamTimes();
            if (StringUtils.isEmptyString(beamTimes)) {
                beamTimes = mStandardController.getModelBeamTimes(mModel);
            }
            mScanButton.setBeamTimes(beamTimes);
        }

        mScanButton.configureScanButton();
    }

    /**
     * This panel does nothing with the per-condition callback; the other onScanFinish handles
     * finished shots.
     */
    @Override
    public void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition acquisition, int statusCode, String errMsg,
            int conditionCode, boolean isLastTest) {

    }

    @Override
    public void onScanFinish(AnalysisResult result, NGXStandard standard, final NGXAcquisition acquisition, int statusCode, String errMsg) {
        // An error resets mScanNum to 0, so no repeat shot follows. An acquisition that still
        // arrives is added to the tree.
        if (!StringUtils.isEmptyString(errMsg)) {
            MainFrame.displayHttpErrorMsg(MainFrame.mLayeredPane, statusCode, errMsg);
            mScanNum = 0;
        }

        if (acquisition == null) {
            return;
        }

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(null) {
            public Spectrum mAvgSpectrum;
            // This field shadows the errMsg parameter. It holds failures from the background step
            // only.
            String errMsg = "";

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Loading mStandardSpectraData ...");
            }

            @Override
            public void onBackground() {
                try {
                    // Copies the spectra and keeps the first one. get(0) on an empty list throws,
                    // which lands in errMsg and shows a dialog instead of adding the node.
                    List<Spectrum> spectrumList = new ArrayList<>(acquisition.getSpectra());
                    mAvgSpectrum = spectrumList.get(0);
                    for (IStandard stdToShareWith : TemplateImportUtils.getStandardsToShareWith(standard)) {
                        SqliteDbObjLoader.getInstance().shareAcquisitionWithStandard(acquisition, (NGXStandard)stdToShareWith);
                    }
                } catch (Exception e) {
                    this.errMsg = e.getMessage();
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();

                if (StringUtils.isEmptyString(this.errMsg)) {
                    DefaultJalraDexTreeNode testTreeNode = TreeNodeFactory.createTreeNode(acquisition);
                    List<Spectrum> spectrumList = (List<Spectrum>)acquisition.getSpectra();
                    if (spectrumList != null) {
                        for (int i = 0; i < spectrumList.size(); i++) {
                            Spectrum spectrum = spectrumList.get(i);
                            DefaultJalraDexTreeNode spectrumNode = TreeNodeFactory.createTreeNode(spectrum, false, i + 1, -1L);
                            testTreeNode.add(spectrumNode);
                        }
                    }
                    // The new acquisition node, with spectra numbered from 1, goes under the
                    // standard that was selected when the scan started.
                    mSelectedStandardNode.add(testTreeNode);

                    // During auto calibration the changer loop drives selection and repeats. This
                    // return also skips the derivative refresh below.
                    if (mAutoCalibration.isSelected()) {
                        return;
                    }

                    mTestTreeViewPanel.doSelectNode(testTreeNode, true);
                    // mScanNum counts the shots left in a series. With 3 at the start, this shot
                    // leaves 2 and doScan(false) shoots again with the repeat delay. At 0, auto
                    // increment moves the selection to the next node.
                    mScanNum--;
                    if (mScanNum > 0) {
                        doScan(false);
                    } else if (mAutoIncrement.isSelected()) {
                        mTestTreeViewPanel.doSelectNext();
                    }
                } else {
                    JOptionPane.showMessageDialog(CalAcquireSpectraPanel.this.getRootPane(), this.errMsg);
                }

                refreshDerivativeCalIfEnabled();
            }
        });
    }

    @Override
    public void onAnalyzerRequestFinished(int statusCode, String errMsg, AnalysisResult result) {
        // Only failures are reported; a successful request needs no action here.
        if (!StringUtils.isEmptyString(errMsg)) {
            MainFrame.displayHttpErrorMsg(MainFrame.mLayeredPane, statusCode, errMsg);
        }
    }

    public void setDerivative(boolean isDerivative) {
        mIsDerivative = isDerivative;
    }

    @Override
    protected void doRefresh() {
        mSelectedNodes.clear();
        mSelectedStandardNode = null;
        mSpectrumDataSet.removeAll();

        // A fresh dataset replaces the old one and is rebound to both the plot and the emission
        // lines panel, so neither keeps the previous series.
        mSpectrumDataSet = new NgxSpectrumXYDataset();
        mEmissionLinesPanel.setXRFMode();
        mXYPlot.setDataset(0, mSpectrumDataSet);
        mEmissionLinesPanel.initializeData(mSpectrumDataSet, mXYPlot, mXYLineDataset);
        optimizePlotSetting();

        mRasterInfoPanel.setVisible(false);
        mTestTreeViewPanel.clearAll();

        mScanButton.reset(mApplicationType);
        mScanButton.configureScanButton();

        // Without a model, the tree stays cleared.
        if (mModel != null) {
            BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
                String errorMsg = "";

                DefaultJalraDexTreeNode rootNode = mTestTreeViewPanel.getRootNode();
                int numIncompatibleAcquisition = 0;
                @Override
                public void onBackground() {
                    // Set for the whole background build and cleared at the end of onAfter.
                    mIsRefreshInProgress = true;
                    Dimension modelDimension = Dimension.getDimensionByName(mModel.getDimension());

                    List<IStandard> standards = new ArrayList<>();
                    // Only standards whose data unit type is compatible with the model's dimension
                    // are listed.
                    for (IStandard standard : mModel.getStandards()) {
                        if (ModelUtils.isStandardDataUnitTypeCompatible(standard, modelDimension)) {
                            standards.add(standard);
                        }
                    }

                    for (IStandard standard : standards) {
                        DefaultJalraDexTreeNode standardTreeNode = TreeNodeFactory.createTreeNode(standard);

                        // The case-insensitive match keeps a standard only if its name contains
                        // the search text; an empty field keeps every standard.
                        final String filter = mSearchTextField.getText();
                        if (filter != null) {
                            if (!org.apache.commons.lang.StringUtils.containsIgnoreCase(standard.getName(), filter)) {
                                continue;
                            }
                        }

                        try {
                            List<NGXAcquisition> acquisitionList = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
                            for (NGXAcquisition acquisition : acquisitionList) {
                                final DefaultJalraDexTreeNode testTreeNode;
                                // Derivative mode wraps each acquisition in its
                                // acquisition-to-results record stamped with the acquisition time.
                                // Otherwise the acquisition itself is the node.
                                if (mIsDerivative) {
                                    AcquisitionsToResults acqToResults = SqliteDbObjLoader.getInstance().getAcqToResForAcq(acquisition);
                                    testTreeNode = TreeNodeFactory.createTreeNode(acqToResults, false, -1, acquisition.getTime());
                                } else {
                                    testTreeNode = TreeNodeFactory.createTreeNode(acquisition);
                                }
                                List<Spectrum> spectrumList = new ArrayList<>(acquisition.getSpectra());
                                for (int i = 0; i < spectrumList.size(); i++) {
                                    final Spectrum spectrum = spectrumList.get(i);
                                    final DefaultJalraDexTreeNode spectrumTreeNode = TreeNodeFactory.createTreeNode(spectrum, false, i + 1, -1L);
                                    testTreeNode.add(spectrumTreeNode);
                                }
                                standardTreeNode.add(testTreeNode);
                            }
                        } catch (Exception e) {
                            this.errorMsg = "Failed to get test for standards.";
                            logger.error(this.errorMsg, e);
                        }

                        // Creates a root only when the panel has none, so standards are added to
                        // the root the panel already holds.
                        if (rootNode == null) {
                            rootNode = new DefaultJalraDexTreeNode("Standards");
                        }
                        rootNode.add(standardTreeNode);
                    }
                }

                @Override
                public void onAfter() {
                    super.onAfter();

                    // The tree is swapped in on the UI thread, and selecting the first node
                    // triggers onNodeSelected to plot it.
                    mTestTreeViewPanel.setRootNode(rootNode);
                    mTestTreeViewPanel.refreshTree();
                    mTestTreeViewPanel.doSelectFirstNode();

                    if (!StringUtils.isEmptyString(errorMsg)) {
                        JOptionPane.showMessageDialog(MainFrame.mLayeredPane, this.errorMsg);
                    }
                    if (numIncompatibleAcquisition > 0) {
                        String msg = String.format("%d incompatible spectraData skipped.", numIncompatibleAcquisition);
                        MainFrame.showMessageDialog(msg);
                    }

                    refreshDerivativeCalIfEnabled();

                    mIsRefreshInProgress = false;
                }
            });
        }
    }

    /**
     * With forceReset false, an already filled table is kept, so edits made in the setup dialog
     * survive reopening it. Standards whose names contain "air" are never offered for auto
     * calibration.
     */
    private void populateAutoCalSetup(boolean forceReset) {
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            @Override
            public void onBackground() {
                if (forceReset || mAutoCalSetupModel.getRowCount() == 0) {
                    Dimension modelDimension = Dimension.getDimensionByName(mModel.getDimension());

                    List<IStandard> standards = new ArrayList<>();
                    for (IStandard standard : mModel.getStandards()) {
                        if (ModelUtils.isStandardDataUnitTypeCompatible(standard, modelDimension)) {
                            if (standard.getName().toLowerCase().contains("air")) continue;
                            standards.add(standard);
                        }
                    }

                    mAutoCalSetupModel.setStandards(standards);
                }
            }
        });
    }

    /**
     * Only in derivative mode is the shared DerivativeCalCalculator marked to refresh after the
     * acquisitions change.
     */
    private void refreshDerivativeCalIfEnabled() {
        if (mIsDerivative) {
            DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().
                    get(DerivativeCalCalculator.class);
            dcc.setNeedsRefresh();
        }
    }

    @Subscribe
    public void onCalibrationSelectedEvent(CalibrationSelectedEvent event) {
        // Stored on the EDT. Base selection events queued after this one therefore resolve their
        // model with this mode config name.
        SwingUtilities.invokeLater(()-> {
            try {
                mModeCfgName = event.mModeCfgName;
                mApplicationType = event.mApplicationType;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    @Subscribe
    public void onBaseSelectedEvent(BaseSelectedEvent event) {
        SwingUtilities.invokeLater(()-> {
            try {
                // A model-refresh event keeps the current base name and only re-resolves the
                // model.
                if (!event.mRefreshModels) {
                    mBaseName = event.mBaseName;
                }
                // Auto calibration is offered only outside LIBZ and for the "InverseMatrix" base;
                // the auto-repeat panel is hidden whenever it is offered.
                boolean showAutoCal = !BaseFrame.isLIBZ() && "InverseMatrix".equals(mBaseName);
                mAutoRepeatPanel.setVisible(!showAutoCal);
                mAutoCalibration.setVisible(showAutoCal);

                mApplicationType = event.mApplicationType;
                mModel = mStandardController.getModelByBaseName(mApplicationType, mModeCfgName, mBaseName, mIsDerivative);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    @Subscribe
    public void onInvalidateModelEvent(InvalidateModelEvent event) {
        // Runs on the posting thread, unlike the other selection handlers, and resolves the model
        // by the event's model name with the stored type and mode config.
        mModel = mStandardController.getModelByBaseName(mApplicationType, mModeCfgName, event.mModelName, mIsDerivative);
    }

    private void resetToDefault() {
        mSpectrumDataSet.removeAll();
        mTestTreeViewPanel.clearAll();

        // Unchecking the box also fires its item listener, which closes the connection again and
        // hides the setup button.
        if (mAutoCalibration.isSelected()) {
            AutoCalController.getInstance().closeConnection();
            mScanButton.setAutoCalOn(false);
            mAutoCalibration.setSelected(false);
            mAutoCalibrationConnection.setVisible(false);
        }

        clearSearchField();
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        // Refreshes after the base panel's display handling has finished, on a later EDT cycle.
        SwingUtilities.invokeLater(this::doRefresh);
    }

    @Override
    public void onHide() {
        super.onHide();
        resetToDefault();
    }

    @Override
    protected void doAbortScan(String userMsg) {
        // userMsg is not used; the abort goes to the stored analyzer address.
        String ip = MainFrame.mConfigs.ipAddress;
        final AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);
        analyzerControl.doXRFScanAbort(ip);
    }

    /**
     * Returns the name of the first beam setting whose voltage, current and filter position the
     * spectrum meets, or "" when none match or the spectrum is null.
     */
    private String getSpectraName(Spectrum spectra) {
        List<BeamSettings> beamSettings = ModeConfigManager.getInstance().getAllBeamSettingsForModel(mApplicationType, mModeCfgName);
        if (!beamSettings.isEmpty() && spectra != null) {
            for (BeamSettings setting : beamSettings) {
                final AcquisitionParamsUtil.CompatibleAcquisitionParams requirements =
                        new AcquisitionParamsUtil.CompatibleAcquisitionParams(setting.getVoltage(), setting.getCurrent(),
                                setting.getFilterPosition());
                if (requirements.meets(spectra)) {
                    return setting.getName();
                }
            }
        }

        return "";
    }



    @Override
    public void onLiveUpdate(XRFAcquireResponse liveUpdate) {
        // Each update replaces every plotted series with the spectra just received.
        mSpectrumDataSet.removeAll();

        if (liveUpdate.spectra != null) {
            int i = 0;
            for (final XRFAcquireResponse.Spectrum spectrum : liveUpdate.spectra) {
                if (spectrum != null) {
                    // Labels count only non-null spectra, so an update of [s, null, s] is plotted
                    // as "Beam 1" and "Beam 2".
                    mSpectrumDataSet.addSpectrum(getSpectrum(spectrum),"Beam " + ++i);
                }
            }
        }
    }

    private Spectrum getSpectrum(XRFAcquireResponse.Spectrum input) {
        Spectrum retval = new Spectrum();
        // The energy offset and slope become the spectrum's calibration coefficients, in that
        // order.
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
    
    /**
     * Shows the auto calibration setup table in a modal dialog.
     */
    private void configureAutoCal() {
        // The table is filled on a background task only if empty. setVisible blocks on the modal
        // dialog until it closes, and then the dialog is handed back to DialogManager.
        populateAutoCalSetup(false);
        JTable autoCalSetupTable = new JTable(mAutoCalSetupModel);
        autoCalSetupTable.setRowSorter(new TableRowSorter<>(mAutoCalSetupModel));
        JScrollPane autoCalSetupPanel = new JScrollPane(autoCalSetupTable);
        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setTitle("Set Auto Cal Setup");
        dialog.getContentPane().add(autoCalSetupPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(getRootPane());
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        DialogManager.returnsADialog(dialog);
    }

    private NGXAcquisition getAcquisitionFromTreeNode(DefaultJalraDexTreeNode node) {
        if (node == null) {
            return null;
        }
        // An AcqToRes node holds only an acquisition id, so the acquisition is loaded from the
        // database. Any other node's user object is used directly as the acquisition.
        if (node.getType() == DefaultJalraDexTreeNode.NodeType.AcqToRes) {
            AcquisitionsToResults acqToRes = (AcquisitionsToResults)node.getUserObject();
            return SqliteDbObjLoader.getInstance().getAcquisition(acqToRes.getAcquisitionId());
        }
        return (NGXAcquisition)node.getUserObject();
    }

}
