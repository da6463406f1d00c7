/*
 * Shows the start screen where the user either opens a local profile directory or downloads from a
 * connected analyzer, setting shared login state in BaseFrame before posting a LoginEvent.
 * onDisplay reloads the profile list, reselects the last used profile, restores the stored factory
 * password and adds download checkboxes for LIBZ and NIR analyzers, while onHide makes connection
 * events stop updating the screen. Connection events enable, disable and colour the download
 * button by analyzer type and schema compatibility. Network discovery replies add or refresh one
 * AvailableAnalyzerPanel row per instrument serial. Both login paths run the factory password
 * check first, so BaseFrame.mFactoryMode matches the field when the LoginEvent goes out.
 */
package com.jalradex.view.login;

import com.google.common.eventbus.Subscribe;
import com.jalradex.BaseFrame;
import com.jalradex.Configurations;
import com.jalradex.StringUtils;
import com.jalradex.common.FileComboModelRenderer;
import com.jalradex.common.SVGIcon;
import com.jalradex.components.AvailableAnalyzerPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.controllers.RelayController;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.LoginEvent;
import com.jalradex.events.SerialConnectionEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.NetworkDiscoveryPacket;
import com.jalradex.http.discovery.NetworkDiscoveryServer;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.LoginControllerInterface;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.LoginCompatibilityStates;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.batik.transcoder.TranscoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the view for a LoginControllerInterface, and also receives analyzer picks from
 * AvailableAnalyzerPanel rows and replies from NetworkDiscoveryServer.
 */
public class LoginPanel extends BasePanel implements DisplayInterface, AvailableAnalyzerPanel.AvailableAnalyzerPanelCallback, NetworkDiscoveryServer.Callback {
    static Logger logger = LoggerFactory.getLogger(LoginPanel.class);

    /**
     * A match with the typed text turns factory mode on and is stored in the configuration, so
     * doRefresh can refill the field on the next display.
     */
    private static final String FACTORY_PASSWORD = "01801";

    private static final String TOP_IMAGE_FILE    = "/images/ProfileBuilderFullOTL.svg";
    private static final String BOTTOM_IMAGE_FILE = "/images/DataOfZ-Basic.svg";

