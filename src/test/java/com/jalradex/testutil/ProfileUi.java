package com.jalradex.testutil;

import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.BaseModule;
import com.jalradex.Configurations;
import com.jalradex.Dimension;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.Unit;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.LoginEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.utils.AnalyzerPinger;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.BaseDisplayControlPanel;
import com.jalradex.view.DisplayControlPanel;
import com.jalradex.view.HomePanel;
import com.jalradex.view.calibrations.CalHomePanel;
import com.jalradex.view.calibrations.DerivativeCalCalculator;
import com.jalradex.view.login.LoginPanel;
import com.jalradex.view.ModalOverlayLoadingPane;
import com.jalradex.xrfnative.XRFFunk;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import standin.analyzer.AnalyzerStandIn;

/**
 * A profile in a temporary home folder with the program's display panel, and a person who answers
 * the dialogs it opens. Needs a display (Xvfb).
 */
public final class ProfileUi {

    static {
        // The analyzer address is read once by BaseFrame; it must never be the device's fixed one.
        System.setProperty("jalradex.tethering.ip", "127.0.0.1");
    }

    public final MainFrame mFrame;
    public final DisplayControlPanel mDisplay;
    public final EventBus mBus;
    /** Texts of the message dialogs closed so far. */
    public final List<String> mMessages = new CopyOnWriteArrayList<>();
    /** Other dialogs (such as reports), closed after their content was kept here. */
    public final List<Container> mOtherDialogs = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<String> mAnswers = new ConcurrentLinkedQueue<>();
    /** What to do in the next other dialogs (instead of closing them), given their content. */
    public final ConcurrentLinkedQueue<java.util.function.Consumer<Container>> mDialogActions = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean mRunning = new AtomicBoolean(true);

    /**
     * Starts the program as Main does (without the analyzer monitor) and opens a new local profile
     * under home/db in the given mode, as the login screen's Open does.
     */
    public ProfileUi(Path home, ApplicationType appType, int analyzerType) throws Exception {
        this(home, appType);
        BaseFrame.mAnalyzerType = analyzerType;
    }

