/*
 * Passes test-info field updates and analysis results straight through to the SqliteDbObjLoader
 * singleton. It handles no action events.
 */
package com.jalradex.controllers;

import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.TestInfoControllerInterface;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.utils.SqliteDbObjLoader;

import java.util.Vector;

public class TestInfoController extends BaseController implements TestInfoControllerInterface {
	@Override
	public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {

	}

	@Override
	public void updateTestInfoFields(Vector<ITestInfoField> fields) {
		SqliteDbObjLoader.getInstance().updateTestInfoFields(fields);
	}

	@Override
	public void saveResult(AnalysisResult result, boolean isCalShot) {
		// isCalShot is passed through unchanged, marking the result as a calibration shot.
		SqliteDbObjLoader.getInstance().saveResult(result, isCalShot);
	}
}
