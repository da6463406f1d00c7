/*
 * Edits the fitting settings of one calibration curve, or of a derivative calibration for one
 * atomic element, and passes each user edit to a controller and an optional callback.
 * setController must run first, because it wires the controller and builds every control that
 * setCurve, setDerivativeCal and refreshStandard use. setCurve loads the controller's values into
 * the controls while mSettingInitialData is raised, and the setting listeners return early during
 * that time so loading does not write back. After loading, each setting listener hands the edited
 * value and the current curve to the controller and then calls notifyCallback. The standards list
 * is rebuilt from the model on each refresh, with one checkbox per shown standard.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.view.BasePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.Range;

public final class CurveSettingsPanel extends BasePanel {
    /**
     * Receives the current curve after a setting change, plus the two display toggles, which go
     * only to the callback and never to the controller.
     */
    public interface CurveSettingsPanelCallback{
        void onCurveSettingChanged(Object irCurve);
        void onShowStandardDeviation(boolean isShowStdErr);
        void onOneTestOneSample(boolean isShowOneTestOneSample);
    }
    /**
     * Fixed at construction; it picks the short derivative layout or the full layout, and it is
     * passed to the controller on force-zero and standard changes.
     */
    private final boolean mIsDerivativeCal;

    private PBComboBox mModelFittingCombo;

    /**
     * Polynomial degree is limited to 1 or 2, starting at 1, in steps of 1.
     */
    private SpinnerNumberModel mPolyDegreeModel = new SpinnerNumberModel(1, 1, 2, 1);
    /**
     * Unbounded limits; setCurve replaces the 0.5 step with one hundredth of the loaded range.
     */
    private SpinnerNumberModel mIRRangeMinModel = new SpinnerNumberModel(0d, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.5d);
    private SpinnerNumberModel mIRRangeMaxModel = new SpinnerNumberModel(0d, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.5d);

    private JSpinner mIRRangeMinSpinner;
    private JSpinner mIRRangeMaxSpinner;
    private JSpinner mPolyDegreeSpinner;
    private PBCheckBox mAutoIRRangeCheckbox;
    private PBCheckBox mForceZeroCheckbox;
    private PBCheckBox mShowStdErrCheckbox;
    private PBCheckBox mOneTestOneSampleCheckbox;
    private PBCheckBox mShowAllStandards;
    private JPanel mContentPanel;
    private JPanel mStandardContentPanel;
    private JScrollPane mStandardScrollPane;
    private CurveSettingsPanelCallback mCallback;
    /**
     * Raised for the whole of setCurve so that listeners fired by programmatic control updates
     * return without calling the controller.
     */
    private boolean mSettingInitialData;
    /**
     * Mouse position within the dragged panel at the last press, used by the drag handler as the
     * grab offset.
     */
    private int mX=0, mY=0;
    private ICalibrationModel mModel;
    private Object mIRCurve;
    private CalCurvesControllerInterface mController;
    /**
     * Height cap used by getPreferredSize; zero or less means no cap.
     */
    private int mMaxHeight;

    @Override
    public void setController(BaseControllerInterface controller){
        mController = (CalCurvesControllerInterface) controller;
        mController.setControllerInterface(this);
        this.mContentPanel = createContentPanel();
        this.add(mContentPanel,"push, grow");
    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, final Object data) {
        // Only the degree-spinner visibility event is handled, and its data must be a Boolean;
        // other events are ignored.
        switch(actionEvent){
            case SET_POLY_DEGREE_SPINNER_VISIBILITY:
                mPolyDegreeSpinner.setVisible((boolean) data);
                break;
        }
    }

    public CurveSettingsPanel(boolean isDerivativeCal){
		super(new MigLayout("fill"));

        this.mIsDerivativeCal = isDerivativeCal;
	}

    /**
     * In derivative mode only force zero and the standards list are placed, yet every other
     * control is still created, so setCurve and the listeners can use them without null checks.
     * The fitting combo is placed only when the controller supplies one.
     */
    private JPanel createContentPanel(){
        PBLabel modelFittingLabel = new PBLabel("Model Fitting:");
        mModelFittingCombo = mController.getModelFittingComboBox();

        PBLabel degreeLabel = new PBLabel("Degree:");
        mPolyDegreeSpinner = new JSpinner(mPolyDegreeModel);
        mPolyDegreeSpinner.addChangeListener(mOnPolyDegreeChange);

        PBLabel forceZeroLabel = new PBLabel("Force Zero:");
        mForceZeroCheckbox = new PBCheckBox();
        mForceZeroCheckbox.addItemListener(mOnForceZeroChange);
        mForceZeroCheckbox.setBorder(null);

        PBLabel autoIRRangeLabel = new PBLabel("Auto IR Range:");
        mAutoIRRangeCheckbox = new PBCheckBox();
        mAutoIRRangeCheckbox.setBorder(null);
        mAutoIRRangeCheckbox.addItemListener(mOnAutoIRRangeChange);

        mIRRangeMinSpinner = new JSpinner(mIRRangeMinModel);
        mIRRangeMinSpinner.addChangeListener(mOnIRRangeChanged);

        mIRRangeMaxSpinner = new JSpinner(mIRRangeMaxModel);
        mIRRangeMaxSpinner.addChangeListener(mOnIRRangeChanged);
        mShowStdErrCheckbox = new PBCheckBox();
        mShowStdErrCheckbox.setBorder(null);
        mShowStdErrCheckbox.addActionListener(e -> {
            if (mCallback != null) {
                mCallback.onShowStandardDeviation(mShowStdErrCheckbox.isSelected());
            }
        });
        mOneTestOneSampleCheckbox = new PBCheckBox();
        mOneTestOneSampleCheckbox.setBorder(null);
        mOneTestOneSampleCheckbox.addActionListener(e -> {
            if (mCallback != null) {
                mCallback.onOneTestOneSample(mOneTestOneSampleCheckbox.isSelected());
            }
        });

        mShowAllStandards = new PBCheckBox();
        mShowAllStandards.setBorder(null);
        mShowAllStandards.addActionListener(e -> {
            refreshStandard();
        });

        mStandardContentPanel = new JPanel(new MigLayout("wrap 1, fill"));
        mStandardScrollPane = new JScrollPane(mStandardContentPanel);

        JSeparator js = new JSeparator();
        js.setBackground(Color.DARK_GRAY);

        JPanel panel = new JPanel(new MigLayout("fill, ins 2 2 2 2"));
        if(mIsDerivativeCal) {
        panel.add(forceZeroLabel, "cell 0 0");
        panel.add(mForceZeroCheckbox, "cell 0 0");
            panel.add(mStandardScrollPane, "cell 0 2, push, grow, wmin 200, h 200:250:push");
        }else{
            if (mModelFittingCombo != null) {
                panel.add(modelFittingLabel, "cell 0 0,");
                panel.add(mModelFittingCombo, "cell 1 0 3 1, H 25!, pushx, growx");
            }

            panel.add(degreeLabel, "cell 0 1");
            panel.add(mPolyDegreeSpinner, "cell 1 1, w 70:70:70");

            panel.add(autoIRRangeLabel, "cell 0 2");
            panel.add(mAutoIRRangeCheckbox, "cell 1 2 3 1");

            panel.add(new PBLabel("IR Range:"), "cell 0 3");
            panel.add(mIRRangeMinSpinner, "cell 1 3, w 70:70:70");
            panel.add(new PBLabel("-"), "cell 2 3");
            panel.add(mIRRangeMaxSpinner, "cell 3 3, w 70:70:70");

            panel.add(forceZeroLabel, "cell 0 4");
            panel.add(mForceZeroCheckbox, "cell 1 4 3 1");

            panel.add(js, "cell 0 5 4 1, pushx, growx");

            panel.add(new PBLabel("Std Err:"), "cell 0 6");
            panel.add(mShowStdErrCheckbox, "cell 1 6 3 1");

            panel.add(new PBLabel("Show Test Pt:"), "cell 0 7");
            panel.add(mOneTestOneSampleCheckbox, "cell 1 7 3 1");
            panel.add(new PBLabel("Show All Standards"), "cell 0 8");
            panel.add(mShowAllStandards, "cell 1 8 3 1");
            panel.add(mStandardScrollPane, "cell 0 9 4 1, push, grow, wmin 200, h 250:250:push");
        }

        return panel;
    }

	/**
	 * Sends the spinner value as an Integer degree.
	 */
	private final ChangeListener mOnPolyDegreeChange = new ChangeListener(){
		@Override public void stateChanged(ChangeEvent e){
            if(mSettingInitialData){
                return;
            }
            mController.setDegree(mIRCurve,(Integer)mPolyDegreeSpinner.getValue());
            notifyCallback();
		}
	};

    /**
     * Also passes the element and derivative flag, since in derivative mode mIRCurve is null after
     * setDerivativeCal.
     */
    private final ItemListener mOnForceZeroChange = new ItemListener(){
        @Override public void itemStateChanged(ItemEvent itemEvent){
            if(mSettingInitialData){
                return;
            }
            boolean isForceThroughZeroChecked = mForceZeroCheckbox.isSelected();
            mController.setForceZero(mIRCurve,mAtomicElement,mIsDerivativeCal,isForceThroughZeroChecked);
            notifyCallback();
        }
    };

	/**
	 * After storing the flag, the enabled state of the range spinners is recomputed from the
	 * controller's stored value.
	 */
	private final ItemListener mOnAutoIRRangeChange = new ItemListener(){
		@Override public void itemStateChanged(ItemEvent itemEvent){
            if(mSettingInitialData){
                return;
            }
            mController.setAutoIrRange(mIRCurve, mAutoIRRangeCheckbox.isSelected());
			doEnableDisableIRRange();
            notifyCallback();
		}
	};

	private final ChangeListener mOnIRRangeChanged = new ChangeListener(){
		@Override public void stateChanged(ChangeEvent e){
            if(mSettingInitialData){
                return;
            }
            // Range.between orders its two arguments, so a min of 8 and max of 3 becomes the range
            // 3 to 8 instead of failing.
            Range irRange=Range.between((Double)mIRRangeMinSpinner.getValue(),(Double)mIRRangeMaxSpinner.getValue());

            mController.setIrRange(mIRCurve,irRange);

            notifyCallback();
		}
	};

	/**
	 * The range spinners are editable only when the controller reports auto range off for the
	 * current curve.
	 */
	private void doEnableDisableIRRange() {
        if(mController.isAutoIrRange(mIRCurve)){
			mIRRangeMinSpinner.setEnabled(false);
			mIRRangeMaxSpinner.setEnabled(false);
		}
		else{
			mIRRangeMinSpinner.setEnabled(true);
			mIRRangeMaxSpinner.setEnabled(true);
		}
	}

    private AtomicElement mAtomicElement;

    /**
     * Reports the current curve, which is null in derivative mode.
     */
    private void notifyCallback(){
		if(mCallback!=null){
			mCallback.onCurveSettingChanged(mIRCurve);
		}
	}

    /**
     * The press stores the grab point; each drag shifts the event into parent coordinates minus
     * that offset, giving the panel's new top-left corner. For example, a panel at (100, 50)
     * grabbed at (5, 5) and dragged to its own point (20, 10) moves to (115, 55). A move is
     * dropped when that corner would be at or beyond 0, or within 10 pixels of the parent's right
     * or bottom edge.
     */
    public void doHandleDrag(final JPanel parentContainer,final JPanel panel) {
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                //set cords
                mX = e.getX();
                mY = e.getY();
            }
        });

        panel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                //move component based on how its dragged
                //set location based on cords and mouse events
                e.translatePoint(e.getComponent().getLocation().x - mX, e.getComponent().getLocation().y - mY);
                int x = e.getX();
                int y = e.getY();
                if(x > 0 && x < parentContainer.getWidth() - 10 && y > 0 && y < parentContainer.getHeight() - 10) {
                    panel.setLocation(e.getX(), e.getY());
                }
            }
        });
    }

	public void setCallback(CurveSettingsPanelCallback callback){
        this.mCallback = callback;
    }

    /**
     * With a null curve, only the force-zero box (derivative mode) and the standards list are
     * loaded; the degree and range controls keep their previous values.
     */
    public void setCurve(final ICalibrationModel model,final Object irCurve){
		mSettingInitialData=true;
		mModel = model;
        mIRCurve = irCurve;

        if(mIsDerivativeCal){
            // Reads mAtomicElement, so setDerivativeCal must set it before calling here.
            mForceZeroCheckbox.setSelected(mController.checkForceThroughZeroForDerivative(mAtomicElement));
        }

        if (mIRCurve != null) {
            mPolyDegreeModel.setValue(mController.getDegree(mIRCurve));
            mForceZeroCheckbox.setSelected(mController.isForceZero(mIRCurve));
            mAutoIRRangeCheckbox.setSelected(mController.isAutoIrRange(mIRCurve));
            if (mController.getIrRange(mIRCurve) != null) {
                // The step is one hundredth of the range width, but at least 0.001; a range of 2
                // to 12 steps by 0.1, while 0 to 0.05 would give 0.0005 and is raised to 0.001.
                double stepSize = (mController.getIrRange(mIRCurve).getMaximum() - mController.getIrRange(mIRCurve).getMinimum()) / 100.0;
                if (stepSize < 0.001) {
                    stepSize = 0.001;
                }
                mIRRangeMinModel.setStepSize(stepSize);
                mIRRangeMaxModel.setStepSize(stepSize);
                mIRRangeMinSpinner.setValue(mController.getIrRange(mIRCurve).getMinimum());
                mIRRangeMaxSpinner.setValue(mController.getIrRange(mIRCurve).getMaximum());
                // The enabled state is refreshed only when a range exists; with no range the
                // spinners keep their earlier state.
                doEnableDisableIRRange();
            } else {
                mIRRangeMinSpinner.setValue(0d);
                mIRRangeMaxSpinner.setValue(0d);
            }
            mController.checkAndSetCurveFitting(mIRCurve);
        }
        refreshStandard();
        mSettingInitialData=false;
	}

    /**
     * The element is stored first because setCurve and refreshStandard read it; the curve is
     * always null in this path.
     */
    public void setDerivativeCal(final ICalibrationModel dcm, final AtomicElement ae){
        mAtomicElement=ae;
        setCurve(dcm, null);
    }

    public boolean isShowStandardDerviationEnabled(){
        return mShowStdErrCheckbox.isSelected();
    }

    public boolean isOneTestOneSampleEnabled(){
        return mOneTestOneSampleCheckbox.isSelected();
    }

    /**
     * Ignored while loading; otherwise it toggles the degree spinner, stores the model on the
     * current curve and reports the change.
     */
    public void doModelFittingChanged(boolean isSpinnerVisible,Object fittingModel){
        if(mSettingInitialData){
            return;
        }
        mPolyDegreeSpinner.setVisible(isSpinnerVisible);
        mController.setFittingModel(mIRCurve,fittingModel);
        notifyCallback();
    }

    private boolean isStandardIncluded(final IStandard standard){
        return mController.isStandardIncluded(standard, mIRCurve, mAtomicElement, mIsDerivativeCal);
    }

    /**
     * Unless Show All Standards is ticked, standards the controller hides are skipped. Each
     * checkbox's initial tick comes from the controller, and in derivative mode the box is
     * disabled unless the controller reports assays for the element.
     */
    public void refreshStandard(){
        mStandardContentPanel.removeAll();
        if(mModel==null){
            // With no model the list is only emptied, and it is not revalidated.
            return;
        }
        Collection<? extends IStandard> sortedStandardsList = mModel.getStandards();
        for(final IStandard standard : sortedStandardsList){
            if(!mShowAllStandards.isSelected() && !mController.showStandardInCurveSettings(standard)){
                continue;
            }
            PBCheckBox checkBox = new PBCheckBox(standard.getName());
            checkBox.setSelected(isStandardIncluded(standard));
            if(mIsDerivativeCal){
               checkBox.setEnabled(mController.standardContainsAssays(mAtomicElement, standard));
            }
            // The controller receives the standard's name, not the standard object.
            checkBox.addActionListener(e-> doStandardEnableDisable(checkBox.getText(), checkBox.isSelected()));
            mStandardContentPanel.add(checkBox,"growx");
        }
        mStandardContentPanel.revalidate();
        mStandardContentPanel.repaint();
    }

    private void doStandardEnableDisable(final String standardName,final boolean enabled) {
        if(mSettingInitialData){
            return;
        }
        mController.doStandardEnabledDisabled(mModel, mIRCurve, mIsDerivativeCal, mAtomicElement, standardName, enabled);
        notifyCallback();
    }

    public void setMaxHeight(int maxHeight){
        this.mMaxHeight =maxHeight;
    }

    @Override
    public Dimension getPreferredSize(){
        Dimension retval = super.getPreferredSize();
        if(mMaxHeight > 0 && retval.height > mMaxHeight){
            return new Dimension(retval.width, mMaxHeight);
        }
        return retval;
    }

}
