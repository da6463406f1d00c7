/*
 * Lets the user choose how spectra are exported (file format, which spectra, and where the files
 * go), then confirm with Export. The caller builds the panel, passes it the hosting dialog through
 * setDialog, and reads the public radio buttons, the destination label and
 * mSettingsConfirmedByUser after the dialog closes. Export is the only control that sets that
 * flag, so closing the dialog any other way leaves it false. The Folder button both reads and
 * writes the shared last export directory in MainFrame.mConfigs.
 */
package com.jalradex.components;

import com.jalradex.MainFrame;
import com.jalradex.utils.UiUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class SpectrumExportPanel extends JPanel {
    private ButtonGroup mOutputFormatButtonGroup;
    public PBRadioButton mCSVFormat;
    public PBRadioButton mMCAFormat;

    private ButtonGroup mSelectionButtonGroup;
    public PBRadioButton mSelectedOnly;
    public PBRadioButton mSelectedTestWithShots;

    private ButtonGroup mOutputFolderButtonGroup;
    public PBRadioButton mSingleFolder;
    public PBRadioButton mGroupByTest;

    /**
     * Holds the chosen output directory as text; nothing is written to it until the user approves
     * a folder in the chooser.
     */
    public PBLabel mOutputDestination;

    /**
     * Filled by setDialog; Export disposes this dialog when one is set, and with none set Export
     * only raises the confirmation flag.
     */
    public JDialog mDialog = null;
    public boolean mSettingsConfirmedByUser = false;

    public SpectrumExportPanel(){

        // create button groups
        mCSVFormat = new PBRadioButton("CSV");
        mMCAFormat = new PBRadioButton("MCA");
        mOutputFormatButtonGroup = new ButtonGroup();
        mOutputFormatButtonGroup.add(mCSVFormat);
        mOutputFormatButtonGroup.add(mMCAFormat);
        // Each ButtonGroup keeps at most one of its pair selected; these setSelected calls give
        // the defaults the user first sees.
        mCSVFormat.setSelected(true);

        mSelectedOnly = new PBRadioButton("Average spectrum only");
        mSelectedTestWithShots = new PBRadioButton("All spectra");
        mSelectionButtonGroup = new ButtonGroup();
        mSelectionButtonGroup.add(mSelectedOnly);
        mSelectionButtonGroup.add(mSelectedTestWithShots);
        mSelectedOnly.setSelected(true);

        // lay out panels
        JPanel formatPanel = new JPanel(new MigLayout("fill"));
        formatPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Output Format", TitledBorder.LEFT, TitledBorder.TOP,
                formatPanel.getFont().deriveFont(Font.BOLD)));
        formatPanel.add(mCSVFormat, "split");
        // With MigLayout hidemode 3, a hidden MCA button takes up no space, so the CSV button
        // keeps its place.
        formatPanel.add(mMCAFormat, "hidemode 3");

        JPanel spectrumOptionsPanel = new JPanel(new MigLayout("fill"));
        spectrumOptionsPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Spectrum Options", TitledBorder.LEFT, TitledBorder.TOP,
                spectrumOptionsPanel.getFont().deriveFont(Font.BOLD)));
        spectrumOptionsPanel.add(mSelectedOnly, "");
        spectrumOptionsPanel.add(mSelectedTestWithShots, "");

        PBButton outputDirButton = new PBButton("Folder");
        outputDirButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doSetOutputDir();
            }
        });
        mOutputDestination = new PBLabel();
        mSingleFolder = new PBRadioButton("Export all spectra to same folder");
        mGroupByTest = new PBRadioButton("Create new folder for each test");
        mOutputFolderButtonGroup = new ButtonGroup();
        mOutputFolderButtonGroup.add(mSingleFolder);
        mOutputFolderButtonGroup.add(mGroupByTest);
        mSingleFolder.setSelected(true);

        JPanel outputOptionsPanel = new JPanel(new MigLayout("fill"));
        outputOptionsPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Output Options", TitledBorder.LEFT, TitledBorder.TOP,
                outputOptionsPanel.getFont().deriveFont(Font.BOLD)));
        outputOptionsPanel.add(outputDirButton, "split");
        outputOptionsPanel.add(UiUtils.addScrollPane(mOutputDestination), "grow, wrap");
        outputOptionsPanel.add(mSingleFolder, "split");
        outputOptionsPanel.add(mGroupByTest, "wrap");

        PBButton exportButton = new PBButton("Export");
        exportButton.addActionListener(actionEvent -> {
            mSettingsConfirmedByUser = true;
            if (mDialog != null){
                mDialog.dispose();
            }
        });

        // main panel
        setLayout(new MigLayout("fill"));
        add(formatPanel, "growx, pushx, wrap");
        add(spectrumOptionsPanel, "growx, pushx, wrap");
        add(outputOptionsPanel, "growx, pushx, wrap");
        add(exportButton, "align right");

        // spectrum selection is fixed to all spectra, deactivate buttons
        mSelectedOnly.setEnabled(false);
        mSelectedTestWithShots.setEnabled(false);
        mSelectedTestWithShots.setSelected(true);

    }

    /**
     * Opens a directory-only chooser starting at the last export folder. On approval the path is
     * stored in the shared config, so the next chooser opens there, and shown in the label;
     * cancelling or closing the chooser returns before either changes.
     */
    private void doSetOutputDir(){
        JFileChooser chooser = new JFileChooser(MainFrame.mConfigs.lastExportSpectrumDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Select Output Directory");

        int retval = chooser.showDialog(MainFrame.mLayeredPane, "Select");
        if (retval != JFileChooser.APPROVE_OPTION) return;

        MainFrame.mConfigs.lastExportSpectrumDir = chooser.getSelectedFile().getPath();
        mOutputDestination.setText(MainFrame.mConfigs.lastExportSpectrumDir);
    }

    public void setDialog(JDialog dialog){
        this.mDialog = dialog;
    }
}
