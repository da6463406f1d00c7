/*
 * Shows one calibration curve as a chart, with the fitted line in dataset 0 and the standard
 * points in dataset 1, and puts an intensity-ratio control panel beside it in a split pane. A
 * CalibrationCurveSelectedEvent stores the model, element, sub-curve order and beam index, and
 * every curve lookup passes those four values to the controller. setController must run before
 * onDisplay because it builds the IR panel and split pane and adds the chart. onDisplay then runs
 * setInitialData, doRefresh and displayCurve, which fills CalCurveData on a queued task and
 * afterwards refills the datasets, axis ranges and fitted line. Clicks, region edits and settings
 * changes go through the controller and then call displayCurve again.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.Subscribe;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.TaskQueue;
import com.jalradex.ThreadUtils;
import com.jalradex.Unit;
import com.jalradex.common.CalCurveData;
import com.jalradex.common.CurveIRPoint;
import com.jalradex.common.CurvePointRenderer;
import com.jalradex.common.LabeledXYDataset;
import com.jalradex.common.SVGIcon;
import com.jalradex.components.ChooseRegionPanel;
import com.jalradex.components.CurveSettingsPanel;
import com.jalradex.components.IRBox;
import com.jalradex.components.LibzChartPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.events.CalibrationCurveSelectedEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.DataUnitTypeUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.LibzChartFactory;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;
import com.jalradex.view.regions.RegionEditPanel;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.math3.util.Pair;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The protected hooks (getXAxisLabel, getYAxisLabel, splitPanelSupport, createCurveSettingsPanel)
 * are called from the constructor. A subclass override therefore runs before that subclass's own
 * fields are initialized.
 */
public class CalCurvePanel extends BasePanel implements DisplayInterface, CurveSettingsPanel.CurveSettingsPanelCallback
{
	public static final Logger LOGGER = LoggerFactory.getLogger(CalCurvePanel.class);
	

	public static final String REGIONS = "Regions";

	public static final String IRRATIO_TYPE_COMPTON_9_10_KEV = "Compton Normalize 9-10 KeV";
	public static final String IRRATIO_TYPE_COMPTON_10_11_KEV = "Compton Normalize 10-11 KeV";
	public static final String IRRATIO_TYPE_COMPTON_20_21_KEV = "Compton Normalize 20-21 KeV";
	public static final String IRRATIO_TYPE_COMPTON_30_31_KEV = "Compton Normalize 30-31 KeV";
	public static final String IRRATIO_TYPE_COMPTON_34_35_KEV = "Compton Normalize 34-35 KeV";
	
	public static final String RAW_RATE_NO_NORMALIZATION = "Raw Rate, no Normalization";
	public static final String DECONVOLVED_RATE_NO_NORMALIZATION = "Deconvolved Rate, no Normalization";

	/**
	 * REGIONS must stay at index 0. doIRRatioTypeSelected removes it once another type is chosen,
	 * and setInitialData inserts it back at index 0.
	 */
	private static final String[] IRRATIO_TYPES = { REGIONS, IRRATIO_TYPE_COMPTON_9_10_KEV,
		IRRATIO_TYPE_COMPTON_10_11_KEV, IRRATIO_TYPE_COMPTON_20_21_KEV, IRRATIO_TYPE_COMPTON_30_31_KEV,
		IRRATIO_TYPE_COMPTON_34_35_KEV, RAW_RATE_NO_NORMALIZATION, DECONVOLVED_RATE_NO_NORMALIZATION
	};

	/**
	 * Replaced with the controller's data on each displayCurve and set to null by resetToDefault.
	 * While it is null, optimizePlotSetting falls back to auto range.
	 */
	protected CalCurveData mCalCurveData;
	
	protected ICalibrationModel mModel;
	protected XYSeriesCollection mCurveDataset;
	protected AtomicElement mAtomicElement;
	protected LibzChartPanel mLibzChartPanel;
	protected RegionEditPanel mRegionEditPanel;
	protected CurveSettingsPanel mCurveSettingsPanel;
	
	
	/**
	 * Together with mModel, mAtomicElement and mBeamIndex, this forms the key passed to the
	 * controller's getCurve and getCurveIndex.
	 */
	private int mSubCurveOrder;
	private int mBeamIndex;
	private JFreeChart mJFreeChart;
	private LabeledXYDataset mPointsDataset;
	/**
	 * displayCurve submits its background work to this queue.
	 */
	private TaskQueue mLoadQueue = new TaskQueue(ThreadUtils.IO_THREADS);
	private TextTitle mFormulaText;
	private JSplitPane mSplitPane;
	private PBButton mMultiCurvesButton;
	private JToggleButton mIRRatioToggleButton;
	private DefaultComboBoxModel<String> mIRRationComboModel;
	private PBComboBox<String> mIRRatioCombo;
	private JPanel mIRControlPanel;
	private IRBox mIRBox;
	/**
	 * The region selected in the IR box. It is set by onRegionSelected and addClicked and cleared
	 * when the IR panel is collapsed. IR change handling only updates the model while it is
	 * non-null.
	 */
	private Object mRegion;
	private boolean mIsMultiCurve = false;
	/**
	 * True only while setInitialData runs. It makes doIRRatioTypeSelected ignore combo events, and
	 * it makes onIRRatioToggleSelected open the IR panel instead of toggling it.
	 */
	private boolean mSettingInitialData = false;
	private PBButton mApplyCurveTypeButton;
	private PBButton mCopyCustomRegionsButton;
	private PBButton mUseRegionsFromClipboard;
	/**
	 * Both lists are handed to the controller when custom regions are copied. A paste is refused
	 * unless both are non-empty.
	 */
	private List<Object> mCustomNumRegions = new ArrayList<>();
	private List<Object> mCustomDemRegions = new ArrayList<>();
	private PBButton mPrevCurveButton;
	private PBButton mNextCurveButton;

