/*
 * Builds a calibration editor panel where the user picks an application type, then a model, and
 * views that model's metadata read-only or edits per-beam acquisition settings in a string table.
 * Choosing a type posts a CalibrationSelectedEvent and reloads the model list on a background
 * task. Choosing a model clicks the metadata button so its data shows at once. The acquisition
 * button builds one BeamSettingsButton per beam of the mode configuration and clicks the first.
 * Each beam button shows its settings as a key/value map, and table edits come back through
 * onStringTableValueChanged, which parses the map into the beam and writes the whole
 * configuration.
 */
package com.jalradex.view.ubobjecteditor;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.MainFrame;
import com.jalradex.common.ModelCellRenderer;
import com.jalradex.common.StringTableModel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.DisplayInterface;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the table model's callback, so every committed cell edit reaches
 * onStringTableValueChanged.
 */
public final class StringEditorPanel extends JPanel implements DisplayInterface, StringTableModel.StringTableModelCallback {
    private static final Logger logger = LoggerFactory.getLogger(StringEditorPanel.class);
    /**
     * Posted with false when model loading starts and with true when it finishes, so both events
     * carry the same text.
     */
    private final String WIP_LOADING_ALL_MSG = "Loading Calibrations ...";

    private StringTableModel mTableModel;

    private JTable mTable;

    private JPanel mModelPanel;
    private JPanel mBeamSettingsPanel;

    private JScrollPane mObjectEditPane;

    private ModelCellRenderer mAppTypeCellRenderer;
    private ModelCellRenderer mModelCellRenderer;

    /**
     * Each list gets a null first entry, and the selection handlers treat null as "nothing
     * selected".
     */
    private final DefaultComboBoxModel<ApplicationType> mAvailableAppTypeModel = new DefaultComboBoxModel<ApplicationType>();
    private final DefaultComboBoxModel<NGXModel> mEmpiricalModelModel = new DefaultComboBoxModel<NGXModel>();

    private PBComboBox<NGXModel> mModelComboBox;
    private PBComboBox<ApplicationType> mAppTypeComboBox;

    private PBButton mCalMetadataButton;
    private PBButton mCalAcquisitionParamButton;

    private ArrayList<JButton> mCalButtonGroup = new ArrayList<JButton>();
    private NGXModel mModel;
    private ApplicationType mSelectedAppType;

    /**
     * Filled from the current mode configuration when the acquisition view opens, then refilled
     * from the beam buttons, in button order, before each save.
     */
    private List<BeamSettings> mBeamSettingsList;
    private List<BeamSettingsButton> mBeamSettingsButtonGroup = new ArrayList<BeamSettingsButton>();

    /**
     * Metadata keys, put into a LinkedHashMap in the order the metadata button adds them.
     */
    private final String MODEL_METADATA_FP_ELEMENTS_KEY = "fpElements";

    private final String MODEL_METADATA_XCAL_OFFSET_PREFIX = "xCal Offset Elements Beam: ";

    private final String MODEL_METADATA_DIMENSION_KEY = "dimension";

    private final String MODEL_METADATA_DISPLAY_TYPE_KEY = "userPreferenceDisplayType";

    //these are the keys for the BeamSettings map
    private final String BEAM_SETTINGS_FIELD_FILTER_POS = "Filter Position";
    private final String BEAM_SETTINGS_FIELD_VOLTAGE = "voltage";
    private final String BEAM_SETTINGS_FIELD_CURRENT = "current";
    private final String BEAM_SETTINGS_FIELD_LOW_COUNT = "Low Count Rate";
    private final String BEAM_SETTINGS_FIELD_SET_COUNT = "Set Count Rate";
    private final String BEAM_SETTINGS_FIELD_MAX_COUNT = "Max Count Rate";
    private final String BEAM_SETTINGS_FIELD_ENABLED = "Enabled For PB";
    private final String BEAM_SETTINGS_FIELD_TIME = "PB test time";

    @Inject
    EventBus mGlobalEventBus;

    /**
     * Registers the panel on the bus as soon as it is injected; every post in this panel goes
     * through this field.
     */
    @Inject
    void setGlobalEventBus(EventBus globalEventBus) {
        this.mGlobalEventBus = globalEventBus;
        mGlobalEventBus.register(this);
    }

    @SuppressWarnings("unchecked")
	public StringEditorPanel() {
        mModelPanel = createModelPanel();
        mBeamSettingsPanel = new JPanel(new MigLayout("fill, align center"));


        mObjectEditPane = createUBObjectEditPanel();

        setLayout(new MigLayout("hidemode 3, fill"));

        add(mModelPanel, "pushx, growx, wrap");
        add(mBeamSettingsPanel, "hidemode 3, wrap, growx, wmax pref+10px, align center");
        add(mObjectEditPane, "push, grow, wrap");
    }

