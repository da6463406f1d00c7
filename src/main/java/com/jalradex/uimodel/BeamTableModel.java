/*
 * Swing table model listing a calibration's beam settings, one row per beam: a 1-based beam
 * number, a formatted name with current, voltage and filter position, and the time. Only the time
 * column is reported editable, while setValueAt also handles a new config name by looking it up
 * among the available configs. After each applied edit the row is repainted and the registered
 * callback gets the row index and its current settings.
 */
package com.jalradex.uimodel;

import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.BeamSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeamTableModel extends AbstractTableModel {
    private static final Logger logger = LoggerFactory.getLogger(BeamTableModel.class);

    private String[] mColumnNames = {"Beam #", "Config (Current uA, Voltage keV, Filter)", "Time(sec)"};
    private BeamSettings[] mAvailableBeamConfigs;
    /**
     * Holds the rows; setData fills it from the given list, so row changes affect this list only,
     * not the caller's.
     */
    private ArrayList<BeamSettings> mCalibrationBeamConfigs = new ArrayList<>();
    private BeamConfigFileChangedInterface mCallback;
    /**
     * When true, changing a row's config first asks the user to confirm.
     */
    private boolean mCalibrationHasSpectraData;

    @Override
    public int getRowCount() {
        return mCalibrationBeamConfigs.size();
    }

    @Override
    public int getColumnCount() {
        return mColumnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            return String.valueOf(rowIndex + 1);
        }

        BeamSettings beamConfig = mCalibrationBeamConfigs.get(rowIndex);
        if (beamConfig != null) {
            switch (columnIndex) {
                case 1:
                    return String.format("%s (%.2f, %.2f, %d)", beamConfig.getName(), beamConfig.getCurrent(), beamConfig.getVoltage(), beamConfig.getFilterPosition());

                case 2:
                    // The cast drops any fractional part of the stored time.
                    return (int) beamConfig.getTime();
            }
        }

        return null;
    }

    @Override
    public String getColumnName(int column) {
        return mColumnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 2 ? Integer.class : String.class;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // should never happen
                return;

            case 1:
                String beamConfigName = (String) aValue;

                // An empty name repaints the row to discard the edit and skips the callback.
                if (StringUtils.isEmptyString(beamConfigName)) {
                    fireTableRowsUpdated(rowIndex, rowIndex);
                    return;
                }

                if(mCalibrationHasSpectraData) {
                    int response = JOptionPane.showConfirmDialog(MainFrame.mLayeredPane, "This action will affect the calibration curves, continue?", "Acquisition Settings", JOptionPane.OK_CANCEL_OPTION);
                    // Cancelling repaints the row so the old value shows again, and nothing
                    // changes.
                    if(response != JOptionPane.OK_OPTION) {
                        fireTableRowsUpdated(rowIndex, rowIndex);
                        return;
                    }
                }

                BeamSettings oldBeamConfig = mCalibrationBeamConfigs.get(rowIndex);
                BeamSettings newBeamConfig = null;
                for (BeamSettings xrfAcquisitionParams : mAvailableBeamConfigs) {
                    // The first available config with an exactly equal name is taken.
                    if (beamConfigName.compareTo(xrfAcquisitionParams.getName()) == 0) {
                        newBeamConfig = xrfAcquisitionParams;
                        break;
                    }
                }

                if (newBeamConfig != null) {
                    if(oldBeamConfig != null) {
                        // The matched object from the available array is itself stored and given
                        // the old row's time, so that array entry now carries this time too.
                        newBeamConfig.setTime(oldBeamConfig.getTime());
                    }

                    mCalibrationBeamConfigs.set(rowIndex, newBeamConfig);
                } else {
                    // The row is left unchanged, but the repaint and callback below still run.
                    MainFrame.showMessageDialog("Found beam config found for name: " + beamConfigName);
                }

                break;

            case 2:
                // Cleared time cell: repaint the row to drop the edit and skip the callback.
                if (aValue == null) {
                    fireTableRowsUpdated(rowIndex, rowIndex);
                    return;
                }
                try {
                    BeamSettings beamConfig = mCalibrationBeamConfigs.get(rowIndex);
                    // The value is cast to Integer, matching the Integer class reported for this
                    // column.
                    beamConfig.setTime((Integer) aValue);
                } catch (NumberFormatException nfe) {
                }
                break;
        }

        // Reached after a change or a failed lookup; the callback receives the row's current
        // settings.
        fireTableRowsUpdated(rowIndex, rowIndex);
        notifyListener(rowIndex, mCalibrationBeamConfigs.get(rowIndex));
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 2;
    }

    private void notifyListener(int beamIndex, BeamSettings beamConfig) {
        if (mCallback == null) {
            return;
        }

        mCallback.onBeamConfigFileChanged(beamIndex, beamConfig);
    }

    public void setCallback(BeamConfigFileChangedInterface callback) {
        mCallback = callback;
    }

    /**
     * Stores the available array by reference and copies the configs' elements into this model's
     * own list; a null list leaves the table empty.
     */
    public void setData(List<BeamSettings> configs, BeamSettings[] availableBeamConfigs, boolean hasSpectraData) {
        mAvailableBeamConfigs = availableBeamConfigs;
        mCalibrationBeamConfigs.clear();
        mCalibrationHasSpectraData = hasSpectraData;

        if (configs != null) {
            for (BeamSettings config : configs) {
                mCalibrationBeamConfigs.add(config);
            }
        }

        fireTableDataChanged();
    }

    /**
     * An index outside the row range throws from ArrayList.get.
     */
    public BeamSettings getBeamConfig(int beamIndex) {
        return mCalibrationBeamConfigs.get(beamIndex);
    }

    public interface BeamConfigFileChangedInterface {
        public void onBeamConfigFileChanged(int beamIndex, BeamSettings beamConfig);
    }
}
