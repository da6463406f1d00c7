/*
 * Provides a small form for entering a minimum and maximum energy in keV and confirming them with
 * a Save button. Both text fields report every edit to onRangeValueChanged, which enables Save
 * only when each field parses as a non-negative double. Pressing Save sets the saved flag and
 * hides the dialog given through setDialog. getRanges then builds a DoubleRange from the text, and
 * it returns null until Save has been pressed.
 */
package com.jalradex.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.math.DoubleRange;

public class ComptonCustomRegionPanel extends JPanel {

  private JTextField mMinTextField = new JTextField();
  private JTextField mMaxTextField;
  private PBButton mSaveButton;
  private boolean mIsSaved;
  private JDialog mDialog;

  public ComptonCustomRegionPanel() {
    mMinTextField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent e) {
        onRangeValueChanged();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        onRangeValueChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        onRangeValueChanged();
      }
    });

    mMaxTextField = new JTextField();
    mMaxTextField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent e) {
        onRangeValueChanged();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        onRangeValueChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        onRangeValueChanged();
      }
    });

    mSaveButton = new PBButton("Save");
    mSaveButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The dialog is only hidden, so the panel keeps its text for isSaved and getRanges to read
        // afterwards.
        mIsSaved = true;
        if (mDialog != null) {
          mDialog.setVisible(false);
        }
      }
    });

    PBLabel kevLabel = new PBLabel("KeV");
    PBLabel dashLabel = new PBLabel("-");

    setLayout(new MigLayout("fill"));
    add(mMinTextField, "cell 0 0, pushx, growx");
    add(dashLabel, "cell 1 0");
    add(mMaxTextField, "cell 2 0, pushx, growx");
    add(kevLabel, "cell 3 0");
    add(mSaveButton, "cell 0 1, span 4, align center");
    // Save starts disabled because both fields are empty, and an empty string fails to parse.
    mSaveButton.setEnabled(false);
  }

  /**
   * Runs on every document change in either field. An edit that leaves either field invalid also
   * withdraws an earlier save, while a valid edit keeps it, so getRanges then reads the new text.
   * For example, min "2" with max "-1" disables Save and clears mIsSaved.
   */
  private void onRangeValueChanged() {
    boolean minInput = valideRangeInput(mMinTextField);
    boolean maxInput = valideRangeInput(mMaxTextField);

    if (minInput && maxInput) {
      mSaveButton.setEnabled(true);
    } else {
      mSaveButton.setEnabled(false);
      mIsSaved = false;
    }
  }

  /**
   * Accepts any text Double.parseDouble reads as zero or more, such as "0", "12.5" or "1e3". "-1"
   * fails the comparison, and "abc" or "" throws NumberFormatException; both give false.
   */
  private boolean valideRangeInput(JTextField textField) {
    try {
      Double val = Double.parseDouble(textField.getText());
      if (val >= 0.0) {
        return true;
      }
      return false;
    } catch (NumberFormatException e) {

      return false;
    }
  }

  public void setMinMax(double min, double max) {
    mMinTextField.setText(String.valueOf(min));
    mMaxTextField.setText(String.valueOf(max));
    // Recomputes once both fields hold their new values, so the Save state reflects the pair
    // rather than a half-updated one.
    onRangeValueChanged();
  }

  public void setDialog(JDialog dialog) {
    mDialog = dialog;
  }

  public boolean isSaved() {
    return mIsSaved;
  }

  public DoubleRange getRanges() {
    if (mIsSaved) {
      // Each end is parsed as double, the same way the input was validated.
      // DoubleRange accepts the two ends in either order.
      return new DoubleRange(
        Double.valueOf(mMinTextField.getText()), Double.valueOf(mMaxTextField.getText()));
    }
    return null;
  }

}