    private JScrollPane createUBObjectEditPanel() {
        mTableModel = new StringTableModel();
        // Without this callback, table edits would never be parsed back into beam settings or
        // saved.
        mTableModel.setCallback(this);

        mTable = new JTable(mTableModel);

        JScrollPane scrollPane = new JScrollPane(mTable);
        scrollPane.setBorder(BorderFactory.createTitledBorder(""));

        return scrollPane;
    }

    /**
     * Alloy types take the first stored configuration for the type, so they need a selected type
     * but no model; other types need a selected model. It assumes the loader returns at least one
     * configuration for an alloy type.
     */
    private ModeConfiguration getModeConfiguration() {

        ModeConfiguration modeConfiguration = null;

        if (mSelectedAppType.isAlloyType()) {
            modeConfiguration = SqliteDbObjLoader.getInstance().getModeConfigurationForType(mSelectedAppType).get(0);
        } else {
            modeConfiguration = mModel.getModeConfiguration();
        }

        return modeConfiguration;
    }

    @SuppressWarnings("unchecked")
    private JPanel createModelPanel() {
        mAppTypeCellRenderer = new ModelCellRenderer("-- Select An Application Type --");
        mAppTypeComboBox = new PBComboBox<ApplicationType>(mAvailableAppTypeModel);
        mAppTypeComboBox.setRenderer(mAppTypeCellRenderer);
        // Selection made in code with setSelectedItem or setSelectedIndex also reaches this
        // listener, as on any JComboBox, so refreshUI and loadEmpiricalModels drive these handlers
        // too.
        mAppTypeComboBox.addActionListener(e -> doComboAppTypeSelected());

        mModelCellRenderer = new ModelCellRenderer("-- Select A Model --");
        mModelComboBox = new PBComboBox<NGXModel>(mEmpiricalModelModel);
        mModelComboBox.setRenderer(mModelCellRenderer);
        mModelComboBox.addActionListener(e -> doComboModelSelected());

        // Gives the model combo a placeholder before any application type has been chosen.
        mEmpiricalModelModel.addElement(null);

        // Shows metadata with the table locked. The map holds fpElements, then one entry per xCal
        // row numbered from 1, then dimension and display type, so a model with two xCal rows
        // yields five entries in that order.
        mCalMetadataButton = createPBButton("Model Metadata", "Show Calibration Metadata", e -> {
            clearAcquisitionParams();

            mCalMetadataButton.setSelected(true);
            mTableModel.setEditable(false);

            String title = String.format("%s Metadata", mModel.getName());
            Map<String, String> modelMap = new LinkedHashMap<String, String>();

            //get the metadata out of the model
            modelMap.put(MODEL_METADATA_FP_ELEMENTS_KEY, getElementSymbolsFromAtomicNumberArray(mModel.getFpElements()));

            //get the xcal offset elements
            int [][] xCalOffSetElements = mModel.getXcalOffsetElements();
            // A model without xCal offsets adds no xCal entries, and the other metadata still
            // shows.
            if (xCalOffSetElements != null) {
                for (int i = 0; i < xCalOffSetElements.length; i++) {
                    modelMap.put(MODEL_METADATA_XCAL_OFFSET_PREFIX + (i+1), getElementSymbolsFromAtomicNumberArray(xCalOffSetElements[i]));
                }
            }

            modelMap.put(MODEL_METADATA_DIMENSION_KEY, String.valueOf(mModel.getDimension()));

            modelMap.put(MODEL_METADATA_DISPLAY_TYPE_KEY, String.valueOf(mModel.getUnit()));

            doShowObject(title, modelMap);
        });

        mCalAcquisitionParamButton = createPBButton("Acquisition Params", "Show Calibration Acquisition Params", e -> {
            // Clears the table before the beams are rebuilt, so no stale metadata stays editable.
            mTableModel.setTableObject(null);

            mCalMetadataButton.setSelected(false);
            mCalAcquisitionParamButton.setSelected(true);

            mTableModel.setEditable(true);

            ModeConfiguration modeConfiguration = getModeConfiguration();

            mBeamSettingsList = modeConfiguration.getBeamSettings();

            // Rebuilding from empty keeps repeated clicks from stacking duplicate beam buttons.
            mBeamSettingsButtonGroup.clear();
            mBeamSettingsPanel.removeAll();

            for (int i = 0; i < mBeamSettingsList.size(); i++) {
                BeamSettings settings = mBeamSettingsList.get(i);

                BeamSettingsButton button = new BeamSettingsButton(settings, i);
                mBeamSettingsButtonGroup.add(button);

                mBeamSettingsPanel.add(button, "growx, wmax pref+10px, align center");
            }

            // Clicking the first beam selects it and fills the table. A configuration with no
            // beams leaves the table empty.
            if (!mBeamSettingsButtonGroup.isEmpty()) {
                mBeamSettingsButtonGroup.get(0).doClick();
            }

            // Components were removed and added, so layout must be redone before the new buttons
            // appear.
            revalidate();
            repaint();
        });

        mCalButtonGroup.add(mCalAcquisitionParamButton);
        mCalButtonGroup.add(mCalMetadataButton);


        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.setBorder(BorderFactory.createTitledBorder("Calibration"));

        panel.add(mAppTypeComboBox, "pushx, growx");
        panel.add(mModelComboBox, "pushx, growx");

        panel.add(mCalMetadataButton, "pushx, growx");
        panel.add(mCalAcquisitionParamButton, "pushx, growx");

        return panel;
    }

