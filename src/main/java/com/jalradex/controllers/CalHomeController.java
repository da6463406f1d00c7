/*
 * Controller behind the calibration home view: it selects, creates, renames, copies, deletes,
 * exports and imports calibrations (mode configurations and the bases, or models, inside them)
 * through the SqliteDbObjLoader singleton. It reports back to the view through
 * mControllerInterface.onDataProvided and to other listeners through events posted on the global
 * event bus. Derivative calibrations are recalculated on a background task kept in one field, so
 * starting a new run first cancels the previous one if it is still live. Copying one base and
 * copying a whole configuration both go through copyCurvesAndMatrixSetups, which binds the copied
 * curves and matrix params to the copied standards by name. Export writes configurations as JSON
 * after storing each matrix param's standard name; import reads that JSON, rebuilds ranges and
 * reconnects standards by those names before writing. Several interface methods here return fixed
 * values or do nothing.
 */
package com.jalradex.controllers;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.MainFrame;
import com.jalradex.Unit;
import com.jalradex.components.XRFRasterSettingDialogPanel;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.ModelSelectedEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalHomeControllerInterface;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ElementBeamPriority;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITag;
import com.jalradex.uimodel.CalibrationItem;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CalibrationUtils;
import com.jalradex.utils.DatabaseUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.DisplaySettingsUtils;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.UiUtils;
import com.jalradex.utils.Utils;
import com.jalradex.view.calibrations.DerivativeCalCalculator;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.Range;

/**
 * Holds no data of its own apart from the derivative recalculation task; everything else is read
 * from the SqliteDbObjLoader singleton on each call, so no caching or refresh order has to be kept
 * between the public methods.
 */
public class CalHomeController extends BaseController implements CalHomeControllerInterface {

    /**
     * The derivative recalculation started most recently by selectModel or addDerivativeModel. It
     * is null until the first start, and it is kept so that the next start can cancel it when it
     * has not been canceled yet.
     */
    private BackgroundTask mCalculateDerivativeCalBackgroundTask;

    public CalHomeController() {
    }

