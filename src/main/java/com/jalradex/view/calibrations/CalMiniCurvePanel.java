/*
 * Draws one calibration curve as a small chart: the fitted line sits in dataset 0 and the standard
 * points in dataset 1. An overlaid strip with delete and reset-zoom buttons appears while the
 * mouse is over the chart. setController builds the chart, controls and layered pane and calls
 * displayCurve, but only when both a model and a callback exist. displayCurve fills the curve data
 * on a shared background queue, and refreshUI applies it and stores the data bounds that
 * refreshPlotRange pads. Clicks and deletions go to the owning CalMiniCurvePanelCallback, and
 * error text from the controller arrives through onDataProvided and is shown after loading.
 */
package com.jalradex.view.calibrations;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.TaskQueue;
import com.jalradex.ThreadUtils;
import com.jalradex.Unit;
import com.jalradex.common.CalCurveData;
import com.jalradex.common.CurvePointRenderer;
import com.jalradex.common.LabeledXYDataset;
import com.jalradex.components.PBButton;
import com.jalradex.components.JalradexChart.JalradexChartPanel;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.DataUnitTypeUtils;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.LibzChartFactory;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.view.BasePanel;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

public class CalMiniCurvePanel extends BasePanel {
  /**
   * Null when built by the no-argument constructor, in which case setController builds no chart.
   */
  protected ICalibrationModel mModel;
  /**
   * An empty string means no error; a non-empty one is shown in a dialog once the background load
   * finishes.
   */
  private String mErrorMsg = "";

  protected final AtomicElement mAtomicElement;
  protected final CalMiniCurvePanel.CalMiniCurvePanelCallback mCallback;

  private CalCurvesControllerInterface mController;
  /**
   * Static, so curve loads from every instance share one queue created with
   * ThreadUtils.IO_THREADS.
   */
  private static final TaskQueue curveLoadingQueue = new TaskQueue(ThreadUtils.IO_THREADS);
  /**
   * Passed through to the controller as is; when null, refreshUI draws only the points and no
   * curve line.
   */
  private final Object mIrCurve;
  private final int mSubCurveIndex;

  private String mName;
  protected String mModelName;

  private JLayeredPane mLayeredPane;

  private JFreeChart mJFreeChart;
  private JalradexChartPanel mChartPanel;
  private JPanel mControlsPanel;

  protected XYSeriesCollection mCurveDataset;
  private LabeledXYDataset mPointsDataset;
  private TextTitle mFormulaText;

  /**
   * False while a background load is pending; it starts true, so a model without standards reports
   * completed.
   */
  private boolean mCurveCompleted = true;
  //The purpose of this is to avoid zoomOut then zoomIn, the plot range flicks error
  private double mCdMinX = 0.0;
  /**
   * All four stay 0.0 until refreshUI runs, and with equal minimum and maximum refreshPlotRange
   * leaves the axes untouched.
   */
  private double mCdMinY = 0.0;
  private double mCdMaxX = 0.0;
  private double mCdMaxY = 0.0;


  @Override
  public void setController(final BaseControllerInterface controller) {
    mController = (CalCurvesControllerInterface)controller;
    mController.setControllerInterface(this);
    // The name is taken before the guard below, so it is set even when no chart is built.
    mModelName = mModel != null ? mModel.getName() : null;

    if (mModel == null || mCallback == null)
      return;

    // Order matters: the chart must exist before the chart panel wraps it, both panels before the
    // layered pane adds them, and the chart panel before displayCurve sets its title.
    initChart();
    initChartPanel();
    initControlsPanel();
    initLayeredPane();
    displayCurve(mModel);
  }

  @Override
  public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {
    switch (actionEvent) {
      case SET_CURVE_POPULATING_ERROR_MESSAGE:
        mErrorMsg = (String)data;
        // E.g. "No data" becomes "No data for " followed by the controller's curve name.
        if (!mErrorMsg.isEmpty())
          mErrorMsg += " for " + mController.getCurveName(mIrCurve);
        break;
      default:
        break;
    }
  }

  public CalMiniCurvePanel() {
    // Every field is null and the index is 0, so setController returns early and the panel stays
    // empty.
    this(null, null, null, null, 0, null);
  }

  public CalMiniCurvePanel(final ICalibrationModel model, Object irc, final AtomicElement ae, final String name, final int subCurveIndex, final CalMiniCurvePanelCallback cb) {
    super(new MigLayout("fill, ins 2"));

    mModel = model;
    mIrCurve = irc;
    mAtomicElement = ae;
    mName = name;
    mSubCurveIndex = subCurveIndex;
    mCallback = cb;
  }

  public Object getIRCurve() {
    return mIrCurve;
  }

  public int getIndex() {
    return mSubCurveIndex;
  }

  public AtomicElement getAtomicElement() {
    return mAtomicElement;
  }

  public boolean isCurveCompleted() {
    return mCurveCompleted;
  }

  protected void handleCurveDeletion() {
    mController.deleteCurve(mModel, mIrCurve, mSubCurveIndex);
  }

