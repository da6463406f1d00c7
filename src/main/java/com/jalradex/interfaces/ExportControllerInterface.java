/*
 * Export controller contract: it reads formulas by application type, group and model, manages user
 * settings by key, and returns test-info fields, analysis results, spectra entities and grades.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.SpectraEntity;
import com.jalradex.ngdata.UserSetting;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.ngdata.model.ITestInfoField;

import java.util.List;
import java.util.Vector;

public interface ExportControllerInterface extends BaseControllerInterface {
    /**
     * The wildcard List can be read as IFormula, but nothing except null can be added to it.
     */
    List<? extends IFormula> getFormulasPerMode(ApplicationType appType, boolean selected);

    List<? extends IFormula> getSelectedFormulas(ApplicationType appType, String groupName, String modelName);

    List<? extends IFormula> getFormulasPerModeAndModel(ApplicationType appType, String modelName, boolean selected);

    List<UserSetting> getUserSettings();

    void addUserSetting(UserSetting userSetting);

    UserSetting getUserSettingByKey(String key);

    /**
     * Replaces settings as a whole list, while addUserSetting and getUserSettingByKey each work on
     * a single entry.
     */
    void updateUserSettings(List<UserSetting> userSettings);

    String getSelectedFormulaGroup(ApplicationType type);

    /**
     * The wildcard Vector can be read as ITestInfoField, but nothing except null can be added to
     * it; the same holds for the archived variant below.
     */
    Vector<? extends ITestInfoField> getTestInfoFields();

    Vector<? extends ITestInfoField> getAllTestInfoFieldsIncludingArchived();

    AnalysisResult getUserResultById(int id);

    List<SpectraEntity> getSpectraEntitiesFromAnalysisResult(IAnalysisResult analysisResult);

    IGrade getGrade(IAnalysisResult analysisResult);
}
