/*
 * Serves the export view's data needs by passing each call straight on: most go to the
 * SqliteDbObjLoader singleton, spectra go to ExportUtil and grades to Utils. It holds no state and
 * adds no logic, so the results, nulls and exceptions are whatever those helpers give, and action
 * events are ignored.
 */
package com.jalradex.controllers;

import com.jalradex.ApplicationType;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.ExportControllerInterface;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.SpectraEntity;
import com.jalradex.ngdata.UserSetting;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.utils.ExportUtil;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.Utils;

import java.util.List;
import java.util.Vector;

public class ExportController extends BaseController implements ExportControllerInterface {

    /**
     * Ignores every action event; all work goes through the direct methods below.
     */
    @Override
    public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {
    }

    /**
     * The selected flag is passed to the loader unchanged; each method here fetches the loader
     * instance again at call time.
     */
    @Override
    public List<? extends IFormula> getFormulasPerMode(ApplicationType appType, boolean selected) {
        return SqliteDbObjLoader.getInstance().getFormulasPerMode(appType, selected);
    }

    @Override
    public List<? extends IFormula> getSelectedFormulas(ApplicationType appType, String groupName, String modelName) {
        return SqliteDbObjLoader.getInstance().getSelectedFormulas(appType, groupName, modelName);
    }

    @Override
    public List<? extends IFormula> getFormulasPerModeAndModel(ApplicationType appType, String modelName, boolean selected) {
       return SqliteDbObjLoader.getInstance().getFormulasPerModeAndModel(appType, modelName, selected);
    }

    @Override
    public List<UserSetting> getUserSettings() {
        return SqliteDbObjLoader.getInstance().getUserSettings();
    }

    @Override
    public void addUserSetting(UserSetting userSetting) {
        SqliteDbObjLoader.getInstance().addUserSetting(userSetting);
    }

    @Override
    public UserSetting getUserSettingByKey(String key) {
        return SqliteDbObjLoader.getInstance().getUserSettingByKey(key);
    }

    /**
     * Hands the whole list to the loader in a single call.
     */
    @Override
    public void updateUserSettings(List<UserSetting> userSettings) {
        SqliteDbObjLoader.getInstance().updateUserSettings(userSettings);
    }

    @Override
    public String getSelectedFormulaGroup(ApplicationType type) {
        return SqliteDbObjLoader.getInstance().getSelectedFormulaGroup(type);
    }


    @Override
    public Vector<? extends ITestInfoField> getTestInfoFields() {
        return SqliteDbObjLoader.getInstance().getTestInfoFields();
    }

    /**
     * Same source as getTestInfoFields, but asks for the fields including archived ones.
     */
    @Override
    public Vector<? extends ITestInfoField> getAllTestInfoFieldsIncludingArchived() {
        return SqliteDbObjLoader.getInstance().getAllTestInfoFieldsIncludingArchived();
    }

    @Override
    public AnalysisResult getUserResultById(int id) {
        return SqliteDbObjLoader.getInstance().getUserResultById(id);
    }

    /**
     * Works from the result object passed in, through ExportUtil rather than the loader.
     */
    @Override
    public List<SpectraEntity> getSpectraEntitiesFromAnalysisResult(IAnalysisResult analysisResult) {
        return ExportUtil.getSpectraEntitiesFromAnalysisResult(analysisResult);
    }

    /**
     * The grade comes from Utils, worked from the result object as given.
     */
    @Override
    public IGrade getGrade(IAnalysisResult analysisResult) {
        return Utils.getGrade(analysisResult);
    }
}