    public ProfileUi(Path home, ApplicationType appType) throws Exception {
        UiUtils.setupLookAndFeel();
        UiUtils.initFonts();
        System.setProperty("user.home", home.toString());
        new File(home.toFile(), "jalradex/ProfileBuilder").mkdirs();
        Main.mInjector = Guice.createInjector(new BaseModule());
        InstanceManager.getInstance().register(DerivativeCalCalculator.class, new DerivativeCalCalculator());
        mBus = Main.mInjector.getInstance(EventBus.class);
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            // The layered pane is shared by every frame; an earlier start's pages go first.
            BaseFrame.mLayeredPane.removeAll();
            frame[0] = Main.mInjector.getInstance(MainFrame.class);
        });
        mFrame = frame[0];
        // A new home folder has no config.json, so the configuration keeps its defaults.
        Thread person = new Thread(this::answerDialogs, "dialog answers");
        person.setDaemon(true);
        person.start();

        BaseFrame.mConfigs.appType = appType;
        BaseFrame.mConfigs.lastExportDirectory = home.toString();
        BaseFrame.mConfigs.connType = Configurations.CONNTYPE.LOCALDB;
        BaseFrame.mConfigs.localDBDir = home.resolve("db").toString();
        new File(BaseFrame.mConfigs.localDBDir).mkdirs();
        BaseFrame.mFactoryMode = true;
        // what the login screen's Open does for the FP library (LoginController.doSetup)
        XRFFunk.setJalradexRoot(BaseFrame.mConfigs.localDBDir + File.separator + "jalradex");
        mBus.post(new LoginEvent());
        mDisplay = find(mFrame, DisplayControlPanel.class, c -> true);
        waitFor(() -> find(mDisplay, HomePanel.class, c -> c.isShowing()) != null && BaseFrame.mAppType == appType);
    }

    public void close() throws Exception {
        mRunning.set(false);
        SwingUtilities.invokeAndWait(() -> {
            BaseFrame.mLayeredPane.remove(mDisplay);
            mFrame.dispose();
        });
        SqliteDbObjLoader.closeDb();
    }

    /** Writes the stand-in's sample under home/analyzer and starts it on the address's port 8080. */
    public static AnalyzerStandIn startAnalyzer(Path home, String address, String sample) throws Exception {
        Path analyzer = Files.createDirectories(home.resolve("analyzer"));
        Files.writeString(analyzer.resolve(AnalyzerStandIn.SAMPLE_FILE), sample);
        AnalyzerStandIn standIn = new AnalyzerStandIn(analyzer.toFile());
        standIn.start(new InetSocketAddress(address, AnalyzerStandIn.DEFAULT_PORT));
        return standIn;
    }

    /** The analyzer's address, as after a login that reached it. */
    public static void loggedInTo(String address) {
        BaseFrame.mConfigs.ipAddress = address;
        BaseFrame.mWasLoggedIn = true;
    }

    /** What the pinger does once the analyzer at the address (port 8080) answers. */
    public void connect(String address) throws Exception {
        InstrumentInfo info = new AnalyzerPinger().getInstrument(address, BaseFrame.ANALYZER_PORT, "test");
        BaseFrame.mRemoteAnalyzerType = info.analyzerType;
        BaseFrame.mInstrumentInfo = info;
        mBus.post(new ConnectToInstrumentEvent(address, info));
    }

    /**
     * Logout, then the login screen's Download from the analyzer at the address (port 8080) under
     * the given profile name; returns the profile folder.
     */
    public Path download(Path home, String address, String name) throws Exception {
        boolean factory = BaseFrame.mFactoryMode;
        click("Logout");
        waitFor(() -> find(LoginPanel.class) != null);
        // the login screen's password keeps factory mode
        JPasswordField password = find(find(LoginPanel.class), JPasswordField.class, f -> true);
        SwingUtilities.invokeAndWait(() -> password.setText(factory ? "01801" : ""));
        mBus.post(new SetIPAddressEvent(address));
        connect(address);
        idle();
        mDialogActions.add(content -> {
            find(content, JTextField.class, f -> true).setText(name);
            find(content, AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        click("Download " + BaseFrame.mInstrumentInfo.instrumentID);
        Path profile = home.resolve("jalradex/ProfileBuilder/databases").resolve(name);
        waitFor(() -> find(HomePanel.class) != null && profile.toString().equals(BaseFrame.mConfigs.localDBDir));
        return profile;
    }

    /** Picks the mode as the home screen does and shows the calibration home. */
    public void calibrationHome(ApplicationType type) throws Exception {
        mBus.post(new SelectedModelTypeEvent(type, this));
        show(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_CAL_HOME);
    }

    /** What the new calibration dialog's OK does on the calibration home: a calibration in % (no idle after). */
    public CalHomePanel createCalibration(String name) throws Exception {
        return createCalibration(name, Dimension.MassRatio, Unit.Percent, "");
    }

    public CalHomePanel createCalibration(String name, Dimension dimension, Unit unit, String location) throws Exception {
        CalHomePanel cal = find(CalHomePanel.class);
        SwingUtilities.invokeAndWait(() -> cal.onModeConfigurationCreated(name, dimension, unit, location, null));
        return cal;
    }

    /** Answers for the next dialogs that ask something: a text, a choice, a button or a file path. */
    public void answer(String... answers) {
        for (String answer : answers) {
            mAnswers.add(answer);
        }
    }

    public void show(BaseDisplayControlPanel.DisplayControlPanelAction action) throws Exception {
        mBus.post(new SetDisplayEvent(action));
        idle();
    }

    /** Waits for the event thread and the background tasks it started to finish. */
    public void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    public void waitFor(BooleanSupplier condition) throws Exception {
        boolean[] ok = new boolean[1];
        for (int i = 0; i < 100 && !ok[0]; i++) {
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (!ok[0]) {
                Thread.sleep(100);
            }
        }
        if (!ok[0]) {
            throw new AssertionError("condition not reached; messages: " + mMessages);
        }
        idle();
    }

    /** Clicks the first showing button whose text contains the given text. */
    public void click(String text) throws Exception {
        AbstractButton button = find(mDisplay, AbstractButton.class, b -> b.isShowing() && b.getText() != null && b.getText().contains(text));
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        SwingUtilities.invokeLater(button::doClick);
        idle();
    }

    public <T extends Component> T find(Class<T> type) {
        return find(mDisplay, type, c -> c.isShowing());
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test((T) root)) {
            return (T) root;
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void answerDialogs() {
        List<Window> handled = new ArrayList<>();
        while (mRunning.get()) {
            try {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(() -> {
                    for (Window window : Window.getWindows()) {
                        // The loading overlay is the program's own; it closes when its task ends.
                        if (window instanceof JDialog && !(window instanceof ModalOverlayLoadingPane) && window.isShowing() && !handled.contains(window)) {
                            if (answer((JDialog) window)) {
                                handled.add(window);
                            }
                        } else if (!window.isShowing()) {
                            handled.remove(window);
                        }
                    }
                });
            } catch (Exception e) {
                // keep answering
            }
        }
    }

    /** Acts on one dialog; false when it has to wait for an answer. */
    private boolean answer(JDialog dialog) {
        JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
        JOptionPane pane = find(dialog, JOptionPane.class, c -> true);
        if (chooser != null) {
            String path = mAnswers.poll();
            if (path == null) {
                return false;
            }
            chooser.setSelectedFile(new File(path));
            SwingUtilities.invokeLater(chooser::approveSelection);
        } else if (pane != null) {
            boolean asks = pane.getWantsInput() || pane.getOptions() != null || pane.getOptionType() != JOptionPane.DEFAULT_OPTION;
            String answer = asks ? mAnswers.poll() : null;
            if (asks && answer == null) {
                return false;
            }
            if (!asks) {
                JTextComponent text = find(pane, JTextComponent.class, c -> true);
                mMessages.add(text != null ? text.getText() : String.valueOf(pane.getMessage()));
            }
            if (pane.getWantsInput()) {
                JComboBox<?> combo = find(pane, JComboBox.class, c -> true);
                if (combo != null) {
                    combo.setSelectedItem(answer);
                } else {
                    find(pane, JTextComponent.class, c -> c.isEditable()).setText(answer);
                }
            }
            String label = pane.getWantsInput() || answer == null ? "OK" : answer;
            AbstractButton button = find(pane, AbstractButton.class, b -> label.equals(b.getText()));
            SwingUtilities.invokeLater(button::doClick);
        } else if (!mDialogActions.isEmpty()) {
            java.util.function.Consumer<Container> action = mDialogActions.poll();
            SwingUtilities.invokeLater(() -> action.accept(dialog.getContentPane()));
        } else {
            mOtherDialogs.add(dialog.getContentPane());
            List<Component> content = new ArrayList<>(List.of(dialog.getContentPane().getComponents()));
            dialog.setVisible(false);
            // The borrowed dialog is emptied when it is handed back, so the content is kept apart.
            Container kept = new Container();
            content.forEach(kept::add);
            mOtherDialogs.set(mOtherDialogs.size() - 1, kept);
        }
        return true;
    }
}
