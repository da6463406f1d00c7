/*
 * Builds the bottom status strip of the Swing window and keeps it in step with the connected
 * analyzer, showing battery, argon pressure, calibration state, trigger lock, serial-number match,
 * screen mirroring, errors and background work. Guice injects the global EventBus, and registering
 * on it routes the @Subscribe handlers here; the controller is attached through setController and
 * receives button actions. Connection events carry an InstrumentInfo whose concrete subtype (XRF,
 * LIBZ or NIR) decides which indicators are shown. Static flags and BaseFrame's static fields are
 * the state shared with the rest of the program. Handlers that change widgets from event-bus
 * threads wrap their work in SwingUtilities.invokeLater.
 */
package com.jalradex.view.statusbar;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.events.AnalyzerTypeEvent;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.DoWLCalEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.events.TestInProgressEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.libz.LIBZInstrumentInfo;
import com.jalradex.http.nir.NIRInstrumentInfo;
import com.jalradex.http.xrf.XRFInstrumentInfo;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.StatusBarControllerInterface;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;
import com.jalradex.view.BaseDisplayControlPanel;
import com.jalradex.view.BasePanel;
import com.jalradex.view.analyzerdiscovery.SetAnalyzerIPPanel;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statusbar shows connection, calibration, battery, error and progress indicators.
 */
public class StatusBar  extends BasePanel implements LibzUncaughtExceptionHandler.UncaughtExceptionHandlerCallback
{
  /**
   * Shared by the anonymous background task in doLiveView, which logs each screen-mirroring start
   * and exit through it.
   */
  static Logger logger = LoggerFactory.getLogger(StatusBar.class);

  /**
   * Shown in red only when the connected analyzer's type differs from the type this application
   * runs as; its text comes from CommonUtils.
   */
  private final PBButton mAnalyzerTypeDontMatchedLabel;

  public static final String INSTRUMENT_ID_UNKNOWN = "Unknown";

  public static final String INSTRUMENT_ID_DO_NOT_MATCH = "Serial# Does Not Match";
  /**
   * Written by onConnectToInstrumentEvent from the analyzer's calibration codes, so they hold the
   * last reported state: true only for code 0.
   */
  public static boolean mEnergyCalNeeded = false;
  public static boolean mWLCalNeeded = false;
  public static boolean mWhiteRefCalNeeded = false;
  /**
   * Last argon pressure reported by a LIBZ analyzer; 4.0 is also the threshold below which the
   * label turns red.
   */
  public static float mArgonPSI = 4.0f;

  private final PBButton mSetupInstrumentIdButton;
  private final PBButton mExceptionButton;
  private final PBButton mSetIpAddressButton;

  private final ExceptionsPanel mExceptionsPanel;

  private JPanel mProgressPanel;
  private JLabel mProgressText;
  private final PBButton mArgonLevelLabel;
  private final PBButton mEnergyCalButton;
  private final PBButton mWLCalButton;
  private final PBButton mWhiteRefCalButton;
  /**
   * Messages of jobs still running. Each start adds its message and each completion removes one
   * equal entry, so two identical starts need two completions before the panel hides.
   */
  public static ArrayList<String> mListOfWorkInProgressJob = new ArrayList<String>();

  /**
   * Last address received through SetIPAddressEvent; it is passed to the selection dialog as its
   * starting value.
   */
  private String mIPAddress;
  private PBButton mScreenMirrorButton;
  /**
   * True only while connected over the tethering address; doSetIPAddress refuses to change the IP
   * while it is set.
   */
  private boolean mIsTetheringOn;
  private PBButton mBatteryButton;
  /**
   * Set by onSetDisplayEvent; while true, the connection handler keeps the battery, argon and
   * calibration indicators hidden.
   */
  private boolean mIsLoginScreen;
  /**
   * Calibration clicks are ignored while this is true.
   */
  private boolean mIsTestInProgress = false;

