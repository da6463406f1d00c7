/*
 * Passes two template actions from the view to TemplateComparisonUtil: loading one calibration
 * template file, and comparing a pair of them; other events are ignored.
 */
package com.jalradex.controllers;

import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCompareTemplatesControllerInterface;
import com.jalradex.utils.TemplateComparisonUtil;

import java.io.File;

public class CalCompareTemplatesController extends BaseController implements CalCompareTemplatesControllerInterface {

    @Override
    public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {
        switch (actionEvent) {
            case ON_LOAD_CALIBRATION_TEMPLATE_CLICKED:
                File file = (File)data;
                TemplateComparisonUtil.doLoadTemplate(file);
                break;
            case ON_COMPARE_CALIBRATION_TEMPLATES_CLICKED:
                // The data must be a File array; only its first two entries are compared, and a
                // shorter array throws.
                File[] files = (File[])data;
                TemplateComparisonUtil.doCompareTemplates(files[0],files[1]);
                break;
            default:break;
        }
    }
}
