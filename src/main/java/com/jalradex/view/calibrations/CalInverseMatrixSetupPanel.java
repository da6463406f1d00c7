/*
 * A Swing panel for editing inverse-matrix setups. Each setup is a list of standards with region
 * bounds, and there is one per beam, or one per beam and config when the mode supports V2. The
 * panel saves every edit to the model, imports and exports all setups as JSON, and runs the
 * inverse-matrix computation in a background task. The last BaseSelectedEvent from the event bus
 * selects the mode configuration and model, and every action returns early or does nothing until
 * one has arrived. refresh rebuilds the combos and table from the database. Table edits come back
 * through onDataChanged. getAbsoluteBeamIndex turns the selected beam and config into the setup
 * index that every lookup uses.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.InverseMatrixSerializer;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.CalInverseMatrixTableModel;
import com.jalradex.common.GenericIMConfig;
import com.jalradex.components.ChooseInverseMatrixStandardPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.BeamSettingsUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.InverseMatrixConfigUtils;
import com.jalradex.utils.InverseMatrixCreateUtils;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.StandardUtils;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.DisplayInterface;
import com.jalradex.xrfnative.XRFFunk;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The table model calls back into this panel through onDataChanged, so edits in the table are
 * written to the current setup and saved at once.
 */
public final class CalInverseMatrixSetupPanel extends JPanel implements DisplayInterface, CalInverseMatrixTableModel.CalInverseMatrixTableModelCallBack {
    static Logger  logger = LoggerFactory.getLogger(CalInverseMatrixSetupPanel.class);
    private PBTable mSetupTable;
    private PBButton mAddButton;
    private PBButton mDeleteButton;
    private PBButton mImportButton;
    private PBButton mExportButton;

    private PBCheckBox mDebugCSVCheckbox;

    private JPanel mComputePanel;

    private PBLabel mBeamLabel;
    private DefaultComboBoxModel mBeamComboboxModel;
    private JComboBox mBeamCombobox;

    private PBLabel mIMConfigLabel;
    private DefaultComboBoxModel mIMConfigComboboxModel;
    private JComboBox mIMConfigComboBox;

    /**
     * Holds the rows shown for the current setup. Its list is copied back into the matching
     * InverseMatrixSetup after add, delete and edit.
     */
    private CalInverseMatrixTableModel mTableModel;

    /**
     * Position within the selected beam's config list. It stays 0 unless mIsUsingIMD is true.
     */
    private int mSelectedIMConfigIndex = 0;
    /**
     * Combo position of the selected beam. Outside V2 mode it is used directly as the setup's
     * beamIndex.
     */
    private int mSelectedBeamIndex = 0;
    /**
     * Set to true while refresh rebuilds the combos, so the config combo's listener ignores the
     * selection events that the rebuild fires.
     */
    private boolean mInitializeData = false;
    /**
     * True when the generic IM config lists config names for the selected beam. It decides whether
     * the config combo's index counts.
     */
    private boolean mIsUsingIMD = false;
    /**
     * Latest selection from the event bus. It stays null until the first event, and while it is
     * null the actions and refresh stop early.
     */
    private BaseSelectedEvent mBaseSelectedEvent = null;

    @Inject
    EventBus mGlobalEventBus;

