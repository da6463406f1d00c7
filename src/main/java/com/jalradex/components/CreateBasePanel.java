/*
 * Builds the form for naming a new calibration, optionally with a unit category and a preferred
 * display unit, and records whether it was closed by Save or Cancel. The unit combos appear only
 * for a Lithium Brines application when selection is requested; otherwise the dimension and unit
 * stay at their MassRatio and Percent defaults. Choosing a category refills the shared unit model
 * and resets the unit to that category's base unit, and choosing a unit looks it up by display
 * string. Save and Cancel both hide the dialog supplied through setDialog, after which callers
 * read the name, dimension and unit through the getters.
 */
package com.jalradex.components;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.common.StringCellRenderer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class CreateBasePanel extends JPanel {

  /**
   * These are the values used when no unit selection is shown; both are looked up by name.
   */
  private Dimension mDimension = Dimension.getDimensionByName(Dimension.MassRatio.name());
  private Unit mUnit = Unit.getUnitByName(Unit.Percent.mDisplayString);
  private boolean mDataSaved;
  private final DefaultComboBoxModel<String> mUnitTypeComboBoxModel = new DefaultComboBoxModel<>();
  private final DefaultComboBoxModel<String> mUnitPerTypeComboBoxModel = new DefaultComboBoxModel<>();
  private PBComboBox<String> mUnitTypeComboBox;
  private PBComboBox<String> mUnitPerTypeComboBox;
  private JDialog mDialog;
  private final JTextField mNewBaseName;

  public CreateBasePanel(ApplicationType appType, boolean needToShowUnitSelection) {

    setLayout(new MigLayout("fill"));

    //create labels
    PBLabel enterName = new PBLabel("Enter Calibration Name");

    //create text fields
    this.add(enterName, "w 100");
    mNewBaseName = new JTextField();
    this.add((mNewBaseName), "w 100, wrap");
    
    // Create dimension and unit selection UI
    if (appType == ApplicationType.LithiumBrines && needToShowUnitSelection) {
      initUnitType();
      PBLabel unitType = new PBLabel("Unit Category Selection");
      this.add(unitType, "w 100");
      this.add(mUnitTypeComboBox, "pushx, growx, wrap");
  
      PBLabel unitSelected = new PBLabel("Preferred Display Unit");
      this.add(unitSelected, "w 100");
      this.add(mUnitPerTypeComboBox, "pushx, growx, wrap");
    }

    //create buttons
    PBButton saveButton = new PBButton("Save");
    saveButton.addActionListener(event -> doSave());
    PBButton cancelButton = new PBButton("Cancel");
    cancelButton.addActionListener(event -> doCancel());

    this.add(saveButton, "split");
    this.add(cancelButton, "");

  }

  /**
   * Records that the user confirmed before closing; Cancel records the opposite, so the flag
   * reflects the last button pressed.
   */
  private void doSave() {
    mDataSaved = true;
    doClose();
  }

  private void doCancel() {
    mDataSaved = false;
    doClose();
  }
  
  private void initUnitType() {
    final String dimensions[] = {Dimension.MassRatio.name(), Dimension.VolumeDensity.name()};

    for (String dimensionName : dimensions) {
      mUnitTypeComboBoxModel.addElement(dimensionName);
    }

    StringCellRenderer renderer = new StringCellRenderer();

    mUnitTypeComboBox = new PBComboBox<>(mUnitTypeComboBoxModel);
    mUnitTypeComboBox.setRenderer(renderer);
    // The selection is set and the unit list filled before the listener is attached, so initial
    // setup runs doDimensionSelected exactly once.
    mUnitTypeComboBox.setSelectedIndex(0);

    doDimensionSelected();

    mUnitTypeComboBox.addActionListener(event -> doDimensionSelected());
  }

  private void doDimensionSelected() {
    // The model is shared with the unit combo box, so clearing it here empties the displayed list
    // before it is refilled.
    mUnitPerTypeComboBoxModel.removeAllElements();

    String dimensionName = (String) mUnitTypeComboBox.getSelectedItem();
    mDimension = Dimension.getDimensionByName(dimensionName);

    // An unknown name leaves the unit list empty and mDimension null.
    if (mDimension == null) {
      return;
    }

    for (Unit unit : mDimension.mUnits) {
      // Whether PPB is offered depends on the global application type in BaseFrame, not on the
      // appType passed to the constructor; it is listed only for Water.
      if (unit == Unit.PPB && BaseFrame.mAppType != ApplicationType.Water)
        continue;

      mUnitPerTypeComboBoxModel.addElement(unit.mDisplayString);
    }

    mUnitPerTypeComboBox = new PBComboBox<>(mUnitPerTypeComboBoxModel);

    StringCellRenderer renderer = new StringCellRenderer();
    mUnitPerTypeComboBox.setRenderer(renderer);
    mUnitPerTypeComboBox.setSelectedIndex(0);

    // The unit becomes the dimension's base unit until the user picks from the list, whatever
    // entry index 0 shows.
    mUnit = mDimension.mBaseUnit;

    mUnitPerTypeComboBox.addActionListener(event -> doUnitSelected());
  }

  private void doUnitSelected() {
    String unitName = (String) mUnitPerTypeComboBox.getSelectedItem();
    // Matches display strings ignoring case; if nothing matches, the previous unit is kept.
    for (Unit unit : mDimension.mUnits) {
      if (unit.mDisplayString.equalsIgnoreCase(unitName)) {
        mUnit = unit;
        break;
      }
    }
  }

  private void doClose() {
    // Dropping the reference means later Save or Cancel presses leave the dialog alone.
    if (mDialog != null) {
      mDialog.setVisible(false);
      mDialog = null;
    }
  }

  public Unit getUnit() {
    return mUnit;
  }
  
  public Dimension getDimension() {
    return mDimension;
  }

  public String getBaseName() {
    return mNewBaseName.getText();
  }

  public void setDialog(JDialog dialog) {
    mDialog = dialog;

    if (mDialog != null) {
      String title = "Create Calibration";
      mDialog.setTitle(title);
    }
  }

}
