/*
 * Shows a grid of small calibration-curve panels for the selected base and beam, with controls to
 * switch beam, add a curve and calculate PVC factors. A BaseSelectedEvent from the event bus
 * stores the selection, rebuilds the control row and reads the model. doRefresh, run on display or
 * after a deletion, fills the beam combo and asks the controller to load curves. The controller
 * answers through onDataProvided, which adds the curve panels and then polls them in a background
 * task until every curve is finished. Clicks and selections on single curve panels arrive through
 * the callback interface; selections are posted as events.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalibrationCurveSelectedEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.ThreadUtil;
import com.jalradex.view.BaseDisplayControlPanel;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CalMiniCurvesPanel extends BasePanel implements DisplayInterface, CalMiniCurvePanel.CalMiniCurvePanelCallback {
	private static Logger logger = LoggerFactory.getLogger(CalMiniCurvesPanel.class);

    private JPanel mControlPanel;
	private JPanel mControlPanelDerivativeCal;
	private JScrollPane mScrollPanel;
	private JPanel mContentPanel;
	private PBLabel mBeamLabel;
	private DefaultComboBoxModel<String> mBeamComboboxModel;
	private PBComboBox mBeamComboCombobox;
	/**
	 * True while doRefresh repopulates the combo, so the action events fired by removeAllElements
	 * and setSelectedIndex do not start extra loadCurves calls.
	 */
	private boolean mInitializeData = false;
	/**
	 * Index into the controller's beam names; kept across refreshes and reset to 0 when it is out
	 * of range or derivative mode is on.
	 */
	private int mSelectedBeam = 0;
    private PBButton mAddCurveButton;
	private PBButton mCreatePVCFactorButton;
	/**
	 * Set from outside through setDerivativeEnabled; it takes effect on the next doRefresh or base
	 * selection.
	 */
	private boolean mDerivativeEnabled;

	private ICalibrationModel mModel;
	private CalCurvesControllerInterface mController;
	private BaseSelectedEvent mBaseSelectedEvent;

	public CalMiniCurvesPanel() {
		super(new MigLayout("fill"));

		mContentPanel = new JPanel(new MigLayout("wrap 3"));
		mScrollPanel = new JScrollPane(mContentPanel);
		mScrollPanel.getVerticalScrollBar().setUnitIncrement(300);
		 mBeamLabel = new PBLabel("Select A Beam:");
        mBeamComboboxModel = new DefaultComboBoxModel<>();
        mBeamComboCombobox = new PBComboBox<>(mBeamComboboxModel);
        // Only user changes reach the controller: a beam pick reloads the curves for that beam
        // index.
        mBeamComboCombobox.addActionListener(e -> {
	        if ( !mInitializeData) {
		        mSelectedBeam = mBeamComboCombobox.getSelectedIndex();
		        mController.loadCurves(mSelectedBeam, mDerivativeEnabled, mModel, this);
	        }
        });

        mAddCurveButton = new PBButton("Add Curve");
        mAddCurveButton.addActionListener(e -> mController.doShowFPElementSettings(mController.getModel(),
                mSelectedBeam, mDerivativeEnabled));


		mCreatePVCFactorButton = new PBButton("<HTML><CENTER>Calculate PVC Factors</CENTER></HTML>");
		mCreatePVCFactorButton.addActionListener(e -> mController.onActionEvent(BaseControllerInterface.ActionEvent.EXPORT_ALL_PVC_FACTORS, null));

		mControlPanel = new JPanel(new MigLayout("fill"));
		mControlPanel.add(mBeamLabel, "hidemode 3, hidemode 3");
        mControlPanel.add(mBeamComboCombobox, "W 150, H 50:50:50, hidemode 3");
        mControlPanel.add(mAddCurveButton, "gapx 10mm, H 50:50:50, hidemode 3");
		mControlPanel.add(mCreatePVCFactorButton, "gapx 10mm, H 50:50:50, hidemode 3");

		mControlPanelDerivativeCal = new JPanel(new MigLayout("fill"));
		mControlPanelDerivativeCal.add(mAddCurveButton, "gapx 10mm, H 50:50:50, hidemode 3");
		mControlPanelDerivativeCal.add(mCreatePVCFactorButton, "gapx 10mm, H 50:50:50, hidemode 3");

		add(mControlPanel, "wrap");
		add(mScrollPanel, "grow, push");
	}

	@Override
	public void setController(BaseControllerInterface controller) {
		// Throws ClassCastException unless the controller is a CalCurvesControllerInterface; the
		// controller is then given this panel as its view.
		mController = (CalCurvesControllerInterface)controller;
		mController.setControllerInterface(this);
	}

	@Subscribe
	public void onBaseSelectedEvent(BaseSelectedEvent event) {
		// The bus may deliver on any thread, so the rebuild and the model read run on the Swing
		// event thread.
		SwingUtilities.invokeLater(() -> {
			mBaseSelectedEvent = event;
			removeAll();
			// Re-adding every control also takes the two buttons back from
			// mControlPanelDerivativeCal, since a Swing component has only one parent.
			mControlPanel.removeAll();
			mControlPanel.add(mBeamLabel, "hidemode 3");
			mControlPanel.add(mBeamComboCombobox, "W 150, H 50:50:50, hidemode 3");
			// On LIBZ the beam label and combo are hidden by doRefresh, so Add Curve needs no
			// leading gap.
			if ( BaseFrame.isLIBZ() ) {
				mControlPanel.add(mAddCurveButton, "H 50:50:50, hidemode 3");
			} else {
				mControlPanel.add(mAddCurveButton, "gapx 10mm, H 50:50:50, hidemode 3");
			}
			mControlPanel.add(mCreatePVCFactorButton, "gapx 10mm, H 50:50:50, hidemode 3");

			add(mControlPanel, "wrap");
			add(mScrollPanel, "grow, push");
			revalidate();
			repaint();

			mModel = mController.readModel(mBaseSelectedEvent.mApplicationType,
					mBaseSelectedEvent.mModeConfigName,
					mBaseSelectedEvent.mBaseName,
					mDerivativeEnabled);
		});
	}

	public void doRefresh() {
		// Set before removeAllElements, because emptying the model fires the combo's action
		// listener.
		mInitializeData = true;
		mBeamComboboxModel.removeAllElements();

		// Nothing is loaded until a base has been selected.
		if (mBaseSelectedEvent == null) {
			return;
		}

		// Derivative calibration works without a beam choice, so beam selection and Add Curve are
		// hidden.
		if (mBaseSelectedEvent.mApplicationType.supportsDerivative() && mDerivativeEnabled) {
			mBeamLabel.setVisible(false);
			mBeamComboCombobox.setVisible(false);
			mAddCurveButton.setVisible(false);
		} else {
			boolean showBeamUI = !BaseFrame.isLIBZ();
			mBeamLabel.setVisible(showBeamUI);
			mBeamComboCombobox.setVisible(showBeamUI);
			mAddCurveButton.setVisible(true);
		}

		// The PVC button shows only when the application type is RohsPolymer.
		mCreatePVCFactorButton.setVisible(BaseFrame.mAppType == ApplicationType.RohsPolymer);

		List<String> beamNames = mController.getBeamNames(mBaseSelectedEvent.mApplicationType,
					mBaseSelectedEvent.mModeConfigName);

		// Without beams, non-LIBZ stops here with no curves and no Add Curve button; LIBZ goes on,
		// and its branch below never reads beamNames.
		if ( beamNames == null || beamNames.size() == 0 ) {
			if ( !BaseFrame.isLIBZ() ) {
				mInitializeData = false;
                mAddCurveButton.setVisible(false);
				return;
			}
		}

		if( mDerivativeEnabled ) {
			mSelectedBeam = 0;
		} else if( BaseFrame.isLIBZ() ) {
				// nothing.
		} else {
			int totalBeams = beamNames.size();
			for (String beamName : beamNames) {
				mBeamComboboxModel.addElement(beamName);
			}
			// A stale index is reset: with 3 beams and a previous selection of 4, beam 0 is used.
			if (mSelectedBeam >= totalBeams) {
				mSelectedBeam = 0;
			}
			mBeamComboCombobox.setSelectedIndex(mSelectedBeam);
		}

		mModel = mController.readModel(mBaseSelectedEvent.mApplicationType,
				mBaseSelectedEvent.mModeConfigName,
				mBaseSelectedEvent.mBaseName,
				mDerivativeEnabled);

		// Results come back asynchronously through onDataProvided.
		mController.loadCurves(mSelectedBeam, mDerivativeEnabled, mModel, this);
		mInitializeData = false;
	}

	@Override
	public void onCalMiniCurveSelected(ICalibrationModel model, AtomicElement ae, int subCurveIndex) {
		// The selection event carries the current beam index along with the curve and sub-curve.
		mGlobalEventBus.post(new CalibrationCurveSelectedEvent(model, ae, subCurveIndex, mSelectedBeam));
		mGlobalEventBus.post(new SetDisplayEvent(mDerivativeEnabled ? BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_CURVE : BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_CAL_CURVE));
	}

	@Override
	public void onCalMiniCurveClicked(Object irCurve, AtomicElement ae) {
		// Once a base is selected in mining mode, matching by curve object is turned off.
		boolean isDerivCal = mBaseSelectedEvent != null && BaseFrame.isMining();
		for (Component component: mContentPanel.getComponents()) {
			if (component instanceof CalMiniCurvePanel) {
				CalMiniCurvePanel cmcp = (CalMiniCurvePanel) component;
				Color bgColor = null;
				// Derivative mode highlights every panel with the clicked element's atomic number;
				// otherwise only the panel holding the same curve object. All other panels get a
				// null background.
				if ( (mDerivativeEnabled && cmcp.getAtomicElement() != null && cmcp.getAtomicElement().atomicNumber == ae.atomicNumber) || (!isDerivCal && cmcp.getIRCurve() == irCurve) ) {
					bgColor = Color.GREEN;
				}
				cmcp.setBackground(bgColor);
			}
		}
		mContentPanel.revalidate();
		mContentPanel.repaint();
	}
	@Override
	public void onCalMiniCurveDeleted() {
		// A deletion rebuilds the whole grid from the controller.
		doRefresh();
	}

	private void resetToDefault() {
		mContentPanel.removeAll();
	}

	public void setDerivativeEnabled( boolean derivativeEnabled ) {
		mDerivativeEnabled = derivativeEnabled;
	}

	@Override
	public void onDisplay() {
		doRefresh();
	}

	@Override
	public void onHide() {
		// Hiding drops the curve panels; onDisplay reloads them through doRefresh.
		resetToDefault();
	}

	/**
	 * Adds a default row (atomic, beam, 1.0, 0.0) for each atomic number not yet paired with the
	 * beam: with (26,0) present and {26,29} for beam 0, only (29,0,1.0,0.0) is added.
	 */
	private void configDerivativeCalModelForBeam(ArrayTable defaultDerivativeCalList, int[] atomicLists, int beamIndex) {
		for(int atomicNum : atomicLists) {
			if(!containsAtomicBeamCombo(defaultDerivativeCalList, atomicNum, beamIndex)) {
				defaultDerivativeCalList.addRow(atomicNum, beamIndex, 1.0, 0.0);
			}
		}
	}

	/**
	 * Linear scan matching column 0 (atomic number) and column 1 (beam index).
	 */
	private boolean containsAtomicBeamCombo( ArrayTable atomicList, int newAtomic, int newBeam) {
		for( int i = 0; i < atomicList.rows(); i++) {
			int atomicNumber = atomicList.getInt(i, 0);
			int beamNumber = atomicList.getInt(i, 1);
			if ( atomicNumber == newAtomic && beamNumber == newBeam ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {
		switch (actionEvent) {
			case REMOVE_ALL_CURVES: {
				mContentPanel.removeAll();
				break;
			}

			case ON_CURVE_PANEL_ADDED: {
				CalMiniCurvePanel calMiniCurvePanel = (CalMiniCurvePanel) data;
				// Fixed 400 px height and at most 32% width, so three panels fit in each row of
				// the wrap-3 layout.
				mContentPanel.add(calMiniCurvePanel, "growx, pushx, h 400:400:400, w ::32%");
				break;
			}

			case ON_CURVE_PANEL_ADDED_ERROR: {
				JOptionPane.showMessageDialog(BaseFrame.mLayeredPane, "Get Data For Curves Failed.", "Spectra Data", JOptionPane.ERROR_MESSAGE);
				break;
			}

			case ON_CURVES_ADDING_DONE: {
				// Counted before any placeholder is added, so the progress total covers real
				// curves only.
				int totalCurves = mContentPanel.getComponentCount();
				if ( totalCurves == 2 ){
					// Invisible placeholder that fills the third column of the row
					CalMiniCurvePanel calMiniCurvePanel = new CalMiniCurvePanel();
					mContentPanel.add(calMiniCurvePanel, "growx, pushx, h 400:400:400, w ::32%");
					calMiniCurvePanel.setVisible(false);
				}

				mContentPanel.revalidate();
				mContentPanel.repaint();

				// With no curves there is nothing to wait for, so no loading overlay is shown.
				if ( totalCurves <= 0 ) {
					return;
				}
				BackgroundTask.runBackgroundTask( new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane) {
					@Override
					public void onBefore() {
						super.onBefore();
						mLoadingPane.mLabel.setText("Generating curve ...");
					}

					@Override
					public void onBackground() {
						// Runs off the Swing thread, so every label update is posted with
						// invokeLater.
						SwingUtilities.invokeLater(() -> mLoadingPane.mLabel.setText("Generating curves: 0 / "+totalCurves));
						boolean generatingCurve = true;
						int numIsLoading = 0;
						// Polls every 200 ms and ends only when a pass finds no unfinished panel;
						// with 5 curves and 2 still loading the label reads 3 / 5.
						while (generatingCurve) {
							generatingCurve = false;
							numIsLoading = 0;

							for (Component component: CalMiniCurvesPanel.this.mContentPanel.getComponents()) {
								if (component instanceof CalMiniCurvePanel) {
									CalMiniCurvePanel calMiniCurvePanel = (CalMiniCurvePanel)component;
									if (!calMiniCurvePanel.isCurveCompleted()) {
										generatingCurve = true;
										numIsLoading++;
									}
								}
							}

							final int numLoadingCurves = numIsLoading;
							SwingUtilities.invokeLater(() -> mLoadingPane.mLabel.setText("Generating curves: "+(totalCurves-numLoadingCurves)+" / "+totalCurves));

							ThreadUtil.tryToSleep(200L);
						}
					}

					@Override
					public void onAfter() {
						super.onAfter();
					}
				});

				break;
			}
			default:
				break;
		}
	}

	/**
	 * The model from the latest readModel call; null until a base has been selected or refreshed.
	 */
	public ICalibrationModel getModel() {
		return mModel;
	}
}