    /**
     * Registering with the bus is what lets onBaseSelectedEvent receive selections. Until this
     * setter runs, the panel sees no events.
     */
    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    public CalInverseMatrixSetupPanel() {
        mTableModel = new CalInverseMatrixTableModel();
        mTableModel.setCallBack(this);

        // Every column class gets the same renderer. It draws a red top and bottom border on rows
        // that the table model reports as invalid.
        mSetupTable = new PBTable(mTableModel) {
            @Override
            public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
                return new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        JComponent retval = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                        // Sorting is enabled, so the view row is converted to the model row before
                        // the validity check. Without this, borders would land on the wrong rows
                        // after a sort.
                        boolean isValid = mTableModel.isRowValid(mSetupTable.convertRowIndexToModel(row));

                        if(!isValid) {
                            retval.setBorder(BorderFactory.createMatteBorder(1,0,1,0, Color.RED));
                        }
                        return retval;
                    }
                };
            }
        };
        mSetupTable.setAutoCreateRowSorter(true);
        // Sorts by the column at index 3 when the panel first shows.
        mSetupTable.getRowSorter().toggleSortOrder(3);
        JScrollPane scrollPane = new JScrollPane(mSetupTable);

        mBeamLabel = new PBLabel("Select A Beam:");
        mBeamComboboxModel = new DefaultComboBoxModel<>();
        mBeamCombobox = new PBComboBox<>(mBeamComboboxModel);
        mBeamCombobox.setFont(UiUtils.getPlainHelveticaFont(13));
        mBeamCombobox.addActionListener(e->{
            // A cleared combo reports -1, so the index falls back to 0. refresh then reloads the
            // config combo and the table for the new beam.
            mSelectedBeamIndex = mBeamCombobox.getSelectedIndex() < 0 ? 0 : mBeamCombobox.getSelectedIndex();
            refresh();
        });

        mIMConfigLabel = new PBLabel("Config:");
        mIMConfigComboboxModel = new DefaultComboBoxModel<>();
        mIMConfigComboBox = new PBComboBox<>(mIMConfigComboboxModel);
        mIMConfigComboBox.setFont(UiUtils.getPlainHelveticaFont(13));
        mIMConfigComboBox.addActionListener(e -> {
            if(!mInitializeData) {
                // The config index is taken from the combo only when configs are listed. With
                // "N/A" it stays 0, so the absolute index falls back to config 0 of the beam.
                mSelectedIMConfigIndex = mIsUsingIMD && (mIMConfigComboBox.getSelectedIndex() >= 0) ? mIMConfigComboBox.getSelectedIndex() : 0;
                if(mBaseSelectedEvent != null) {
                    ModeConfiguration modeConfiguration = getModeConfiguration();
                    // Reloads the table from the setup whose beamIndex equals the new absolute
                    // index, or clears it when no setup matches.
                    mTableModel.setData(getInverseMatrixParams(ModeConfigUtils.getModeConfigModel(modeConfiguration, mBaseSelectedEvent.mBaseName), getAbsoluteBeamIndex(modeConfiguration)));
                }
            }
        });

        mAddButton = new PBButton("Add");
        mAddButton.addActionListener(e -> doAdd());

        mDeleteButton = new PBButton("Delete");
        mDeleteButton.addActionListener(e -> doDelete());

        mImportButton = new PBButton("Import (json)");
        mImportButton.addActionListener(e -> doImport());

        mExportButton = new PBButton("Export (json)");
        mExportButton.addActionListener(e -> doExport());

        mDebugCSVCheckbox = new PBCheckBox("CSV Debug");

        PBButton computeInverseMatrixButton = new PBButton("Compute Inverse Matrix");
        computeInverseMatrixButton.addActionListener(e->doComputeInverseMatrix());

        // Holds the CSV checkbox and the compute button. refresh enables them together, and only
        // when the table model has a config.
        mComputePanel = new JPanel(new MigLayout("fill, insets 0 6 0 6"));

        mComputePanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        // hidemode 3 lets the checkbox take no space when refresh hides it in V2 mode.
        mComputePanel.add(mDebugCSVCheckbox, "split, hidemode 3");
        mComputePanel.add(computeInverseMatrixButton, "pushx");

        setLayout(new MigLayout("fill"));
        add(mBeamLabel, "split, hidemode 3, hidemode 3");
        add(mBeamCombobox, "W 150, H 35:35:35, hidemode 3");
        add(mIMConfigLabel, "split, hidemode 3, hidemode 3");
        add(mIMConfigComboBox, "W 150, H 35:35:35, hidemode 3");
        add(mAddButton, "split, H 35:35:35");
        add(mDeleteButton, "H 35:35:35");
        add(mImportButton, "H 35:35:35");
        add(mExportButton, "H 35:35:35");
        add(mComputePanel, "hidemode 3, H 35:35:35, wrap");
        add(scrollPane, "push, grow");
    }

    /**
     * The chooser dialog is modal, so setVisible blocks until the user closes it, and the selected
     * standards are read only after that.
     */
    private void doAdd() {
        NGXModel model = getModel();
        if (model != null) {
            javax.swing.JDialog dialog = DialogManager.borrowAModalDialog();
            ChooseInverseMatrixStandardPanel chooseInverseMatrixStandardPanel = new ChooseInverseMatrixStandardPanel(model);
            chooseInverseMatrixStandardPanel.setDialog(dialog);

            dialog.setTitle("Add Samples");
            dialog.setResizable(false);
            dialog.setContentPane(chooseInverseMatrixStandardPanel);
            dialog.setAlwaysOnTop(true);
            dialog.pack();
            dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
            dialog.setVisible(true);
            DialogManager.returnsADialog(dialog);

            List<NGXStandard> selectedStandards = chooseInverseMatrixStandardPanel.getSelectedStandards();

            List<InverseMatrixParams> newParams = new ArrayList<>();
            if (selectedStandards != null && !selectedStandards.isEmpty()) {
                //default region params and region type for the new samples
                JsonObject regionParams = new JsonObject();
                regionParams.add("sampleRate", new JsonPrimitive(0.1));
                regionParams.add("subtractBaseline", new JsonPrimitive("false"));
                String regionParamsAsString = regionParams.toString();
                for (NGXStandard selectedStandard : selectedStandards) {
                    InverseMatrixParams params = new InverseMatrixParams();
                    params.setStandard(selectedStandard);
                    params.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2);
                    params.setRegionMin(0.0);
                    params.setRegionMax(0.0);
                    params.setParams(regionParamsAsString);
                    newParams.add(params);
                }
                mTableModel.addParams(newParams);
            }

            // Takes the table's whole current list as returned by the model, not only the new
            // rows, so the setup is replaced as a whole.
            List<InverseMatrixParams> validParams = mTableModel.getInverseMatrixParams();

            InverseMatrixSetup setup = getInverseMatrixSetup(model, getAbsoluteBeamIndex(model.getModeConfiguration()));

            // A setup is created only if none exists for the current absolute index and at least
            // one standard was chosen. It gets that index and a V2 flag from the model type, and
            // is appended to the model's setups.
            if(setup == null && selectedStandards != null && !selectedStandards.isEmpty()) {
                setup = new InverseMatrixSetup();
                setup.setBeamIndex(getAbsoluteBeamIndex(model.getModeConfiguration()));
                setup.setV2(InverseMatrixConfigUtils.supportsV2Imd(model.getType()));
                model.getInverseMatrixSetups().add(setup);
            }

            if(setup != null) {
                setup.setParams(validParams);
            }

            // The model is saved even when the dialog was closed with nothing chosen.
            SqliteDbObjLoader.getInstance().writeModel(model);
        }
    }

    private void doDelete() {
        int response = JOptionPane.showConfirmDialog(MainFrame.mLayeredPane, "Are sure you want to delete selected sample(s)?");

        if(response != JOptionPane.YES_OPTION) {
            return;
        }

        // Selected view rows are mapped to model rows, because sorting makes the two orders
        // differ.
        int[] selectedRows = mSetupTable.getSelectedRows();
        if(selectedRows != null && selectedRows.length > 0) {

            int[] rowsToDelete = new int[selectedRows.length];
            for(int i = 0; i < selectedRows.length; i++) {
                rowsToDelete[i] = mSetupTable.convertRowIndexToModel(selectedRows[i]);
            }

            mTableModel.deleteItems(rowsToDelete);

            NGXModel model = getModel();

            // After the deletion, the remaining rows replace the params of the setup at the
            // current absolute index before the model is saved.
            InverseMatrixSetup setup = getInverseMatrixSetup(model, getAbsoluteBeamIndex(getModeConfiguration()));

            if(setup != null) {
                setup.setParams(mTableModel.getInverseMatrixParams());
            }

            SqliteDbObjLoader.getInstance().writeModel(model);
        } else {
            MainFrame.showMessageDialog("Nothing to delete");
        }
    }

    /**
     * Exports every setup of the model, covering all beams and configs, not only the one shown in
     * the table.
     */
    private void doExport() {
        if(mBaseSelectedEvent == null) {
            return;
        }

        ModeConfiguration modeConfiguration = getModeConfiguration();
        NGXModel model = ModeConfigUtils.getModeConfigModel(modeConfiguration, mBaseSelectedEvent.mBaseName);

        if(model == null) {
            MainFrame.showMessageDialog("Nothing to export.");
            return;
        }
        final Collection<InverseMatrixSetup> inverseMatrixSetups = model.getInverseMatrixSetups();

        if (inverseMatrixSetups == null || inverseMatrixSetups.isEmpty()) {
            MainFrame.showMessageDialog("Nothing to export.");
            return;
        }

        // Cancels any cell edit in progress, which drops its uncommitted value, before the file
        // dialog opens.
        disableTableEditingMode();

        final String saveAsName = model.getName() + "_InverseMatrixTemplate.json";

        final JFileChooser chooser = new JFileChooser(MainFrame.mConfigs.lastExportDirectory);
        chooser.setSelectedFile(new File(saveAsName));

        final int retrival = chooser.showSaveDialog(getRootPane());
        if (retrival != JFileChooser.APPROVE_OPTION)
            return;

        // Saves the chosen file's path as the starting point for the next file dialog.
        MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();
        BackgroundTask.runBackgroundTask(new BackgroundTask() {
            boolean success = false;

            @Override
            public void onBackground() {
                FileWriter writer = null;
                try {

                    // Copies each linked standard's name onto its param, so an import can find the
                    // standard again by name.
                    for (InverseMatrixSetup setup : inverseMatrixSetups) {
                        Collection<InverseMatrixParams> params = setup.getParams();
                        if (params != null) {
                            for (InverseMatrixParams param : params) {
                                NGXStandard standard = param.getStandard();
                                if (standard != null) {
                                    param.setStandardName(standard.getName());
                                }
                            }
                        }
                    }

                    final File outputFile = chooser.getSelectedFile();
                    writer = new FileWriter(outputFile.getAbsolutePath());

                    // Static and transient fields are left out of the written JSON.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT).create();
                    gson.toJson(inverseMatrixSetups, writer);

                    success = true;
                } catch (Exception e) {
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onAfter() {
                if (success) {
                    MainFrame.showMessageDialog("Exported successfully");
                } else {
                    MainFrame.showMessageDialog("Export Failed");
                }
            }
        });

    }

    /**
     * Runs in this order: cancel the edit, check that a base is selected, get the model, confirm
     * the overwrite, choose a .json file, then read it in the background. The file replaces all of
     * the model's setups.
     */
    private void doImport() {
        disableTableEditingMode();
        if (mBaseSelectedEvent == null)
            return;

        final ModeConfiguration modeConfiguration = getModeConfiguration();

        final NGXModel model = ModeConfigUtils.getModeConfigModel(modeConfiguration, mBaseSelectedEvent.mBaseName);
        if (model == null) {
            MainFrame.showMessageDialog("Nothing to export.");
            return;
        }

        if (!BaseFrame.getUserConfirmation(MainFrame.mLayeredPane, "WARNING: continue will override existing setup settings, continue?"))
            return;

        final JFileChooser chooser = new JFileChooser(MainFrame.mConfigs.lastExportDirectory);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileNameExtensionFilter("json", "json"));
        final int retrival = chooser.showOpenDialog(MainFrame.mLayeredPane);
        if (retrival != JFileChooser.APPROVE_OPTION)
            return;

        MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getParent();
        final File file = chooser.getSelectedFile();
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            boolean success = false;

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Importing Config ...");
            }

            @Override
            public void onBackground() {
                // try-with-resources closes the reader on success and on error.
                try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file)))) {
                    Gson gson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
                    // The file must hold a JSON array of setups. If parsing returns null, nothing
                    // is replaced but success is still set.
                    InverseMatrixSetup[] inverseMatrix = gson.fromJson(reader, InverseMatrixSetup[].class);

                    if (inverseMatrix != null) {
                        for (int i = 0; i < inverseMatrix.length; i++) {
                            Collection<InverseMatrixParams> invParams = inverseMatrix[i].getParams();
                            if (invParams != null) {
                                for (InverseMatrixParams param : invParams) {
                                    // Links each param back to a standard of this model by its
                                    // stored name, using whatever StandardUtils returns for that
                                    // name.
                                    NGXStandard std = (NGXStandard) StandardUtils.getMatchingStandard(model, param.getStandardName());
                                    param.setStandard(std);
                                }
                            }
                        }
                        model.setInverseMatrixSetups(Arrays.asList(inverseMatrix));
                        SqliteDbObjLoader.getInstance().writeModel(model);

                        final ModeConfiguration modeCfg = getModeConfiguration();
                        // Reloads the model from the database and picks the params for the current
                        // absolute index. The table update is posted with invokeLater so it runs
                        // on the Swing event thread.
                        final Collection<InverseMatrixParams> importedParams = getInverseMatrixParams(ModeConfigUtils.getModeConfigModel(modeCfg, mBaseSelectedEvent.mBaseName), getAbsoluteBeamIndex(modeCfg));
                        SwingUtilities.invokeLater(() -> mTableModel.setData(importedParams));
                    }

                    success = true;
                } catch (Exception e) {
                    logger.error("", e);
                    MainFrame.showMessageDialog("Config file read error.");
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // After a successful import, refresh rebuilds the combos and table from the saved
                // model.
                if (success) {
                    MainFrame.showMessageDialog("Imported");
                    refresh();
                } else {
                    JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "Import Failed.");
                }
            }
        });
    }

    private void doComputeInverseMatrix() {
        if(mBaseSelectedEvent == null) {
            MainFrame.showMessageDialog("No calibration data to compute.");
            return;
        }
        // Going ahead with invalid params happens only if the user declines to fix them. Answering
        // yes stops here so they can be fixed.
        if(mTableModel.areAnyParamsInvalid() && MainFrame.getUserConfirmation(MainFrame.mLayeredPane, "Some table params are invalid and will not be used, would you like to fix them before continuing?")) {
            return;
        }

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            boolean success = false;
            StringBuilder stringBuilder = new StringBuilder();

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Computing Inverse Matrix ...");
            }

            @Override
            public void onBackground() {
                final ModeConfiguration modeCfg = getModeConfiguration();

                //make sure we have the most up to date beamSettings
                Collection<BeamSettings> beamSettings = BeamSettingsUtils.getModifiedBeamSettings(mBaseSelectedEvent.mApplicationType, mBaseSelectedEvent.mModeConfigName);
                final NGXModel model = ModeConfigUtils.getModeConfigModel(modeCfg, mBaseSelectedEvent.mBaseName);

                // These early returns show their own message and leave the status text empty, so
                // onAfter adds no second dialog.
                if(model == null || beamSettings == null || beamSettings.size() == 0) {
                    MainFrame.showMessageDialog("No calibration data to compute.");
                    return;
                }

                if (MainFrame.isMining()) {
                    // In mining mode the compton baseline subtraction cfg file is deleted before
                    // the compute.
                    deleteCBSFile(model);
                }

                // V2 only: the model's region template is sent to the native library as JSON,
                // together with the IM cfg path. Any nonzero status from the native call stops the
                // compute.
                if(InverseMatrixConfigUtils.supportsV2Imd(modeCfg.getType())) {
                    List<InverseMatrixSerializer.DataStruct> inverseMatrixTemplate = ModelUtils.getInverseMatrixTemplate(model);
                    Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
                    final String inverseMatrixString = !inverseMatrixTemplate.isEmpty() ? gson.toJson(inverseMatrixTemplate) : "";
                    if(StringUtils.isEmptyString(inverseMatrixString)) {
                        MainFrame.showMessageDialog("Error creating regions definition string.");
                        return;
                    }

                    File imConfigFile = ModeConfigUtils.getConfigFile(modeCfg, "IM", ".cfg");

                    if(!imConfigFile.exists()) {
                        MainFrame.showMessageDialog(String.format("%s is missing", imConfigFile.getAbsolutePath()));
                        return;
                    }

                    int stat;
                    XRFFunk.setTubeType(MainFrame.mTubeType);

                    if ((stat = XRFFunk.initializeIMDforModeJSONRegions(imConfigFile.getAbsolutePath(), inverseMatrixString)) != 0) {
                        MainFrame.showMessageDialog(String.format("Error sending regions string. Check if %s is valid",imConfigFile.getAbsolutePath()));
                        return;
                    }
                }

                stringBuilder.append("Status:");

                Collection<InverseMatrixSetup> inverseMatrixSetups = model.getInverseMatrixSetups();
                if(inverseMatrixSetups != null) {
                    //validate params, and standards
                    for(InverseMatrixSetup imSetup: inverseMatrixSetups) {
                        for (InverseMatrixParams imParams : imSetup.getParams()) {
                            NGXStandard standard = imParams.getStandard();
                            double min = InverseMatrixCreateUtils.convertTokeV(MainFrame.mAppType, imParams.getRegionMin());
                            double max = InverseMatrixCreateUtils.convertTokeV(MainFrame.mAppType, imParams.getRegionMax());

                            if (standard == null) {
                                stringBuilder.append("\nInverse Matrix compute failed!\nStandard is null");
                                return;
                            }

                            // Bounds are compared in keV after conversion for the application
                            // type, by the table's own rule. A failing range is written to
                            // the status text but does not stop the compute.
                            if(!CalInverseMatrixTableModel.isKeVRangeValid(min, max)) {
                                stringBuilder.append("\n Inverse Matrix compute failed! ").append(imParams.getStandard().getName()).append(" for beam ").append(imSetup.getBeamIndex() + 1).append(" has invalid range \n");
                            }

                            List<NGXAcquisition> acquisitionsPerStandard = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());

                            if (acquisitionsPerStandard != null && acquisitionsPerStandard.size() > 1) {
                                stringBuilder.append("\nInverse Matrix compute failed!\nMultiple Spectrum: " + standard.getName());
                                return;
                            }
                        }
                    }

                    // The setups are indexed by position in the non-V2 branch, so a List is used
                    // as is and any other collection is copied into one.
                    List<InverseMatrixSetup> inverseMatrixTemplate = inverseMatrixSetups instanceof List ? (List)inverseMatrixSetups : new ArrayList<>(inverseMatrixSetups);

                    boolean isV2Imd = InverseMatrixConfigUtils.supportsV2Imd(modeCfg.getType());
                    // These sets collect warnings across every computeInverseMatrix call, and are
                    // reported once after all beams finish.
                    Set<AtomicElement> badPureShotElements = new HashSet<>();
                    Set<Integer> badOtherShots = new HashSet<>();

                    // In V2 mode each beam has several configs, and the absolute config index maps
                    // (beam, config) to the setup with that beamIndex. Configs without a setup
                    // are skipped silently. "Success" is appended once per beam, after its last
                    // config.
                    for(int i = 0; i < beamSettings.size(); i++) {
                        try {
                            if(isV2Imd) {
                                stringBuilder.append("\n Beam ").append(i + 1).append(": ");
                                // Example of the "Success" rule: with 3 configs and no setup for j
                                // = 2, the last config is skipped and no "Success" is appended for
                                // that beam.
                                int numConfigs = InverseMatrixConfigUtils.getNumConfigForBeam(modeCfg, i);
                                for (int j = 0; j < numConfigs; j++) {
                                    int absoluteConfigIndex = InverseMatrixConfigUtils.getAbsoluteConfigIndex(modeCfg, i, j);
                                    InverseMatrixSetup inverseMatrixSetup = getInverseMatrixSetup(model, absoluteConfigIndex);
                                    if (inverseMatrixSetup == null) {
                                        continue;
                                    }
                                    // A setup with no params is reported as "No Regions Table" and
                                    // skipped.
                                    if (inverseMatrixSetup == null || inverseMatrixSetup.getParams() == null || inverseMatrixSetup.getParams().size() == 0) {
                                        stringBuilder.append("No Regions Table  ");
                                        continue;
                                    }
                                    // The CSV debug flag is always false here. refresh hides that
                                    // checkbox in V2 mode.
                                    InverseMatrixCreateUtils.computeInverseMatrix(modeCfg, model, i, j, inverseMatrixSetup, false, isV2Imd, badPureShotElements, badOtherShots);

                                    if (j == numConfigs - 1) {
                                        stringBuilder.append("Success  ");
                                    }
                                }
                            } else {
                                // Setups are matched to beams by list position, while the label
                                // uses the setup's own beamIndex. Example: with setups of
                                // beamIndex 0 and 2 and three beam settings, i = 1 computes the
                                // second setup, labelled "Beam 3", and i = 2 is skipped.
                                if(i >= inverseMatrixTemplate.size()) {
                                    continue;
                                }

                                InverseMatrixSetup inverseMatrixSetup = inverseMatrixTemplate.get(i);
                                stringBuilder.append("\n Beam ").append(inverseMatrixSetup.getBeamIndex() + 1).append(": ");

                                if(inverseMatrixSetup == null || inverseMatrixSetup.getParams() == null || inverseMatrixSetup.getParams().size() == 0) {
                                    stringBuilder.append("No Regions Table  ");
                                    continue;
                                }

                                InverseMatrixCreateUtils.computeInverseMatrix(modeCfg, model, inverseMatrixSetup.getBeamIndex(), 0, inverseMatrixSetup, mDebugCSVCheckbox.isSelected(), isV2Imd, badPureShotElements, badOtherShots);
                                stringBuilder.append("Success  ");
                            }
                        } catch (Exception e) {
                            stringBuilder.append(String.format("Failed %s", e.getMessage()));
                            logger.error("Inverse Matrix Compute Failed.", e);
                            return;
                        }
                    }
                    
                    if(!badPureShotElements.isEmpty()) {
                        String badPureShots = "";
                        for(AtomicElement element : badPureShotElements) {
                            // Joins the element symbols with a space after each, as in "Fe Cu ".
                            badPureShots += element.symbol + " ";
                        }
                        MainFrame.showMessageDialog("Possible bad pure shots. Check log in jalradex/PossibleBadPureShot.csv. Elements: "+badPureShots);
                    }

                    if(!badOtherShots.isEmpty()) {
                        // The beam number shown is the combo's current selection plus one, not
                        // taken from the set of codes.
                        int beam = mSelectedBeamIndex+1;
                        for(Integer i : badOtherShots) {
                            // Only BALANCE_Z and AIR_ERROR_CODE_Z produce a message. Any other
                            // code in the set is ignored.
                            if(i == InverseMatrixCreateUtils.BALANCE_Z) {
                                MainFrame.showMessageDialog("Possible bad LE shot in beam " + beam);
                            } else if(i == InverseMatrixCreateUtils.AIR_ERROR_CODE_Z) {
                                MainFrame.showMessageDialog("Possible bad Air shot in beam " + beam);
                            }
                        }
                    }

                    // Only the non-V2 path writes the model back after computing.
                    if(!isV2Imd) {
                        model.setInverseMatrixSetups(inverseMatrixSetups);
                        SqliteDbObjLoader.getInstance().writeModel(model);
                    }
                    success = true;
                } else {
                    stringBuilder.append("Failed - no inverse matrix setup found");
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                if(success) {
                    // FPComputeProcess is uninitialized only after a successful run, before the
                    // status is shown.
                    FPComputeProcess.uninitialize();
                    MainFrame.showMessageDialog(stringBuilder.toString());
                } else if(stringBuilder.length() > 0) {
                    MainFrame.showMessageDialog(stringBuilder.toString());
                }
            }
        });
    }

    private void disableTableEditingMode() {
        TableCellEditor cellEdition = mSetupTable.getCellEditor();
        if (cellEdition != null) {
            cellEdition.cancelCellEditing();
        }
    }

    /**
     * Does nothing unless a base is selected and both the mode configuration's beam settings and
     * the model's setups are non-empty. In that case the table and combos keep their previous
     * contents.
     */
    private void refresh() {
        if(mBaseSelectedEvent == null) {
            return;
        }

        ModeConfiguration modeConfiguration = getModeConfiguration();
        Collection<BeamSettings> beamSettings = modeConfiguration != null ? modeConfiguration.getBeamSettings(): null;

        NGXModel model = ModeConfigUtils.getModeConfigModel(modeConfiguration, mBaseSelectedEvent.mBaseName);
        Collection<InverseMatrixSetup> inverseMatrixSetups = model!= null ? model.getInverseMatrixSetups(): null;

        if(modeConfiguration != null && beamSettings != null && !beamSettings.isEmpty() && inverseMatrixSetups != null && !inverseMatrixSetups.isEmpty()) {
            mInitializeData = true;
            // The compute panel is disabled here and enabled again at the end, once it is known
            // whether the table has a config.
            mComputePanel.setEnabled(false);
            mAddButton.setEnabled(true);
            mDeleteButton.setEnabled(true);
            mImportButton.setEnabled(true);
            mExportButton.setEnabled(true);

            mDebugCSVCheckbox.setVisible(!InverseMatrixConfigUtils.supportsV2Imd(modeConfiguration.getType()));
            mBeamComboboxModel.removeAllElements();
            mIMConfigComboboxModel.removeAllElements();

            mBeamLabel.setVisible(true);
            mBeamCombobox.setVisible(true);

            // Clamps a beam index left over from another mode configuration with fewer beams back
            // to 0.
            if(mSelectedBeamIndex >= beamSettings.size()) {
                mSelectedBeamIndex = 0;
            }

            GenericIMConfig genericIMConfig = InverseMatrixConfigUtils.getGenericIMConfig(modeConfiguration);

            // The generic IM config's three per-beam file lists are indexed by the selected beam.
            // If no generic config exists, the list stays empty and the combo shows "N/A".
            List<List<String>> beamConfigs = new ArrayList<>();
            if(genericIMConfig != null) {
                beamConfigs.add(genericIMConfig.inverse_matrix_file_beam1);
                beamConfigs.add(genericIMConfig.inverse_matrix_file_beam2);
                beamConfigs.add(genericIMConfig.inverse_matrix_file_beam3);
            }

            //don't list the AlloyLowVoltage beam for Aluminum mode
            boolean isAlMode = modeConfiguration.getType() == ApplicationType.Aluminum;

            for(BeamSettings beamSetting : beamSettings) {
                // In Aluminum mode the beam named AlloyLowVoltage, in any letter case, is left out
                // of the combo.
                if(isAlMode && beamSetting.getName().equalsIgnoreCase("AlloyLowVoltage")) {
                    continue;
                }
                mBeamComboboxModel.addElement(beamSetting.getName());
            }

            // Example: with beam index 1 and a beam-2 list of ["a", "b"], the combo shows a and b
            // and mIsUsingIMD becomes true.
            if(beamConfigs.size() > 0 && (beamConfigs.get(mSelectedBeamIndex) != null && beamConfigs.get(mSelectedBeamIndex).size() > 0)) {
                for(String config : beamConfigs.get(mSelectedBeamIndex)) {
                    mIMConfigComboboxModel.addElement(config);
                }
                mIsUsingIMD = true;
            } else {
                mIMConfigComboboxModel.addElement("N/A");
                mIsUsingIMD = false;
                mSelectedIMConfigIndex = 0;
            }

            mBeamCombobox.setSelectedIndex(mSelectedBeamIndex);
            // DefaultComboBoxModel selects the first element added to an empty model, so after a
            // rebuild the config index is normally 0.
            mSelectedIMConfigIndex = mIsUsingIMD && (mIMConfigComboBox.getSelectedIndex() >= 0) ? mIMConfigComboBox.getSelectedIndex() : 0;

            mTableModel.setData(getInverseMatrixParams(model, getAbsoluteBeamIndex(modeConfiguration)));
            // The callback is set again because onHide clears it.
            mTableModel.setCallBack(this);
            // Each child of the compute panel is enabled or disabled along with the panel, because
            // disabling a JPanel does not disable its children.
            mComputePanel.setEnabled(mTableModel.hasConfig());
            for(Component child : mComputePanel.getComponents()) {
                child.setEnabled(mTableModel.hasConfig());
            }
            mInitializeData = false;
        }
    }

    @Subscribe
    public void onBaseSelectedEvent(BaseSelectedEvent event) {
        // Only stores the selection. The panel updates on the next onDisplay or beam change.
        mBaseSelectedEvent = event;
    }

    /**
     * Returns true when invalid params exist and the user chooses to stay and fix them. It returns
     * false when nothing is invalid or the user leaves.
     */
    public boolean promptFixInvalidSetups() {
        if(mTableModel.areAnyParamsInvalid()) {
            return MainFrame.getUserConfirmation(MainFrame.mLayeredPane, "If you leave invalid setups will not be saved and invalid min/max changes will be reverted. \nWould you like to stay on this page and fix them?");
        }
        return false;
    }

    @Override
    public void onDisplay() {
        refresh();
    }

    @Override
    public void onHide() {
        // Empties both combos and the table. The callback is cleared before the data is dropped,
        // and refresh sets it again.
        mBeamComboboxModel.removeAllElements();
        mIMConfigComboboxModel.removeAllElements();
        mTableModel.clearCallBack();
        mTableModel.setData(null);
    }

    /**
     * Returns the first setup whose beamIndex matches, so among duplicates the earliest one wins.
     * It returns null when the model or its setups are null or nothing matches.
     */
    private static InverseMatrixSetup getIMSetupForBeam(NGXModel model, int beamModelIndex) {
        if(model != null && model.getInverseMatrixSetups() != null) {
            for (InverseMatrixSetup imSetup : model.getInverseMatrixSetups()) {
                if(imSetup.getBeamIndex() == beamModelIndex) {
                    return imSetup;
                }
            }
        }
        return null;
    }

    private InverseMatrixSetup getInverseMatrixSetup(NGXModel model, int beamIndex) {
        return getIMSetupForBeam(model, beamIndex);
    }

    private Collection<InverseMatrixParams> getInverseMatrixParams(NGXModel model, int beamIndex) {
        InverseMatrixSetup inverseMatrixSetup = getInverseMatrixSetup(model, beamIndex);
        // Returns null when no setup exists for the index, and the table model is then given null
        // data.
        return inverseMatrixSetup != null ? inverseMatrixSetup.getParams(): null;
    }

    /**
     * In V2 mode the selected beam and config are combined into one absolute config index.
     * Otherwise the beam's combo position is used as is. modeConfig must not be null.
     */
    private int getAbsoluteBeamIndex(ModeConfiguration modeConfig) {
        if(InverseMatrixConfigUtils.supportsV2Imd(modeConfig.getType())) {
            return InverseMatrixConfigUtils.getAbsoluteConfigIndex(modeConfig, mSelectedBeamIndex, mSelectedIMConfigIndex);
        } else {
            return mSelectedBeamIndex;
        }
    }

    private ModeConfiguration getModeConfiguration() {
        if(mBaseSelectedEvent == null) {
            return null;
        }
        // Loads the mode configuration from the database on every call, so each action sees saved
        // changes.
        SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
        return dbObjLoader.getModeConfiguration(mBaseSelectedEvent.mApplicationType, mBaseSelectedEvent.mModeConfigName);
    }

    private NGXModel getModel() {
        ModeConfiguration modeConfiguration = getModeConfiguration();
        return modeConfiguration != null && mBaseSelectedEvent != null ? ModeConfigUtils.getModeConfigModel(modeConfiguration, mBaseSelectedEvent.mBaseName) : null;
    }

    @Override
    public void onDataChanged() {
        // Copies the table's list into the setup at the current absolute index and saves the
        // model. If no setup matches, the model is saved without changes.
        NGXModel model = getModel();
        if (model != null) {
            InverseMatrixSetup setup = getInverseMatrixSetup(model, getAbsoluteBeamIndex(model.getModeConfiguration()));
            if (setup != null) {
                List<InverseMatrixParams> params = mTableModel.getInverseMatrixParams();
                setup.setParams(params);
            }
            SqliteDbObjLoader.getInstance().writeModel(model);
        }
    }

    private static void deleteCBSFile(NGXModel model) {
        ModeConfiguration modeCfg = model.getModeConfiguration();
        // Deletes the mode's compton baseline subtraction cfg file. The result of delete is
        // ignored, so a missing file is not an error.
        File cbsCalResultFile = ModeConfigUtils.getConfigFile(modeCfg, "comptonBaselineSubtraction", ".cfg");
        cbsCalResultFile.delete();
    }
}