    private PBButton createPBButton(String title, String toolTipText, ActionListener al) {
        PBButton ret = new PBButton(title);
        ret.setToolTipText(toolTipText);
        ret.addActionListener(al);
        return ret;
    }

    /**
     * Resets the table and the beam row, then reloads models for the new type; the placeholder
     * entry makes the type null.
     */
    private void doComboAppTypeSelected() {
        mSelectedAppType = (ApplicationType) mAppTypeComboBox.getSelectedItem();

        mTableModel.setTableObject(null);

        clearAcquisitionParams();

        // Alloy configurations don't depend on the model, so their acquisition button is enabled
        // straight away; other types wait for a model in doComboModelSelected.
        mCalAcquisitionParamButton.setEnabled(mSelectedAppType != null && mSelectedAppType.isAlloyType());

        mGlobalEventBus.post(new CalibrationSelectedEvent("", mSelectedAppType));

        loadEmpiricalModels();
    }

    /**
     * Runs both on user choice and when loadEmpiricalModels selects null. In the null case both
     * buttons are disabled for non-alloy types, and only metadata for alloy types.
     */
    private void doComboModelSelected() {
        mCalAcquisitionParamButton.setSelected(false);
        mModel = (NGXModel) mModelComboBox.getSelectedItem();
        mTableModel.setTableObject(null);

        final boolean modelIsNotNull = (mModel != null);
        mCalMetadataButton.setEnabled(modelIsNotNull);

        if (mSelectedAppType != null && !mSelectedAppType.isAlloyType())
            mCalAcquisitionParamButton.setEnabled(modelIsNotNull);

        // show calmodel metadata
        if (modelIsNotNull) {
            // Fires the metadata action so a chosen model shows its data without an extra click.
            mCalMetadataButton.doClick();
        }
    }

    private void doShowObject(String title, Map<String, String> objectMap) {
        // Commits any half-typed cell into the current map before the table object is replaced.
        disableTableEditingMode();
        mObjectEditPane.setBorder(BorderFactory.createTitledBorder(title));
        // The dialog only informs; the empty or null map is still set on the table.
        if (objectMap == null || objectMap.size() == 0) {
            MainFrame.showMessageDialog("No Value Found");
        }
        mTableModel.setTableObject(objectMap);
        doReValidateAndRepaintUI();
    }

    private void loadActiveApplicationTypes (){
        // The null first entry becomes the "-- Select An Application Type --" choice.
        mAvailableAppTypeModel.removeAllElements();

        List<ApplicationType> AppTypeList = SqliteDbObjLoader.getInstance().getActiveApplicationTypes();

        mAvailableAppTypeModel.addElement(null);
        for (ApplicationType m : AppTypeList) {
            mAvailableAppTypeModel.addElement(m);
        }

        mModelComboBox.setSelectedItem(mSelectedAppType != null ? mSelectedAppType : null);
    }

