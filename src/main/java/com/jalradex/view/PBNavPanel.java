/*
 * Builds the top navigation strip of the window and keeps it in step with application state
 * through a shared Guava EventBus. Button clicks post events onto the bus. The @Subscribe handlers
 * react to mode, model, display, instrument-connection and fingerprint-library events by changing
 * the mode label's text and font and the push button's state. Several handlers read static fields
 * on BaseFrame for the analyzer type, app type and file-system status. The bus arrives by
 * injection after the constructor has built the components.
 */
package com.jalradex.view;

import com.formdev.flatlaf.util.ScaledImageIcon;
import com.formdev.flatlaf.util.StringUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.BaseFrame;
import com.jalradex.common.SVGIcon;
import com.jalradex.components.PBButton;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.DatabasePushEvent;
import com.jalradex.events.FingerprintLibraryEvent;
import com.jalradex.events.ModelSelectedEvent;
import com.jalradex.events.ReturnHomeEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.UiUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.batik.transcoder.TranscoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class PBNavPanel extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(PBNavPanel.class);

    protected PBButton mHomeButton;
    protected PBButton mPushButton;
    protected JLabel mAnalyzerTypeLabel;
    protected JLabel mApplicationModeLabel;

    protected Icon mHomeIcon;
    protected JLabel mLogoLabel;

    @Inject
    protected EventBus mGlobalEventBus;

    /**
     * Registering here, not in the constructor, means the handlers below run only after injection
     * has supplied the bus.
     */
    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    public PBNavPanel() {
        setLayout(new MigLayout("fill, insets 0"));
        add(createContentPanel(), "");
    }

    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout());

        // create home button
        mHomeButton = new PBButton();
        mHomeButton.addActionListener(mOnShowHomeSelected);
        mHomeButton.setIcon(getHomeIcon());
        mHomeButton.setToolTipText("Returns to home page");

        mPushButton = new PBButton("<HTML><CENTER>Upload<BR>To<BR>Analyzer</CENTER></HTML>");
        mPushButton.addActionListener(mOnDBPushSelected);
        mPushButton.setToolTipText("Upload Database to Analyzer");

        mAnalyzerTypeLabel = new JLabel();
        mAnalyzerTypeLabel.setFocusable(false);

        mApplicationModeLabel = new JLabel();
        mApplicationModeLabel.setFocusable(false);
        // 30-point bold is the plain size; handlers drop to 22 points when a model or library name
        // is appended, and go back to 30 otherwise.
        mApplicationModeLabel.setFont(new Font(null, Font.BOLD, 30));
        mApplicationModeLabel.setForeground(new Color(0, 0, 200));

        mLogoLabel = new JLabel();

        // "split" puts all five components in one cell, one after another. "hidemode 3" lets the
        // components hidden by onDisplayEvent give up their space.
        panel.add(mHomeButton, "split, hidemode 3, grow");
        panel.add(mPushButton, "hidemode 3, grow");
        panel.add(mLogoLabel, "hidemode 3");
        panel.add(mAnalyzerTypeLabel, "hidemode 3");
        panel.add(mApplicationModeLabel);

        return panel;
    }

    private final ActionListener mOnShowHomeSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {

            // The display switch is posted first, and the reset and reload events follow it.
            mGlobalEventBus.post(new SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_HOME));

            mGlobalEventBus.post(new ReturnHomeEvent());

            mGlobalEventBus.post(new WorkInProgressEvent("Loading Tests ...", true));
            // This panel is itself subscribed, so this event also reaches
            // onSelectedModelTypeEvent, which restores the plain mode name at 30 points.
            mGlobalEventBus.post(new SelectedModelTypeEvent(BaseFrame.mAppType, this));
            // The originator here is this listener, not a String, so onFingerprintLibraryEvent
            // leaves the label unchanged for it.
            mGlobalEventBus.post(new FingerprintLibraryEvent(FingerprintLibraryEvent.RESET, this));
        }

    };

    private final ActionListener mOnDBPushSelected = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            mGlobalEventBus.post(new DatabasePushEvent());
        }

    };

    private Icon getHomeIcon() {
        // The icon is built on first use and the cached instance is returned afterwards.
        if (mHomeIcon == null) {
            mHomeIcon = IconFactory.createIcon("/open-iconic/svg/home.svg", 50, 50);
        }
        return mHomeIcon;
    }

    private ImageIcon getAnalyzerTypeIcon() {
        String analyzerTypeIcon = "";

        // Only LIBZ and XRF have logos. Any other type, or a missing resource, yields null, and
        // setIcon(null) leaves the analyzer label without an icon.
        switch (BaseFrame.mAnalyzerType) {

            case InstrumentInfo.LIBZ:
                analyzerTypeIcon = "/images/Z-logo.png";
                break;
            case InstrumentInfo.XRF:
                analyzerTypeIcon = "/images/X-logo.png";
                break;
            default:
                return null;
        }

        URL imgURL = getClass().getResource(analyzerTypeIcon);

        if (imgURL != null) {
            return new ImageIcon(imgURL);
        }

        return null;
    }

    public void initJalraDexLogo() {
        try {
            // If SVG transcoding throws, the analyzer icon below is skipped too, because it sits
            // in the same try block.
            mLogoLabel.setIcon(new ScaledImageIcon(new SVGIcon(getClass().getResource("/images/JalradexLogoBlackOnly.svg").toString(), 100, 50)));

            // display analyzer type logo
            mAnalyzerTypeLabel.setIcon(getAnalyzerTypeIcon());
        } catch (TranscoderException e) {
            logger.info("Error loading JalraDex logo: {}", e.getMessage());
        }
    }

    @Subscribe
    public void onSelectedModelTypeEvent(SelectedModelTypeEvent event) {
        // The font is reset because onModelSelectedEvent or onFingerprintLibraryEvent may have
        // shrunk it to 22 points.
        mApplicationModeLabel.setFont(new Font(null, Font.BOLD, 30));

        mApplicationModeLabel.setText(UiUtils.getModeName(event.mSelectedAppType));
    }

    @Subscribe
    public void onConnectToInstrumentEvent(ConnectToInstrumentEvent event) {
        boolean connected = (event.mInstrumentInfo != null);
        boolean analyzerTypeMatched = (BaseFrame.mAnalyzerType == BaseFrame.mRemoteAnalyzerType);

        // All three conditions must hold. For example, a connected instrument whose remote
        // analyzer type differs from the local one keeps the upload button disabled.
        mPushButton.setEnabled(connected && analyzerTypeMatched && BaseFrame.mFileSystemOk);
    }

    @Subscribe
    public void onDisplayEvent(SetDisplayEvent event) {
        // Only this display sets the text. Other displays leave whatever text the label already
        // held.
        if (event.mDisplayID == BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_UBOBJECT_EDITOR) {
            mApplicationModeLabel.setText("UBEditor");
        }

        // Any display other than lead paint export shows these three components again, for example
        // the SHOW_HOME posted by the home button.
        mPushButton.setVisible(event.mDisplayID != BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_LEAD_PAINT_EXPORT);
        mLogoLabel.setVisible(event.mDisplayID != BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_LEAD_PAINT_EXPORT);
        mAnalyzerTypeLabel.setVisible(event.mDisplayID != BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_LEAD_PAINT_EXPORT);
    }

    @Subscribe
    public void onModelSelectedEvent(ModelSelectedEvent event) {
        // In other modes this event leaves the label untouched. A model name "A1" gives "<mode
        // name>: A1" at 22 points, and an empty name gives the mode name alone at 30 points.
        if (BaseFrame.isMining() || BaseFrame.isEmpirical()) {
            if (StringUtils.isEmpty(event.mModelName)) {
                mApplicationModeLabel.setFont(new Font(null, Font.BOLD, 30));

                mApplicationModeLabel.setText(UiUtils.getModeName(event.mSelectedAppType));
            } else {
                mApplicationModeLabel.setFont(new Font(null, Font.BOLD, 22));

                mApplicationModeLabel.setText(String.format(getDefaultLocale(), "%s: %s", UiUtils.getModeName(event.mSelectedAppType), event.mModelName));
            }
        }
    }

    @Subscribe
    public void onFingerprintLibraryEvent(FingerprintLibraryEvent event) {
        if (event.mOriginator == null) {
            // events without an originator leave the mode label unchanged
            return;
        }

        // The label change is queued onto the Swing event dispatch thread rather than made on the
        // thread that posted the event.
        SwingUtilities.invokeLater(() -> {
            // Only action value 4 with a String originator changes the label. The originator's
            // text becomes the suffix, so "Lib" shows as "<mode name>: Lib" at 22 points.
            if (event.mAction == 4 && event.mOriginator instanceof String) {
                mApplicationModeLabel.setFont(new Font(null, Font.BOLD, 22));

                mApplicationModeLabel.setText(String.format(getDefaultLocale(), "%s: %s", UiUtils.getModeName(BaseFrame.mAppType), event.mOriginator.toString()));
            }
        });
    }

}
