/*
 * Shows the current test's sample ID in an editable field and, through a settings button, opens a
 * modal metadata editor for that test. Sample ID edits are applied on Enter or when the field
 * loses focus, and names containing slashes are rejected. Every change, from the field or from the
 * editor, goes through onTestMetaDataChanged, which forwards the test to the listener set by
 * setMetadataChangedListener and then reloads the display. Until setTest supplies a test, the
 * field ignores edits and the edit button only shows a warning.
 */
package com.jalradex.components;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class TestMetaInfoPanel extends JPanel implements TestMetadataEditPanel.TestMetadataChangedListener{
    private final Object POST_ORIGINATOR = this;

    private JPanel mDataContentPanel;
    private NGXAcquisition mTest;
    private JTextField mTxtTestName;
    private TestMetadataEditPanel.TestMetadataChangedListener mMetadataChangedListener;

    @Inject
    EventBus mGlobalEventBus;

    public TestMetaInfoPanel(){
        doScreenLayout();
    }

    private void doScreenLayout(){
        PBLabel testNameLabel = new PBLabel("SampleID:");

        mTxtTestName = new JTextField();
        mTxtTestName.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                updateDisplayName();
            }
        });
        mTxtTestName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                super.focusLost(e);
                updateDisplayName();
            }
        });

        PBButton editButton = new PBButton(IconFactory.createIcon("/icons/svg/settings60.svg", 10, 10));
        editButton.setToolTipText("Edit Metadata");
        editButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                doTestMetaEdit();
            }
        });

        mDataContentPanel = new JPanel(new MigLayout("gapy 0"));
        JScrollPane scrollPane = new JScrollPane(mDataContentPanel);
        setLayout(new MigLayout("fill, insets 0"));

        add(testNameLabel, "split");
        add(mTxtTestName, "split, w 150");
        add(editButton, "wrap");
        add(scrollPane, "grow, push");
    }

    // update sample ID of mTest from the text field
    private void updateDisplayName(){
        if (mTest != null){
            String displayName = mTxtTestName.getText();
            // Only a changed value is applied, so losing focus without editing doesn't notify the
            // listener.
            if (displayName.compareTo(mTest.getSampleId()) != 0){
                if (displayName.contains("/") || displayName.contains("\\")){
                    MainFrame.showMessageDialog("Forbidden characters: / and \\");
                    // The red background stays until a valid name is accepted, and the test keeps
                    // its old sample ID.
                    mTxtTestName.setBackground(Color.RED);
                    return;
                }else{
                    mTxtTestName.setBackground(Color.WHITE);

                    mTest.setSampleId(displayName);
                    onTestMetaDataChanged(mTest);
                }
            }
        }
    }

    private void doTestMetaEdit(){
        if (mTest == null){
            MainFrame.showMessageDialog("No Test Selected");
            return;
        }

        // centered dialog
        JDialog dialog = DialogManager.borrowAModalDialog();
        // Because the dialog is modal, setVisible below blocks until the editor disposes it, and
        // the code after that call runs only once the dialog is closed.
        dialog.setModal(true);
        dialog.setTitle("Test Metadata Edit");

        TestMetadataEditPanel testMetaDataEditPanel = Main.mInjector.getInstance(TestMetadataEditPanel.class);

        testMetaDataEditPanel.setTest(mTest);
        testMetaDataEditPanel.setDialog(dialog);
        dialog.getContentPane().add(testMetaDataEditPanel);

        dialog.pack();
        dialog.setLocationRelativeTo(this.getRootPane());
        dialog.setVisible(true);

        // Runs however the dialog was closed, so the listener is notified and the display reloads
        // even when the user didn't press Save.
        onTestMetaDataChanged(mTest);
        // Drops the editor's reference to the dialog before the borrowed dialog is handed back.
        testMetaDataEditPanel.setDialog(null);
        DialogManager.returnsADialog(dialog);
    }

    public void setMetadataChangedListener(TestMetadataEditPanel.TestMetadataChangedListener metadataChangedListener){
        mMetadataChangedListener = metadataChangedListener;
    }

    public void setTest(NGXAcquisition test){
        this.mTest = test;
        // refreshMetadataDisplay empties the content panel, so the placeholder label has to be
        // added after that call.
        if (mTest == null){
            refreshMetadataDisplay();
            PBLabel label = new PBLabel("No Meta Available");
            mDataContentPanel.add(label, "w 150");
        }else {
            refreshMetadataDisplay();
        }
    }

    /**
     * Rebuilds from mTest: clears the content panel and the field, then shows the sample ID or,
     * when StringUtils reports it empty, the display name. For example, a test with no sample ID
     * and display name "Run 7" shows "Run 7" and takes it as its sample ID, without notifying the
     * listener.
     */
    private void refreshMetadataDisplay(){
        mDataContentPanel.removeAll();
        // clear textfield in case it's a null object
        mTxtTestName.setText("");

        if (mTest != null){
            String sampleID = mTest.getSampleId();
            if (!StringUtils.isEmptyString(sampleID)) {
                mTxtTestName.setText(sampleID);
            } else {
                // fall back to the display name
                String displayName = mTest.getDisplayName();
                if (!StringUtils.isEmptyString(displayName)) {
                    mTxtTestName.setText(displayName);
                    // update sampleID
                    mTest.setSampleId(displayName);
                }
            }
        }
        revalidate();
        repaint();
    }

    @Override
    public void onTestMetaDataChanged(NGXAcquisition test) {
        // Forwards first and refreshes second, so the listener receives the test before this panel
        // re-reads it.
        if (mMetadataChangedListener != null){
            mMetadataChangedListener.onTestMetaDataChanged(test);
        }
        refreshMetadataDisplay();
    }
}
