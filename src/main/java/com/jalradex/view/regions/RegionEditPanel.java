/*
 * Edits one region's range on a chart of the standards' spectra, both by dragging an interval
 * marker and through an embedded RegionSettingPanel. setController must run first, because it
 * builds the chart, wires the mouse listeners and takes the dataset from the controller. setData
 * supplies the standards and curve, and setRegion then frames the region and calls showGraph.
 * showGraph runs populateSpectrumWrappers through a BackgroundTask and, in onAfter, rebuilds the
 * series checkboxes and the dataset. A finished marker drag is written back to the setting panel
 * and reported through RegionValueChangedCallback, and setting-panel edits return through
 * onRegionSettingChanged.
 */
package com.jalradex.view.regions;

import com.jalradex.BaseFrame;
import com.jalradex.common.BaseSpectrumXYDataset;
import com.jalradex.common.SpectrumWrapper;
import com.jalradex.components.LibzChartPanel;
import com.jalradex.components.PBCheckBox;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CalCurveUtil;
import com.jalradex.utils.LibzChartFactory;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;
import com.jalradex.view.RolloverPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.Unit;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Layer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RegionSettingCallback implementation is how edits made in the embedded setting panel reach
 * this panel.
 */
public final class RegionEditPanel extends BasePanel implements DisplayInterface, RegionSettingPanel.RegionSettingCallback {
    private static final Logger logger = LoggerFactory.getLogger(RegionEditPanel.class);

    /**
     * The region is passed around as an opaque object and every property of it is read through the
     * controller; null means no region, and most methods then return early.
     */
    public Object mRegion;
    private final ArrayList<IStandard> mStandards = new ArrayList<>();
    private final List<SpectrumWrapper> mSpectrumWrappers = new ArrayList<>();
    /**
     * Holds the names of unchecked series. A name is at once the wrapper name, the checkbox text
     * and the dataset series key, and the set survives showGraph refreshes until doClearAll.
     */
    private final Set<String> mDisabledSpectrum = new HashSet<>();
    private RegionValueChangedCallback mCallback;
    private final JFreeChart mJFreeChart;
    private final LibzChartPanel mLibzChartPanel;
    private XYPlot mPlot;
    private final RegionSettingPanel mRegionSettingPanel;
    private final IntervalMarker mMarker;

    private PBCheckBox mPreprocessingCheckbox;
    private final PBCheckBox mRemoveBackgroundCheckbox;
    private XYLineAnnotation mRegionBaseline;
    private final JPanel mSeriesPanel;
    private RolloverPanel mDatasetControlPanel;
    private final List<PBCheckBox> mSeriesCheckboxes = new ArrayList<>();
    private final PBCheckBox mSelectAllSeriesCheckbox;
    /**
     * True during a full setRegion, so that notifyListener stays silent while the panel loads a
     * region.
     */
    private boolean mSettingUpNewRegionInProgress = false;
    /**
     * Mouse movement arms at most one of the three drag modes; mRegionDragged records whether a
     * drag actually moved the marker, so that only a real move gets committed.
     */
    private boolean mDragMinRangeOn = false;
    private boolean mDragMaxRangeOn = false;
    private boolean mDragRegionOn = false;
    private boolean mRegionDragged = false;
    /**
     * Axis value of the previous drag event while the whole region is dragged; each event shifts
     * the marker by the difference from it.
     */
    private double mDragRegionOnStartVal = 0;
    /**
     * Half-width of the edge grab zone, in axis units; chartMouseMoved recomputes it on every
     * move.
     */
    private double mRangeDragOnThreshold = 0.005;
    private Unit<?> mXAxisUnit;
    private UnitConverter mUnitConverter;
    private BaseSpectrumXYDataset mSpectrumDataset;
    /**
     * Blocks overlapping showGraph runs; onAfter clears it.
     */
    private boolean mIsRendering = false;
    private Object mIRCurve;
    private CalCurvesControllerInterface mController;
    /**
     * Set by a user zoom. While it is set, showRegion and optimizePlotSetting leave the view
     * alone, until the user resets the zoom.
     */
    private boolean mUserZoomSet;