  private StatusBarControllerInterface mController;
  private final PBButton mTriggerLockLabel;
  /**
   * Kept as a field so a successful tethered connection can close the dialog that is open at that
   * moment.
   */
  SetAnalyzerIPPanel mSetAnalyzerIPPanel;
  EventBus mGlobalEventBus;

  @Inject
  void setGlobalEventBus(EventBus eventBus){
    mGlobalEventBus = eventBus;
    mGlobalEventBus.register(this);
  }

  /**
   * The cast throws ClassCastException unless the controller is a StatusBarControllerInterface.
   * The controller is also handed this view so it can call back, for example through
   * updateSetupInstrumentButton.
   */
  @Override
  public void setController(BaseControllerInterface controller) {
    mController = (StatusBarControllerInterface)controller;
    mController.setControllerInterface(this);
  }

  public StatusBar()
  {
    // The insets are top, left, bottom, right in pixels, so the bar has 8 pixels above and below
    // and 4 at each side.
    super(new MigLayout("fill, insets 8 4 8 4"));

    mExceptionsPanel = new ExceptionsPanel();

    mSetIpAddressButton = new PBButton("Set Analyzer IP");
    mSetIpAddressButton.setFocusable(false);
    mSetIpAddressButton.addActionListener(e -> doSetIPAddress());

    mAnalyzerTypeDontMatchedLabel = new PBButton();
    mAnalyzerTypeDontMatchedLabel.setFocusPainted(false);
    mAnalyzerTypeDontMatchedLabel.setBorderPainted(false);
    mAnalyzerTypeDontMatchedLabel.setBackground(BaseFrame.LIGHT_RED);

    mSetupInstrumentIdButton = new PBButton(INSTRUMENT_ID_UNKNOWN);
    mSetupInstrumentIdButton.setFocusable(false);
    mSetupInstrumentIdButton.setBackground(BaseFrame.LIGHT_RED);
    mSetupInstrumentIdButton.setVisible(false);

    // The mController lookup happens at click time, so setController must have run before the
    // first click.
    mSetupInstrumentIdButton.addActionListener(e -> mController.onActionEvent(BaseControllerInterface.ActionEvent.DO_SETUP_SERIAL_NUM, null));

    mScreenMirrorButton = new PBButton("Screen Mirroring");
    // Each click flips the shared live-view flag: off starts mirroring, on stops it.
    mScreenMirrorButton.addActionListener(e -> doLiveView(!BaseFrame.mLiveViewOn));

    mExceptionButton = new PBButton("Errors");
    mExceptionButton.setFocusable(false);
    mExceptionButton.setBackground(BaseFrame.LIGHT_RED);
    mExceptionButton.addActionListener(e -> doShowExceptions());

    mProgressPanel = createProgressPanel();

    mArgonLevelLabel = new PBButton("UNKNOWN PSI");
    mArgonLevelLabel.setOpaque(true);
    mArgonLevelLabel.setMargin(new Insets(2,10,3,10));
    mArgonLevelLabel.setIcon(IconFactory.createIcon("/icons/svg/argon_psi.svg", 18, 18));
    mArgonLevelLabel.setBackground(BaseFrame.LIGHT_YELLOW);
    mArgonLevelLabel.setHorizontalAlignment(SwingConstants.CENTER);

    mWLCalButton = new PBButton("WL Cal");
    mWLCalButton.setOpaque(true);
    mWLCalButton.setBackground(BaseFrame.LIGHT_YELLOW);
    mWLCalButton.setEnabled(false);
    mWLCalButton.setHorizontalAlignment(SwingConstants.CENTER);
    // WL Cal starts disabled; onSetDisplayEvent enables it on the testing and spectra-acquisition
    // displays, and a NIR connection enables it as well.
    mWLCalButton.addActionListener(event -> {
      doCalibration(BaseControllerInterface.ActionEvent.DO_WL_CAL);
    });
    mEnergyCalButton = new PBButton("Energy Cal");
    mEnergyCalButton.setOpaque(true);
    mEnergyCalButton.setBackground(BaseFrame.LIGHT_YELLOW);
    mEnergyCalButton.addActionListener(e -> doCalibration(BaseControllerInterface.ActionEvent.DO_ENERGY_CAL));

    mTriggerLockLabel = new PBButton("Trigger is Unlock");
    mTriggerLockLabel.setFocusable(false);
    mTriggerLockLabel.setBackground(BaseFrame.LIGHT_GREEN);

    mBatteryButton = new PBButton();
    mBatteryButton.setMargin(new Insets(4,10,4,10));
    mBatteryButton.setIcon(IconFactory.createIcon("/open-iconic/svg/battery-full.svg", 20, 15));

    mWhiteRefCalButton = new PBButton("White Ref Cal");
    mWhiteRefCalButton.setOpaque(true);
    mWhiteRefCalButton.setBackground(BaseFrame.LIGHT_YELLOW);
    mWhiteRefCalButton.setEnabled(false);
    mWhiteRefCalButton.setHorizontalAlignment(SwingConstants.CENTER);
    mWhiteRefCalButton.addActionListener(event -> {
      doCalibration(BaseControllerInterface.ActionEvent.DO_WHITE_REF_CAL);
    });

    // "split" puts consecutive components into one MigLayout cell. With "hidemode 3", a hidden
    // component takes no space and leaves no gap, so the bar closes up around the indicators that
    // are not in use.
    add(mBatteryButton, "split");
    add(mArgonLevelLabel, "hidemode 3, split");
    add(mSetIpAddressButton, "split, w 125");
    add(mSetupInstrumentIdButton, "w 120, hidemode 3");
    add(mAnalyzerTypeDontMatchedLabel, "w 120, hidemode 3");
    // The analyzer type is checked only once, at construction, so the trigger-lock label is part
    // of the layout only in a LIBZ build.
    if(BaseFrame.mAnalyzerType == InstrumentInfo.LIBZ) {
      add(mTriggerLockLabel, "w 120, pushy, growy, hidemode 3");
    }
    add(mEnergyCalButton, "hidemode 3");
    add(mWLCalButton, "hidemode 3");
    add(mWhiteRefCalButton, "hidemode 3");
    add(mScreenMirrorButton, "hidemode 3");
    add(mExceptionButton, "hidemode 3, split");
    // The progress panel takes all remaining horizontal width, which pushes it to the right end of
    // the bar.
    add(mProgressPanel, "hidemode 3, pushx, growx");


    // Everything starts hidden; connection, display and work-in-progress events reveal only what
    // applies.
    mExceptionButton.setVisible(false);
    mProgressPanel.setVisible(false);
    mSetupInstrumentIdButton.setVisible(false);
    mAnalyzerTypeDontMatchedLabel.setVisible(false);
    mScreenMirrorButton.setVisible(false);
    mArgonLevelLabel.setVisible(false);
    mEnergyCalButton.setVisible(false);
    mWLCalButton.setVisible(false);
    mWhiteRefCalButton.setVisible(false);
    mBatteryButton.setVisible(false);
  }

