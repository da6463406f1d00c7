/*
 * A check box labelled with a result's formatted date and test number (for example "<date> Test
 * #12 ") that keeps the result descriptor for later retrieval.
 */
package com.jalradex.components;

import com.jalradex.ngdata.model.IAnalysisResultDescriptor;
import com.jalradex.utils.DateUtils;

import javax.swing.JCheckBox;

public class AnalysisResultCheckBox extends JCheckBox
{
	private final IAnalysisResultDescriptor mAnalysisResult;
	public AnalysisResultCheckBox(IAnalysisResultDescriptor result)
	{
		super(String.format("%s Test #%d ", DateUtils.DATE_TIME_FORMAT.format(result.getDate()), result.getTestId()));
		mAnalysisResult = result;
	}
	
	public IAnalysisResultDescriptor getAnalysisResultDescriptor()
	{
		return mAnalysisResult;
	}
}
