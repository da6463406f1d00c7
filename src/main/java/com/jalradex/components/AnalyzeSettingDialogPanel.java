/*
 * Hosts an injected AnalyzeSettingPanel above a Save button and controls how the JDialog holding
 * it closes. The caller passes the dialog to setDialog, shows it, and then reads getResult.
 * setDialog routes the window close button through the same check as Save. The dialog is hidden
 * only when the settings validate; otherwise a message appears and the dialog stays open.
 */
package com.jalradex.components;

import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.common.AnalyzeParams;
import com.jalradex.view.acquisitions.AnalyzeSettingPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class AnalyzeSettingDialogPanel extends JPanel {
    public final AnalyzeSettingPanel mAnalyzeSettingPanel;
    
    public AnalyzeSettingDialogPanel() {
        setSize(new Dimension(300, 250));
        setLayout(new MigLayout("fill"));
        
        mAnalyzeSettingPanel = Main.mInjector.getInstance(AnalyzeSettingPanel.class);
        add(mAnalyzeSettingPanel, "grow, push, wrap");
        
        PBButton save = new PBButton("Save");
        // mOnSaveClicked is set by a field initializer. Field initializers run before this
        // constructor body, so the listener is already non-null here.
        save.addActionListener(mOnSaveClicked);
        add(save, "gapy 3mm, align right");
    }

    private final ActionListener mOnSaveClicked = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            doClose();
        }
    };

    /**
     * Shared by Save and the window close button. The window listener is removed before hiding, so
     * a later close event on this dialog does not validate again. Reusing the dialog needs another
     * setDialog call.
     */
    private void doClose() {
        if (mAnalyzeSettingPanel.isAllDataValide()) {
            if (mDialog != null) {
                mDialog.removeWindowListener(mWindowAdapter);
                mDialog.setVisible(false);
            }
        } else {
            MainFrame.showMessageDialog("Setting contains invalid data.");
        }
    }
    
    public AnalyzeParams getResult() {
        return mAnalyzeSettingPanel.getSetting();
    }

    private WindowAdapter mWindowAdapter = new WindowAdapter() {
    @Override
        public void windowClosing(WindowEvent e) {
            doClose();
        }
    };

    private JDialog mDialog;
    
    public void setDialog(JDialog dialog) {
        mDialog = dialog;
        if (mDialog != null) {
            mDialog.setTitle("Analyze Settings");
            // With DO_NOTHING_ON_CLOSE the close button only reaches doClose through
            // mWindowAdapter, so invalid settings keep the dialog open.
            mDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            mDialog.addWindowListener(mWindowAdapter);
        }
    }
}