	// for reset splitpane divider location initially
	private boolean mRefreshInitialPanelSizes = true;
	/**
	 * True from the start of displayCurve until its onAfter finishes. While set, further
	 * displayCurve calls, wheel and mouse-release refreshes and the IR toggle are dropped, not
	 * queued.
	 */
	private boolean mIsRendering = false;
	protected CalCurvesControllerInterface mController;
	private CurvePointRenderer mPointRenderer;
	/**
	 * The last error returned by populateCurveData, kept so the same message is not shown twice in
	 * a row. onHide clears it, so the message can appear again after the panel is shown anew.
	 */
	private String mErrorMessage;


	public CalCurvePanel()
	{
		// Controls, chart and region panel must exist before the layout below adds them. The chart
		// itself is added later by setController.
		super(new MigLayout("fill"));

		initializeControls();
		initializeChart();
		initializeRegionEditPanel();

		// "hidemode 3" lets the buttons hidden in LIBZ mode take no space in the row.
		if (splitPanelSupport())
		{
			add(mMultiCurvesButton, "split");
			add(new JSeparator(JSeparator.VERTICAL), "H 30");
			add(mIRRatioCombo, "hidemode 3, growy");
			add(mApplyCurveTypeButton, "hidemode 3, growy");
			add(mCopyCustomRegionsButton, "hidemode 3, growy");
			add(mUseRegionsFromClipboard, "hidemode 3, growy");
			add(mIRRatioToggleButton, "hidemode 3, growy");
		}

		// The growing empty label pushes Prev and Next to the right edge.
		add(new PBLabel(""), "pushx, growx");
		add(mPrevCurveButton, "H 30");
		add(mNextCurveButton, "H 30, wrap");

		// Stays disabled until doRefresh finds a curve and the controller allows splitting it.
		mMultiCurvesButton.setEnabled(false);

		mCopyCustomRegionsButton.setVisible(false);
		mUseRegionsFromClipboard.setVisible(false);
	}

