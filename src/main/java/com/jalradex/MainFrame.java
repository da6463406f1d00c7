/*
 * Builds and wires the XRF main window. The constructor sets XRF database names, units and labels
 * on inherited frame state, takes the exception handler, ping executor, status bar and display
 * panel from the injector, creates the shared reminders and lays out the window. Static members
 * expose shared settings, paths and the global event bus to the rest of the program, and the
 * reminders they use exist only once a frame has been built. Settings events open a dialog whose
 * saved values flow into the configuration, the reminders, the config file and a follow-up event.
 * Overridden hooks supply the XRF HTTP client, fetch and check the hardware config, and move Soil
 * threshold files.
 */
package com.jalradex;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.jalradex.components.XrfHttpClient;
import com.jalradex.controllers.BaseFrameController;
import com.jalradex.controllers.StatusBarController;
import com.jalradex.events.SettingsEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.xrf.XRFInstrumentInfo;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.utils.AnalyzerPingExecutor;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.HardwareConfigUtils;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.RemindMeLater;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.Utils;
import com.jalradex.view.DisplayControlPanel;
import com.jalradex.view.disclaimer.RadiationDisclaimerPanel;
import com.jalradex.view.settings.SettingsPanel;
import com.jalradex.view.statusbar.LibzUncaughtExceptionHandler;
import com.jalradex.view.statusbar.StatusBar;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JFrame object that bridges various components.
 * 
 * This class implements BaseControllerInterface.ControllerInterface, an interface expected by the BaseFrameController.
 */
@SuppressWarnings("serial")
public final class MainFrame extends BaseFrame implements BaseControllerInterface.ControllerInterface {

  public static ResourceBundle mResourceBundle;

  public static final double LIBZ_SPECTRA_SAMPLING_RATE = 30.0;
  public static final double XRF_SPECTRA_SAMPLING_RATE = .1f;

  public static final String XRF_CHART_X_AXIS_LABEL = "KeV";
  public static final String XRF_CHART_Y_AXIS_LABEL = "CPS";

  /** This is the default spectra sampling rate */
  public static double mSpectraDefaultSamplingRate = LIBZ_SPECTRA_SAMPLING_RATE;

  public static final int MIN_PSI_LEVEL = 4;

  public static final String TEST_METADATA_FILENAME = "PredefinedTestMetaData.json";

  /**
   * The constructor replaces this with a path under the user's home when one is known; otherwise
   * the bare file name stays.
   */
  public static String mPredefinedTestMetadataPath = TEST_METADATA_FILENAME;

  public static boolean mDBUpdateSuccess = false;

  static Logger logger = LoggerFactory.getLogger(MainFrame.class);

  private final StatusBar mStatusBar;

  // Reminder objects
  public static RemindMeLater mLowArgonRemindMeLater;
  public static RemindMeLater mWLCalibrationRemindMeLater;
  public static RemindMeLater mPushToAnalyzerReminder;
  public static RemindMeLater mEnergyCalReminder;
  public static RemindMeLater mBatteryLowReminder;

  private DisplayControlPanel mDisplayControl;
  /**
   * Tube type from the last instrument passed to setInstrumentInfo.
   */
  public static int mTubeType;

  public MainFrame() {

    // The controller is created first and given this frame as its callback target, before any
    // other setup.
    mController = new BaseFrameController();
    mController.setControllerInterface(this);

    PB_UUID = UUID.randomUUID().toString();
    PB_DIR = "ProfileBuilder";
    mAnalyzerType = InstrumentInfo.XRF;

    BASE_CAL_DATA_DB_NAME = "ngxcaldata";
    BASE_USER_DATA_DB_NAME = "ngxuserdata";

    mDownloadSpectra = true;
    mDownloadImage = true;

    // Regions are held in electronvolts while the chart axis shows kiloelectronvolts; the
    // converter maps region values to axis values, e.g. 6400 eV to 6.4 keV.
    mRegionUnit = NonSI.ELECTRON_VOLT;
    mXAxisUnit = SI.KILO(NonSI.ELECTRON_VOLT);
    mSpectrumXAxisLabel = XRF_CHART_X_AXIS_LABEL;
    mSpectrumYAxisLabel = XRF_CHART_Y_AXIS_LABEL;
    mUnitConverter = mRegionUnit.getConverterTo(mXAxisUnit);

    defineTestMetaDataFilename();

    LibzUncaughtExceptionHandler handler = Main.mInjector.getInstance(LibzUncaughtExceptionHandler.class);
    // Only the thread running the constructor gets this handler, not other threads.
    Thread.currentThread().setUncaughtExceptionHandler(handler);

    mAnalyzerPingExecutor = Main.mInjector.getInstance(AnalyzerPingExecutor.class);

    mStatusBar = Main.mInjector.getInstance(StatusBar.class);
    mStatusBar.setController(new StatusBarController());
    mStatusBar.setBorder(BorderFactory.createEtchedBorder());

    // Note: call this after mController is created
    handler.setCallback(mStatusBar);

    mDisplayControl = Main.mInjector.getInstance(DisplayControlPanel.class);
    // Layer 0 puts the display panel at the bottom of the layered pane, beneath anything added at
    // a higher layer.
    mLayeredPane.add(mDisplayControl, new Integer(0));

    // Instance of Reminder
    mLowArgonRemindMeLater = new RemindMeLater(this, "Argon level is low.", mConfigs.remindMeLaterMin);
    // All five reminders share the configured delay in minutes, and setReminderTimes resets them
    // together, so a new reminder must be added there as well.
    mWLCalibrationRemindMeLater = new RemindMeLater(this, "WL Calibration is needed in the LIBZ unit.",
      mConfigs.remindMeLaterMin);
    mPushToAnalyzerReminder = new RemindMeLater(this, "Calibration data changed, need upload to analyzer.",
      mConfigs.remindMeLaterMin);
    mEnergyCalReminder = new RemindMeLater(this, "Energy Calibration is needed.", mConfigs.remindMeLaterMin);
    mBatteryLowReminder = new RemindMeLater(this, "Battery low warning.", mConfigs.remindMeLaterMin);

    setLayout(new MigLayout("fill, insets 3"));

    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());

