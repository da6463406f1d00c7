/*
 * A Swing panel that plots one empirical calibration curve of a model, with instrument values on x
 * and assay values on y, a fitted line, labelled points and a subtitle showing RMS error and the
 * line's formula. The caller hands over points with setPointsToDisplay and then calls
 * displayCurve. displayCurve fits the line in a background task and swaps the chart datasets in
 * onAfter. The set of excluded standards lives in the EmpiricalCurve, and both the settings dialog
 * and clicks near a point toggle it, notify onModelChanged and redraw.
 */
package com.jalradex.view.xcal;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.PolynomialFunctionUtils;
import com.jalradex.common.CurvePointRenderer;
import com.jalradex.common.LabeledXYDataset;
import com.jalradex.common.LabeledXYDatasetLabelGenerator;
import com.jalradex.common.SVGIcon;
import com.jalradex.common.SlopeOffsetObj;
import com.jalradex.common.XYPoint;
import com.jalradex.components.LibzChartPanel;
import com.jalradex.components.PBButton;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.LibzChartFactory;
import com.jalradex.utils.UiUtils;
import com.jalradex.utils.XCalSetFactorUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XCalValidationCurvePanel extends JPanel {
    private static Logger logger = LoggerFactory.getLogger(XCalValidationCurvePanel.class);

    /**
     * Chart wrapper; its mChartPanel receives the mouse listeners and its mControlPanel hosts the
     * settings button.
     */
    private LibzChartPanel mLibzChartPanel;

    /**
     * Dataset 0, drawn by the spline renderer with shapes hidden; holds only the fitted
     * "Calibration Curve" series.
     */
    private XYSeriesCollection mXYLineDataset;

    /**
     * Dataset 1: series 0 holds the standards used in the fit (painted blue) and series 1 the
     * excluded ones (painted red), so the order of addSeries in onAfter decides the colours.
     */
    private LabeledXYDataset mPointsDataset;

    /**
     * Subtitle that onAfter fills with the RMS error and the formula.
     */
    private TextTitle mFormulaText;

    private final NGXModel mModel;
    private final EmpiricalCurve mEmpiricalCurve;

    /**
     * May be null; doCurveSelected checks for that before calling it.
     */
    private ValidationCurvePanelInterface mCallback;

    /**
     * Raw points for the chart; while null, onBackground returns without fitting anything.
     */
    private List<XYPoint> mPointsToDisplay;

    /**
     * Set only by setDisableStandardsAllowed; while false, clicks on the chart do not toggle
     * standards.
     */
    private boolean mAllowDisableStandards;

    private PBButton mCurveSettingsButton;

    /**
     * Builds the chart only; nothing is plotted until setPointsToDisplay and displayCurve are
     * called.
     */
    public XCalValidationCurvePanel(final NGXModel model, final EmpiricalCurve empiricalCurve) {
        mModel=model;
        mEmpiricalCurve=empiricalCurve;

        initializeChart();

    }

    private void initializeChart() {
      JFreeChart chart = LibzChartFactory.createXYLineChart("",
                                                      "Instrument",
                                                      "Assay",
                                                      null);
        chart.getLegend().setFrame(BlockBorder.NONE);

        XYPlot plot = chart.getXYPlot();

        mFormulaText = new TextTitle();
        mFormulaText.setPosition(RectangleEdge.TOP);
        chart.addSubtitle(mFormulaText);


        // XYSeries sorts by x by default, and every curve point lies on the fitted line, so the
        // spline drawn through them is the straight line itself.
        XYSplineRenderer mRoiDelineationRenderer = new XYSplineRenderer();
        mRoiDelineationRenderer.setBaseShapesVisible(false);
        plot.setRenderer(0,mRoiDelineationRenderer);
        mXYLineDataset = new XYSeriesCollection();
        plot.setDataset(0,mXYLineDataset);

        CurvePointRenderer mCurvePointRenderer = new CurvePointRenderer();
        mCurvePointRenderer.setBaseItemLabelGenerator(new LabeledXYDatasetLabelGenerator());
        mCurvePointRenderer.setBaseItemLabelPaint(Color.BLACK);
        // Anchoring the text's bottom centre at the point's centre places each standard's name
        // just above its marker.
        mCurvePointRenderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER,
                                                                                   TextAnchor.BOTTOM_CENTER)) ;
        mCurvePointRenderer.setBaseItemLabelsVisible(true);
        mCurvePointRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());
        mCurvePointRenderer.setSeriesPaint(0, Color.BLUE);
        mCurvePointRenderer.setSeriesPaint(1, Color.RED);
        plot.setRenderer(1, mCurvePointRenderer);


        mPointsDataset = new LabeledXYDataset();
        plot.setDataset(1,mPointsDataset);

        mLibzChartPanel = new LibzChartPanel(chart);
        mLibzChartPanel.mChartPanel.addChartMouseListener(createChartMouseListener());
        mLibzChartPanel.mChartPanel.setMouseWheelEnabled(true);
        // A double-click anywhere on the chart reports this panel as selected through the
        // callback.
        mLibzChartPanel.mChartPanel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                if(e.getClickCount()==2) {
                    doCurveSelected();
                }
            }
        });

        mLibzChartPanel.setListener(new LibzChartPanel.LibzChartListener() {
            @Override
            public void onZoomChanged() {

            }

            @Override
            public void doZoomReset() {
                // Resetting zoom rescales the axes around the plotted points rather than using the
                // default auto range.
                optimizePlotSetting();
            }
        });

        SVGIcon settings = IconFactory.createIcon("/open-iconic/svg/settings.svg", 20, 20);
        mCurveSettingsButton = new PBButton(settings);
        mCurveSettingsButton.setToolTipText("Change Curve Settings");
        mCurveSettingsButton.addActionListener(actionEvent -> openCurveSettings());
        // Stays hidden until setDisableStandardsAllowed turns it on; "hidemode 3" makes MigLayout
        // give the hidden button no space.
        mCurveSettingsButton.setVisible(false);
        mLibzChartPanel.mControlPanel.add(mCurveSettingsButton, "hidemode 3");

        setLayout(new MigLayout("fill, insets 0"));
        add(mLibzChartPanel, "push, grow");
    }

    /**
     * Builds one checkbox per model standard, checked when no excluded standard has the same id.
     * Each toggle edits the exclusion collection and redraws at once, so the chart updates while
     * the modal dialog is still open.
     */
    private void openCurveSettings() {
        JDialog dialog = DialogManager.borrowAModalDialog();
        JPanel standardsPanel = new JPanel(new MigLayout("fill, wrap 1"));
        for (IStandard standard : mModel.getStandards()) {
            JCheckBox checkBox = UiUtils.createCheckBox(standard.getName(), true);
            checkBox.setSelected(mEmpiricalCurve.getStandardsToExclude().stream().noneMatch(ngxStandard -> ngxStandard.getId() == standard.getId()));
            checkBox.addItemListener(e -> {
                Collection<NGXStandard> disabledStandards = mEmpiricalCurve.getStandardsToExclude();
                if (e.getStateChange() == ItemEvent.SELECTED) disabledStandards.remove(standard);
                else disabledStandards.add((NGXStandard) standard);
                // The collection returned by the getter is changed in place and then written back
                // through the setter.
                mEmpiricalCurve.setStandardsToExclude(disabledStandards);
                mCallback.onModelChanged();
                displayCurve(null);
            });
            standardsPanel.add(checkBox);
        }

        JScrollPane scrollPane = new JScrollPane(standardsPanel);
        dialog.getContentPane().add(scrollPane);
        Dimension preferredSize = standardsPanel.getPreferredSize();
        // Width follows the checkbox list, while height is capped at the chart's height; the
        // scroll pane handles the overflow.
        preferredSize.height = Math.min(mLibzChartPanel.getHeight(), preferredSize.height);
        dialog.setPreferredSize(preferredSize);
        dialog.setModal(true);
        dialog.setTitle("Curve Settings");
        try {
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            // setVisible blocks here until the modal dialog closes, so the finally block returns
            // the dialog to the pool only after the user is done, or after an error.
            dialog.setVisible(true);
        } catch (Exception e) {
            BaseFrame.showMessageDialog("Error Creating Curve Settings Dialog.");
        } finally {
            DialogManager.returnsADialog(dialog);
        }
    }

    private void doCurveSelected() {
      if(mCallback!=null) {
          mCallback.onPanelSelected(this);
      }
    }


    public interface ValidationCurvePanelInterface
    {
       public void onPanelSelected(XCalValidationCurvePanel validationCurvePanel);
       public void onModelChanged();
    }

    public void setCallback(ValidationCurvePanelInterface callback)
    {
        mCallback=callback;
    }

    /**
     * Called at the end of onAfter, after the datasets have been replaced and the axes rescaled.
     */
    public interface CurveCompleteCallBack
    {
        public void onCurveCompleted();
    }

    /**
     * The title is set at once on the calling thread. The task's own fields carry the fit results
     * from onBackground to onAfter, so the shared chart datasets are touched only in onAfter.
     */
    public void displayCurve(final CurveCompleteCallBack callBack) {
        mLibzChartPanel.mChartPanel.getChart().setTitle(mEmpiricalCurve.getName());

        BackgroundTask.runBackgroundTask(new BackgroundTask() {

            LabeledXYDataset.LabeledXYSeries pointXYDataset = new LabeledXYDataset.LabeledXYSeries("points");
            LabeledXYDataset.LabeledXYSeries disabledXYDataset = new LabeledXYDataset.LabeledXYSeries("disabled");
            XYSeries curveXYSeries = new XYSeries("Calibration Curve");
            String formulaText = "";
            SummaryStatistics errorStats = new SummaryStatistics();
            double rmse = 0;

            @Override
            public void onBackground() {
                if (mModel == null || mModel.getStandards() == null || mPointsToDisplay == null) return;

                // Works on a copy, so removing excluded points here leaves the caller's list
                // unchanged.
                List<XYPoint> points = new ArrayList<>(mPointsToDisplay);
                List<XYPoint> disabledPoints = new ArrayList<>();

                // Split standards based on if disabled or not
                Collection<NGXStandard> disabledStandards = mEmpiricalCurve.getStandardsToExclude();
                // Points are matched to excluded standards by name here, while the settings dialog
                // matches by id. Matched points move to disabledPoints: they are drawn red but
                // left out of the fit.
                if (!disabledStandards.isEmpty()) {
                    ListIterator<XYPoint> pointIterator = points.listIterator();
                    while (pointIterator.hasNext()) {
                        XYPoint point = pointIterator.next();
                        if (disabledStandards.stream().anyMatch(ngxStandard -> ngxStandard.getName().equals(point.ngxStandard.getName()))) {
                            disabledPoints.add(point);
                            pointIterator.remove();
                        }
                    }
                }

                //slope defaults to 1.0
                SlopeOffsetObj slopeOffsetObj = new SlopeOffsetObj(1.0, 0.0);

                final AtomicElement element = AtomicElement.getElementByAtomicNum(getAtomicElementNum());
                // Whenever this branch is taken, slope stays 1 and offset 0, so the formula reads
                // "y = x".
                if(element == null || mModel.getName().equalsIgnoreCase(element.symbol)
                        || (mModel.getName().equalsIgnoreCase("Stainless") && element.atomicNumber == AtomicElement.Iron.atomicNumber)){
                    // Intercept 0
                }
                else {
                    //if we only have one point, add an intercept point
                    if(points.size() == 1) {

                        NGXStandard standard = new NGXStandard();
                        standard.setName("");

                        XYPoint point = new XYPoint(standard, 0.0,0.0);
                        points.add(point);
                    }

                    //calculate slope and offset
                    slopeOffsetObj = XCalSetFactorUtil.getSlope(points, XCalSetFactorUtil.getOptimizationProblemModel(mModel, mEmpiricalCurve.getAtomicElement(), mEmpiricalCurve.getBeamIndex()));
                }

                //show slope and offset in chart
                if(slopeOffsetObj.offset == 0) {
                    formulaText = String.format("y = %sx", getFormulaText(slopeOffsetObj.slope, true));
                }
                else if (slopeOffsetObj.offset > 0) {
                    formulaText = String.format("y = %sx + %s", getFormulaText(slopeOffsetObj.slope, true), getFormulaText(slopeOffsetObj.offset, false));
                }
                else {
                    formulaText = String.format("y = %sx - %s", getFormulaText(slopeOffsetObj.slope, true), getFormulaText(Math.abs(slopeOffsetObj.offset), false));
                }


                for (XYPoint point : points) {
                    pointXYDataset.add(point.x, point.y, point.ngxStandard.getName());
                    // Each fitted point adds a curve point at the same x, so the line spans only
                    // the range of the fitted standards.
                    curveXYSeries.add(point.x, (point.x * slopeOffsetObj.slope + slopeOffsetObj.offset));
                    double error = point.x * slopeOffsetObj.slope + slopeOffsetObj.offset - point.y;
                    errorStats.addValue(error * error);
                }
                // Excluded points are not used in the fit but still add their squared residuals to
                // the RMS error.
                for (XYPoint point : disabledPoints) {
                    disabledXYDataset.add(point.x, point.y, point.ngxStandard.getName());
                    double error = point.x * slopeOffsetObj.slope + slopeOffsetObj.offset - point.y;
                    errorStats.addValue(error * error);
                }

                // The RMS error is the square root of the mean squared residual. For residuals 0.1
                // and -0.3: (0.01 + 0.09) / 2 = 0.05, and sqrt gives about 0.2236. With no points
                // at all, the sum is 0 over a count of 0, which gives NaN.
                rmse = Math.sqrt(errorStats.getSum() / errorStats.getN());
            }

            @Override
            public void onAfter() {
                super.onAfter();
                String infoStr = String.format("RMS Error: %.4f    %s", rmse, formulaText);
                mFormulaText.setText(infoStr);

                // Clearing before adding keeps exactly one curve series, and keeps the points in
                // series 0 and the excluded standards in series 1, so they get blue and red.
                mXYLineDataset.removeAllSeries();
                mXYLineDataset.addSeries(curveXYSeries);

                mPointsDataset.removeAllSeriese();
                mPointsDataset.addSeries(pointXYDataset);
                mPointsDataset.addSeries(disabledXYDataset);

                // Must run after the points dataset is replaced, because the axis ranges are
                // computed from it.
                optimizePlotSetting();


              if(callBack!=null) {
                  callBack.onCurveCompleted();
              }
            }
        });

    }

    /**
     * The x flag hides a coefficient of 1 only for the slope term; an offset of 1 is still written
     * out.
     */
    private String getFormulaText(double coeff, boolean x) {
        if(x && coeff == 1) return "";
        return PolynomialFunctionUtils.getCoefficientString(coeff);
    }

    /**
     * Stores the reference as given; the chart changes only on the next displayCurve call.
     */
    public void setPointsToDisplay(List<XYPoint> pointsToDisplay) {
        mPointsToDisplay = pointsToDisplay;
    }

    /**
     * Pads the points' bounds by 10% of each range's central value on both sides. For an x range
     * of 2..8, the centre is 5, the pad is 0.5 and the axis runs 1.5..8.5. A negative centre
     * shrinks the range instead. If padding leaves zero or negative width, for example one point
     * at x = 0, the chart falls back to auto range.
     */
    private void optimizePlotSetting() {
        if(mPointsDataset == null) {
            mLibzChartPanel.setAutoRange();
            return;
        }

        // Both bounds are null when the dataset holds no items.
        Range yRange = DatasetUtilities.findRangeBounds(mPointsDataset);
        Range xRange = DatasetUtilities.findDomainBounds(mPointsDataset);

        if(yRange == null || xRange == null) {
            mLibzChartPanel.setAutoRange();
            return;
        }

        double xOffset = xRange.getCentralValue() * 0.1;
        double yOffset = yRange.getCentralValue() * 0.1;

        double minX = xRange.getLowerBound() - xOffset;
        double maxX = xRange.getUpperBound() + xOffset;

        double minY = yRange.getLowerBound() - yOffset;
        double maxY = yRange.getUpperBound() + yOffset;

        if(maxX <= minX || maxY <= minY) {
            mLibzChartPanel.setAutoRange();
            return;
        }


        mLibzChartPanel.setXAxisRange(minX,maxX);
        mLibzChartPanel.setYAxisRange(minY,maxY);
    }

    public Integer getAtomicElementNum()
    {
        return mEmpiricalCurve.getAtomicElement();
    }

    /**
     * Converts the click's screen position into data values and picks the nearest point within a
     * radius of a quarter of the sum of the two tick sizes. Tick sizes 1 and 0.5, for example,
     * give a radius of 0.375. The distance mixes x and y data units, so axes with very different
     * scales weigh unequally.
     */
    private ChartMouseListener createChartMouseListener() {
        return new ChartMouseListener() {
            @Override
            public void chartMouseClicked(ChartMouseEvent event) {
                if(!mAllowDisableStandards) return;

                JFreeChart chart = event.getChart();
                XYPlot plot = chart.getXYPlot();
                Point2D p = event.getTrigger().getPoint();
                Rectangle2D plotArea = mLibzChartPanel.mChartPanel.getScreenDataArea();
                NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
                NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
                double clickedXVal = domainAxis.java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
                double clickedYVal = rangeAxis.java2DToValue(p.getY(), plotArea, plot.getRangeAxisEdge());
                double shortestDist = (domainAxis.getTickUnit().getSize() + rangeAxis.getTickUnit().getSize()) / 4;

                XYPoint closestPoint = null;
                // Searches mPointsToDisplay, which still contains the excluded standards, so
                // clicking a red point brings it back into the fit.
                for (XYPoint xyPoint : mPointsToDisplay) {
                    double distance = Math.sqrt(Math.pow(xyPoint.x - clickedXVal, 2) + Math.pow(xyPoint.y - clickedYVal, 2));
                    if (distance < shortestDist) {
                        shortestDist = distance;
                        closestPoint = xyPoint;
                    }
                }
                if (closestPoint != null) {
                    Collection<NGXStandard> standards = mEmpiricalCurve.getStandardsToExclude();
                    NGXStandard closestStandard = (NGXStandard) closestPoint.ngxStandard;
                    // Toggles membership using the collection's contains and equals, unlike the
                    // name match used in onBackground.
                    if (standards.contains(closestStandard)) standards.remove(closestStandard);
                    else standards.add(closestStandard);
                    mEmpiricalCurve.setStandardsToExclude(standards);
                    mCallback.onModelChanged();
                    displayCurve(null);
                }
            }

            @Override
            public void chartMouseMoved(ChartMouseEvent event) {

            }
        };
    }

    public void setDisableStandardsAllowed(boolean allowDisableStandards) {
        AtomicElement element = AtomicElement.getElementByAtomicNum(getAtomicElementNum());
        // Toggling is enabled only when asked for, when the curve's element is known, and when the
        // model's name differs from that element's symbol.
        mAllowDisableStandards = allowDisableStandards && element != null && !mModel.getName().equalsIgnoreCase(element.symbol);
        mCurveSettingsButton.setVisible(mAllowDisableStandards);
    }
}
