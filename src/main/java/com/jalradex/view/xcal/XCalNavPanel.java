/*
 * Shows a row of navigation buttons for the XCal screens, keeps one of them marked selected, and
 * asks for a screen change by posting a SetDisplayEvent on the global event bus. Each button's
 * listener clears every selection, marks its own button and posts its display action. Bus events
 * are applied on the Swing thread through invokeLater. A SetDisplayEvent for acquiring spectra,
 * from any sender, moves the selection back to that button. An XCalModeEvent switches which
 * buttons are shown for mode 0 or mode 1 and resets the selection to Acquire Spectra.
 */
package com.jalradex.view.xcal;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.components.PBButton;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.events.XCalModeEvent;
import com.jalradex.view.BaseDisplayControlPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XCalNavPanel extends JPanel
{
    private static final Logger logger = LoggerFactory.getLogger(XCalNavPanel.class);

    /**
     * Each button is created in createContentPanel, which the constructor calls before anything
     * reads these fields.
     */
    private PBButton mAcquireSpectraButton;
    private PBButton mPreFactorButton;
    private PBButton mPostFactorButton;
    private PBButton mThresholdButton;
    private PBButton mSetupButton;
    private PBButton mOffsetElementButton;
    private PBButton mInverseMatrixButton;

    @Inject
    EventBus mGlobalEventBus;

    /**
     * Registration subscribes onSetDisplayEvent and onXCalModeEvent, which then also receive the
     * SetDisplayEvents this panel posts itself.
     */
    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    public XCalNavPanel()
    {
        setLayout(new MigLayout("fill, insets 0"));

        add(createContentPanel(), "");

        // Acquire Spectra is the starting selection, the same one a mode event resets to.
        doUnSelectedAll();
        mAcquireSpectraButton.setSelected(true);
    }

    private JPanel createContentPanel()
    {
        JPanel  panel = new JPanel(new MigLayout("fill"));

        mSetupButton = new PBButton("Setup");
        mSetupButton.addActionListener(mOnStandardConfigSelected);

        mAcquireSpectraButton = new PBButton("Acquire Spectra");
        mAcquireSpectraButton.addActionListener(mOnAcquireSpectraSelected);

        mPreFactorButton = new PBButton("Pre Factor");
        mPreFactorButton.addActionListener(mOnPreFactorSelected);

        mPostFactorButton = new PBButton("Post Factor Set");
        mPostFactorButton.addActionListener(mOnPostFactorSelected);

        mThresholdButton = new PBButton("Threshold");
        mThresholdButton.addActionListener(mOnExportSelected);

        mOffsetElementButton = new PBButton("Offset Elements");
        mOffsetElementButton.addActionListener(mOnOffsetElementSelected);

        // This button is shown only in mode 1.
        mInverseMatrixButton = new PBButton("Inverse Matrix");
        mInverseMatrixButton.addActionListener(mOnInverseMatrixSelected);

        // 'split' keeps all seven buttons on one row of the inner panel. 'hidemode 3' makes the
        // mode-dependent buttons take no space when hidden, while Setup and Acquire Spectra have
        // no mode-dependent visibility.
        panel.add(mSetupButton, "split, grow, push, H 50, W 150");
        panel.add(mOffsetElementButton, "grow, push, H 50, W 150, hidemode 3");
        panel.add(mAcquireSpectraButton, "grow, push, H 50, W 150");
        panel.add(mPreFactorButton, "grow, push, H 50, W 150, hidemode 3");
        panel.add(mPostFactorButton, "grow, push, H 50, W 150, hidemode 3");
        panel.add(mThresholdButton, "grow, push, H 50, W 150, hidemode 3");
        panel.add(mInverseMatrixButton,"grow, push, H 50, W 150, hidemode 3");

        return panel;
    }

    /**
     * Clearing all seven first is what keeps a single button selected; a new button must be added
     * here too, or it stays highlighted after another is picked.
     */
    private void doUnSelectedAll()
    {
        mSetupButton.setSelected(false);
        mAcquireSpectraButton.setSelected(false);
        mPreFactorButton.setSelected(false);
        mPostFactorButton.setSelected(false);
        mThresholdButton.setSelected(false);
        mOffsetElementButton.setSelected(false);
        mInverseMatrixButton.setSelected(false);
    }

    private final ActionListener mOnAcquireSpectraSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnSelectedAll();
            mAcquireSpectraButton.setSelected(true);
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_XCAL_ACQUIRE_SPECTRA);
        }
    };

    private final ActionListener mOnPreFactorSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnSelectedAll();
            mPreFactorButton.setSelected(true);
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_XCAL_PRE_FACTOR_RESULTS);
        }
    };

    private final ActionListener mOnPostFactorSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnSelectedAll();
            mPostFactorButton.setSelected(true);
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_XCAL_POST_FACTOR_SET);
        }
    };

    private final ActionListener mOnStandardConfigSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnSelectedAll();
            mSetupButton.setSelected(true);
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_XCAL_STANDARD_CONFIG);
        }
    };

    /**
     * The Threshold button is wired to this listener, which posts SHOW_XCAL_EXPORT.
     */
    private final ActionListener mOnExportSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnSelectedAll();
            mThresholdButton.setSelected(true);
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_XCAL_EXPORT);
        }
    };

    private final ActionListener mOnOffsetElementSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnSelectedAll();
            mOffsetElementButton.setSelected(true);
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_XCAL_OFFSET_ELEMENTS);
        }
    };

    private final ActionListener mOnInverseMatrixSelected = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doUnSelectedAll();
            mInverseMatrixButton.setSelected(true);
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_CAL_INVERSE_MATRIX);
        }
    };

    /**
     * Posting is the only effect here; this panel does not switch screens itself.
     */
    private void doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction displayID)
    {
        mGlobalEventBus.post(new SetDisplayEvent(displayID));
    }

    @Subscribe
    public void onSetDisplayEvent(final SetDisplayEvent event)
    {
        // The bus can deliver on a non-Swing thread, so the button change is deferred to the event
        // dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the acquire action is mirrored, so a switch to acquiring started elsewhere
                // also moves the highlight; any other action leaves the selection unchanged.
                if (event.mDisplayID == BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_XCAL_ACQUIRE_SPECTRA)
                {
                    doUnSelectedAll();
                    mAcquireSpectraButton.setSelected(true);
                }
            }
        });
    }

    @Subscribe
    public void onXCalModeEvent(final XCalModeEvent event)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                doUnSelectedAll();
                // Mode 0 shows the offset, pre factor, post factor and threshold buttons and hides
                // Inverse Matrix, and mode 1 does the reverse. Any other value keeps the current
                // visibility but still clears the selection.
                if (event.mXCalMode == 0)
                {
                    mOffsetElementButton.setVisible(true);
                    mPreFactorButton.setVisible(true);
                    mPostFactorButton.setVisible(true);
                    mThresholdButton.setVisible(true);
                    mInverseMatrixButton.setVisible(false);
                } else if (event.mXCalMode == 1) {
                    mOffsetElementButton.setVisible(false);
                    mPreFactorButton.setVisible(false);
                    mPostFactorButton.setVisible(false);
                    mThresholdButton.setVisible(false);
                    mInverseMatrixButton.setVisible(true);
                }
                // The selection returns to Acquire Spectra after every mode event, but no
                // SetDisplayEvent is posted, so the screen itself is not changed here.
                mAcquireSpectraButton.setSelected(true);
            }
        });
    }

}
