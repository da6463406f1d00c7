/*
 * Shows one validation curve per empirical curve of the selected base's model and overlays the
 * points produced by the set-factor calculation. A base-selection event saves pending edits,
 * remembers the event and, if the panel is displayable, rebuilds the curve panels, lays them out
 * in a three-column grid and draws them in a background task, then runs
 * XCalSetFactorUtil.doSetFactor and hands each panel its updated points. Clicking a curve switches
 * to a single large view, and Show All returns to the grid. isProcessingInProgress stops a new
 * event from starting while one is still being handled, and it is cleared wherever that handling
 * ends. Edits reported by curve panels are written to the database on the next base change or when
 * the panel is hidden.
 */
package com.jalradex.view.xcal;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.common.XYPoint;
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
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.Utils;
import com.jalradex.utils.XCalSetFactorUtil;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class XCalPostfactorPanel extends JPanel implements DisplayInterface, XCalValidationCurvePanel.ValidationCurvePanelInterface {
	static Logger logger = LoggerFactory.getLogger(XCalPostfactorPanel.class);

	private PBButton mShowAllButton;
	private JScrollPane mAllViewScrollPane;
	private JPanel mSingleViewPanel;
	private JPanel mAllViewPanel;
	private ArrayList<XCalValidationCurvePanel> mValidationCurvePanels = new ArrayList<>();
	private XCalModelSelectPanel mSelectEmpiricalModelPanel;

	/**
	 * Set in the event handler and cleared from Swing-thread code and the background task
	 * callback, so writes must be visible across threads.
	 */
	private volatile boolean isProcessingInProgress;

	@Inject
	EventBus mGlobalEventBus;

	/**
	 * Last iteration count given to doSetFactor; onPanelSelected reuses it so the single view
	 * matches the grid.
	 */
	private int mFactorIteration = 1;
	private PBButton mLogButton;
	private JFrame mDetailFactorFrame;
	private JTextArea mDetailFactorLogText;

	private PBComboBox<String> mBeamComboBox;
	private DefaultComboBoxModel<String> mBeamComboBoxModel;
	/**
	 * Recomputed in onDisplay; true only for RohsAlloy bases.
	 */
	public boolean mBeamSelectionEnabled = false;
	private boolean mModelChanged;
	private PBLabel mLblBeamSelect;
	/**
	 * Last accepted event; getModel derives the model from it, and it is null until the first
	 * event.
	 */
	private BaseSelectedEvent mBaseSelectedEvent;

	@Inject
	void setGlobalEventBus(EventBus eventBus) {
		mGlobalEventBus = eventBus;
		mGlobalEventBus.register(this);
	}

	/**
	 * Create the panel.
	 */
	public XCalPostfactorPanel() {
		setLayout(new MigLayout("fill, ins 1"));
		
		mSelectEmpiricalModelPanel = Main.mInjector.getInstance(XCalModelSelectPanel.class);
		mSelectEmpiricalModelPanel.setVisible(false);

		mLblBeamSelect = new PBLabel("Select Beam:");
		
		mShowAllButton = new PBButton("<html><center>Show<br>All Curves</center></html>");
		mShowAllButton.addActionListener((e) -> doShowAll());
		mShowAllButton.setVisible(false);

		mBeamComboBoxModel = new DefaultComboBoxModel<>();
		mBeamComboBox = new PBComboBox<>(mBeamComboBoxModel);
		mBeamComboBox.addActionListener((e) -> refresh());
		
		mLogButton = new PBButton("Show Set Factor Detail");
		mLogButton.addActionListener((e) -> showFactorDetailLog());
		mDetailFactorLogText = new JTextArea();
		JScrollPane scrollPane = new JScrollPane(mDetailFactorLogText);
		mDetailFactorFrame = new JFrame("Set Factor Detail");
		mDetailFactorFrame.add(scrollPane);
		mDetailFactorFrame.setResizable(true);
		mDetailFactorFrame.setSize(500, 600);
		mDetailFactorFrame.setAlwaysOnTop(true);
		
		// This view holds a single panel
		mSingleViewPanel = new JPanel(new MigLayout("fill, ins 0 0 0 50"));

		// this view contains all panels.
		mAllViewPanel = new JPanel(new MigLayout("wrap 3"));
		mAllViewScrollPane = new JScrollPane(mAllViewPanel);
		
		// A scroll step of 300 pixels, close to one 400-pixel row of curves.
		mAllViewScrollPane.getVerticalScrollBar().setUnitIncrement(300);

		// hidemode 3 makes hidden components take no space, so switching views collapses the view
		// not in use.
		add(mSelectEmpiricalModelPanel, "split 2, w pref * 2, hidemode 3");
		add(mLogButton, "H 30, wrap, aligny top, hidemode 3");

		add(mLblBeamSelect, "hidemode 3, wrap");
		add(mBeamComboBox, "hidemode 3, wrap");
		add(mShowAllButton, "hidemode 3, aligny top");
		
		add(mAllViewScrollPane, "hidemode 3, push, grow");
		add(mSingleViewPanel, "hidemode 3, push, grow");
	}

	/**
	 * Both containers are emptied before rebuilding; when there is no model, no background task
	 * will run, so the processing flag is cleared here.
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

		// A copy is sorted so the model's own curve order is left unchanged.
		List<EmpiricalCurve> irCurves = new ArrayList<>(model.getEmpiricalCurves());
		Utils.sortIRCurveByZOrder(irCurves);

		mValidationCurvePanels.clear();
		for (EmpiricalCurve irCurve : irCurves) {
			// Only for RohsAlloy are curves of other beams skipped; combo index 0 is "Beam 1", and
			// with no selection the index is -1, so every curve is skipped.
			if (irCurve.getBeamIndex() != mBeamComboBox.getSelectedIndex() && MainFrame.mAppType==ApplicationType.RohsAlloy) {
				continue;
			}
			XCalValidationCurvePanel calValidationCurvePanel = new XCalValidationCurvePanel(model, irCurve);
			calValidationCurvePanel.setCallback(this);
			mValidationCurvePanels.add(calValidationCurvePanel);
		}

		doShowAll();
		// One iteration in mining mode, ten otherwise.
		doSetFactor(MainFrame.isMining() ? 1 : 10);
	}

	/**
	 * updateView(true) empties the grid, then each panel is re-added with a fixed 400-pixel height
	 * and at most 32% of the width, three per row.
	 */
	private void doShowAll() {
		updateView(true);

		if (mValidationCurvePanels == null) {
			isProcessingInProgress = false;
			return;
		}

		for (XCalValidationCurvePanel panel : mValidationCurvePanels) {
			mAllViewPanel.add(panel, new CC().growX().pushX().height("400:400:400").width("::32%"));
		}

		// A later refresh refills the list, so this task keeps a copy of the panels it draws.
		final List<XCalValidationCurvePanel> panels = new ArrayList<>(mValidationCurvePanels);
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane, null, new Color(0, 0, 0, 0)) {
			@Override
			public void onBefore() {
				super.onBefore();
				mLoadingPane.mLabel.setText("Generating curve ...");
			}

			@Override
			public void onBackground() {
				// Blocks until every panel's displayCurve callback has run, so onAfter removes the
				// overlay and clears the flag only once all curves are generated. The lock is held
				// while drawing starts, and a callback on another thread must take it to notify,
				// which it can do only once wait releases it, so the notification is not lost.
				// With three panels, the third callback raises the count to 3, which equals the
				// size, and it notifies.
				Object lock = new Object();
				synchronized (lock) {
					AtomicInteger completedCurves = new AtomicInteger(0);
					for (XCalValidationCurvePanel validationCurvePanel : panels) {
						validationCurvePanel.setDisableStandardsAllowed(false);
						validationCurvePanel.displayCurve(() -> {
							if (completedCurves.incrementAndGet() == panels.size()) {
								synchronized (lock) {
									lock.notify();
								}
							}
						});
					}
					// nothing will notify when there are no curves
					if (panels.isEmpty()) {
						return;
					}
					try {
						lock.wait();
					} catch (Exception e) {
						// The failure is only logged, and the task then goes on to finish.
						logger.info("Error acquiring lock ", e);
					}
				}
			}

			@Override
			public void onAfter() {
				super.onAfter();
				// Clearing the flag here lets the next base-selection event be handled.
				isProcessingInProgress = false;
			}
		});
	}

	/**
	 * Stores the iteration count and runs the calculation for the chosen beam, or beam 0 when beam
	 * selection is off. It then gives each panel the points keyed by its atomic element number,
	 * and when there is no result every panel gets null.
	 */
	private void doSetFactor(int iteration) {
		NGXModel model = getModel();
		if (model == null) {
			return;
		}
		mFactorIteration = iteration;
		XCalSetFactorUtil.FactorSetResult factorSetResult = XCalSetFactorUtil.doSetFactor(model, mFactorIteration, mBeamSelectionEnabled ? mBeamComboBox.getSelectedIndex() : 0, false);

		Map<Integer, java.util.List<XYPoint>> updatedPoints = (factorSetResult != null ? factorSetResult.updatedPoints : null);
		for (XCalValidationCurvePanel validationCurvePanel : mValidationCurvePanels) {
			List<XYPoint> points = (updatedPoints != null ? updatedPoints.get(validationCurvePanel.getAtomicElementNum()) : null);
			validationCurvePanel.setPointsToDisplay(points);
		}
	}

	@Subscribe
	public void onBaseSelectedEvent(BaseSelectedEvent event) {
		// Events that arrive during processing are dropped, not queued; the flag is set before
		// invokeLater, so a second event posted before the runnable runs is dropped too.
		if (isProcessingInProgress) {
			return;
		}

		isProcessingInProgress = true;

		SwingUtilities.invokeLater(() -> {
			// saving model first if user made any changes.
			saveModel();
			mBaseSelectedEvent = event;
			mSelectEmpiricalModelPanel.setModelName(event.mBaseName);
			if (isDisplayable()) {
				refresh();
			} else {
				// No rebuild and no background task will run, so the flag is cleared here.
				isProcessingInProgress = false;
			}
		});
	}

	@Override
	public void onDisplay() {
		// Beam selection is decided from the last event, and the combo is refilled with "Beam 1"
		// to "Beam n", one entry for each beam setting of the event's mode configuration; the
		// curves themselves are not rebuilt here.
		mSelectEmpiricalModelPanel.refresh();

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
					for (int i = 1; i <= settings.size(); i++) {
						mBeamComboBoxModel.addElement("Beam " + i);
					}
				}
			}
		}
	}

	@Override
	public void onHide() {
		// Returns to the grid view before writing any pending edits.
		updateView(true);
		saveModel();
	}

	private void saveModel() {
		// Writes only when a curve panel has reported a change since the last save, then resets
		// the flag.
		if (mModelChanged == true) {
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
		// Switches to the single view; adding the clicked panel there takes it out of the grid,
		// since a Swing component has only one parent. The factor is then recomputed with the
		// stored iteration count, disabling standards is allowed, and the curve is redrawn without
		// a completion callback.
		updateView(false);
		mSingleViewPanel.add(curvePanel, "push, grow");
		mSingleViewPanel.revalidate();
		mSingleViewPanel.repaint();

		XCalSetFactorUtil.FactorSetResult factorSetResult = XCalSetFactorUtil.doSetFactor(model, mFactorIteration, mBeamSelectionEnabled ? mBeamComboBox.getSelectedIndex() : 0, false);
		curvePanel.setPointsToDisplay(factorSetResult != null ? factorSetResult.updatedPoints.get(curvePanel.getAtomicElementNum()) : null);
		curvePanel.setDisableStandardsAllowed(true);
		curvePanel.displayCurve(null);
	}

	@Override
	public void onModelChanged() {
		mModelChanged = true;
	}

	private void showFactorDetailLog() {
		NGXModel model = getModel();
		if (model==null) return;

		mDetailFactorFrame.setTitle("Set Factor Detail: " + model.getName());

		StringBuilder out = new StringBuilder();
		// Log entries are joined as they are, with no separators added.
		for (String str : XCalSetFactorUtil.logs) {
			out.append(str);
		}

		mDetailFactorLogText.setText(out.toString());
		// Moving the caret to the start makes the text show from its beginning; an already open
		// frame only gets the new text.
		mDetailFactorLogText.setSelectionStart(0);
		mDetailFactorLogText.setSelectionEnd(0);

		if (!mDetailFactorFrame.isShowing()) {
			mDetailFactorFrame.setVisible(true);
		}
	}

	/**
	 * The model is looked up again on every call from the event's application type, mode
	 * configuration name and base name.
	 */
	private NGXModel getModel() {
		if (mBaseSelectedEvent == null)
			return null;
		ModeConfiguration modeCfg = ModeConfigUtils.getModeConfig(mBaseSelectedEvent.mApplicationType, mBaseSelectedEvent.mModeConfigName);
		return ModeConfigUtils.getModeConfigModel(modeCfg, mBaseSelectedEvent.mBaseName);
	}

	/**
	 * Only the view being switched to is emptied. With false, the grid, model selector, beam
	 * controls and log button are hidden while the single view and Show All appear; the beam
	 * controls show only in the grid view and only when beam selection is enabled.
	 */
	private void updateView(boolean showAllView) {
		if (showAllView) {
			mAllViewPanel.removeAll();
		} else {
			mSingleViewPanel.removeAll();
		}

		mAllViewScrollPane.setVisible(showAllView);
		mSelectEmpiricalModelPanel.setVisible(showAllView);
		mLblBeamSelect.setVisible(showAllView && mBeamSelectionEnabled);
		mBeamComboBox.setVisible(showAllView && mBeamSelectionEnabled);
		mLogButton.setVisible(showAllView);

		mSingleViewPanel.setVisible(!showAllView);

		mShowAllButton.setVisible(!showAllView);
		mShowAllButton.setEnabled(!showAllView);
	}
}