    /**
     * Status prefixes: this one marks a wrong password and an incompatible analyzer,
     * UPGRADE_TRIANGLE marks an upgrade and COMPATIBLE_CHECKMARK marks success.
     */
    private static final String INCOMPATIBLE_CHARACTER = new String("\u2718".getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    private static final String UPGRADE_TRIANGLE = new String("\u25b5".getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    private static final String COMPATIBLE_CHECKMARK = new String("\u2714".getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);

    private LoginControllerInterface    mController;
    private JPanel                      mUseLocalDBPanel;
    private JPanel                      mConnectionTypePanel;
    private PBButton                    mUseRemoteDBButton;
    private PBLabel                     mAnalyzerStatus;
    private JPasswordField              mPassword;
    private PBLabel                     mPasswordStatus;
    private PBLabel                     mProfileLabel;
    private PBComboBox<File>            mProfileComboBox;
    private JButton                     mOpenLocalDb;

    private DefaultComboBoxModel<File>  mProfileModel;
    /**
     * Keyed by instrument serial, so repeated discovery replies from one analyzer update a single
     * row instead of adding another.
     */
    private final HashMap<String, AvailableAnalyzerPanel> mAvailableAnalyzerMaps = new HashMap<>();

    /**
     * Set by onDisplay and cleared by onHide; connection events that arrive while it is false are
     * dropped.
     */
    private boolean mIsShowing;
    /**
     * True only while doRefresh fills and reselects the profile list, so the combo listener can
     * tell selections made in code from user choices.
     */
    private boolean mIsRefreshing;
    /**
     * Download checkboxes are created by doRefresh only for LIBZ and NIR analyzers and stay null
     * before that.
     */
    private PBCheckBox mSpectraCheckbox;
    private PBCheckBox mCalShotCheckbox;
    private PBCheckBox mImageCheckbox;
    private JPanel mCentralPanel;

    public LoginPanel() {
        super(new MigLayout("fill, insets 0"));

        // Three stacked rows: the logo, the centre controls that take the spare space, and the
        // footer image.
        add(createTopPanel(), "wmax 80%, hmax pref, align center, top, wrap");
        add(createCenterPanel(), "align center, push, wrap");
        add(createBottomPanel(), "wmax 90%, hmax pref, align center");

        // Discovery replies reach onDiscovery because this panel registers itself as the callback.
        NetworkDiscoveryServer networkDiscoveryServer = new NetworkDiscoveryServer(3, "PB");
        networkDiscoveryServer.setCallback(this);

        // Stays hidden until onConnectToInstrumentEvent reports a connected instrument.
        mConnectionTypePanel.setVisible(false);
    }

    @Override
    public void setController(BaseControllerInterface controller) {
        // The cast requires a LoginControllerInterface. The Open listener is wired here, not in
        // the constructor, because it calls the controller.
        mController = (LoginControllerInterface) controller;
        mController.setControllerInterface(this);

        // Local login. localDBDir is read from the selection before the LoginEvent is posted, and
        // the password check runs first so factory mode is settled when listeners react.
        mOpenLocalDb.addActionListener(e -> {
            mController.doSetup();

            BaseFrame.mConfigs.connType = Configurations.CONNTYPE.LOCALDB;
            BaseFrame.mConfigs.localDBDir = getDbDir();

            doManufactoryPasswordValidation();

            logger.info("Starting on local database: " +  BaseFrame.mConfigs.localDBDir);
            mGlobalEventBus.post(new LoginEvent());

            if (BaseFrame.mConfigs.autoSerialConnection) {
                RelayController.getInstance().isConnecting();
            }

        });
    }

    /**
     * Builds the local profile chooser. The combo and Open button use hidemode 3, so loadProfiles
     * can hide them without leaving an empty gap.
     */
    private void createChooseProfilePanel() {
        mProfileModel = new DefaultComboBoxModel<>();
        mProfileComboBox = new PBComboBox<>(mProfileModel);
        mProfileComboBox.setFont(BaseFrame.PLAIN_HELVETICA_SIZE_13);
        mProfileComboBox.setBorder(BorderFactory.createCompoundBorder(mProfileComboBox.getBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        mProfileComboBox.setRenderer(new FileComboModelRenderer());
        // Any user selection turns auto serial connection off. The event is posted only on the
        // true-to-false change, not on every selection. Swing also fires this listener when
        // the selection changes in code, as in doRefresh; those calls are ignored.
        mProfileComboBox.addActionListener(e -> {
            if (!mIsRefreshing && BaseFrame.mConfigs.autoSerialConnection) {
                BaseFrame.mConfigs.autoSerialConnection = false;

                mGlobalEventBus.post(new SerialConnectionEvent(false));

            }
        });
        
        mOpenLocalDb = new PBButton("Open");
        mOpenLocalDb.setBackground(BaseFrame.ICE_BLUE);
        mOpenLocalDb.setForeground(Color.WHITE);
        mOpenLocalDb.setFont(BaseFrame.BOLD_HELVETICA_SIZE_13);
        mOpenLocalDb.setMargin(new Insets(10, 10, 10, 10));

        mProfileLabel = getLabel("Choose a Profile to start:");

        mUseLocalDBPanel = new JPanel(new MigLayout("fill"));
        mUseLocalDBPanel.add(mProfileLabel, "growx, pushx, wrap");
        mUseLocalDBPanel.add(mProfileComboBox, "growx, pushx, h 35:48:n, w 358:358:358, wrap, hidemode 3");
        mUseLocalDBPanel.add(mOpenLocalDb, "h 44:58:n, push, grow, hidemode 3");
    }

    /**
     * Builds the remote download area. mAnalyzerStatus starts empty and is filled once a
     * compatibility result is known.
     */
    private JPanel createConnTypePanel() {
        mConnectionTypePanel = new JPanel((new MigLayout("fill")));
        mConnectionTypePanel.add(getLabel("Choose an Analyzer to download:"), "hidemode 3, pushx, growx, wrap");
        mUseRemoteDBButton = new PBButton("Download from analyzer");
        mUseRemoteDBButton.setFont(BaseFrame.BOLD_HELVETICA_SIZE_13);
        mUseRemoteDBButton.setMargin(new java.awt.Insets(10, 10, 10, 10));
        mUseRemoteDBButton.addActionListener(mOnUseRemoteDB);
        mConnectionTypePanel.add(mUseRemoteDBButton, "hidemode 3, h 44:58:n,  pushx, growx, wrap");
        
        mAnalyzerStatus = getLabel("");
        mConnectionTypePanel.add(mAnalyzerStatus, "hidemode 3, pushx, growx");

        return mConnectionTypePanel;
    }

    /**
     * Builds the factory password section under a separator. Validation runs on every key release,
     * so the status line follows each keystroke.
     */
    private JPanel createFactoryModePanel() {
        JPanel userPasswordPanel = new JPanel((new MigLayout("fill, insets 0 n n n")));
        JSeparator separator = new JSeparator();
        Dimension dimension = separator.getPreferredSize();
        // The minimum height is forced to 3 pixels so the separator line stays visible in the
        // layout.
        dimension.height = 3;
        separator.setMinimumSize(dimension);
        userPasswordPanel.add(separator, "growx, wrap");

        userPasswordPanel.add(getLabel("Factory Only: Enter Password"), "hidemode 3, pushx, growx, gapy 5, wrap");
        mPassword = new JPasswordField("");
        mPassword.setEchoChar('*');
        mPassword.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                LoginPanel.this.doManufactoryPasswordValidation();
            }
        });

        userPasswordPanel.add(mPassword, "h 35:48:n, pushx, growx, wrap");

        mPasswordStatus = getLabel("");
        userPasswordPanel.add(mPasswordStatus, "pushx, growx, hmin 16");

        return userPasswordPanel;
    }

    /**
     * The order of adds sets the vertical order: profiles, remote download, then factory password.
     * doRefresh and onDiscovery append checkboxes and analyzer rows below these.
     */
    private JPanel createCenterPanel() {
        mCentralPanel = new JPanel((new MigLayout("fill, insets 0, gap 0:18:n")));

        createChooseProfilePanel();

        mCentralPanel.add(mUseLocalDBPanel, "pushx, growx, wrap");
        mCentralPanel.add(createConnTypePanel(), "hidemode 3, push, grow, wrap");
        mCentralPanel.add(createFactoryModePanel(), "growx, pushx, wrap");

        return mCentralPanel;
    }

    private JLabel createTopPanel() {
        try {
            // The two numbers are the rendered logo size. On a transcoding failure the label is
            // left empty, so the layout still builds.
            return new JLabel(new SVGIcon(getClass().getResource(TOP_IMAGE_FILE).toString(), 1816, 100));
        } catch (TranscoderException e) {
            logger.info("Error loading top image: {}", e.getMessage());
            return new JLabel();
        }
    }

    private JLabel createBottomPanel() {
        try {
            return new JLabel(new SVGIcon(getClass().getResource(BOTTOM_IMAGE_FILE).toString(), 1500, 170));
        } catch (TranscoderException e) {
            logger.info("Error loading bottom image: {}", e.getMessage());
            return new JLabel();
        }
    }

    /**
     * Requires a selected profile. With an empty model, getSelectedItem returns null and this
     * throws; loadProfiles hides the Open button in that case.
     */
    public String getDbDir() {
        return ((File) mProfileComboBox.getSelectedItem()).getAbsolutePath();
    }

    private final ActionListener mOnUseRemoteDB = e -> doRemoteLogin();

    /**
     * Remote login. The mode is set to REMOTE before the LoginEvent so listeners see it; no
     * database directory is recorded on this path.
     */
    private void doRemoteLogin() {
        BaseFrame.mConfigs.connType = Configurations.CONNTYPE.REMOTE;

        doManufactoryPasswordValidation();

        logger.info("Starting on remote database");
        mGlobalEventBus.post(new LoginEvent());
    }

    /**
     * Compares the field with the factory password and copies the result into
     * BaseFrame.mFactoryMode and the stored configuration. An empty field clears factory mode and
     * shows no status text. Any other mismatch shows the red incorrect message and also clears the
     * stored password.
     */
    public void doManufactoryPasswordValidation() {
        String pw = new String(mPassword.getPassword());
        if (pw.equals(FACTORY_PASSWORD)) {
            mPasswordStatus.setForeground(BaseFrame.DARK_GREEN);
            mPasswordStatus.setText(COMPATIBLE_CHECKMARK + " Correct");
            BaseFrame.mFactoryMode = true;
            BaseFrame.mConfigs.factoryPassword = FACTORY_PASSWORD;
        } else {
            mPasswordStatus.setForeground(BaseFrame.DARK_RED);
            mPasswordStatus.setText(pw.isEmpty() ? "" : INCOMPATIBLE_CHARACTER + " Incorrect password");
            BaseFrame.mFactoryMode = false;
            BaseFrame.mConfigs.factoryPassword = "";
        }
    }

    /**
     * Rebuilds the profile list from the subdirectories of dbdir; plain files are skipped. A null,
     * missing or unreadable directory leaves the list empty.
     */
    private void loadProfiles(File dbdir) {
        mProfileModel.removeAllElements();

        if (dbdir != null && dbdir.exists()) {
            File[] dirs = dbdir.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (dirs != null) {
                // Sorts by lower-cased name, so entries named Beta, alpha and Gamma are listed as
                // alpha, Beta, Gamma instead of in case-sensitive order.
                Arrays.sort(dirs, Comparator.comparing(o -> o.getName().toLowerCase()));

                for (File dir : dirs) {
                    if (dir.isDirectory()) {
                        mProfileModel.addElement(dir);
                    }
                }
            }
        }

        // With no profiles, the chooser and Open button are hidden and the label grows to 20 point
        // to ask for an analyzer. Otherwise the label returns to 13 point.
        final boolean profileAvailable = mProfileModel.getSize() > 0;
        mOpenLocalDb.setVisible(profileAvailable);
        mProfileComboBox.setVisible(profileAvailable);
        
        if (! profileAvailable) {
            mProfileLabel.setText("Please connect an analyzer to use Profile Builder");
            mProfileLabel.setFont(mProfileLabel.getFont().deriveFont(20f));
        } else {
            mProfileLabel.setText("Choose a Profile to start:");
            mProfileLabel.setFont(mProfileLabel.getFont().deriveFont(13f));
        }
    }

    /**
     * Reloads profiles and reselects the last used database directory, then restores the factory
     * password state from the configuration.
     */
    private void doRefresh() {
        // Keeps the combo listener from treating the reload as a user choice, which would switch
        // auto serial connection off.
        mIsRefreshing = true;
        loadProfiles(BaseFrame.getDatabaseDir());

        String lastUsedDB = BaseFrame.mConfigs.localDBDir;
        if (!StringUtils.isEmptyString(lastUsedDB)) {
            File oldDBFile =  new File(lastUsedDB);
            if (oldDBFile.exists()) {
                // Runs only if the saved directory still exists. Otherwise the selection stays on
                // the first profile, which the model selects when it is filled after being
                // emptied.
                mProfileComboBox.setSelectedItem(oldDBFile);
            }
        }
        mIsRefreshing = false;

        // An empty stored password leaves the field and factory mode unchanged.
        String factoryPassword = BaseFrame.mConfigs.factoryPassword;
        if ( ! StringUtils.isEmptyString(factoryPassword)) {
            mPassword.setText(factoryPassword);
            doManufactoryPasswordValidation();
        }

        // Download options are only offered for analyzer types 0 and 2
        if (BaseFrame.mAnalyzerType == InstrumentInfo.LIBZ || BaseFrame.mAnalyzerType == InstrumentInfo.NIR) {

            // A new checkbox is added when none exists or the old one is not on screen. Toggling
            // it reports its new state to the controller.
            if (mSpectraCheckbox == null || !mSpectraCheckbox.isShowing()) {
                mSpectraCheckbox = new PBCheckBox("Download Test Result Spectra");
                mCentralPanel.add(mSpectraCheckbox, "growx, pushx, wrap");
                mSpectraCheckbox.setSelected(true);
                mSpectraCheckbox.addActionListener(e -> mController.onActionEvent(
                        BaseControllerInterface.ActionEvent.ON_SPECTRA_DOWNLOAD_CLICKED,
                        mSpectraCheckbox.isSelected()));
            }

            if (mCalShotCheckbox == null || !mCalShotCheckbox.isShowing()) {
                mCalShotCheckbox = new PBCheckBox("Download Calibration Spectra");
                mCentralPanel.add(mCalShotCheckbox, "growx, pushx, wrap");
                mCalShotCheckbox.setSelected(true);
                mCalShotCheckbox.addActionListener(e -> mController.onActionEvent(
                        BaseControllerInterface.ActionEvent.ON_CALSHOT_DOWNLOAD_CLICKED,
                        mCalShotCheckbox.isSelected()));
            }


            // Unlike the two spectra options, image download starts unselected.
            if (mImageCheckbox == null || !mImageCheckbox.isShowing()) {
                mImageCheckbox = new PBCheckBox("Download Test Images");
                mCentralPanel.add(mImageCheckbox, "growx, pushx, wrap");
                mImageCheckbox.setSelected(false);
                mImageCheckbox.addActionListener(e -> mController.onActionEvent(
                        BaseControllerInterface.ActionEvent.ON_PICTURE_DOWNLOAD_CLICKED,
                        mImageCheckbox.isSelected()));
            }
        }
    }

    @Subscribe
    public void onConnectToInstrumentEvent(ConnectToInstrumentEvent event) {
        // A null mInstrumentInfo means disconnection: the remote panel is hidden and the button
        // keeps its last look. The Swing updates are queued onto the event thread with
        // invokeLater.
        final boolean connected = event.mInstrumentInfo != null;
        if (mIsShowing) {
            SwingUtilities.invokeLater(() -> {
                if (connected) {
                    // A different analyzer type disables the button and shows an error built from
                    // the instrument ID; schema compatibility is not checked in that case.
                    if (BaseFrame.mRemoteAnalyzerType != BaseFrame.mAnalyzerType) {
                        mUseRemoteDBButton.setText(CommonUtils.getAnalyzerTypeErrorMessage(event.mInstrumentInfo.instrumentID));
                        mUseRemoteDBButton.setFont(BaseFrame.BOLD_HELVETICA_SIZE_13);
                        mUseRemoteDBButton.setForeground(Color.WHITE);
                        mUseRemoteDBButton.setBackground(BaseFrame.MEDIUM_GRAY);
                        mUseRemoteDBButton.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                        mUseRemoteDBButton.setEnabled(false);
                    } else {
                        mUseRemoteDBButton.setText(String.format("Download %s", event.mInstrumentInfo.instrumentID));
                        final InstrumentInfo info = event.mInstrumentInfo;
                        final int remoteCalDbVersion = info.calDbSchemaVersion;
                        final int remoteUserDbVersion = info.userDbSchemaVersion;

                        // The remote calibration and user schema versions decide the state.
                        // COMPATIBLE is green and enabled, UPGRADE_REQUIRED is orange but still
                        // enabled, and INCOMPATIBLE is gray and disabled.
                        final LoginCompatibilityStates isCompatible = mController.checkCompatibility(remoteCalDbVersion, remoteUserDbVersion);

                        mUseRemoteDBButton.setEnabled(true);
                        switch (isCompatible) {
                            case COMPATIBLE:
                                mUseRemoteDBButton.setForeground(Color.WHITE);
                                mUseRemoteDBButton.setBackground(BaseFrame.MEDIUM_GREEN);
                                mUseRemoteDBButton.setBorder(BorderFactory.createLineBorder(BaseFrame.DARK_GREEN));

                                mAnalyzerStatus.setText(COMPATIBLE_CHECKMARK + " Compatible");
                                mAnalyzerStatus.setForeground(BaseFrame.DARK_GREEN);
                                break;
                            case UPGRADE_REQUIRED:
                                mUseRemoteDBButton.setForeground(Color.BLACK);
                                mUseRemoteDBButton.setBackground(BaseFrame.MEDIUM_ORANGE);
                                mUseRemoteDBButton.setBorder(BorderFactory.createLineBorder(BaseFrame.DARK_ORANGE));

                                mAnalyzerStatus.setText(UPGRADE_TRIANGLE + " Upgrade Required");
                                mAnalyzerStatus.setForeground(BaseFrame.DARK_ORANGE);
                                break;
                            case INCOMPATIBLE:
                                mUseRemoteDBButton.setForeground(Color.WHITE);
                                mUseRemoteDBButton.setBackground(BaseFrame.MEDIUM_GRAY);
                                mUseRemoteDBButton.setBorder(BorderFactory.createLineBorder(Color.lightGray));

                                mAnalyzerStatus.setText(INCOMPATIBLE_CHARACTER + " Incompatible");
                                mAnalyzerStatus.setForeground(BaseFrame.DARK_RED);
                                mUseRemoteDBButton.setEnabled(false);
                                break;
                        }
                    }
                }

                mConnectionTypePanel.setVisible(connected);
            });
        }
    }

    @Override
    public void onDisplay() {
        // Set before doRefresh, so connection events arriving from now on update the screen.
        mIsShowing = true;

        doRefresh();
    }

    @Override
    public void onHide() {
        mIsShowing = false;
    }

    @Override
    public void onAnalyzerSelected(String ipaddress) {
        // use the selected analyzer's address before logging in remotely
        mGlobalEventBus.post(new SetIPAddressEvent(ipaddress));
        doRemoteLogin();
    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {

    }

    @Override
    public void onDiscovery(NetworkDiscoveryPacket.ResponseNetworkPacket response, SocketAddress socketAddress) {
        // The host name lookup runs on the calling thread before the work moves to the event
        // thread. The cast requires an InetSocketAddress.
        String remoteIpaddress = ((InetSocketAddress) socketAddress).getAddress().getCanonicalHostName();

        SwingUtilities.invokeLater(()-> {
            AvailableAnalyzerPanel availableAnalyzerPanel;

            synchronized (mAvailableAnalyzerMaps) {
                availableAnalyzerPanel = mAvailableAnalyzerMaps.get(response.instrumentSerial);
            }

            // A known serial only refreshes its row's address and schema version. A new serial
            // adds a row at the bottom of the central panel, and revalidate and repaint make it
            // appear at once.
            if (availableAnalyzerPanel != null) {
                availableAnalyzerPanel.updateTimeStamp(remoteIpaddress, response.dbSchemaVersion);
            } else {
                String analyzerTypeName = "XRF";
                AvailableAnalyzerPanel newAvailableAnalyzerPanel = new AvailableAnalyzerPanel(remoteIpaddress, response.remoteServicePortNum,
                        analyzerTypeName, response.instrumentSerial, response.dbSchemaVersion,true, 1, this);

                synchronized (mAvailableAnalyzerMaps) {
                    mAvailableAnalyzerMaps.put(response.instrumentSerial, newAvailableAnalyzerPanel);
                }
                mCentralPanel.add(newAvailableAnalyzerPanel, "growx, pushx, wrap");
                mCentralPanel.revalidate();
                mCentralPanel.repaint();
            }
        });
    }

    /**
     * Headings and status labels built here share bold 13 point Helvetica; the status text is set
     * later.
     */
    private PBLabel getLabel(@Nonnull String text) {
        PBLabel label = new PBLabel(text);
        label.setFont(BaseFrame.BOLD_HELVETICA_SIZE_13);
        return label;
    }
}
