/*
 * Shows the periodic-table element grid for calibrations and, on XRF analyzers, a
 * beam-configuration panel above it. The controller arrives through setController and registers
 * this panel as its callback. Event-bus notifications and element clicks are forwarded to the
 * controller, which answers through onDataProvided to refresh, reset or recolour the grid.
 * doRefresh reloads the model, asks whether a configuration exists, and shows either an empty
 * hidden grid or the chosen elements. The event, display and refresh paths all dereference
 * mController, so setController must run first.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.common.ThicknessRegionLine;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalElementsControllerInterface;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Model Calibrations
 */
public class CalElementsPanel extends BasePanel implements DisplayInterface, ElementControlPanel.ElementControlInterface {

  /**
   * Injected by Guice and passed unchanged to the controller on every element click.
   */
  @Inject ThicknessRegionLine[] mThicknessRegionLines;

  private final ElementControlPanel mElementControlPanel;

  /**
   * Created only on XRF analyzers and null otherwise, so each use repeats the same analyzer check.
   */
  private JPanel mCalBeamConfigPanel;
  /**
   * When true, doRefresh colours the available elements and replaces the selection with the
   * controller's derivative atomic numbers.
   */
  private boolean mIsDerivative;

  /**
   * Set by the calibration and base selection events; null until one of them has arrived.
   */
  private ApplicationType mApplicationType;
  private CalElementsControllerInterface mController;

  public CalElementsPanel() {
    setLayout(new MigLayout("fill"));

    if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
      mCalBeamConfigPanel = new JPanel(new MigLayout("fill, insets 0"));
      // hidemode 3 removes the panel from the layout while hidden; hmax caps it at 30% of the
      // height.
      add(mCalBeamConfigPanel, "hidemode 3, pushx, growx, wrap, hmax 30%");
    }

    mElementControlPanel = new ElementControlPanel(false);
    mElementControlPanel.setCallback(this);

    JScrollPane scrollPane = new JScrollPane(mElementControlPanel);
    if (BaseFrame.isLIBZ()) {
      // On LIBZ the grid is kept at least 1.5 times its preferred width.
      add(scrollPane, "push, grow, wmin pref * 1.5, wrap");
    } else {
      add(scrollPane, "grow, push");
    }

  }

  @Override
  public void setController(final BaseControllerInterface controller) {
    // Throws ClassCastException if a controller of another type is supplied.
    mController = (CalElementsControllerInterface) controller;
    mController.setControllerInterface(this);

    // mApplicationType is whatever the last event set, or null if no event has come yet.
    if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF)
      mController.initCalBeamConfigPanel(mCalBeamConfigPanel, mApplicationType);
  }

  private void doRefresh(boolean clearFilter) {
    //let's do a refresh first
    mController.refreshModel();

    boolean hasConfig = mController.hasConfig();
    List<AtomicElement> elementList = new ArrayList<>();

    // elementList is handed over empty, and whatever it holds afterwards becomes the selection
    // below.
    mController.doRefreshConfig(hasConfig, elementList);

    if (!hasConfig) {
      mElementControlPanel.clearAll();
      mElementControlPanel.setVisible(false);
    } else {
      // configuration has been selected
      mElementControlPanel.setElementBackgroundColor(null, null);
      mElementControlPanel.setSelectionEnable(true);
      mElementControlPanel.setVisible(true);

      if (mIsDerivative) {
        //this should really be handled by selecting the curve not in model Element Panel button
        int[] availableElements = new int[elementList.size()];
        for (int i = 0; i < elementList.size(); i++)
          availableElements[i] = elementList.get(i).atomicNumber;
        mElementControlPanel.setElementBackgroundColor(BaseFrame.AVAILABLE_COLOR, availableElements, true);
        int[] selectedElements = mController.getDerivativeAtomicNums();
        // A null result keeps the controller's element list as the selection.
        if (selectedElements != null) {
          elementList.clear();
          for (int selectedElement : selectedElements)
            elementList.add(AtomicElement.getElementByAtomicNum(selectedElement));
        }
      }

      // clearFilter is true when the panel is displayed and false after an element click, so
      // clicking keeps the current filter.
      mElementControlPanel.setSelectedElements(elementList, clearFilter);

      // Only the Soil and DetectOre application types get per-beam element handling.
      if (mApplicationType == ApplicationType.Soil || mApplicationType == ApplicationType.DetectOre)
        mController.handleSelectedElementsPerBeam();
    }
  }

  @Subscribe
  public void onCalibrationSelectedEvent(final CalibrationSelectedEvent e) {
    // The event bus may deliver on another thread, so the state change and reset are moved to the
    // Swing event thread.
    SwingUtilities.invokeLater(() -> {
      mApplicationType = e.mApplicationType;
      mController.onCalibrationSelected(mApplicationType, e.mModeCfgName);
      // Runs after the controller has the new calibration, so the default config comes from it.
      resetToDefault();
    });
  }

  @Subscribe
  public void onBaseSelectedEvent(BaseSelectedEvent e) {
    mApplicationType = e.mApplicationType;

    mController.onBaseSelected(mApplicationType, e.mBaseName);
  }

  @Override
  public synchronized void onElementSelected(AtomicElement element, boolean isSelected) {
    // The controller applies the toggle first; the refresh then redraws the grid from the updated
    // model.
    mController.onElementSelected(element, isSelected, mThicknessRegionLines);
    doRefresh(false);
  }

  @Override
  public void doSelectAllClearAllAction(boolean selectAll) {
    //so far no usage for this
  }


  /**
   * Clears the grid, lets the controller restore its default configuration, and re-shows the XRF
   * beam panel.
   */
  private void resetToDefault() {
    mElementControlPanel.clearAll();
    mController.resetToDefaultConfig();
    if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF)
      mCalBeamConfigPanel.setVisible(true);
  }

  @Override
  public void onDisplay() {
    // Reset must come before the refresh so the refresh reads the default configuration.
    resetToDefault();
    doRefresh(true);
  }

  @Override
  public void onHide() {

  }

  public void setDerivative(boolean b) {
    mIsDerivative = b;
    // The flag is kept here for doRefresh and mirrored into the controller.
    mController.setDerivative(mIsDerivative);
  }

  @Override
  public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {
    switch (actionEvent) {
      case CAL_ELEMENTS_ON_BEAM_CONFIG_SELECTED:
        // The grid is cleared and uncoloured, then coloured from the selected beam data; selection
        // is disabled, so the grid only displays. Null data leaves it blank.
        mElementControlPanel.clearAll();
        mElementControlPanel.setElementBackgroundColor(null, null);

        if (data != null) {
          mElementControlPanel.setElementBackgroundColor(BaseFrame.AVAILABLE_COLOR, mController.getAvailableElements(data));
          mElementControlPanel.setElementBackgroundColor(BaseFrame.HIGH_PERFORMANCE_COLOR, mController.getHighPerformanceElements(data));
          mElementControlPanel.setSelectionEnable(false);
        }
        break;
      case CAL_ELEMENTS_DO_REFRESH:
        // data must be a non-null Boolean, since it is unboxed for clearFilter.
        doRefresh((Boolean) data);
        break;
      case CAL_ELEMENTS_RESET_TO_DEFAULT:
        resetToDefault();
        break;
      default:
        break;
    }
  }
}
