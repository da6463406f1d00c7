/*
 * Turns cell values into text: a calibration model shows its name, with a null name passed on to
 * StringCellRenderer's getValue as null; an ApplicationType shows its enum constant name; any
 * other value goes to the base class.
 */
package com.jalradex.common;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.ICalibrationModel;

public final class ModelCellRenderer extends StringCellRenderer {

	public ModelCellRenderer(String defaultText) {
        super(defaultText);
    }

	@Override
	protected String getValue(Object value) {
		String textValue;
		if(value instanceof ICalibrationModel) {
			ICalibrationModel model = (ICalibrationModel) value;
			textValue = model.getName();
			if(textValue == null) {
				textValue = super.getValue(textValue);
			}
		} else if(value instanceof ApplicationType){
			textValue = ((ApplicationType) value).name();
		} else {
			textValue = super.getValue(value);
		}
		return textValue;
	}

}
