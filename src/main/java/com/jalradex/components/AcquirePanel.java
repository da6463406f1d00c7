/*
 * Abstract spectrum-acquisition screen: a split pane with subclass-built acquire controls on the
 * left and a JFreeChart spectrum on the right, plus the scan, abort, purge and delete buttons, a
 * search field and emission-line overlays. The constructor calls initializeSharedItems, which
 * creates the shared widgets and asks subclass factory methods for the renderer, dataset, line
 * utilities and panels. Those factories run during super construction, so they must not depend on
 * subclass fields. Global EventBus events update the connection flags and buttons. For the
 * lithium-brines app type, a polling executor starts the BrineBoxProxy once the instrument and the
 * brine box are both connected. Chart clicks put emission-line markers on the chart and add one
 * button per matching element.
 */
package com.jalradex.components;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.common.BaseSpectrumXYDataset;
import com.jalradex.components.JalradexChart.MouseWheelHandler;
import com.jalradex.controllers.BrineBoxController;
import com.jalradex.events.BrineBoxAnalyzerPresentEvent;
import com.jalradex.events.BrineBoxConnectedEvent;
import com.jalradex.events.BrineBoxDisconnectedEvent;
import com.jalradex.events.BrineBoxProxyConnectionRequestEvent;
import com.jalradex.events.BrineBoxReadyForTestEvent;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.DoWLCalEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.utils.BrineBoxProxy;
import com.jalradex.utils.LibzChartFactory;
import com.jalradex.utils.LineUtils;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.BaseDisplayControlPanel;
import com.jalradex.view.BaseRasterInfoPanel;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AcquirePanel extends JPanel implements DisplayInterface,
		TestTreeViewPanel.TestTreeViewCallback, BrineBoxProxy.BrineBoxListener
{
	/**
	 * The logger is named after the concrete subclass, because getClass() is evaluated on the
	 * running instance.
	 */
	protected final Logger LOGGER = LoggerFactory.getLogger(getClass().getSimpleName());
	private static final String CLEAR_BTN_NAME = "Clear";
  protected ScanButton mScanButton;
  protected JButton mPurgeButton;
  protected boolean mShowPurgeButton;
	protected AutoRepeatPanel mAutoRepeatPanel;
	protected JTextField mSearchTextField;
	protected TestTreeViewPanel mTestTreeViewPanel;
	protected BaseRasterInfoPanel mRasterInfoPanel;

	protected JButton mScanAbortButton;
	protected PBButton mDeleteAcquisition;

	protected JFreeChart mJFreeChart;
  protected LibzChartPanel mLibzChartPanel;

	protected XYPlot mXYPlot;
	protected BaseSpectrumXYDataset mSpectrumDataSet;
	protected XYSeriesCollection mXYLineDataset;

  protected LineUtils mLineUtils;
	protected EmissionLinesPanel mEmissionLinesPanel;

  /**
   * Both flags are volatile because the brine polling task reads them on the executor thread,
   * while event handlers write them on the posting thread.
   */
  protected volatile boolean mIsConnected;
	protected volatile boolean mIsBrineBoxConnected;

	/**
	 * Auto-repeat counter: the scan button sets it to the repeat count (or 1) when a series
	 * starts. The abort button keeps it while auto-repeat is on and zeroes it otherwise.
	 */
	protected int mScanNum;
	protected boolean mKeepAutoRepeatPosition = false;

	protected JSplitPane mLeftSplitPane;

	protected boolean mIsRefreshInProgress;

	/**
	 * Set true by chart zoom or the mouse wheel, and false by a zoom reset, so that subclasses can
	 * tell a user zoom apart from the automatic range.
	 */
	protected boolean mUserSetZoom;
	protected boolean mAbortScan;
	
	@Inject
	protected EventBus mGlobalEventBus;
	
	@Inject void setGlobalEventBus(EventBus eventBus)
	{
		mGlobalEventBus = eventBus;
		mGlobalEventBus.register(this);
	}

	/**
	 * Field initializers such as the chart and search listeners run before this body, so they
	 * already exist when initializeSharedItems wires them up.
	 */
	public AcquirePanel()
	{
		//setup UI logic
		setLayout(new MigLayout("fill"));

		//sub-class creates mRasterInfoPanel
		initializeSharedItems();

		// initializeSharedItems must come first, because these buttons and the subclass panels
		// used by the split pane are created there.
		mDeleteAcquisition.setEnabled(false);
		mPurgeButton.setEnabled(false);

		mLeftSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
				createAcquirePanel(), createChartPanel());
		// A resize weight of 0.2 gives the acquire side 20% of any extra width and the chart 80%.
		mLeftSplitPane.setResizeWeight(0.2f);

		add(mLeftSplitPane, "push, grow");
	}


	private void initializeSharedItems()
	{
		initSearchPanel();

		mTestTreeViewPanel = new TestTreeViewPanel();
		mTestTreeViewPanel.addListener(this);

		mAutoRepeatPanel = new AutoRepeatPanel();
		mScanButton = new ScanButton();
		mScanButton.addActionListener( e-> {
			
			if (!mKeepAutoRepeatPosition)
			{
				// Fresh start: with auto-repeat on and 5 repeats the counter becomes 5, otherwise
				// 1, and the scan is flagged as the first in its series.
				mScanNum = mAutoRepeatPanel.isAutoRepeatOn() ? mAutoRepeatPanel
						.getAutoRepeatsNumber() : 1;
				doScan(true);
			}
			else
			{
				// Continuing a series: the scan counts as first only while the counter still
				// equals the repeat count. With 5 repeats, 5 gives true and 3 gives false.
				doScan(mScanNum == mAutoRepeatPanel.getAutoRepeatsNumber());
				// reset auto-repeat-continue flag
				mKeepAutoRepeatPosition = false;
			}
		});
		mScanButton.setBackground(BaseFrame.LIGHT_GREEN);

		mPurgeButton = new JButton("Purge");
		mPurgeButton.addActionListener(e -> doPurge());
		mPurgeButton.setBackground(BaseFrame.LIGHT_GREEN);
		
		// The subclass supplies this panel here; the constructor's comment notes that it is
		// created during this shared setup.
		mRasterInfoPanel = getRasterInfoPanel();

		mScanAbortButton = new JButton("Abort Scan");
		mScanAbortButton.setBackground(BaseFrame.LIGHT_RED);
		mScanAbortButton.addActionListener(e -> {
			mScanNum = mAutoRepeatPanel.isAutoRepeatOn() ? mScanNum : 0;
			doAbortScan(null);
		});

		mDeleteAcquisition = new PBButton("Delete Tests");
		mDeleteAcquisition.setToolTipText("Delete selected tests");
		mDeleteAcquisition.addActionListener(e -> doDeleteAcquisitions());


    mLineUtils = getLineUtils();

		// Create Chart.
		mJFreeChart = LibzChartFactory.createXYLineChart("", BaseFrame.mSpectrumXAxisLabel,
				BaseFrame.mSpectrumYAxisLabel, null);
		
		// The frame must be set before removeLegend, because the chart has no legend left to
		// return afterwards.
		mJFreeChart.getLegend().setFrame(BlockBorder.NONE);
		mJFreeChart.removeLegend();

		// Get a reference to the plot for further customisation...
		mXYPlot = mJFreeChart.getXYPlot();
		mXYPlot.setRenderer(getDataSetRenderer());

		mSpectrumDataSet = getSpectrumDataSet();

		// Index 0 holds the spectrum, drawn by the subclass renderer, and index 1 holds the
		// emission-line series, drawn by the LibzLineRenderer below with fixed colours for series
		// 0 through 10.
		mXYPlot.setDataset(0, mSpectrumDataSet);

		mXYLineDataset = new XYSeriesCollection();
		mXYPlot.setDataset(1, mXYLineDataset);
		LibzLineRenderer lineSeriesRenderer = new LibzLineRenderer();
		lineSeriesRenderer.setSeriesPaint(0, new Color(0, 128, 0));
		lineSeriesRenderer.setSeriesPaint(1, new Color(0, 0, 255));
		lineSeriesRenderer.setSeriesPaint(2, new Color(102, 153, 153));
		lineSeriesRenderer.setSeriesPaint(3, new Color(0, 0, 0));
		lineSeriesRenderer.setSeriesPaint(4, new Color(255, 102, 0));
		lineSeriesRenderer.setSeriesPaint(5, new Color(51, 153, 255));
		lineSeriesRenderer.setSeriesPaint(6, new Color(138, 43, 226));
		lineSeriesRenderer.setSeriesPaint(7, new Color(51, 102, 0));
		lineSeriesRenderer.setSeriesPaint(8, new Color(153, 102, 51));
		lineSeriesRenderer.setSeriesPaint(9, new Color(255, 215, 0));
		lineSeriesRenderer.setSeriesPaint(10, new Color(153, 51, 0));
		mXYPlot.setRenderer(1, lineSeriesRenderer);

		// Create emission lines panel for element selection
		mEmissionLinesPanel = getEmissionLinesPanel();
		// The emission panel gets the plot and the line dataset so it can draw element lines into
		// index 1, which doRemoveExistingMarkers later empties.
		mEmissionLinesPanel.initializeData(mSpectrumDataSet, mXYPlot, mXYLineDataset);
		mEmissionLinesPanel.setVisible(false);

		// Create chart panel
		mLibzChartPanel = new LibzChartPanel(mJFreeChart);

		// Setup chart
		mLibzChartPanel.setListener(new LibzChartPanel.LibzChartListener()
		{
			@Override
			public void onZoomChanged()
			{
				mUserSetZoom = true;
			}

			@Override
			public void doZoomReset()
			{
				mUserSetZoom = false;
				// A reset clears the user-zoom flag before re-fitting the axes to the data.
				optimizePlotSetting();
			}
		});

		// Custom mouse wheel handler
		mLibzChartPanel.mChartPanel
				.setMouseWheelHandler(new MouseWheelHandler(
						mLibzChartPanel.mChartPanel)
				{
					@Override
					public void mouseWheelMoved(MouseWheelEvent e)
					{
						super.mouseWheelMoved(e);
						// The flag is set after the inherited wheel zoom, so wheel zooming counts
						// as a user zoom just as drag zooming does.
						mUserSetZoom = true;
					}
				});

		// On chart clicked
		mLibzChartPanel.mChartPanel.addChartMouseListener(mOnChartClicked);


	}

	// Create Acquire panel
	protected abstract JPanel createAcquirePanel();

	// Create Chart panel
	protected abstract JPanel createChartPanel();

	// Calibration
	protected abstract void doCalibration();

	// Acquire/scan
	protected abstract void doScan(boolean isFirstInSeries);

	// Abort scan
	protected abstract void doAbortScan(String reason);

	// Delete tests
	protected abstract void doDeleteAcquisitions();

  protected abstract LineUtils getLineUtils();
	
	protected abstract EmissionLinesPanel getEmissionLinesPanel();

	// Create raster info panel
	protected abstract BaseRasterInfoPanel getRasterInfoPanel();

	protected abstract XYItemRenderer getDataSetRenderer();

	protected abstract BaseSpectrumXYDataset getSpectrumDataSet();

	protected abstract boolean hasCalibrationForApptype();

	@Override
	public void onBrineBoxAnalyzerDisconnected()
	{
		LOGGER.warn("Analyzer disconnected");
		// The disconnect event is posted before the request to show the home display, in that
		// order.
		mGlobalEventBus.post(new BrineBoxDisconnectedEvent());
		mGlobalEventBus.post(new SetDisplayEvent(
				BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_HOME));
	}


  protected void doPurge()
  {
    // Toggles on the solenoid state. An open solenoid means a purge is running, so it is stopped
    // and the scan button released; otherwise the button is marked busy before the purge starts.
    if (BrineBoxController.getInstance().isSolenoidOpen())
    {
      BrineBoxController.getInstance().stopPurge();
      mScanButton.setTestInProgress(false);
    }
    else
    {
      mScanButton.setTestInProgress(true);
      BrineBoxController.getInstance().startPurge();
    }
  }

	@Override
	public void onDisplay()
	{
		// The purge button and the brine polling apply only to the LithiumBrines app type, and the
		// result is kept so that onHide and instrument events follow the same decision.
		mScanButton.setAppHasCalibration(hasCalibrationForApptype());

		// adjust button and start the brineproxy thread if appropriate
		mShowPurgeButton = BaseFrame.mAppType == ApplicationType.LithiumBrines;
		mPurgeButton.setVisible(mShowPurgeButton);
		if (mShowPurgeButton)
		{
			mBrinesExecutor = Executors.newSingleThreadScheduledExecutor();
			// Polls every 250 ms until the instrument and the brine box are both connected. It
			// then starts the proxy if needed, posts the connection request and shuts the executor
			// down, and the shutdown also cancels this periodic task.
			mBrinesExecutor.scheduleAtFixedRate(() -> {
				if (mIsBrineBoxConnected && mIsConnected)
				{
					if (!BrineBoxProxy.isRunning())
					{
						BrineBoxProxy.start(this);
						BrineBoxProxy.setGlobalEventBus(mGlobalEventBus);
					}
					mGlobalEventBus
							.post(new BrineBoxProxyConnectionRequestEvent());
					mBrinesExecutor.shutdown();
					mBrinesExecutor = null;
				}
			}, 0, 250, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void onHide()
	{
    mLibzChartPanel.clearLineControl();
		mEmissionLinesPanel.clearLines();

		doRemoveExistingMarkers();

		if (mShowPurgeButton)
		{
			// Hiding stops the proxy and any poll still waiting, so a hidden panel never starts
			// the proxy later.
			BrineBoxProxy.shutdown();
			if (mBrinesExecutor != null && !mBrinesExecutor.isShutdown())
			{
				mBrinesExecutor.shutdown();
				mBrinesExecutor = null;
			}
		}
	}

	private ScheduledExecutorService mBrinesExecutor;
	protected void handleInstrumentEvent(ConnectToInstrumentEvent event)
	{
		// adjust button and start the brineproxy thread
		if (mShowPurgeButton && event.mInstrumentInfo == null
				&& mIsConnected && isShowing())
		{
			// Any earlier poll is shut down first, so that only one executor at a time can start
			// the proxy.
			ScheduledExecutorService previous = mBrinesExecutor;
			if (previous != null)
			{
				previous.shutdown();
			}
			mBrinesExecutor = Executors.newSingleThreadScheduledExecutor();
			mBrinesExecutor.scheduleAtFixedRate(() -> {
								if (mIsBrineBoxConnected
										&& mIsConnected)
								{
									if (!BrineBoxProxy.isRunning())
									{
										BrineBoxProxy.start(this);
										BrineBoxProxy
												.setGlobalEventBus(mGlobalEventBus);
									}
									mGlobalEventBus
											.post(new BrineBoxProxyConnectionRequestEvent());
									mBrinesExecutor.shutdown();
									mBrinesExecutor = null;
								}
			}, 0, 250, TimeUnit.MILLISECONDS);
		}
		mIsConnected = event.mInstrumentInfo != null;
		// The button updates are sent to the Swing event thread, because EventBus handlers run on
		// whatever thread posted the event.
		SwingUtilities.invokeLater(() -> {
			mScanButton.setDeviceConnected(mIsConnected);
			mPurgeButton
					.setEnabled(mIsConnected
							&& mIsBrineBoxConnected);
		});
	}

	protected void optimizePlotSetting()
	{
		// With data present, the domain is fitted to the valid range of series 0; with no series
		// it falls back to auto-range. The range axis always auto-ranges.
		if (mSpectrumDataSet.getSeriesCount() != 0)
		{
			mXYPlot.getDomainAxis().setRange(
					mSpectrumDataSet.getValidRange(0));
		}
		else
		{
			mXYPlot.getDomainAxis().setAutoRange(true);
		}
		mXYPlot.getRangeAxis().setAutoRange(true);
	}


	private final ChartMouseListener mOnChartClicked = new ChartMouseListener()
	{
		@Override
		public void chartMouseClicked(ChartMouseEvent event)
		{
			// Clicks are ignored until a spectrum is loaded and line utilities exist.
			if (mSpectrumDataSet == null
					|| mSpectrumDataSet.getSeriesCount() == 0 || mLineUtils == null)
			{
				return;
			}

			//
			// Get clicked data area X
			//
			Point2D p = event.getTrigger().getPoint();
			Rectangle2D plotArea = mLibzChartPanel.mChartPanel
					.getScreenDataArea();

			// Converts the click's screen x into a wavelength value, using the current screen data
			// area and domain axis edge, so the result is correct at any zoom.
			double clickedXVal = mXYPlot.getDomainAxis().java2DToValue(
					p.getX(), plotArea, mXYPlot.getDomainAxisEdge());

			//
			// 1st remove existing markers
			//
			doRemoveExistingMarkers();

			//
			// Now check if we clicked in the vicinity of any of the
			// emission line values
			//
			java.util.List<ValueMarker> lineVals = mLineUtils.getLineAt(clickedXVal);
			for (ValueMarker valueMarker : lineVals)
			{
				mXYPlot.addDomainMarker(valueMarker);
			}

			//
			// Get closest match elements and add buttons to control them
			//
			Set<String> closestMatchElements = mLineUtils.getAtomicElements();
			if (closestMatchElements.isEmpty())
			{
        mLibzChartPanel.clearLineControl();
			}
			else
			{
				// + 1 for 'Clear' button
				PBButton[] lineControls = new PBButton[closestMatchElements
						.size() + 1];
				int i = 0;
				for (String string : closestMatchElements)
				{
					PBButton control = new PBButton(string);
					control.addActionListener(mOnLineElementSelected);
					lineControls[i] = control;
					++i;
				}
				PBButton clearAllControl = new PBButton(CLEAR_BTN_NAME);
				clearAllControl.addActionListener(mOnLineElementSelected);
				lineControls[i] = clearAllControl;

        mLibzChartPanel.addLineControls(lineControls);
			}
		}

		@Override
		public void chartMouseMoved(ChartMouseEvent event)
		{
			// nothing
		}
	};



	private final ActionListener mOnLineElementSelected = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			PBButton control = (PBButton) e.getSource();
			// The button text is looked up as an element symbol and the lines for that element are
			// drawn; the Clear button also hides the whole control row.
			mEmissionLinesPanel
					.drawLinesForElement(AtomicElement
							.getElementBySymbol(control
									.getText()));

			if (control.getText().equals(
					CLEAR_BTN_NAME))
			{
        mLibzChartPanel.clearLineControl();
			}
		}
	};

	/**
	 * Removes markers, annotations and every drawn emission-line series, so that the next click or
	 * a hide starts from a bare spectrum.
	 */
	protected void doRemoveExistingMarkers()
	{
		mXYPlot.clearDomainMarkers();
		mXYPlot.clearAnnotations();
		mXYLineDataset.removeAllSeries();
	}


	private void initSearchPanel()
	{
		mSearchTextField = (JTextField) UiUtils.getTextComponentWithHint("Search",
				BorderFactory.createCompoundBorder(BorderFactory
						.createMatteBorder(1, 1, 0, 1, Color.lightGray),
						BorderFactory.createEmptyBorder(0, 5, 0, 5)),
				BorderFactory.createCompoundBorder(BorderFactory
						.createLineBorder(BaseFrame.FOCUSED_HIGHLIGHT, 2),
						BorderFactory.createCompoundBorder(BorderFactory
								.createLineBorder(BaseFrame.FOCUSED_BORDER),
								BorderFactory.createEmptyBorder(0, 5, 0, 5))));
		mSearchTextField.getDocument().addDocumentListener(mSearchFieldListener);
	}

	private final DocumentListener mSearchFieldListener = new DocumentListener()
	{
		@Override
		public void changedUpdate(DocumentEvent e)
		{
			filterTable();
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			filterTable();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			filterTable();
		}
	};

	protected void filterTable()
	{
		// While a refresh is running, the filter is retried after one second on a new Timer. The
		// Timer cancels itself inside its task, which ends its thread, and then tries again, until
		// the refresh flag clears.
		if (mIsRefreshInProgress)
		{
			Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					timer.cancel();
					filterTable();
				}
			}, 1000);
		}
		else
		{
			doRefresh();
		}
	}

	protected void doRefresh()
	{
		// does nothing by default, sub-classes override
	}

	protected void clearSearchField()
	{
		if(mSearchTextField != null)
		{
			// The listener is detached so that clearing the text does not trigger filterTable and
			// a refresh, and it is re-attached afterwards.
			mSearchTextField.getDocument().removeDocumentListener(mSearchFieldListener);
			mSearchTextField.setText("");
			mSearchTextField.getDocument().addDocumentListener(mSearchFieldListener);
		}
	}

	
	@Subscribe
	public void onConnectToInstrumentEvent(ConnectToInstrumentEvent event)
	{
		handleInstrumentEvent( event);
	}
	
	@Subscribe
	public void onDoWLCalEvent(DoWLCalEvent event)
	{
		// Only a panel that is on screen runs calibration in response to the global event.
		if (isShowing()) {
			doCalibration();
		}
	}
	
	@Subscribe
	public void onBrineBoxConnectedEvent(BrineBoxConnectedEvent event)
	{
		mIsBrineBoxConnected = event.mBrineBoxConnected;
		mPurgeButton.setEnabled(mIsBrineBoxConnected);
	}
	
	@Subscribe
	public void onBrineBoxAnalyzerPresentEvent(BrineBoxAnalyzerPresentEvent event)
	{
		// A test in progress is marked for abort through mAbortScan before the analyzer-presence
		// state is passed to the scan button.
		if(mScanButton.isTestInProgress())
		{
			LOGGER.warn("aborting running test");
			mAbortScan = true;
		}
		mScanButton.setAnalyzerPresentInBrineBox(event.mAnalyzerPresent);
	}

	@Subscribe
	public void onBrineBoxReadyForTestEvent(BrineBoxReadyForTestEvent event)
	{
		// Posted by the proxy once the box is purged: the panel on screen starts the scan as its
		// button would, and a blocked button starts nothing.
		if (event.mReadyForTest && isShowing())
		{
			SwingUtilities.invokeLater(() -> ((AbstractButton) mScanButton.getUIComponent()).doClick());
		}
	}

}
