/*
 * Row of acquisition-view buttons that talk to the rest of the program through a Guava EventBus.
 * Each click posts an AcquisitionPanelEvent that carries an integer action code and this panel as
 * its originator. The panel also subscribes to that event type. It ignores its own posts and, on
 * the event thread, reacts to codes 0, 14, 15, 16, 20 and 21 from other senders by refreshing,
 * setting export availability, showing mode-specific controls, or locking and unlocking the
 * buttons. The Auto radio instead writes the shared configuration and posts a separate
 * mode-changed event.
 */
package com.jalradex.view.acquisitions;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.MainFrame;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.PBRadioButton;
import com.jalradex.events.AcquisitionPanelEvent;
import com.jalradex.events.RohsAutoModeSelectionChangedEvent;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcquisitionNavPanel extends JPanel {
    private static final Logger logger;
    /**
     * Set to this. It tags outgoing events so the handler can drop them when the bus delivers them
     * back to this same subscriber.
     */
    private final Object POST_ORIGINATOR;
    private PBButton mExportResult;
    private PBButton mImport;
    private PBButton mExport;
    private PBButton mDisplaySettings;
    private PBButton mAcquisitionSetting;
    private PBButton mAnalyzeSetting;
    private PBButton mShowRejectElement;
    private PBCheckBox mEmissionLineCheckBox;
    private JScrollPane mScrollPane;

    /**
     * Set by codes 14 and 15. It decides whether Export Result exports or shows a dialog, and
     * whether exitExportMode re-enables that button.
     */
    private boolean mCanTestBeExported;
    private PBRadioButton mRohsAuto;
    private JPanel mRohsModePanel;

    static {
        logger = LoggerFactory.getLogger(AcquisitionNavPanel.class);
    }

    @Inject
    void setGlobalEventBus(EventBus eventBus)
    {
        mGlobalEventBus = eventBus;
        // Without this registration, onAcquisitionDisplayEvent never receives anything.
        mGlobalEventBus.register(POST_ORIGINATOR);
    }

    public AcquisitionNavPanel() {
        POST_ORIGINATOR = this;
        // The listeners read mGlobalEventBus only when clicked, so the bus must be injected before
        // any button is used.
        mScrollPane = new JScrollPane(createNavPanel());
        mScrollPane.setBorder(null);
        // Only the vertical bar is suppressed. The horizontal bar keeps its default as-needed
        // policy, so a narrow panel scrolls sideways.
        mScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        setLayout(new MigLayout("fillx, insets 0"));
        add(mScrollPane, "push, grow");
        doRefresh();
    }

    private JPanel createNavPanel() {
        JPanel navPanel = new JPanel(new MigLayout("fill"));

        mRohsAuto = new PBRadioButton("Auto");
        // Order: the shared config flag is updated and written to storage first, then other parts
        // are told through the event.
        mRohsAuto.addActionListener(e->{
            MainFrame.mConfigs.isRohsAutoMode = mRohsAuto.isSelected();
            MainFrame.writeConfigurations();

            RohsAutoModeSelectionChangedEvent evnt = new RohsAutoModeSelectionChangedEvent();
            evnt.isAutoMode  = mRohsAuto.isSelected();
            mGlobalEventBus.post(evnt);
        });

        // setSelected fires no ActionEvent, so loading the saved state here neither rewrites the
        // config nor posts an event.
        mRohsAuto.setSelected(MainFrame.mConfigs.isRohsAutoMode);

        mRohsModePanel = new JPanel();
        mRohsModePanel.add(mRohsAuto);

        mRohsModePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Matrix ID",
                TitledBorder.CENTER, TitledBorder.TOP, getFont().deriveFont(Font.BOLD)));


        // Stays hidden until code 16 arrives, and even then appears only when
        // MainFrame.isInRohsMode() is true.
        mRohsModePanel.setVisible(false);


        mExportResult = new PBButton("<HTML><CENTER>Export<BR>Result</CENTER></HTML>");
        mExportResult.addActionListener(mOnExportResultSelected);
        mExportResult.setToolTipText("Export Result.");
        mImport = new PBButton("<HTML><CENTER>Import<BR>Spectrum</CENTER></HTML>");
        mImport.addActionListener(mOnImportSelected);
        mImport.setToolTipText("Import Acquisition.");
        mExport = new PBButton("<HTML><CENTER>Export<BR>Spectrum</CENTER></HTML>");
        mExport.addActionListener(mOnExportSelected);
        mExport.setToolTipText("Export Spectrum.");
        mDisplaySettings = new PBButton("<HTML><CENTER>Display<BR>Settings</CENTER></HTML>");
        mDisplaySettings.addActionListener(mOnDisplaySettingsSelected);
        mDisplaySettings.setToolTipText("Show Display Settings.");
        mAcquisitionSetting = new PBButton("<HTML><CENTER>Acquisition<BR>Settings</CENTER></HTML>");
        mAcquisitionSetting.addActionListener(mOnAcquisitionSettingSelected);
        mAcquisitionSetting.setToolTipText("Show Acquisition Settings.");
        mAnalyzeSetting = new PBButton("<HTML><CENTER>Analyze<BR>Settings</CENTER></HTML>");
        mAnalyzeSetting.addActionListener(mOnAnalyzeSettingSelected);
        mAnalyzeSetting.setToolTipText("Show Analyze Settings.");
        mShowRejectElement = new PBButton("<HTML><CENTER>Rejected<BR>Elements</CENTER></HTML>");
        mShowRejectElement.addActionListener(mOnShowRejectedElementSelected);
        mShowRejectElement.setToolTipText("Show Rejected Element.");

        mEmissionLineCheckBox = new PBCheckBox("<HTML>Emission<BR>Lines</HTML>");
        mEmissionLineCheckBox.addActionListener(mOnEmissionLineSelected);
        mEmissionLineCheckBox.setToolTipText("Show Emission Lines.");

        navPanel.add(mRohsModePanel, "split, push, grow");
        navPanel.add(mImport, "split, push, grow");
        navPanel.add(mExport, "push, grow");
        // hidemode 3 on this, Analyze Settings and Rejected Elements frees their space when they
        // are hidden.
        navPanel.add(mExportResult, "hidemode 3, push, grow");
        navPanel.add(mDisplaySettings, "push, grow");
        navPanel.add(mAcquisitionSetting, "push, grow");
        navPanel.add(mAnalyzeSetting, "hidemode 3, push, grow");
        navPanel.add(mShowRejectElement, "hidemode 3, push, grow");
        navPanel.add(mEmissionLineCheckBox, "");

        // Hidden until code 16 arrives.
        mExportResult.setVisible(false);
        return navPanel;
    }

    private void doUnselectAllButton() {
        mImport.setSelected(false);
        mExport.setSelected(false);
        mDisplaySettings.setSelected(false);
        mAcquisitionSetting.setSelected(false);
        mAnalyzeSetting.setSelected(false);
        mExportResult.setSelected(false);
    }

    /**
     * Code 20 calls this and code 21 calls exitExportMode, so the two bracket a period when the
     * buttons are locked.
     */
    private void enterExportMode() {
        mImport.setEnabled(false);
        mExport.setEnabled(false);
        mDisplaySettings.setEnabled(false);
        mAcquisitionSetting.setEnabled(false);
        mAnalyzeSetting.setEnabled(false);
        mExportResult.setEnabled(false);
    }

    private void exitExportMode() {
        mImport.setEnabled(true);
        mExport.setEnabled(true);
        mDisplaySettings.setEnabled(true);
        mAcquisitionSetting.setEnabled(true);
        mAnalyzeSetting.setEnabled(true);
        // Re-enabled only if the latest of codes 14 and 15 allowed export. Example: 15, then 20,
        // then 21 leaves it disabled.
        mExportResult.setEnabled(mCanTestBeExported);
    }

    /**
     * Each button listener clears the selection marks, marks its own button and posts its code;
     * Import posts 1.
     */
    private final ActionListener mOnImportSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            doUnselectAllButton();
            mImport.setSelected(true);
            mGlobalEventBus.post(new AcquisitionPanelEvent(1, POST_ORIGINATOR));
        }
    };

    private final ActionListener mOnExportSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            doUnselectAllButton();
            mExport.setSelected(true);
            mGlobalEventBus.post(new AcquisitionPanelEvent(2, POST_ORIGINATOR));
        }
    };
    private final ActionListener mOnExportResultSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The button starts enabled and appears with code 16 before any 14 arrives, so a click
            // at that point shows this dialog.
            if (mCanTestBeExported) {
                doUnselectAllButton();
                mExportResult.setSelected(true);
                mGlobalEventBus.post(new AcquisitionPanelEvent(13, POST_ORIGINATOR));
            } else {
                JOptionPane.showMessageDialog(getRootPane(),
                        "Selected test contains no calculated chemistry and cannot be exported. May be a calibration shot.");
            }
        }
    };
    private final ActionListener mOnDisplaySettingsSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            doUnselectAllButton();
            mDisplaySettings.setSelected(true);
            mGlobalEventBus.post(new AcquisitionPanelEvent(3, POST_ORIGINATOR));
        }
    };
    private final ActionListener mOnAcquisitionSettingSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            doUnselectAllButton();
            mAcquisitionSetting.setSelected(true);
            mGlobalEventBus.post(new AcquisitionPanelEvent(4, POST_ORIGINATOR));
        }
    };
    private final ActionListener mOnAnalyzeSettingSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            doUnselectAllButton();
            mAnalyzeSetting.setSelected(true);
            mGlobalEventBus.post(new AcquisitionPanelEvent(5, POST_ORIGINATOR));
        }
    };
    private final ActionListener mOnEmissionLineSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            doUnselectAllButton();
            // Checked posts 8 and unchecked posts 9; the checkbox keeps its own selected state.
            if (mEmissionLineCheckBox.isSelected()) {
                mGlobalEventBus.post(new AcquisitionPanelEvent(8, POST_ORIGINATOR));
            } else {
                mGlobalEventBus.post(new AcquisitionPanelEvent(9, POST_ORIGINATOR));
            }

        }
    };
    private final ActionListener mOnShowRejectedElementSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            doUnselectAllButton();
            mShowRejectElement.setSelected(true);
            mGlobalEventBus.post(new AcquisitionPanelEvent(7, POST_ORIGINATOR));
        }
    };


    private void doEventPost(int action) {
        mGlobalEventBus.post(new AcquisitionPanelEvent(action, POST_ORIGINATOR));
    }

    public void doRefresh() {
        // Runs from the constructor and on code 0.
        doUnselectAllButton();
        mShowRejectElement.setVisible(false);
    }

    /**
     * The same bus is also set by setGlobalEventBus, which is the only place registration happens.
     */
    @Inject
    EventBus mGlobalEventBus;
    @Subscribe
    public void onAcquisitionDisplayEvent(final AcquisitionPanelEvent event) {
        // Drops events this panel posted and events with no originator.
        if(event.mOriginator == POST_ORIGINATOR || event.mOriginator == null)
            return;
        // Guava's EventBus calls subscribers on the posting thread, so the Swing changes are moved
        // to the event thread.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                switch (event.mAction) {
                    case 0:
                        doRefresh();
                        break;
                    case 14:
                        mCanTestBeExported = true;
                        mExportResult.setEnabled(true);
                        break;
                    case 15:
                        mCanTestBeExported = false;
                        mExportResult.setEnabled(false);
                        break;
                    case 16:
                        // Code 16 syncs the radio with the config, shows Matrix ID only in RoHS
                        // mode, hides Analyze Settings and reveals Export Result.
                        mRohsAuto.setSelected(MainFrame.mConfigs.isRohsAutoMode);
                        mRohsModePanel.setVisible(MainFrame.isInRohsMode());
                        mAnalyzeSetting.setVisible(false);
                        mExportResult.setVisible(true);
                        break;
                    case 20:
                        enterExportMode();
                        break;
                    case 21:
                        exitExportMode();
                        break;
                    // Every other code, including the ones this panel posts, is ignored here.
                    default:
                        break;

                }
            }
        });
    }

}
