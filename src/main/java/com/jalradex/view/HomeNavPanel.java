/*
 * Builds a single row of buttons. Each click either calls the controller's onActionEvent with null
 * data or posts a LogoutEvent or SetDisplayEvent on the global Guava EventBus. The injected bus
 * setter registers the panel, so FactoryModeEvent posts reach onFactoryModeEvent and toggle the UB
 * Editor button. setController stores the controller and gives it this panel; the
 * controller-backed buttons need it to have run first, because mController stays null until then.
 */
package com.jalradex.view;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.events.FactoryModeEvent;
import com.jalradex.events.LogoutEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.HomeNavControllerInterface;
import com.jalradex.utils.IconFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top navigation bar with UB Editor, Import Beam Config, Analyzer View, Tutorials, About, Settings
 * and Logout buttons. UB Editor, Import Beam Config and Settings go through the controller, while
 * the others are posted as global events.
 */
public class HomeNavPanel extends BasePanel implements BaseControllerInterface.ControllerInterface {
    private static final Logger logger = LoggerFactory.getLogger(HomeNavPanel.class);

    private PBButton mUBEditorButton;
    private PBButton mLogoutButton;
    private PBButton mAboutButton;
    private PBButton mSettingButton;
    private PBButton mImportBeamConfigButton;
    private PBButton mAnalyzerViewButton;
    private PBButton mTutorialButton;
    private HomeNavControllerInterface mController;

    /**
     * Injected as a field and again through the setter below; only the setter registers this panel
     * as a subscriber.
     */
    @Inject
    EventBus mGlobalEventBus;

    @Override
    @Inject
    void setGlobalEventBus(EventBus globalEventBus) {
        this.mGlobalEventBus = globalEventBus;
        // Registration is what delivers FactoryModeEvent to the @Subscribe method below.
        mGlobalEventBus.register(this);
    }

    @Override
    public void setController(BaseControllerInterface controller) {
        // The controller must implement HomeNavControllerInterface, or this cast throws
        // ClassCastException.
        this.mController = (HomeNavControllerInterface) controller;
        // Hands this panel to the controller so it can call back through onDataProvided and
        // getGlobalEventBus.
        mController.setControllerInterface(this);
    }

    public HomeNavPanel() {
        super(new MigLayout("fill, insets 0"));
        // The listener fields are initialized before this constructor body runs, so they are
        // non-null when createContentPanel attaches them.
        add(createContentPanel(), "growx");
    }

    private JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("fill"));

        mUBEditorButton = new PBButton("UB Editor");
        mUBEditorButton.setFocusable(false);
        mUBEditorButton.addActionListener(mOnUBEditSelected);

        mLogoutButton = new PBButton("Logout");
        mLogoutButton.setFocusable(false);
        mLogoutButton.addActionListener(mOnShowLogoutSelected);

        mAboutButton = new PBButton();
        mAboutButton.setFocusable(false);
        mAboutButton.addActionListener(mOnShowAboutSelected);
        mAboutButton.setIcon(getAboutIcon());
        mAboutButton.setToolTipText("Show About.");

        // Unlike the other buttons, Settings keeps its default focusability.
        mSettingButton = new PBButton();
        mSettingButton.addActionListener(mOnSettingSelected);
        mSettingButton.setToolTipText("Settings");
        mSettingButton.setIcon(getSettingIcon());

        mImportBeamConfigButton = new PBButton("Import Beam Config");
        mImportBeamConfigButton.setFocusable(false);
        mImportBeamConfigButton.addActionListener(mOnImportBeamConfigSelected);

        mAnalyzerViewButton = new PBButton("Analyzer View");
        mAnalyzerViewButton.setFocusable(false);
        mAnalyzerViewButton.addActionListener(mOnAnalyzerViewSelected);

        mTutorialButton = new PBButton("Tutorials");
        mTutorialButton.setFocusable(false);
        mTutorialButton.addActionListener(mOnTutorialSelected);

        // "split" places every button in one cell in a row, and hidemode 0 keeps space reserved
        // for UB Editor while it is hidden.
        panel.add(mUBEditorButton, "split, grow, hidemode 0");
        // At startup, visibility depends only on the analyzer type; factory mode is checked once a
        // FactoryModeEvent arrives.
        mUBEditorButton.setVisible(BaseFrame.mAnalyzerType == InstrumentInfo.XRF);
        panel.add(mImportBeamConfigButton, "grow");
        panel.add(mAnalyzerViewButton, "grow");
        panel.add(mTutorialButton, "grow");
        panel.add(mAboutButton, "grow");
        panel.add(mSettingButton, "grow");
        panel.add(mLogoutButton, "grow");

        return panel;
    }

    private final ActionListener mOnUBEditSelected = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The action carries no data, so null is passed.
            mController.onActionEvent(BaseControllerInterface.ActionEvent.HOME_SHOW_UB_EDITOR, null);
        }
    };

    private final ActionListener mOnShowLogoutSelected = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {

            // The panel does not log out itself; it only posts the event for subscribers on the
            // global bus.
            mGlobalEventBus.post(new LogoutEvent());
        }
    };

    private final ActionListener mOnShowAboutSelected = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_ABOUT);
        }
    };

    private final ActionListener mOnImportBeamConfigSelected = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            mController.onActionEvent(BaseControllerInterface.ActionEvent.IMPORT_BEAM_CONFIG, null);
        }
    };

    private final ActionListener mOnAnalyzerViewSelected = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_ANALYZER_VIEW);
        }
    };

    private final ActionListener mOnTutorialSelected = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_TUTORIALS);
        }
    };

    /**
     * Wraps the requested display in a SetDisplayEvent, so whichever subscriber switches displays
     * acts on it.
     */
    private void doDisplaySelected(BaseDisplayControlPanel.DisplayControlPanelAction displayID) {
        mGlobalEventBus.post(new SetDisplayEvent(displayID));
    }

    /**
     * Both icons are 20x20 SVGs loaded by path through IconFactory.
     */
    private Icon getAboutIcon() {
        return IconFactory.createIcon("/open-iconic/svg/info.svg", 20, 20);
    }

    @Subscribe
    public void onFactoryModeEvent(final FactoryModeEvent factoryModeEvent) {
        // Guava delivers the event on the posting thread, so the Swing change is queued onto the
        // event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The button shows only when factory mode is on and the analyzer is XRF, so
                // leaving factory mode hides it even on XRF.
                mUBEditorButton.setVisible(factoryModeEvent.mFactoryMode && BaseFrame.mAnalyzerType == InstrumentInfo.XRF);
            }
        });
    }

    private final ActionListener mOnSettingSelected = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            mController.onActionEvent(BaseControllerInterface.ActionEvent.HOME_SHOW_SETTINGS, null);
        }
    };

    private Icon getSettingIcon() {
        return IconFactory.createIcon("/open-iconic/svg/menu.svg", 20, 20);
    }


    /**
     * Data sent back by the controller is ignored here.
     */
    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object d) {
    }

    /**
     * Exposes the same bus that this panel posts to and is registered on.
     */
    @Override
    public EventBus getGlobalEventBus() {
        return mGlobalEventBus;
    }
}
