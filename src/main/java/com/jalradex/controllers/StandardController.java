/*
 * Creates, reads, updates and deletes standards, and links them to calibration models and to
 * acquisitions, with the SqliteDbObjLoader singleton as the data store. A standard lives inside a
 * calibration model, either an NGXModel reached through a ModeConfiguration or a
 * DerivativeCalModel, so most changes are saved by rewriting the whole owning model through
 * updateModel. Some paths also broadcast an InvalidateModelEvent. Standards that carry the same
 * name across the application types returned by Utils.getSharedAppTypes are treated as shared
 * copies. Acquisitions are either linked to a second standard (shared) or duplicated with
 * Utils.cloneAcquisition.
 */
package com.jalradex.controllers;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.MainFrame;
import com.jalradex.events.InvalidateModelEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITag;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.StandardUtils;
import com.jalradex.utils.TemplateImportUtils;
import com.jalradex.utils.Utils;
import com.jalradex.utils.XCalStandardUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This class handles the creation, update, and deletion of Standard objects and links a standard to other objects within the DB
 */
public class StandardController extends BaseController implements StandardControllerInterface {

    /**
     * create a new standard object (note, does not check state so only use for creates)
     *
     * @return a newly created standard object
     */
    @Override
    public IStandard createStandard() {
        // The standard is only constructed here; no model list or loader call is involved, so it
        // reaches storage only once it is added to a model that is written.
        return new NGXStandard();
    }

    /**
     * Gets all standards of the models that belong to a mode
     *
     * @param applicationType the mode to get the standards for
     * @return a list of all standards for a mode
     */
    @Override
    public List<IStandard> getStandardsForMode(ApplicationType applicationType) {
        // Results are not de-duplicated, so a standard object listed under two models appears once
        // for each model.
        List<IStandard> standards = new ArrayList<IStandard>();

        // A null list of configuration names skips straight to the derivative step, which leaves
        // the result empty outside Mining mode.
        List<String> modeCfgNames = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(applicationType);
        if (modeCfgNames != null) {
            for (String modeCfgName : modeCfgNames) {
                // A configuration that cannot be loaded under this name is skipped rather than
                // failing the whole lookup.
                ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(applicationType, modeCfgName);
                if (modeCfg != null) {
                    Collection<NGXModel> models = modeCfg.getModels();
                    if (models == null || models.isEmpty()) {
                        continue;
                    }
                    for (NGXModel model : models) {
                        // Each model's standards list is added as is, so a model must not return
                        // null here.
                        standards.addAll(model.getStandards());
                    }
                } else {
                    continue;
                }
            }
        }

        // add derivative calibration's standards if the UI mode is Mining mode
        if (BaseFrame.isMining()) {
            // Derivative standards are appended after all regular ones, and only while the UI is
            // in Mining mode, so the same call can return different sizes depending on the frame
            // state.
            List<DerivativeCalModel> derivativeModels = SqliteDbObjLoader.getInstance().getDerivativeCalModels(applicationType);
            if (derivativeModels != null) {
                for (DerivativeCalModel derivModel : derivativeModels) {
                    standards.addAll(derivModel.getStandards());
                }
            }
        }

        return standards;
    }

    /**
     * Save the updated standard
     *
     * @param standard to update
     */
    @Override
    public void updateStandard(IStandard standard) {
        // The cast means only NGXStandard instances are accepted; any other IStandard
        // implementation throws ClassCastException.
        StandardUtils.updateStandard((NGXStandard) standard);
    }

    /**
     * @param standard
     * @return a list of shared standards for the current standard
     */
    @Override
    public List<IStandard> getSharedStandardsList(IStandard standard) {

        ICalibrationModel calModel = null;

        // Only model-based standards narrow the search to their own mode configuration; the model
        // is re-read by id rather than taken from standard.getModel().
        if (standard.getType().isModelBasedType()) {
            calModel = getModelById(standard.getModel().getId());
        }

        IModeConfiguration modeCfg = (calModel != null ? calModel.getModeConfiguration() : null);

        List<IStandard> sharedStandards = new ArrayList<>();
        // With no configuration (a non-model-based type, a model not found, or a model without a
        // configuration), every model of the shared types from MainFrame is scanned instead.
        Collection<? extends ICalibrationModel> models = (modeCfg == null ? MainFrame.getAllModelsForSharedTypes() : modeCfg.getModels());
        for (ICalibrationModel model : models) {
            for (IStandard existingStandard : model.getStandards()) {
                // Names match exactly and case-sensitively. The break keeps at most one match per
                // model, and the standard itself is included whenever it sits in a scanned model.
                if (existingStandard.getName().equals(standard.getName())) {
                    sharedStandards.add(existingStandard);
                    break;
                }
            }
        }
        return sharedStandards;
    }