    @SuppressWarnings("serial")
    private void loadEmpiricalModels() {
        // fire work in progress start
        mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, false));

        // Cleared on the event thread before the task starts; onAfter puts the placeholder back.
        mEmpiricalModelModel.removeAllElements();

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            List<NGXModel> modelList;

            @Override
            public void onBackground() {
                // Runs off the event thread and reads the selected type. A null type yields an
                // empty list, leaving only the placeholder.
                modelList = mSelectedAppType != null ? SqliteDbObjLoader.getInstance().getModelsForMode(mSelectedAppType) :  new ArrayList<NGXModel>();
            }

            @Override
            public void onAfter() {
                super.onAfter();

                // Puts the placeholder back first, so null stays at index 0 ahead of the models.
                if (mEmpiricalModelModel.getSize() < 1) {
                    mEmpiricalModelModel.addElement(null);
                }

                for (NGXModel m: modelList) {
                    mEmpiricalModelModel.addElement(m);
                }

                // Triggers doComboModelSelected with null, which disables the metadata button
                // until the user picks a model.
                mModelComboBox.setSelectedItem(null);

                mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, true));
            }
        });
    }

    /**
     * The beam button list itself is kept; saving is gated on the acquisition button's selected
     * state, which this clears.
     */
    private void clearAcquisitionParams () {
        mCalAcquisitionParamButton.setSelected(false);
        mBeamSettingsPanel.removeAll();
    }

    /**
     * Returns the panel to the "nothing chosen" state each time it is shown or hidden.
     */
    private void refreshUI() {

        disableTableEditingMode();

        if(mAppTypeComboBox.getItemCount() > 0) {
            // Selecting index 0 picks the null placeholder, which runs doComboAppTypeSelected and
            // reloads an empty model list.
            mAppTypeComboBox.setSelectedIndex(0);
            mModelComboBox.removeAll();
        }

        mCalMetadataButton.setSelected(false);
        mCalMetadataButton.setEnabled(false);

        clearAcquisitionParams();
        mCalAcquisitionParamButton.setEnabled(false);

        mTableModel.setTableObject(null);
    }

    private void doReValidateAndRepaintUI() {
        revalidate();
        repaint();
    }

    // implements DisplayInterface
    @Override
    public void onDisplay() {
        // Types load before the reset, so the reset's selection of index 0 lands on the fresh
        // placeholder.
        loadActiveApplicationTypes();
        refreshUI();
    }

    // implements DisplayInterface
    @Override
    public void onHide() {
        // Posts the frame's current type with this panel as source, then resets the panel.
        mGlobalEventBus.post(new SelectedModelTypeEvent(MainFrame.mAppType,this));
        refreshUI();
    }

    /**
     * Writes every beam, not only the edited one: the list is rebuilt from all buttons in order,
     * set on the configuration, and written through the loader.
     */
    private void saveBeamSettings() {
        if (mCalAcquisitionParamButton.isSelected()) {

            mBeamSettingsList.clear();
            for (BeamSettingsButton button : mBeamSettingsButtonGroup) {
                mBeamSettingsList.add(button.getBeamSettings());
            }

            ModeConfiguration modeConfiguration = getModeConfiguration();

            modeConfiguration.setBeamSettings(mBeamSettingsList);

            SqliteDbObjLoader.getInstance().writeModeConfiguration(modeConfiguration);
        }
    }

    /**
     * Acts only in the acquisition view. There, at most one beam button is selected, since each
     * click unselects all the others first.
     */
    @Override
    public void onStringTableValueChanged() {

        Map<String, String> modelMap = mTableModel.getTableObject();

        if (mCalAcquisitionParamButton.isSelected()) {
            for (BeamSettingsButton button : mBeamSettingsButtonGroup) {
                if (button.isSelected()) {
                    // Parsing changes the button's own BeamSettings object and returns it, or null
                    // on bad input, in which case nothing is saved.
                    BeamSettings beamSettings = setBeamSettingsFromMap(modelMap, button.getBeamSettings());
                    if (beamSettings != null) {
                        button.setBeamSettings(beamSettings);
                        saveBeamSettings();
                    }
                    break;
                }
            }
        }
    }


    private void disableTableEditingMode() {
        //save any partially edited cell
        TableCellEditor cellEdition = mTable.getCellEditor();
        if (cellEdition != null) {
            cellEdition.stopCellEditing();
        }
    }

    //helper methods to convert between Map<String, String> and BeamSettings

    public String getElementSymbolsFromAtomicNumberArray(int [] elements) {
        if (elements == null) {
            return "";
        }

        StringBuilder retval = new StringBuilder();

        for (int i = 0; i < elements.length; i++) {
            final AtomicElement element = AtomicElement.getElementByAtomicNum(elements[i]);

            if (i != 0)
                retval.append(", ");

            retval.append(element.symbol);
        }

        return retval.toString();
    }

    /**
     * Fields are set one at a time on the passed object, so if a later value fails to parse, the
     * fields before it are already changed but nothing is saved.
     */
    private BeamSettings setBeamSettingsFromMap(Map<String, String> beamSettingsMap, BeamSettings beamSettings) {
        if (beamSettingsMap == null || beamSettingsMap.isEmpty() || beamSettings == null) {
            return null;
        }

        //validate the values
        try {
            // parseBoolean never throws: "TRUE" gives true, and "yes" or an empty cell gives
            // false.
            beamSettings.setEnabled(Boolean.parseBoolean(beamSettingsMap.get(BEAM_SETTINGS_FIELD_ENABLED)));
            beamSettings.setTime(Double.parseDouble(beamSettingsMap.get(BEAM_SETTINGS_FIELD_TIME)));
            // Filter position must be a whole number: "2" parses, but "2.0" throws
            // NumberFormatException and brings up the warning.
            beamSettings.setFilterPosition(Integer.parseInt(beamSettingsMap.get(BEAM_SETTINGS_FIELD_FILTER_POS)));
            beamSettings.setCurrent(Double.parseDouble(beamSettingsMap.get(BEAM_SETTINGS_FIELD_CURRENT)));
            beamSettings.setVoltage(Double.parseDouble(beamSettingsMap.get(BEAM_SETTINGS_FIELD_VOLTAGE)));
            beamSettings.setLowCountRate(Double.parseDouble(beamSettingsMap.get(BEAM_SETTINGS_FIELD_LOW_COUNT)));
            beamSettings.setMaxCountRate(Double.parseDouble(beamSettingsMap.get(BEAM_SETTINGS_FIELD_MAX_COUNT)));
            beamSettings.setSetCountRate(Double.parseDouble(beamSettingsMap.get(BEAM_SETTINGS_FIELD_SET_COUNT)));

            return beamSettings;

        } catch (NumberFormatException e) {
            MainFrame.showMessageDialog("Beam settings contain an invalid value: \n" + e.getMessage(), JOptionPane.WARNING_MESSAGE);
        }

        return null;
    }

    /**
     * Produces all eight keys for a non-null beam, with numbers in String.valueOf form (a current
     * of 1.5 gives "1.5"), which the parser reads back unchanged. A null beam gives an empty map.
     */
    private Map<String, String> getMapFromBeamSettings(BeamSettings beamSettings) {
        Map<String, String> retval = new HashMap<String, String>();

        if (beamSettings == null) {
            return retval;
        }

        retval.put(BEAM_SETTINGS_FIELD_CURRENT, String.valueOf(beamSettings.getCurrent()));
        retval.put(BEAM_SETTINGS_FIELD_VOLTAGE, String.valueOf(beamSettings.getVoltage()));
        retval.put(BEAM_SETTINGS_FIELD_FILTER_POS, String.valueOf(beamSettings.getFilterPosition()));
        retval.put(BEAM_SETTINGS_FIELD_LOW_COUNT, String.valueOf(beamSettings.getLowCountRate()));
        retval.put(BEAM_SETTINGS_FIELD_MAX_COUNT, String.valueOf(beamSettings.getMaxCountRate()));
        retval.put(BEAM_SETTINGS_FIELD_SET_COUNT, String.valueOf(beamSettings.getSetCountRate()));
        retval.put(BEAM_SETTINGS_FIELD_TIME, String.valueOf(beamSettings.getTime()));
        retval.put(BEAM_SETTINGS_FIELD_ENABLED, String.valueOf(beamSettings.getIsEnabled()));


        return retval;
    }


    /**
     * Inner class, so its clicks reach the panel's table, its button group and its edit-commit
     * step.
     */
    class BeamSettingsButton extends JButton {
        private BeamSettings mBeamSettings;
        private int mBeamIndex;

        public BeamSettingsButton(BeamSettings beamSettings, int beamIndex) {
            super(beamSettings.getName());

            mBeamSettings = beamSettings;
            mBeamIndex = beamIndex;

            // Commits pending edits, unselects every beam button including this one, then
            // reselects this one before showing its map.
            addActionListener(e -> {
                disableTableEditingMode();
                unselectOtherBeamSettingsButtons();
                setSelected(true);

                doShowObject("Acquisition Settings", getMapFromBeamSettings(mBeamSettings));
            });
        }

        public BeamSettings getBeamSettings() {
            return mBeamSettings;
        }

        /**
         * The label follows the beam name. The settings object is replaced after the label is
         * updated.
         */
        public void setBeamSettings(BeamSettings newBeamSettings) {
            setText(newBeamSettings.getName());
            mBeamSettings = newBeamSettings;
        }

        public int getBeamIndex() {
            return mBeamIndex;
        }

        private void unselectOtherBeamSettingsButtons(){
            for (BeamSettingsButton button : mBeamSettingsButtonGroup) {
                button.setSelected(false);
            }
        }
    }

}