    /**
     * Builds only the parts that need no controller; the chart wiring and layout wait for
     * setController.
     */
    public RegionEditPanel() {
        super(new MigLayout("fill, insets 0"));

        mRemoveBackgroundCheckbox = new PBCheckBox("Background Removal");
        mSelectAllSeriesCheckbox = new PBCheckBox("All Standards");

        mRegionSettingPanel = new RegionSettingPanel();
        mRegionSettingPanel.setCallback(this);

        //chart & dataset control
        mJFreeChart = LibzChartFactory.createXYLineChart("", "Wavelength", "Intensity", null);
        mLibzChartPanel = new LibzChartPanel(mJFreeChart);
        mLibzChartPanel.setListener(new LibzChartPanel.LibzChartListener() {
            @Override
            public void onZoomChanged() {
                mUserZoomSet = true;
            }

            @Override
            public void doZoomReset() {
                mUserZoomSet = false;
                showRegion();
                optimizePlotSetting();
            }
        });
        mSeriesPanel = new JPanel(new MigLayout("fill, gap 0, ins 0, insets 0"));

        // The marker starts at 0..0, which optimizePlotSetting treats as no range set yet.
        mMarker = CalCurveUtil.createMarker(0, 0);
    }

    @Override
    public void setController(BaseControllerInterface controllerInterface) {
        mController = (CalCurvesControllerInterface) controllerInterface;

        mRegionSettingPanel.setController(mController.getNewInstance());
        createLayout();
    }

