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

/**
 * Many methods identify a model by application type plus name rather than by object. Overloads
 * that take an explicit model collection act on that collection instead.
 */
public interface CalHomeControllerInterface extends BaseControllerInterface {
    List<String> getCalibrationNamesForType(ApplicationType appType);

    boolean isInHouseFPSupported();

    void selectModel(String name, boolean derivative, ApplicationType type);

    /**
     * The final modifiers on interface parameters have no effect on implementations or callers.
     */
    void deleteModel(String name, boolean derivative, final ApplicationType type, final ApplicationType selectedAppType, final boolean clearModel);

    void showAcquisitionSettings(String name);

    void doFpCalibration(ApplicationType applicationType, String item);

    int doTurningsCalibration();

    List<String> getDerivativeModelsForType(ApplicationType type);

    List<String> getModeConfigNamesForType(ApplicationType type, boolean derivative);

    Object readDerivativeCalModel(String deriveName);

    void addDerivativeModel(ApplicationType type, String name, String beamConfigName);

    List<String> addNewModeConfiguration(String name, Dimension dimension, Unit unit, ApplicationType appType, ApplicationType elementAppType, String elementName);

    /**
     * withCurves is a boxed Boolean, so null can be passed. How null is treated depends on the
     * implementation.
     */
    void exportModel(ApplicationType type, String modelName, Boolean withCurves);

    /**
     * The overload below renames within a caller-supplied collection. This one locates the model
     * by application type and the derivative flag.
     */
    void renameModel(ApplicationType applicationType, ApplicationType type, boolean derivative, String name, String newValue);

    ICalibrationModel copyModel(ICalibrationModel model, String name, boolean copySettings);

    Object getModelByAppTypeAndName(ApplicationType applicationType, String name);

    void addCalibrationModel(Object element, String name, Unit unit, Dimension dimension);

    Collection<ICalibrationModel> getModelsForModeCfg(Object element);

    boolean checkIfModelNameInUse(Collection<ICalibrationModel> calModels, String newName);

    void renameModel(Collection<ICalibrationModel> models, String itemValue, String newName);

    ICalibrationModel findModelToCopy(Collection<ICalibrationModel> models, String name);

    /**
     * Collection-based counterpart of deleteModel above. It acts only on the models passed in.
     */
    void deleteModel(Collection<ICalibrationModel> models, String name);

    ICalibrationModel getCalModel(ApplicationType calibrationType, String name, String element);

    boolean isAcquisitionSettingsAvailable(ApplicationType appType, String name);

    void importCalibration();

    List<ITag> getAllTags(ApplicationType app, String name);

    ITag getNewTagObject(ApplicationType app, String name, String product);

    void setLocationTagId(int tagId, boolean isFactory);

    String getCalModelStatus(ApplicationType applicationType, String name);

    List<CalibrationItem> getFullCalModelStatus(ApplicationType application, String item);

    void doSelectDcStandards(String item);

    void doShowFactoryFingerPrint();

    void createOrUpdateTags(ApplicationType app, String name, Map<ITag, Boolean> selectedTags);

    boolean isAtLeastOneDcStandardSelected(String name);

    IModeConfiguration copyModeConfiguration(IModeConfiguration selectedConfig, ApplicationType applicationType, String name, boolean derviative);
}