    /**
     * Turns the view's request to add a calibration into ADD_NEW_NGX_CALIBRATION_MODEL for the
     * interface; any other action event falls to the default branch and is ignored.
     */
    @Override
    public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {
        switch (actionEvent) {
            case ADD_NEW_CALIBRATION_MODEL:
                mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.ADD_NEW_NGX_CALIBRATION_MODEL, null);
                break;

            default:
                break;
        }
    }

    /**
     * Uses the application type the frame is in right now, not a type passed by the caller.
     */
    public boolean isInHouseFPSupported() {
        return FPComputeProcess.isV2FpSupported(BaseFrame.mAppType);
    }

    /**
     * Derivative names are looked up as DerivativeCalModel, and nothing happens when none is
     * found. For a found derivative the recalculation is started in the background and the
     * selection events are posted right away, without waiting for the calculation to end.
     * Non-derivative names post CalibrationSelectedEvent first, and the further events depend on
     * the frame's mode.
     */
    public void selectModel(String modelName, boolean isDerivative, ApplicationType appType) {
        if (isDerivative) {
            final DerivativeCalModel model = SqliteDbObjLoader.getInstance().readDerivativeCalModel(modelName);
            if (model != null) {

                // Cancels the earlier recalculation if it is still live, before the field is
                // pointed at the new task.
                if (mCalculateDerivativeCalBackgroundTask != null && !mCalculateDerivativeCalBackgroundTask.isCanceled()) {
                    mCalculateDerivativeCalBackgroundTask.cancel();
                }
                // The overlay colour has alpha 0, so the loading overlay paints fully transparent.
                mCalculateDerivativeCalBackgroundTask = new OverlayLoadingBackgroundTask(null, null, new Color(0, 0, 0, 0)) {

                    @Override
                    public void onBackground() {
                        // The calculator instance comes from InstanceManager when the task runs,
                        // and the derivative captured from the outer method is what it calculates.
                        DerivativeCalCalculator dcc = (DerivativeCalCalculator)
                                InstanceManager.getInstance().get(DerivativeCalCalculator.class);
                        dcc.calculate(model);
                    }
                };
                BackgroundTask.runBackgroundTask(mCalculateDerivativeCalBackgroundTask);

                // The configuration is found by the name of the base model the derivative is built
                // on, not by the derivative's own name; with no such configuration the user is
                // told the derivative is invalid and no event is posted.
                ModeConfiguration selectedModeConfig = SqliteDbObjLoader.getInstance().getModeConfiguration(appType, model.getModel().getName());
                if (selectedModeConfig != null) {
                    // Posted in this order: the configuration as calibration, then the
                    // configuration with the derivative's name as base, then the derivative's name
                    // as selected model.
                    mControllerInterface.getGlobalEventBus().post(new CalibrationSelectedEvent(selectedModeConfig.getName(), appType));
                    mControllerInterface.getGlobalEventBus().post(new BaseSelectedEvent(selectedModeConfig.getName(), modelName, appType));
                    mControllerInterface.getGlobalEventBus().post(new ModelSelectedEvent(appType, modelName, this));
                } else {
                    BaseFrame.showMessageDialog(String.format("Derivative model: [%s] is invalid", modelName));
                }
            }
        } else {
            // Posted before the configuration lookup, so listeners get the selection even when no
            // configuration has this name.
            mControllerInterface.getGlobalEventBus().post(new CalibrationSelectedEvent(modelName, appType));
            ModeConfiguration selectedModeConfig = SqliteDbObjLoader.getInstance().getModeConfiguration(appType, modelName);
            if (selectedModeConfig != null) {
                // Alloy-based modes post nothing more here. Mining posts a base event with no base
                // name and the trailing true flag, then selects the configuration name itself as
                // the model.
                if (BaseFrame.isAlloyBasedMode() || BaseFrame.isMining()) {
                    if (BaseFrame.isMining()) {
                        mControllerInterface.getGlobalEventBus().post(new BaseSelectedEvent(selectedModeConfig.getName(), null, appType, true));
                        mControllerInterface.getGlobalEventBus().post(new ModelSelectedEvent(appType, selectedModeConfig.getName(), this));
                    }
                } else {
                    // Other modes take the first model of the configuration as the selected base;
                    // a configuration with a null or empty model list instead disables the FP
                    // button in the view and posts no base event.
                    Collection<NGXModel> models = selectedModeConfig.getModels();
                    if (models != null && !models.isEmpty()) {
                        mControllerInterface.getGlobalEventBus().post(new BaseSelectedEvent(selectedModeConfig.getName(), models.iterator().next().getName(), appType));
                        // Only empirical mode also posts the configuration name as the selected
                        // model.
                        if (BaseFrame.isEmpirical()) {
                            mControllerInterface.getGlobalEventBus().post(new ModelSelectedEvent(appType, selectedModeConfig.getName(), this));
                        }
                    } else {
                        mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.ENABLE_FP_BUTTON, false);
                    }
                }
            } else {
                // No configuration under this name: the name is still posted as the selected base,
                // with no model name.
                mControllerInterface.getGlobalEventBus().post(new BaseSelectedEvent(modelName, null, appType));
            }
        }
    }

    /**
     * Nothing happens unless confirmDelete is true on entry. For a non-derivative calibration that
     * has acquisitions the user is asked a second time and confirmDelete is overwritten with that
     * answer, which the later checks read. Derivatives are deleted without the second question,
     * and both kinds end in the same display-preference cleanup and view notification.
     */
    public void deleteModel(String modelName, boolean isDerivative, ApplicationType appType, ApplicationType viewAppType,
            boolean confirmDelete) {

        if (confirmDelete) {

            SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();
            if (isDerivative) {

                DerivativeCalModel derivativeModel = sqliteDbObjLoader.readDerivativeCalModel(modelName);
                if (derivativeModel != null) {
                    sqliteDbObjLoader.deleteDerivativeCalModel(derivativeModel);
                }
            } else {

                // With an empty set no second question is asked and confirmDelete stays true.
                // Example: a set of 12 ids starts the message with "will permanently delete 12
                // acquisitions".
                Set<Integer> acquisitionIds = SqliteDbObjLoader.getInstance().getAcquisitionIdsForCalibration(appType, modelName);
                if (acquisitionIds.size() > 0) {
                    // Adds one line per shared type other than appType itself, and only for a type
                    // whose count from getNumSharedAcq is above zero.
                    List<ApplicationType> sharedTypes = Utils.getSharedAppTypes(appType, false);
                    StringBuilder secondMessage = new StringBuilder("Deleting this calibration will permanently delete ").append(acquisitionIds.size()).append(" acquisitions.\n");
                    if (!sharedTypes.isEmpty()) {
                        for (ApplicationType sharedType : sharedTypes) {
                            if (!sharedType.equals(appType)) {
                                long numSharedAcq = SqliteDbObjLoader.getInstance().getNumSharedAcq(sharedType, acquisitionIds);
                                if (numSharedAcq > 0){
                                    secondMessage.append("It will also delete ").append(numSharedAcq).append(" acquisitions from the ").append(sharedType.name()).append(" calibration. \n");
                                }
                            }
                        }
                    }

                    secondMessage.append("This action cannot be undone. Are you sure you want to Continue?");
                    confirmDelete = BaseFrame.getUserConfirmation(BaseFrame.mLayeredPane, secondMessage.toString());
                }

                if (confirmDelete) {

                    // Clears the view's current calibration name before the records are removed.
                    mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.SET_VIEW_CALIBRATION_MODEL_NAME, null);

                    ModeConfiguration modeCfgToDelete = sqliteDbObjLoader.getModeConfiguration(appType, modelName);
                    // In mining, derivative calibrations whose base model belongs to this
                    // configuration (matched by configuration id) are deleted first, together with
                    // their display preferences.
                    if (BaseFrame.isMining()){
                        for (DerivativeCalModel derivativeCalModel : sqliteDbObjLoader.getDerivativeCalModels(appType)){
                            if (derivativeCalModel.getModel().getModeConfiguration().getId() == modeCfgToDelete.getId()){
                                sqliteDbObjLoader.deleteDerivativeCalModel(derivativeCalModel);
                                DisplaySettingsUtils.deleteModeConfigurationInDisplayPrefs(viewAppType, derivativeCalModel.getName());
                            }
                        }
                    }
                    // The configuration is deleted with the standard ids of its models, then its
                    // directory is handled with null as the new name, where renameModel passes the
                    // new name.
                    sqliteDbObjLoader.deleteModeConfiguration(modeCfgToDelete, Utils.getStdIds(modeCfgToDelete.getModels()));
                    ModeConfigUtils.renameOrDeleteModeConfigurationDirectory(appType, modelName, null);
                }
            }

            // Reached by both branches: a derivative confirmed on entry, and a non-derivative the
            // user confirmed. Both remove the display preferences under this name and tell the
            // view which calibration was deleted.
            if (confirmDelete) {
                DisplaySettingsUtils.deleteModeConfigurationInDisplayPrefs(viewAppType, modelName);

                mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.DELETE_CALIBRATION_MODEL, modelName);

            }
        }
    }

    /**
     * The name is looked up both as a configuration of the current application type and as a
     * derivative; either one found is enough, and both are passed on, one of them possibly null.
     */
    public void showAcquisitionSettings(String modelName) {
        ModeConfiguration modeConfiguration = SqliteDbObjLoader.getInstance().getModeConfiguration(BaseFrame.mAppType, modelName);
        DerivativeCalModel derivativeCalModel = SqliteDbObjLoader.getInstance().readDerivativeCalModel(modelName);
        if (modeConfiguration == null && derivativeCalModel == null) {
            BaseFrame.showMessageDialog("Unable to get config for: " + modelName);
        } else {
            doShowXFRAcquisitionSettings(modeConfiguration, derivativeCalModel);
        }
    }

    /**
     * setVisible(true) on the modal dialog blocks until it closes; only then is the panel's dialog
     * reference cleared and the borrowed dialog returned to DialogManager.
     */
    private void doShowXFRAcquisitionSettings(ModeConfiguration modeConfiguration, DerivativeCalModel derivativeCalModel) {
        XRFRasterSettingDialogPanel xrfRasterSettingDialogPanel = new XRFRasterSettingDialogPanel();
        xrfRasterSettingDialogPanel.setDataCalibration(modeConfiguration, derivativeCalModel);
        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setModal(true);
        xrfRasterSettingDialogPanel.setDialog(dialog);
        dialog.getContentPane().add(xrfRasterSettingDialogPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
        dialog.setVisible(true);
        xrfRasterSettingDialogPanel.setDialog(null);
        DialogManager.returnsADialog(dialog);
    }

    /**
     * Runs the FP calibration over every model of the named configuration; the configuration is
     * expected to exist for appType.
     */
    public void doFpCalibration(ApplicationType appType, String viewingModelName) {
        ModeConfiguration selectedModeConfig = SqliteDbObjLoader.getInstance().getModeConfiguration(appType, viewingModelName);
        FPComputeProcess.performCalibration(selectedModeConfig.getModels(), true);
    }

    public int doTurningsCalibration() {
        return FPComputeProcess.doTurningsCalibration();
    }

    /**
     * Names of the type's derivative calibrations in the order the loader returns them; an empty
     * list when there are none.
     */
    public List<String> getDerivativeModelsForType(ApplicationType appType) {
        List<String> derivCalModels = new ArrayList();
        for (DerivativeCalModel model : SqliteDbObjLoader.getInstance().getDerivativeCalModels(appType)) {
            derivCalModels.add(model.getName());
        }
        return derivCalModels;
    }

    public List<String> getModeConfigNamesForType(ApplicationType appType, boolean ensureValidModel) {
        return SqliteDbObjLoader.getInstance().getModeConfigNamesForType(appType, ensureValidModel);
    }

    public Object readDerivativeCalModel(String newModelName) {
        return SqliteDbObjLoader.getInstance().readDerivativeCalModel(newModelName);
    }

    /**
     * Creates a derivative from the named base, stores it and its display settings, starts its
     * recalculation in the background, then points the view at the new name and posts the same
     * three events selectModel posts for a derivative, with the base model's name as the
     * calibration.
     */
    @Override
    public void addDerivativeModel(ApplicationType appType, String existingCal, String newCalName) {
        NGXModel model = SqliteDbObjLoader.getInstance().getModel(appType, existingCal);
        final DerivativeCalModel dcm = DatabaseUtils.createDerivativeCalModel(model, newCalName);

        ModelUtils.updateModel(dcm);
        DisplaySettingsUtils.updateDisplaySettingsPreferences(appType, dcm.getName(), dcm.getModel().getDimension(),
                dcm.getUnit(), new DisplaySettingsController());

        // Same cancel-then-replace step as in selectModel, sharing the one task field, so a
        // selection and an addition also cancel each other's live run.
        if (mCalculateDerivativeCalBackgroundTask != null && !mCalculateDerivativeCalBackgroundTask.isCanceled()) {
            mCalculateDerivativeCalBackgroundTask.cancel();
        }
        mCalculateDerivativeCalBackgroundTask = new OverlayLoadingBackgroundTask(null, null, new Color(0, 0, 0, 0)) {
            @Override
            public void onBackground() {
                DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().
                        get(DerivativeCalCalculator.class);
                dcc.calculate(dcm);
            }
        };
        BackgroundTask.runBackgroundTask(mCalculateDerivativeCalBackgroundTask);

        mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.SET_VIEW_CALIBRATION_MODEL_NAME, newCalName);
        getModeConfigNamesForType(appType, false);
        mControllerInterface.getGlobalEventBus().post(new CalibrationSelectedEvent(dcm.getModel().getName(), appType));
        mControllerInterface.getGlobalEventBus().post(new BaseSelectedEvent(dcm.getModel().getName(), newCalName, appType));
        mControllerInterface.getGlobalEventBus().post(new ModelSelectedEvent(appType, newCalName, this));
    }

    /**
     * Writes the configuration before building its model, since the model refers to it. The
     * returned names are read right after the configuration is written, before any model is added.
     */
    public List<String> addNewModeConfiguration(String name, Dimension dimension, Unit unit, ApplicationType appType, ApplicationType viewAppType, String modelToCopyCfgFrom) {

        ModeConfiguration modeConfiguration = new ModeConfiguration();
        NGXModel modelToAdd;
        List<String> models = new ArrayList<>();
        modeConfiguration.setName(name);
        modeConfiguration.setType(appType);
        List<BeamSettings> defaultSettings = ModeConfigManager.getInstance().getDefaultBeamSettingsForAppType(appType);
        // With no default beam settings for the type, one default from the raster settings panel
        // is added to the returned list itself, so that list has to accept additions.
        if (defaultSettings.isEmpty()) {
            defaultSettings.add(XRFRasterSettingDialogPanel.getDefaultBeamSettings());
        }
        modeConfiguration.setBeamSettings(defaultSettings);

        SqliteDbObjLoader.getInstance().writeModeConfiguration(modeConfiguration);
        models = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(appType);

        // A model with the configuration's name is made only outside alloy-based modes and when
        // both dimension and unit are given; otherwise the configuration is stored without a
        // model, display settings or directory.
        if (!MainFrame.isAlloyBasedMode() && dimension != null && unit != null) {
            modelToAdd = new NGXModel();
            modelToAdd.setName(name);
            modelToAdd.setModeConfiguration(modeConfiguration);
            // Lead paint uses surface density in MgPerCmSq whatever dimension and unit were
            // passed.
            if (appType == ApplicationType.LeadPaint) {
                modelToAdd.setDimension(Dimension.SurfaceDensity.name());
                modelToAdd.setUnit(Unit.MgPerCmSq.name());
            } else {
                modelToAdd.setDimension(dimension.name());
                modelToAdd.setUnit(unit.name());
            }

            modelToAdd.setType(modeConfiguration.getType());
            SqliteDbObjLoader.getInstance().writeModel(modelToAdd);

            DisplaySettingsUtils.updateDisplaySettingsPreferences(viewAppType, modeConfiguration.getName(), modelToAdd.getDimension(),
                    modelToAdd.getUnit(), new DisplaySettingsController());

            ModeConfigUtils.createModeConfigurationDirectory(modeConfiguration);
        }
        return models;
    }

    /**
     * Writes one configuration as a one-element JSON array, the shape importCalibration reads as
     * ModeConfiguration[]. A null name shows a message; an unknown name or a canceled serial
     * number prompt returns without a message.
     */
    public void exportModel(ApplicationType appType, String modelName, Boolean isMultiple) {
        if (modelName != null) {

            List<ModeConfiguration> modeConfigurations = new ArrayList<>();
            ModeConfiguration modeConfiguration = SqliteDbObjLoader.getInstance().getModeConfiguration(appType, modelName);
            if (modeConfiguration == null) {
                return;
            }
            modeConfigurations.add(modeConfiguration);

            // The instrument serial number is prefixed to the exported file name
            String serialNumber = "";
            // Asks again while the answer is empty; Cancel returns null and ends the export.
            while (serialNumber.isEmpty()) {
                serialNumber = JOptionPane.showInputDialog("Enter Instrument Serial Number");
                if (serialNumber == null) {
                    return;
                }
            }

            // Example: serial SN123 and model Copper propose the file name SN123_Copper.json in
            // the chooser.
            String saveAsName = serialNumber+"_"+modelName + ".json";
            JFileChooser chooser = new JFileChooser(BaseFrame.mConfigs.lastExportDirectory);
            chooser.setSelectedFile(new File(saveAsName));
            int retrival = chooser.showSaveDialog(BaseFrame.mLayeredPane);
            if (retrival == JFileChooser.APPROVE_OPTION) {
            // Stores the chosen file's own path, not its folder, as the start location for the
            // next export or import chooser.
            BaseFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();
                FileWriter writer = null;
                try {
                    File outputFile = chooser.getSelectedFile();
                    writer = new FileWriter(outputFile.getAbsolutePath());
                    // Static and transient fields are left out; importCalibration uses the same
                    // exclusion, so both sides agree on the fields.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT).create();
                    // importCalibration links inverse matrix params and excluded standards back
                    // to the standards by these names. The collections below the models are
                    // read again on each pass, so the filled ones are set back to be written.
                    for (NGXModel model : modeConfiguration.getModels()) {
                        Collection<EmpiricalCurve> curves = model.getEmpiricalCurves();
                        for (EmpiricalCurve curve : curves) {
                            curve.getExcludedStandardNames();
                        }
                        model.setEmpiricalCurves(curves);
                        Collection<InverseMatrixSetup> setups = model.getInverseMatrixSetups();
                        for (InverseMatrixSetup setup : setups) {
                            Collection<InverseMatrixParams> params = setup.getParams();
                            for (InverseMatrixParams param : params) {
                                // Stores the standard's name in the param for import to find it
                                // again; a param without a standard throws here and ends in the
                                // Export Failed message.
                                param.setStandardName(param.getStandard().getName());
                            }
                            setup.setParams(params);
                        }
                        model.setInverseMatrixSetups(setups);
                    }
                    // The whole list is written through the writer, which the finally block
                    // closes, ignoring any error from close.
                    gson.toJson(modeConfigurations, writer);

                } catch (Exception e) {
                    // Any failure, including opening the file, lands here; a file already created
                    // stays on disk.
                    BaseFrame.showMessageDialog("Export Failed: " + e.getMessage());
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            MainFrame.showMessageDialog("No Calibration Model Selected.");
        }
    }

    /**
     * Refuses a name already in use. For a derivative only the derivative is renamed, and its base
     * model supplies unit and dimension for the display preferences. For a configuration the first
     * model is renamed as well outside alloy-based modes, then the configuration record and its
     * directory.
     */
    public void renameModel(ApplicationType appType, ApplicationType viewAppType, boolean isDerivative, String oldName, String newName) {
        ICalibrationModel ngxModel = null;
        SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();

        if (isDerivative) {
            DerivativeCalModel existedDerivativeModel = sqliteDbObjLoader.readDerivativeCalModel(newName);
            if (existedDerivativeModel != null) {
                MainFrame.showMessageDialog("Name already in use.");
                return;
            }
            // The derivative under oldName is expected to exist; its base model is kept aside for
            // the display-preference update below.
            DerivativeCalModel derivativeModel = sqliteDbObjLoader.readDerivativeCalModel(oldName);
            ngxModel = derivativeModel.getModel();
            derivativeModel.setName(newName);
            sqliteDbObjLoader.writeDerivativeCalModel(derivativeModel);
        } else {
            ModeConfiguration modeConfiguration = sqliteDbObjLoader.getModeConfiguration(appType, newName);
            if (modeConfiguration != null) {
                MainFrame.showMessageDialog("Name already in use.");
                return;
            }

            modeConfiguration = sqliteDbObjLoader.getModeConfiguration(appType, oldName);
            modeConfiguration.setName(newName);

            List<NGXModel> models = modeConfiguration.getModels();
            if (models != null && !models.isEmpty()) {
                ngxModel = models.get(0);
                // In alloy-based modes the first model keeps its name but still supplies unit and
                // dimension below.
                if (!MainFrame.isAlloyBasedMode() && ngxModel != null) {
                    ngxModel.setName(newName);
                    sqliteDbObjLoader.writeModel((NGXModel) ngxModel);
                }
            }

            // The old name goes along with the object that already carries the new name.
            sqliteDbObjLoader.renameModeConfiguration(modeConfiguration, oldName);
            ModeConfigUtils.renameOrDeleteModeConfigurationDirectory(appType, oldName, newName);
        }

        // Display preferences move to the new name only when a model was found; a configuration
        // without models keeps its preferences under the old name.
        if (ngxModel != null) {
            DisplaySettingsUtils.renameModeConfigurationInDisplayPrefs(viewAppType, oldName, newName,
                    ngxModel.getUnit(), ngxModel.getDimension());
        }
    }

    @Override
    public ICalibrationModel copyModel(ICalibrationModel origModel, String newName, boolean isSpectraShared) {
        // The base is copied into its own mode configuration the way copyModeConfiguration copies
        // each model. With isSpectraShared the copied standards share the original acquisitions.
        NGXModel model = (NGXModel) origModel;
        NGXModel newModel = new NGXModel();
        newModel.setName(newName);
        newModel.setType(model.getType());
        // The copy belongs to the same mode configuration as the original.
        newModel.setModeConfiguration(model.getModeConfiguration());
        newModel.setDimension(model.getDimension());
        newModel.setUnit(model.getUnit());
        newModel.setFpElements(model.getFpElements());
        newModel.setXcalOffsetElements(model.getXcalOffsetElements());

        // Keyed by name in insertion order, so the copy keeps the original standard order and
        // curves and params can be bound by name; two standards with the same name leave one entry
        // holding the later copy.
        Map<String, NGXStandard> standardMap = new LinkedHashMap<>();
        for (IStandard standard : model.getStandards()) {
            standardMap.put(standard.getName(), new NGXStandard(standard));
        }
        newModel.setStandards(new ArrayList<>(standardMap.values()));

        copyCurvesAndMatrixSetups(model, newModel, standardMap);

        // Written before any sharing, so the copied standards are stored by the time acquisitions
        // are linked to them.
        SqliteDbObjLoader.getInstance().writeModel(newModel);

        // Each acquisition of an original standard is linked to the copied standard of the same
        // name; nothing is cloned here, unlike copyModeConfiguration with withSpectra.
        if (isSpectraShared) {
            for (IStandard standard : model.getStandards()) {
                for (NGXAcquisition acq : SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId())) {
                    SqliteDbObjLoader.getInstance().shareAcquisitionWithStandard(acq, standardMap.get(standard.getName()));
                }
            }
        }
        return newModel;
    }

    @Override
    public Object getModelByAppTypeAndName(ApplicationType appType, String modelName) {
        return SqliteDbObjLoader.getInstance().getModeConfiguration(appType, modelName);
    }

    /**
     * Adds a base to an existing configuration; the object must be a ModeConfiguration, and unit
     * and dimension must be non-null because their names are stored. The new base is announced
     * through BaseSelectedEvent.
     */
    @Override
    public void addCalibrationModel(Object modeConfigObj, String name, Unit unit, Dimension dimension) {
        ModeConfiguration modeCfg = (ModeConfiguration) modeConfigObj;

        NGXModel modelToAdd;
        modelToAdd = new NGXModel();

        modelToAdd.setName(name);
        modelToAdd.setModeConfiguration(modeCfg);

        modelToAdd.setDimension(dimension.name());
        modelToAdd.setUnit(unit.name());
        modelToAdd.setType(modeCfg.getType());
        SqliteDbObjLoader.getInstance().writeModel(modelToAdd);

        mControllerInterface.getGlobalEventBus().post(new BaseSelectedEvent(modeCfg.getName(), name, modelToAdd.getType()));
        
    }

    /**
     * Returns a new list, so callers can add or remove entries without changing the
     * configuration's own list; the models in it are the same objects.
     */
    @Override
    public Collection<ICalibrationModel> getModelsForModeCfg(Object modeCfgObj) {
        ModeConfiguration modeCfg = (ModeConfiguration) modeCfgObj;

        return new ArrayList<>(modeCfg.getModels());
    }

    /**
     * Comparison ignores case: "Base1" counts as in use when "base1" exists.
     */
    @Override
    public boolean checkIfModelNameInUse(Collection<ICalibrationModel> bases, String name) {
        for (ICalibrationModel base : bases) {
            if (base.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the first base whose name matches oldName ignoring case; no match returns without
     * writing. In each of its standards every occurrence of oldName is replaced, but that replace
     * is case-sensitive: with oldName "Base1", a standard named "base1_std" keeps its name.
     */
    @Override
    public void renameModel(Collection<ICalibrationModel> bases, String oldName, String newName) {
        NGXModel renamedModel = null;
        for (ICalibrationModel base : bases) {
            if (base.getName().equalsIgnoreCase(oldName)) {
                renamedModel = (NGXModel) base;
                break;
            }
        }
        if (renamedModel == null) {
            return;
        }
        renamedModel.setName(newName);
        for (IStandard standard : renamedModel.getStandards()) {
            String oldStdName = standard.getName();
            standard.setName(oldStdName.replace(oldName, newName));
        }
        SqliteDbObjLoader.getInstance().writeModel(renamedModel);
    }

    /**
     * Deletes only the first base matching the name ignoring case, along with its standard ids; no
     * match does nothing.
     */
    @Override
    public void deleteModel(Collection<ICalibrationModel> bases, String nameToDelete) {
        for (ICalibrationModel base : bases) {
            if (base.getName().equalsIgnoreCase(nameToDelete)) {
                SqliteDbObjLoader.getInstance().deleteModel((NGXModel) base, Utils.getStdIds(base));
                break;
            }
        }

    }

    /**
     * Finds the configuration named modelName for the type, then its base named baseName.
     */
    @Override
    public ICalibrationModel getCalModel(ApplicationType appType, String modelName, String baseName) {
        return ModeConfigUtils.getModeConfigModel(ModeConfigUtils.getModeConfig(appType, modelName), baseName);
    }

    /**
     * Reports acquisition settings as available for every type and name.
     */
    @Override
    public boolean isAcquisitionSettingsAvailable(ApplicationType appType, String modelName) {
        return true;
    }

    /**
     * Reads back the file exportModel writes. Each calibration in it is added under its own name,
     * which must be of the current mode and not in use yet.
     */
    @Override
    public void importCalibration() {
        // Starts in the folder last used for export; canceling the chooser ends the import with
        // nothing changed.
        JFileChooser chooser = new JFileChooser(BaseFrame.mConfigs.lastExportDirectory);
        chooser.setFileFilter(new FileNameExtensionFilter("json", "json"));
        if (chooser.showOpenDialog(BaseFrame.mLayeredPane) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Any exception while reading or writing shows Import Failed; configurations written
        // before the failure stay written.
        try (FileReader reader = new FileReader(chooser.getSelectedFile())) {
            // Gson can't rebuild a Range's comparator, so it is skipped and each range is made
            // again below.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT).addDeserializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return clazz.equals(Comparator.class);
                }
            }).create();
            // The file must hold a JSON array of configurations; each one is checked, reconnected
            // and written on its own.
            for (ModeConfiguration modeConfiguration : gson.fromJson(reader, ModeConfiguration[].class)) {
                // A configuration of another application type, or whose name already exists for
                // the current type, is reported and skipped, and the loop goes on with the next.
                if (modeConfiguration.getType() != BaseFrame.mAppType
                        || SqliteDbObjLoader.getInstance().getModeConfiguration(BaseFrame.mAppType, modeConfiguration.getName()) != null) {
                    BaseFrame.showMessageDialog("Calibration " + modeConfiguration.getName() + " is of another mode or its name is already in use.");
                    continue;
                }
                for (NGXModel model : modeConfiguration.getModels()) {
                    // Maps names to the standards read from this model's JSON; with duplicate
                    // names the later standard wins.
                    Map<String, NGXStandard> standardMap = new HashMap<>();
                    for (IStandard standard : model.getStandards()) {
                        standardMap.put(standard.getName(), (NGXStandard) standard);
                    }
                    for (EmpiricalCurve curve : model.getEmpiricalCurves()) {
                        // Numerator and denominator regions are rebuilt in one pass; for example,
                        // a range read as 4.5 to 6.2 becomes Range.between(4.5, 6.2), which uses
                        // natural ordering.
                        List<EmpiricalCurveRegion> regions = new ArrayList<>(curve.getNumerator());
                        regions.addAll(curve.getDenominator());
                        for (EmpiricalCurveRegion region : regions) {
                            region.setRange(Range.between(region.getRange().getMinimum(), region.getRange().getMaximum()));
                        }
                        // The IR range is optional and stays null when the file has none.
                        if (curve.getIrRange() != null) {
                            curve.setIrRange(Range.between(curve.getIrRange().getMinimum(), curve.getIrRange().getMaximum()));
                        }
                        List<NGXStandard> excludedStandards = new ArrayList<>();
                        // A name with no standard in this model adds a null entry to the excluded
                        // list.
                        for (String name : curve.getExcludedStandardNames()) {
                            excludedStandards.add(standardMap.get(name));
                        }
                        curve.setStandardsToExclude(excludedStandards);
                    }
                    for (InverseMatrixSetup setup : model.getInverseMatrixSetups()) {
                        for (InverseMatrixParams param : setup.getParams()) {
                            // Each param is pointed at the read standard whose name exportModel
                            // stored; an unknown name leaves the param's standard null.
                            param.setStandard(standardMap.get(param.getStandardName()));
                        }
                    }
                }
                // Writes the configuration with its models in one call; display settings and the
                // directory are set up from the first model, and only when there is one.
                SqliteDbObjLoader.getInstance().writeModeConfiguration(modeConfiguration);
                if (!modeConfiguration.getModels().isEmpty()) {
                    DisplaySettingsUtils.updateDisplaySettingsPreferences(modeConfiguration.getType(), modeConfiguration.getName(),
                            modeConfiguration.getModels().get(0).getDimension(), modeConfiguration.getModels().get(0).getUnit(), new DisplaySettingsController());
                    ModeConfigUtils.createModeConfigurationDirectory(modeConfiguration);
                }
                // The view is told once per imported configuration.
                mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.ON_CALIBRATION_IMPORTED, modeConfiguration.getName());
            }
        } catch (Exception e) {
            BaseFrame.showMessageDialog("Import Failed: " + e.getMessage());
        }
    }

    /**
     * No tags are kept by this controller, so the list is always empty.
     */
    @Override
    public List<ITag> getAllTags(ApplicationType type, String modeCfgName) {
        return new ArrayList<>();
    }

    @Override
    public ITag getNewTagObject(ApplicationType applicationType, String modeCfgName, String tagName) {
        // No tag object is made here; callers get null.
        return null;
    }

    /**
     * Location tags are not handled; the call has no effect.
     */
    @Override
    public void setLocationTagId(int tagId, boolean enabled) {
    }

    @Override
    public String getCalModelStatus(ApplicationType appType, String calModelName) {
        // A base is not started while no standard has an acquisition, and completed once every
        // standard has its required shots.
        List<CalibrationItem> items = getFullCalModelStatus(appType, calModelName);
        // An unknown base or one without standards gives an empty list, and noneMatch on an empty
        // list is true, so that reports NOT_STARTED.
        if (items.stream().noneMatch(item -> item.getCompletedNum() > 0)) {
            return CalibrationUtils.NOT_STARTED;
        }
        // Example: items 0/3 and 2/3 give INCOMPLETE; items 3/3 and 5/4 give COMPLETED.
        return items.stream().allMatch(item -> item.getCompletedNum() >= item.getRequestedNum()) ? CalibrationUtils.COMPLETED : CalibrationUtils.INCOMPLETE;
    }

    /**
     * One row per standard of the base: its required shots and the acquisitions it has.
     */
    @Override
    public List<CalibrationItem> getFullCalModelStatus(ApplicationType appType, String calModelName) {
        List<CalibrationItem> items = new ArrayList<>();
        // Returns an empty list when no base of this name exists for the type.
        NGXModel model = SqliteDbObjLoader.getInstance().getModel(appType, calModelName);
        if (model != null) {
            for (IStandard standard : model.getStandards()) {
                int requested = standard.getNumRequiredShots();
                int completed = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId()).size();
                // Per standard: none done is NOT_STARTED, fewer than required is INCOMPLETE,
                // otherwise COMPLETED; a standard needing 0 shots with 0 done is still
                // NOT_STARTED.
                String status = completed == 0 ? CalibrationUtils.NOT_STARTED : completed < requested ? CalibrationUtils.INCOMPLETE : CalibrationUtils.COMPLETED;
                items.add(new CalibrationItem(standard.getName(), status, requested, completed));
            }
        }
        return items;
    }

    /**
     * Selecting DC standards is not handled by this controller.
     */
    @Override
    public void doSelectDcStandards(String modeCfgName) {
    }

    @Override
    public boolean isAtLeastOneDcStandardSelected(String modeConfigName) {
        return false;
    }

    /**
     * The factory fingerprint is not shown by this controller.
     */
    @Override
    public void doShowFactoryFingerPrint() {
    }

    /**
     * Tag changes are not stored by this controller.
     */
    @Override
    public void createOrUpdateTags(ApplicationType appType, String modeCfgName, Map<ITag, Boolean> updatedTags) {
    }

    @Override
    public List<String> getCalibrationNamesForType(ApplicationType appType) {
        // The base names of the mode, which a copied base's name is checked against.
        List<String> names = new ArrayList<>();
        for (NGXModel model : SqliteDbObjLoader.getInstance().getModelsForMode(appType)) {
            names.add(model.getName());
        }
        return names;
    }

    /**
     * Copies the model's curves, element beam priorities and inverse-matrix setups into newModel,
     * pointing them at the copied standards in standardMap.
     */
    private void copyCurvesAndMatrixSetups(NGXModel model, NGXModel newModel, Map<String, NGXStandard> standardMap) {
        // Each curve is rebuilt field by field; the IR range is reused, which is fine because
        // commons-lang3 ranges are immutable.
        List<EmpiricalCurve> newCurves = new ArrayList<>();
        for (EmpiricalCurve curve : model.getEmpiricalCurves()) {
            EmpiricalCurve newCurve = new EmpiricalCurve();
            newCurve.setAtomicElement(curve.getAtomicElement());
            newCurve.setDegree(curve.getDegree());
            // Coefficients may be null; a non-null array is cloned, so changing the copy's values
            // leaves the original's alone.
            if (curve.getCoefficients() != null) {
                newCurve.setCoefficients(curve.getCoefficients().clone());
            }
            newCurve.setCalRangeFactor(curve.getCalRangeFactor());
            newCurve.setFitting(curve.getFitting());
            newCurve.setBeamIndex(curve.getBeamIndex());
            newCurve.setName(curve.getName());
            newCurve.setForceZero(curve.isForceZero());
            newCurve.setAutoIrRange(curve.isAutoIrRange());
            newCurve.setIrRange(curve.getIrRange());

            // Excluded standards are found by name among the copies in standardMap; a name missing
            // from the map adds null.
            List<NGXStandard> excludedStandards = new ArrayList<>();
            for (NGXStandard std : curve.getStandardsToExclude()) {
                NGXStandard excluded =   standardMap.get(std.getName());
                excludedStandards.add(excluded);
            }
            newCurve.setStandardsToExclude(excludedStandards);
            
            // Numerator and denominator regions each get their own list of clones made by
            // Utils.cloneRegion.
            Collection<EmpiricalCurveRegion> numerator = new ArrayList<>();
            for (EmpiricalCurveRegion region : curve.getNumerator()) {
                EmpiricalCurveRegion num = Utils.cloneRegion(region);
                numerator.add(num);
            }
            Collection<EmpiricalCurveRegion> denominator = new ArrayList<>();
            for (EmpiricalCurveRegion region : curve.getDenominator()) {
                EmpiricalCurveRegion den = Utils.cloneRegion(region);
                denominator.add(den);
            }

            newCurve.setNumerator(numerator);
            newCurve.setDenominator(denominator);

            newCurves.add(newCurve);

        }
        newModel.setEmpiricalCurves(newCurves);
        Collection<InverseMatrixSetup> origIMSetups = model.getInverseMatrixSetups();
        List<InverseMatrixSetup> newIMSetup = new ArrayList<>();
        // Beam priorities are rebuilt from the element, beam index and priority of each original.
        List<ElementBeamPriority> newElementBeamPriorities = new ArrayList<>();
        for (ElementBeamPriority beamPriority : model.getElementBeamPriorities()) { 
            ElementBeamPriority ebp = new ElementBeamPriority();
            ebp.setAtomicElement(beamPriority.getAtomicElement());
            ebp.setBeamIndex(beamPriority.getBeamIndex());
            ebp.setPriority(beamPriority.getPriority());
            newElementBeamPriorities.add(ebp);
        }
        newModel.setElementBeamPriorities(newElementBeamPriorities);
        // Setup fields are taken from the original's getters; each param is a new object bound to
        // the copied standard whose name matches its original standard, which must not be null.
        for (InverseMatrixSetup imSetup : origIMSetups) {
            List<InverseMatrixParams> newParams = new ArrayList<>();
            InverseMatrixSetup newSetup = new InverseMatrixSetup();
            newSetup.setMatrix(imSetup.getMatrix());
            newSetup.setAirRates(imSetup.getAirRates());
            newSetup.setBeamIndex(imSetup.getBeamIndex());
            newSetup.setV2(imSetup.isV2());
            for (InverseMatrixParams param : imSetup.getParams()) {
                InverseMatrixParams newParam = new InverseMatrixParams();
                newParam.setParams(param.getParams());
                newParam.setElement(param.getElement());
                newParam.setRegionMax(param.getRegionMax());
                newParam.setRegionClass(param.getRegionClass());
                newParam.setRegionMin(param.getRegionMin());
                newParam.setStandard(standardMap.get(param.getStandard().getName()));
                newParams.add(newParam);
            }
            newSetup.setParams(newParams);
            newIMSetup.add(newSetup);
        }

        newModel.setInverseMatrixSetups(newIMSetup);
    }

    /**
     * Returns null unless the original's type allows multiple models. Every base and standard is
     * copied, curves and matrix setups are bound to the copies, the configuration is written,
     * display settings come from the first base, and the directory is copied. With withSpectra
     * each original standard's acquisitions are then cloned onto its copy.
     */
    @Override
    public IModeConfiguration copyModeConfiguration(IModeConfiguration original, ApplicationType newAppType, String newName, boolean withSpectra) {
        if (!original.getType().isMultipleModelType()) {
            return null;
        }

        ModeConfiguration origModeCfg = (ModeConfiguration) original;
        SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();

        // A null newAppType keeps the original's type.
        ApplicationType copyType = newAppType != null ? newAppType : origModeCfg.getType();

        ModeConfiguration copy = new ModeConfiguration();
        copy.setName(newName);

        copy.setType(copyType);

        // The same type reuses the original's beam settings list; another type gets copied
        // settings with new names.
        if (copyType == origModeCfg.getType()) {
            copy.setBeamSettings(origModeCfg.getBeamSettings());
        } else {
            List<BeamSettings> copySettings = new ArrayList<>();
            for (BeamSettings settings : origModeCfg.getBeamSettings()) {
                BeamSettings copySetting = new BeamSettings(settings);
                // Example: a setting "ModeA_Beam1" copied from configuration "ModeA" to a type
                // whose mode name is "Mode B" becomes "ModeB_Beam1", since spaces are removed
                // first.
                copySetting.setName(settings.getName().replace(origModeCfg.getName(), UiUtils.getModeName(newAppType).replaceAll(" ", "")));
                copySettings.add(copySetting);
            }
            copy.setBeamSettings(copySettings);
        }

        // Both maps cover all bases and are keyed by standard name, so the same name in two bases
        // shares one entry with the later copy winning, and each base's curves and params can also
        // find standards copied for earlier bases.
        Map<String, List<NGXAcquisition>> acquisitionsPerStandards = new HashMap<>();
        Map<String, NGXStandard> standardMap = new HashMap<>();

        List<NGXModel> newModels = new ArrayList<>();
        for (NGXModel model : origModeCfg.getModels()) {
            NGXModel newModel = new NGXModel();
            newModel.setType(copyType);
            // Example: base "Copper_Low" in configuration "Copper" copied as "Brass" becomes
            // "Brass_Low"; a base name without the configuration name keeps its name.
            String newModelName = model.getName().replace(origModeCfg.getName(), newName);
            newModel.setName(newModelName);
            newModel.setDimension(model.getDimension());
            newModel.setUnit(model.getUnit());

            newModel.setFpElements(model.getFpElements());
            newModel.setXcalOffsetElements(model.getXcalOffsetElements());
            Collection<? extends IStandard> origStandards = model.getStandards();

            List<IStandard> newStandards = new ArrayList<>();

            for (IStandard standard : origStandards) {
                IStandard newStandard = new NGXStandard(standard);
                newStandard.setType(copyType);
                newStandards.add(newStandard);

                // The original standard's acquisitions are read now and stored under the copy's
                // name, so they can be cloned onto that copy after it is written.
                List<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
                acquisitionsPerStandards.put(newStandard.getName(), acquisitions);
                standardMap.put(newStandard.getName(), (NGXStandard) newStandard);
            }
            newModel.setStandards(newStandards);

            copyCurvesAndMatrixSetups(model, newModel, standardMap);

            newModels.add(newModel);
        }

        copy.setModels(newModels);
        sqliteDbObjLoader.writeModeConfiguration(copy);

        // Null dimension and unit are passed on when the original has no bases.
        String dimension = !newModels.isEmpty() ? newModels.get(0).getDimension() : null;
        String unit = !newModels.isEmpty() ? newModels.get(0).getUnit() : null;

        DisplaySettingsUtils.updateDisplaySettingsPreferences(copy.getType(), copy.getName(), dimension, unit, new DisplaySettingsController());
        ModeConfigUtils.copyModeConfigDirectory(origModeCfg, copy);

        // Acquisitions are cloned only after the configuration and its standards are written, each
        // onto the copied standard with the matching name.
        if (withSpectra) {
            for (ICalibrationModel model : copy.getModels()) {
                for (IStandard newStd : model.getStandards()) {
                    List<NGXAcquisition> acquisitions = acquisitionsPerStandards.get(newStd.getName());
                    for (NGXAcquisition acq : acquisitions) {
                        Utils.cloneAcquisition(acq, (NGXStandard) newStd);
                    }
                }
            }
        }
        return copy;
    }

    /**
     * Returns the first base whose name matches modelName ignoring case, or null when none does.
     */
    @Override
    public ICalibrationModel findModelToCopy(Collection<ICalibrationModel> bases, String modelName) {

        ICalibrationModel modelToCopy = null;
        for (ICalibrationModel base : bases) {
            if (base.getName().equalsIgnoreCase(modelName)) {
                modelToCopy = base;
                break;
            }
        }
        return modelToCopy;
    }

}