    contentPanel.add(mLayeredPane);

    // The content grows to fill the frame and wraps, so the status bar gets its own row below and
    // stretches only horizontally.
    add(contentPanel, "push, grow, wrap");
    add(mStatusBar, "growx, gapx 3 3");

    setSize(900, 700);
    // The 900×700 size is the restored size; the OR keeps the existing state bits while adding
    // maximized in both directions.
    setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
    setLocationRelativeTo(null);
    setVisible(true);

  }

  @Override
  protected UnitHttpClient getHttpClient() {
    // Returns the shared XRF client instance as this frame's HTTP client.
    return XrfHttpClient.getInstance();
  };

  private void defineTestMetaDataFilename() {

    // This is the location of the test MetaDataFile.
    String usrProfile = System.getProperty("user.home");
    // Without a user home, the bare name resolves against the working directory.
    if (usrProfile != null && !usrProfile.isEmpty()) {
      mPredefinedTestMetadataPath = usrProfile + File.separator + "jalradex" + File.separator + "ProfileBuilder" + File.separator
        + TEST_METADATA_FILENAME;
    } else {
      mPredefinedTestMetadataPath = TEST_METADATA_FILENAME;
    }
  }

  /**
   * @return The profile builder config directory. <br>
   *         Creates the directory if necessary.
   */
  public static File getProfileBuilderDir() {
    File homeDir = new File(System.getProperty("user.home"));
    File jalradexDir = new File(homeDir, "jalradex");
    File pbDir = new File(jalradexDir, "ProfileBuilder");

    // This is the same ProfileBuilder folder under the user's home that defineTestMetaDataFilename
    // points to; it is created on first use.
    if (!pbDir.exists()) {
      pbDir.mkdirs();
    }
    return pbDir;
  }

  public static void showDisclaimerDialog() {

    // The warning appears only when an instrument is known and the user has not turned the X-ray
    // warning off in settings.
    if ((mInstrumentID != null) && mConfigs.showXRayWarning) {

      new RadiationDisclaimerPanel().showDisclaimer();
    }
  }

  @Subscribe
  public void onSettingsEvent(SettingsEvent e) {
    // The MODIFIED event posted below goes through the same bus, so it returns here and is ignored
    // whenever its action is not 0.
    if (e.mAction == 0) {
      JDialog dialog = DialogManager.borrowAModalDialog();

      SettingsPanel sp = new SettingsPanel(mConfigs);
      sp.setDialog(dialog);

      dialog.setTitle("Profile Builder Settings");
      dialog.setContentPane(sp);
      dialog.setAlwaysOnTop(true);
      dialog.pack();
      dialog.setLocationRelativeTo(mLayeredPane);
      // isSaved is read after this call returns, which for a modal dialog is after the user closes
      // it; the borrowed dialog goes back to the pool before its result is used.
      dialog.setVisible(true);

      DialogManager.returnsADialog(dialog);

      if (sp.isSaved()) {

        mConfigs.remindMeLaterMin = sp.getRemindMeLater();
        mConfigs.acquisitionViewPerPage = sp.getAcquisitionViewPerPage();
        mConfigs.showXRayWarning = sp.getShowXRayWarning();

        // Reminders and the config file take the new values before listeners hear of the change
        // through the event.
        setReminderTimes();

        writeConfigurations();

        mGlobalEventBus.post(new SettingsEvent(SettingsEvent.MODIFIED, mConfigs));
      }

    }
  }

  // Set the reminder times
  static void setReminderTimes() {
    // This needs a constructed frame, because the reminders are null until the constructor creates
    // them.
    mLowArgonRemindMeLater.setRemindmeLaterTime(mConfigs.remindMeLaterMin);
    mWLCalibrationRemindMeLater.setRemindmeLaterTime(mConfigs.remindMeLaterMin);
    mPushToAnalyzerReminder.setRemindmeLaterTime(mConfigs.remindMeLaterMin);
    mEnergyCalReminder.setRemindmeLaterTime(mConfigs.remindMeLaterMin);
    mBatteryLowReminder.setRemindmeLaterTime(mConfigs.remindMeLaterMin);
  }

  public static void setInstrumentInfo(XRFInstrumentInfo instrument) {
    // Sets the static instrument ID that showDisclaimerDialog checks.
    mInstrumentID = instrument.instrumentID;
    mTubeType = instrument.tubeType;
  }

  public static String getConnectedDeviceSerialNum() {
    // Reads mInstrumentInfo, not the ID set by setInstrumentInfo, and returns null while it is
    // unset.
    return (mInstrumentInfo != null) ? mInstrumentInfo.instrumentID : null;
  }

  public static String getFullPathToUserShotsDirectory() {
    // The path ends with a separator so a file name can be appended directly; e.g. a localDBDir of
    // /data gives /data/spectra/.
    return mConfigs.localDBDir + File.separator + "spectra" + File.separator;
  }

  public static List<NGXModel> getAllModelsForSharedTypes() {

    List<NGXModel> models = new ArrayList<NGXModel>();

    // Gathers the models of each application type that shares with the current one; the list stays
    // empty when no types come back.
    List<ApplicationType> applicationTypes = Utils.getSharedAppTypes(mAppType, false);
    SqliteDbObjLoader sqliteDBObjLoader = SqliteDbObjLoader.getInstance();
    for (ApplicationType applicationType : applicationTypes) {
      // --------------get all the models
      models.addAll(sqliteDBObjLoader.getModelsForMode(applicationType));
      // --------------
    }

    return models;
  }

  public static void sendGlobalEvent(Object event) {
    mGlobalEventBus.post(event);
  }

  @Override
  public EventBus getGlobalEventBus() {
    return mGlobalEventBus;
  }

  @Override
  public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {

  }

  @Override
  protected void pullGlobalConfig(UnitHttpClient client) throws IOException {
    // Both files are downloaded, but loadGlobalConfig only checks the hardware config.
    client.pullGlobalConfigFile("hardware.cfg", getFullPathToGlobalConfigFile("hardware.cfg"));
    client.pullGlobalConfigFile("export_templates.json",
      getFullPathToGlobalConfigFile("export_templates.json"));
  };

  @Override
  protected boolean loadGlobalConfig() {
    // Success means only that a hardware config could be obtained.
    return HardwareConfigUtils.getHardwareConfig() != null;
  };

  @Override
  protected boolean isTungstenAnode() {
    return HardwareConfigUtils.isTungstenAnode();
  }

  @Override
  protected void clearGlobalConfig() {
    HardwareConfigUtils.clearHardwareConfig();
  };

  @Override
  protected void checkFileSystem() {
    updateSoilDir();
  }

  private void updateSoilDir() {
    // With no Soil mode configuration there is nothing to move.
    ModeConfiguration soilModeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(ApplicationType.Soil, ApplicationType.Soil.name());
    if(soilModeCfg != null) {
      File newThresholdFile = ModeConfigUtils.getThresholdFile(soilModeCfg);
      File newThresholdDir = newThresholdFile.getParentFile();

      // The move runs only when the model's threshold folder is missing, so once that folder
      // exists it never runs again.
      if(!newThresholdDir.exists()) {
        newThresholdDir.mkdirs();

        // The older folder is named thresholds and sits in the grandparent of the new folder; e.g.
        // a new folder a/b/c gives a/thresholds.
        File oldThresholdDir = new File(newThresholdDir.getParentFile().getParentFile(), "thresholds");
        if(oldThresholdDir.exists()) {
          try {
            logger.warn("Copying Soil thresholds file to model directory");
            // The old folder is deleted only after the copy succeeds; a failed copy leaves it in
            // place, and the error is logged.
            FileUtils.copyDirectory(oldThresholdDir, newThresholdDir);
            FileUtils.deleteDirectory(oldThresholdDir);
          } catch (IOException e) {
            logger.error("Failed to copy Soil thresholds file {} {}", oldThresholdDir.getName(), e.getMessage());
          }
        }
      }
    }
  }

  @Override
  protected String getMissingGlobalConfigMessage() {
    StringBuilder sb = new StringBuilder();
    sb.append("Could not find or load ");

    // The file name is added only while the hardware config is still missing.
    if (HardwareConfigUtils.getHardwareConfig() == null) {
      sb.append("hardware.cfg");
    }
    sb.append("\n");
    sb.append("Ensure the file is located in the jalradex directory of this database.");

    return sb.toString();
  }

}