    /**
     * The preprocessing and background-removal toggles call showGraph(true) because they change
     * how spectra are computed, while the select-all toggle only filters series already computed.
     */
    private void createDatasetControlPanel() {

        mPreprocessingCheckbox = new PBCheckBox("Preprocessing");
        mPreprocessingCheckbox.setSelected(true);
        mPreprocessingCheckbox.addActionListener(actionEvent -> showGraph(true));

        mSelectAllSeriesCheckbox.setSelected(true);
        mSelectAllSeriesCheckbox.addActionListener(actionEvent -> doAllSeriesSelected());

        JScrollPane scrollPane = new JScrollPane(mSeriesPanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel panel = new JPanel(new MigLayout("fill, gap 0, ins 0, insets 0"));
        panel.add(mPreprocessingCheckbox, "hidemode 3, wrap");
        // Outside LIBZ mode the background checkbox is never added or wired, so showGraph only
        // reads its state.
        if (BaseFrame.isLIBZ()) {
            mRemoveBackgroundCheckbox.setSelected(false);
            mRemoveBackgroundCheckbox.addActionListener(actionEvent -> showGraph(true));

            panel.add(mRemoveBackgroundCheckbox, "wrap");
        }
        panel.add(new JSeparator(SwingConstants.HORIZONTAL), "pushx, growx, wrap");
        panel.add(mSelectAllSeriesCheckbox, "wrap");
        panel.add(scrollPane, "pushx, growx");

        mDatasetControlPanel = new RolloverPanel(new JLabel(""), panel);
        mDatasetControlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1, true));
    }

    private void createChartPanel() {
        mJFreeChart.getLegend().setFrame(BlockBorder.NONE);
        // The legend is hidden, but mPlot.getLegendItems still reports series colors, which
        // refreshSpectrumColor uses.
        mJFreeChart.removeLegend();

        mSpectrumDataset = mController.getSpectrumXYDataset();
        mPlot = mJFreeChart.getXYPlot();

        // When the domain axis is not auto-ranging, as after a zoom or after showRegion sets a
        // range, the y bounds come only from points inside the visible x range, so the plot scales
        // to the peaks in view rather than to the whole spectrum.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false) {
            @Override
            protected Range findRangeBounds(XYDataset dataset, boolean includeInterval) {
                return mPlot.getDomainAxis().isAutoRange() ?
                        super.findRangeBounds(dataset, includeInterval) :
                        DatasetUtilities.findRangeBounds(dataset, mSpectrumDataset.getAllSeriesKeys(), mPlot.getDomainAxis().getRange(), includeInterval);
            }
        };
        renderer.setBaseToolTipGenerator((xyDataset, series, item) -> {
            Comparable<?> seriesKey = xyDataset.getSeriesKey(series);
            return seriesKey != null ? seriesKey.toString() : null;
        });
        mPlot.setRenderer(renderer);

        mPlot.getDomainAxis().setAutoRange(true);
        mPlot.getRangeAxis().setAutoRange(true);

        // The converter maps controller and spinner values into the displayed axis unit;
        // showRegion and chartMouseMoved both rely on it.
        mXAxisUnit = BaseFrame.getXAxisUnit();
        mUnitConverter = BaseFrame.getUnitConverter();
        mPlot.setDataset(mSpectrumDataset);
        mPlot.getDomainAxis().setLabel(mXAxisUnit.toString());

        mLibzChartPanel.mChartPanel.setMouseWheelEnabled(true);
        mLibzChartPanel.mChartPanel.addChartMouseListener(mOnChartClicked);
        // A release commits the marker only if a drag actually moved it.
        mLibzChartPanel.mChartPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                if (mRegionDragged) {
                    doDragOff();
                }
            }
        });
        mLibzChartPanel.mChartPanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                super.mouseDragged(e);

                Point2D p = e.getPoint();
                Rectangle2D plotArea = mLibzChartPanel.mChartPanel.getScreenDataArea();
                double xVal = mPlot.getDomainAxis().java2DToValue(p.getX(), plotArea, mPlot.getDomainAxisEdge());

                if (mDragMinRangeOn || mDragMaxRangeOn) {
                    // Edge moves that would pass the other edge are ignored, so start stays below
                    // end. For example, with the marker at 10..12, dragging the min edge to 12.5
                    // does nothing.
                    if (mDragMinRangeOn && xVal < mMarker.getEndValue()) {
                        mMarker.setStartValue(xVal);
                        mRegionDragged = true;
                    }

                    if (mDragMaxRangeOn && xVal > mMarker.getStartValue()) {
                        mMarker.setEndValue(xVal);
                        mRegionDragged = true;
                    }
                } else if (mDragRegionOn) {
                    // Both edges shift by the delta. For example, with the marker at 10..12 and
                    // the previous value 11, moving to 11.3 gives 10.3..12.3.
                    double movedVal = xVal - mDragRegionOnStartVal;
                    mDragRegionOnStartVal = xVal;

                    mMarker.setStartValue(mMarker.getStartValue() + movedVal);
                    mMarker.setEndValue(mMarker.getEndValue() + movedVal);

                    mRegionDragged = true;
                }
            }
        });
    }

    /**
     * The chart is built first because it sets mPlot, which the marker line at the end needs; the
     * control box sits at layer 4 of the chart's layered pane, floating at its top left.
     */
    private void createLayout() {
        createChartPanel();
        createDatasetControlPanel();

        JPanel transparentRollover = new JPanel(new MigLayout("fill, insets 0"));
        transparentRollover.setOpaque(false);
        transparentRollover.add(mDatasetControlPanel, "top, align left");

        mLibzChartPanel.getLayeredPane().add(transparentRollover, new Integer(4));
        add(mLibzChartPanel, "push, grow, wrap");
        add(mRegionSettingPanel, "hmax 40%");

        // The marker goes in the background layer so the spectra are drawn over it.
        mPlot.addDomainMarker(mMarker, Layer.BACKGROUND);
    }

    /**
     * A region with no range converts to 0..0 and fails minX < maxX, leaving the marker and view
     * unchanged. The view is padded by half the region width, capped at 1, so 5..5.6 shows
     * 4.7..5.9 and 2..6 shows 1..7. A left edge of exactly 0 or a right edge of exactly 40.96 is
     * not padded.
     */
    private void showRegion() {
        if (mRegion != null && !mUserZoomSet) {
            double minX = mUnitConverter.convert(mController.getRange(mRegion) != null ? mController.getRange(mRegion).getMinimum().doubleValue() : 0);
            double maxX = mUnitConverter.convert(mController.getRange(mRegion) != null ? mController.getRange(mRegion).getMaximum().doubleValue() : 0);

            if (minX < maxX) {
                mMarker.setStartValue(minX);
                mMarker.setEndValue(maxX);

                double offset = (maxX - minX) / 2;
                offset = Math.min(offset, 1);

                minX = minX == 0 ? 0 : (minX - offset);
                maxX = maxX == 40.96 ? 40.96 : (maxX + offset);

                mLibzChartPanel.mChartPanel.getChart().getXYPlot().getDomainAxis().setRange(minX, maxX);
            }
        }
    }

    /**
     * A call made while rendering is dropped, not queued. With needSpectraRefresh set, the run
     * also retitles, initializes requirements, rebuilds the checkboxes and re-optimizes the axes;
     * otherwise it only repopulates the dataset.
     */
    private void showGraph(boolean needSpectraRefresh) {
        if (mRegion == null || mIsRendering) {
            return;
        }

        mIsRendering = true;

        BackgroundTask.runBackgroundTask(new BackgroundTask() {
            // The worker fills this copy; the shared list and the controls are updated in onAfter.
            private final List<SpectrumWrapper> mWrappers = new ArrayList<>(mSpectrumWrappers);

            @Override
            public void onBefore() {
                // The dataset is emptied before computation starts, so the chart is blank until
                // onAfter refills it.
                mSpectrumDataset.removeAll();
                if (needSpectraRefresh) {
                    mLibzChartPanel.mChartPanel.getChart().setTitle(mController.getRegionName(mRegion));

                    initializeRequirements();
                }
            }

            @Override
            public void onBackground() {
                boolean preProcess = mPreprocessingCheckbox.isSelected();
                boolean removeBackground = mRemoveBackgroundCheckbox != null && mRemoveBackgroundCheckbox.isSelected();

                mController.populateSpectrumWrappers(mStandards, mWrappers, mRegion, preProcess, removeBackground, needSpectraRefresh);
            }

            @Override
            public void onAfter() {
                // The shared wrapper list is replaced only in onAfter, after the computation has
                // finished.
                mSpectrumWrappers.clear();
                mSpectrumWrappers.addAll(mWrappers);

                if (needSpectraRefresh) {
                    // The checkboxes are rebuilt before refreshSpectrumDataset because that method
                    // colors whatever is in mSeriesCheckboxes.
                    createSeriesControls();
                }

                refreshSpectrumDataset();

                if (needSpectraRefresh) {
                    optimizePlotSetting();
                    mPlot.getRangeAxis().setUpperMargin(0.05);
                    mPlot.getRangeAxis().setLowerMargin(0.05);
                }

                mIsRendering = false;
            }
        });
    }

    /**
     * Maps each series key to its legend fill color and paints every checkbox with it; a checkbox
     * whose series is not in the dataset, such as a disabled one, turns white.
     */
    private void refreshSpectrumColor() {
        LegendItemCollection legendItems = mPlot.getLegendItems();

        Map<Comparable, Color> colorMap = new HashMap<>();

        for (int i = 0; i < legendItems.getItemCount(); i++) {
            LegendItem item = legendItems.get(i);
            colorMap.put(item.getSeriesKey(), (Color) item.getFillPaint());
        }

        for (PBCheckBox checkBox : mSeriesCheckboxes) {
            checkBox.setBackground(colorMap.getOrDefault(checkBox.getText(), Color.white));
        }
    }

    /**
     * Needs at least one standard and a curve, and passes only the first standard to the
     * controller.
     */
    private void initializeRequirements() {
        if (mStandards.isEmpty() || mIRCurve == null) {
            return;
        }

        mController.initializeRequirements(mStandards.get(0), mIRCurve);
    }

    /**
     * Checking the box clears the disabled set; unchecking puts every checkbox name into it. The
     * dataset is then rebuilt in full.
     */
    private void doAllSeriesSelected() {
        boolean allSelected = mSelectAllSeriesCheckbox.isSelected();
        mDisabledSpectrum.clear();
        for (PBCheckBox checkBox : mSeriesCheckboxes) {
            checkBox.setSelected(allSelected);
            if (!allSelected) {
                mDisabledSpectrum.add(checkBox.getText());
            }
        }
        refreshSpectrumDataset();
    }

    /**
     * Rebuilds the dataset from the shared wrappers, skipping disabled names, with notification
     * suspended meanwhile; the colors are read afterwards so the checkboxes match the series just
     * added.
     */
    private void refreshSpectrumDataset() {
        mSpectrumDataset.setNotify(false);
        mSpectrumDataset.removeAll();
        for (SpectrumWrapper wrapper : mSpectrumWrappers) {
            if (!mDisabledSpectrum.contains(wrapper.mName)) {
                mSpectrumDataset.addSpectrum(wrapper.mSpectrum, wrapper.mName);
            }
        }
        mSpectrumDataset.setNotify(true);

        refreshSpectrumColor();
    }

    /**
     * Updates the dataset incrementally: enabling adds every wrapper with that name, and disabling
     * removes the series by key. With no checkboxes, 0 >= 0 leaves select-all checked.
     */
    private void seriesSelectionChanged(String seriesName, boolean enabled) {
        if (enabled) {
            mDisabledSpectrum.remove(seriesName);
            for (SpectrumWrapper wrapper : mSpectrumWrappers) {
                if (wrapper.mName.equals(seriesName)) {
                    mSpectrumDataset.addSpectrum(wrapper.mSpectrum, seriesName);
                }
            }
        } else {
            mDisabledSpectrum.add(seriesName);
            mSpectrumDataset.removeSpectrum(seriesName);
        }

        mSelectAllSeriesCheckbox.setSelected(getNumberOfSelectedStandards() >= mSeriesCheckboxes.size());
        refreshSpectrumColor();
    }

    /**
     * Arms a drag mode from the pointer position. Holding Control, or a y outside the range axis
     * bounds, disarms it. The edges come from the spinner values, not the marker, and the min edge
     * is tested first, so it wins when the two grab zones overlap. Each armed mode sets
     * mDisableDrag on the chart panel, and doDragOff clears it.
     */
    private final ChartMouseListener mOnChartClicked = new ChartMouseListener() {
        @Override
        public void chartMouseClicked(ChartMouseEvent chartMouseEvent) {
        }

        @Override
        public void chartMouseMoved(ChartMouseEvent chartMouseEvent) {
            if (!chartMouseEvent.getTrigger().isControlDown()) {
                Point2D p = chartMouseEvent.getTrigger().getPoint();
                Rectangle2D plotArea = mLibzChartPanel.mChartPanel.getScreenDataArea();
                double xVal = mPlot.getDomainAxis().java2DToValue(p.getX(), plotArea, mPlot.getDomainAxisEdge());
                double yVal = mPlot.getRangeAxis().java2DToValue(p.getY(), plotArea, mPlot.getRangeAxisEdge());

                // Three pixels' worth of axis range; for example, an axis of 200..300 over 500 px
                // gives 0.2 per px and a threshold of 0.6.
                mRangeDragOnThreshold = ((mPlot.getDomainAxis().getUpperBound() - mPlot.getDomainAxis().getLowerBound()) / plotArea.getWidth()) * 3;

                double min = mUnitConverter.convert((Double) mRegionSettingPanel.mRangeSettingPanel.mMinSpinner.getValue());
                double max = mUnitConverter.convert((Double) mRegionSettingPanel.mRangeSettingPanel.mMaxSpinner.getValue());

                if (yVal < mPlot.getRangeAxis().getLowerBound() || yVal > mPlot.getRangeAxis().getUpperBound()) {
                    doDragOff();
                } else if (xVal >= (min - mRangeDragOnThreshold) && xVal <= (min + mRangeDragOnThreshold)) {
                    setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
                    mDragMinRangeOn = true;
                    mDragMaxRangeOn = false;
                    mDragRegionOn = false;
                    mLibzChartPanel.mChartPanel.mDisableDrag = true;
                } else if (xVal >= (max - mRangeDragOnThreshold) && xVal <= (max + mRangeDragOnThreshold)) {
                    setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
                    mDragRegionOn = false;
                    mDragMinRangeOn = false;
                    mDragMaxRangeOn = true;
                    mLibzChartPanel.mChartPanel.mDisableDrag = true;
                } else if (xVal >= mMarker.getStartValue() && xVal <= mMarker.getEndValue()) {
                    setCursor(new Cursor(Cursor.MOVE_CURSOR));
                    mDragRegionOnStartVal = xVal;
                    mDragRegionOn = true;
                    mDragMinRangeOn = false;
                    mDragMaxRangeOn = false;
                    mLibzChartPanel.mChartPanel.mDisableDrag = true;
                } else {
                    doDragOff();
                }
            } else {
                doDragOff();
            }
        }
    };

    /**
     * Runs both on mouse release and whenever the pointer leaves a grab zone. A moved marker is
     * written to the range spinners in the current axis unit, and listeners are then notified.
     */
    private void doDragOff() {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        mDragMinRangeOn = false;
        mDragMaxRangeOn = false;
        mDragRegionOn = false;
        mLibzChartPanel.mChartPanel.mDisableDrag = false;

        if (mRegionDragged) {
            mRegionDragged = false;
            mRegionSettingPanel.mRangeSettingPanel.setUpdatedWavelength(mMarker.getStartValue(), mMarker.getEndValue(), mXAxisUnit);
            notifyListener();
        }
    }

    /**
     * Stays silent while a new region is loading, or when there is no callback or no region.
     */
    private void notifyListener() {
        if (mSettingUpNewRegionInProgress) {
            return;
        }

        if (mCallback != null && mRegion != null) {
            mCallback.regionValueChanged(mRegion);
        }
    }

    public void setCallback(RegionValueChangedCallback regionValueChangedCallback) {
        mCallback = regionValueChangedCallback;
    }

    /**
     * Only stores the curve and a copy of the standards; nothing redraws until the next setRegion
     * or showGraph.
     */
    public void setData(Object irCurve, Collection<IStandard> standards) {
        mIRCurve = irCurve;
        mStandards.clear();
        mStandards.addAll(standards);
    }

    private boolean isEditable() {
        return mController.isRegionEditable(mRegion);
    }

    /**
     * A null region only clears the title. With refreshAll set, a failure in the editability check
     * or the filter initialization is logged and shown in a dialog, and the setup then continues.
     * refreshSpectrum is passed to showGraph; without refreshAll the method only reframes the view
     * and retitles.
     */
    public void setRegion(Object region, boolean refreshAll, boolean refreshSpectrum, boolean isSettingUpdated) {
        mRegion = region;

        if (mRegion == null) {
            mLibzChartPanel.mChartPanel.getChart().setTitle("");
            return;
        }

        if (refreshAll) {
            mSettingUpNewRegionInProgress = true;
            try {
                mRegionSettingPanel.setEditable(isEditable());

                mController.initPreprocessingFilterIfNeeded(region);
            } catch (Exception e) {
                logger.error("", e);
                BaseFrame.showMessageDialog("Bad Region");
            }
            mRegionSettingPanel.setRegion(mRegion, isSettingUpdated);
            mLibzChartPanel.mChartPanel.getChart().setTitle(mController.getRegionName(mRegion));

            showRegion();
            showGraph(refreshSpectrum);
            mSettingUpNewRegionInProgress = false;
        } else {
            showRegion();
            optimizePlotSetting();
            mLibzChartPanel.mChartPanel.getChart().setTitle(mController.getRegionName(mRegion));
        }
    }

    /**
     * Creates one checkbox per wrapper, labeled with the wrapper name, and checks it unless that
     * name is in the disabled set.
     */
    private void createSeriesControls() {
        mSeriesPanel.removeAll();
        mSeriesCheckboxes.clear();

        mSelectAllSeriesCheckbox.setSelected(true);
        for (SpectrumWrapper wrapper : mSpectrumWrappers) {
            PBCheckBox checkbox = new PBCheckBox(wrapper.mName);

            checkbox.setOpaque(true);
            checkbox.setForeground(Color.BLACK);
            checkbox.setBackground(Color.WHITE);
            checkbox.setSelected(!mDisabledSpectrum.contains(wrapper.mName));
            // The checkbox's own text is passed on because it equals the dataset series key.
            checkbox.addActionListener(actionEvent -> seriesSelectionChanged(checkbox.getText(), checkbox.isSelected()));

            mSeriesCheckboxes.add(checkbox);
            mSeriesPanel.add(checkbox, "pushx, growx, wrap");
        }

        mSeriesPanel.revalidate();
        mSeriesPanel.repaint();
    }

    @Override
    public void onRegionSettingChanged(Object region, boolean sGolayParamsChanged) {
        setRegion(region, sGolayParamsChanged, false, true);

        notifyListener();
    }

    /**
     * Drops the region, the standards and every piece of series state, and then calls reset.
     */
    public void doClearAll() {
        mRegion = null;
        mStandards.clear();
        if (BaseFrame.isLIBZ()) {
            mRemoveBackgroundCheckbox.setSelected(false);
        }
        mSeriesPanel.removeAll();
        mSeriesCheckboxes.clear();
        mDisabledSpectrum.clear();
        mSpectrumWrappers.clear();
        reset();
    }

    /**
     * Skipped while the user is zoomed. LIBZ mode delegates to the controller. Otherwise the
     * sample rate follows the visible domain width: above 2 gives 0.02, above 1 gives 0.05, and
     * anything else gives 0.1, so a width of 1.5 gives 0.05.
     */
    private void optimizePlotSetting() {
        if (mUserZoomSet) {
            return;
        }

        mPlot.getRangeAxis().setAutoRange(true);

        if (BaseFrame.isLIBZ()) {
            mController.optimizePlotSetting(mPlot, mSpectrumDataset, mSpectrumDataset.getSeriesCount(), false);
        } else {
            double windowSize = mPlot.getDomainAxis().getRange().getUpperBound() - mPlot.getDomainAxis().getRange().getLowerBound();
            if (windowSize > 2) {
                mSpectrumDataset.setSampleRate(0.02f);
            } else if (windowSize > 1) {
                mSpectrumDataset.setSampleRate(0.05f);
            } else {
                mSpectrumDataset.setSampleRate(0.1f);
            }
            // A marker at 0..0 means no range is set yet; it is then widened to 0..getMaxKeV and
            // the view set to match, or, with no series, the domain returns to auto-range.
            if (mMarker.getEndValue() == 0 && mMarker.getStartValue() == 0) {
                if (mSpectrumDataset.getSeriesCount() > 0) {
                    double maxKev = mController.getMaxKeV(mSpectrumDataset);
                    mMarker.setEndValue(maxKev);
                    mPlot.getDomainAxis().setRange(new Range(0, maxKev));
                } else {
                    mPlot.getDomainAxis().setAutoRange(true);
                }
            }
        }
    }

    /**
     * The dataset null check covers a call made before setController, since createChartPanel
     * assigns the dataset. The marker returns to 0..0, the no-range state.
     */
    public void reset() {
        mRegion = null;
        if (mSpectrumDataset != null) {
            mSpectrumDataset.removeAll();
        }
        if (mRegionBaseline != null) {
            mPlot.removeAnnotation(mRegionBaseline);
            mRegionBaseline = null;
        }
        mLibzChartPanel.mChartPanel.getChart().setTitle("");
        mRegionSettingPanel.reset();
        mMarker.setStartValue(0);
        mMarker.setEndValue(0);
    }

    @Override
    public void onDisplay() {
        // Reapplies factory mode to the setting panel each time the panel is displayed.
        mRegionSettingPanel.setFactoryMode(BaseFrame.mFactoryMode);
    }

    @Override
    public void onHide() {
    }

    /**
     * Receives the edited region after a committed drag or a setting-panel change.
     */
    public interface RegionValueChangedCallback {
        void regionValueChanged(Object region);
    }

    /**
     * Counts the checked series checkboxes; seriesSelectionChanged compares this count with the
     * total to set select-all.
     */
    private int getNumberOfSelectedStandards() {
        int num = 0;
        for (PBCheckBox checkBox : mSeriesCheckboxes) {
            if (checkBox.isSelected()) {
                num++;
            }
        }
        return num;
    }
}
