/*
 * Shows an EmpiricalCurve.ModelFitting by its mName field and hands every other value, including
 * null, to StringCellRenderer with the select prompt passed as default text.
 */
package com.jalradex.common;

import com.jalradex.ngdata.EmpiricalCurve;

public class ModelFittingRenderer extends StringCellRenderer {

    public ModelFittingRenderer(){
        super("-- Select A Model Fitting --");
    }

    @Override
    protected String getValue(Object value){
        if(value instanceof EmpiricalCurve.ModelFitting){
            return ((EmpiricalCurve.ModelFitting) value).mName;
        }
        return super.getValue(value);
    }

}
