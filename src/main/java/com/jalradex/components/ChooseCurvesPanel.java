/*
 * Dialog content offering checkboxes for a model's empirical curves that share the beam index of a
 * given curve but belong to another element. Labels double as lookup keys into mCurveMap. OK
 * copies the curves behind the checked boxes into a list read by getSelectCurves and hides the
 * dialog, while Cancel only hides it. All boxes start checked.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.NGXModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class ChooseCurvesPanel extends JPanel {

    private PBButton mSelectAllButton;
    private PBButton mUnselectAllButton;

    private PBButton mApplyButton;
    private PBButton mCancelButton;

    private ArrayList<PBCheckBox> mListOfCurveCheckbox = new ArrayList<PBCheckBox>();
    /**
     * Keyed by checkbox label, which is how doApply maps a checked box back to its curve.
     */
    private HashMap<String, EmpiricalCurve> mCurveMap = new HashMap<String, EmpiricalCurve>();

    private JDialog mDialog;

    /**
     * Filled only by doApply, so it stays empty, or keeps the previous result, when the dialog is
     * cancelled.
     */
    private ArrayList<EmpiricalCurve> mSelectedIRCurves = new ArrayList<EmpiricalCurve>();

    public ChooseCurvesPanel(JDialog dialog, NGXModel model, EmpiricalCurve existingCurve) {

        super();

        setLayout(new MigLayout("fill"));

        mDialog = dialog;

        // When a model is given, existingCurve must be non-null because its beam index and element
        // are read for each curve. A null model yields an empty list.
        if (model != null) {
            for (EmpiricalCurve irCurve : model.getEmpiricalCurves()) {
                int atomicNum = irCurve.getAtomicElement();
                int priority = irCurve.getBeamIndex();
                if (priority != existingCurve.getBeamIndex()) continue;
                if (atomicNum == existingCurve.getAtomicElement() && priority == existingCurve.getBeamIndex()){
                    continue;
                }
                String name =  String.format("%s",
                    AtomicElement.getElementByAtomicNum(atomicNum).symbol);

                // Elements with more than one curve in the model, counted over all beams, get the
                // one-based beam number appended; beam index 1 gives the suffix 2.
                if (isMutliCurve(atomicNum, model)) {
                    name = String.format("%s %d",
                        AtomicElement.getElementByAtomicNum(atomicNum).symbol, priority + 1);
                }
                PBCheckBox checkBox = new PBCheckBox(name);
                mListOfCurveCheckbox.add(checkBox);
                mCurveMap.put(name, irCurve);
            }
            //sort them
            Collections.sort(mListOfCurveCheckbox, new Comparator<PBCheckBox>() {
                @Override
                public int compare(PBCheckBox o1, PBCheckBox o2) {
                    // Plain string order, so a label ending in 10 sorts before one ending in 2.
                    return o1.getText().compareTo(o2.getText());
                }
            });
        }

        JPanel curvePanel = new JPanel(new MigLayout());
        for (PBCheckBox checkbox : mListOfCurveCheckbox) {
            curvePanel.add(checkbox, "wrap");
        }
        JScrollPane scrollPane = new JScrollPane(curvePanel);

        JPanel buttonPanel = new JPanel(new MigLayout("fill"));
        //select, unselect all button
        mSelectAllButton = new PBButton("Select All");
        mSelectAllButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                doSelectionAction(true);
            }
        });
        mUnselectAllButton = new PBButton("Clear All");
        mUnselectAllButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                doSelectionAction(false);
            }
        });
        //apply, cancel button
        mCancelButton = new PBButton("Cancel");
        mCancelButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if (mDialog != null) {
                    mDialog.setVisible(false);
                }
            }
        });
        mApplyButton = new PBButton("OK");
        mApplyButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                doApply();
            }
        });

        buttonPanel.add(mSelectAllButton, "pushx, growx");
        buttonPanel.add(mUnselectAllButton, "pushx, growx");
        buttonPanel.add(mCancelButton, "pushx, growx");
        buttonPanel.add(mApplyButton, "pushx, growx");

        this.add(scrollPane, "push, grow, wrap");
        this.add(buttonPanel, "pushx, growx");

        // Every box starts checked, so OK without changes returns all listed curves.
        doSelectionAction(true);

    }

    private void doApply() {

        //grab all the selected curves
        mSelectedIRCurves.clear();
        // The list was cleared just before, so repeated OK clicks replace the result rather than
        // append to it.
        for (PBCheckBox cb : mListOfCurveCheckbox) {
            if (cb.isSelected()) {
                EmpiricalCurve irCurve = mCurveMap.get(cb.getText());
                mSelectedIRCurves.add(irCurve);
            }
        }
        //when done close the dialog
        if (mDialog != null) {
            mDialog.setVisible(false);
        }
    }

    private void doSelectionAction(boolean val) {
        for (PBCheckBox cb : mListOfCurveCheckbox) {
            cb.setSelected(val);
        }
    }

    /**
     * Counts the model's curves for this element and returns true as soon as a second one is
     * found.
     */
    private boolean isMutliCurve(int atomicNum, NGXModel model) {
        int counting = 0;
        for (EmpiricalCurve ircurve : model.getEmpiricalCurves()) {
            if (ircurve.getAtomicElement() == atomicNum) {
                counting += 1;
            }
            if (counting > 1) return true;
        }
        return false;
    }

    /**
     * Returns the panel's own list, which a later OK click clears and refills.
     */
    public List<EmpiricalCurve> getSelectCurves() {
        return mSelectedIRCurves;
    }

}
