/*
 * Handles three home-screen actions: one imports a beam configuration from a user-chosen JSON file
 * into the stored settings, and the other two post display events to the global event bus. The
 * import runs in a fixed order: confirm, pick the file, parse it into BeamSettings[], serialize it
 * again with Gson, then save it under the "BeamConfig" acquisition key.
 * BaseFrame.mConfigs.lastExportDirectory is shared state: it seeds the file chooser and is updated
 * once a file is picked.
 */
package com.jalradex.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalradex.BaseFrame;
import com.jalradex.BeamSettings;
import com.jalradex.JSONFile;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.events.SettingsEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.HomeNavControllerInterface;
import com.jalradex.ngdata.Settings;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeNavController extends BaseController implements HomeNavControllerInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(HomeNavController.class);

	@Override
	public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {
		// Action events not listed here are ignored.
		switch (actionEvent) {
			case IMPORT_BEAM_CONFIG:
				doBeamConfigImport();
				break;
			case HOME_SHOW_SETTINGS:
				mControllerInterface.getGlobalEventBus().post(new SettingsEvent(SettingsEvent.SHOW, null));
				break;
			case HOME_SHOW_UB_EDITOR:
				mControllerInterface.getGlobalEventBus().post(new SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_UBOBJECT_EDITOR));
				break;
		}
	}

	private void doBeamConfigImport() {
		// Confirm with the user
		int response = JOptionPane.showConfirmDialog(BaseFrame.mLayeredPane,
				"This will override current beam config settings, continue?", "Import Beam Config",
				JOptionPane.OK_CANCEL_OPTION);

		// If response is ok or yes
		if (response == JOptionPane.OK_OPTION) {
			// Setup a file chooser with last known export location
			JFileChooser chooser = new JFileChooser(BaseFrame.mConfigs.lastExportDirectory);
			chooser.setFileFilter(new FileNameExtensionFilter("json", "json"));
			// Show the chooser and get the response
			int retrival = chooser.showDialog(BaseFrame.mLayeredPane, "Select");
			// If user chose to select a file
			if (retrival == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// Store last known location
				BaseFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();
				try {
					JSONFile<BeamSettings[]> jsonConfigFile = new JSONFile<>(file);
					// If load throws IOException or JsonSyntaxException, control jumps to the
					// catch and the stored settings stay unchanged.
					BeamSettings[] beamConfigs = jsonConfigFile.load(BeamSettings[].class);
					Gson gson = new Gson();
					// Only what maps onto BeamSettings[] is written back as the JSON string that
					// gets stored.
					String config = gson.toJson(beamConfigs);
					Settings settings = SqliteDbObjLoader.getInstance().getSettings();
					// With no settings record in the database yet, a fresh Settings is built so
					// the import still saves.
					if (settings == null) {
						settings = new Settings();
					}

					// This replaces any existing "BeamConfig" value, which is why the user is
					// asked to confirm first.
					settings.setAcquisitionConfig("BeamConfig", config);
					SqliteDbObjLoader.getInstance().saveSettings(settings);
				}
				catch (IOException | JsonSyntaxException ioe) {
					// The stack trace goes to the log and the user gets a short message. Other
					// runtime exceptions are not caught here.
					LOGGER.error("Beam Config Import Error", ioe);
					BaseFrame.showMessageDialog("Error Importing, see log file for detail");
				}
			}
		}
	}
}
