/*
 * Runs the screen for acquiring spectra on calibration standards. The left side lists the selected
 * base's standards as a tree of standard, test result and spectrum nodes, and the right side plots
 * the selected spectra and shows one result. A BaseSelectedEvent from the event bus is stored in
 * mBaseSelectedEvent, which getModeConfiguration and getModel read to find the current model.
 * loadStandardForModel then builds the tree on a background task, while mIsRefreshInProgress and
 * mReloadPending keep base changes that arrive during a load from overlapping it. A selection sets
 * mSelectedStandardNode, which doScan needs before it builds an acquire request and hands it to
 * AnalyzerControl. Results return through onScanFinish, which hangs a new result node under that
 * standard and, for RohsAlloy, starts the next beam condition.
 */
package com.jalradex.view.xcal;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.common.BaseSpectrumXYDataset;
import com.jalradex.common.NgxSpectrumXYDataset;
import com.jalradex.components.AcquirePanel;
import com.jalradex.components.DefaultJalraDexTreeNode;
import com.jalradex.components.EmissionLinesPanel;
import com.jalradex.components.NgxEmissionLinesPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.XCalModelSelectPanel;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.events.TestInProgressEvent;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFAcquireResponse;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.params.XRFAcquisitionParams;
import com.jalradex.utils.AcquisitionParamsUtil;
import com.jalradex.utils.AnalyzerControl;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.LineUtils;
import com.jalradex.utils.LinesUtils;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.TemplateImportUtils;
import com.jalradex.utils.TreeNodeFactory;
import com.jalradex.utils.Utils;
import com.jalradex.utils.XCalStandardUtils;
import com.jalradex.utils.XRFAcquireRequestBuilder;
import com.jalradex.utils.XRFAcquireRequestUtil;
import com.jalradex.view.BaseRasterInfoPanel;
import com.jalradex.view.ResultsPanel;
import com.jalradex.view.acquisitions.RasterInfoPanel;
import com.jalradex.view.statusbar.StatusBar;
import com.jalradex.xrf.XRFHttpClient;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * USED FOR GENERATING XCAL
 */
