/*
 * Implements a Swing panel that lists beams in a table and, for Empirical and Water application
 * types, lets the user load beam acquisition configs from a JSON file, add a beam built from the
 * chosen config and delete the selected beam. The panel never changes the beam list itself:
 * selection, add and delete are handed to the BeamSelectedInterface callback, and the caller
 * pushes the resulting list back through setData. setData also fills the config combo from the
 * "BeamConfig" entry of the database settings, preselects a row, resizes the table and shows or
 * hides the controls. mSelectedBeamIndex is the shared state: table clicks and keys, setData and
 * refresh set it, while a combo change clears it. handleElementSelected uses it to pick one of
 * three element sets, and Delete uses it to pick the beam.
 */
package com.jalradex.components;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.MainFrame;
import com.jalradex.common.PBComboRenderer;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.Settings;
import com.jalradex.params.XRFAcquisitionParams;
import com.jalradex.uimodel.BeamTableModel;
import com.jalradex.utils.JSONConfigFile;
import com.jalradex.utils.SqliteDbObjLoader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeamConfigPanel extends JPanel {
    /**
     * Used only to record the reason a beam config file was rejected.
     */
    private static final Logger logger = LoggerFactory.getLogger(BeamConfigPanel.class);

    /**
     * Raw type, but it always holds mBeamsConfigModel, so its items are XRFAcquisitionParams;
     * loaded files and setData both add to it.
     */
    private final JComboBox mBeamConfigComboBox;
    private final DefaultComboBoxModel<XRFAcquisitionParams> mBeamsConfigModel;
    private final PBButton mBeamConfigsLoadButton;
    private final PBButton mAddBeamButton;
    private final PBButton mDeleteBeamButton;
    private final PBTable mTable;
    private final JScrollPane mScrollPane;
    private final BeamTableModel mTableModel;
    private BeamSelectedInterface mCallback;
    /**
     * Model row of the selected beam, or -1 for none; values 0, 1 and 2 map to the beam one, two
     * and three element sets.
     */
    private int mSelectedBeamIndex = -1;
    /**
     * Replaced on every setData call from the database settings and passed on to the table model;
     * null when the settings hold no beam configs.
     */
    private BeamSettings[] mAvailableBeamConfigs;

    /**
     * One set per beam index. Adding relies on AtomicElement equality, while removeElement matches
     * by symbol instead.
     */
    private final Set<AtomicElement> mBeamOneElements = new HashSet<>();
    private final Set<AtomicElement> mBeamTwoElements = new HashSet<>();
    private final Set<AtomicElement> mBeamThreeElements = new HashSet<>();


    /**
     * The panel expects setCallback before any combo action, because doOnBeamConfigSelected calls
     * it without a null check.
     */
    public interface BeamSelectedInterface {
        void onBeamSelected(int beamIndex, BeamSettings settings);

        void onBeamConfigSelected(XRFAcquisitionParams beamConfig);

        /**
         * The returned code only decides which message dialog, if any, doAddBeam shows.
         */
        AddBeamErrorCodes onAddBeam(BeamSettings settings);

        void onDeleteBeam(int beamIndex);
    }

    public enum AddBeamErrorCodes {
        SUCCESS,
        CONFIGURATION_ERROR,
        DUPLICATE_ERROR
    }

    /**
     * Fixes single selection in the model itself, so the table cannot hold a multi-row selection
     * even when the model is swapped in setSelectionEnabled.
     */
    public class ForcedListSelectionModel extends DefaultListSelectionModel {
        public ForcedListSelectionModel() {
            setSelectionMode(SINGLE_SELECTION);
        }
    }

    public BeamConfigPanel() {
        mTableModel = new BeamTableModel();
        mTable = new PBTable(mTableModel);
        mTable.setSelectionModel(new ForcedListSelectionModel());
        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Selection is read from the table when the press is delivered, rather than through a
        // selection listener, so only user input reports a beam; programmatic selection in setData
        // does not notify the callback.
        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                doBeamSelectionChanged();
            }
        });

        // Covers arrow-key navigation; release is used so the key's selection change has already
        // happened.
        mTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                doBeamSelectionChanged();
            }
        });

        // set default selection to first entry in table
        if (mTable.getRowCount() > 0) {
            mSelectedBeamIndex = 0;
        }

        // Columns keep the widths set by resizeColumnWidth, and the scroll pane scrolls sideways
        // instead of squeezing them.
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        mScrollPane = new JScrollPane(mTable);

        mBeamConfigsLoadButton = new PBButton("Load Beam Config");
        mBeamConfigsLoadButton.addActionListener((e) -> {
            doLoadBeamConfigs();
        });
        // All four controls stay hidden until setData sees an Empirical or Water application type.
        mBeamConfigsLoadButton.setVisible(false);
        /* Default model is an empty list */
        mBeamsConfigModel = new DefaultComboBoxModel<XRFAcquisitionParams>();
        mBeamConfigComboBox = new JComboBox<XRFAcquisitionParams>();
        mBeamConfigComboBox.setRenderer(new PBComboRenderer("Not Loaded"));
        mBeamConfigComboBox.setSelectedIndex(-1);
        mBeamConfigComboBox.setModel(mBeamsConfigModel);
        mBeamConfigComboBox.setEnabled(false);
        mBeamConfigComboBox.setVisible(false);
        // Every combo action tells the callback and drops the table selection, so Delete is
        // disabled until a row is picked again.
        mBeamConfigComboBox.addActionListener((e) -> {
            doOnBeamConfigSelected();
        });
        mAddBeamButton = new PBButton("Add from Beam Config");
        mAddBeamButton.addActionListener((e) -> {
            doAddBeam();
        });
        mAddBeamButton.setVisible(false);
        mDeleteBeamButton = new PBButton("Delete");
        mDeleteBeamButton.addActionListener((e) -> {
            doDeleteBeam();
        });
        mDeleteBeamButton.setVisible(false);
        JPanel controlPanel = new JPanel(new MigLayout("fill"));
        controlPanel.add(mBeamConfigsLoadButton, "cell 0 0, push, growx, wrap");
        controlPanel.add(mBeamConfigComboBox, "cell 0 1, push, growx, span 2, wrap");
        controlPanel.add(mAddBeamButton, "pushx, growx, span 2, wrap");
        controlPanel.add(mDeleteBeamButton, "pushx, growx, span 2");

        setLayout(new MigLayout("fill, insets 0"));
        add(mScrollPane, "growx, push");
        add(controlPanel, "growx, pushx");
    }

    /**
     * The chooser opens in the last used config directory, or in localDBDir when none is stored.
     * Cancelling changes nothing. Otherwise the old combo list is cleared before the file is read,
     * so a rejected file leaves the combo empty and disabled. A file is accepted only if it parses
     * as a non-empty JSON array and every object passes checkBeamConfigField for each required
     * field; only then is it bound to XRFAcquisitionParams[].
     */
    private void doLoadBeamConfigs() {
        JFileChooser chooser = new JFileChooser(!MainFrame.mConfigs.lastConfigDirectory.isEmpty() ? MainFrame.mConfigs.lastConfigDirectory: MainFrame.mConfigs.localDBDir);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileNameExtensionFilter("json", "json"));

        int retrieval = chooser.showOpenDialog(MainFrame.mLayeredPane);

        if (retrieval != JFileChooser.APPROVE_OPTION) {
            return;
        }

        if (mBeamsConfigModel.getSize() > 0) {
            mBeamsConfigModel.removeAllElements();
            // After the clear the combo has no selected item, so the callback is told the config
            // is now null.
            doOnBeamConfigSelected();
        }

        // Stored before validation, so even a rejected file sets the next starting directory.
        MainFrame.mConfigs.lastConfigDirectory = chooser.getSelectedFile().getParent();
        File beamConfigFile = chooser.getSelectedFile();

        XRFAcquisitionParams[] beamConfigs = null;
        String beamConfigFieldNames[] = null;
        boolean jsonReadingSuccess = true;
        String errorReadingMessage = null;

        if (!beamConfigFile.exists()) {
            errorReadingMessage = "No beams configuration file is found";
            jsonReadingSuccess = false;
        } else {
            try (FileReader beamConfigReader = new FileReader(beamConfigFile)) {
                // A top-level value that is not an array throws IllegalStateException here, which
                // ends up as "Incorrect File Type".
                JsonArray beamConfigArray = JsonParser.parseReader(beamConfigReader).getAsJsonArray();

                if (beamConfigArray == null || beamConfigArray.isEmpty()) {
                    errorReadingMessage = "No beam configurations are found";
                    jsonReadingSuccess = false;
                } else {
                    // Every beam config object must carry each of these fields.
                    beamConfigFieldNames = new String[] {"name", "keV", "uA", "filterPos"};

                    // Stops at the first bad field, so the message names only that one.
                    for (String fieldName: beamConfigFieldNames) {
                        try {
                            checkBeamConfigField(beamConfigArray, fieldName);
                        } catch (Exception ex) {
                            errorReadingMessage = String.format("Incorrect File Type.\nCannot get the beam config field [%s]", fieldName);
                            jsonReadingSuccess = false;
                            break;
                        }
                    }
                }
                if (jsonReadingSuccess) {
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    JSONConfigFile<XRFAcquisitionParams[]> jsonConfigFile = new JSONConfigFile(beamConfigFile);
                    beamConfigs = jsonConfigFile.load(XRFAcquisitionParams[].class);
                }
            } catch (IOException e) {
                errorReadingMessage = "Fail to read a configuration file";
                jsonReadingSuccess = false;
            } catch (JsonSyntaxException | IllegalStateException e) {
                errorReadingMessage = "Incorrect File Type";
                jsonReadingSuccess = false;
            }
        }
        
        if (!jsonReadingSuccess) {
            mBeamConfigComboBox.setEnabled(false);
            mAddBeamButton.setEnabled(false);
            logger.warn(errorReadingMessage);
            MainFrame.showMessageDialog(errorReadingMessage);
        } else {
            // Appended in file order; the first entry becomes the combo selection.
            for (XRFAcquisitionParams beamConfig: beamConfigs) {
                mBeamsConfigModel.addElement(beamConfig);
            }
            mBeamConfigComboBox.setEnabled(true);
            mBeamConfigComboBox.requestFocusInWindow();
            mAddBeamButton.setEnabled(true);
        }
    }

    /**
     * Walks every array element, skipping any that are not objects, and throws a bare Exception
     * when the field is an empty string, a negative number or a boolean. For example,
     * {"name":"A","keV":40,"uA":-5,"filterPos":1} fails on "uA". A missing field makes the lookup
     * return null, and a non-primitive value fails the cast; the resulting runtime exception
     * reaches the caller's catch(Exception) and is reported as the same bad-field message.
     */
    private void checkBeamConfigField(JsonArray beamConfigArray, String fieldName) throws Exception {
        Iterator<JsonElement> beamConfigIterator = beamConfigArray.iterator();
        boolean isFieldCheckSuccess = true;
        while (beamConfigIterator.hasNext()) {
            JsonElement beamConfig = beamConfigIterator.next();
            if (!beamConfig.isJsonObject())
                continue;
            JsonPrimitive beamConfigField = ((JsonObject) beamConfig).getAsJsonPrimitive(fieldName);
            if (beamConfigField.isJsonNull()) {
                isFieldCheckSuccess = false;
                break;
            }
            if (beamConfigField.isString()) {
                if (beamConfigField.getAsString().isEmpty()) {
                    isFieldCheckSuccess = false;
                    break;
                }
            } else if (beamConfigField.isNumber()) {
                if (beamConfigField.getAsInt() < 0) {
                    isFieldCheckSuccess = false;
                    break;
                }
            } else {
                isFieldCheckSuccess = false;
                break;
            }
        }
        if (!isFieldCheckSuccess) {   
            throw new Exception();
        }
    }

    /**
     * The selected item may be null, for example right after the list is cleared.
     */
    private void doOnBeamConfigSelected() {
        mCallback.onBeamConfigSelected((XRFAcquisitionParams) mBeamConfigComboBox.getSelectedItem());
        mTable.clearSelection();
        mSelectedBeamIndex = -1;
        mDeleteBeamButton.setEnabled(false);
    }

    /**
     * Copies current, voltage, filter position, the three count rates, name and test time from the
     * selected config into a new BeamSettings. The callback decides whether the beam is accepted.
     * SUCCESS shows nothing, and the other two codes each show their own message. With no
     * selection the method returns silently. The "no acquisition config" message appears when
     * there is no callback or the combo is empty.
     */
    private void doAddBeam() {
        if (mCallback != null && mBeamsConfigModel.getSize() > 0) {
            XRFAcquisitionParams beamConfig = (XRFAcquisitionParams) mBeamConfigComboBox.getSelectedItem();
            if (beamConfig == null)
                return;

            BeamSettings beamSettings = new BeamSettings();
            beamSettings.setCurrent(beamConfig.getCurrent());
            beamSettings.setVoltage(beamConfig.getVoltage());
            beamSettings.setFilterPosition(beamConfig.getFilterPos());
            beamSettings.setLowCountRate(beamConfig.getLowCountRate());
            beamSettings.setMaxCountRate(beamConfig.getMaxCountRate());
            beamSettings.setSetCountRate(beamConfig.getSetCountRate());
            beamSettings.setName(beamConfig.getName());
            beamSettings.setTime(beamConfig.getTestTime());

            // Without a known application type the new settings keep their default type.
            if (MainFrame.mAppType != null) {
                beamSettings.setType(MainFrame.mAppType);
            }

            AddBeamErrorCodes addBeamResult = mCallback.onAddBeam(beamSettings);

            // handle answer
            switch (addBeamResult) {
                case SUCCESS:
                    break;

                case CONFIGURATION_ERROR:
                    MainFrame.showMessageDialog("No Calibration found. Please check your configuration.");
                    break;

                case DUPLICATE_ERROR:
                    MainFrame.showMessageDialog("This beam config already exists. Please choose another one.");
                    break;
            }
        } else {
            MainFrame.showMessageDialog("No acquisition config found in database. Please return to home screen and import config.");
        }
    }

    /**
     * Only asks the callback; the row stays until the caller supplies a new list through setData.
     */
    private void doDeleteBeam() {
        if (mCallback != null && mSelectedBeamIndex >= 0) {
            mCallback.onDeleteBeam(mSelectedBeamIndex);
        }
    }

    /**
     * These add methods and the handlers below lock on the panel, so changes to the three sets
     * from different threads are serialised.
     */
    public synchronized void addBeamOneElement(AtomicElement element) {
        mBeamOneElements.add(element);
    }

    public synchronized void addBeamTwoElement(AtomicElement element) {
        mBeamTwoElements.add(element);
    }

    public synchronized void addBeamThreeElement(AtomicElement element) {
        mBeamThreeElements.add(element);
    }

    /**
     * Routes by the current beam index; with -1 or an index of 3 or more, the call is ignored. For
     * example, after row 1 is clicked, deselecting an element removes it from the beam two set.
     */
    public synchronized void handleElementSelected(AtomicElement element, boolean selected) {
        if( mSelectedBeamIndex == 0 ) {
            if(selected) {
                mBeamOneElements.add(element);
            }
            else {
                removeElement(mBeamOneElements, element);
            }
        }
        else if( mSelectedBeamIndex == 1 ) {
            if(selected) {
                mBeamTwoElements.add(element);
            }
            else {
                removeElement(mBeamTwoElements, element);
            }
        }
        else if( mSelectedBeamIndex == 2 ) {
            if(selected) {
                mBeamThreeElements.add(element);
            }
            else {
                removeElement(mBeamThreeElements, element);
            }
        }
    }

    /**
     * Matches by symbol, so an element is removed even when the instance passed in is a different
     * object with the same symbol.
     */
    private synchronized void removeElement(Set<AtomicElement> beamElements, AtomicElement element) {
        beamElements.removeIf(atomicElement -> atomicElement.symbol.equals(element.symbol));
    }

    /**
     * Converts the view row to the model row so a sorted table still reports the right beam. With
     * no row selected, the previous index is kept.
     */
    private void doBeamSelectionChanged() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            int beamIndex = mTable.convertRowIndexToModel(row);
            mSelectedBeamIndex = beamIndex;
            if (mCallback != null) {
                mCallback.onBeamSelected(beamIndex, mTableModel.getBeamConfig(beamIndex));
            }
        }
    }

    /**
     * Cancels instead of stopping, so any value being typed is discarded rather than written to
     * the model.
     */
    private void disableTableEditingMode() {
        TableCellEditor cellEdition = mTable.getCellEditor();
        if (cellEdition != null) {
            cellEdition.cancelCellEditing();
        }
    }

    public void setCallback(BeamSelectedInterface callback) {
        this.mCallback = callback;
    }

    public void setConfigFileChangedCallback(BeamTableModel.BeamConfigFileChangedInterface callback) {
        mTableModel.setCallback(callback);
    }

    /**
     * The combo is offered each available config whose name is not already in the table, plus the
     * selected beam's own config. Example: table A, B with B selected and available A, B, C gives
     * B and C. A config whose name the combo already holds is not added again.
     */
    public void setData(List<BeamSettings> configs, int selectedIndex, boolean hasSpectraData) {
        // Combo entries are not cleared here, so they build up across calls, and
        // addAcquisitionConfig filters out repeated names.
        mAvailableBeamConfigs = null;
        mAvailableBeamConfigs = this.getAcquisitionConfig();
        if (mAvailableBeamConfigs != null) {
            for (BeamSettings beamConfig: mAvailableBeamConfigs) {
                if (configs == null || configs.isEmpty()) {
                    addAcquisitionConfig(beamConfig);
                } else {
                    for (int i = 0; i < configs.size(); i++) {
                        // This check does not depend on i. It reads the panel's current index,
                        // which still holds the selection from before this call, because the new
                        // selectedIndex is applied further down.
                        if (mSelectedBeamIndex >= 0 && mSelectedBeamIndex < configs.size() && configs.get(mSelectedBeamIndex).getName().equals(beamConfig.getName())) {
                            addAcquisitionConfig(beamConfig);
                            break;
                        }

                        if (configs.get(i).getName().equals(beamConfig.getName())) {
                            break;
                        }
                        // Reached only when no earlier row had this name, meaning the config is
                        // not yet in the table.
                        if (i == configs.size() - 1) {
                            addAcquisitionConfig(beamConfig);
                        }
                    }
                }
            }
        }

        /*
         * Column Width can be larger than window Width.
         * Resize according to contents.
         */
        mTableModel.setData(configs, mAvailableBeamConfigs, hasSpectraData);
        resizeColumnWidth(mTable);

        /*
         * Preselect the requested beam configuration.
         */
        if (configs != null && configs.size() > 0) {
            // selectedIndex must be a valid row, because JTable throws IllegalArgumentException
            // for an index outside the table. The callback is not notified of this selection.
            mTable.setRowSelectionInterval(selectedIndex, selectedIndex);
            mSelectedBeamIndex = selectedIndex;
            mDeleteBeamButton.setEnabled(true);
        }

        if (MainFrame.mAppType == ApplicationType.Empirical || MainFrame.mAppType == ApplicationType.Water) {
            mBeamConfigsLoadButton.setVisible(true);
            mBeamConfigComboBox.setVisible(true);
            mAddBeamButton.setVisible(true);
            mDeleteBeamButton.setVisible(true);

            // Add needs at least one combo entry, and Delete needs at least one table row.
            if (mBeamsConfigModel.getSize() > 0) {
                mAddBeamButton.setEnabled(true);
            } else {
                mAddBeamButton.setEnabled(false);
            }

            if (mTableModel.getRowCount() > 0) {
                mDeleteBeamButton.setEnabled(true);
            } else {
                mDeleteBeamButton.setEnabled(false);
            }
        } else {
            mBeamConfigsLoadButton.setVisible(false);
            mBeamConfigComboBox.setVisible(false);
            mAddBeamButton.setVisible(false);
            mDeleteBeamButton.setVisible(false);
        }


        // Run after the column widths are set, because it sizes the pane from the table's
        // preferred width.
        resizeScrollPaneWithTable(mScrollPane, mTable);
    }

    /**
     * Scans the combo by name, using Objects.equals so two null names also count as a match, and
     * wraps the settings in a new XRFAcquisitionParams only when no entry has that name.
     */
    private void addAcquisitionConfig(BeamSettings beamConfig) {
        for (int i = 0; i < mBeamsConfigModel.getSize(); i++) {
            if (Objects.equals(mBeamsConfigModel.getElementAt(i).getName(), beamConfig.getName())) {
                return;
            }
        }
        mBeamsConfigModel.addElement(new XRFAcquisitionParams(beamConfig));
    }

    /**
     * Returns null when the loader has no settings or no acquisition config map. Gson also yields
     * null when the map has no "BeamConfig" entry. Otherwise that entry is parsed as a JSON array
     * of BeamSettings.
     */
    public BeamSettings[] getAcquisitionConfig() {
        Settings settings = SqliteDbObjLoader.getInstance().getSettings();
        if (settings == null) {
            return null;
        }
        Map<String, String> acquisitionConfigs = settings.getAcquisitionConfigs();
        if (acquisitionConfigs == null) {
            return null;
        }
        
        return new Gson().fromJson(acquisitionConfigs.get("BeamConfig"), BeamSettings[].class);
    }

    /**
     * Points element edits at the beam one set without changing the table's visible selection.
     */
    public void refresh() {
        mSelectedBeamIndex = 0;
    }

    /**
     * Column 1 is fixed at 300 and column 2 at 95. Any other column starts at its minimum width
     * and grows to the widest rendered cell plus one pixel. Each result is then raised to the
     * header's current width and capped at 300. For example, a widest cell of 120 gives 121, and a
     * header of 150 wide lifts that to 150.
     */
    public void resizeColumnWidth(JTable table) {
        final TableColumnModel columnModel = table.getColumnModel();
        for (int column = 0; column < table.getColumnCount(); column++) {
            int width = table.getColumnModel().getColumn(column).getMinWidth();

            if (column == 1) {
                width = 300;
            } else if (column == 2) {
                width = 95;
            } else {
                for (int row = 0; row < table.getRowCount(); row++) {
                    TableCellRenderer renderer = table.getCellRenderer(row, column);
                    Component comp = table.prepareRenderer(renderer, row, column);
                    width = Math.max(comp.getPreferredSize().width + 1, width);
                }
            }

            // Never narrower than the header column, capped at 300
            width = Math.max(width, (table.getTableHeader().getColumnModel().getColumn(column).getWidth()));
            if (width > 300) width = 300;
            columnModel.getColumn(column).setPreferredWidth(width);
        }
    }

    /**
     * Adds 6 pixels to the table's width and allows 20 pixels per row plus 31. For example, 3 rows
     * give a height of 91.
     */
    private void resizeScrollPaneWithTable(JScrollPane scrollPane, JTable table) {
        Double width = table.getPreferredSize().getWidth() + 6;
        int height = (table.getRowCount() * 20) + 31;
        scrollPane.setPreferredSize(new Dimension(width.intValue(), height));
    }

    /**
     * Enabling installs a new single-selection model, which drops any earlier row selection.
     * Disabling blocks both row selection and all table input.
     */
    public void setSelectionEnabled(boolean isEnabled) {
        mTable.setRowSelectionAllowed(isEnabled);
        mTable.setEnabled(isEnabled);
        if (isEnabled) {
            mTable.setSelectionModel(new ForcedListSelectionModel());
            mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
    }
}
