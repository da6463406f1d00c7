/*
 * Dialog content for editing a test's metadata tags. Two combo boxes offer predefined tag names
 * and the value options for the chosen name, both read from the JSON file at
 * MainFrame.mPredefinedTestMetadataPath when setTest is called, and Add puts the chosen pair into
 * the table model. The table lists the tags in TestMetadataEditTableModel and supports inserting a
 * blank row, deleting the selected row, and selecting a cell's whole text when editing starts.
 * Save notifies the listener set by setTestMetaDataChangedListener with the test and disposes the
 * dialog given to setDialog.
 */
package com.jalradex.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.jalradex.MainFrame;
import com.jalradex.common.TestMetaObj;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.uimodel.TestMetadataEditTableModel;
import com.jalradex.utils.IconFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class TestMetadataEditPanel extends JPanel {
    private PBTable mTable;
    public TestMetadataEditTableModel mTableModel;

    private NGXAcquisition mTest;
    private JDialog mDialog;

    private PBComboBox mMetaNameComboBox;
    private PBComboBox mMetaNameValueOptionsComboBox;

    private TestMetadataChangedListener mMetaDataChangedListener;

    /**
     * Maps each predefined tag name to its value options; a name repeated in the file keeps the
     * options of its last entry, and names from an earlier load stay unless replaced.
     */
    private Map<String, ArrayList<String>> mDefaultTagNames = new HashMap<>();

    /**
     * Callback that receives the test whose metadata was saved or changed.
     */
    public interface TestMetadataChangedListener {
        void onTestMetaDataChanged(NGXAcquisition test);
    }

    public TestMetadataEditPanel(){
        mMetaNameComboBox = new PBComboBox();
        // The field initializer for mOnTageNameSelected runs before this constructor body, so the
        // listener already exists when it is attached here.
        mMetaNameComboBox.addActionListener(mOnTageNameSelected);
        mMetaNameValueOptionsComboBox = new PBComboBox();

        PBButton addNewMetaButton = new PBButton("Add");
        addNewMetaButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // getSelectedIndex is -1 when a combo has no selection, for example when both
                // combos are still empty because no predefined tags were loaded.
                if(mMetaNameComboBox.getSelectedIndex() > -1 && mMetaNameValueOptionsComboBox.getSelectedIndex() > -1){
                    mTableModel.addMetadata(mMetaNameComboBox.getSelectedItem().toString(), mMetaNameValueOptionsComboBox.getSelectedItem().toString());
                }else {
                    MainFrame.showMessageDialog("Name/Value can't be empty");
                }
            }
        });

        JPanel predefinedTagPanel = new JPanel( new MigLayout("fill, align center"));
        predefinedTagPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Add Pre-Defined Metadata",
                TitledBorder.LEFT, TitledBorder.TOP, predefinedTagPanel.getFont().deriveFont(Font.BOLD)));
        predefinedTagPanel.add(new PBLabel("Name"), "cell 0 0");
        predefinedTagPanel.add(new PBLabel("Value"), "cell 1 0");
        predefinedTagPanel.add(mMetaNameComboBox, "cell 0 1, growx, pushx");
        predefinedTagPanel.add(mMetaNameValueOptionsComboBox, "cell 1 1, growx, pushx");
        predefinedTagPanel.add(addNewMetaButton, "cell 2 1");

        mTableModel = new TestMetadataEditTableModel();
        // Starting an edit selects the cell's whole text, so typing replaces the old value instead
        // of appending to it.
        mTable = new PBTable(mTableModel){
            @Override
            public boolean editCellAt(final int row, final int column, EventObject e) {
                boolean result = super.editCellAt(row, column, e);
                Component editor = getEditorComponent();
                if (editor != null && editor instanceof JTextComponent) {
                    // A mouse click is still being handled and would set the caret, undoing the
                    // selection, so the selection is deferred until after the event; for keyboard
                    // starts it happens at once.
                    if (e instanceof MouseEvent) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                ((JTextComponent)editor).selectAll();
                            }
                        });
                    } else {
                        ((JTextComponent)editor).selectAll();
                    }
                    return result;
                }
                return result;
            }
        };
        JScrollPane scrollPane = new JScrollPane(mTable);

        PBButton insertNewButton = new PBButton(IconFactory.createIcon("/open-iconic/svg/plus.svg", 12, 12));
        insertNewButton.setToolTipText("Insert a blank tag");
        insertNewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Adds a row with a placeholder name and an empty value for the user to overwrite.
                mTableModel.addMetadata("Enter name here", "");
            }
        });

        PBButton deleteButton = new PBButton(IconFactory.createIcon("/open-iconic/svg/minus.svg", 12, 12));
        deleteButton.setToolTipText("Delete selected tag");
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                int tableRow = mTable.getSelectedRow();
                if (tableRow >= 0) {
                    // need to convert tableRow index to modelRow index
                    int modelRow = mTable.convertRowIndexToModel(tableRow);
                    // Only YES deletes; No, Cancel or closing the prompt leave the row in place.
                    int resp = JOptionPane.showConfirmDialog(getRootPane(), "Delete Row?");
                    if(resp == JOptionPane.YES_OPTION) {
                        mTableModel.deleteMetadata(modelRow);
                    }
                } else {
                    MainFrame.showMessageDialog("No row selected");
                }
            }
        });

        JPanel tableControlPanel = new JPanel(new MigLayout("fill"));
        tableControlPanel.add(insertNewButton, "cell 0 0");
        tableControlPanel.add(deleteButton, "cell 0 1");

        JPanel tablePanel = new JPanel(new MigLayout("fill"));
        tablePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Current Test Metadata", TitledBorder.LEFT, TitledBorder.TOP,
                tablePanel.getFont().deriveFont(Font.BOLD)));
        tablePanel.add(scrollPane, "grow, push");
        tablePanel.add(tableControlPanel, "");

        PBButton saveButton = new PBButton("Save");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                doSave();
            }
        });

        setLayout(new MigLayout("fill"));
        add(predefinedTagPanel, "cell 0 0, growx, pushx");
        add(tablePanel, "cell 0 1, grow, push");
        add(saveButton, "cell 0 2, H 35, align right");
    }

    /**
     * Notifies first while the test is still set, then closes; with no listener attached only the
     * dialog closes.
     */
    private void doSave(){
        if (mMetaDataChangedListener != null){
            mMetaDataChangedListener.onTestMetaDataChanged(mTest);
        }
        if (mDialog != null) {
            mDialog.dispose();
        }
    }

    public void setDialog(JDialog dialog){
        mDialog = dialog;
    }

    /**
     * Call before showing the panel: the combos stay empty until this loads the predefined tags.
     */
    public void setTest(NGXAcquisition test) {
        mTest = test;
        readDefaultMeta();
    }

    public void setTestMetaDataChangedListener(TestMetadataChangedListener listener){
        mMetaDataChangedListener = listener;
    }

    /**
     * Fills the name combo from the JSON array, records each name's value options in
     * mDefaultTagNames, then fills the value combo for the selected name. If reading or parsing
     * fails partway, the combos keep whatever they held at that point.
     */
    private void readDefaultMeta(){
        try (InputStream in = new FileInputStream(MainFrame.mPredefinedTestMetadataPath);
             JsonReader reader = new JsonReader(new InputStreamReader(in))) {

            Gson gson = new GsonBuilder().create();

            TestMetaObj[] testMetaObjs = gson.fromJson(reader, TestMetaObj[].class);

            // Clearing both combos first keeps names from a previous load from piling up.
            mMetaNameComboBox.removeAllItems();
            mMetaNameValueOptionsComboBox.removeAllItems();

            // Detached while adding items, because adding to an empty combo selects the first item
            // and fires an action event, which would rebuild the value combo before all names are
            // recorded.
            mMetaNameComboBox.removeActionListener(mOnTageNameSelected);
            for (TestMetaObj testMetaObj: testMetaObjs){
                mMetaNameComboBox.addItem(testMetaObj.mName);
                ArrayList<String> valueOptions = new ArrayList<>();
                for (String valueOption: testMetaObj.mValueOptions){
                    valueOptions.add(valueOption);
                }
                mDefaultTagNames.put(testMetaObj.mName, valueOptions);
            }
            mMetaNameComboBox.addActionListener(mOnTageNameSelected);

            // One refresh after the loop fills the value combo for whichever name ended up
            // selected.
            refreshCombos();
        }catch (Exception e){
        }finally {
            // Leaves exactly one name listener attached, however the load ended.
            mMetaNameComboBox.removeActionListener(mOnTageNameSelected);
            mMetaNameComboBox.addActionListener(mOnTageNameSelected);
        }
    }

    private ActionListener mOnTageNameSelected = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            refreshCombos();
        }
    };

    /**
     * Rebuilds the value combo from mDefaultTagNames for the selected name, and leaves it
     * unchanged when the name combo is empty. For example, selecting a name mapped to ["A", "B"]
     * leaves the value combo holding A, then B.
     */
    private void refreshCombos(){
        if (mMetaNameComboBox.getItemCount() > 0) {
            String name = mMetaNameComboBox.getSelectedItem().toString();

            mMetaNameValueOptionsComboBox.removeAllItems();
            ArrayList<String> valueOptions = mDefaultTagNames.get(name);

            for (String option : valueOptions) {
                mMetaNameValueOptionsComboBox.addItem(option);
            }
        }
    }
}