    /**
     * update all standards that were part of a model
     *
     * @param model
     * @param standards
     */
    @Override
    public void updateStandards(ICalibrationModel model, List<IStandard> standards) {

        boolean needModelUpdate = false;

        // Standards are paired with the model's own entries by id, and only unit and assays are
        // copied. An incoming standard with no matching id is ignored.
        for (IStandard standard : standards) {
            for (IStandard modelStandard : model.getStandards()) {
                if (modelStandard.getId() == standard.getId()) {
                    modelStandard.setUnit(standard.getUnit());
                    modelStandard.setAssays(standard.getAssays());
                    needModelUpdate = true;
                    break;
                }
            }
        }

        // The model is written once, after all copies and only if at least one id matched, so an
        // update that matches nothing causes no write.
        if (needModelUpdate) {
            updateModel(model);
        }
    }

    /**
     * @param standard
     * @return the standard's beam test times
     */
    @Override
    public String getStandardBeamTimes(IStandard standard) {
        return standard.getBeamTimes();
    }

    /**
     * set the standard's beam test times
     *
     * @param standard
     * @param beamTimes
     */
    @Override
    public void setStandardBeamTimes(IStandard standard, String beamTimes) {
        standard.setBeamTimes(beamTimes);
    }


    /**
     * @param standards
     * @param standardName
     * @param modelName
     * @return the standard matching the given standard name and model name
     */
    @Override
    public IStandard getStandardByNameAndModel(Collection<IStandard> standards, String standardName, String modelName) {
        // The list is rebuilt element by element because StandardUtils works on NGXStandard; a
        // standard of another implementation fails the cast.
        List<NGXStandard> ngxStandards = new ArrayList<>();
        for (IStandard standard : standards) {
            ngxStandards.add((NGXStandard) standard);
        }
        return StandardUtils.getStandardByNameAndModel(ngxStandards, standardName, modelName);
    }

    /**
     * Determines if the standard is linked to more than 1 model
     *
     * @param standard
     * @return
     */
    @Override
    public boolean isSharedStandard(IStandard standard) {
        //shared standards belong only to non-model based modes
        if (standard.getType().isModelBasedType()) {
            return false;
        }

        // The stored sharing flag is checked first; the in-memory scan below runs only when the
        // store reports no sharing.
        SqliteDbObjLoader sqliteDBObjLoader = SqliteDbObjLoader.getInstance();
        boolean isStandardShared = sqliteDBObjLoader.isSharedStandard(standard.getId());
        if (!isStandardShared) {
            List<NGXModel> models = MainFrame.getAllModelsForSharedTypes();
            for (NGXModel model : models) {
                for (IStandard existingStandard : model.getStandards()) {
                    // Another standard counts as a shared copy when it has the same name but a
                    // different id; comparing ids keeps the standard from matching itself.
                    if (existingStandard.getName().equals(standard.getName()) && existingStandard.getId() != standard.getId()) {
                        isStandardShared = true;
                        break;
                    }
                }
                // The inner break only leaves one model's list; this second check stops the outer
                // loop once a match is found.
                if (isStandardShared) {
                    break;
                }
            }
        }
        return isStandardShared;
    }

    /**
     * Standard grade is not currently used in the application, for now will return null
     *
     * @param standard
     * @return
     */
    @Override
    public String getGradeForStandard(IStandard standard) {
        return null;
    }