  private JPanel createProgressPanel()
  {
    mProgressText = new JLabel("");
    Border paddingBorder = BorderFactory.createEmptyBorder(2,5,2,5);
    mProgressText.setBorder(paddingBorder);
    mProgressText.setOpaque(true);
    mProgressText.setBackground(BaseFrame.LIGHT_GREEN);
    // A range of 0 to 0 plus indeterminate mode gives an animated busy bar with no percentage,
    // because job lengths are not known.
    JProgressBar progressBar = new JProgressBar(0,0);
    progressBar.setIndeterminate(true);

    JPanel panel = new JPanel(new MigLayout("fill, insets 0"));
    panel.add(mProgressText, "");
    panel.add(progressBar,"growx, pushx");

    return panel;
  }

  /**
   * setVisible(true) on the modal dialog blocks until the dialog closes, so returning the dialog
   * and disposing the panel run afterwards. A new panel is built on every open.
   */
  private void doSetIPAddress()
  {
    if (mIsTetheringOn) {
      BaseFrame.showMessageDialog("USB Tethering is ON, changing IP is not allowed.");
    } else {
      JDialog dialog = DialogManager.borrowAModalDialog();
      dialog.setTitle("Select Analyzer To Connect");
      dialog.setModal(true);

      mSetAnalyzerIPPanel= new SetAnalyzerIPPanel();
      // The panel receives the same bus so it can post the address the user picks.
      mSetAnalyzerIPPanel.setGlobalEventBus(mGlobalEventBus);
      mSetAnalyzerIPPanel.setIPAddress(mIPAddress);
      mSetAnalyzerIPPanel.setDialog(dialog);
      dialog.setSize(450,500);

      dialog.getContentPane().add(mSetAnalyzerIPPanel);
      dialog.pack();

      dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
      dialog.setVisible(true);

      DialogManager.returnsADialog(dialog);
      mSetAnalyzerIPPanel.doDispose();
    }
  }

