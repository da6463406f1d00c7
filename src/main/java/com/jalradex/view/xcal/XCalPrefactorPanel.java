/*
 * Shows calibration validation curves for the empirical curves of whichever base a
 * BaseSelectedEvent names, with a button to reprocess the spectra of every model in the base's
 * mode configuration. Each event saves pending edits to the previous model, then refresh builds
 * one XCalValidationCurvePanel per curve and doShowAll draws them all in a three-column grid on a
 * background task. Clicking a curve panel calls back into onPanelSelected, which moves it into a
 * single enlarged view until Show All is pressed. The volatile isProcessingInProgress flag is
 * shared by the event-bus thread, the Swing thread and the background tasks.
 */
package com.jalradex.view.xcal;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.common.XYPoint;
import com.jalradex.components.FPReprocessEvent;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.XCalModelSelectPanel;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.UiUtils;
import com.jalradex.utils.Utils;
import com.jalradex.utils.XCalSetFactorUtil;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XCalPrefactorPanel extends JPanel implements DisplayInterface, XCalValidationCurvePanel.ValidationCurvePanelInterface {

    static Logger logger = LoggerFactory.getLogger(XCalPrefactorPanel.class);

    private PBButton mShowAllButton;
    private PBButton mReProcessAllButton;
    private JScrollPane mAllViewScrollPane;
    private JPanel mSingleViewPanel;
    private JPanel mAllViewPanel;
    private ArrayList<XCalValidationCurvePanel> mValidationCurvePanels;
    private XCalModelSelectPanel mSelectEmpiricalModelPanel;
    /**
     * Set when a base event is accepted and cleared on each path that ends that work, so events
     * arriving meanwhile are dropped rather than queued.
     */
    private volatile boolean isProcessingInProgress;
    private PBComboBox<String> mBeamComboBox;
    private DefaultComboBoxModel<String> mBeamComboBoxModel;
    private PBLabel mLblBeamSelect;
    /**
     * Set in onDisplay; while false, doShowAll asks for points for beam 0 and the beam selector
     * stays hidden.
     */
    public boolean mBeamSelectionEnabled = false;
    /**
     * Raised by curve panels through onModelChanged; saveModel writes the model and clears it.
     */
    private boolean mModelChanged;
    /**
     * Latest accepted event; getModel and the reprocess button read the application type, mode
     * configuration and base name from it.
     */
    private BaseSelectedEvent mBaseSelectedEvent;

    @Inject
    EventBus mGlobalEventBus;

    /**
     * Registering here rather than in the constructor means events reach the subscriber methods
     * only after the injector supplies the bus.
     */
    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        this.mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    public XCalPrefactorPanel() {
        setLayout(new MigLayout("fill, ins 1"));
        
        mSelectEmpiricalModelPanel = Main.mInjector.getInstance(XCalModelSelectPanel.class);
        mSelectEmpiricalModelPanel.setVisible(false);

        mLblBeamSelect = new PBLabel("Select Beam:");
        mShowAllButton = new PBButton("<html><center>Show<br>All Curves</center></html>");
        mShowAllButton.addActionListener(e -> doShowAll());
        mShowAllButton.setVisible(false);

        mBeamComboBoxModel = new DefaultComboBoxModel<>();

        mBeamComboBox = new PBComboBox<>(mBeamComboBoxModel);
        // Changing the beam rebuilds the curve panels, because refresh filters curves by the
        // selected beam index.
        mBeamComboBox.addActionListener(e -> refresh());

        mReProcessAllButton = new PBButton("Reprocess All XCal Spectra");
        mReProcessAllButton.setToolTipText("Reprocess spectra from all bases to update chemistry in plots below");
        mReProcessAllButton.addActionListener(e -> {
            // Nothing to reprocess until a base with an application type has been selected.
            if (mBaseSelectedEvent == null || mBaseSelectedEvent.mApplicationType == null) {
                return;
            }
            if (FPComputeProcess.isV2FpSupported(mBaseSelectedEvent.mApplicationType)){
                BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
                    List<NGXModel> models = new ArrayList<>();
                    private Exception mProcessError;

                    @Override
                    public void onBefore() {
                        super.onBefore();
                        mLoadingPane.mLabel.setText("Processing");

                        mSelectEmpiricalModelPanel.clearReprocessingState();

                        SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
                        // The model list is gathered in onBefore, before the background step runs;
                        // a missing mode configuration leaves it empty, so onBackground does
                        // nothing.
                        ModeConfiguration modeCfg = dbObjLoader.getModeConfiguration(mBaseSelectedEvent.mApplicationType,
                                mBaseSelectedEvent.mModeConfigName);
                        if (modeCfg != null) {
                            models.addAll(modeCfg.getModels());
                        }
                        mReProcessAllButton.setEnabled(false);
                    }

                    @Override
                    public void onBackground() {
                        try {
                            for (NGXModel model : models) {
                                if (!model.getName().equals("InverseMatrix") && !model.getName().equals("Global")) {
                                    // Processing stops at the first model whose processSpectrum
                                    // returns false; the models after it are not attempted.
                                    if (!FPComputeProcess.processSpectrum(model, true)) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Reported in onAfter, which still refreshes the views.
                            mProcessError = ex;
                            logger.error("Exception while reprocessing spectra", ex);
                        }
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        // Runs even after a failure, so listeners and this panel redraw with
                        // whatever results were stored.
                        mGlobalEventBus.post(new FPReprocessEvent());
                        mReProcessAllButton.setEnabled(true);
                        refresh();
                        if (mProcessError != null) {
                            JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "Reprocessing failed: " + mProcessError.getMessage());
                        }
                    }
                });
            }
            else{
                JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "Not available for mode: "+ UiUtils.getModeName(MainFrame.mAppType));
            }
        });

        mSingleViewPanel = new JPanel(new MigLayout("fill, ins 0 0 0 50"));
        mAllViewPanel = new JPanel(new MigLayout("wrap 3"));
        mAllViewScrollPane = new JScrollPane(mAllViewPanel);
        // Each scroll-arrow step moves 300 pixels, about one 400-pixel row of curves.
        mAllViewScrollPane.getVerticalScrollBar().setUnitIncrement(300);

        add(mSelectEmpiricalModelPanel, "split 2, w pref * 2, hidemode 3, wrap");
        add(mReProcessAllButton, "wrap, hidemode 3");
        add(mLblBeamSelect, "hidemode 3, wrap");
        add(mBeamComboBox, "hidemode 3, wrap");
        add(mShowAllButton, "hidemode 3, aligny top");
        add(mAllViewScrollPane, "hidemode 3, push, grow");
        add(mSingleViewPanel, "hidemode 3,  push, grow");
    }

    /**
     * Rebuilds the curve panels from the current model on every call and hands them to doShowAll,
     * which also clears the processing flag when drawing ends.
     */
    private void refresh() {

        mAllViewPanel.removeAll();
        mSingleViewPanel.removeAll();
        mAllViewPanel.revalidate();
        mAllViewPanel.repaint();

        NGXModel model = getModel();
        if (model == null) {
            isProcessingInProgress = false;
            return;
        }

        // Copied so that sorting does not reorder the model's own curve list.
        List<EmpiricalCurve> irCurves = new ArrayList<>(model.getEmpiricalCurves());
        mValidationCurvePanels = new ArrayList<>();

        Utils.sortIRCurveByZOrder(irCurves);

        for (EmpiricalCurve irCurve : irCurves) {
            // Outside RohsAlloy every curve is kept; under RohsAlloy only curves whose beam index
            // equals the selected combo index, e.g. selecting "Beam 2" (index 1) keeps curves with
            // beam index 1, and an empty combo (index -1) keeps none.
            boolean addCurve = irCurve.getBeamIndex() == mBeamComboBox.getSelectedIndex() || MainFrame.mAppType != ApplicationType.RohsAlloy;
            if (addCurve) {
                XCalValidationCurvePanel calValidationCurvePanel = new XCalValidationCurvePanel(model, irCurve);
                calValidationCurvePanel.setCallback(this);
                mValidationCurvePanels.add(calValidationCurvePanel);
            }
        }

        doShowAll();
    }

    /**
     * Switches to the grid view, re-adds the current panels, then fills and draws them off the
     * Swing thread; also run by the Show All button.
     */
    private void doShowAll() {
        updateView(true);
        if (mValidationCurvePanels == null) {
            isProcessingInProgress = false;
            return;
        }

        for (XCalValidationCurvePanel panel : mValidationCurvePanels) {
            // Each cell is fixed at 400 pixels high and at most 32% of the width, so three fit per
            // row.
            mAllViewPanel.add(panel, new CC().growX().pushX().height("400:400:400").width("::32%"));
        }

        // A later refresh replaces the list, so this task keeps the one it draws.
        final List<XCalValidationCurvePanel> panels = mValidationCurvePanels;
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane, null, new Color(0,0,0,0)) {
            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Generating curve ...");
            }

            @Override
            public void onBackground() {
                // The background thread holds this monitor while starting the draws, and each
                // completion callback must take it to notify, so a notify cannot fire before wait
                // releases the monitor.
                Object lock = new Object();
                synchronized (lock) {
                    Set<Integer> elements = panels.stream().flatMap(curvePanel -> Stream.of(curvePanel.getAtomicElementNum())).collect(Collectors.toSet());
                    // Points for all elements shown are fetched in one call, keyed by atomic
                    // number, for the selected beam only when beam selection is enabled.
                    Map<Integer, List<XYPoint>> pointMap = XCalSetFactorUtil.getPoints(getModel(), 3, elements, mBeamSelectionEnabled ? mBeamComboBox.getSelectedIndex() : 0 );
                    AtomicInteger completedCurves = new AtomicInteger(0);
                    for (XCalValidationCurvePanel validationCurvePanel : panels) {
                        validationCurvePanel.setPointsToDisplay(pointMap.get(validationCurvePanel.getAtomicElementNum()));
                        validationCurvePanel.setDisableStandardsAllowed(false);
                        validationCurvePanel.displayCurve(() -> {
                            // Only the callback that brings the count up to the panel count wakes
                            // the waiting thread; with three panels, the third completion
                            // notifies.
                            if (completedCurves.incrementAndGet() == panels.size()) {
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        });
                    }
                    try {
                        // wait only while some curves are still being drawn
                        while (completedCurves.get() < panels.size()) {
                            lock.wait();
                        }
                    } catch (Exception e) {
                        logger.info("Error acquiring lock ", e);
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // Lets the next base event through only once every curve has reported drawn.
                isProcessingInProgress = false;
            }
        });
    }

    @Subscribe
    public void onBaseSelectedEvent(final BaseSelectedEvent event) {
        // Runs on the event bus's thread; the flag is claimed here before handing the work to the
        // Swing thread.
        if (isProcessingInProgress)
            return;

        isProcessingInProgress = true;
        SwingUtilities.invokeLater(() -> {
            // Must run before the event is replaced, since getModel resolves the model from the
            // old event and edits belong to the previously selected base.
            saveModel();
            mBaseSelectedEvent = event;
            mSelectEmpiricalModelPanel.setModelName(event.mBaseName);

            // When the panel is not shown nothing else will clear the flag, so it is cleared here.
            if (isDisplayable()) {
                refresh();
            } else {
                isProcessingInProgress = false;
            }
        });
    }

    @Override
    public void onDisplay() {
        mSelectEmpiricalModelPanel.refresh();
        // Beam selection is offered only for RohsAlloy bases.
        mBeamSelectionEnabled = mBaseSelectedEvent != null && mBaseSelectedEvent.mApplicationType == ApplicationType.RohsAlloy;
        mBeamComboBox.setVisible(mBeamSelectionEnabled);
        mLblBeamSelect.setVisible(mBeamSelectionEnabled);
        mSelectEmpiricalModelPanel.setVisible(true);

        if (mBeamSelectionEnabled) {
            mBeamComboBoxModel.removeAllElements();
            ModeConfiguration modeConfig = ModeConfigUtils.getModeConfig(mBaseSelectedEvent.mApplicationType, mBaseSelectedEvent.mModeConfigName);
            if (modeConfig != null) {
                List<BeamSettings> settings = modeConfig.getBeamSettings();
                if (settings != null) {
                    // One entry per beam setting, numbered from 1 for display: three settings give
                    // "Beam 1" to "Beam 3" at combo indexes 0 to 2, matching the zero-based beam
                    // indexes used elsewhere.
                    for (int i = 1; i <= settings.size(); i++) {
                        mBeamComboBoxModel.addElement("Beam " + i);
                    }
                }
            }
        }
    }

    @Override
    public void onHide() {
        // Returns to the grid layout and empties it, so reopening the panel does not start in the
        // single-curve view.
        updateView(true);
    }

    /**
     * Writes the model resolved from the current event, so it must be called before
     * mBaseSelectedEvent changes.
     */
    private void saveModel() {
        if (mModelChanged) {
            SqliteDbObjLoader.getInstance().writeModel(getModel());
            mModelChanged = false;
        }
    }

    @Override
    public void onPanelSelected(XCalValidationCurvePanel curvePanel) {
        NGXModel model = getModel();
        if (model == null) {
            return;
        }

        // Clears the single view before adding, so it holds only the newly chosen panel, which
        // Swing takes out of the grid.
        updateView(false);
        mSingleViewPanel.add(curvePanel, "push, grow");
        mSingleViewPanel.revalidate();
        mSingleViewPanel.repaint();
        // Disabling standards is allowed only in the enlarged view; doShowAll turns it off for the
        // grid.
        curvePanel.setDisableStandardsAllowed(true);
        curvePanel.displayCurve(null);
    }

    @Override
    public void onModelChanged() {
        this.mModelChanged = true;
    }

    /**
     * Looks the model up afresh from the mode configuration on every call, so it reflects whatever
     * the loader currently holds; null before the first event.
     */
    private NGXModel getModel() {
        if (mBaseSelectedEvent == null) {
            return null;
        }
        ModeConfiguration modeCfg = ModeConfigUtils.getModeConfig(mBaseSelectedEvent.mApplicationType, mBaseSelectedEvent.mModeConfigName);
        return ModeConfigUtils.getModeConfigModel(modeCfg, mBaseSelectedEvent.mBaseName);
    }

    /**
     * Empties only the container being switched to, then shows either the grid with its controls
     * or the single view with Show All.
     */
    private void updateView(boolean showAllView) {
        if (showAllView) {
            mAllViewPanel.removeAll();
        } else {
            mSingleViewPanel.removeAll();
        }

        mAllViewScrollPane.setVisible(showAllView);
        mReProcessAllButton.setVisible(showAllView);
        mSelectEmpiricalModelPanel.setVisible(showAllView);
        mLblBeamSelect.setVisible(showAllView && mBeamSelectionEnabled);
        mBeamComboBox.setVisible(showAllView && mBeamSelectionEnabled);
        mSingleViewPanel.setVisible(!showAllView);
        mShowAllButton.setVisible(!showAllView);
        mShowAllButton.setEnabled(!showAllView);
    }

}