  protected String getDeleteCurveMessage() {
    return mController.getCurveDeleteConfirmationMessage(mModel, mIrCurve, mSubCurveIndex);
  }

  private void initChart() {
    // create a chart...
    mJFreeChart = LibzChartFactory.createXYLineChart("", getXAxisLabel(), getYAxisLabel(), null);
    mJFreeChart.getLegend().setFrame(BlockBorder.NONE);
    mFormulaText = new TextTitle();
    mFormulaText.setPosition(RectangleEdge.TOP);
    mJFreeChart.addSubtitle(mFormulaText);

    final XYPlot plot = mJFreeChart.getXYPlot();

    //color it
    final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
    renderer.setDrawSeriesLineAsPath(true);
    // get rid of the tooltips
    renderer.setBaseCreateEntities(false);
    renderer.setSeriesPaint(0, BaseFrame.IR_CURVE_RED);
    renderer.setSeriesStroke(0, new BasicStroke(1.5f));

    // Each renderer gets it's own dataset, we'll start with just one
    plot.setRenderer(0, renderer);

    mCurveDataset = new XYSeriesCollection();
    plot.setDataset(0, mCurveDataset);

    // Dataset 1 holds the standard points and uses its own renderer, apart from the curve line.
    plot.setRenderer(1, new CurvePointRenderer());
    mPointsDataset = new LabeledXYDataset();
    plot.setDataset(1, mPointsDataset);
  }

