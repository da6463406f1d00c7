/*
 * Implements TemplateDiffInterface by delegating shared-standard work to utilities.
 * updateTemplateStandards copies the assays, the factory, type calibration and drift correction
 * flags, and the required shot count from a golden standard onto each template standard. Shared
 * app types come from Utils.getSharedAppTypes with false as its second argument. Lookups and bulk
 * updates of shared standards go through the SqliteDbObjLoader singleton.
 */
package com.jalradex.common;

import com.jalradex.ApplicationType;
import com.jalradex.interfaces.TemplateDiffInterface;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.Utils;

import java.util.Collection;

public class XrfTemplateDiffController implements TemplateDiffInterface
{
    @Override
    public void updateTemplateStandards(IStandard goldenStandard, Collection<IStandard> templateStandards)
    {
        for(IStandard stdToUpdate : templateStandards){
            stdToUpdate.setAssays(goldenStandard.getAssays());
            stdToUpdate.setFactoryStandard(goldenStandard.isFactoryStandard());
            stdToUpdate.setTypeCalibrationStandard(goldenStandard.isTypeCalibrationStandard());
            stdToUpdate.setDriftCorrectionStandard(goldenStandard.isDriftCorrectionStandard());
            stdToUpdate.setNumRequiredShots(goldenStandard.getNumRequiredShots());
        }
    }

    @Override
    public Collection<ApplicationType> getSharedTypes(ApplicationType appType)
    {
        return Utils.getSharedAppTypes(appType, false);
    }

    @Override
    public IStandard getSharedStandard(Collection<ApplicationType> appTypes, String standardName, String modelName)
    {
        return SqliteDbObjLoader.getInstance().getSharedStandard(appTypes, standardName, modelName);
    }

    @Override
    public void updateAllSharedStandards(Collection<ApplicationType> appTypes, IStandard standard)
    {
        // The cast requires the standard to be an NGXStandard.
        SqliteDbObjLoader.getInstance().updateAllSharedStandards((NGXStandard)standard, appTypes);
    }

    @Override
    public void setParentCollection(IStandard standard, ICalibrationModel model)
    {
        // A standard that is not an NGXStandard, or a null model, is skipped without error.
        if(standard instanceof NGXStandard && model != null)
        {
            ((NGXStandard)standard).setParentCollection(model);
        }
    }
}