public class XCalAcquireSpectraPanel extends AcquirePanel implements
		AnalyzerControl.AnalyzerCallback,
		XRFHttpClient.LiveupdateCallback
{
	static Logger logger = LoggerFactory.getLogger(XCalAcquireSpectraPanel.class);

	private PBButton	mRemoveAllResultsButton;
	private PBButton mProcessSpectrumUsingFPInformedButton;

	private PBCheckBox  mAutoSelectNextStandardCheckbox;

	/**
	 * Current tree selection. onNodeSelected swaps in the caller's own list, and deletion and
	 * chart filling walk it.
	 */
	private List<DefaultJalraDexTreeNode>	mSelectedNodes = new ArrayList<DefaultJalraDexTreeNode>();
	/**
	 * Standard that the next scan targets and under which new results are attached. onNodeSelected
	 * clears it and sets it again only when exactly one node is selected.
	 */
	private DefaultJalraDexTreeNode		mSelectedStandardNode;
	private XCalModelSelectPanel        mSelectEmpiricalModelPanel;	
	private ResultsPanel				mResultPanel;
	/**
	 * True between onDisplay and onHide. Base selections rebuild the tree only while this is set.
	 */
	private boolean 					mIsDisplaying;
	/**
	 * Starts as Alloy and is replaced with MainFrame.mAppType on each base selection made while
	 * the screen is displayed.
	 */
	private ApplicationType				mAppType = ApplicationType.Alloy;
	
	/**
	 * Last base selection received. Its application type, mode config name and base name must all
	 * be non-null for getModeConfiguration to resolve anything.
	 */
	private BaseSelectedEvent			mBaseSelectedEvent;
	/**
	 * Mirrors the latest TestInProgressEvent; doScan does nothing while it is true.
	 */
	private boolean mIsTestInProgress = false;
	/**
	 * Set when a base is selected while a tree load is running. That load's onAfter then discards
	 * its tree and loads again.
	 */
	private boolean mReloadPending = false;
	/**
	 * Holds the chart on the left and the results panel on the right; toggleResultsPanel collapses
	 * and restores its divider.
	 */
	private JSplitPane                  mRightSplitPane;

	@Override
	protected JPanel createAcquirePanel()
	{
		JPanel retval = new JPanel(new MigLayout("fill"));
		mSelectEmpiricalModelPanel = Main.mInjector.getInstance(XCalModelSelectPanel.class);
		// The root node gets a fixed label; loadStandardForModel adds standard nodes under
		// whatever root the tree holds.
		mTestTreeViewPanel.setRootNode(new DefaultJalraDexTreeNode("Standards:"));

		mAutoSelectNextStandardCheckbox = new PBCheckBox("Auto Select Next Standard");
		// Checked by default, so after a finished test handleResult moves the selection to the
		// next node rather than to the new result.
		mAutoSelectNextStandardCheckbox.setSelected(true);
		mAutoSelectNextStandardCheckbox.setToolTipText("Auto select the next standard after successful scan");

		mRemoveAllResultsButton = new PBButton("Delete All Tests");
		mRemoveAllResultsButton.setToolTipText("Delete all tests from this base");
		mRemoveAllResultsButton.addActionListener(e -> doRemoveAllResults());

		mProcessSpectrumUsingFPInformedButton = new PBButton("Reprocess Base");
		mProcessSpectrumUsingFPInformedButton.setToolTipText("Reprocess spectra from this base to get new chemistry. Will apply S/Mo Correction (if present) but will not calculate a new one");
		mProcessSpectrumUsingFPInformedButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reprocessing is offered only for app types that FPComputeProcess reports as v2
				// FP capable; any other type gets a message and nothing runs.
				if (FPComputeProcess.isV2FpSupported(mAppType)) {
    		  if (getModel() == null) {
    				JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "Please select calibration standard");
  				} else {
						// To make ux more responsive - change label to processing and running on bg thread.
            BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane, null, new Color(0, 0, 0, 0)) {
              @Override
              public void onBefore() {
                super.onBefore();
                // Disabling the button before the work starts stops a second reprocess from
                // starting; onAfter enables it again whether or not processing failed.
                mProcessSpectrumUsingFPInformedButton.setEnabled(false);
                mLoadingPane.mLabel.setText("Processing");                                                      
              }
              private Exception mProcessError;
              @Override
              public void onBackground() {
                // Failures are logged and reported in onAfter, which still re-enables the button
                // and refreshes the views.
                try {
									// getModel is called again on the background thread, so it
									// resolves against whichever base is selected when the task
									// actually runs.
									FPComputeProcess.processSpectrum(getModel(), false);
                } catch (Exception ex) {
                  mProcessError = ex;
                  logger.debug("Exception while processing spectrum: " + ex.getMessage());                                    
                }
              }
              @Override
              public void onAfter() {
                super.onAfter();
                // The model panel and the tree are refreshed so that the reprocessed chemistry
                // shows up.
                mSelectEmpiricalModelPanel.refresh();
                mTestTreeViewPanel.refreshTree();
                mProcessSpectrumUsingFPInformedButton.setEnabled(true);
                if (mProcessError != null) {
                  JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "Reprocessing failed: " + mProcessError.getMessage());
                }
              }
            });
					}

				} else {
					JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "Not applicable for mode: " + mAppType.name());
				}
			}
		});

		// Shared constraint for the control rows: take the full width but never grow taller than
		// the preferred height.
		String buttonConstraints = "pushx, growx, hmax pref";
		retval.add(mSelectEmpiricalModelPanel, buttonConstraints+", wrap");
		retval.add(mAutoSelectNextStandardCheckbox, buttonConstraints+", wrap");
		retval.add(mScanButton.getUIComponent(), "grow, wrap");
		// "split 2, flowy" puts this field and the next component added, the tree, in one cell
		// stacked vertically, with the field fixed at 28 pixels high.
		retval.add(mSearchTextField, "h 28:28:28, grow, split 2, flowy");

		retval.add(mTestTreeViewPanel, "push, grow, wrap, gapy 0");
		retval.add(mDeleteAcquisition, buttonConstraints+", wrap");
		retval.add(mRemoveAllResultsButton, buttonConstraints + ", wrap");
		retval.add(mProcessSpectrumUsingFPInformedButton, buttonConstraints);

		return retval;
	}

	@Override
	protected JPanel createChartPanel()
	{
		JPanel retval = new JPanel(new MigLayout("fill, ins 0"));
		mResultPanel = new ResultsPanel();

		mRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, mLibzChartPanel, mResultPanel);
		mRightSplitPane.setOneTouchExpandable(true);
		// Continuous layout is on, and a weight of 0.80 gives the chart 80 percent of any extra
		// width.
		mRightSplitPane.setResizeWeight(0.80F);
		mRightSplitPane.resetToPreferredSizes();

		retval.add(mRightSplitPane, "push, grow, h 80%, wrap");
		// hidemode 3 makes the hidden raster panel take no space; onNodeSelected shows it only
		// when exactly one spectrum is plotted.
		retval.add(mRasterInfoPanel, "push, grow, hmax pref, hidemode 3");

		return retval;
	}

	/**
	 * Rebuilds the tree from the model's standards in a background task. The standards are copied
	 * into a new list so sorting does not reorder the model's own list. A null model, or one with
	 * no standards, clears the tree at once without a task, and mIsRefreshInProgress is left
	 * untouched in that case.
	 */
	private void loadStandardForModel(NGXModel model)
	{
		List<IStandard> standards = model != null ? new ArrayList(model.getStandards()) : null;

		if (standards != null && !standards.isEmpty())
		{
			// Set before the task starts so that a base selected during the load sets
			// mReloadPending instead of starting a second load into the same root.
			mIsRefreshInProgress = true;
			BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane, null, new Color(0, 0, 0, 0))
			{
				// Taken when the task is created. Standard nodes are added to this existing root
				// on the background thread, and onAfter installs it back into the tree.
				DefaultJalraDexTreeNode rootNode = mTestTreeViewPanel.getRootNode();
				@Override
				public void onBackground()
				{
					// Sorting by name makes the tree list standards alphabetically.
					Collections.sort(standards, Comparator.comparing(IStandard::getName));

					if (rootNode == null)
					{
						rootNode = new DefaultJalraDexTreeNode("Standards:");
					}

					for (IStandard standard : standards)
					{
						// The node is created before the filter check, so a filtered-out
						// standard's node is simply dropped.
						DefaultJalraDexTreeNode standardTreeNode = TreeNodeFactory.createTreeNode(standard);
						// The search text is read once per standard. A name that does not contain
						// the text, ignoring case, is skipped; empty text matches every name.
						String filter = mSearchTextField.getText();
						/*apply filter*/
						if (filter != null && !StringUtils.containsIgnoreCase(standard.getName(), filter))
						{
							continue;
						}

						// Each standard costs one database query for its acquisitions plus one per
						// acquisition for its result. Acquisitions without a stored result get no
						// node.
						List<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());

						if (acquisitions != null && !acquisitions.isEmpty())
						{
							for (NGXAcquisition acquisition : acquisitions)
							{
								AnalysisResult result = SqliteDbObjLoader.getInstance().getResultForAcquisition(acquisition);

								if (result != null)
								{
									DefaultJalraDexTreeNode testTreeNode = TreeNodeFactory.createTreeNode(result, true, -1, -1L);
									// Spectrum nodes go under each result, giving the standard,
									// result, spectrum depth that deletion, addAllSpectrum and
									// onNodeSelected rely on when they walk children and parents.
									loadSpectra(testTreeNode);
									standardTreeNode.add(testTreeNode);
								}
							}
						}

						rootNode.add(standardTreeNode);
					}
				}

				@Override
				public void onAfter()
				{
					super.onAfter();
					// This clears the guard that onBaseSelectedEvent checks. If another base was
					// selected meanwhile, this load is dropped and that base is loaded instead.
					mIsRefreshInProgress = false;
					// A pending reload means the tree just built belongs to an earlier base. It is
					// discarded, the view is cleared, and, if the screen is still shown, getModel
					// is loaded again, which sets the in-progress flag anew.
					if (mReloadPending)
					{
						mReloadPending = false;
						mTestTreeViewPanel.clearAll();
						mTestTreeViewPanel.refreshTree();
						if (mIsDisplaying)
						{
							loadStandardForModel(getModel());
						}
						return;
					}
					mTestTreeViewPanel.setRootNode(rootNode);
					mTestTreeViewPanel.refreshTree();
					mTestTreeViewPanel.doSelectFirstNode(); /*this will automatically populate the chart display*/
				}
			});
		}
		else
		{
			// Nothing to load, so the tree is emptied right away on the calling thread.
			mTestTreeViewPanel.clearAll();
			mTestTreeViewPanel.refreshTree();
		}
	}

	@Override
	protected void doDeleteAcquisitions()
	{
		// Every selected node is turned into the result nodes it stands for: a result itself, all
		// children of a standard, or the parent of a spectrum. The contains checks keep a result
		// that is reached twice, for example through both its standard and its spectrum, from
		// being deleted twice.
		if (mSelectedNodes != null && !mSelectedNodes.isEmpty())
		{
			int response = JOptionPane.showConfirmDialog(MainFrame.mLayeredPane, "Sure you want to delete results?");

			// showConfirmDialog offers yes, no and cancel. OK_OPTION has the same value as
			// YES_OPTION, so only Yes goes ahead.
			if (response != JOptionPane.OK_OPTION)
			{
				return;
			}

			// Removal waits for the second loop so the child enumerations below are not changed
			// while they are being walked.
			List<DefaultJalraDexTreeNode> resultsToBeDeleted = new ArrayList<DefaultJalraDexTreeNode>();

			for (DefaultJalraDexTreeNode node : mSelectedNodes)
			{
				switch (node.getType())
				{
					case Result:

						if (!resultsToBeDeleted.contains(node))
						{
							resultsToBeDeleted.add(node);
						}

						break;

					case Standard:

						Enumeration<TreeNode> children = node.children();

						while (children.hasMoreElements())
						{
							DefaultJalraDexTreeNode resultNode = (DefaultJalraDexTreeNode) children.nextElement();

							if (!resultsToBeDeleted.contains(resultNode))
							{
								resultsToBeDeleted.add(resultNode);
							}
						}

						break;

					case Spectrum:

						DefaultJalraDexTreeNode resultNode = (DefaultJalraDexTreeNode) node.getParent();

						if (!resultsToBeDeleted.contains(resultNode))
						{
							resultsToBeDeleted.add(resultNode);
						}

						break;
				}
			}

			for (DefaultJalraDexTreeNode resultNode : resultsToBeDeleted)
			{
				// Each result leaves both the tree and the database. Its spectrum children go with
				// the node, and a standard node that loses its results stays in the tree.
				mTestTreeViewPanel.removeNode(resultNode);
				SqliteDbObjLoader.getInstance().deleteResult((AnalysisResult) resultNode.getUserObject(), true);
			}

			mTestTreeViewPanel.refreshTree();
			mSelectEmpiricalModelPanel.setReprocessState();
		}
	}

	@Override
	protected LineUtils getLineUtils()
	{
		return new LinesUtils();
	}

	@Override
	protected EmissionLinesPanel getEmissionLinesPanel()
	{
		return new NgxEmissionLinesPanel();
	}

	@Override
	protected BaseRasterInfoPanel getRasterInfoPanel()
	{
		return new RasterInfoPanel();
	}

	@Override
	protected XYItemRenderer getDataSetRenderer()
	{
		return NgxSpectrumXYDataset.getSpectrumRenderer();
	}

	@Override
	protected BaseSpectrumXYDataset getSpectrumDataSet()
	{
		return new NgxSpectrumXYDataset();
	}


	@Override
	protected boolean hasCalibrationForApptype()
	{
		// True when at least one mode configuration is stored for the current app type.
		return SqliteDbObjLoader.getInstance().getModeConfigurationForType(mAppType).size() > 0;
    }

	/**
	 * Deletes, after confirmation, every result node that the tree currently holds. Standards
	 * hidden by the search filter are not in the tree, so their results stay in the database.
	 */
	private void doRemoveAllResults()
	{
		int response = JOptionPane.showConfirmDialog(MainFrame.mLayeredPane, "Delete all results?");

		if (response != JOptionPane.OK_OPTION)
		{
			return;
		}

		List<DefaultJalraDexTreeNode> resultNodes = mTestTreeViewPanel.getAllAnalysisResultNodes();

		if (resultNodes != null)
		{
			for (DefaultJalraDexTreeNode resultNode : resultNodes)
			{
				AnalysisResult result = (AnalysisResult) resultNode.getUserObject();
				SqliteDbObjLoader.getInstance().deleteResult(result, true);
				mTestTreeViewPanel.removeNode(resultNode);
			}
		}

		mTestTreeViewPanel.refreshTree();
		mSelectEmpiricalModelPanel.setReprocessState();
	}

	@Override
	protected void doScan(boolean isFirstInSeries){
		// Each scan started through this override begins a new series, searching the beam times
		// from index 0.
		doScan(true, 0);
	}

	@Subscribe
	public void onTestInProgressEvent(TestInProgressEvent event)
	{
		mIsTestInProgress = event.mIsTestInProgress;
	}

	/**
	 * Starts one acquisition for the selected standard. It does nothing at all while a test is
	 * running or when no model resolves. conditionCode is an index into the standard's
	 * comma-separated beam times: a first test searches from index 0, and a follow-up searches
	 * from the index after the previous one.
	 */
	private void doScan(boolean firstTest, int conditionCode)
	{
		if (!mIsTestInProgress && getModel() != null)
		{
			if (mSelectedStandardNode == null)
			{
				JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "No standard selected.");
				return;
			}

			// For app types that share standards with Alloy, other than Alloy itself, the scan is
			// refused when a standard of the same name exists under Alloy.
			if (mAppType != ApplicationType.Alloy && Utils.getSharedAppTypes(null, true).contains(mAppType))
			{
				IStandard alloyStandard = SqliteDbObjLoader.getInstance().getStandardByName(mSelectedStandardNode.toString(), ApplicationType.Alloy);

				if (alloyStandard != null)
				{
					MainFrame.showMessageDialog("Please shoot shared modes in Alloy mode");
					return;
				}
			}

			// Old results are cleared and the results panel collapsed while a scan runs;
			// onNodeSelected shows the panel again.
			mResultPanel.clearAll();
			toggleResultsPanel(false);

			String ip = MainFrame.mConfigs.ipAddress;

			// With no configured address, MainFrame.getIPAddress supplies one. A null reply stops
			// the scan, and any other reply is posted as a SetIPAddressEvent.
			if (com.jalradex.StringUtils.isEmptyString(ip))
			{
				ip = MainFrame.getIPAddress();

				if (ip == null)
				{
					return;
				}

				mGlobalEventBus.post(new SetIPAddressEvent(ip));
			}

			AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);

			// When energy calibration is flagged, reply 1 runs calibration instead of the scan,
			// reply -1 resets the scan button and stops, and any other reply goes on to scan.
			if (StatusBar.mEnergyCalNeeded)
			{
				int response = MainFrame.mEnergyCalReminder.getConfirmation();

				if (response == 1)
				{
					doCalibration();
					return;
				}
				else if (response == -1)
				{
					mScanButton.setTestInProgress(false);
					return;
				}
			}

			NGXStandard selectedStandard = (NGXStandard) mSelectedStandardNode.getUserObject();
			int[] beamTimes = XCalStandardUtils.getBeamTestTime(selectedStandard);

			if (beamTimes == null)
			{
				MainFrame.showMessageDialog("No Beam Time Found.");
				return;
			}

			String beamTimesStr = XCalStandardUtils.getBeamTestTimeString(selectedStandard);

			try
			{
				// For "0,10,0,20" on a first test, index 1 becomes the condition code and the
				// later non-zero 20 makes isLastTest false. The follow-up starts at index 2, picks
				// index 3 and finds nothing after it, so isLastTest is true. If no usable entry is
				// found, conditionCode keeps its incoming value and isLastTest stays true.
				final String[] beams = beamTimesStr.split(",");

				// It is the last test if no non-zero test time follows the first non-zero one
				boolean setConditionCode = false;
				boolean isLastTest = true;
				int startIndex = (firstTest ? 0 : (conditionCode + 1));

				// Parsing the string of test times, one by one
				for (int i = startIndex; i < beams.length; i++)
				{
					String beamVal = beams[i];
					if (!beamVal.equals("0") && setConditionCode)
					{
						isLastTest = false;
					}
					if (!(beamVal.isEmpty() || beamVal.equals("0")) && !setConditionCode)
					{
						// Set the condition code (which is just the index of the test time)
						conditionCode = i;

						// We finally found the first non-zero
						setConditionCode = true;
					}
				}

				// If we are shooting a rohs alloy, only run the test of the current condition code
				XRFAcquireRequestBuilder xrfAcquisitionRequestBuilder;
				// Every beam time except the one at the condition code is zeroed, so the request
				// carries one beam: {0,10,0,20} with code 3 becomes {0,0,0,20}.
				if (MainFrame.mAppType == ApplicationType.RohsAlloy)
				{
					// Keep only the beam time of the current condition code
					for (int i = 0; i < beamTimes.length; i++) {
						if (i != conditionCode) {
							// Remove from beamTimes
							beamTimes[i] = 0;
						}
					}
					xrfAcquisitionRequestBuilder = new XRFAcquireRequestBuilder(beamTimes, beamTimesStr, mAppType, getModeConfiguration().getName());
				}
				else
				{
					xrfAcquisitionRequestBuilder = new XRFAcquireRequestBuilder(beamTimes, beamTimesStr, mAppType, getModeConfiguration().getName());
				}

				XRFAcquireRequest acquireRequest  = xrfAcquisitionRequestBuilder.build();

				// A null request from the builder is reported with a message built from the mode
				// configuration's beam settings.
				if (acquireRequest == null)
				{
					MainFrame.showMessageDialog(XRFAcquireRequestUtil.getAcquisitionSettingsErrorMessage(getModeConfiguration().getBeamSettings()));
					return;
				}

				Map<String, String> map = new HashMap<>();

				if (mAppType == ApplicationType.RohsAlloy)
				{
					// The condition code map comes from the beam settings of the first stored
					// RohsAlloy mode configuration and is serialized into the request parameters.
					SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
					List<ModeConfiguration> modeCfgs = dbObjLoader.getModeConfigurationForType(ApplicationType.RohsAlloy);
					ModeConfiguration rohsAlloyModeCfg = (modeCfgs == null || modeCfgs.isEmpty()) ? null : modeCfgs.get(0);

					// Get beam settings
					XRFAcquireRequestUtil.populateConditionCodeMap(map, ApplicationType.RohsAlloy, rohsAlloyModeCfg.getBeamSettings());
					acquireRequest.params.put("conditionCode", XRFAcquireRequestUtil.serializeMap(map));

					// conditionCode and isLastTest go along with the request. The seven-argument
					// onScanFinish takes that pair, and handleResult uses it to decide whether to
					// chain the next beam.
					analyzerControl.doXRFRohsScan(ip, mAppType, selectedStandard, acquireRequest, MainFrame.mLayeredPane, this, null, mScanAbortButton, null, false, conditionCode, isLastTest);
				}
				else
				{
					/*
					Generate a condition code map of all beam settings for the given app type and send it along with the model name.
					 */
					XRFAcquireRequestUtil.populateConditionCodeMap(map, mAppType, acquireRequest.conditions);
					acquireRequest.params.put("conditionCode", XRFAcquireRequestUtil.serializeMap(map));
					// The model name sent is the mode config name from the last base selection.
					acquireRequest.params.put("modelName", mBaseSelectedEvent.mModeConfigName);

					/*
					Remove apptype for acquire request if mining.
					 */
					if (MainFrame.isMining()){
						acquireRequest.appType = null;
					}

					analyzerControl.doXRFScan(ip, mAppType, selectedStandard, acquireRequest, MainFrame.mLayeredPane, this, this, mScanAbortButton, null, false, false);
				}
			}
			catch (Exception e)
			{
				// Any exception while building or sending the request is logged and its message
				// shown; no result node is added.
				String msg = e.getMessage();
				logger.error("Scan Failed.", e);
				JOptionPane.showMessageDialog(MainFrame.mLayeredPane, msg);
			}
		}
	}

	@Override
	protected void doCalibration()
	{
		// Calibration runs only when an address is configured; otherwise the method does nothing.
		String ipAddress = MainFrame.mConfigs.ipAddress;

		if (!com.jalradex.StringUtils.isEmptyString(ipAddress))
		{
			AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);

			// A separate abort button is made for the energy calibration; it aborts through the
			// same doXRFScanAbort call that doAbortScan uses.
			JButton abortButton = new JButton("Abort Scan");
			abortButton.setBackground(BaseFrame.LIGHT_RED);
			abortButton.addActionListener(e -> {
				analyzerControl.doXRFScanAbort(ipAddress);
			});

			analyzerControl.doEnergyCal(ipAddress, BaseFrame.mLayeredPane, this, abortButton);
			mScanButton.setTestInProgress(false);
		}
	}

	@Override
	protected void doAbortScan(String userMsg)
	{
		// The abort always goes to the configured address; userMsg is not used here.
		String ip = MainFrame.mConfigs.ipAddress;
		AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);
		analyzerControl.doXRFScanAbort(ip);
	}

	@Override
	public void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition acquisition, int statusCode, String errMsg, int conditionCode, boolean isLastTest)
	{
		handleResult(result, acquisition, errMsg, conditionCode, statusCode, isLastTest);
	}

	/**
	 * Builds a result node with spectrum children numbered from 1, as loadSpectra does, shows the
	 * result and attaches the node under the selected standard. Nothing is added when result or
	 * mSelectedStandardNode is null, but an error message is still shown. Exceptions while
	 * updating the tree are only logged.
	 */
	private void handleResult(AnalysisResult result, NGXAcquisition acquisition, String errMsg, int conditionCode, int statusCode, boolean isLastTest)
	{
		if (result != null && mSelectedStandardNode != null)
		{
			try
			{
				DefaultJalraDexTreeNode testTreeNode = TreeNodeFactory.createTreeNode(result, true, -1, -1L);
				ArrayList<Spectrum> spectrums = (ArrayList<Spectrum>) acquisition.getSpectra();

				for (int i = 0; i < spectrums.size(); i++)
				{
					DefaultJalraDexTreeNode spectrumNode = TreeNodeFactory.createTreeNode(spectrums.get(i), false, i + 1, -1L);
					testTreeNode.add(spectrumNode);
				}

				Utils.configureResultDisplaySettings(result, mResultPanel, true);
				mResultPanel.setResult(result, false, true);
				mSelectedStandardNode.add(testTreeNode);
				mTestTreeViewPanel.refreshTree();

				boolean isRohs = result.getType() == ApplicationType.RohsAlloy;
				// For a RohsAlloy result that is not the last test, the next beam is scanned at
				// once, starting after conditionCode, and the selection is left alone so the same
				// standard stays targeted. Otherwise the selection moves to the next node or to
				// the new result.
				if (isRohs && !isLastTest)
				{
					doScan(false, conditionCode);
				}
				else
				{
					if (mAutoSelectNextStandardCheckbox.isSelected())
					{
						mTestTreeViewPanel.doSelectNext();
					}
					else
					{
						mTestTreeViewPanel.doSelectNode(testTreeNode);
					}
				}

			}
			catch (Exception e)
			{
				logger.error("", e);
			}
		}

		// The HTTP error is shown whenever a message arrived, even if a result was also handled.
		if (!com.jalradex.StringUtils.isEmptyString(errMsg))
		{
			MainFrame.displayHttpErrorMsg(MainFrame.mLayeredPane, statusCode, errMsg);
		}
	}

	/**
	 * Returns the first model named "Global", ignoring case, or null for a null config, a null
	 * model list or no match.
	 */
	private NGXModel getGlobalBase(ModeConfiguration modeCfg)
	{
		List<NGXModel> models = modeCfg != null ? modeCfg.getModels() : null;

		if (models != null)
		{
			for (NGXModel model : models)
			{
				if (model.getName().equalsIgnoreCase("Global"))
				{
					return model;
				}
			}
		}

		return null;
	}

	@Override
	public void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition acquisition, int statusCode, String errMsg)
	{
		// This five-argument callback treats the scan as a single complete test: condition code 0
		// and last test.
		mSelectEmpiricalModelPanel.setReprocessState();
		handleResult(result, acquisition, errMsg, 0, statusCode, true);

		// The acquisition is then shared with each standard that TemplateImportUtils returns for
		// this standard; this runs even when result is null.
		List<IStandard> standardsToShareWith = TemplateImportUtils.getStandardsToShareWith(standard);

		for (IStandard stdToShareWith : standardsToShareWith)
		{
			SqliteDbObjLoader.getInstance().shareAcquisitionWithStandard(acquisition, (NGXStandard) stdToShareWith);
		}

	}

	@Override
	public void onAnalyzerRequestFinished(int statusCode, String msg, AnalysisResult result)
	{
	}

	/**
	 * Adds one child per spectrum of the result's stored acquisition, numbered from 1. It does
	 * nothing for a null node, a missing acquisition or an empty spectrum list. It is called from
	 * the background load, before the node is attached to the tree.
	 */
	private void loadSpectra(DefaultJalraDexTreeNode resultNode)
	{
		if (resultNode == null)
		{
			return;
		}

		NGXAcquisition acquisition = SqliteDbObjLoader.getInstance().getAcquisitionForResult((IAnalysisResult) resultNode.getUserObject());

		if (acquisition != null)
		{
			ArrayList<Spectrum> spectrums = (ArrayList<Spectrum>) acquisition.getSpectra();

			if (spectrums != null && !spectrums.isEmpty())
			{
                for (int i = 0; i < spectrums.size(); i++)
                {
                	DefaultJalraDexTreeNode spectrumNode = TreeNodeFactory.createTreeNode(spectrums.get(i), false, i+1, -1L);
                    resultNode.add(spectrumNode);
                }

			}
		}
	}

	@Subscribe
	public void onBaseSelectedEvent(BaseSelectedEvent event)
	{
		// The work is posted with invokeLater so the Swing changes run on the event dispatch
		// thread whatever thread delivers the event. The event is stored and the view cleared even
		// when the screen is hidden, so a later getModel sees the latest base.
		SwingUtilities.invokeLater(() -> {

			mBaseSelectedEvent = event;
			mScanButton.configureScanButton();

			mSelectedNodes.clear();
			mResultPanel.clearAll();
			mTestTreeViewPanel.clearAll();

			mSpectrumDataSet.removeAll();
			clearSearchField();

			if (mIsDisplaying)
			{
				// The app type follows MainFrame only here, and only while the screen is
				// displayed.
				mAppType = MainFrame.mAppType;
				mSelectEmpiricalModelPanel.setModelName(event.mBaseName);

				// While a load is running, base changes do not start a second load over the same
				// tree; the new base is loaded when the running load finishes.
				if (!mIsRefreshInProgress)
				{
					loadStandardForModel(getModel());
				}
				else
				{
					mReloadPending = true;
				}

				mScanButton.setBase(event.mBaseName);

				// With no base selected, the left divider moves to a quarter of the width and the
				// scan button resets for the app type.
				if (event.mBaseName == null)
				{
					mLeftSplitPane.setDividerLocation(0.25);
					mScanButton.reset(mAppType);
				}
			}

		});
	}

	@Override
	public void onDisplay()
	{
		super.onDisplay();
		mIsDisplaying = true;
		// The raster panel stays hidden until exactly one spectrum is plotted.
		mRasterInfoPanel.setVisible(false);
		mSelectEmpiricalModelPanel.refresh();
		// Emission lines are bound to this panel's spectrum dataset and plot each time the screen
		// is shown.
		mEmissionLinesPanel.initializeData(mSpectrumDataSet, mXYPlot, mXYLineDataset);

	}

	@Override
	public void onHide()
	{
		super.onHide();
		// Hiding empties the selection, tree, search text and results; mBaseSelectedEvent is kept.
		mIsDisplaying = false;
		clearSearchField();
		mSelectedNodes.clear();
		mTestTreeViewPanel.clearAll();
		mTestTreeViewPanel.refreshTree();
		mResultPanel.clearAll();
	}

	private ModeConfiguration getModeConfiguration()
	{
		ModeConfiguration modeCfg = null;

		// mBaseName is not used in the lookup, but getModel uses it right after, so a selection
		// without it resolves nothing.
		if (mBaseSelectedEvent != null && mBaseSelectedEvent.mApplicationType != null && mBaseSelectedEvent.mModeConfigName != null && mBaseSelectedEvent.mBaseName != null)
		{
			modeCfg = ModeConfigUtils.getModeConfig(mBaseSelectedEvent.mApplicationType, mBaseSelectedEvent.mModeConfigName);
		}

		return modeCfg;
	}

	private NGXModel getModel()
	{
		ModeConfiguration modeCfg = getModeConfiguration();
		// The model is the one named by the selected base within the resolved mode configuration,
		// or null when no configuration resolves.
		return modeCfg != null ? ModeConfigUtils.getModeConfigModel(modeCfg, mBaseSelectedEvent.mBaseName) : null;
	}

	/**
	 * Adds every spectrum reached from each selected node to the chart, keyed by spectrum id. A
	 * standard is walked two levels down, through its results to their spectra.
	 */
	private void addAllSpectrum()
	{
		for (DefaultJalraDexTreeNode node : mSelectedNodes)
		{
			switch (node.getType())
			{
				case Standard:

					Enumeration<TreeNode> resultNodes = node.children();

					while (resultNodes.hasMoreElements())
					{
						Enumeration<TreeNode> spectrumNodes = ((DefaultJalraDexTreeNode) resultNodes.nextElement()).children();

						while (spectrumNodes.hasMoreElements())
						{
							DefaultJalraDexTreeNode spectrumNode = (DefaultJalraDexTreeNode) spectrumNodes.nextElement();
							Spectrum spectrum = (Spectrum) spectrumNode.getUserObject();
							mSpectrumDataSet.addSpectrum(spectrum, String.valueOf(spectrum.getId()));
						}
					}

					break;

				case Result:

					Enumeration<TreeNode> spectrumNodes = node.children();

					while (spectrumNodes.hasMoreElements())
					{
						DefaultJalraDexTreeNode spectrumNode = (DefaultJalraDexTreeNode) spectrumNodes.nextElement();
						Spectrum spectrum = (Spectrum) spectrumNode.getUserObject();
						mSpectrumDataSet.addSpectrum(spectrum, String.valueOf(spectrum.getId()));
					}

					break;

				case Spectrum:

					Spectrum spectrum = (Spectrum) node.getUserObject();
					mSpectrumDataSet.addSpectrum(spectrum, String.valueOf(spectrum.getId()));

					break;
			}
		}
	}

	@Override
	public void onNodeSelected(ArrayList<DefaultJalraDexTreeNode> selectedNodes)
	{
		// Everything derived from the previous selection is reset first, so an empty or null
		// selection leaves a blank chart, a disabled delete button and no target standard.
		mSpectrumDataSet.removeAll();
		mDeleteAcquisition.setEnabled(false);
		mSelectedStandardNode = null;
		mSelectedNodes.clear();
		mRasterInfoPanel.setVisible(false);
		mScanButton.reset(mAppType);
		mResultPanel.clearAll();
		toggleResultsPanel(true);

		if (selectedNodes != null && !selectedNodes.isEmpty())
		{
			// The caller's list object is kept as it is, not copied.
			mSelectedNodes = selectedNodes;

			mDeleteAcquisition.setEnabled(true);
			addAllSpectrum();
			optimizePlotSetting();

			// A target standard and a result are worked out only for a single selection. A
			// standard shows a result only if it has exactly one test; a spectrum's standard is
			// its grandparent. With several nodes selected, mSelectedStandardNode stays null and
			// doScan refuses to scan.
			if (mSelectedNodes.size() == 1)
			{
				AnalysisResult result = null;
				DefaultJalraDexTreeNode selectedNode = mSelectedNodes.get(0);

				switch (selectedNode.getType())
				{
					case Standard:

						mSelectedStandardNode = selectedNode;

						if (selectedNode.getChildCount() == 1)
						{
							result = (AnalysisResult) ((DefaultJalraDexTreeNode) selectedNode.getChildAt(0)).getUserObject();
						}

						break;

					case Result:

						mSelectedStandardNode = (DefaultJalraDexTreeNode) selectedNode.getParent();
						result = (AnalysisResult) selectedNode.getUserObject();

						break;

					case Spectrum:

						mSelectedStandardNode = (DefaultJalraDexTreeNode) selectedNode.getParent().getParent();
						result = (AnalysisResult) ((DefaultJalraDexTreeNode) selectedNode.getParent()).getUserObject();

						break;
				}

				if (result != null){
					Utils.configureResultDisplaySettings(result, mResultPanel, true);
					mResultPanel.setResult(result, false, true);
				}
			}

			if (mSelectedStandardNode != null)
			{
				NGXStandard selectedStandard = (NGXStandard) mSelectedStandardNode.getUserObject();
				mScanButton.setModelName(selectedStandard.getName());
				// When the standard has no beam times, the title is built from the mode
				// configuration's test times, each cast to int: 10.0 and 20.5 become "10,20" once
				// the trailing comma is cut.
				String title = selectedStandard.getBeamTimes();

				if (com.jalradex.StringUtils.isEmptyString(title) && getModel() != null)
				{
					ModeConfiguration modeConfig = getModeConfiguration();
					XRFAcquisitionParams[] acquisitions = ModelUtils.getBeamConfigs(modeConfig);

					if (acquisitions != null)
					{
						StringBuilder sb = new StringBuilder();

						for (XRFAcquisitionParams acquisition : acquisitions)
						{
							sb.append((int) acquisition.testTime);
							sb.append(",");
						}

						if (sb.length() > 0)
						{
							sb.setLength(sb.length() - 1);
						}

						if (sb.length() > 0)
						{
							title = sb.toString();
						}
					}
				}

				mScanButton.setBeamTimes(title);
			}

			// With exactly one spectrum plotted, the first beam setting whose voltage, current and
			// filter position the spectrum meets gives the beam name; it stays empty if none
			// match. Alloy types look settings up by app type name, others by model name.
			if (mSpectrumDataSet.getSeriesCount() == 1)
			{
				Spectrum spectra = (Spectrum) mSpectrumDataSet.getSpectrumAt(0);
				String modelName = mAppType.isAlloyType() ? mAppType.name() : getModel().getName();
        List<BeamSettings> beamSettings = ModeConfigManager.getInstance().getAllBeamSettingsForModel(mAppType, modelName);
        String beamName = "";
        for(BeamSettings beamSetting: beamSettings) {
        	AcquisitionParamsUtil.CompatibleAcquisitionParams requirements = new AcquisitionParamsUtil.CompatibleAcquisitionParams(
        			beamSetting.getVoltage(), 
        			beamSetting.getCurrent(),
        			beamSetting.getFilterPosition());
        	if (requirements.meets(spectra)) {
        		beamName = beamSetting.getName();
        		break;
        	}
        }

				mRasterInfoPanel.testConditions(spectra, beamName);
				mRasterInfoPanel.setVisible(true);
			}

			// The tree receives the plot's legend items only after all selected spectra have been
			// added.
			mTestTreeViewPanel.setLegendColorMap(mXYPlot.getLegendItems());
			mScanButton.configureScanButton();
		}
	}

	@Override
	protected void doRefresh()
	{
		// A manual refresh clears the tree and reloads the current model right away.
		mTestTreeViewPanel.clearAll();
		loadStandardForModel(getModel());
	}

	@Override
	public void onLiveUpdate(XRFAcquireResponse liveUpdate)
	{
		// Each update replaces the whole chart with the spectra in the update. The energy offset
		// and slope become the calibration coefficients, and the labels count only non-null
		// entries: [s, null, s] gives "Beam 1" and "Beam 2".
		this.mSpectrumDataSet.removeAll();
		if (liveUpdate.spectra != null) {
			int i = 0;
			for (XRFAcquireResponse.Spectrum liveUpdateSpectra : liveUpdate.spectra)
			{
				if (liveUpdateSpectra != null) {
					Spectrum spectrum = new Spectrum();
					spectrum.setCoefficients(new double[]{liveUpdateSpectra.energyOffset, liveUpdateSpectra.energySlope});
					spectrum.setData(liveUpdateSpectra.data);
					spectrum.setLiveTime(liveUpdateSpectra.liveTime);
					spectrum.setRealTime(liveUpdateSpectra.realTime);
					spectrum.setLiveTimeMultiplier(liveUpdateSpectra.liveTimeMultiplier);
					spectrum.setFilterPosition(liveUpdateSpectra.filterPos);

					spectrum.setVoltage(liveUpdateSpectra.keV);
					spectrum.setCurrent(liveUpdateSpectra.uA);

					this.mSpectrumDataSet.addSpectrum(spectrum, "Beam " + (++i));
				}
			}
		}
	}

	private void toggleResultsPanel(boolean showResults){
		// Default to collapsing the divider, if the divider is already collapsed then reset divider to its last location
		boolean dividerVisible = mRightSplitPane.getDividerSize() > 0;
		// The divider changes only when the requested state differs from the current one, so
		// repeated calls do nothing to it. Hiding sets the divider size to 0 and resets its
		// location, while showing restores the look-and-feel size and the last location; the
		// panel's visibility is set on every call.
		boolean needsToggle = (showResults && !dividerVisible) || (!showResults && dividerVisible);
		if(needsToggle){
			mRightSplitPane.setDividerSize(dividerVisible ? 0 : (int)UIManager.get("SplitPane.dividerSize"));
			if(dividerVisible){
				mRightSplitPane.setDividerLocation(-1);
			} else {
				mRightSplitPane.setDividerLocation(mRightSplitPane.getLastDividerLocation());
			}
		}

		mResultPanel.setVisible(showResults);
	}
}