	@Override
	public void setController(BaseControllerInterface controller)
	{
		// The cast throws ClassCastException if the controller is not a
		// CalCurvesControllerInterface.
		mController = (CalCurvesControllerInterface) controller;

		mController.setControllerInterface(this);
		
		// give the curve settings panel and the region edit panel their own controller instances
		mCurveSettingsPanel.setController(mController.getNewInstance());
		mRegionEditPanel.setController(mController.getNewInstance());
		
		// This must follow the assignment above, because the IRBox is given mController.
		createIRControlPanel();

		mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, mLibzChartPanel, mIRControlPanel);
		mSplitPane.setOneTouchExpandable(true);
		// Gives 70 percent of any extra width to the chart side.
		mSplitPane.setResizeWeight(0.7f);
		// Keeps the toggle text in step with the divider. A location beyond the maximum means the
		// IR panel is collapsed, so the button offers "Show IRs".
		mSplitPane.addPropertyChangeListener(evt -> {
			if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY))
			{
				if (mSplitPane.getDividerLocation() > mSplitPane.getMaximumDividerLocation())
					mIRRatioToggleButton.setText("Show IRs");
				else
					mIRRatioToggleButton.setText("Hide IRs");
			}
		});

		// Without split-panel support the chart is added alone, but mSplitPane is still built
		// because the IR toggle logic reads its divider.
		add(splitPanelSupport() ? mSplitPane : mLibzChartPanel, "push, grow");
	}


	@Override
	public void onCurveSettingChanged(Object irCurve)
	{
		// Reference identity: only changes to the curve on screen are applied. The model is
		// updated without saving (false), then the chart is redrawn.
		if (getCurve() == irCurve)
		{
			updateCurveInModel(false);
			displayCurve();
		}
	}
	
	@Override
	public void onShowStandardDeviation(boolean val)
	{
		displayCurve();
	}

	@Override
	public void onOneTestOneSample(boolean val)
	{
		displayCurve();
	}

	@Override
	public void onDisplay()
	{
		setInitialData();

		// A zoom reset recomputes the padded axis ranges and then regenerates the fitted line for
		// the new domain.
		mLibzChartPanel.setListener(new LibzChartPanel.LibzChartListener()
		{

			@Override
			public void onZoomChanged()
			{
			}

			@Override
			public void doZoomReset()
			{
				CalCurvePanel.this.optimizePlotSetting();
				refreshCurveDisplay();
			}
		});

		mLibzChartPanel.requestFocusInWindow();

	}

	protected void setInitialData()
	{
		// Clearing the flag first keeps a stale render from blocking the displayCurve that
		// doRefresh issues.
		mIsRendering = false;
		mSettingInitialData = true;
		// Restores the Regions option if an earlier Compton selection removed it.
		if (!mIRRationComboModel.getElementAt(0).equals(REGIONS))
		{
			mIRRationComboModel.insertElementAt(REGIONS, 0);
			mIRRatioCombo.setModel(mIRRationComboModel);
		}

		// With mSettingInitialData true, onIRRatioToggleSelected sets the divider to 0.6, so the
		// IR panel always opens on display.
		if (mIRRatioToggleButton.isSelected())
		{
			mIRRatioToggleButton.setSelected(false);
			onIRRatioToggleSelected();
		}
		doRefresh();

		mSettingInitialData = false;
	}

	@Override
	public void onHide()
	{
		// Clears the datasets, then saves the current curve to the model (true) before detaching
		// the zoom listener.
		mErrorMessage = null;
		mIsRendering = false;
		resetToDefault();
		updateCurveInModel(true);
		mLibzChartPanel.clearListener();
	}

	@Subscribe
	public void onCalibrationCurveSelectedEvent(CalibrationCurveSelectedEvent event)
	{
		// The fields change inside invokeLater, on the event dispatch thread. Nothing is redrawn
		// here, so onDisplay must follow for the new curve to show.
		SwingUtilities.invokeLater(() -> {
			mModel = event.mModel;
			mAtomicElement = event.mAtomicElement;
			mSubCurveOrder = event.mSubCurveOrder;
			mBeamIndex = event.mBeamIndex;
			mRegionEditPanel.doClearAll();
		});
	}

	protected boolean isAbleToDisplayCurve()
	{
		return mModel != null && getCurve() != null;
	}

	// display curve plot and data points
	protected final void displayCurve()
	{
		// A call made while a render is in progress is discarded, not deferred.
		if (mIsRendering) // too much calling for curve plotting
			return;
		mIsRendering = true;

		// Clearing before the check means an unavailable curve leaves an empty chart with a blank
		// title.
		resetCurveData();

		if (!isAbleToDisplayCurve())
		{
			mIsRendering = false;
			return;
		}

		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
		{
			boolean showErrorMessage;


			@Override
			public void onBefore()
			{
				super.onBefore();
				mLoadingPane.mLabel.setText("Generating curve ...");
			}


			@Override
			public void onBackground()
			{
				// The controller data and settings are filled on a background task queued on
				// mLoadQueue; the chart and datasets are updated in onAfter.
				mCalCurveData = mController.getCalCurveData();
				mCalCurveData.setShowOneTestOneDataPoint(mCurveSettingsPanel.isOneTestOneSampleEnabled());
				mCalCurveData.setShowStErr(mCurveSettingsPanel.isShowStandardDerviationEnabled());
				
				String currentErrorMessage = mController.populateCurveData(mCalCurveData, mModel, getCurve(), mAtomicElement);
				// Only a non-empty message that differs from the previous one is shown. Example:
				// "A" then "A" shows once, while "A", "B", "A" shows three times.
				showErrorMessage = !StringUtils.isEmptyString(currentErrorMessage) && (StringUtils.isEmptyString(mErrorMessage) || !mErrorMessage.equals(currentErrorMessage));
				mErrorMessage = currentErrorMessage;

			}


			@Override
			public void onAfter()
			{
				super.onAfter();
				mPointRenderer.setDrawXError(mCurveSettingsPanel.isShowStandardDerviationEnabled());
				mFormulaText.setText(mCalCurveData.getFormulaText());
				mLibzChartPanel.mChartPanel.getChart().setTitle(mController.getChartTitle(mModel, getCurve(), mAtomicElement, mSubCurveOrder));
				mController.setItemLabelPaint(mCalCurveData.getDCEnabledXYDataset(), mCalCurveData.getDisabledXYDataset(), mPointRenderer, getCurve());

				// Series are rebuilt on each render: enabled, then disabled, then DC-enabled only
				// in LIBZ mode. Test-point series are added only when non-empty.
				mPointsDataset.removeAllSeriese();
				mPointsDataset.addSeries(mCalCurveData.getEnabledXYDataset());
				mPointsDataset.addSeries(mCalCurveData.getDisabledXYDataset());

				if (BaseFrame.isLIBZ())
					mPointsDataset.addSeries(mCalCurveData.getDCEnabledXYDataset());
				if (!mCalCurveData.getEnabledTestDataPointXYDataset().isEmpty())
					mPointsDataset.addSeries(mCalCurveData.getEnabledTestDataPointXYDataset());
				if (!mCalCurveData.getDisabledTestDataPointXYDataset().isEmpty())
					mPointsDataset.addSeries(mCalCurveData.getDisabledTestDataPointXYDataset());

				if (!mCalCurveData.getOneTestOneDataPointXYDataset().isEmpty())
					mPointsDataset.addSeries(mCalCurveData.getOneTestOneDataPointXYDataset());

				if (showErrorMessage)
					BaseFrame.showMessageDialog(mErrorMessage);
				// Axis ranges are set before refreshCurveDisplay because it samples the fitted
				// line over the domain axis bounds.
				optimizePlotSetting();
				mLibzChartPanel.resetZoomAreaIfNeeded();
				refreshCurveDisplay();
				LOGGER.info(mFormulaText.getText());
				mIsRendering = false;
				// Runs once per panel instance, since the flag is never set back to true.
				if (mRefreshInitialPanelSizes)
				{
					mRefreshInitialPanelSizes = false;
					onIRRatioToggleSelected();
				}
			}
		}, mLoadQueue);
	}

	/**
	 * Pads each axis by half its span on both ends. Example: x from 1 to 3 gives span 2 and offset
	 * 1, so 0 to 4. With force-to-zero the minimum starts at 0, so a maximum of 10 gives -5 to 15.
	 * If the padded span is not positive, such as all points at one x, or is NaN, auto range is
	 * used.
	 */
	private void optimizePlotSetting()
	{

		if (mCalCurveData == null)
		{
			mLibzChartPanel.setAutoRange();
			return;
		}

		boolean forceZero = mController.checkForceToZero(getCurve());
		
		double minX = forceZero ? 0 : mCalCurveData.getMinX();
		double maxX = mCalCurveData.getMaxX();
		double minY = forceZero ? 0 : mCalCurveData.getMinY();
		double maxY = mCalCurveData.getMaxY();

		double xOffset = (maxX - minX) * 0.5;
		double yOffset = (maxY - minY) * 0.5;

		minX -= xOffset;
		maxX += xOffset;
		minY -= yOffset;
		maxY += yOffset;
		if (maxX > minX && maxY > minY)
		{
			mLibzChartPanel.setXAxisRange(minX, maxX);
			mLibzChartPanel.setYAxisRange(minY, maxY);
		}
		else
			mLibzChartPanel.setAutoRange();
	}

	protected void refreshCurveDisplay()
	{
		// The line is cleared first, so an early return leaves no stale line from another curve.
		mCurveDataset.removeAllSeries();
		Object curve = getCurve();
		if (mModel == null || curve == null || !mController.doOtherConditionsMeet())
			return;
		// The fitted line is rebuilt only over the visible domain. That is why zoom, wheel and
		// mouse release all call this method.
		double min = mLibzChartPanel.mChartPanel.getChart().getXYPlot().getDomainAxis().getLowerBound();
		double max = mLibzChartPanel.mChartPanel.getChart().getXYPlot().getDomainAxis().getUpperBound();

		mController.refreshCurveDataset(mModel, curve, min, max, mCurveDataset, true);
		
	}

	protected void doRefresh()
	{
		// In LIBZ mode the IR-ratio combo, apply button and copy button are hidden.
		mApplyCurveTypeButton.setVisible(!BaseFrame.isLIBZ());
		mApplyCurveTypeButton.setEnabled(false);

		mIRRatioCombo.setVisible(!BaseFrame.isLIBZ());
		mCopyCustomRegionsButton.setVisible(!BaseFrame.isLIBZ());
		mIRRatioToggleButton.setVisible(true);
		mIRBox.setIRRatio(null);
		mRegionEditPanel.doClearAll();

		mController.clearTestDataPoints();
		// update button visible state
		mPrevCurveButton.setEnabled(false);
		mNextCurveButton.setEnabled(false);

		// This fires the combo action. doIRRatioTypeSelected ignores it during setInitialData, but
		// from doSplittingCurve it runs the Regions path.
		mIRRatioCombo.setSelectedItem(REGIONS);
		
		final int numCurves = mController.getNumCurves(mModel, mBeamIndex);
		final boolean hasCurves = numCurves > 0;
		final int curveIndex = getCurveIndex();

		// Example: with 3 curves at index 2, Prev is enabled and Next is disabled. With no curves,
		// both are disabled.
		mPrevCurveButton.setEnabled(hasCurves && curveIndex > 0);
		mNextCurveButton.setEnabled(hasCurves && curveIndex < numCurves - 1);

		Object curve = getCurve();

		if (curve != null)
		{
			mIsMultiCurve = mController.isMultiCurve(mModel, curve);
			mMultiCurvesButton.setEnabled(mController.enableMultiCurvesButton(curve, mModel));
			mController.refreshCurvePanel(mModel, curve, mRegion);

			// The y-axis label comes from the model's unit name, in the axis's current font.
			mJFreeChart.getXYPlot().getRangeAxis().setAttributedLabel(DataUnitTypeUtils.getAttributedString(Unit.getUnitByName(mModel.getUnit()),
					mJFreeChart.getXYPlot().getRangeAxis().getLabelFont()));
		}

		displayCurve();
	}
	
	
	protected void doAddDisabledStandardPoint(Object irCurve, IStandard standard)
	{
		mController.addDisabledStandardPoint(irCurve, standard);
	}

	

	protected void doRemoveDisabledStandardPoint(Object irCurve, IStandard standard)
	{
		mController.removeDisabledStandardPoint(irCurve, standard);
	}

	protected CurveSettingsPanel createCurveSettingsPanel()
	{
		return new CurveSettingsPanel(false);
	}

	/**
	 * Redraws the chart and refreshes the standards in the settings panel after the controller
	 * applies the click, so both show the toggled standard.
	 */
	protected void handleChartClick(List<CurveIRPoint> points, Object theClosestMatchPoint)
	{

		mController.handleChartClick(mModel, getCurve(), points, theClosestMatchPoint, mCurveSettingsPanel.isOneTestOneSampleEnabled());

		displayCurve();

		mCurveSettingsPanel.refreshStandard();

	}

	private ChartMouseListener createChartMouseListener()
	{

		return new ChartMouseListener()
		{

			@Override
			public void chartMouseClicked(ChartMouseEvent event)
			{
				// The click pixel is converted into data values using the plot's screen data area.
				Point2D p = event.getTrigger().getPoint();


				Rectangle2D plotArea = mLibzChartPanel.mChartPanel.getScreenDataArea();
				XYPlot plot = mLibzChartPanel.mChartPanel.getChart().getXYPlot();
				double clickedXVal = plot.getDomainAxis().java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
				double clickedYVal = plot.getRangeAxis().java2DToValue(p.getY(), plotArea, plot.getRangeAxisEdge());

				NumberAxis numberAxis = (NumberAxis) plot.getDomainAxis();
				double tickSizeX = numberAxis.getTickUnit().getSize();
				// A click counts only within 20 percent of an x tick and 10 percent of a y tick of
				// the nearest point. Example: an x tick of 0.5 allows 0.1.
				double thresholdX = tickSizeX * 0.2;

				numberAxis = (NumberAxis) plot.getRangeAxis();
				double tickSizeY = numberAxis.getTickUnit().getSize();
				double thresholdY = tickSizeY * 0.1;

				// Scales y differences into x tick units for the distance. Example: tickX 0.5 and
				// tickY 10 give ratio 0.05, so a y gap of 10 weighs like an x gap of 0.5.
				double ratio = tickSizeX / tickSizeY;

				// use distance to find the closest match

				double conversionFactor = Unit.getUnitByName(mModel.getUnit()).mConversionFactor;

				double shortestDist = Double.MAX_VALUE;
				CurveIRPoint theClosestMatchPoint = null;
				// The loop iterates over a copy of the controller's point list, and that copy is
				// what handleChartClick receives.
				List<CurveIRPoint> points = new ArrayList<>(mController.getCurveIRPoints());

				for (CurveIRPoint curveIRPoint : points)
				{
					double distance = Math.hypot(clickedXVal - curveIRPoint.mIRValue, (clickedYVal - curveIRPoint.mConcentrationValue * conversionFactor) * ratio);

					if (distance < shortestDist)
					{
						shortestDist = distance;
						theClosestMatchPoint = curveIRPoint;
					}
				}

				// only handle the click when the closest point lies within the thresholds
				if (theClosestMatchPoint != null && Math.abs(theClosestMatchPoint.mIRValue - clickedXVal) <= thresholdX
						&& Math.abs(theClosestMatchPoint.mConcentrationValue * conversionFactor - clickedYVal) <= thresholdY)
					handleChartClick(points, theClosestMatchPoint);
			}

			@Override
			public void chartMouseMoved(ChartMouseEvent event)
			{

			}

		};

	}

	protected String getXAxisLabel()
	{
		return "Intensity Ratio";
	}

	protected String getYAxisLabel()
	{
		return "Concentration (%)";
	}

	/**
	 * When false, the combo and region buttons are not added and the chart is shown without the IR
	 * side panel.
	 */
	protected boolean splitPanelSupport()
	{
		return true;
	}

	private void initializeControls()
	{
		mMultiCurvesButton = new PBButton();
		mMultiCurvesButton.setIcon(IconFactory.createIcon("/open-iconic/svg/bar-chart.svg", 30, 30));
		mMultiCurvesButton.setFocusable(false);
		mMultiCurvesButton.setToolTipText("Create a subcurve.");
		mMultiCurvesButton.addActionListener(e -> doSplittingCurve());

		mIRRatioToggleButton = new JToggleButton("Hide IRs");
		mIRRatioToggleButton.setFont(mIRRatioToggleButton.getFont().deriveFont(Font.BOLD));
		mIRRatioToggleButton.setFocusable(false);
		mIRRatioToggleButton.addActionListener(e -> onIRRatioToggleSelected());

		mIRRationComboModel = new DefaultComboBoxModel<String>(IRRATIO_TYPES);
		mIRRatioCombo = new PBComboBox<String>(mIRRationComboModel);
		mIRRatioCombo.addActionListener(e -> doIRRatioTypeSelected());

		mApplyCurveTypeButton = new PBButton("<HTML><CENTER>Apply Curve<BR>Type To Other</CENTER></HTML>");
		mApplyCurveTypeButton.addActionListener(e -> doApplyCurveTypeToOthers());

		mCopyCustomRegionsButton = new PBButton("<HTML><CENTER>Clipboard<BR>Custom</CENTER></HTML>");
		mCopyCustomRegionsButton.addActionListener(e -> doCopyCustomRegionToClipboard(getCurve()));

		mUseRegionsFromClipboard = new PBButton("<HTML><CENTER>Paste<BR>Custom</CENTER></HTML>");
		mUseRegionsFromClipboard.addActionListener(e -> doPasteRegionsFromClipboard());

		mPrevCurveButton = new PBButton("<HTML><CENTER>Prev</CENTER></HTML>");
		mPrevCurveButton.addActionListener(e -> doShowPreviousCurve());

		mNextCurveButton = new PBButton("<HTML><CENTER>Next</CENTER></HTML>");
		mNextCurveButton.addActionListener(e -> doShowNextCurve());
	}

	// initialize the area for curve plotting, including curve line, data points
	private void initializeChart()
	{
		// The chart is created without a dataset; the line and point datasets are attached at
		// indices 0 and 1 below.
		mJFreeChart = LibzChartFactory.createXYLineChart("", getXAxisLabel(), getYAxisLabel(), null);
		mJFreeChart.getLegend().setFrame(BlockBorder.NONE);

		XYPlot plot = mJFreeChart.getXYPlot();

		// used to display formula string on JFreeChart
		mFormulaText = new TextTitle();
		mFormulaText.setPosition(RectangleEdge.TOP);
		mJFreeChart.addSubtitle(mFormulaText);

		// add renderer
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setDrawSeriesLineAsPath(true);
		renderer.setBaseCreateEntities(false);
		renderer.setSeriesPaint(0, BaseFrame.IR_CURVE_RED);
		renderer.setSeriesStroke(0, new BasicStroke(1.5f));

		plot.setRenderer(0, renderer);

		// curve dataset
		mCurveDataset = new XYSeriesCollection();
		plot.setDataset(0, mCurveDataset);

		// curve points renderer
		mPointRenderer = new CurvePointRenderer();

		plot.setRenderer(1, mPointRenderer);

		// curve points dataset
		mPointsDataset = new LabeledXYDataset();

		plot.setDataset(1, mPointsDataset);

		mLibzChartPanel = new LibzChartPanel(mJFreeChart);
		mLibzChartPanel.setToolTipDelay(0);
		// Tooltips appear at once and stay until the mouse leaves.
		mLibzChartPanel.setToolTipDismissDelay(Integer.MAX_VALUE);

		mLibzChartPanel.mChartPanel.setMouseWheelEnabled(true);
		mLibzChartPanel.mChartPanel.addChartMouseListener(createChartMouseListener());

		// Wheel zoom changes the domain, so the line is resampled. It is skipped while rendering.
		mLibzChartPanel.mChartPanel.addMouseWheelListener(e -> {

			if (mIsRendering)
				return;

			refreshCurveDisplay();
		});

		mLibzChartPanel.mChartPanel.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (mIsRendering)
					return;

				refreshCurveDisplay();
			}
		});

		// Overridable factory; subclasses can supply a different settings panel.
		mCurveSettingsPanel = createCurveSettingsPanel();
		mCurveSettingsPanel.setCallback(this);

		SVGIcon settings = IconFactory.createIcon("/open-iconic/svg/settings.svg", 20, 20);
		PBButton curveSettingsButton = new PBButton(settings);
		curveSettingsButton.setToolTipText("Change Curve Settings");
		curveSettingsButton.addActionListener(actionEvent -> openCurveSettings());
		mLibzChartPanel.mControlPanel.add(curveSettingsButton);
	}

	private void openCurveSettings()
	{
		// The dialog is modal, so setVisible blocks until it closes. finally returns the borrowed
		// dialog even after the error path's return.
		JDialog dialog = DialogManager.borrowAModalDialog();
		dialog.getContentPane().add(mCurveSettingsPanel);
		dialog.setModal(true);
		dialog.setTitle("Curve Settings");
		try
		{

			dialog.pack();
			dialog.setLocationRelativeTo(CalCurvePanel.this);
			dialog.setVisible(true);

		}
		catch (Exception e1)
		{
			BaseFrame.showMessageDialog("Error Creating Curve Settings Dialog.");
			return;
		}
		finally
		{
			DialogManager.returnsADialog(dialog);
		}

	}

	private void initializeRegionEditPanel()
	{
		mRegionEditPanel = new RegionEditPanel();
		mRegionEditPanel.setCallback(mOnRegionValueChangeCallback);
	}

	private void createIRControlPanel()
	{
		mIRControlPanel = new JPanel(new MigLayout("fill, ins 0"));
		mIRBox = new IRBox();
		// The box shares this panel's controller, unlike the settings and region panels.
		mIRBox.setController(mController);
		mIRBox.addChangeListener(new IRBox.ChangeListener()
		{

			@Override
			public void onChange(Object ratio)
			{
				// Redraws first. A region-dependent check and a saved model update follow only
				// when a region is selected.
				displayCurve();

				if (mRegion == null)
					return;

				mController.checkIfRegionWasDeleted(ratio, mRegion);

				updateCurveInModel(true);
			}


			@Override
			public void addClicked(boolean isNumerator)
			{
				// Opens a modal chooser sized to 80 percent of the root pane's width and 90
				// percent of its height. The result is read after it closes.
				JDialog dialog = DialogManager.borrowAModalDialog();
				dialog.setModal(true);

				ChooseRegionPanel crp = new ChooseRegionPanel();
				crp.setController(mController);
				crp.setData(mModel.getStandards(), getCurve());
				crp.setSelectedModel(mModel);
				// The current element is preselected only when adding to the numerator.
				crp.setSelectElement(isNumerator ? mAtomicElement : null);

				crp.setDialog(dialog);

				int height = (int) (getRootPane().getHeight() * 0.9);
				int width = (int) (getRootPane().getWidth() * 0.8);

				crp.setPreferredSize(new Dimension(width, height));
				dialog.getContentPane().add(crp);
				dialog.pack();
				
				dialog.setLocationRelativeTo(getRootPane());
				dialog.setVisible(true);

				List<Object> selectedRegions = crp.getResult();

				if (selectedRegions != null && !selectedRegions.isEmpty())
				{
					mController.addRegion(mModel, getCurve(), selectedRegions, isNumerator);
					
					mIRBox.fireIRChangeEvent();

					mIRBox.setIRRatio(getCurve());

					// The first chosen region becomes the selected one.
					mRegion = selectedRegions.get(0);
				}

				// Runs after the modal closes, whether or not regions were chosen.
				crp.doCleanUp();
				DialogManager.returnsADialog(dialog);

			}


			@Override
			public void onRegionSelected(Object region)
			{
				mRegion = region;

				showRegionEdit(mRegion != null);
			}
		});
		mIRControlPanel.add(mRegionEditPanel, "hidemode 3, push, grow, wrap");
		mIRControlPanel.add(mIRBox, "pushx, growx, south, h pref!");
	}
	
	private RegionEditPanel.RegionValueChangedCallback mOnRegionValueChangeCallback = new RegionEditPanel.RegionValueChangedCallback()
	{
		@Override
		public void regionValueChanged(Object region)
		{
			// The edited region is pushed into the IR box for the current curve, then the chart is
			// redrawn.
			mIRBox.updateRegion(getCurve(), region);
			
			displayCurve();
		}
	};
	
	private void doSplittingCurve()
	{
		// Splitting requires fitted coefficients. Without them a message is shown and nothing
		// changes.
		if (mController.getCurveCoefficients(getCurve()) == null)
		{
			BaseFrame.showMessageDialog("No curve found.");
			return;
		}
		
		mController.doSplittingCurve(mModel, getCurve());
		
		mController.refreshModel(mModel);
		
		// After the model refresh, doRefresh rebuilds button states and redraws the curve.
		doRefresh();
	}

	private void showRegionEdit(boolean val)
	{
		if (val && mRegion != null)
		{
			// The edit panel is reset before loading, so no fields from the previous region
			// remain.
			mRegionEditPanel.reset();
			mRegionEditPanel.setRegion(mRegion, true, true, false);
		}
		else
		{
			mRegionEditPanel.reset();
		}
	}


	private void onIRRatioToggleSelected()
	{
		if (mIsRendering)
			return;
		// A divider beyond the maximum means the panel is collapsed, so it opens to 60 percent.
		// During initial data it always opens. Otherwise it collapses fully right and drops the
		// selected region.
		if (mSplitPane.getDividerLocation() > mSplitPane.getMaximumDividerLocation() || mSettingInitialData == true)
			mSplitPane.setDividerLocation(0.6d);
		else
		{
			mRegion = null;
			// collapse to right
			mSplitPane.setDividerLocation(1.0);
		}
	}

  private void resetCurveData()
  {
    // Clears controller-side curve data plus the line, points, formula and title, but keeps
    // mCalCurveData.
    mController.resetCurveData();
    
    mCurveDataset.removeAllSeries();
    mPointsDataset.removeAllSeriese();

    mFormulaText.setText("");

    mLibzChartPanel.mChartPanel.getChart().setTitle("");
  }

	private void resetToDefault()
	{
		// Unlike resetCurveData, this also clears the region editor and sets mCalCurveData to
		// null.
		mRegionEditPanel.doClearAll();

		mCurveDataset.removeAllSeries();
		mPointsDataset.removeAllSeriese();

		mCalCurveData = null;
	}


	private void doIRRatioTypeSelected()
	{
		// Ignores events raised while initial data is being set and events when no curve is
		// selected.
		if (mSettingInitialData || getCurve() == null)
			return;
		String selectedType = (String) mIRRatioCombo.getSelectedItem();

		// Choosing any non-Regions type removes the Regions option, hides both clipboard buttons
		// and enables applying the type to other curves.
		if (selectedType != null && !selectedType.equals(REGIONS))
		{
			// do not allow create any region under compton option
			mIRRationComboModel.removeElement(REGIONS);
			mIRRatioCombo.setModel(mIRRationComboModel);

			mCopyCustomRegionsButton.setVisible(false);
			mUseRegionsFromClipboard.setVisible(false);
			mApplyCurveTypeButton.setEnabled(true);

			mController.setIRRatioType(mModel, getCurve(), selectedType);
		}
		// The IR box is rebound to the current curve for every accepted selection, Regions
		// included.
		mIRBox.setIRRatio(getCurve());

		displayCurve();
	}

	private void doApplyCurveTypeToOthers()
	{
		if (!mController.couldCurveBeApplied(mModel))
			return;

		JDialog dialog = DialogManager.borrowAModalDialog();
		dialog.setModal(true);
		// The beam index is shown one-based, so beam 0 appears as "Beam 1".
		dialog.setTitle("Select Curve To Apply: Beam " + (mController.getBeamIndex(getCurve()) + 1));

		JPanel chooseCurvesPanel = mController.getChooseCurvesPanel(dialog, mModel, getCurve());

		dialog.getContentPane().add(chooseCurvesPanel);
		dialog.pack();

		dialog.setLocationRelativeTo(getRootPane());
		dialog.setVisible(true);

		// Read after the modal dialog closes, so the combo's current type is applied to the curves
		// chosen there.
		String selectedType = (String) mIRRatioCombo.getSelectedItem();

		mController.applyCurveToOthers(mModel, getCurve(), mController.getSelectCurves(), selectedType);

		DialogManager.returnsADialog(dialog);
	}

	private void doCopyCustomRegionToClipboard(Object irCurve)
	{
		// The Paste button appears only after the controller reports a successful copy.
		if (mController.isCustomRegionSuccessfullyCopied(irCurve, mCustomNumRegions, mCustomDemRegions))
			mUseRegionsFromClipboard.setVisible(true);
	}

	private void doPasteRegionsFromClipboard()
	{
		// Both numerator and denominator lists must hold regions. Otherwise a message is shown and
		// the Paste button is hidden again.
		if (mCustomNumRegions == null || mCustomNumRegions.size() == 0 || mCustomDemRegions == null || mCustomDemRegions.size() == 0)
		{
			BaseFrame.showMessageDialog("Incomplete Intensity Ratio Setting Found");
			// should not show the Paste button if no regions copied
			mUseRegionsFromClipboard.setVisible(false);
			return;
		}

		mController.doPasteRegionsFromClipboard(getCurve(), mCustomNumRegions, mCustomDemRegions);
		
	}


	protected boolean isAllEnabledDisabled(boolean val)
	{
		return mController.isAllEnabledDisabled(val);
	}

	protected int getCurveIndex()
	{
		return mController.getCurveIndex(mModel, mAtomicElement, mSubCurveOrder, mBeamIndex);
	}


	private void doShowPreviousCurve()
	{
		// No bounds check here; doRefresh disables Prev at the first curve and Next at the last.
		selectCurveAtIndex(getCurveIndex() - 1);
	}


	private void doShowNextCurve()
	{
		selectCurveAtIndex(getCurveIndex() + 1);
	}


	private void updateCurveInModel(boolean saveModel)
	{
		mController.updateCurveInModel(mModel, getCurve(), saveModel);
	}

	protected void selectCurveAtIndex(int index)
	{
		// onHide saves the current curve before the identifiers change. The controller then maps
		// the index on the same beam to an element and sub-curve order. A null result keeps the
		// old identifiers, and onDisplay reloads.
		onHide();
		Pair<AtomicElement, Integer> curveObjects = mController.updateObjectsForNextCurve(mModel, index, mBeamIndex);
		
		if (curveObjects != null)
		{
			mAtomicElement = curveObjects.getFirst();
			mSubCurveOrder = curveObjects.getSecond();
		}

		onDisplay();
	}


	@Override
	public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data)
	{
		// SET_IR_BOX_REGION rebinds the box to the current curve before selecting the region.
		// Other actions are ignored.
		switch (actionEvent)
		{
			case SET_IR_BOX_RATIO:
				mIRBox.setIRRatio(data);
				break;
			case SET_IR_BOX_REGION:
				mIRBox.setIRRatio(getCurve());
				mIRBox.setSelectedRegion(data);
				break;
			default:
				break;
		
		}
	}
	
	private Object getCurve()
	{
		// Looked up through the controller on every call, with nothing cached, so it reflects the
		// latest identifiers. It can return null, which most callers check.
		return mController.getCurve(mModel, mAtomicElement, mSubCurveOrder, mBeamIndex);
	}

	public CurveSettingsPanel getCurveSettingsPanel()
	{
		return mCurveSettingsPanel;
	}


	public RegionEditPanel getRegionEditPanel()
	{
		return mRegionEditPanel;
	}
}
