package com.jalradex;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.calibrations.DerivativeCalCalculator;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the program: look and feel and fonts, the ProfileBuilder folder, the injector, and then
 * the main window on the Swing thread.
 */
public class Main {

	public static Injector mInjector;

	public static void main(String[] args) {
		UiUtils.setupLookAndFeel();
		UiUtils.initFonts();

		// Both levels are made here, before anything is written there.
		File pbDir = new File(new File(System.getProperty("user.home"), "jalradex"), "ProfileBuilder");
		pbDir.mkdirs();

		mInjector = Guice.createInjector(new BaseModule());
		// The one calculator that the controllers and Upload's saveValues look up.
		InstanceManager.getInstance().register(DerivativeCalCalculator.class, new DerivativeCalCalculator());

		SwingUtilities.invokeLater(() -> {
			MainFrame frame = mInjector.getInstance(MainFrame.class);
			// Read after the constructor, which sets PB_DIR.
			MainFrame.readConfigurations();
			MainFrame.setReminderTimes();
			frame.readPBVersion();
			frame.startDeviceConnectionMonitor();
			frame.showLogin();
		});
	}
}