  private void initChartPanel() {
    mChartPanel = new JalradexChartPanel(mJFreeChart);

    mChartPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        // Every click reports the curve. A double click fires this twice, first at count 1 and
        // then at count 2, and the count-2 event also selects it.
        mCallback.onCalMiniCurveClicked(mIrCurve, mAtomicElement);
        if (e.getClickCount() == 2)
          mCallback.onCalMiniCurveSelected(mModel, mAtomicElement, mSubCurveIndex);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        determineControlPanelVisibility(e);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        determineControlPanelVisibility(e);
      }
    });
  }

  private void initControlsPanel() {
    final PBButton deleteButton = new PBButton();
    deleteButton.setIcon(IconFactory.createIcon("/open-iconic/svg/trash.svg", 20, 20));
    deleteButton.setToolTipText("Delete Curve.");
    deleteButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // The curve is deleted and the callback notified only if the user confirms.
        if (BaseFrame.getUserConfirmation(BaseFrame.mLayeredPane, getDeleteCurveMessage())) {
          handleCurveDeletion();
          mCallback.onCalMiniCurveDeleted();
        }
      }
      @Override
      public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        determineControlPanelVisibility(e);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        determineControlPanelVisibility(e);
      }
    });


    // reset zoom button
    final PBButton resetZoom = new PBButton(IconFactory.createIcon("/open-iconic/svg/target.svg", 20, 20));
    resetZoom.setToolTipText("Reset Zoom");
    resetZoom.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Restores the padded range from the stored bounds without reloading data.
        refreshPlotRange();
      }
      @Override
      public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        determineControlPanelVisibility(e);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        determineControlPanelVisibility(e);
      }
    });

    mControlsPanel = new JPanel(new MigLayout("insets 0"));

    // The elastic gap pushes the reset button to the far right of the strip.
    mControlsPanel.add(deleteButton, "split, gapafter 20:5000");
    mControlsPanel.add(resetZoom);

    mControlsPanel.setOpaque(false);
    // Hidden until the mouse enters the chart.
    mControlsPanel.setVisible(false);

    // Uses the same handlers as the chart, so clicks on the strip's empty area act like clicks on
    // the chart.
    mControlsPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        mCallback.onCalMiniCurveClicked(mIrCurve, mAtomicElement);
        if (e.getClickCount() == 2)
          mCallback.onCalMiniCurveSelected(mModel, mAtomicElement, mSubCurveIndex);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        determineControlPanelVisibility(e);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        determineControlPanelVisibility(e);
      }
    });
  }

  private void initLayeredPane() {
    mLayeredPane = new JLayeredPane();
    // The chart is on layer 0 and the button strip on layer 1, drawn on top.
    mLayeredPane.add(mChartPanel, Integer.valueOf(0));
    mLayeredPane.add(mControlsPanel, Integer.valueOf(1));

    // JLayeredPane sizes nothing by itself, so each resize stretches the chart over the whole pane
    // and the strip to full width.
    mLayeredPane.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent componentEvent) {
        int w = mLayeredPane.getWidth();
        int h = mLayeredPane.getHeight();

        // higher layers come first, so index 1 is the chart and index 0 the controls
        Component c = mLayeredPane.getComponent(1);
        c.setBounds(0, 0, w, h);

        c = mLayeredPane.getComponent(0);
        // The strip keeps its position and is only resized to the pane width and 35 pixels high.
        c.setSize(mLayeredPane.getWidth(), 35);

        mLayeredPane.revalidate();
      }
    });

    add(mLayeredPane, "push, grow");
  }

  private void displayCurve(final ICalibrationModel model) {
    // Uses mModel while the standards come from the parameter; setController passes mModel, so
    // both are the same model.
    Unit displayUnit = CommonUtils.getModelUnit(mModel);
    Font labelFont = mJFreeChart.getXYPlot().getRangeAxis().getLabelFont();

    mJFreeChart.getXYPlot().getRangeAxis().setAttributedLabel(DataUnitTypeUtils.getAttributedString(displayUnit, labelFont));
    mChartPanel.getChart().setTitle(mName);

    Collection<? extends IStandard> standards = model.getStandards();
    // Without standards nothing is loaded: the chart stays empty and mCurveCompleted stays true.
    if (standards != null && standards.size() != 0) {
      mCurveCompleted = false;

      BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask() {
        // The data holder is fetched when the task is created, filled in onBackground, and read in
        // onAfter.
        private final CalCurveData mCd = mController.getCalCurveData();

        @Override
        public void onBackground() {
          mController.populateCurveData(mCd, model, mIrCurve, mAtomicElement);
        }

        @Override
        public void onAfter() {
          super.onAfter();
          refreshUI(mCd);
          // The controller may have set mErrorMsg through onDataProvided while the curve data was
          // being filled.
          if (!mErrorMsg.isEmpty())
            BaseFrame.showMessageDialog(mErrorMsg);
        }
      }, curveLoadingQueue);
    }
  }

  protected void refreshUI(CalCurveData cd) {
    mFormulaText.setText(cd.getFormulaText());

    // Replaces all point series: enabled, disabled, and on LIBZ also the DC-enabled ones.
    mPointsDataset.removeAllSeriese();
    mPointsDataset.addSeries(cd.getEnabledXYDataset());
    mPointsDataset.addSeries(cd.getDisabledXYDataset());

    if (BaseFrame.isLIBZ()) {
      mPointsDataset.addSeries(cd.getDCEnabledXYDataset());
    }

    // Forcing to zero pins both minimums at 0, so the padded range always includes the origin.
    boolean forceZero = mController.checkForceToZero(mIrCurve);
    mCdMinX = forceZero ? 0.0 : cd.getMinX();
    mCdMaxX = cd.getMaxX();
    mCdMinY = forceZero ? 0.0 : cd.getMinY();
    mCdMaxY = cd.getMaxY();

    //reset to axis for now
    refreshPlotRange();

    // The curve line is drawn after the range is set, because it is evaluated across the visible
    // domain.
    if (mIrCurve != null)
      refreshCurveDisplay();

    // !! important, the dataset series change event is posted to the entire chart (including the paired mod axis in cal mode?)
    mChartPanel.getChart().setNotify(true);

    //we are done
    mCurveCompleted = true;
  }

  protected void refreshCurveDisplay() {
    // Series are removed first, so a failed check leaves no stale curve line behind.
    mCurveDataset.removeAllSeries();
    if (mModel == null || !mController.doOtherConditionsMeet())
      return;

    final double min = mChartPanel.getChart().getXYPlot().getDomainAxis().getLowerBound();
    final double max = mChartPanel.getChart().getXYPlot().getDomainAxis().getUpperBound();
    // The controller fills mCurveDataset for the current domain bounds, so the line spans exactly
    // what is visible.
    mController.refreshCurveDataset(mModel, mIrCurve, min, max, mCurveDataset, false);
  }

  private void determineControlPanelVisibility(MouseEvent e) {
    //because the ChartPanel fires another mouseEntered/mouseExited event, we need to take that into account as we layer the panel
    Point convertedPoint = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), mChartPanel);
    mControlsPanel.setVisible(mChartPanel.contains(convertedPoint));
  }

  /**
   * Protected so subclasses can relabel the axes.
   */
  protected String getXAxisLabel() {
    return "Intensity Ratio";
  }

  protected String getYAxisLabel() {
    return "Concentration (%)";
  }

  private void refreshPlotRange() {
    // Pads each axis by half its data span: X from 0 to 2 gives offset 1 and the range -1 to 3. A
    // zero or negative span on either axis changes nothing.
    if (mCdMaxX > mCdMinX && mCdMaxY > mCdMinY) {
      double offsetX = (mCdMaxX - mCdMinX) * 0.5;
      double offsetY = (mCdMaxY - mCdMinY) * 0.5;

      // set X-axis
      mChartPanel.getChart().getXYPlot().getDomainAxis().setRange(mCdMinX - offsetX, mCdMaxX + offsetX);
      // set left Y-axis
      mChartPanel.getChart().getXYPlot().getRangeAxis().setRange(mCdMinY - offsetY, mCdMaxY + offsetY);
    }
  }

  /**
   * Implemented by the owner of the mini panels to react to clicks, double-click selection and
   * confirmed deletion.
   */
  public interface CalMiniCurvePanelCallback {
    void onCalMiniCurveSelected(final ICalibrationModel model, final AtomicElement ae, final int subCurveIndex);
    void onCalMiniCurveClicked(final Object ir, final AtomicElement ae);
    void onCalMiniCurveDeleted();
  }
}
