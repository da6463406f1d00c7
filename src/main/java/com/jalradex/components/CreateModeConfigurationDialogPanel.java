/*
 * Builds the dialog content for creating a mode configuration, labelled a calibration in the UI,
 * and hands the entered values to a registered callback. The fields shown depend on context: a
 * location name only when BaseFrame.isLIBZ() is true, category and unit combos for Empirical or
 * Coatings applications, and a copy-from model list for Lithium Brines when names are supplied.
 * Picking a category refills the unit list and resets the unit to that category's base unit, and
 * picking a unit looks it up by display string. Save passes the name, dimension, unit, location
 * text and chosen model to the callback. Both Save and Cancel then dispose the dialog set through
 * setDialog.
 */
package com.jalradex.components;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.common.StringCellRenderer;

import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateModeConfigurationDialogPanel extends JPanel {

  static Logger logger = LoggerFactory.getLogger(CreateModeConfigurationDialogPanel.class.getSimpleName());

  /**
   * Receives the form's values on Save. locationTagName is the field's text even when that field
   * is hidden, and modelToCopyAnalysisCfgFrom is null unless the copy list was shown and an entry
   * was selected.
   */
  public interface CreateModeConfigurationCallback {
    void onModeConfigurationCreated(String modeName, Dimension dimension, Unit unit, String locationTagName, String modelToCopyAnalysisCfgFrom);
  }

  private CreateModeConfigurationCallback mCallback;
  private JDialog mDialog;
  private final DefaultComboBoxModel<String> mUnitTypeComboBoxModel = new DefaultComboBoxModel<>();
  private final DefaultComboBoxModel<String> mUnitPerTypeComboBoxModel = new DefaultComboBoxModel<>();
  private PBComboBox<String> mUnitTypeComboBox;
  private PBComboBox<String> mUnitPerTypeComboBox;
  private PBComboBox<String> mModelsToCopyCfgFrom;
  private final JTextField mNewModeConfigurationName;
  private final JTextField mLocationTagName;
  private Dimension mDimension = Dimension.getDimensionByName(Dimension.MassRatio.name());
  /**
   * The default unit follows the global application type, PPB for Water and Percent otherwise; it
   * stays in use whenever the unit combos are not shown.
   */
  private Unit mUnit = Unit.getUnitByName(BaseFrame.mAppType == ApplicationType.Water ? Unit.PPB.mDisplayString : Unit.Percent.mDisplayString);
  private String mModelToCopyCfgFrom;

  public CreateModeConfigurationDialogPanel(ApplicationType appType, Collection<String> modeCfgNames) {
    
    this.setLayout(new MigLayout("fill"));
    //create labels
    PBLabel enterName = new PBLabel("Enter Calibration Name");

    //create text fields
    this.add(enterName, "w 100");
    mNewModeConfigurationName = new JTextField();
    this.add((mNewModeConfigurationName), "w 100, wrap");

    PBLabel locationName = new PBLabel("Enter Location Name");
    mLocationTagName = new JTextField();
    // hidemode 3 makes MigLayout ignore hidden components entirely, so the row collapses when the
    // location field is not shown.
    this.add(locationName, "w 100, hidemode 3");
    this.add(mLocationTagName, "w 100, hidemode 3, wrap");
    locationName.setVisible(BaseFrame.isLIBZ());
    mLocationTagName.setVisible(BaseFrame.isLIBZ());

    // Create dimension and unit selection UI
    if (appType == ApplicationType.Empirical || appType == ApplicationType.Coatings) {
      initUnitType(appType);
      PBLabel unitType = new PBLabel("Unit Category Selection");
      this.add(unitType, "w 100");
      this.add(mUnitTypeComboBox, "pushx, growx, wrap");

      PBLabel unitSelected = new PBLabel("Preferred Display Unit");
      this.add(unitSelected, "w 100");
      this.add(mUnitPerTypeComboBox, "pushx, growx, wrap");
    }

    // The copy list appears only for Lithium Brines with a non-empty name collection; null is
    // checked before isEmpty is called.
    if (appType == ApplicationType.LithiumBrines && modeCfgNames != null && !modeCfgNames.isEmpty()) {
      PBLabel copyCfgLabel = new PBLabel("Copy XYZStage file from model: ");
      mModelsToCopyCfgFrom = new PBComboBox<>();
      // This blank first entry lets the user choose no model. It is selected as soon as it is
      // added, before the listener exists, so mModelToCopyCfgFrom starts null and becomes "" only
      // if the blank entry is chosen again later.
      mModelsToCopyCfgFrom.addItem("");
      modeCfgNames.forEach(s -> {
        // Names that StringUtils.isEmptyString reports as empty are left out.
        if (!StringUtils.isEmptyString(s)) {
          mModelsToCopyCfgFrom.addItem(s);
        }
      });

      mModelsToCopyCfgFrom.addItemListener(e -> {
        // Only SELECTED events are kept, since the DESELECTED event for the previous entry carries
        // the old name.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          mModelToCopyCfgFrom = (String) e.getItem();
        }
      });
      this.add(copyCfgLabel, "pushx, growx");
      this.add(mModelsToCopyCfgFrom, "pushx, growx, wrap");
    }

    //create buttons
    PBButton saveButton = new PBButton("Save");
    saveButton.addActionListener(event -> doSave());
    PBButton cancelButton = new PBButton("Cancel");
    cancelButton.addActionListener(event -> doCancel());

    this.add(saveButton, "split");
    this.add(cancelButton, "");
  }

  private void initUnitType(ApplicationType appType) {
    // Coatings offers only Length and SurfaceDensity; other types list every Dimension constant in
    // declaration order, so index 0 is the first declared constant.
    final String dimensions[] = appType == ApplicationType.Coatings ?
        new String[]{Dimension.Length.name(), Dimension.SurfaceDensity.name()} :
        Arrays.stream(Dimension.class.getEnumConstants()).map(Enum::name).toArray(String[]::new);

    for (String dimensionName : dimensions) {
      mUnitTypeComboBoxModel.addElement(dimensionName);
    }

    StringCellRenderer renderer = new StringCellRenderer();

    mUnitTypeComboBox = new PBComboBox<>(mUnitTypeComboBoxModel);
    mUnitTypeComboBox.setFont(BaseFrame.PLAIN_HELVETICA_SIZE_12);
    mUnitTypeComboBox.setRenderer(renderer);
    // Selection and the initial fill happen before the listener is added, so setup fills the unit
    // list only once.
    mUnitTypeComboBox.setSelectedIndex(0);

    doDimensionSelected();

    mUnitTypeComboBox.addActionListener(event -> doDimensionSelected());
  }

  private void doDimensionSelected() {
    mUnitPerTypeComboBoxModel.removeAllElements();

    String dimensionName = (String) mUnitTypeComboBox.getSelectedItem();
    mDimension = Dimension.getDimensionByName(dimensionName);

    if (mDimension == null) {
      return;
    }

    for (Unit unit : mDimension.mUnits) {
      // PPB is skipped for every dimension here, even though the default unit is PPB for Water.
      if (unit == Unit.PPB)
        continue;

      mUnitPerTypeComboBoxModel.addElement(unit.mDisplayString);
    }

    mUnitPerTypeComboBox = new PBComboBox<>(mUnitPerTypeComboBoxModel);
    mUnitPerTypeComboBox.setFont(BaseFrame.PLAIN_HELVETICA_SIZE_12);
    StringCellRenderer renderer = new StringCellRenderer();

    mUnitPerTypeComboBox.setRenderer(renderer);
    mUnitPerTypeComboBox.setSelectedIndex(0);

    // Resets to the base unit, which may differ from the entry shown at index 0 until the user
    // picks one.
    mUnit = mDimension.mBaseUnit;

    mUnitPerTypeComboBox.addActionListener(event -> doUnitSelected());
  }

  private void doUnitSelected() {
    String unitName = (String) mUnitPerTypeComboBox.getSelectedItem();
    for (Unit unit : mDimension.mUnits) {
      // Matches display strings ignoring case; if nothing matches, the previous unit is kept.
      if (unit.mDisplayString.equalsIgnoreCase(unitName)) {
        mUnit = unit;
        break;
      }
    }
  }

  private void doSave() {
    if (mCallback != null) {
      // Logs and notifies only when a callback is set; the dialog closes either way.
      logger.info("doSave: {}, {}, {}", mNewModeConfigurationName.getText(), mDimension, mUnit);
      mCallback.onModeConfigurationCreated(mNewModeConfigurationName.getText(), mDimension, mUnit, mLocationTagName.getText(), mModelToCopyCfgFrom);
    }
    doCancel();
  }

  private void doCancel() {
    if (mDialog != null) {
      // dispose releases the dialog's window resources, and nulling the field makes repeated
      // presses do nothing.
      mDialog.dispose();
      mDialog = null;
    }
  }

  public void setCallback(CreateModeConfigurationCallback callback) {
    this.mCallback = callback;
  }

  public void setDialog(JDialog dialog) {
    mDialog = dialog;

    if (mDialog != null) {
      String title = "Create Calibration";
      mDialog.setTitle(title);
    }
  }
}
