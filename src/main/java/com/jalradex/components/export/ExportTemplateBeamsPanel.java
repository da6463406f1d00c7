/*
 * Edits the beam part of an export: how many beams to export, and which per-beam fields (name,
 * voltage, current, filter position, real time, live time) are shown. It syncs both ways with a
 * Template, whose beam fields are ColumnItem entries matched by their content kind, and with
 * ResultExportSettings, which holds one flag per field. When the count text does not parse as an
 * int, the count falls back to DEFAULT_NUMBER_OF_BEAMS and the field background is set back to
 * white.
 */
package com.jalradex.components.export;

import com.jalradex.common.ResultExportSettings;
import com.jalradex.components.PBCheckBox;
import com.jalradex.export.template.ColumnItem;
import com.jalradex.export.template.Template;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.UiUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateBeamsPanel extends JPanel {
    /**
     * Fallback beam count used whenever the count text cannot be parsed as an integer.
     */
    public static final int DEFAULT_NUMBER_OF_BEAMS = 3;

    private final JTextField mBeamsToExport;
    private final PBCheckBox mNameCheckbox;
    private final PBCheckBox mVoltageCheckbox;
    private final PBCheckBox mCurrentCheckbox;
    private final PBCheckBox mFilterPositionCheckbox;
    private final PBCheckBox mRealTimeCheckbox;
    private final PBCheckBox mLiveTimeCheckbox;

    public ExportTemplateBeamsPanel() {
        setLayout(new MigLayout("fill"));
        UiUtils.setTitledBorder(this, "Beams");

        JLabel numBeamsLabel = new JLabel("Number of Beams");
        mBeamsToExport = new JTextField();
        // Validation runs after each key release, once the keystroke has already changed the text.
        mBeamsToExport.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                CommonUtils.validatePositiveNumber(mBeamsToExport);
            }
        });

        mNameCheckbox = new PBCheckBox("Name");
        mVoltageCheckbox = new PBCheckBox("Voltage");
        mCurrentCheckbox = new PBCheckBox("Current");
        mFilterPositionCheckbox = new PBCheckBox("Filter Position");
        mRealTimeCheckbox = new PBCheckBox("Real Time");
        mLiveTimeCheckbox = new PBCheckBox("Live Time");

        // Groups the six field check boxes under a light gray rounded line border, with a bold
        // title taken from the panel's font.
        JPanel displayPanel = new JPanel(new MigLayout("fill"));
        displayPanel.setBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Display",
                        TitledBorder.LEFT, TitledBorder.TOP,
                        displayPanel.getFont().deriveFont(Font.BOLD)));
        displayPanel.add(mNameCheckbox, "pushx, growx, wrap");
        displayPanel.add(mVoltageCheckbox, "pushx, growx, wrap");
        displayPanel.add(mCurrentCheckbox, "pushx, growx, wrap");
        displayPanel.add(mFilterPositionCheckbox, "pushx, growx, wrap");
        displayPanel.add(mRealTimeCheckbox, "pushx, growx, wrap");
        displayPanel.add(mLiveTimeCheckbox, "pushx, growx, wrap");

        // "split" keeps the label and the text field on one row, and "wrap" ends that row so the
        // Display group sits beneath it.
        add(numBeamsLabel, "split, pushx, growx");
        add(mBeamsToExport, "pushx, growx, wrap");
        add(displayPanel, "pushx, growx");
    }

    /**
     * Each item's content must be non-null, because a switch on a null enum throws. Items of other
     * kinds are skipped, and a box with no matching item keeps its current state.
     */
    public void updateUiFromTemplate(int beamsToExport, List<ColumnItem> beamFields) {
        mBeamsToExport.setText(String.valueOf(beamsToExport));
        for (ColumnItem columnItem : beamFields) {
            switch (columnItem.getContent()) {
                case BeamName:
                    mNameCheckbox.setSelected(columnItem.isSelected());
                    break;
                case Voltage:
                    mVoltageCheckbox.setSelected(columnItem.isSelected());
                    break;
                case Current:
                    mCurrentCheckbox.setSelected(columnItem.isSelected());
                    break;
                case FilterPosition:
                    mFilterPositionCheckbox.setSelected(columnItem.isSelected());
                    break;
                case RealTime:
                    mRealTimeCheckbox.setSelected(columnItem.isSelected());
                    break;
                case LiveTime:
                    mLiveTimeCheckbox.setSelected(columnItem.isSelected());
                    break;
            }
        }
    }

    /**
     * The beam count field stays editable in both states.
     */
    public void enableFields(boolean enabled) {
        mNameCheckbox.setEnabled(enabled);
        mVoltageCheckbox.setEnabled(enabled);
        mCurrentCheckbox.setEnabled(enabled);
        mFilterPositionCheckbox.setEnabled(enabled);
        mRealTimeCheckbox.setEnabled(enabled);
        mLiveTimeCheckbox.setEnabled(enabled);
    }

    /**
     * Any int passes, including "0" or "-2", while "abc", "" or "9999999999" fail. On failure the
     * text is replaced with "3", so a second call returns true.
     */
    public boolean isNumberOfBeamsValid() {
        try {
            Integer.parseInt(mBeamsToExport.getText());
            return true;
        } catch (NumberFormatException e) {
            mBeamsToExport.setText(String.valueOf(DEFAULT_NUMBER_OF_BEAMS));
            mBeamsToExport.setBackground(Color.white);
            return false;
        }
    }

    /**
     * Unlike isNumberOfBeamsValid, a bad count leaves the text as typed and only the template gets
     * the default. After that, each beam field item takes the state of its check box, and items of
     * other kinds are left alone.
     */
    public void updateTemplateFromUi(Template template) {
        try {
            template.setBeamsToExportCount(Integer.parseInt(mBeamsToExport.getText()));
        } catch (NumberFormatException e) {
            template.setBeamsToExportCount(DEFAULT_NUMBER_OF_BEAMS);
            mBeamsToExport.setBackground(Color.white);
        }

        for (ColumnItem columnItem : template.getBeamFields()) {
            switch (columnItem.getContent()) {
                case BeamName:
                    columnItem.setSelected(mNameCheckbox.isSelected());
                    break;
                case Voltage:
                    columnItem.setSelected(mVoltageCheckbox.isSelected());
                    break;
                case Current:
                    columnItem.setSelected(mCurrentCheckbox.isSelected());
                    break;
                case FilterPosition:
                    columnItem.setSelected(mFilterPositionCheckbox.isSelected());
                    break;
                case RealTime:
                    columnItem.setSelected(mRealTimeCheckbox.isSelected());
                    break;
                case LiveTime:
                    columnItem.setSelected(mLiveTimeCheckbox.isSelected());
                    break;
            }
        }
    }

    /**
     * Settings hold one flag per field, so no matching by content kind is needed, unlike the
     * template path.
     */
    public void updateUiFromSettings(ResultExportSettings settings) {
        mBeamsToExport.setText(String.valueOf(settings.getNumBeams()));
        mNameCheckbox.setSelected(settings.isExportingBeamName());
        mVoltageCheckbox.setSelected(settings.isExportingVoltage());
        mCurrentCheckbox.setSelected(settings.isExportingCurrent());
        mFilterPositionCheckbox.setSelected(settings.isExportingFilterPosition());
        mRealTimeCheckbox.setSelected(settings.isExportingRealTime());
        mLiveTimeCheckbox.setSelected(settings.isExportingLiveTime());
    }

    /**
     * Uses the same fallback as the template path: the text "abc" stores 3 in settings while the
     * field still shows "abc".
     */
    public void updateSettingsFromUi(ResultExportSettings settings) {
        try {
            settings.setExportNumBeams(Integer.parseInt(mBeamsToExport.getText()));
        } catch (NumberFormatException e) {
            settings.setExportNumBeams(DEFAULT_NUMBER_OF_BEAMS);
            mBeamsToExport.setBackground(Color.white);
        }
        settings.setExportingBeamName(mNameCheckbox.isSelected());
        settings.setExportingVoltage(mVoltageCheckbox.isSelected());
        settings.setExportingCurrent(mCurrentCheckbox.isSelected());
        settings.setExportingFilterPosition(mFilterPositionCheckbox.isSelected());
        settings.setExportingRealTime(mRealTimeCheckbox.isSelected());
        settings.setExportingLiveTime(mLiveTimeCheckbox.isSelected());
    }
}
