/*
 * Builds a row of navigation buttons, joined by arrow icons, that steps the user through
 * calibration setup, and turns each click into a SetDisplayEvent posted on the global event bus.
 * setController must run first: it casts the controller and creates every button, but the row
 * stays empty until doRefresh lays it out for the current application mode. Bus handlers keep the
 * last calibration and base selection events, which doRefresh turns into button labels, enabled
 * states and whether the inverse matrix step is visible. Curve, element and display events feed a
 * few flags that decide what the curves button shows next.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalElementSelectedEvent;
import com.jalradex.events.CalibrationCurveSelectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalHomeControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.utils.IconFactory;
import com.jalradex.view.BaseDisplayControlPanel;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.BasePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalNavPanel extends BasePanel
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CalNavPanel.class);

    private PBButton mCalibrationButton, mBaseButton, mElementButton, mStandardButton, mAcquireDataButton, mCurveButton, mInverseMatrixSetupButton,mThresholdButton,mFactoryDcButton;
    private Icon mRightArrowIcon;
    private JPanel mNavButtons;
    private JScrollPane mScrollPane;
    private JLabel mNextLabel1, mNextLabel2, mNextLabel3, mNextLabel4, mNextLabel5,mNextLabel6,mNextLabel7,mNextLabel8;
    /**
     * True while the curve area is in its all-curves state. Every non-curve button sets it, and
     * the curves button reads it to decide which view to post next.
     */
    private boolean mShowingAllCurves;
    /**
     * Whether the curves button toggles between the two curve views. onSetDisplayEvent sets it
     * true only after a curve or curves display, and false after any other display.
     */
    private boolean mShowToggle = true;
    /**
     * mCurveSelected is true only while a curve with both a model and an element is selected.
     * mIsDerivative picks the derivative variant of most display actions and changes the layout
     * and enabling rules.
     */
    private boolean mCurveSelected,mIsDerivative;
    private AtomicElement mCurveElement;
    private int mCurveBeamIndex;
    /**
     * Last selection events, kept for doRefresh; null means nothing is selected. A new calibration
     * event clears the base event.
     */
    private BaseSelectedEvent mBaseSelectedEvent = null;
    private CalibrationSelectedEvent mCalibrationSelectedEvent = null;
    private JPanel mMainPanel;

    private CalHomeControllerInterface mController;

    public CalNavPanel()
    {
        super(new MigLayout("fillx, insets 0"));
        LOGGER.info("CalNavPanel created");
    }

    /**
     * Ignores data pushed by the controller; this panel's state comes through the bus handlers
     * below.
     */
    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data)
    {
    }

    @Override
    public void setController(BaseControllerInterface controller)
    {
        // The cast throws ClassCastException for any other controller type. The buttons are
        // created here, so every method that touches them needs this call to have run first.
        mController = (CalHomeControllerInterface) controller;

        mNavButtons = createModelPanel();
        // The buttons sit in one row inside the scroll pane, which never shows a vertical scroll
        // bar.
        mScrollPane = new JScrollPane(mNavButtons);
        mScrollPane.setBorder(null);
        mScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        add(mScrollPane, "push, grow");
    }

    private JPanel createModelPanel()
    {
        // Creates every button with its listener, plus the eight arrow labels, but adds none of
        // them to the panel; refreshModelPanel fills it on each doRefresh.
        JPanel panel = new JPanel(new MigLayout("fill"));

        mCalibrationButton = new PBButton("<HTML><CENTER>Select<BR>Calibration</CENTER></HTML>");
        mCalibrationButton.addActionListener(mOnCalibrationSelected);
        mCalibrationButton.setToolTipText("Add/Delete/Select Calibration");

        mBaseButton = new PBButton("<HTML><CENTER>Select<BR>Base</CENTER></HTML>");
        mBaseButton.addActionListener(mOnBaseSelected);
        mBaseButton.setToolTipText("Add/Delete/Select Base");

        mElementButton = new PBButton("<HTML><CENTER>Select<BR>Elements</CENTER></HTML>");
        mElementButton.addActionListener(mOnCalElementsSelected);
        mElementButton.setToolTipText("Select Elements for selected calibration");

        mStandardButton = new PBButton("Standards");
        mStandardButton.addActionListener(mOnCalStandardsSelected);
        mStandardButton.setToolTipText("Add/Delete standard on selected calibration");

        mAcquireDataButton = new PBButton("<HTML><CENTER>Acquire<BR>Spectra</CENTER></HTML>");
        mAcquireDataButton.addActionListener(mOnCalAcquireSpectraSelected);
        mAcquireDataButton.setToolTipText("Acquire spectra for selected calibration");

        mCurveButton = new PBButton("<HTML><CENTER>View Curves/<BR>Edit Curve</CENTER></HTML>");
        mCurveButton.addActionListener(mOnCalCurvesSelected);
        mCurveButton.setToolTipText("Toggle View All Curves or Edit A Curve");



        mInverseMatrixSetupButton = new PBButton("<HTML><CENTER>Inverse Matrix<BR>Setup</CENTER></HTML>");
        mInverseMatrixSetupButton.addActionListener(mOnInverseMatrixSelected);
        mInverseMatrixSetupButton.setToolTipText("Inverse Matrix Setup");


        mThresholdButton = new PBButton("Threshold");
        // The Threshold and Factory DC buttons do not take keyboard focus, and unlike the others
        // they get no tool tip.
        mThresholdButton.setFocusable(false);
        mThresholdButton.addActionListener(mThresholdsTabSelected);

        mFactoryDcButton = new PBButton("Factory DC");
        mFactoryDcButton.setFocusable(false);
        mFactoryDcButton.addActionListener(mFactoryDcSelected);

        mNextLabel1 = createRightArrowLabel();
        mNextLabel2 = createRightArrowLabel();
        mNextLabel3 = createRightArrowLabel();
        mNextLabel4 = createRightArrowLabel();
        mNextLabel5 = createRightArrowLabel();
        mNextLabel6 = createRightArrowLabel();
        mNextLabel7 = createRightArrowLabel();
        mNextLabel8 = createRightArrowLabel();

        return panel;
    }

    /**
     * Follows the same pattern as the other step buttons: clear all selections, put the curves
     * area back in its all-curves state, mark this button and post its display.
     */
    private final ActionListener mOnInverseMatrixSelected = e ->
    {
        doUnselectAllButton();
        mShowingAllCurves = true;
        mInverseMatrixSetupButton.setSelected(true);
        doDisplaySelected(DisplayControlPanelAction.SHOW_CAL_INVERSE_MATRIX);
    };

    /**
     * Rebuilds the row from scratch in step order, so changes to the derivative flag or the
     * application type can add or drop steps. The same button objects are reused; only their
     * placement is redone. A null panel, as before setController, is ignored.
     */
    private void refreshModelPanel(JPanel panel)
    {
        if(panel == null)
        {
            return;
        }

        // Remove existing components
        panel.removeAll();

        // Rebuild the nav panel
        panel.add(mCalibrationButton, "split, push, grow");
        panel.add(mNextLabel1, "");

        // The base step appears only with in-house FP outside derivative mode, or in LIBZ when the
        // application type is not a multiple-model type.
        if (( mController.isInHouseFPSupported() && !mIsDerivative) || (BaseFrame.isLIBZ() && !BaseFrame.mAppType.isMultipleModelType()))
        {
            panel.add(mBaseButton, "split, push, grow");
            panel.add(mNextLabel2, "");
        }

        panel.add(mElementButton, "push, grow");
        panel.add(mNextLabel3, "");

        panel.add(mStandardButton, "push, grow");
        panel.add(mNextLabel4, "");

        panel.add(mAcquireDataButton, "push, grow");
        // With hidemode 3, the hidden inverse matrix button and its arrow take no space. Both
        // start hidden here, and doRefresh shows them when the selected base allows it.
        panel.add(mNextLabel5, "hidemode 3");

        panel.add(mInverseMatrixSetupButton, "push, grow, hidemode 3");
        mInverseMatrixSetupButton.setVisible(false);
        mNextLabel5.setVisible(false);

        // The curves step is always shown in LIBZ. Otherwise it appears only outside alloy-based
        // mode, and in mining mode only when derivative.
        if (BaseFrame.isLIBZ() || ( !(BaseFrame.isAlloyBasedMode()) && ( !BaseFrame.isMining() || this.mIsDerivative)))
        {
            panel.add(mNextLabel6, "");
            panel.add(mCurveButton, "push, grow");
        }

        // The threshold step is shown for LIBZ types other than GeochemPro and ElementPro, or,
        // outside LIBZ, for Soil, DetectOre, Empirical, Ree and Water.
        if ((BaseFrame.isLIBZ() && BaseFrame.mAppType != ApplicationType.GeochemPro && BaseFrame.mAppType != ApplicationType.ElementPro) ||
                (!BaseFrame.isLIBZ() && (BaseFrame.mAppType == ApplicationType.Soil || BaseFrame.mAppType == ApplicationType.DetectOre || BaseFrame.mAppType == ApplicationType.Empirical || BaseFrame.mAppType == ApplicationType.Ree|| BaseFrame.mAppType == ApplicationType.Water)))
        {
            panel.add(mNextLabel7, "");
            panel.add(mThresholdButton, "push, grow");

            // Factory DC is nested, so it needs both the threshold condition above and the
            // FingerprintAlloy type.
            if (BaseFrame.mAppType == ApplicationType.FingerprintAlloy)
            {
                panel.add(mNextLabel8, "");
                panel.add(mFactoryDcButton, "push, grow");
            }
        }
    }

    private JLabel createRightArrowLabel()
    {
        JLabel ret = new JLabel();
        ret.setIcon(getRightArrowIcon());
        return ret;
    }

    /**
     * Clears the selected state of all nine buttons, whether or not they are currently placed in
     * the row. This needs createModelPanel to have run.
     */
    private void doUnselectAllButton()
    {
        mBaseButton.setSelected(false);
        mCalibrationButton.setSelected(false);
        mElementButton.setSelected(false);
        mStandardButton.setSelected(false);
        mAcquireDataButton.setSelected(false);
        mCurveButton.setSelected(false);
        mThresholdButton.setSelected(false);
        mInverseMatrixSetupButton.setSelected(false);
        mFactoryDcButton.setSelected(false);
    }

    private final ActionListener mOnCalibrationSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mShowingAllCurves = true;
            mCalibrationButton.setSelected(true);
            // Derivative mode swaps in the derivative counterpart of the display action. The base,
            // threshold, factory DC and inverse matrix buttons have no such variant.
            doDisplaySelected(mIsDerivative?DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_HOME:DisplayControlPanelAction.SHOW_CAL_HOME);
        }
    };

    private final ActionListener mOnBaseSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mShowingAllCurves = true;
            mBaseButton.setSelected(true);
            doDisplaySelected(DisplayControlPanelAction.SHOW_CAL_BASE);
        }
    };

    private final ActionListener mOnCalElementsSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mShowingAllCurves = true;
            mElementButton.setSelected(true);
            doDisplaySelected(mIsDerivative?DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_ELEMENTS:DisplayControlPanelAction.SHOW_CAL_ELEMENTS);
        }
    };

    private final ActionListener mOnCalStandardsSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mShowingAllCurves = true;
            mStandardButton.setSelected(true);
            doDisplaySelected(mIsDerivative?DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_STANDARDS:DisplayControlPanelAction.SHOW_CAL_STANDARDS);
        }
    };

    private final ActionListener mOnCalAcquireSpectraSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mShowingAllCurves = true;
            mAcquireDataButton.setSelected(true);
            doDisplaySelected(mIsDerivative?DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_ACQUIRE_SPECTRA:DisplayControlPanelAction.SHOW_CAL_ACQUIRE_SPECTRA);
        }
    };

    private final ActionListener mThresholdsTabSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mShowingAllCurves = true;
            mThresholdButton.setSelected(true);
            // The threshold step posts the export display action.
            doDisplaySelected(DisplayControlPanelAction.SHOW_XCAL_EXPORT);
        }
    };

    private final ActionListener mFactoryDcSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mShowingAllCurves = true;
            mFactoryDcButton.setSelected(true);
            doDisplaySelected(DisplayControlPanelAction.SHOW_FACTORY_DC_ACQUIRE);
        }
    };

    /**
     * Unlike the other buttons, this one does not reset mShowingAllCurves; it reads that flag
     * together with mShowToggle.
     */
    private final ActionListener mOnCalCurvesSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnselectAllButton();
            mCurveButton.setSelected(true);
            BaseDisplayControlPanel.DisplayControlPanelAction curve = mIsDerivative?DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_CURVE: DisplayControlPanelAction.SHOW_CAL_CURVE;
            BaseDisplayControlPanel.DisplayControlPanelAction curves = mIsDerivative?DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_CURVES: DisplayControlPanelAction.SHOW_CAL_CURVES;
            // When toggling from the all-curves view, it opens the selected curve, or posts
            // nothing if no curve is selected. From a single curve, it goes back to all curves.
            // For example, with mShowToggle and mShowingAllCurves true and mCurveSelected false,
            // only the button selection changes.
            if (mShowToggle)
            {
                if (mShowingAllCurves)
                {
                    if (mCurveSelected)
                    {
                        doDisplaySelected(curve);
                    }
                }
                else
                {
                    doDisplaySelected(curves);
                }
            }
            else
            {
                // Without toggling, because the last display was not a curve view, it reopens the
                // curve view the flags record: all curves if mShowingAllCurves is set, otherwise
                // the single curve.
                if (mShowingAllCurves)
                {
                    doDisplaySelected(curves);
                }
                else
                {
                    doDisplaySelected(curve);
                }
            }
        }
    };

    /**
     * Only stores the flag. The layout and enabling rules pick it up on the next doRefresh, and
     * the listeners read it on each click.
     */
    public void setDerivative(boolean isDerivative) {
        mIsDerivative = isDerivative;
    }

    private void doDisplaySelected(DisplayControlPanelAction displayID)
    {
        mGlobalEventBus.post(new SetDisplayEvent(displayID));
    }

    private Icon getRightArrowIcon()
    {
        // The icon is created on first use and then reused, so all eight arrow labels share one
        // instance.
        if(mRightArrowIcon == null)
        {
            mRightArrowIcon = IconFactory.createIcon("/open-iconic/svg/arrow-thick-right.svg", 20, 30);
        }
        return mRightArrowIcon;
    }

    /**
     * Later blocks override earlier ones, so their order matters: first base state, then
     * calibration state, then a final block per FP/LIBZ mode that re-enables the steps. Needs
     * setController to have run first.
     */
    private void doRefresh()
    {
        refreshModelPanel(mNavButtons);
        doUnselectAllButton();

        mCalibrationButton.setEnabled(true);
        configureButtonSelection();

        // An event that is missing gives an empty name, which is used only in labels.
        String baseName = mBaseSelectedEvent != null ? mBaseSelectedEvent.mBaseName : "";
        String modeCfgName = mCalibrationSelectedEvent != null ? mCalibrationSelectedEvent.mModeCfgName : "";
        if(mBaseSelectedEvent == null)
        {
            mBaseButton.setText("<HTML><BOLD><CENTER>Select<BR>Base</CENTER></BOLD></HTML>");
            mElementButton.setEnabled(false);
            mStandardButton.setEnabled(false);
            mAcquireDataButton.setEnabled(false);
            mInverseMatrixSetupButton.setEnabled(false);

            mInverseMatrixSetupButton.setVisible(false);
            mNextLabel5.setVisible(false);

            mCurveButton.setEnabled(false);

        }
        else
        {
            mBaseButton.setText("<HTML><BOLD><CENTER>" + baseName + "</CENTER></BOLD></HTML>");
            // Example: with in-house FP, outside derivative mode and outside LIBZ, a base named
            // InverseMatrix gives true, so the button and its arrow show; any other base name
            // hides them.
            boolean isInverseMatrixAvailable = (enableInverseMatrixSetup(baseName)) && !mIsDerivative && !BaseFrame.isLIBZ();
            mInverseMatrixSetupButton.setEnabled(isInverseMatrixAvailable);

            mInverseMatrixSetupButton.setVisible(isInverseMatrixAvailable);
            mNextLabel5.setVisible(isInverseMatrixAvailable);

            // Revalidating lets MigLayout give or take back the space of the hidemode 3 components
            // whose visibility just changed.
            revalidate();
        }

        // With no calibration, every step except the calibration button is disabled, overriding
        // whatever the base branch enabled.
        if(mCalibrationSelectedEvent == null)
        {
            mCalibrationButton.setText("<HTML><BOLD><CENTER>Select<BR>Calibration</CENTER></BOLD></HTML>");
            mBaseButton.setText("<HTML><BOLD><CENTER>Select<BR>Base</CENTER></BOLD></HTML>");
            mBaseButton.setEnabled(false);
            mElementButton.setEnabled(false);
            mStandardButton.setEnabled(false);
            mAcquireDataButton.setEnabled(false);
            mInverseMatrixSetupButton.setEnabled(false);

            mCurveButton.setEnabled(false);

            mThresholdButton.setEnabled(false);
        }
        else
        {
            mCalibrationButton.setText("<HTML><BOLD><CENTER>" + modeCfgName + "</CENTER></BOLD></HTML>");
            mBaseButton.setEnabled(true);

            mThresholdButton.setEnabled(true);
        }

        if((mController.isInHouseFPSupported() || BaseFrame.isLIBZ()) && !mIsDerivative && mBaseSelectedEvent != null && mCalibrationSelectedEvent != null)
        {
            mCalibrationButton.setText("<HTML><BOLD><CENTER>" + modeCfgName + "</CENTER></BOLD></HTML>");
            mBaseButton.setText("<HTML><BOLD><CENTER>" + baseName + "</CENTER></BOLD></HTML>");
            mCalibrationButton.setEnabled(true);
            mBaseButton.setEnabled(true);
            mElementButton.setEnabled(true);
            mStandardButton.setEnabled(true);
            // Acquire is enabled only for the InverseMatrix base, or always in LIBZ.
            mAcquireDataButton.setEnabled( mBaseSelectedEvent.mBaseName.equals("InverseMatrix") || BaseFrame.isLIBZ());
            mCurveButton.setEnabled(true);
            mThresholdButton.setEnabled(true);
        }
        else if((!mController.isInHouseFPSupported() && !BaseFrame.isLIBZ()||mIsDerivative) && mCalibrationSelectedEvent != null)
        {
            String calibrationName = mIsDerivative ? baseName:modeCfgName;
            mCalibrationButton.setText("<HTML><BOLD><CENTER>" + calibrationName + "</CENTER></BOLD></HTML>");
            mCalibrationButton.setEnabled(true);
            mElementButton.setEnabled(true);
            mStandardButton.setEnabled(true);
            mAcquireDataButton.setEnabled(true);
            mCurveButton.setEnabled(true);
            mThresholdButton.setEnabled(true);
        }
    }

    /**
     * With in-house FP, the base name decides, compared without regard to case. Otherwise, only
     * lead paint mode turns the step off.
     */
    private boolean enableInverseMatrixSetup(String baseName)
    {
        if (mController.isInHouseFPSupported()) {
            return baseName.equalsIgnoreCase("InverseMatrix");
        } else {
            return !BaseFrame.isLeadPaint();
        }
    }

    @Subscribe
    public void onCalibrationSelectedEvent(final CalibrationSelectedEvent event)
    {
        // Runs on the event dispatch thread through invokeLater, whatever thread the bus delivers
        // on. An event with no mode config name counts as a deselection, and any new calibration
        // drops the previous base choice.
        SwingUtilities.invokeLater(() ->
        {
            mCalibrationSelectedEvent = event.mModeCfgName == null ? null : event;
            mBaseSelectedEvent = null;
            doRefresh();
        });
    }

    @Subscribe
    public void onBaseSelected(final BaseSelectedEvent event)
    {
        SwingUtilities.invokeLater(() ->
        {
            // For a refresh-models event while a base is held, the current base is kept if the
            // controller still has a model for it under the event's application type and config.
            // The event's mBaseName is overwritten, which also changes the object that other
            // subscribers see.
            if( event.mRefreshModels && mBaseSelectedEvent != null)
            {
                ICalibrationModel model = mController.getCalModel(event.mApplicationType,event.mModeConfigName, mBaseSelectedEvent.mBaseName);
                if( model != null )
                {
                    event.mBaseName = mBaseSelectedEvent.mBaseName;
                }
            }
            // After that substitution, a null base name means deselection, and the all-curves
            // state follows whether a base is held.
            mBaseSelectedEvent = event.mBaseName == null ? null : event;
            mShowingAllCurves = mBaseSelectedEvent != null;
            // Refresh-models events only update the stored state; the row is not rebuilt for them.
            if(!event.mRefreshModels)
            {
                doRefresh();
            }
        });

    }

    @Subscribe
    public void onSetDisplayEvent(final SetDisplayEvent event)
    {
        SwingUtilities.invokeLater(() ->
        {
            // Records which view was just shown so the curves button knows its next move. Only the
            // two curve views enable toggling, and each sets mShowingAllCurves to match itself.
            if (event.mDisplayID == DisplayControlPanelAction.SHOW_CAL_ELEMENTS)
            {
                mElementButton.setSelected(true);
                mShowToggle = false;
            }
            else if (event.mDisplayID == (mIsDerivative?DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_CURVES:DisplayControlPanelAction.SHOW_CAL_CURVES))
            {
                mShowingAllCurves = true;
                mShowToggle = true;
            }
            else if (event.mDisplayID == (mIsDerivative?DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_CURVE:DisplayControlPanelAction.SHOW_CAL_CURVE))
            {
                mShowingAllCurves = false;
                mShowToggle = true;
            }
            else
            {
                mShowToggle = false;
            }
        });
    }

    @Subscribe
    public void onCalibrationCurveSelectedEvent(final CalibrationCurveSelectedEvent event)
    {
        // Unlike the handlers above, this updates the fields directly on the thread that delivers
        // the event. A null event clears the curve; otherwise a curve counts as selected only when
        // both its model and its element are non-null.
        mCurveSelected = false;
        mCurveElement = null;
        if(event != null)
        {
            mCurveElement = event.mAtomicElement;
            mCurveBeamIndex = event.mBeamIndex;
            mCurveSelected = event.mModel != null && mCurveElement != null;
        }
    }

    @Subscribe
    public void onCalElementSelectedEvent(CalElementSelectedEvent event)
    {
        if(mCurveSelected && event != null && !event.mIsSelected)
        {
            // Deselecting the element of the selected curve drops the curve and returns the curves
            // button to the all-curves state. A beam index of -1 matches any beam; any other index
            // must equal the curve's beam. For example, with a curve on beam 2, deselecting the
            // same element on beam 1 leaves the curve selected.
            if(event.mElement.equals(mCurveElement) && (event.mBeamIndex == -1 || event.mBeamIndex == mCurveBeamIndex ))
            {
                mCurveElement = null;
                mCurveSelected = false;
                mShowingAllCurves = true;
            }
        }
    }

    /**
     * Records the parent so the matching button shows as selected, both now and after each
     * doRefresh. Needs setController to have run first, because it touches the buttons.
     */
    public void setPanel(JPanel parent)
    {
        mMainPanel = parent;
        doUnselectAllButton();

        configureButtonSelection();
    }

    private void configureButtonSelection()
    {
        // Only a CalHomePanel or CalBasePanel parent gets a preselected button; any other parent,
        // or null, selects none.
        if (mMainPanel instanceof CalHomePanel)
        {
            mCalibrationButton.setSelected(true);
        }
        else if (mMainPanel instanceof CalBasePanel)
        {
            mBaseButton.setSelected(true);
        }
    }
}
