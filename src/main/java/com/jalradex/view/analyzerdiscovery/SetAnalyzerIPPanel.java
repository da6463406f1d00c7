/*
 * Dialog content where the user either types an IPv4 address or picks a discovered analyzer; both
 * paths post a SetIPAddressEvent on the global event bus and hide the dialog. Every edit to the
 * field re-validates it: a valid address turns it green and enables Connect, and Enter in the
 * field acts as Connect only while the button is enabled. Discovery starts at construction and
 * doDispose stops it and unregisters from the bus, so setGlobalEventBus must be called before any
 * selection or disposal.
 */
package com.jalradex.view.analyzerdiscovery;

import com.google.common.eventbus.EventBus;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBLabel;
import com.jalradex.events.SetIPAddressEvent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class SetAnalyzerIPPanel extends JPanel implements AnalyzerDiscoveryPanel.AnalyzerDiscoveryPanelInterface {
    private static final String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    private JTextField mIpAddressField;
    private PBButton   mConnectButton;
    private AnalyzerDiscoveryPanel mAnalyzerDiscoveryPanel;
    private JDialog mDialog;
    EventBus mGlobalEventBus;

    public SetAnalyzerIPPanel() {

        PBLabel enterIPLabel = new PBLabel("Enter Analyzer IP");
        enterIPLabel.setHorizontalAlignment(SwingConstants.CENTER);

        mIpAddressField = new JTextField();
        mIpAddressField.setHorizontalAlignment(SwingConstants.CENTER);
        // Enter triggers a connect only when the current text has passed validation.
        mIpAddressField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (mConnectButton.isEnabled()) {
                    doConnect();
                }
            }
        });
        // All three document events re-validate, so inserts, deletes and attribute changes each
        // update the color and button state.
        mIpAddressField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                validateIPAddress();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateIPAddress();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateIPAddress();
            }

        });

        mConnectButton = new PBButton("Connect");
        mConnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doConnect();
            }
        });
        // Starts disabled because the field starts empty, which the pattern rejects.
        mConnectButton.setEnabled(false);


        PBLabel orLabel = new PBLabel("Or");
        orLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // False selects non-download mode for the discovered rows.
        mAnalyzerDiscoveryPanel = new AnalyzerDiscoveryPanel(false);
        mAnalyzerDiscoveryPanel.setCallback(this);
        mAnalyzerDiscoveryPanel.startDiscovery();


        setLayout(new MigLayout("fill"));

        add(enterIPLabel, "pushx, growx, wrap");
        add(mIpAddressField, "split, pushx, growx");
        add(mConnectButton, "wrap");
        add(orLabel, "pushx, growx, wrap");

        // Fixed at 400 by 400 so the discovery list does not resize the dialog as rows come and
        // go.
        add(mAnalyzerDiscoveryPanel, "push, grow, H 400:400:400, W 400:400:400");



    }

    /**
     * Trims before matching, so surrounding spaces are accepted; empty text turns the field red.
     */
    private void validateIPAddress() {
        String ipAddress = mIpAddressField.getText().trim();
        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);

        if(pattern.matcher(ipAddress).matches()) {
            mIpAddressField.setBackground(Color.GREEN);
            mConnectButton.setEnabled(true);
        } else {
            mIpAddressField.setBackground(Color.RED);
            mConnectButton.setEnabled(false);
        }

    }

    /**
     * Trims the same way as validateIPAddress, so the posted address is the text that was checked.
     */
    private void doConnect() {
        String ipaddress = mIpAddressField.getText();
        ipaddress = ipaddress.trim();
        onAnalyzerIPSelected(ipaddress);
    }

    /**
     * Relies on setGlobalEventBus having been called, since it unregisters from that bus.
     */
    public void doDispose() {
        mGlobalEventBus.unregister(this);
        mAnalyzerDiscoveryPanel.stopDiscovery();
    }

    public void setDialog(JDialog dialog) {
        mDialog = dialog;
    }

    public void setIPAddress(String ipAddress) {
        mIpAddressField.setText(ipAddress);
        validateIPAddress();
    }

    /**
     * Both the typed Connect and a discovered selection end here; the dialog is hidden only if one
     * was set.
     */
    @Override
    public void onAnalyzerIPSelected(String ipaddress) {
        mGlobalEventBus.post(new SetIPAddressEvent(ipaddress));
        if (mDialog != null) {
            mDialog.setVisible(false);
        }
    }

    public void closeDialog() {
        if (mDialog != null && mDialog.isVisible()) {
            mDialog.setVisible(false);
        }
    }

    /**
     * Registers this panel as a subscriber, which doDispose undoes.
     */
    public void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }
}