  /**
   * The same ExceptionsPanel instance is reused on each open, so traces gathered by
   * onUncaughtException build up across openings. Its dialog reference is cleared once the modal
   * call returns.
   */
  private void doShowExceptions()
  {
    JDialog dialog = DialogManager.borrowAModalDialog();
    dialog.setTitle("Errors");
    dialog.setModal(true);

    mExceptionsPanel.setDialog(dialog);

    dialog.getContentPane().add(mExceptionsPanel);
    dialog.pack();

    dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
    dialog.setVisible(true);
    mExceptionsPanel.setDialog(null);

    DialogManager.returnsADialog(dialog);

    dialog.addWindowListener( new WindowAdapter(){
      @Override
      public void windowClosed(WindowEvent windowEvent)
      {
        mExceptionButton.setVisible(!mExceptionsPanel.getStackTrace().isEmpty());
      }
    });
  }

  /**
   * This runs on the posting thread rather than through invokeLater, and the logged value is the
   * address itself.
   */
  @Subscribe
  public void onSetIPAddressEvent(SetIPAddressEvent event)
  {
    mIPAddress = event.mIPAddress;
    mSetIpAddressButton.setText(mIPAddress);
    logger.info(mIPAddress);
  }
  /**
   * The body runs later on the Swing event thread, so every widget and BaseFrame field is updated
   * there. A null mInstrumentInfo means the connection attempt failed or was dropped.
   */
  @Subscribe
  public void onConnectToInstrumentEvent(ConnectToInstrumentEvent event)
  {
    SwingUtilities.invokeLater(() -> {
      boolean tethering = false;

      // The tethering address is treated as a USB tethered link. A successful connection on
      // it closes any open analyzer-IP dialog.
      if (event.mIPAddress.compareTo(BaseFrame.TETHERING_IP) == 0) {
        mSetIpAddressButton.setText("USB Tethering");
        tethering = true;
        if (event.mInstrumentInfo != null) {
          if (mSetAnalyzerIPPanel != null) {
            mSetAnalyzerIPPanel.closeDialog();
          }
        }
      } else {
        mSetIpAddressButton.setText(event.mIPAddress);
      }


      // Disconnected: BaseFrame's instrument info is cleared, the schema version is reset to -1,
      // and every calibration control is disabled and recolored.
      if (event.mInstrumentInfo == null) {
        BaseFrame.mInstrumentInfo = null;
        BaseFrame.mRemoteAnalyzerDBSchemaVersion = -1;
        mIsTetheringOn = false;
        mSetupInstrumentIdButton.setVisible(false);
        mAnalyzerTypeDontMatchedLabel.setVisible(false);
        mSetIpAddressButton.setBackground(BaseFrame.LIGHT_RED);
        mScreenMirrorButton.setVisible(false);
        mEnergyCalButton.setBackground(BaseFrame.LIGHT_YELLOW);
        mEnergyCalButton.setEnabled(false);
        mArgonLevelLabel.setText("PSI N/A");
        mArgonLevelLabel.setBackground(BaseFrame.LIGHT_YELLOW);
        mWLCalButton.setBackground(Color.YELLOW);
        mWLCalButton.setEnabled(false);
        mWhiteRefCalButton.setBackground(Color.YELLOW);
        mWhiteRefCalButton.setEnabled(false);
        mTriggerLockLabel.setVisible(false);
      } else {
        mScreenMirrorButton.setVisible(true);
        mSetIpAddressButton.setBackground(BaseFrame.LIGHT_GREEN);
        mIsTetheringOn = tethering;
        BaseFrame.mRemoteAnalyzerDBSchemaVersion = event.mInstrumentInfo.schemaVersion;
        BaseFrame.mRemoteAnalyzerType = event.mInstrumentInfo.analyzerType;

        // With no local instrument ID, the method returns here and skips the battery and
        // calibration section. The remote type and schema version above are still recorded.
        if (BaseFrame.mInstrumentID == null) {
          mSetupInstrumentIdButton.setVisible(false);
          mAnalyzerTypeDontMatchedLabel.setVisible(false);
          return;
        } else {
          mAnalyzerTypeDontMatchedLabel.setText(CommonUtils.getAnalyzerTypeErrorMessage(event.mInstrumentInfo.instrumentID));
          // The message is set every time, but the label shows only when the remote and local
          // analyzer types differ.
          mAnalyzerTypeDontMatchedLabel.setVisible(BaseFrame.mRemoteAnalyzerType != BaseFrame.mAnalyzerType);
          BaseFrame.mInstrumentInfo = event.mInstrumentInfo;


          mSetupInstrumentIdButton.setVisible(BaseFrame.mWasLoggedIn);
          // The serial-number text and color depend on a prior login and a local database.
          // mInstrumentIDMatched is read from BaseFrame, not computed here.
          if (BaseFrame.mWasLoggedIn && BaseFrame.isDbPresent())
          {
            String serialNumText = mController.getSerialNumString();
            mSetupInstrumentIdButton.setText(serialNumText);
            // now check if the serial number is found in the db
            mSetupInstrumentIdButton.setBackground(BaseFrame.mInstrumentIDMatched ? BaseFrame.LIGHT_GREEN : BaseFrame.LIGHT_RED);
          }
        }
        // A type mismatch or the login screen hides every device-health indicator. Otherwise the
        // InstrumentInfo subtype selects which indicators are updated.
        if(BaseFrame.mRemoteAnalyzerType != BaseFrame.mAnalyzerType || mIsLoginScreen){
          mEnergyCalButton.setVisible(false);
          mBatteryButton.setVisible(false);
          mArgonLevelLabel.setVisible(false);
          mWLCalButton.setVisible(false);
          mWhiteRefCalButton.setVisible(false);
        } else {

          // now deal with battery level
          int batteryLevel = event.mInstrumentInfo.batteryLevel;
          // The thresholds work like this: 26 or above is green, 11 to 25 is orange, 0 to 10 is
          // red, and -1 or below hides the button. In the red case, each connection event toggles
          // visibility, which makes the icon blink at the rate of incoming events.
          mBatteryButton.setText(batteryLevel + "%");
          if (batteryLevel <= -1) { // something is wrong reading the battery level, so just hide the battery icon
            mBatteryButton.setVisible(false);
          } else if (batteryLevel > 25) {
            mBatteryButton.setBackground(BaseFrame.LIGHT_GREEN);
            mBatteryButton.setVisible(true);
          } else if (batteryLevel > 10) {
            mBatteryButton.setBackground(BaseFrame.LIGHT_ORANGE);
            mBatteryButton.setVisible(true);
          } else { // battery level is low, flash the battery icon
            mBatteryButton.setBackground(BaseFrame.LIGHT_RED);
            mBatteryButton.setVisible(!mBatteryButton.isVisible());
          }
          if (event.mInstrumentInfo instanceof XRFInstrumentInfo) {
            XRFInstrumentInfo xrfInstrumentInfo = (XRFInstrumentInfo) event.mInstrumentInfo;
            if (xrfInstrumentInfo.energyCalibrationNeededCode != -100 /*not used*/) {
              mEnergyCalButton.setVisible(true);
              mEnergyCalButton.setEnabled(true);
              // Code -1 shows yellow, 0 marks calibration needed in red, and 1 shows green. Any
              // other value keeps the button visible and enabled with its previous color and flag.
              switch (xrfInstrumentInfo.energyCalibrationNeededCode) {
                case -1:
                  mEnergyCalNeeded = false;
                  mEnergyCalButton.setBackground(BaseFrame.LIGHT_YELLOW);
                  break;
                case 0:
                  mEnergyCalNeeded = true;
                  mEnergyCalButton.setBackground(BaseFrame.LIGHT_RED);
                  break;
                case 1:
                  mEnergyCalNeeded = false;
                  mEnergyCalButton.setBackground(BaseFrame.LIGHT_GREEN);
                  break;
              }
            } else {
              // hide all Xrf only
              mEnergyCalButton.setVisible(false);
            }
          } else if (event.mInstrumentInfo instanceof LIBZInstrumentInfo) {

            int triggerLockedVal = ((LIBZInstrumentInfo) event.mInstrumentInfo).mTriggerLocked;
            // Code -1 hides the label, 1 shows it as locked in red, and any other value shows it
            // as unlocked in green.
            mTriggerLockLabel.setVisible(-1 != triggerLockedVal);
            mTriggerLockLabel.setBackground(1 == triggerLockedVal ? BaseFrame.LIGHT_RED : BaseFrame.LIGHT_GREEN);
            mTriggerLockLabel.setText(1 == triggerLockedVal ? "Trigger is Locked" : "Trigger is Unlocked");

            LIBZInstrumentInfo info = (LIBZInstrumentInfo) event.mInstrumentInfo;
            // show Argon PSI level
            if (info.mArgonPSILevel != -100.0f /*not used*/) {
              mArgonLevelLabel.setVisible(true);
              mArgonPSI = info.mArgonPSILevel;
              // %1.4s formats the float's string form cut to four characters. For example, 3.75f
              // gives "3.75 PSI", 12.345f gives "12.3 PSI", and 120.0f gives "120. PSI".
              mArgonLevelLabel.setText(String.format("%1.4s PSI", mArgonPSI));
              // For example, 3.9 PSI turns red and 4.0 PSI turns green.
              mArgonLevelLabel.setBackground(mArgonPSI < 4.0f ? BaseFrame.LIGHT_RED : BaseFrame.LIGHT_GREEN);
            }
            // now we need to show WL Cal is necessary
            if (info.mWlCalibrationNeededCode != -100) {
              mWLCalButton.setVisible(true);
              // The mapping matches the energy-calibration codes: -1 is yellow, 0 sets
              // mWLCalNeeded and shows red, and 1 is green. Unlike the XRF branch, this does not
              // change the enabled state, which onSetDisplayEvent controls.
              switch (info.mWlCalibrationNeededCode) {
                case -1:
                  mWLCalNeeded = false;
                  mWLCalButton.setBackground(BaseFrame.LIGHT_YELLOW);
                  break;
                case 0:
                  mWLCalNeeded = true;
                  mWLCalButton.setBackground(BaseFrame.LIGHT_RED);
                  break;
                case 1:
                  mWLCalNeeded = false;
                  mWLCalButton.setBackground(BaseFrame.LIGHT_GREEN);
                  break;
              }
            }
          } else if (event.mInstrumentInfo instanceof NIRInstrumentInfo)
          {
            NIRInstrumentInfo instrumentInfo = (NIRInstrumentInfo) event.mInstrumentInfo;

            // For NIR, both calibration buttons are shown and enabled. Only the white-reference
            // button reflects a needed state; WL Cal always stays yellow.
            mWLCalButton.setVisible(true);
            mWLCalButton.setEnabled(true);

            mWhiteRefCalButton.setVisible(true);
            mWhiteRefCalButton.setEnabled(true);

            mWhiteRefCalNeeded = instrumentInfo.mIsWhiteRefCalNeeded;
            mWhiteRefCalButton.setBackground(mWhiteRefCalNeeded ? BaseFrame.LIGHT_RED : BaseFrame.LIGHT_GREEN);

            mWLCalButton.setBackground(BaseFrame.LIGHT_YELLOW);
          }
        }
      }
    });
  }