    @Override
    public List<Object> getAcquisitionsForStandard(IStandard standard) {
        // Wrapped in a new list so the caller gets a mutable List<Object> regardless of the
        // loader's element type.
        return new ArrayList<Object>(SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId()));
    }

    @Override
    public List<IStandard> getStandardsForAcquisition(Object acquisition) {
        // The argument must be an NGXAcquisition; only its id is used for the lookup.
        return new ArrayList<IStandard>(SqliteDbObjLoader.getInstance().getStandardsForAcquisition(((NGXAcquisition) acquisition).getId()));
    }

    @Override
    public void unshareAcquisitionFromStandard(Object acquisition, IStandard standard) {
        SqliteDbObjLoader.getInstance().unshareAcquisitionFromStandard((NGXAcquisition) acquisition, (NGXStandard) standard);
    }

    @Override
    public long getNumberOfAcquisitionsByStandard(IStandard standard) {
        // The count is taken by loading the full acquisition list for the standard's id.
        return SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId()).size();
    }

    @Override
    public Map<Integer, Integer> getNumberOfAcquisitionsByStandard(ApplicationType appType) {
        Map<Integer, Integer> numTestsByStandard = new HashMap<>();

        // getModelsByApplicationType builds a fresh ArrayList, so appending the derivative models
        // does not alter any stored collection.
        List<ICalibrationModel> models = getModelsByApplicationType(appType);
        models.addAll(getDerivativeCalModelsByApplicationType(appType));
        for (ICalibrationModel model : models) {
            for (IStandard std : model.getStandards()) {
                // Keys are standard ids, so a standard in several models is written again with the
                // same count. The long is narrowed to int.
                numTestsByStandard.put(std.getId(), (int) getNumberOfAcquisitionsByStandard(std));
            }
        }
        return numTestsByStandard;
    }

    /**
     * clone a standard object
     *
     * @param standard
     * @return
     */
    @Override
    public IStandard cloneStandard(IStandard standard) {
        // Copies the standard into a new NGXStandard without touching any model or storage.
        return new NGXStandard(standard);
    }

    /**
     * clone a standard and all of it's acquisitions
     *
     * @param standard
     * @param newStandardName
     * @param model
     * @param cloneAcquisition
     * @param shareAcquisition
     * @return
     */
    @Override
    public IStandard cloneStandard(IStandard standard, String newStandardName, ICalibrationModel model, boolean cloneAcquisition, boolean shareAcquisition) {

        IStandard dbStandard = null;
        // With a null model nothing is created or written, and the method returns null.
        if (model != null) {

            // The clone copies the source standard with the new name and the model's mode.
            // newStandardName is what identifies it afterwards.
            NGXStandard newStandard = new NGXStandard(standard);
            newStandard.setName(newStandardName);
            // The copy takes the target model's type, so it belongs to the model's mode rather
            // than the source standard's mode.
            newStandard.setType(model.getType());

            // A new list is built and set back on the model instead of adding to
            // model.getStandards() directly, which may not be mutable.
            List<IStandard> modelStandards = new ArrayList<>(model.getStandards());
            modelStandards.add(newStandard);
            model.setStandards(modelStandards);

            // The model is written before any acquisition is linked or copied, so the new standard
            // is already stored as part of the model at that point.
            updateModel(model);

            SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();
            // Acquisitions come from the source standard's id. When cloneAcquisition is false the
            // loop below does nothing, and shareAcquisition is only read when cloning is
            // requested.
            List<NGXAcquisition> acquisitions = sqliteDbObjLoader.getAcquisitionsForStandard(standard.getId());
            for (NGXAcquisition acquisition : acquisitions) {
                if (cloneAcquisition) {
                    if (shareAcquisition) {
                        SqliteDbObjLoader.getInstance().shareAcquisitionWithStandard(acquisition, newStandard);
                    } else {
                        Utils.cloneAcquisition(acquisition, newStandard);
                    }
                }
            }

            // return the model's stored copy of the new standard
            for (IStandard std : model.getStandards()) {
                // The first standard with the new name wins, so a model that already held that
                // name can return the older entry.
                if (std.getName().equals(newStandardName)) {
                    dbStandard = std;
                    break;
                }
            }
        }
        return dbStandard;
    }

    /**
     * delete a list of standards
     *
     * @param standards
     */
    @Override
    public void deleteStandards(List<IStandard> standards) {

        // list of models in which the standards needed to be removed from
        Map<ICalibrationModel, List<IStandard>> modelStandardsMap = new HashMap<>();
        // map of models names and true (derivative) or false (regular) value
        Map<String, Boolean> modelDerivativeMap = new HashMap<>();

        for (IStandard standard : standards) {
            ICalibrationModel model = standard.getModel();
            boolean isDerivative = model instanceof DerivativeCalModel;

            // Standards are grouped by the model object itself, so grouping depends on the model's
            // equals and hashCode.
            List<IStandard> modelStandards = modelStandardsMap.computeIfAbsent(model, k ->
                    new ArrayList<IStandard>()
            );
            modelStandards.add(standard);
            // The derivative flag is keyed by model name, and putIfAbsent keeps the first flag
            // seen for a name.
            modelDerivativeMap.putIfAbsent(model.getName(), isDerivative);
        }

        SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();
        for (ICalibrationModel model : modelStandardsMap.keySet()) {

            ICalibrationModel calModel;
            // The unboxed flag is never null here, because every grouped model's name was inserted
            // above.
            if (modelDerivativeMap.get(model.getName())) {
                // The model is re-read from the store rather than edited in place, so the removal
                // works on the stored list of standards.
                calModel = sqliteDbObjLoader.readDerivativeCalModel(model.getName());
            } else {
                calModel = sqliteDbObjLoader.getModel(model.getType(), model.getName());
            }

            List<IStandard> modelStds = new ArrayList<>(calModel.getStandards());
            List<IStandard> delStandards = modelStandardsMap.get(model);
            for (IStandard delStandard : delStandards) {
                // List.remove matches by equals against the freshly read entries and removes only
                // the first equal element for each deleted standard.
                modelStds.remove(delStandard);
            }
            calModel.setStandards(modelStds);

            if (calModel instanceof DerivativeCalModel) {
                sqliteDbObjLoader.writeDerivativeCalModel((DerivativeCalModel) calModel);
            } else {
                sqliteDbObjLoader.writeModel((NGXModel) calModel);
            }
            // One invalidation event is sent per affected model, after that model has been
            // written.
            MainFrame.sendGlobalEvent(new InvalidateModelEvent(model.getName()));
        }
    }

    /**
     * Determines if the standards are equal
     *
     * @param existingStandard
     * @param standard
     * @param modelName
     * @return true if the standards are equal, false otherwise
     */
    @Override
    public boolean areStandardsEqual(IStandard existingStandard, IStandard standard, String modelName) {
        // Both standards must be NGXStandard instances; the comparison itself, including how
        // modelName is used, is done in StandardUtils.
        return StandardUtils.isEqual((NGXStandard) existingStandard, (NGXStandard) standard, modelName);
    }

    @Override
    public ICalibrationModel getModelByName(ApplicationType applicationType, String modelName) {
        SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();
        // The regular model is looked up by type and name first. The derivative fallback uses only
        // the name and ignores applicationType.
        ICalibrationModel model = sqliteDbObjLoader.getModel(applicationType, modelName);
        if (model == null) {
            model = sqliteDbObjLoader.readDerivativeCalModel(modelName);
        }
        return model;
    }

    @Override
    public ICalibrationModel getModelById(int modelId) {
        return SqliteDbObjLoader.getInstance().getModel(modelId);
    }

    @Override
    public ICalibrationModel getModelByBaseName(ApplicationType applicationType,
                                                String modeConfigName, String baseName, boolean isDerivative) {
        ICalibrationModel model;
        if (isDerivative) {
            // A derivative model is found by base name alone; applicationType and modeConfigName
            // are used only for regular models.
            model = SqliteDbObjLoader.getInstance().readDerivativeCalModel(baseName);
        } else {
            ModeConfiguration modeConfig = ModeConfigUtils.getModeConfig(applicationType, modeConfigName);
            model = com.jalradex.utils.ModeConfigUtils.getModeConfigModel(modeConfig, baseName);
        }
        return model;
    }

    @Override
    public List<IStandard> getStandardsModelExistingStandards(ICalibrationModel model, ApplicationType applicationType, boolean isDerivative) {
        List<IStandard> existingStandards = new ArrayList<>();

        String currentModelName = model.getName();
        String parentModelName = "";

        if (isDerivative) {
            DerivativeCalModel derivModel = (DerivativeCalModel) model;
            ICalibrationModel parentModel = derivModel.getModel();
            // An empty parent name never equals a real model name, so a derivative model without a
            // parent skips only the inverseMatrix model.
            parentModelName = ((parentModel != null) ? parentModel.getName() : "");
        }

        Collection<? extends IStandard> modelStandards = model.getStandards();
        Map<String, IStandard> nameToStdsMap;
        // Collectors.toMap throws IllegalStateException if the model holds two standards with the
        // same name.
        nameToStdsMap = modelStandards == null ? new HashMap<>() : modelStandards.stream().collect(Collectors.toMap(
                IStandard::getName,
                Function.identity()));

        // get the models based on the sharing mode config settings
        Collection<ApplicationType> sharedTypes = Utils.getSharedAppTypes(applicationType, false);
        List<NGXModel> models;
        // With no shared types, only the models of the given mode are candidates; otherwise the
        // models of every shared type are pooled and null entries are dropped.
        if (sharedTypes.isEmpty()) {
            models = new ArrayList<>(SqliteDbObjLoader.getInstance().getModelsForMode(applicationType));
        } else {
            models = sharedTypes.stream()
                    .flatMap(type -> SqliteDbObjLoader.getInstance().getModelsForMode(type).stream())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        for (NGXModel ngxModel : models) {
            boolean skipModel;
            if (isDerivative)
            // if derivative calibration, we skip its parent model and the inverseMatrix model
            {
                // The inverseMatrix name and the parent name are compared case-insensitively.
                skipModel = (ngxModel.getName().equalsIgnoreCase("inverseMatrix") ||
                        parentModelName.equalsIgnoreCase(ngxModel.getName()));
            } else {
                // A regular model excludes only itself, matched by type and exact name.
                skipModel = ngxModel.getType().equals(applicationType) && ngxModel.getName().equals(currentModelName);
            }

            if (!skipModel) {
                for (IStandard std : ngxModel.getStandards()) {
                    // A standard is offered only if its name is not already in the target model
                    // and its unit type fits the target model's dimension. For example, with the
                    // target holding A and B and another model holding B and C, only C is
                    // returned. The same name found in two other models is returned twice.
                    if (!nameToStdsMap.containsKey(std.getName()) && isStandardDataUnitTypeCompatible(std, Dimension.getDimensionByName(model.getDimension()))) {
                        existingStandards.add(std);
                    }
                }
            }
        }

        return existingStandards;
    }

    @Override
    public void setStandardsModelAssaysBalance(ICalibrationModel model, IStandard standard, int atomicNumber) {
        // This StandardUtils is the ngdata.utils one, not the utils class imported above; the
        // percentage is computed from the standard's current assays.
        double remainingPercent = com.jalradex.ngdata.utils.StandardUtils.getPercentRemaining(standard);

        // The balance assay is added with 0.0 as its third value, and the whole model is then
        // written so the new assay is saved.
        standard.addAssay(atomicNumber, remainingPercent, 0.0);
        updateModel(model);
    }

    @Override
    public void updateStandardsModelStandard(ICalibrationModel model, IStandard standard) {
        // Regular and derivative models are saved through different StandardUtils paths. A model
        // of any other type is not saved, but the invalidation event is still sent.
        if (model instanceof NGXModel) {
            StandardUtils.updateStandard((NGXStandard) standard);
        } else if (model instanceof DerivativeCalModel) {
            StandardUtils.updateDerivativeStandard(standard);
        }
        MainFrame.sendGlobalEvent(new InvalidateModelEvent(model.getName()));
    }

    @Override
    public boolean isStandardDataUnitTypeCompatible(IStandard standard, Dimension dimension) {
        // Delegates the unit-type check to ModelUtils; getStandardsModelExistingStandards relies
        // on it to filter candidates.
        return ModelUtils.isStandardDataUnitTypeCompatible(standard, dimension);
    }

    @Override
    public List<ICalibrationModel> getModelsByApplicationType(ApplicationType appType) {
        List<ICalibrationModel> models = new ArrayList<>();
        // Walks the same configuration list as getStandardsForMode but collects the models,
        // skipping missing configurations and configurations with no models.
        List<String> modeCfgNames = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(appType);

        if (modeCfgNames != null) {
            for (String modeCfgName : modeCfgNames) {
                ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(appType, modeCfgName);
                if (modeCfg != null) {
                    Collection<NGXModel> ngxModels = modeCfg.getModels();
                    if (ngxModels != null && !ngxModels.isEmpty()) {
                        models.addAll(ngxModels);
                    }
                }
            }
        }
        return models;
    }

    @Override
    public List<ICalibrationModel> getDerivativeCalModelsByApplicationType(ApplicationType appType) {
        // The loader's list is copied so callers can add to it without touching the loader's
        // collection.
        return new ArrayList<ICalibrationModel>(SqliteDbObjLoader.getInstance().getDerivativeCalModels(appType));
    }

    /**
     * @param standard
     * @return true if standard belongs to a derivative model
     */
    @Override
    public boolean isStandardModelDerivative(IStandard standard) {
        // A standard with no model is not derivative, since instanceof is false for null.
        return (standard.getModel() instanceof DerivativeCalModel);
    }

    @Override
    public List<ICalibrationModel> getModelsByDimension(ApplicationType applicationType, ICalibrationModel model) {
        List<ICalibrationModel> models = new ArrayList<>();
        Dimension dimension = Dimension.getDimensionByName(model.getDimension());
        // The given model decides the search: a derivative model yields derivative models of each
        // configuration, otherwise regular models.
        boolean isDerivative = model instanceof DerivativeCalModel;
        List<String> modeCfgNames = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(applicationType);
        if (modeCfgNames != null) {
            for (String modeCfgName : modeCfgNames) {
                ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(applicationType, modeCfgName);
                if (modeCfg != null) {
                    List<? extends ICalibrationModel> calModels = isDerivative ? SqliteDbObjLoader.getInstance().getDerivativeCalModelsForModeCfg(modeCfg)
                            : modeCfg.getModels();
                    if (calModels == null || calModels.isEmpty()) {
                        continue;
                    }
                    for (ICalibrationModel calModel : calModels) {
                        // Dimensions match when the model's dimension string equals the enum name
                        // case-insensitively. The given model itself is included when it is found
                        // in a scanned configuration.
                        if (calModel.getDimension().equalsIgnoreCase(dimension.name())) {
                            models.add(calModel);
                        }
                    }
                }
            }
        }
        return models;
    }

    @Override
    public List<ICalibrationModel> getModelsInModeConfigByStandard(IStandard standard) {
        IModeConfiguration modeConfiguration = standard.getModel().getModeConfiguration();
        Collection<? extends ICalibrationModel> modelsInModeCfg = modeConfiguration.getModels();
        // Regular models of the standard's configuration come first, followed by the derivative
        // models of that configuration.
        List<ICalibrationModel> models = new ArrayList<ICalibrationModel>(modelsInModeCfg);
        models.addAll(SqliteDbObjLoader.getInstance().getDerivativeCalModelsForModeCfg(modeConfiguration));
        return models;
    }

    @Override
    public Set<AtomicElement> getElementSet(ICalibrationModel model) {
        // An EnumSet keeps each element once and iterates in AtomicElement declaration order,
        // whatever order the sources add them in.
        EnumSet<AtomicElement> elementSet = EnumSet.noneOf(AtomicElement.class);

        for (IStandard standard : model.getStandards()) {
            for (IAssay assay : standard.getAssays()) {
                elementSet.add(AtomicElement.getElementByAtomicNum(assay.getAtomicNumber()));
            }
        }

        // Besides the assay elements, a derivative model adds its own atomic numbers and any other
        // model adds its empirical-curve elements; a model that is not derivative must be an
        // NGXModel for the cast to succeed.
        if (model instanceof DerivativeCalModel) {
            for (int atomicNum : ((DerivativeCalModel) model).getAtomicNums()) {
                elementSet.add(AtomicElement.getElementByAtomicNum(atomicNum));
            }
        } else {
            for (EmpiricalCurve empiricalCurve : ((NGXModel) model).getEmpiricalCurves()) {
                elementSet.add(AtomicElement.getElementByAtomicNum(empiricalCurve.getAtomicElement()));
            }
        }
        return elementSet;
    }

    @Override
    public String getModelBeamTimes(Object model) {
        if (model != null) {
            if (model instanceof NGXModel) {
                // A regular model reports the beam times of its mode configuration, not times
                // stored on the model, joined with a comma and a space in the configuration's
                // order.
                Collection<BeamSettings> beamSettings = ((NGXModel) model).getModeConfiguration().getBeamSettings();
                StringBuilder stringBuilder = new StringBuilder();
                int i = 0;
                for (BeamSettings beams : beamSettings) {
                    if (i > 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(Utils.prettyFormatDouble(beams.getTime()));
                    i++;
                }
                return stringBuilder.toString();
            } else if (model instanceof DerivativeCalModel) {
                DerivativeCalModel derivModel = (DerivativeCalModel) model;
                double[] beamTimes = derivModel.getBeamTimes();
                // A derivative model with no beam times of its own reports its parent's times
                // through a recursive call; a missing parent ends in the empty string.
                if (beamTimes == null || beamTimes.length == 0) {
                    return getModelBeamTimes(derivModel.getModel());
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < beamTimes.length; i++) {
                        if (i > 0) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(Utils.prettyFormatDouble(beamTimes[i]));
                    }
                    return stringBuilder.toString();
                }
            }
        }
        // Null and any model that is neither NGXModel nor DerivativeCalModel give an empty string.
        return "";
    }

    @Override
    public void updateModel(ICalibrationModel model) {
        // Most methods here that change a model save it through this method: derivative models go
        // to their own writer, and every other model is cast to NGXModel.
        boolean isDerivative = model instanceof DerivativeCalModel;
        SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();

        if (isDerivative) {
            sqliteDbObjLoader.writeDerivativeCalModel((DerivativeCalModel) model);
        } else {
            sqliteDbObjLoader.writeModel((NGXModel) model);
        }
    }

    @Override
    public void linkAcquisitionsToStandards(List<Integer> oldIds, List<Integer> newIds, List<IStandard> existingStandards, boolean addAsCopy) {
        for (int singleId : oldIds) {
            List<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(singleId);
            // oldIds and newIds are parallel lists, matched through indexOf. For example, with
            // oldIds [5, 7] and newIds [12, 14], the acquisitions of standard 5 go to standard 12.
            // A repeated old id always maps to its first position, and newIds must be at least as
            // long as oldIds.
            int newId = newIds.get(oldIds.indexOf(singleId));

            NGXStandard newStandard = null;
            for (IStandard standard : existingStandards) {
                if (standard.getId() == newId) {
                    newStandard = (NGXStandard) standard;
                    break;
                }
            }

            // A new id not found among existingStandards is skipped silently, and that old
            // standard's acquisitions are left unlinked.
            if (newStandard != null) {
                for (NGXAcquisition acq : acquisitions) {
                    if (addAsCopy) {
                        Utils.cloneAcquisition(acq, newStandard);
                    } else {
                        // share acquisition:
                        LOGGER.info("share acquisition={} with standard={}", acq.getId(), newStandard.getId());
                        SqliteDbObjLoader.getInstance().shareAcquisitionWithStandard(acq, newStandard);
                    }
                }
            }
        }
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"Name", "Tests", "Calibrations", "Unit Type"};
    }

    @Override
    public IStandard getStandardByName(String name, ApplicationType appType) {
        return SqliteDbObjLoader.getInstance().getStandardByName(name, appType);
    }

    @Override
    public void shareStandardsAndAcquisitions(IStandard newStandard, int oldStandardId) {
        // Each acquisition is linked, not copied, so both standards refer to the same acquisition
        // records.
        List<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(oldStandardId);
        for (NGXAcquisition acquisition : acquisitions) {
            SqliteDbObjLoader.getInstance().shareAcquisitionWithStandard(acquisition, (NGXStandard) newStandard);
        }
    }

    @Override
    public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {
    }

    @Override
    public void autoExcludeDriftCorrectionStandards(ICalibrationModel model) {
    }

    @Override
    public void linkTagsToStandards(List<Integer> oldIds, List<Integer> newIds) {
    }

    @Override
    public void createSharedStandards(IStandard standard, boolean shareAcquisitions) {
        // Each other shared mode's default configuration gets the standard in those of its models
        // that lack one of that name; the acquisitions are shared with it when asked.
        for (ApplicationType appType : Utils.getSharedAppTypes(standard.getType(), false)) {
            // Only the configuration whose name equals the application type's enum name is used
            // for each shared type.
            ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(appType, appType.name());
            // The shared-type list may include the standard's own type, which is skipped so the
            // standard is not copied into its own mode.
            if (appType != standard.getType() && modeCfg != null) {
                for (NGXModel model : modeCfg.getModels()) {
                    if (TemplateImportUtils.getMatchingStandard(model.getStandards(), standard.getName()) == null) {
                        // The name is kept and shareAcquisition is always true, so acquisitions
                        // are only ever linked here, never copied. Each clone writes its model
                        // immediately.
                        cloneStandard(standard, standard.getName(), model, shareAcquisitions, true);
                    }
                }
            }
        }
    }

    @Override
    public boolean isStandardNameInUse(String name, ApplicationType appType, String modelName) {
        List<ApplicationType> applicationTypes = Utils.getSharedAppTypes(appType, false);
        // The caller's own type is added only when missing, so the name is checked across the
        // shared types and the type itself.
        if (!applicationTypes.contains(appType)) {
            applicationTypes.add(appType);
        }
        // The loader receives enum ordinals rather than names, and the set removes any duplicates.
        Set<Integer> appTypeOrdinals = applicationTypes.stream().map(Enum::ordinal).collect(Collectors.toSet());
        return SqliteDbObjLoader.getInstance().isStandardNameInUse(name, appTypeOrdinals, modelName);
    }

    @Override
    public void setSharedStandardBeamTimes(IStandard standard, String newBeamTimesStr) {
        int[] oldBeamTimes = XCalStandardUtils.getBeamTestTime((NGXStandard) standard);
        int[] newBeamTimes = XCalStandardUtils.getBeamTestTimeFromString(newBeamTimesStr);
        // An unparseable string leaves the standard's beam times unchanged.
        if (newBeamTimes == null) {
            return;
        }
        // New values overwrite the old ones by position, and the number of times stays that of the
        // old list. For example, old [30, 60, 90] with new [45] gives "45, 60, 90", and old [30,
        // 60] with new [10, 20, 30, 40] gives "10, 20".
        for (int i = 0; i < oldBeamTimes.length; i++) {
            if (newBeamTimes.length >= (i + 1)) {
                oldBeamTimes[i] = newBeamTimes[i];
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int oldBeamTime : oldBeamTimes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(oldBeamTime);
        }
        // Only the in-memory standard changes here; nothing in this method writes the model.
        standard.setBeamTimes(sb.toString());
    }

    @Override
    public List<ITag> getAllTags(int modeConfigId) {
        return new ArrayList<ITag>();
    }

    @Override
    public List<Integer> getAllStandardsWithTag(int tagId) {
        return new ArrayList<Integer>();
    }

    @Override
    public int findTagId(String tagName) {
        // The same value, -1, is returned for every tag name.
        return -1;
    }

    @Override
    public List<Integer> getTagIdsForStandard(int stdId) {
        return new ArrayList<Integer>();
    }

    @Override
    public void updateTagIdsForStandard(IStandard standard) {
    }

    @Override
    public void updateTagIdsForStandard(int standardId, List<Integer> tagIds) {
    }

    @Override
    public List<IStandard> getStandardsForModel(ICalibrationModel model) {
        // A copy of the model's list, so adding or removing entries does not change the model; the
        // standard objects themselves are the same ones.
        return new ArrayList<>(model.getStandards());
    }

    /**
     * Updates the standard's shared copies in all shared application types
     *
     * @param standard
     */
    @Override
    public void updateSharedStandards(IStandard standard) {
        List<ApplicationType> sharedTypes = Utils.getSharedAppTypes(standard.getType(), false);
        // With no shared types no loader call is made; otherwise the loader updates the standard's
        // copies across all of those types in one call.
        if (!sharedTypes.isEmpty()) {
            SqliteDbObjLoader.getInstance().updateAllSharedStandards((NGXStandard) standard, sharedTypes);
        }
    }

}
