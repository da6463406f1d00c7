/*
 * Gathers the result names, dimensions and display units for an application type from the SQLite
 * loader into maps and a collection that the caller supplies. Model-based types list each model of
 * each mode configuration, plus derivative models in mining, while other types list only their
 * first mode configuration, under that configuration's own name. The event handler does nothing.
 */
package com.jalradex.controllers;

import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.DisplaySettingsControllerInterface;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DisplaySettingsController extends BaseController implements DisplaySettingsControllerInterface {

    @Override
    public String getDefaultDisplayUnit(ApplicationType applicationType, String elementShortName) {
        return Utils.getDefaultDisplayUnit(applicationType,  elementShortName);
    }

    /**
     * Fills the three outputs in place and returns a count whose meaning depends on the type: the
     * number of mode configurations for model-based types, otherwise the number of models in the
     * first configuration, and 0 when there are no configurations. Names are the map keys, so a
     * repeated name overwrites its map entries, while modelNames receives it again unless the
     * collection rejects duplicates.
     */
    @Override
    public int getModelData(HashMap<String, String> dimensionsMap, HashMap<String, String> displayUnitsMap, Collection<String> modelNames, ApplicationType applicationType) {
        SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();

        List<ModeConfiguration> modeCfgs = sqliteDbObjLoader.getModeConfigurationForType(applicationType);

        int modelsSize = 0;

        if (modeCfgs != null && modeCfgs.size() > 0) {
            if (applicationType.isModelBasedType()) {
                modelsSize = modeCfgs.size();
                for (ModeConfiguration modeCfg : modeCfgs) {
                    List<NGXModel> modelsInModeCfg = modeCfg.getModels();
                    if (modelsInModeCfg != null) {
                        for (NGXModel model : modelsInModeCfg) {
                            // The model named InverseMatrix is left out of all three outputs.
                            if (!model.getName().equals("InverseMatrix")) {
                                dimensionsMap.put(model.getName(), model.getDimension());
                                displayUnitsMap.put(model.getName(), model.getUnit());
                                modelNames.add(model.getName());
                            }
                        }
                    }
                }

                // Derivative models are added only in mining, and the returned count does not
                // include them.
                if (MainFrame.isMining()) {
                    List<DerivativeCalModel> derivativeModels = sqliteDbObjLoader
                            .getDerivativeCalModels(applicationType);
                    for (DerivativeCalModel derivativeModel : derivativeModels) {
                        dimensionsMap.put(derivativeModel.getName(), derivativeModel
                                .getModel().getDimension());
                        displayUnitsMap.put(derivativeModel.getName(), derivativeModel.getUnit());

                        modelNames.add(derivativeModel.getName());
                    }
                }

            } else {
                // Only the first configuration counts; its name becomes the key, with the
                // dimension and unit of its first model.
                ModeConfiguration modeCfg = modeCfgs.get(0);
                List<NGXModel> models = modeCfg.getModels();

                // For example, a configuration with 3 models returns 3, though only one entry is
                // added.
                modelsSize = (models != null ? models.size() : 0);

                if (modelsSize > 0) {
                    NGXModel model = models.get(0);
                    if (model != null) {
                        String dimensionName = model.getDimension();
                        String unitName = model.getUnit();

                        dimensionsMap.put(modeCfg.getName(), dimensionName);
                        displayUnitsMap.put(modeCfg.getName(), unitName);

                        modelNames.add(modeCfg.getName());
                    }
                }
            }
        }

        return modelsSize;
    }

    @Override
    public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {
    }
}
