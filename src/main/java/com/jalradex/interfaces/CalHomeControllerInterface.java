/*
 * Contract for a controller that lists, selects, copies, renames, exports, imports and deletes
 * calibration models and mode configurations, and that manages tags and DC standard selection.
 * Models are mostly found by application type and name. Several operations also come in a second
 * form that works on a caller-supplied Collection of models.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.ITag;
import com.jalradex.uimodel.CalibrationItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CalHomeControllerInterface extends BaseControllerInterface {
    List<String> getCalibrationNamesForType(ApplicationType appType);

    boolean isInHouseFPSupported();

    void selectModel(String modelName, boolean isDerivative, ApplicationType appType);

    /**
     * Marking parameters final in an interface method has no effect on callers or on implementers.
     */
    void deleteModel(String modelName, boolean isDerivative, final ApplicationType appType, final ApplicationType viewAppType, final boolean confirmDelete);

    void showAcquisitionSettings(String modelName);

    void doFpCalibration(ApplicationType appType, String viewingModelName);

    int doTurningsCalibration();

    List<String> getDerivativeModelsForType(ApplicationType appType);

    List<String> getModeConfigNamesForType(ApplicationType appType, boolean ensureValidModel);

    Object readDerivativeCalModel(String newModelName);

    void addDerivativeModel(ApplicationType appType, String existingCal, String newCalName);

    /**
     * Returns a List<String> rather than the mode configuration it adds.
     */
    List<String> addNewModeConfiguration(String name, Dimension dimension, Unit unit, ApplicationType appType, ApplicationType viewAppType, String modelToCopyCfgFrom);

    /**
     * isMultiple is a boxed Boolean, so null can be passed. How null is treated depends on the
     * implementation.
     */
    void exportModel(ApplicationType appType, String modelName, Boolean isMultiple);

    /**
     * Overloaded: this form finds the model by application types, derivative flag and name. The
     * Collection form renames within the set of bases the caller already holds.
     */
    void renameModel(ApplicationType appType, ApplicationType viewAppType, boolean isDerivative, String oldName, String newName);

    ICalibrationModel copyModel(ICalibrationModel origModel, String newName, boolean isSpectraShared);

    /**
     * Returns the model as an untyped Object, unlike getCalModel and copyModel, which use
     * ICalibrationModel.
     */
    Object getModelByAppTypeAndName(ApplicationType appType, String modelName);

    void addCalibrationModel(Object modeConfigObj, String name, Unit unit, Dimension dimension);

    Collection<ICalibrationModel> getModelsForModeCfg(Object modeCfgObj);

    /**
     * Like findModelToCopy, deleteModel and the Collection form of renameModel, this takes the
     * bases to search as an argument.
     */
    boolean checkIfModelNameInUse(Collection<ICalibrationModel> bases, String name);

    void renameModel(Collection<ICalibrationModel> bases, String oldName, String newName);

    ICalibrationModel findModelToCopy(Collection<ICalibrationModel> bases, String modelName);

    void deleteModel(Collection<ICalibrationModel> bases, String nameToDelete);

    ICalibrationModel getCalModel(ApplicationType appType, String modelName, String baseName);

    boolean isAcquisitionSettingsAvailable(ApplicationType appType, String modelName);

    void importCalibration();

    List<ITag> getAllTags(ApplicationType type, String modeCfgName);

    ITag getNewTagObject(ApplicationType applicationType, String modeCfgName, String tagName);

    void setLocationTagId(int tagId, boolean enabled);

    String getCalModelStatus(ApplicationType appType, String calModelName);

    List<CalibrationItem> getFullCalModelStatus(ApplicationType appType, String calModelName);

    void doSelectDcStandards(String modeCfgName);

    void doShowFactoryFingerPrint();

    /**
     * Values are boxed Booleans, so a tag in the map can map to null as well as to true or false.
     */
    void createOrUpdateTags(ApplicationType appType, String modeCfgName, Map<ITag, Boolean> updatedTags);

    boolean isAtLeastOneDcStandardSelected(String modeConfigName);

    /**
     * withSpectra is the flag here, where copyModel uses isSpectraShared.
     */
    IModeConfiguration copyModeConfiguration(IModeConfiguration original, ApplicationType newAppType, String newName, boolean withSpectra);
}
