/*
 * Desktop Swing main window that moves a database folder, its settings and its media between local
 * folders under the user's home and a networked analyzer over HTTP. Static fields hold state for
 * the whole process: the loaded Configurations, the current mode and analyzer type, and flags that
 * many threads and static path helpers read. Guava EventBus events drive the flow. Login either
 * opens a local database or connects and asks for a folder name, which posts a pull. Pulls and
 * pushes run as overlay background tasks that pause discovery, check one shared cancel flag, and
 * then load the database or report an error. A scheduled loop probes the tethering address and
 * posts connect events when an analyzer answers.
 */
package com.jalradex;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;
import com.jalradex.components.About;
import com.jalradex.components.PBOptionPane;
import com.jalradex.controllers.BrineBoxController;
import com.jalradex.events.BrineBoxAnalyzerPresentEvent;
import com.jalradex.events.BrineBoxConnectedEvent;
import com.jalradex.events.BrineBoxProxyConnectionRequestEvent;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.DatabasePullEvent;
import com.jalradex.events.DatabasePushEvent;
import com.jalradex.events.FactoryModeEvent;
import com.jalradex.events.LoginEvent;
import com.jalradex.events.LogoutEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.BaseFrameControllerInterface;
import com.jalradex.utils.AnalyzerPingExecutor;
import com.jalradex.utils.AnalyzerPinger;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.ConfigFileUtils;
import com.jalradex.IOUtils;
import com.jalradex.utils.JSONConfigFile;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.BaseDisplayControlPanel;
import com.jalradex.view.FramePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.measure.converter.UnitConverter;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFrame extends JFrame {
    /**
     * Package-visible and shared by the static helpers and every inner task below.
     */
    static Logger logger = LoggerFactory.getLogger(BaseFrame.class);

    /**
     * Address probed by the tethering discovery loop. It is also the fallback analyzer address
     * when the stored configuration has none. Read once at start from the system property
     * jalradex.tethering.ip, with the USB tethering address as default.
     */
    public static final String TETHERING_IP = System.getProperty("jalradex.tethering.ip", "192.168.42.129");
    /**
     * Port used with TETHERING_IP by the discovery probe.
     */
    public static final int ANALYZER_PORT = 8080;

    public static Font ROBOTO_BLACK;
    public static Font ROBOTO_BLACK_14;

    /**
     * Same RGB triple as MEDIUM_RED further down, so both names paint the same color.
     */
    public static final Color NIST_LINE_COLOR = new Color(200,57, 36);
    public static final Color LIBZ_LINE_COLOR = new Color(20, 48, 255);

    // Color palette
    public static final Color ICE_BLUE = new Color(74,139,199);
    public static final Color FOCUSED_HIGHLIGHT = new Color(152,195,235);
    public static final Color FOCUSED_BORDER = new Color(137,176,212);

    public static final Color LIGHT_BLUE = new Color(0, 173, 239);
    public static final Color LIGHT_SNOW_BLUE = new Color(218, 243, 246);
    public static final Color MEDIUM_SNOW_BLUE = new Color(181, 230, 237);

    public static final Color LIGHT_ALMOND = new Color(247, 237, 227);
    public static final Color MEDIUM_ALMOND = new Color(238, 219, 199);

    public static final Color LIGHT_YELLOW = new Color(255, 255, 167);
    public static final Color GOLD_YELLOW = new Color(255, 204, 0, 255);
    public static final Color LIGHT_GREY_HEADER_COLOR = new Color(240, 240, 240);

    public static final Color LIGHT_ORANGE = new Color(255, 209, 93);
    public static final Color MEDIUM_ORANGE = new Color(254, 193, 37);
    public static final Color DARK_ORANGE = new Color(198, 111, 7);

    public static final Color PALE_GREEN = new Color(229, 254, 229);
    public static final Color LIGHT_GREEN = new Color(181, 244, 181);
    public static final Color MEDIUM_GREEN = new Color(33, 180, 65);
    public static final Color DARK_GREEN = new Color (12, 101, 24);
    public static final Color PASS_COLOR = new Color (63, 164, 77);
    public static final Color FAIL_COLOR = new Color(247, 65, 37);
    public static final Color ADDED_STANDARD_GREEN = new Color(0, 139, 120);

    public static final Color PALE_RED = new Color(254, 228, 228);
    public static final Color LIGHT_RED = new Color(255, 169, 155);
    public static final Color MEDIUM_RED = new Color(200, 57, 36);
    public static final Color DARK_RED = new Color(136, 26, 9);

    public static final Color IR_CURVE_RED = new Color(177, 0, 44);

    public static final Color MEDIUM_GRAY = new Color(118, 118, 118);
    public static final Color LIGHT_GRAY = new Color(244, 244, 244);

    public static final Color HIGH_PERFORMANCE_COLOR = new Color(245, 225, 215);
    public static final Color AVAILABLE_COLOR = new Color(204,204,255);

    public static final Font PLAIN_HELVETICA_SIZE_12 = new Font("Helvetica", Font.PLAIN, 12);
    public static final Font PLAIN_HELVETICA_SIZE_13 = new Font("Helvetica", Font.PLAIN, 13);
    public static final Font BOLD_HELVETICA_SIZE_12 = new Font("Helvetica", Font.BOLD, 12);
    public static final Font BOLD_HELVETICA_SIZE_13 = new Font("Helvetica", Font.BOLD, 13);

    /**
     * Joined under ~/jalradex/PB_DIR by both writeConfigurations and readConfigurations, so both
     * methods always resolve the same file for a given PB_DIR and user.home.
     */
    private static final String CONFIGURATIONS_FILE_NAME = "config.json";

    //String labels for plotting spectrum
    public static String mSpectrumXAxisLabel;
    public static String mSpectrumYAxisLabel;

    // these correspond to the contents of the pull/push settings_dir
    public static final String SETTINGS_DIR = "settings";
    public static final String PICTURES_DIR = "pictures";
    public static final String EXPORT_DIR = "export";
    public static final String COMPANY_LOGO_DIR = "companylogo";

    /**
     * Base names that get a ".json" extension through ConfigFileUtils for local paths, and that
     * are passed to pullSettings to name the remote files.
     */
    public static final String DISPLAY_SETTINGS = "displaysettings";
    public static final String ACQUISITION_SETTINGS = "acquisitionSettings";
    private static final String THRESHOLD_EXT = "thresholds.csv";

    /**
     * Prefix of every title set in this class, followed by a space and mPBVersion.
     */
    private static final String DEFAULT_TITLE = "Profile Builder";


    public static final String WIP_LOADING_MSG = "Loading Tests ...";
    /**
     * Label shown in the overlay while a push runs.
     */
    public static final String WIP_SAVING_MSG = "Saving Data ...";

    protected String mPBVersion;
    /**
     * Shared parent of most dialogs and of every loading overlay in this class; it is created once
     * when the class loads.
     */
    public static final FramePanel mLayeredPane = new FramePanel();

    /**
     * Set only by setController; the pull, push, login, logout and load flows all call through it.
     */
    protected BaseFrameControllerInterface mController;

    /**
     * Holds defaults until readConfigurations replaces it. IP changes, the chosen database folder
     * and the user's mode choice are written into this object, and writeConfigurations persists
     * it.
     */
    public static Configurations mConfigs = new Configurations();
    /**
     * Posted to subscribers on every login; it prefixes the window title and lets
     * isApplicationTypeAllowed accept factory types.
     */
    public static boolean mFactoryMode = false;
    /**
     * Set outside this class; doLoadDatabase reads it after loading, resets it and logs out, and
     * isDbPresent returns false while it is true.
     */
    public static boolean mDbUpgradeFailed = false;
    /**
     * When false, pullSpectra returns at once and no spectra are fetched during a pull.
     */
    public static boolean mDownloadSpectra;
    public static boolean mDownloadCalshots;
    /**
     * When false, the picture list is not fetched during a pull.
     */
    public static boolean mDownloadImage;
    /**
     * Chooses which warning text doDatabasePush shows; setUIForUnknownDatabase clears it.
     */
    public static boolean mInstrumentIDMatched;
    /**
     * Set true at the end of a background database load and false on logout.
     */
    public static boolean mWasLoggedIn;
    /**
     * Copied from the isTungstenAnode hook on each database load.
     */
    public static boolean mIsTungstenAnode;
    /**
     * Starts true and is never changed in this class; after a load, false replaces the missing
     * global config message with the file system message.
     */
    public static boolean mFileSystemOk = true;
    /**
     * Cleared by doClose.
     */
    public static boolean mLiveViewOn;

    /**
     * Stays -1 until set elsewhere; compared with InstrumentInfo.LIBZ and InstrumentInfo.NIR to
     * choose transfer paths and mode predicates.
     */
    public static int mAnalyzerType = -1;
    public static int mRemoteAnalyzerType = -1;
    public static int mRemoteAnalyzerDBSchemaVersion = -1;
    public static final int MIN_PSI_LEVEL = 4; 
    /**
     * Subfolder under ~/jalradex used for databases and config.json. An empty value puts them
     * straight under ~/jalradex.
     */
    public static  String PB_DIR="";
    /**
     * Replaced with a new random value by each constructor call and sent with every tethering
     * probe.
     */
    public static String PB_UUID;
    /**
     * Filled from the analyzer by setInstrumentId and offered as the default folder name in
     * doConnect.
     */
    public static String mInstrumentID;
    /**
     * Empty until the constructor runs; it becomes "Android" when os.name is not set.
     */
    public static String mOsName="";
    /**
     * Null until a mode is chosen; the predicates below compare it with ==, so a null mode makes
     * them all return false.
     */
    public static ApplicationType mAppType;

    public static InstrumentInfo mInstrumentInfo;
    /**
     * Destroyed and cleared by doClose when it is set.
     */
    public static Process mScreenMirroringProcess;

    /**
     * The pull, push and path helpers append ".db" to these names to form the database file names.
     */
    protected static String BASE_CAL_DATA_DB_NAME="";
    protected static String BASE_USER_DATA_DB_NAME="";

    /**
     * Not created in this class, yet startDeviceConnectionMonitor, pauseDiscoveryServices and
     * doClose dereference it, so it must be assigned before any of those run.
     */
    protected static AnalyzerPingExecutor mAnalyzerPingExecutor;
    /**
     * Recreated by each constructor call; doClose shuts down whichever executor was created last.
     */
    protected static ScheduledExecutorService mTetheringDiscoveryService;
    /**
     * Written by pauseDiscoveryServices and read on the discovery thread at the start of each run.
     */
    private static boolean mDiscoverServicePaused;
    /**
     * Shared cancel flag for both pull and push. The Cancel button sets it and the background
     * loops check it between steps and per file; onBefore resets it at the start of each transfer.
     */
    protected boolean mDownloadCancelled;
    /**
     * One pinger per frame, used only by the tethering loop.
     */
    private final AnalyzerPinger mAnalyzerPinger;


    /**
     * Passed into the pull and push overlays. It is re-enabled at the start of each transfer and
     * disabled after a cancel click, so a second click is not possible during the same transfer.
     */
    private final JButton mDownloadControlButton;
    /**
     * The transfer task currently running; doCancelDownload updates its message.
     */
    private OverlayLoadingBackgroundTask mDataDownloadingTask;

    /**
     * Each caller closes the client it gets through try-with-resources, so every transfer and
     * every cancel works on its own client object.
     */
    protected abstract UnitHttpClient getHttpClient();
    /**
     * These three unit fields are only read through the static getters below; this class never
     * assigns them.
     */
    protected static javax.measure.unit.Unit<?> mRegionUnit;
    protected static javax.measure.unit.Unit<?> mXAxisUnit;
    protected static UnitConverter mUnitConverter;

    /**
     * Its executor is shut down and awaited for up to 10 seconds by doClose before the process
     * exits.
     */
    public static TaskQueue mDBTaskQueue = new TaskQueue(ThreadUtils.DB_THREADS);

    /**
     * Three modes count as RoHS; RohsAlloy also counts as alloy based in isAlloyBasedMode.
     */
    public static boolean  isInRohsMode(){
        return mAppType == ApplicationType.Rohs || mAppType == ApplicationType.RohsAlloy
                || mAppType == ApplicationType.RohsPolymer ;
    }

    /**
     * Geochem counts as mining only on a non-LIBZ analyzer. On a LIBZ analyzer isGeochemMode
     * treats Geochem as geochem instead, so one mode never satisfies both.
     */
    public static boolean isMining(){
        return mAppType == ApplicationType.Mining || mAppType == ApplicationType.CarCats
                || (mAppType == ApplicationType.Geochem && ! isLIBZ()) ;
    }

    public static boolean isLeadPaint() {
        return mAppType == ApplicationType.LeadPaint ;
    }

    /**
     * Four modes count as empirical.
     */
    public static boolean isEmpirical(){
        return mAppType == ApplicationType.Empirical || mAppType == ApplicationType.Soil
                || mAppType == ApplicationType.DetectOre || mAppType == ApplicationType.Water ;
    }

    public static boolean isTurnings(){
        return mAppType == ApplicationType.Turnings ;
    }

    /**
     * Matches names case-insensitively and returns the first match in declaration order, or null
     * when no type matches (also for a null name). Both transfer directions use null to skip
     * folders that are not mode folders.
     */
    static ApplicationType lookupAppTypeFromAppDir(String appDir){
        ApplicationType appType = null;
        ApplicationType[] apps = ApplicationType.values();
        for( ApplicationType applicationType : apps){
            if(applicationType.getDirName().equalsIgnoreCase(appDir)){
                appType = applicationType;
                break;
            }
        }
        return appType;
    }

    /**
     * Latch that makes doClose act only once, even if the window close and another caller both
     * reach it.
     */
    private static boolean mIsClosing;

    // No-op by default; subclasses may override
    protected void pullWlCalFile(UnitHttpClient client) throws IOException{
    }

    // No-op by default; subclasses may override
    protected void pushWLCalFile(UnitHttpClient client) throws IOException{
    }

    // No-op by default; subclasses may override
    protected void pullFingerPrintDir(UnitHttpClient client) throws IOException{
    }
    // No-op by default; subclasses may override
    protected void pushFingerPrintDir(UnitHttpClient client) throws IOException{
    }


    /**
     * Does nothing unless mDownloadSpectra is set. An empty or missing list is only logged, so the
     * pull carries on with the next step. Each name is resolved under the spectra folder and
     * checked before download. For example "../user.db" resolves outside that folder, is logged
     * and skipped, while the rest still download. Cancel is checked before each file.
     */
    protected void pullSpectra(UnitHttpClient client) throws IOException {

        if ( mDownloadSpectra ) {
            String allSpectrumNames[] = client.pullSpectrumNames() ;
            if( allSpectrumNames == null || allSpectrumNames.length == 0 ){
                logger.error("Failed to load spectra files list from analyzer");
            }else {
                String path = getFullPathToSpectraDir() ;
                for ( String spectrumName : allSpectrumNames ) {
                    if ( mDownloadCancelled ) {
                        return;
                    }
                    File fullPath = new File(path, spectrumName);
                    if ( !isInsideDir(new File(path), fullPath) ) {
                        logger.error("Skipping spectrum file with invalid name: {}", spectrumName);
                        continue;
                    }
                    client.pullSpectrumFile(spectrumName, fullPath.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the check. Path.startsWith
     * compares whole name elements, so "/d/spectra2/x" is not inside "/d/spectra". An IOException
     * from canonicalisation propagates and ends the whole transfer.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }

    /**
     * Static and shared by all frames; the setter below also assigns it.
     */
    @Inject
    static EventBus mGlobalEventBus ;

    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    /**
     * Window closing does nothing by itself. The listener saves the configuration and then calls
     * doClose, which stops the background services and exits the JVM once queued database tasks
     * finish or time out.
     */
    public BaseFrame() {
        mTetheringDiscoveryService = Executors.newSingleThreadScheduledExecutor();
        mAnalyzerPinger = new AnalyzerPinger();
        PB_UUID = UUID.randomUUID().toString();

        mDownloadControlButton = new JButton("Cancel");
        mDownloadControlButton.setBackground(Color.LIGHT_GRAY);
        // The button calls doCancelDownload, which only makes sense while mDataDownloadingTask is
        // a running transfer.
        mDownloadControlButton.addActionListener(event -> doCancelDownload());

        mOsName = System.getProperty("os.name","Android");
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                writeConfigurations();
                BaseFrame.doClose();
            }
        });

        // getIcon returns null when the image cannot be read, and the frame then keeps the default
        // icon.
        setIconImage(getIcon());


    }

    /**
     * The cast throws ClassCastException for a controller that does not implement
     * BaseFrameControllerInterface.
     */
    public void setController(BaseControllerInterface controller) {
        mController = (BaseFrameControllerInterface) controller;
    }

    /**
     * Resolves to ~/jalradex/PB_DIR/databases and creates the chain of folders when it is missing;
     * doConnect creates database folders inside it.
     */
    public static File getDatabaseDir() {
        File homeDir = new File(System.getProperty("user.home"));
        File jalradexDir = new File(homeDir, "jalradex");
        File pbDir = new File(jalradexDir, PB_DIR);
        File databaseDir = new File(pbDir, "databases");
        if (!databaseDir.exists()) {
            // mkdirs also creates ~/jalradex/PB_DIR when it does not exist yet.
            databaseDir.mkdirs();
        }
        return databaseDir;
    }

    /**
     * All message overloads end in the four-argument form; the defaults are mLayeredPane as
     * parent, "Message" as title and the information icon.
     */
    public static void showMessageDialog(String msg) {
        showMessageDialog(mLayeredPane, msg);
    }
    public static void showMessageDialog(String msg, int optionPaneType) {
        showMessageDialog(msg, null, optionPaneType);
    }
    public static void showMessageDialog(String msg, String title, int optionPaneType) {
        showMessageDialog(mLayeredPane, msg, title, optionPaneType);
    }

    public static void showMessageDialog(Component parentComponent, String msg) {
        showMessageDialog(parentComponent, msg, null, JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * Off the event thread the dialog is queued and this returns at once without waiting. On the
     * event thread it blocks until the user dismisses the dialog.
     */
    public static void showMessageDialog(final Component parentComponent, final String msg,
                                         final String title, final int optionPaneType) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> createMessageDialog(parentComponent, msg, title, optionPaneType));
        } else {
            createMessageDialog(parentComponent, msg, title, optionPaneType);
        }

    }

    /**
     * A non-editable, transparent text area with 30 columns wraps long messages at word
     * boundaries. Sizing it to its preferred size before display lets the option pane measure the
     * wrapped height.
     */
    private static void createMessageDialog(final Component parentComponent, final String msg,
                                            final String title, final int optionPaneType) {
        JTextArea wordWrapMessage = new JTextArea(msg, 0, 30);
        wordWrapMessage.setWrapStyleWord(true);
        wordWrapMessage.setLineWrap(true);
        wordWrapMessage.setOpaque(false);
        wordWrapMessage.setBackground(Color.lightGray);
        wordWrapMessage.setBorder(BorderFactory.createEmptyBorder());
        wordWrapMessage.setEditable(false);
        wordWrapMessage.setFocusable(false);
        wordWrapMessage.setSize(wordWrapMessage.getPreferredSize());

        JOptionPane.showMessageDialog(parentComponent, wordWrapMessage,
                title == null ? "Message" : title, optionPaneType);
    }

    /**
     * The second option ("No") is the default, so pressing Enter declines.
     */
    public static boolean getUserConfirmation(Component parentComponent, String message) {
        Object [] options = { "Yes", "No" };
        return getUserConfirmation(parentComponent, message, options, options[1]);
    }

    /**
     * showOptionDialog returns the index of the chosen option and YES_OPTION is 0, so this is true
     * only when the first option is picked. Any other option, or closing the dialog, gives false.
     */
    public static boolean getUserConfirmation(Component parentComponent, String message, Object [] options, Object defaultOption) {
        String title = "Confirmation";
        // Zero rows and columns let the text area size itself to the message lines, with no
        // wrapping width.
        JTextArea messageWrapper = new JTextArea(message, 0, 0);
        messageWrapper.setOpaque(false);
        messageWrapper.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        messageWrapper.setEditable(false);
        messageWrapper.setFocusable(false);
        messageWrapper.setSize(messageWrapper.getPreferredSize());

        int response =
                JOptionPane.showOptionDialog(
                        parentComponent,
                        messageWrapper,
                        title,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        defaultOption);

        return response == JOptionPane.YES_OPTION;
    }

    /**
     * Posts the stored IP first, so onSetIPAddressEvent and other subscribers configure the HTTP
     * client before the ping and discovery loops start. The ping executor and the event bus must
     * already be set. The brine box callbacks turn connection changes into bus events.
     */
    public void startDeviceConnectionMonitor() {

        mGlobalEventBus.post(new SetIPAddressEvent(BaseFrame.mConfigs.ipAddress));

        mAnalyzerPingExecutor.start();
        startTetheringDiscoveryService();

        // The brine box's connection and analyzer presence reach the screens as events.
        BrineBoxController.getInstance().setBrineBoxConnectionListener(new BrineBoxController.BrineBoxConnectionCallback() {
            @Override
            public void onBrineBoxConnectedChange(boolean isConnected) {
                mGlobalEventBus.post(new BrineBoxConnectedEvent(isConnected));
            }

            @Override
            public void onAnalyzerPresenceChange(boolean isAnalyzerConnected) {
                mGlobalEventBus.post(new BrineBoxAnalyzerPresentEvent(isAnalyzerConnected));
            }
        });
        BrineBoxController.getInstance().startMonitoringBrineBox();
    }

    /**
     * Runs at once and then 3 seconds after each run ends. It skips while paused, or when the
     * configured IP already equals TETHERING_IP. readConfigurations turns an empty IP into that
     * address, so with a fresh config the probe does not run. A probe that answers posts
     * SetIPAddressEvent; onSetIPAddressEvent then stores the tethering address, so later runs
     * return early and connect is posted once per switch.
     */
    private void startTetheringDiscoveryService() {

        mTetheringDiscoveryService.scheduleWithFixedDelay(() -> {

            if ( mDiscoverServicePaused ) {
                return ;
            }

            if( BaseFrame.mConfigs.ipAddress.compareTo( BaseFrame.TETHERING_IP ) == 0 ) {
                return ;
            }
            else {
                try {

                    //If we can get the instrument info, then we have a tethered analyzer
                    InstrumentInfo instrumentInfo = mAnalyzerPinger.getInstrument(BaseFrame.TETHERING_IP, ANALYZER_PORT, PB_UUID ) ;
                    if ( instrumentInfo != null ) {
                        mGlobalEventBus.post(new SetIPAddressEvent(BaseFrame.TETHERING_IP));
                        mGlobalEventBus.post(new ConnectToInstrumentEvent(BaseFrame.TETHERING_IP, instrumentInfo));
                    }

                } catch (IOException ioe) {
                }
            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    /**
     * Pauses or resumes the tethering loop and the ping executor together; pull and push pause
     * both for the length of a transfer.
     */
    public static void pauseDiscoveryServices( boolean pauseServices){
        mDiscoverServicePaused = pauseServices ;
        mAnalyzerPingExecutor.pauseService( mDiscoverServicePaused );
    }

    /**
     * Throws NullPointerException for a null instrument.
     */
    public static void setInstrumentId(InstrumentInfo instrument) {
        mInstrumentID = instrument.instrumentID;
    }

    /**
     * Nine modes count as alloy based, including RohsAlloy and Turnings, which also satisfy
     * isInRohsMode and isTurnings.
     */
    public static boolean isAlloyBasedMode() {
        return mAppType == ApplicationType.Alloy || mAppType == ApplicationType.AlloyPlus || mAppType == ApplicationType.AlloyAirburn ||
                mAppType == ApplicationType.Aluminum || mAppType == ApplicationType.PreciousMetals || mAppType == ApplicationType.RohsAlloy ||
                mAppType == ApplicationType.SulfidicCorrosion || mAppType == ApplicationType.Residuals || mAppType == ApplicationType.Turnings ;
    }

    public static boolean isCarbonBasedMode() {
        return mAppType == ApplicationType.Carbon || mAppType == ApplicationType.CarbonPlus ||
                mAppType == ApplicationType.CarbonSi || mAppType == ApplicationType.Pipeline ;
    }

    /**
     * Checks the given mode, not mAppType, but the analyzer type still comes from the global
     * mAnalyzerType.
     */
    public static boolean isGeochemMode(ApplicationType appType){
        return isLIBZ() && ( appType == ApplicationType.Geochem || appType == ApplicationType.LithiumBrines ) ;
    }

    public static boolean isLIBZ(){
        return mAnalyzerType == InstrumentInfo.LIBZ ;
    }

    /**
     * Null-checked, so it returns false before any mode is set.
     */
    public static boolean isQuantitativeAnalysisBasedMode() {

        return  null != mAppType ? mAppType.isRaBased() : false ;
    }

    /**
     * Non-factory types are always allowed; factory types only while mFactoryMode is true.
     */
    public static boolean isApplicationTypeAllowed(ApplicationType applicationType){
        return BaseFrame.mFactoryMode || !applicationType.isFactoryType();
    }

    /**
     * Returns null for a null mode; otherwise the path comes from ConfigFileUtils with the
     * settings folder and a ".json" extension.
     */
    public static File getDisplaySettingFile( ApplicationType appType ) {
        if( appType == null ){
            return null ;
        }
        return new File(ConfigFileUtils.getFullPathToConfigFile( appType, BaseFrame.SETTINGS_DIR, BaseFrame.DISPLAY_SETTINGS, ".json") );
    }

    public static File getAcquisitionSettingFile( ApplicationType appType) {
        if( appType == null ){
            return null ;
        }
        return new File( ConfigFileUtils.getFullPathToConfigFile( appType, BaseFrame.SETTINGS_DIR, BaseFrame.ACQUISITION_SETTINGS, ".json") );
    }

    /**
     * Pulls the display and acquisition settings of one mode into the local files given by the two
     * helpers above. The mode must not be null, since a null file from those helpers would throw
     * here.
     */
    public void downloadModeSpecificFiles( ApplicationType appType, UnitHttpClient client ) throws IOException{
        //download display settings
        client.pullSettings(appType, DISPLAY_SETTINGS, getDisplaySettingFile( appType ).getAbsolutePath());
        //download acquisition settings
        client.pullSettings(appType, ACQUISITION_SETTINGS, getAcquisitionSettingFile( appType ).getAbsolutePath());

    }

    public static javax.measure.unit.Unit<?> getRegionUnit() {
        return mRegionUnit;
    }

    public static javax.measure.unit.Unit<?> getXAxisUnit() {
        return mXAxisUnit;
    }

    public static UnitConverter getUnitConverter() {
        return mUnitConverter;
    }

    /**
     * The IP prompt appears only when none is stored. The prompt result is stored through
     * SetIPAddressEvent, and a null result means the user cancelled, so nothing is downloaded. The
     * transfer then runs as an overlay task with a Cancel button.
     */
    public void doDatabasePull() {

        //we already know the ipAddress
        String ip = BaseFrame.mConfigs.ipAddress;

        //Well we don't known what it is
        if (StringUtils.isEmptyString(ip)) {

            ip = getIPAddress();//use simple modal dialog to get ip address

            //Is the user definitely not sure they want to enter an IP address
            if (ip == null) {
                return;
            }
            mGlobalEventBus.post(new SetIPAddressEvent(ip)) ;
        }

        mDataDownloadingTask =
            new OverlayLoadingBackgroundTask(mLayeredPane, mDownloadControlButton, new Color(0, 0, 0, 0), 1.5f) {
                // Per-task result fields, written in onBackground and read in onAfter.
                boolean mSuccess = false;
                String errorMsg = "";

                @Override
                public void onBefore() {
                    super.onBefore();
                    mDownloadCancelled = false;
                    mDownloadControlButton.setEnabled(true);
                    setMessage("Downloading data ...");
                    pauseDiscoveryServices(true);
                    // The local database is closed before its files are overwritten, and the
                    // discovery loops are paused, so no connect events are posted during the
                    // transfer.
                    mController.closeDatabase();
                }

                @Override
                public void onBackground() {

                    // The client is closed when the block ends, including the early returns on
                    // cancel.
                    try (UnitHttpClient client = getHttpClient() ) {

                        // Hook that runs first; the base version pulls nothing.
                        pullGlobalConfig(client);

                        // The user database comes first and then the calibration database, and
                        // cancel is checked after each file.
                        client.pullDbFile(BASE_USER_DATA_DB_NAME + ".db", getFullPathToUserDatabase());
                        if (mDownloadCancelled) {
                            return;
                        }

                        client.pullDbFile(BASE_CAL_DATA_DB_NAME + ".db", getFullPathToCalDatabase());
                        if (mDownloadCancelled) {
                            return;
                        }

                        // Analyzer type 2 additionally pulls the fingerprint library and the
                        // jalradex folder into localDBDir.
                        if ( mAnalyzerType == InstrumentInfo.NIR ) {
                            client.pullFpLibDir(mConfigs.localDBDir);
                            client.pullJalraDexDir(mConfigs.localDBDir);
                        }

                        // Subclass hooks for the wavelength calibration, the fingerprint folder
                        // and the spectra; pullSpectra checks cancel per file.
                        pullWlCalFile(client);
                        pullFingerPrintDir(client);
                        pullSpectra(client);

                        // download the company logo images
                        String[] logoNames = client.pullCompanyLogoNames();
                        if( logoNames == null || logoNames.length == 0 ){
                            logger.error("Failed to load company logo files list from analyzer");
                        }else {
                            for ( String imageName : logoNames ) {
                                if( mDownloadCancelled ){
                                    return;
                                }
                                File fullPath = new File( getFullPathToCompanyLogoFolder(), imageName);
                                if ( !isInsideDir(new File(getFullPathToCompanyLogoFolder()), fullPath) ) {
                                    logger.error("Skipping company logo file with invalid name: {}", imageName);
                                    continue;
                                }
                                client.pullCompanyLogoFile(imageName, fullPath.getAbsolutePath()) ;
                            }
                        }

                        // Pictures are fetched only when mDownloadImage is set, and each name is
                        // checked to resolve inside the pictures folder.
                        if ( mDownloadImage ) {
                            String[] imagesNames = client.pullImagesNames() ;
                            if( imagesNames == null || imagesNames.length == 0 ){
                                logger.error("Failed to load image files list from analyzer");
                            }else {
                                for ( String imageName : imagesNames ) {
                                    if( mDownloadCancelled ){
                                        return;
                                    }
                                    File fullPath = new File( getFullPathToPicturesDir(), imageName );
                                    if ( !isInsideDir(new File(getFullPathToPicturesDir()), fullPath) ) {
                                        logger.error("Skipping image file with invalid name: {}", imageName);
                                        continue;
                                    }
                                    client.pullImageFile(imageName, fullPath.getAbsolutePath());
                                }
                            }
                        }

                        if ( mDownloadCancelled ) {
                            return;
                        }


                        //Base analyzer mode specific files
                        Collection<String> appTypeDirs = client.getAppTypeDirectories();
                        if ( appTypeDirs != null ) {

                            for (String appDir : appTypeDirs) {
                                client.pullAppTypeDir(appDir, getFullPathToJalradexFolder());
                                if (mDownloadCancelled) {
                                    return;
                                }
                            }
                            for (String appDir: appTypeDirs ){

                                //translate mode name to application type
                                ApplicationType appType = BaseFrame.lookupAppTypeFromAppDir(appDir);
                                if ( appType != null) {
                                    BaseFrame.this.downloadModeSpecificFiles( appType, client ) ;
                                }
                                if (mDownloadCancelled) {
                                    return;
                                }
                            }
                        }

                        // Queued on the event thread before mSuccess is set, so it runs even
                        // though onAfter will also load the database.
                        SwingUtilities.invokeLater(() -> {
                            BaseFrame.this.mController.doAnalyzerTypeSetup();
                        });
                        mSuccess = true;
                    }
                    catch (IOException | IllegalArgumentException e) {
                        String msg;
                        if (e instanceof HttpHostConnectException) {
                            msg = String.format("Download DB Failed, Be Sure Analyzer IP Address Is Correct. (%s)", mConfigs.ipAddress);
                        } else {
                            msg = String.format("Download DB Failed: %s", e.getMessage());
                        }

                        errorMsg = msg;
                        logger.error("Failed to download data from analyzer "  + e.getMessage()) ;
                    }
                }

                @Override
                public void onAfter() {
                    super.onAfter();

                    // Discovery resumes whatever the outcome.
                    pauseDiscoveryServices(false);

                    // A cancel returns from onBackground before mSuccess is set, so it needs its
                    // own branch. A cancel deletes ".tmp" files in the database folder and loads
                    // nothing; a success loads the database; any other result shows the error and
                    // returns to the login screen.
                    if ( ( mSuccess && errorMsg.isEmpty() ) || mDownloadCancelled ) {
                        if( mDownloadCancelled ){
                            removeTempFiles();
                        }else {
                            doLoadDatabase();
                        }
                    } else {
                        BaseFrame.showMessageDialog(errorMsg);
                        showLogin();
                    }
                }

            };
        BackgroundTask.runBackgroundTask(mDataDownloadingTask);
    }

    public static String getIPAddress() {

        //outer condition forces to enter a value or cancel
        String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        String ip;
        do {
            ip = JOptionPane.showInputDialog(mLayeredPane, "Enter Analyzer IP Address:", mConfigs.ipAddress);
        } while (ip != null && (ip.isEmpty() || !pattern.matcher(ip).matches()));

        return ip;
    }


    /**
     * Default hooks: no global config is pulled, loading it counts as success, the anode is not
     * tungsten, and clearing does nothing.
     */
    protected void pullGlobalConfig(UnitHttpClient client) throws IOException {}
    protected boolean loadGlobalConfig() {return true; }
    protected boolean isTungstenAnode() { return false; }
    protected void clearGlobalConfig() { }

    /**
     * Shown after a load when loadGlobalConfig returns false.
     */
    protected String getMissingGlobalConfigMessage() { return "";}
    /**
     * Runs on the event thread from the Cancel button. The flag stops the background loops at
     * their next check, the overlay shows "Cancelling...", and abortRequest is called on a client
     * obtained from getHttpClient for this call. Errors are only logged.
     */
    private void doCancelDownload() {

        mDownloadCancelled = true;
        mDataDownloadingTask.setMessage("Cancelling...");
        mDownloadControlButton.setEnabled(false);

        try( UnitHttpClient client = getHttpClient() ){
            client.abortRequest();
        }catch(IOException e ){
            logger.error("Failed to abort download: {}", e.getMessage() );
        }

    }

    /**
     * Asks for confirmation first, with a mismatch warning when the analyzer serial number did not
     * match. Unlike the pull, a typed IP is also written into mConfigs directly. Calibration
     * problems can stop the upload. Files go up in a fixed order, and the flag is checked between
     * steps.
     */
    public void doDatabasePush() {

        String msg = "WARNING: This will override the analyzer database, continue?";
        if (!mInstrumentIDMatched)
            msg = "Analyzer Serial number doesn't match the Database. " +
                "Please consider changing the serial number in the Database from the Toolbar. Continue " +
                " upload with the mismatch?";
        boolean confirm = getUserConfirmation(msg);
        if (!confirm) {
            return;
        }

        //we already know the ipAddress
        String ip = mConfigs.ipAddress;

        //Well we don't known what it is
        if (StringUtils.isEmptyString(ip)) {

            ip = getIPAddress(); //will return null (no change) or value from user.

            //Is the user definitely not sure they want to enter an IP address
            if (ip == null) {
                return;
            }

            mConfigs.ipAddress = ip;
            mGlobalEventBus.post(new SetIPAddressEvent(ip));
        }

        mDataDownloadingTask =
            new OverlayLoadingBackgroundTask(mLayeredPane, mDownloadControlButton, new Color(0, 0, 0, 0), 1.5f, 0) {
                boolean mSuccess = false;
                String errorMsg = "";

                @Override
                public void onBefore() {
                    super.onBefore();
                    mDownloadCancelled = false;
                    mDownloadControlButton.setEnabled(true);
                    // The saving label is set on the overlay's label directly instead of through
                    // setMessage.
                    mLoadingPane.mLabel.setText(WIP_SAVING_MSG);
                    pauseDiscoveryServices(true);
                }

                @Override
                public void onBackground() {

                    logger.info("Saving data to analyzer");

                    // Saves the current values before any file is read for upload. A non-null
                    // array from checkCalibration lists issues; the user picks OK to upload
                    // anyway, and any other choice marks the push as cancelled so onAfter reports
                    // that.
                    mController.saveValues();
                    String[] checkCals = mController.checkCalibration();
                    if (checkCals != null) {
                        JList list = new JList(checkCals);
                        JScrollPane scrollPane = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                        JPanel panel = new JPanel(new MigLayout("fill"));
                        panel.add(scrollPane, new CC().wrap());
                        panel.add(new JLabel("Continue uploading despite the errors?"), new CC().split().alignX("center"));

                        int result = JOptionPane.showConfirmDialog(mLayeredPane, panel, "Calibration Errors", JOptionPane.OK_CANCEL_OPTION);
                        if (result != JOptionPane.OK_OPTION) {
                            mDownloadCancelled = true;
                            return;
                        }
                    }

                    try(UnitHttpClient client = BaseFrame.this.getHttpClient()) {

                        File userDb = new File(getFullPathToUserDatabase() );
                        File calDb = new File(getFullPathToCalDatabase());
                        // Step order: user DB, cal DB, WL cal, fingerprints, spectra, logos, the
                        // jalradex folder and then the mode-generic files. The cancel flag is
                        // checked between steps and per file.
                        if( mDownloadCancelled ){
                            return;
                        }

                        client.pushDbFile(userDb);
                        if( mDownloadCancelled ){
                            return;
                        }

                        // No cancel check follows the calibration database; the hooks and
                        // uploadSpectra run next.
                        client.pushDbFile(calDb);

                        pushWLCalFile(client);
                        pushFingerPrintDir(client);

                        uploadSpectra(client);

                        //push company logo images
                        File[] logos;
                        // Every entry that listFiles returns for the logo folder is pushed, with
                        // no filter; a missing folder gives null and nothing is sent.
                        File companyLogoDir = new File(getFullPathToCompanyLogoFolder());
                        logos = companyLogoDir.listFiles();
                        if ( logos != null) {
                            for( File file : logos ){
                                if( mDownloadCancelled ){
                                    return;
                                }
                                client.pushCompanyLogoFile( file );
                            }
                        }


                        // Skipped entirely when the local jalradex folder does not exist.
                        File jalraDexDir = new File(getFullPathToJalradexFolder());
                        if (jalraDexDir.exists()) {

                            // InstrumentInfo.NIR analyzers get the whole folder in one call. Other
                            // analyzers get only the mode subfolders.
                            if ( mAnalyzerType == InstrumentInfo.NIR ) {

                                /* Push the whole directory using multipart for LIBZ/FingerPrint Types */
                                client.pushJalraDexDir( jalraDexDir);
                            }
                            else {

                                /* Send (as multipart) only those directories defined by Application Types */
                                File[] allJalraDexFiles = jalraDexDir.listFiles();
                                if( allJalraDexFiles != null ) {
                                    for (File file : allJalraDexFiles) {
                                        if( mDownloadCancelled ){
                                            return;
                                        }
                                        // Only subfolders whose name is an ApplicationType's
                                        // folder name, as Download maps them, are sent; loose
                                        // files and other folders stay local.
                                        if (file.isDirectory() && lookupAppTypeFromAppDir(file.getName()) != null) {
                                            client.pushAppTypeDirFile(file);
                                        }
                                    }
                                }
                            }
                        }

                        // Both paths below sit inside the jalradex folder, so on type 2 they were
                        // already sent with it.
                        if ( mAnalyzerType != InstrumentInfo.NIR ) {
                            //Push analyzer mode generic files only if NOT for LIBZ/Fingerprint

                            File picturesDir = new File(getFullPathToPicturesDir());
                            File[] pictures = picturesDir.listFiles();
                            if ( pictures != null) {
                                for( File file : pictures ){
                                    if( mDownloadCancelled ) {
                                        return;
                                    }
                                    client.pushImageFile(file);
                                }
                            }

                            // Sent only when the export template file exists in the local jalradex
                            // folder.
                            File exportTemplateFile = new File(getFullPathToGlobalConfigFile("export_templates.json"));
                            if (exportTemplateFile.exists()) {
                                client.pushGlobalConfigFile(exportTemplateFile);
                            }
                        }

                        mSuccess = true;
                    }
                    catch (IOException e) {
                        String msg;
                        // A refused connection gets a fixed message; other IO errors include the
                        // exception text.
                        if (e instanceof HttpHostConnectException) {
                            msg = "Upload DB Failed, Please check connection to analyzer";
                        } else {
                            msg = String.format("Upload DB Failed: %s", e.getMessage());
                        }

                        errorMsg = msg;
                        logger.error("Failed to save data to analyzer {}", e.getMessage() );
                    }
                }

                @Override
                public void onAfter() {
                    super.onAfter();

                    pauseDiscoveryServices(false);

                    // A cancel replaces any error text, and a cancel always ends before mSuccess
                    // is set, so the user sees "DB Upload was cancelled".
                    if( mDownloadCancelled ) {
                        errorMsg = "DB Upload was cancelled";
                    }

                    // On success the configuration is saved, which also persists any IP typed for
                    // this push.
                    if (mSuccess) {
                        BaseFrame.showMessageDialog("Data Saved To Analyzer Successfully.");
                        writeConfigurations();
                    } else {
                        BaseFrame.showMessageDialog(errorMsg);
                    }

                    // For LithiumBrines a proxy connection request is posted after every push,
                    // whether it succeeded, failed or was cancelled.
                    if ( mAppType == ApplicationType.LithiumBrines ) {
                        mGlobalEventBus.post(new BrineBoxProxyConnectionRequestEvent());
                    }
                }
            };
        BackgroundTask.runBackgroundTask(mDataDownloadingTask);
    }


    /**
     * Pushes every entry of the spectra folder when the folder exists; cancel is checked before
     * each file.
     */
    protected void uploadSpectra( UnitHttpClient client) throws IOException {
        File spectraFolder =new  File(getFullPathToSpectraDir());
        if (spectraFolder.exists()){
            File[] allSpectrumFiles = spectraFolder.listFiles();
            if( allSpectrumFiles != null ) {
                for (File file : allSpectrumFiles) {
                    if ( mDownloadCancelled ){
                        return;
                    }
                    client.pushSpectrumFile(file);
                }
            }
        }
    }

    /**
     * Runs on the thread that posted the login. The database is closed and the global config
     * cleared before either path. A local database connection opens the folder in mConfigs.
     * Otherwise the stored IP is posted again so the client uses it, and doConnect runs
     * synchronously.
     */
    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        mController.closeDatabase();
        clearGlobalConfig();
        mGlobalEventBus.post(new FactoryModeEvent(mFactoryMode));
        if( mConfigs.connType == Configurations.CONNTYPE.LOCALDB) {
            doLoadDatabase();
        } else {
            if(!StringUtils.isEmptyString(mConfigs.ipAddress)) {
                mGlobalEventBus.post(new SetIPAddressEvent(mConfigs.ipAddress));
            }
            doConnect();
        }

    }

    /**
     * The close, title reset and login screen happen on the event thread, and mWasLoggedIn is
     * cleared there too.
     */
    @Subscribe
    public void onLogoutEvent(LogoutEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mController.closeDatabase();
                setUIForUnknownDatabase();
                showLogin();
                mWasLoggedIn = false;
            }
        });
    }

    /**
     * Reads the instrument, then asks for a folder name, with the instrument ID as the default,
     * until it gets a usable answer. Null cancels and an empty name asks again. For an existing
     * folder, Yes pulls over it and Cancel stops; No, or closing the dialog, loads what is there.
     * A new folder is created and pulled into. localDBDir is set before the overwrite question, so
     * it keeps the typed folder even after Cancel.
     */
    private void doConnect() {
        String errorMsg = "";
        boolean isCancelled = false;

        try (UnitHttpClient client = getHttpClient() ) {

            InstrumentInfo instrument = client.getInstrument();
            setInstrumentId(instrument);

            boolean dbDirNameIsGood = false;
            do {
                String dbDirName = PBOptionPane.showDbNameDialog(mLayeredPane, "Enter Database Name:", mInstrumentID);

                if (dbDirName == null) {
                    isCancelled = true;
                } else if (!StringUtils.isEmptyString(dbDirName)) {
                    File newDBDDir = new File(getDatabaseDir(), dbDirName);
                    mConfigs.localDBDir = newDBDDir.getAbsolutePath();
                    if (newDBDDir.exists()) {

                        String msg = "WARNING: Database already exists. Press Yes to overwrite.?";

                        int retval = JOptionPane.showConfirmDialog(mLayeredPane, msg);
                        if (retval == JOptionPane.YES_OPTION) {
                            dbDirNameIsGood = true;
                            mGlobalEventBus.post(new DatabasePullEvent());
                        } else if (retval == JOptionPane.CANCEL_OPTION) {
                            isCancelled = true;
                        } else { //JOptionPane.No_OPTION
                            dbDirNameIsGood = true;
                            doLoadDatabase();
                        }
                    } else {
                        newDBDDir.mkdir();
                        dbDirNameIsGood = true;
                        mGlobalEventBus.post(new DatabasePullEvent());
                    }
                }
            }
            while (!isCancelled && !dbDirNameIsGood);
        } catch (IOException e) {
            // Any IO failure while talking to the analyzer, including the instrument request, ends
            // here.
            errorMsg = "No Instrument Info found in the database.";
        }

        // The message is shown and logged only when errorMsg is set; a cancel alone shows nothing.
        if ( ( !StringUtils.isEmptyString(errorMsg) || isCancelled ) && !StringUtils.isEmptyString(errorMsg) ) {
            showMessageDialog(errorMsg);
            logger.error(errorMsg);
        }
    }

    /**
     * Saves to ~/jalradex/PB_DIR/config.json, or config.json in the working directory when user.home
     * is unset or empty. Failures are only logged, never thrown, so callers cannot tell whether
     * the save happened.
     */
    public static void writeConfigurations() {
        try {

            String usrProfile = System.getProperty("user.home");
            String fileName;
            if( usrProfile != null &&  !usrProfile.isEmpty() ) {
                fileName =  usrProfile + File.separator + "jalradex" + File.separator + PB_DIR + File.separator + CONFIGURATIONS_FILE_NAME ;
            }
            else{
                fileName = CONFIGURATIONS_FILE_NAME ;
            }
            File file = new File( fileName);
            // Clears a read-only flag on an existing file before it is overwritten; on a missing
            // file this does nothing.
            file.setWritable(true);
            JSONConfigFile<Configurations> jsonConfigFile = new JSONConfigFile<>(file);
            jsonConfigFile.overWriteSave(mConfigs);
        } catch (Exception e) {
            logger.error("Exception in saving configuration file: " + e.toString());
        }
    }

    /**
     * A missing file keeps the current mConfigs. A load that throws also keeps the previous
     * object, and a null result is replaced with defaults. Empty IP and export folder values are
     * then filled in, and the brine box controller gets the fan, purge, debug logging and port
     * scan settings from the result.
     */
    protected static void readConfigurations() {

        String fileName = "";
        String usrProfile = System.getProperty("user.home");
        if( usrProfile != null && !usrProfile.isEmpty() ) {
            fileName =  usrProfile + File.separator + "jalradex" + File.separator + PB_DIR + File.separator + CONFIGURATIONS_FILE_NAME ;
        }
        else{
            fileName = CONFIGURATIONS_FILE_NAME;
        }
        File file = new File( fileName );
        
        JSONConfigFile<Configurations> jsonConfigFile = new JSONConfigFile<>(file);
        if (!file.exists()) {
            logger.info("No configuration file is found. Default config setting is used.");

        } else {
            try {
                mConfigs = jsonConfigFile.load(Configurations.class);
            } catch (IOException e) {
                logger.error("Exception in reading configuration file: " + e.toString());
            } finally {
                // Guards against load returning null, so later code can dereference mConfigs.
                if (mConfigs == null) {
                    mConfigs = new Configurations();
                }
            }
        }

        // An empty stored IP defaults to the tethering address, so discovery and pulls always have
        // a target, and an empty results export folder to the home's Documents.
        if( StringUtils.isEmptyString( mConfigs.ipAddress) ) {
            mConfigs.ipAddress = TETHERING_IP;
        }
        if( StringUtils.isEmptyString( mConfigs.lastExportReportDir) ) {
            mConfigs.lastExportReportDir = mConfigs.getDefaultExportDir();
        }

        // Pass the fan settings to the brine box controller
        BrineBoxController.BrineBoxSettings bbSettings =
            new BrineBoxController.BrineBoxSettings(mConfigs.fanSpinUpTimeMs, mConfigs.fanIdleTimeMs, mConfigs.purgeTimeMs);
        BrineBoxController bbc = BrineBoxController.getInstance();
        bbc.setSettings(bbSettings);
        bbc.enableDebugLogging(mConfigs.liquidatorDebugLoggingEnabled);
        bbc.enablePortScan(mConfigs.liquidatorPortScanEnabled);
    }

    /**
     * Loads in the background: the global config hook, the anode flag, opening the database,
     * analyzer type setup and the file system hook, and then the configuration is saved. On the
     * event thread afterwards, a schema upgrade failure logs out directly instead of through the
     * bus. Otherwise the serial check, home layout, title and disclaimer follow.
     */
    public void doLoadDatabase() {

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(mLayeredPane) {

            boolean globalCfgLoaded;

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Loading Database...");
            }

            @Override
            public void onBackground() {
                globalCfgLoaded = BaseFrame.this.loadGlobalConfig();
                BaseFrame.mIsTungstenAnode = BaseFrame.this.isTungstenAnode();
                mController.openDatabase();
                BaseFrame.this.mController.doAnalyzerTypeSetup();
                mWasLoggedIn = true;
                checkFileSystem();

                BaseFrame.writeConfigurations();
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // The flag is reset before the logout, so the next load attempt starts clean.
                if (mDbUpgradeFailed) {
                    showMessageDialog("Could not open db: Schema Update failure");
                    mDbUpgradeFailed = false;
                    onLogoutEvent(new LogoutEvent());
                    return;
                }
                mController.checkSerialNumber();
                doDefaultUILayout();
                updateGUIForModeChanged();
                BaseFrame.this.mController
                    .onActionEvent(BaseControllerInterface.ActionEvent.SHOW_DISCLAIMER_DIALOG, null);

                // show an error if the global config could not be loaded or files cannot be read
                if( !mDbUpgradeFailed && ( !globalCfgLoaded || !mFileSystemOk ) ){
                    showMessageDialog( mFileSystemOk ? getMissingGlobalConfigMessage() : getFileSystemErrorMessage());
                }
            }
        });

    }

    /**
     * Bus entry points so other screens can start a pull or push without a reference to the frame.
     */
    @Subscribe
    public void onDatabasePullEvent(DatabasePullEvent event) {
        doDatabasePull();
    }

    @Subscribe
    public void onDatabsePushEvent(DatabasePushEvent event) {
        doDatabasePush();
    }

    /**
     * Guava EventBus runs this on the posting thread. It updates the in-memory config and the
     * client's static address, but does not write config.json.
     */
    @Subscribe
    public void onSetIPAddressEvent(SetIPAddressEvent event) {
        mConfigs.ipAddress = event.mIPAddress;
        UnitHttpClient.setIpAddress(event.mIPAddress) ;
    }

    /**
     * The login screen is shown through the display event rather than by this frame.
     */
    public void showLogin() {
        mGlobalEventBus.post( new SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_LOGIN) );
    }

    /**
     * Gives a title such as "Profile Builder 2.1[UNKNOWN DB]", with no dash before the bracket,
     * unlike updateGUIForModeChanged.
     */
    protected void setUIForUnknownDatabase() {
        mInstrumentID = null;
        mInstrumentIDMatched = false;
        setTitle(DEFAULT_TITLE + " " + mPBVersion +"[UNKNOWN DB]");
    }

    /**
     * Throws NullPointerException while localDBDir is null.
     */
    public static File getCurrentDatabaseDir(){
        return new File(mConfigs.localDBDir);
    }

    /**
     * For localDBDir "/h/db1" and a base name "user" this returns "/h/db1/user.db"; the
     * calibration path is built the same way.
     */
    public static String getFullPathToUserDatabase() {
        File userDb = new File(getCurrentDatabaseDir(), BASE_USER_DATA_DB_NAME+".db");
        return userDb.getAbsolutePath();
    }

    public static String getFullPathToCalDatabase() {
        File calDb = new File(getCurrentDatabaseDir(), BASE_CAL_DATA_DB_NAME +".db");
        return calDb.getAbsolutePath();
    }

    /**
     * These paths are plain string joins on localDBDir. The pictures and global config paths sit
     * inside the jalradex folder, which is why pushing that whole folder also sends them.
     */
    public static String getFullPathToSpectraDir(){ return mConfigs.localDBDir + File.separator + "spectra"; }

    public static String getFullPathToJalradexFolder(){ return mConfigs.localDBDir + File.separator + "jalradex"; }

    public static String getFullPathToFPLibFolder(){ return mConfigs.localDBDir + File.separator + "lib"; }

    public static String getFullPathToExportFolder(){ return mConfigs.localDBDir + File.separator + EXPORT_DIR; }

    public static String getFullPathToCompanyLogoFolder(){ return mConfigs.localDBDir + File.separator + COMPANY_LOGO_DIR; }

    public static String getFullPathToPicturesDir(){ return getFullPathToJalradexFolder() + File.separator + PICTURES_DIR; }

    /**
     * For example "/h/db1/jalradex/" followed by the mode's folder name; pull and push use the
     * same folder for the mode's files.
     */
    public static String getFullPathToAppDirectory(ApplicationType appType){
        return getFullPathToJalradexFolder() + File.separator + appType.getDirName();
    }

    /**
     * Global config files sit directly in the local jalradex folder, for example
     * "export_templates.json" during a push.
     */
    public static String getFullPathToGlobalConfigFile(String fileName){
        File globalCfgFile = new File( getFullPathToJalradexFolder(), fileName );
        return globalCfgFile.getAbsolutePath();
    }


    /**
     * Title form: "<title> <version>-[ <db folder>] - [JalraDex ]<mode> Mode". For example, version
     * "2.1", folder "db1", factory mode and mode name "Alloy" give "Profile Builder 2.1-[ db1] -
     * JalraDex Alloy Mode".
     */
    protected void updateGUIForModeChanged() {
        String factoryMode = mFactoryMode ? "JalraDex " : "";
        //Might need to do more to set mode specific info in the view
        String modeName = UiUtils.getModeName(mAppType) + " Mode" ;
        File dbDir = new File(mConfigs.localDBDir);
        String titleString;
        if(dbDir.exists()) {
            titleString = "-[ " + dbDir.getName() + "]";
        }
        else {
            titleString = "-[UNKNOWN DB]";
        }
        setTitle(DEFAULT_TITLE + " " + mPBVersion + titleString + " - " +  factoryMode + modeName);
        // The content pane takes a background color chosen per mode.
        getContentPane().setBackground(UiUtils.getModeColor(mAppType));
    }

    /**
     * Reads version.json from the classpath next to About. Only "versionNumber" is kept; the other
     * known keys are read and discarded, and unknown keys are skipped. Any failure, including a
     * missing resource, is logged and leaves the version empty. The finally block always stores
     * the version and sets the title, so a failure gives "Profile Builder " with an empty version.
     */
    public void readPBVersion() {
        JsonReader reader = null;
        String version = "";
        try {
            InputStream in = About.class.getResourceAsStream("/version.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            reader = new JsonReader(br);
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("versionNumber")) {
                    version = reader.nextString();
                } else if(name.equalsIgnoreCase("mVersionCode")) {
                    reader.nextInt();
                } else if(name.equalsIgnoreCase("buildDate")) {
                    reader.nextString();
                } else if(name.equalsIgnoreCase("buildJobName")) {
                    reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            IOUtils.safeClose(reader);
            mPBVersion = version;
            setTitle(DEFAULT_TITLE + " " + mPBVersion);
        }
    }

    /**
     * Yes/No confirmation with no title; only Yes returns true, and closing the dialog counts as
     * no.
     */
    private boolean getUserConfirmation(String msg) {
        int retval = JOptionPane.showConfirmDialog(mLayeredPane, msg, null, JOptionPane.YES_NO_OPTION);
        return (retval == JOptionPane.YES_OPTION);
    }

    protected boolean isBrineBoxConnected(){
        return BrineBoxController.getInstance().isConnected();
    }

    /**
     * Switches to the home screen and then picks the mode. A connected brine box forces
     * LithiumBrines; otherwise the saved choice is used, or the subclass default when none is
     * saved. Posting with this frame as originator keeps onSelectedModelTypeEvent from saving that
     * choice as the user's.
     */
    private void doDefaultUILayout() {

        mGlobalEventBus.post(new SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_HOME));

        if ( isBrineBoxConnected() ) {
            mAppType = ApplicationType.LithiumBrines;
        }
        else {
            mAppType = (mConfigs.appType != null) ? mConfigs.appType : getDefaultApplicationType();
        }

        mGlobalEventBus.post(new SelectedModelTypeEvent(mAppType, this) );
    }

    /**
     * Mode used when nothing is saved; subclasses may return another.
     */
    protected ApplicationType getDefaultApplicationType() {
        return ApplicationType.Alloy;
    }

    /**
     * Deletes the top-level entries of the database folder whose names contain ".tmp" anywhere,
     * such as "user.db.tmp" or "a.tmp.bak". Subfolders are not searched, and failed deletes are
     * not reported.
     */
    private void removeTempFiles() {
        File rootDir=new File(mConfigs.localDBDir);
        File[] fileList = rootDir.listFiles();
        if ( fileList != null) {
            for (File file : fileList) {
                if (file.getName().contains(".tmp")) {
                    file.delete() ;
                }
            }
        }
    }

    /**
     * mAppType changes at once on the posting thread; the title and background update later on the
     * event thread. The mode is saved as the user's choice only when another sender posted the
     * event.
     */
    @Subscribe
    public void onSelectedModelTypeEvent(SelectedModelTypeEvent event) {
        mAppType = event.mSelectedAppType;
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                updateGUIForModeChanged();
                if ( event.mOriginator != BaseFrame.this  ) {
                    //This is initiated by the user, so this must be the mode we are always go back to
                    mConfigs.appType = mAppType;
                }
            }
        });
    }

    /**
     * True only when the folder and the calibration database both exist and no schema upgrade
     * failure is pending; the user database is not checked.
     */
    public static boolean isDbPresent(){
        File dbDir = new File(mConfigs.localDBDir) ;
        File calDb = new File(mConfigs.localDBDir, BASE_CAL_DATA_DB_NAME +".db") ;
        return dbDir.exists() && calDb.exists() && !mDbUpgradeFailed ;
    }

    /**
     * Looks in a fixed folder under ~/jalradex and returns null when the program file is not
     * there.
     */
    public static File getScreenMirroringApplicationFile(){
        File homeDir = new File(System.getProperty("user.home")) ;
        File jalradexDir = new File(homeDir, "jalradex") ;
        File smDir = new File(jalradexDir, "screenmirror") ;
        File jalradexMirroring = new File( smDir, "sciapsmirror.exe") ;
        if ( jalradexMirroring.exists()){
            return jalradexMirroring ;
        }else {
            return null ;
        }
    }

    /**
     * Codes 1 to 10 and codes above 10 both show an information dialog over mLayeredPane, queued
     * when off the event thread. Negative codes show an error dialog over the given panel, on the
     * calling thread. Zero shows nothing.
     */
    public static void displayHttpErrorMsg(FramePanel framePanel, int statusCode, String msg) {

        if ( statusCode > 0 && statusCode <= 10 ) {//request needs to be resent
                showMessageDialog(msg);
        }
        else if ( statusCode > 10 ) {//informational message
            showMessageDialog(msg);
        }
        else if ( statusCode < 0 ) {//error displayed
            JOptionPane.showMessageDialog( framePanel, msg, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads through the system class loader; a read error is logged and gives null.
     */
    public static Image getIcon() {
        try {
            URL url = ClassLoader.getSystemResource("jalradex_icon.png");
            return ImageIO.read(url);
        }
        catch( IOException ex ) {
            logger.error("", ex);
            return null;
        }
    }

    /**
     * Only the first call acts. Stopping the executors keeps new probes and database tasks from
     * starting, while queued database tasks may still finish. The overlay task waits up to 10
     * seconds for them, logs a timeout or interruption, and then always exits the JVM with status
     * 0.
     */
    public static void doClose(){

        if(mIsClosing) {
            return;
        }
        mIsClosing = true;

        mAnalyzerPingExecutor.shutDown();
        mTetheringDiscoveryService.shutdown();
        mLiveViewOn = false;
        if (mScreenMirroringProcess != null) {
            mScreenMirroringProcess.destroy();
            mScreenMirroringProcess = null;
        }


        final ExecutorService taskExecutorService = mDBTaskQueue.getExecutorService();
        taskExecutorService.shutdown();

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane) {
            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Exit in progress. Please wait.");
            }

            @Override
            public void onBackground() {

                boolean isTerminated;

                try {
                    // Wait a while for existing tasks to terminate
                    isTerminated =
                        taskExecutorService.isTerminated() || taskExecutorService.awaitTermination(10, TimeUnit.SECONDS);
                    if (!isTerminated) {
                        logger.error("taskExecutorService: timeout elapsed before termination");
                    }
                } catch (InterruptedException ex) {
                    logger.error("taskExecutorService: " + ex.getMessage());
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                System.exit(0);
            }
        });
    }

    /**
     * Default does nothing, so mFileSystemOk keeps its value unless a subclass changes it.
     */
    protected void checkFileSystem() {
    }

    /**
     * Two-line message shown after a load when mFileSystemOk is false.
     */
    private String getFileSystemErrorMessage() {
        StringBuilder sb = new StringBuilder("This database does not have the expected folder structure or files");
        sb.append("\n");
        sb.append("Please re-download the database from the analyzer or ensure all files exist and are in the correct locations");
        return sb.toString();
    }

    /**
     * Stored in mConfigs; the setter writes config.json at once, so the value survives a restart.
     */
    public static String getLiquidatorPortId(){
        return mConfigs.liquidatorPortId;
    }

    public static void setLiquidatorPortId(String portId){
        mConfigs.liquidatorPortId = portId;
        writeConfigurations();
    }

    /**
     * Same pattern as the port ID: the setter persists the flag immediately through
     * writeConfigurations.
     */
    public static boolean showSampleIdInTestTree(){
        return mConfigs.showSampleIdInTestTree;
    }

    public static void setShowSampleIdInTestTree(boolean showSampleIdInTestTree){
        mConfigs.showSampleIdInTestTree = showSampleIdInTestTree;
        writeConfigurations();
    }

}