  /**
   * Called by the uncaught-exception handler with the formatted trace, which is appended to the
   * shared panel and revealed through the Errors button.
   */
  @Override
  public void onUncaughtException(StringBuilder stackTrack)
  {
    mExceptionButton.setVisible(true);
    mExceptionsPanel.appendStackTrace(stackTrack);
  }

  @Subscribe
  public void onWorkInProgressEvent(WorkInProgressEvent workInProgressEvent){
    // Deferred to the Swing event thread, so the list and the progress widgets change in event
    // order on a single thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        if(workInProgressEvent.mCompleted)
          mListOfWorkInProgressJob.remove(workInProgressEvent.mMessage);
        else
          mListOfWorkInProgressJob.add(workInProgressEvent.mMessage);

        if ( mListOfWorkInProgressJob.isEmpty()) {
          mProgressPanel.setVisible(false);
        } else {
          // Only the oldest pending message is shown. When it completes, the next one takes its
          // place.
          mProgressText.setText(mListOfWorkInProgressJob.get(0));
          mProgressPanel.setVisible(true);
        }
      }
    });
  }

  @Subscribe
  public void onSetDisplayEvent(SetDisplayEvent event) {
    // Any display other than login clears the flag, but indicators hidden here reappear only with
    // the next connection event.
    mIsLoginScreen = (event.mDisplayID == BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_LOGIN);
    if (mIsLoginScreen) {
      mEnergyCalButton.setVisible(false);
      mBatteryButton.setVisible(false);
      mArgonLevelLabel.setVisible(false);
      mWLCalButton.setVisible(false);
      mWhiteRefCalButton.setVisible(false);
      mSetupInstrumentIdButton.setVisible(false);
    }

    // WL Cal is enabled only on these two displays and disabled on every other display change.
    boolean isWLCalEnabled = (event.mDisplayID == BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS
            || event.mDisplayID == BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_CAL_ACQUIRE_SPECTRA);
    mWLCalButton.setEnabled(isWLCalEnabled);
  }

  /**
   * Any analyzer-type change resets the calibration area: the argon label is hidden, and the
   * energy and WL buttons are shown but disabled until a new connection event updates them.
   */
  @Subscribe
  public void onAnalyzerTypeChanged(AnalyzerTypeEvent e){
    mArgonLevelLabel.setVisible(false);
    mEnergyCalButton.setVisible(true);
    mWLCalButton.setVisible(true);

    mEnergyCalButton.setEnabled(false);
    mArgonLevelLabel.setEnabled(false);
    mWLCalButton.setEnabled(false);
  }

  @Subscribe
  public void onTestInProgressEvent(TestInProgressEvent event){
    mIsTestInProgress = event.mIsTestInProgress;

  }

  /**
   * In a LIBZ build, both calibration buttons post DoWLCalEvent on the bus. Other builds pass the
   * button's own action ID to the controller.
   */
  private void doCalibration(BaseControllerInterface.ActionEvent actionEventID)
  {
    if(mIsTestInProgress) return;
    if(BaseFrame.isLIBZ()) {
      mGlobalEventBus.post(new DoWLCalEvent());
    } else {
      mController.onActionEvent(actionEventID, null);
    }
  }

  /**
   * Mirroring runs only when the OS name contains "Windows". Turning it off destroys the running
   * process, and the background loop then sees the cleared flag and stops.
   */
  private void doLiveView(boolean showLiveView)
  {
    BaseFrame.mLiveViewOn = showLiveView;
    if(BaseFrame.mLiveViewOn)
    {
      if(BaseFrame.mOsName.contains("Windows"))
      {
        BackgroundTask.runBackgroundTask(new BackgroundTask()
        {
          @Override
          public void onBackground()
          {
            // resultCode starts at -1 so a failed exec, which leaves it unassigned, does not count
            // as a clean exit and causes a retry.
            int resultCode = -1;
            int restartCounter = 0;
            int maxRestartAttempts = 10;
            long lastRestartTimestamp = 0;
            File screenMirroringFile = BaseFrame.getScreenMirroringApplicationFile();
            if(screenMirroringFile != null)
            {
              // The loop ends on exit code 0, when live view is switched off, or when
              // restartCounter passes 10, meaning eleven back-to-back quick failures.
              while(restartCounter <= maxRestartAttempts && BaseFrame.mLiveViewOn)
              {
                try
                {
                  lastRestartTimestamp = new Date().getTime();
                  BaseFrame.mScreenMirroringProcess = Runtime.getRuntime().exec(screenMirroringFile.getAbsolutePath(), null, screenMirroringFile.getParentFile());
                  SwingUtilities.invokeLater(() -> mScreenMirrorButton.setBackground(BaseFrame.LIGHT_GREEN));
                  resultCode = BaseFrame.mScreenMirroringProcess.waitFor();
                }
                catch(Exception ex)
                {
                  logger.warn("Screen Mirroring process was finished with an exceptions:", ex);
                }
                finally
                {
                  logger.info("Screen Mirroring process was finished with the result code: " + resultCode);
                }
                if(resultCode == 0) break;  // all done
                // Only runs that lasted under one second count toward the limit, with a 500 ms
                // pause before each restart. A run of one second or longer resets the counter to
                // 0, so a process that keeps running for minutes between crashes is restarted
                // without limit.
                if((new Date().getTime() - lastRestartTimestamp) < 1000)
                {
                  try
                  {
                    Thread.sleep(500);
                  }
                  catch(InterruptedException e)
                  {
                    e.printStackTrace();
                  }
                  restartCounter++;
                  logger.info("Screen Mirroring process was restarted: " + restartCounter);
                }
                else
                {
                  restartCounter = 0;
                }
              }
              // When the loop ends, the flag is cleared and the button loses its green color, so
              // the next click starts mirroring again.
              BaseFrame.mLiveViewOn = false;
              SwingUtilities.invokeLater(() -> mScreenMirrorButton.setBackground(null));
            }
            else
            {
              logger.warn("Screen Mirroring file does not exist");
            }
          }
        });
      }
    }
    else
    {
      if(BaseFrame.mScreenMirroringProcess != null)
      {
        BaseFrame.mScreenMirroringProcess.destroy();
        BaseFrame.mScreenMirroringProcess = null;
        mScreenMirrorButton.setBackground(null);
      }
    }
  }

  @Override
  public void onDataProvided(BaseControllerInterface.ActionEvent actionEventID, Object data)
  {

  }

  /**
   * Lets the controller set the serial-number button's text and color directly, for example after
   * the serial number is set up.
   */
  public void updateSetupInstrumentButton(String text, Color color){
    mSetupInstrumentIdButton.setText(text);
    mSetupInstrumentIdButton.setBackground(color);
  }

}
