/*
 * Builds the home screen: a grid of application-type buttons, then a panel of mode option buttons
 * whose set depends on BaseFrame.mAnalyzerType, then, for LIBZ and XRF, a bottom row of
 * calibration-template buttons (plus XCal and a serial-connection toggle for XRF). Clicking a type
 * button posts selection events on mGlobalEventBus. The resulting SelectedModelTypeEvent comes
 * back through onSelectedModelTypeEvent, which, on the Swing thread, marks the chosen button and
 * enables or reveals the option buttons. The type buttons exist only after setController has run.
 * The controller answers requests such as the in-house fingerprint check and the XCal mode
 * configurations through onDataProvided.
 */
package com.jalradex.view;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.components.ModeOptionButton;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBLabel;
import com.jalradex.components.PBOptionPane;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.BrineBoxConnectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.ModelSelectedEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.SerialConnectionEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.events.XCalModeEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.HomeControllerInterface;
import com.jalradex.utils.UiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomePanel extends BasePanel implements DisplayInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(HomePanel.class);
    /**
     * Indexed [column][row] and filled from the controller in setController; being static, it is
     * shared by every HomePanel instance.
     */
    private static ApplicationType[][] sButtonLayout;

    /* Panels */
    private HomeControllerInterface mController;
    private JPanel mModelPanel;

    /**
     * Every type button created in setController, in column-then-row order; it is scanned to mark
     * the selection and to enable or disable buttons for the brine box.
     */
    private final List<PBButton> mModeButtons = new ArrayList<>();

    /* Mode options buttons */
    private ModeOptionButton mCalibrations;
    private ModeOptionButton mTestingAndResults;
    private ModeOptionButton mInformationFields;
    private ModeOptionButton mFingerprintManager;
    private ModeOptionButton mStandardLibrary;
    private ModeOptionButton mRegionManager;
    private ModeOptionButton mDerivativeCal;
    private ModeOptionButton mLeadPaintExport;
    /**
     * Option buttons that doModelTypeSetting reveals and partly enables; onDisplay adds or removes
     * the fingerprint manager and information fields buttons here, and a button outside this list
     * is no longer revealed or enabled by doModelTypeSetting.
     */
    private final List<ModeOptionButton> mModeOptionsButtons = new ArrayList<>();
    private JPanel mOthersPanel;
    private PBButton mXCal;
    private PBButton mExportCalibrationTemplate;
    private PBButton mImportCalibrationTemplate;
    private PBButton mCompareCalibrationTemplates;
    private PBButton mAutoSerialConnection;

    /**
     * setCalButtonText swaps mCalibrations between these two labels and compares the current text
     * against these exact strings.
     */
    private final String mCalText = "Calibrations";
    private final String mMiningCalText = "Factory Calibrations";

    /**
     * @wbp.parser.constructor
     */
    public HomePanel() {

        super(new MigLayout("fill"));

        /** Label for Select a Mode **/
        PBLabel selectModeLabel = new PBLabel("Select A Mode:");
        selectModeLabel.setHorizontalAlignment(SwingConstants.CENTER);

        /** Configure Panels **/
        mOthersPanel = createOthersPanel();

        add(selectModeLabel, "pushx, growx, wrap");

        // The model panel starts empty; setController fills it with the type buttons.
        add(createModelPanel(), "wrap, sgx home");

        // Both branches share size group "home" with the model panel, so the panels get equal
        // widths; the NG panel also places mOthersPanel, built above, in its bottom row.
        if (BaseFrame.mAnalyzerType == InstrumentInfo.NIR) {
            add(createNIRModeOptionsPanel(), "align center, push, grow, wrap, sgx home");
        } else {
            add(createNGModeOptionsPanel(), "align center, push, grow, wrap, sgx home");
        }
        // Hidden until the first type selection, and hidemode 3 makes hidden buttons take no
        // space; for NIR this list is still empty here, so both NIR buttons stay visible.
        for (ModeOptionButton button : mModeOptionsButtons) {
            button.setVisible(false);
        }

    }

    @Override
    // HomePanel controller is the controller. Cast it accordingly
    public void setController(BaseControllerInterface controller) {
        mController = (HomeControllerInterface)controller;
        // Registers this panel so the controller can answer through onDataProvided.
        mController.setControllerInterface(this);
        sButtonLayout = mController.getButtonLayout();

        for (int col = 0; col < sButtonLayout.length; col++) {
            for (int row = 0; row < sButtonLayout[col].length; row++) {
                ApplicationType appType = sButtonLayout[col][row];

                // MigLayout's cell takes the column first, so sButtonLayout[1][0] lands in the
                // second column, top row; each button is 90 by 90 and grows into spare space.
                String constraints = String.format("cell %d %d, H 90, W 90, push, grow", col, row);

                PBButton modeButton = createModeButton(appType);
                // One shared listener serves all type buttons and reads the type from whichever
                // button fired.
                modeButton.addActionListener(mOnModeClicked);
                mModeButtons.add(modeButton);

                mModelPanel.add(modeButton, constraints);
            }
        }
    }

    private PBButton createModeButton(ApplicationType appType) {
        // The label is HTML built by UiUtils, and the type is kept on the button, where getValue
        // reads it back.
        String btnTitle = UiUtils.getModeNameHtml(appType);
        return new PBButton(btnTitle, appType);
    }

    private JPanel createModelPanel() {
        mModelPanel = new JPanel(new MigLayout("fill"));
        return mModelPanel;
    }

    /**
     * NIR gets only two options, side by side in row 1; they are not put in mModeOptionsButtons,
     * and mCalibrations, mRegionManager and the others stay null.
     */
    private JPanel createNIRModeOptionsPanel() {
        JPanel panel = new JPanel(new MigLayout());

        mTestingAndResults = new ModeOptionButton("<HTML><CENTER>Testing and<BR>Results</CENTER></HTML>");
        mTestingAndResults.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS));

        mFingerprintManager = new ModeOptionButton("<HTML><CENTER>Fingerprint Manager</CENTER></HTML>");
        mFingerprintManager.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_FINGERPRINT_LIBRARY_MANAGER));

        panel.add(mTestingAndResults, "hidemode 3, cell 0 1, H 90, W 90, grow, pushx");
        panel.add(mFingerprintManager, "hidemode 3, cell 1 1, H 90, W 90, grow, pushx");
        return panel;
    }

    private JPanel createNGModeOptionsPanel() {
        JPanel panel = new JPanel(new MigLayout());
        mCalibrations = new ModeOptionButton(mCalText);
        mCalibrations.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_CAL_HOME));

        mTestingAndResults = new ModeOptionButton("<HTML><CENTER>Testing and<BR>Results</CENTER></HTML>");
        mTestingAndResults.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS));

        mInformationFields = new ModeOptionButton("<HTML><CENTER>Information<BR>Fields</CENTER></HTML>");
        mInformationFields.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_INFO_FIELDS));
        // The fingerprint manager is built only for LIBZ, so elsewhere the field stays null;
        // onDisplay checks for that null.
        if (BaseFrame.mAnalyzerType == InstrumentInfo.LIBZ) {
            mFingerprintManager = new ModeOptionButton("<HTML><CENTER>Fingerprint<BR>Manager</CENTER></HTML>");
            mFingerprintManager.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_FINGERPRINT_MANAGER));
        }
        mStandardLibrary = new ModeOptionButton("<HTML><CENTER>Standard<BR>Library</CENTER></HTML>");
        mStandardLibrary.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_STANDARD_LIBRARIES));

        mRegionManager = new ModeOptionButton("<HTML><CENTER>Region<BR>Manager</CENTER></HTML>");
        mRegionManager.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_REGION_MANAGER));
        // Derivative calibration and lead paint export are built only for XRF; mLeadPaintExport is
        // never put in mModeOptionsButtons, so it is not hidden at construction and its visibility
        // follows only the LeadPaint check in doModelTypeSetting.
        if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
            mDerivativeCal = new ModeOptionButton("<HTML><CENTER>Derivative<BR>Calibration</CENTER></HTML>");
            mDerivativeCal.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_HOME));
            mLeadPaintExport = new ModeOptionButton("<HTML><CENTER>Lead Paint<BR>Export</CENTER></HTML>");
            mLeadPaintExport.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_LEAD_PAINT_EXPORT));
        }

        mModeOptionsButtons.add(mCalibrations);
        mModeOptionsButtons.add(mTestingAndResults);
        mModeOptionsButtons.add(mInformationFields);
        if (BaseFrame.mAnalyzerType == InstrumentInfo.LIBZ) {
            mModeOptionsButtons.add(mFingerprintManager);
        }
        mModeOptionsButtons.add(mStandardLibrary);
        mModeOptionsButtons.add(mRegionManager);
        if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
            mModeOptionsButtons.add(mDerivativeCal);
        }
        // Two-column grid: calibrations, testing and information fields run down column 0;
        // standard library and region manager fill column 1, rows 0 and 1; the fingerprint manager
        // takes column 1, row 2; the XRF pair takes row 3.
        panel.add(mCalibrations, "hidemode 3, cell 0 0, H 90, W 90, grow, pushx");
        panel.add(mTestingAndResults, "hidemode 3, cell 0 1, H 90, W 90, grow, pushx");
        panel.add(mInformationFields, "hidemode 3, cell 0 2, H 90, W 90, grow, pushx");
        if (BaseFrame.mAnalyzerType == InstrumentInfo.LIBZ) {
            panel.add(mFingerprintManager, "hidemode 3, cell 1 2, H 70, grow, pushx");
        }
        panel.add(mStandardLibrary, "hidemode 3, cell 1 0, H 90, W 90, grow, pushx");
        panel.add(mRegionManager, "hidemode 3, cell 1 1, H 90, W 90, grow, pushx");
        if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
            panel.add(mDerivativeCal, "hidemode 3, cell 0 3, H 90, W 90, grow, pushx");
            panel.add(mLeadPaintExport, "hidemode 3, cell 1 3, H 90, W 90, grow, pushx");
        }
        // Row 4 spans both columns (cell 0 4 2 1) and holds the calibration-template and XCal
        // buttons.
        panel.add(mOthersPanel, "cell 0 4 2 1, grow, pushx");
        return panel;
    }

    private JPanel createOthersPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        // The XCal button and the serial toggle exist only for XRF, and their fields stay null
        // otherwise; this is why their uses elsewhere sit behind an XRF check.
        if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
            mAutoSerialConnection = new PBButton("<HTML><CENTER>Switch<BR>SCM</CENTER></HTML>");
            mAutoSerialConnection.addActionListener(e -> switchSerialConnectionMode());

            mXCal = new PBButton("XCal");
            mXCal.addActionListener(mOnXCal);
        }

        mImportCalibrationTemplate = new PBButton("<HTML><CENTER>Import<BR>Cal Template</CENTER></HTML>");
        mImportCalibrationTemplate.addActionListener(e -> doImportCalibrationTemplate());

        mExportCalibrationTemplate = new PBButton("<HTML><CENTER>Export<BR>Cal Template</CENTER></HTML>");
        mExportCalibrationTemplate.addActionListener(e -> doExportCalibrationTemplate());

        mCompareCalibrationTemplates = new PBButton("<HTML><CENTER>Compare<BR>Cal Templates</CENTER></HTML>");
        mCompareCalibrationTemplates.addActionListener(e -> doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_COMPARE_CAL_TEMPLATES));

        // One constraint object serves every button: split puts them all in a single cell on one
        // row, sizeGroupX gives them equal widths, and the height keeps the default minimum,
        // prefers 1.5 times the preferred height and is capped at 90.
        CC componentConstraints = new CC().hideMode(3).split().pushX().grow().height("n:pref * 1.5:90").sizeGroupX("bottomComponents");
        // NIR and any other analyzer type add nothing, which leaves this panel empty.
        switch (BaseFrame.mAnalyzerType) {
            case InstrumentInfo.LIBZ:
                panel.add(mImportCalibrationTemplate, componentConstraints);
                panel.add(mExportCalibrationTemplate, componentConstraints);
                panel.add(mCompareCalibrationTemplates, componentConstraints);
                break;
            case InstrumentInfo.XRF:
                panel.add(mXCal, componentConstraints);
                panel.add(mImportCalibrationTemplate, componentConstraints);
                panel.add(mExportCalibrationTemplate, componentConstraints);
                panel.add(mCompareCalibrationTemplates, componentConstraints);
                panel.add(mAutoSerialConnection, componentConstraints);
                break;

        }

        return panel;

    }

    private final ActionListener mOnModeClicked = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Posts three events in order, base and calibration selection before the chosen type;
            // this panel receives the last one in onSelectedModelTypeEvent, and its source is this
            // listener object rather than the panel.
            PBButton button = (PBButton)e.getSource();

            mGlobalEventBus.post(new BaseSelectedEvent());
            mGlobalEventBus.post(new CalibrationSelectedEvent());
            mGlobalEventBus.post(new SelectedModelTypeEvent(button.getValue(), this));

        }
    };

    /**
     * Applies a type selection: marks only the matching type button, sets the labels and the
     * enabled and visible state of the option buttons, and then asks the controller about in-house
     * fingerprints. The answer arrives in onDataProvided and resets XCal and the region manager.
     */
    private void doModelTypeSetting(ApplicationType appType) {

        for (PBButton button : mModeButtons) {

            // Compares enum values by reference; a type absent from the layout leaves every button
            // unselected.
            boolean isSelected = button.getValue() == appType;
            button.setSelected(isSelected);

        }

        if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
            mImportCalibrationTemplate.setEnabled(appType != ApplicationType.Turnings);
            mExportCalibrationTemplate.setEnabled(appType != ApplicationType.Turnings);
        }

        if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
            mDerivativeCal.setEnabled(appType.supportsDerivative());
            mLeadPaintExport.setVisible(appType == ApplicationType.LeadPaint);
        }

        // Types that support derivatives get the factory calibration label.
        setCalButtonText(appType.supportsDerivative());

        // Uses the current BaseFrame.mAppType, not appType. Example: factory mode off with a
        // factory type gives false, and quantitative-analysis-based mode always gives false.
        boolean enable = ((BaseFrame.mFactoryMode || !BaseFrame.mAppType.isFactoryType()) && !BaseFrame.isQuantitativeAnalysisBasedMode());

        // Only calibrations, standard library and region manager take the flag; the other option
        // buttons are only revealed and keep their enabled state.
        for (ModeOptionButton button : mModeOptionsButtons) {
            button.setVisible(true);
            if (button == mCalibrations || button == mStandardLibrary || button == mRegionManager) {
                button.setEnabled(enable);
            }

        }
        // Recomputed from enable, so for XRF this overrides the Turnings-only setting made above;
        // XRF with Turnings still disables both template buttons.
        if (mExportCalibrationTemplate != null) {
            mExportCalibrationTemplate.setEnabled(enable && !(BaseFrame.mAnalyzerType == InstrumentInfo.XRF && appType == ApplicationType.Turnings));
        }

        if (mImportCalibrationTemplate != null) {
            mImportCalibrationTemplate.setEnabled(enable && !(BaseFrame.mAnalyzerType == InstrumentInfo.XRF && appType == ApplicationType.Turnings));
        }

        // Checks if the selected mode has fingerprints
        mController.onActionEvent(BaseControllerInterface.ActionEvent.GET_IN_HOUSE_FP_SUPPORTED, appType);
    }

    /**
     * mCalibrations is null for NIR, which has no calibrations button, so the method returns early
     * there.
     */
    private void setCalButtonText(boolean isMining) {

        if (mCalibrations == null) {
            return;
        }

        String buttonText = mCalibrations.getText();

        if (BaseFrame.mAnalyzerType == InstrumentInfo.NIR) {
            mCalibrations.setText(mCalText);
        }

        // The text changes only when it holds the other label. Example: "Calibrations" with
        // isMining true becomes "Factory Calibrations"; a second call with true no longer matches
        // mCalText and changes nothing.
        if (isMining && buttonText.equals(mCalText)) {
            mCalibrations.setText(mMiningCalText);
        } else if (!isMining && buttonText.equals(mMiningCalText)) {
            mCalibrations.setText(mCalText);
        }

    }

    // This method will control broadcasting the chosen action to the correct event bus
    private void doModeOptionSelected(BaseDisplayControlPanel.DisplayControlPanelAction displayID) {

        mGlobalEventBus.post(new SetDisplayEvent(displayID));
    }

    @Subscribe
    public void onSelectedModelTypeEvent(SelectedModelTypeEvent event) {
        // The bus delivers on the posting thread, which need not be the Swing thread, so the UI
        // work is queued to the event dispatch thread.
        SwingUtilities.invokeLater(() -> doModelTypeSetting(event.mSelectedAppType));
    }

    @Subscribe
    public void onSerialConnectionEvent(SerialConnectionEvent event) {
        // The toggle exists only for XRF, and its selected state mirrors the reported serial
        // connection.
        if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
            mAutoSerialConnection.setSelected(event.mIsSerialConnectionOn);
        }
    }

    @Override
    public void onDisplay() {

        // Brings the option list in line with the configuration each time the panel is shown, and
        // the contains check keeps a button from being added twice; the buttons only change on
        // screen at the next doModelTypeSetting, which does the revealing.
        if (BaseFrame.mConfigs.showFingerprintManager) {
            if (mFingerprintManager != null && !mModeOptionsButtons.contains(mFingerprintManager)) {
                mModeOptionsButtons.add(mFingerprintManager);
            }
        } else {
            mModeOptionsButtons.remove(mFingerprintManager);
        }

        if (BaseFrame.mConfigs.showInformationFields) {
            if (mInformationFields != null && !mModeOptionsButtons.contains(mInformationFields)) {
                mModeOptionsButtons.add(mInformationFields);
            }
        } else {
            mModeOptionsButtons.remove(mInformationFields);
        }

    }

    @Override
    public void onHide() {
    }

    private void switchSerialConnectionMode() {
        // Flips the shared config flag and mirrors it on the toggle; no event is posted from here.
        BaseFrame.mConfigs.autoSerialConnection = !BaseFrame.mConfigs.autoSerialConnection;
        mAutoSerialConnection.setSelected(BaseFrame.mConfigs.autoSerialConnection);
    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {

        switch (actionEvent) {
            case GET_IN_HOUSE_FP_SUPPORTED:
                if (data instanceof Boolean) {
                    if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
                        // XCal needs both factory mode and in-house fingerprint support.
                        mXCal.setEnabled(BaseFrame.mFactoryMode && (Boolean)data);
                    }
                    if (mRegionManager != null) {
                        // Region manager is the reverse: it needs the calibration rule to hold,
                        // the current type not to be Turnings and no in-house fingerprints.
                        // Example: factory mode on with fingerprints supported enables XCal and
                        // disables the region manager.
                        mRegionManager.setEnabled((BaseFrame.mFactoryMode || !BaseFrame.mAppType.isFactoryType()) && BaseFrame.mAppType != ApplicationType.Turnings && !(Boolean)data);
                    }
                }
                break;
            case GET_MODE_CONFIGURATIONS:
                // A value that is not a List is passed as null, which onModeConfigurationsProvided
                // treats as having no configurations.
                onModeConfigurationsProvided(data instanceof List ? (List)data : null);
                break;
        }
    }

    private final ActionListener mOnXCal = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clicking XCal only requests the mode configurations; the flow continues in
            // onModeConfigurationsProvided once they arrive through onDataProvided.
            mController.onActionEvent(BaseControllerInterface.ActionEvent.GET_MODE_CONFIGURATIONS, null);
        }
    };

    private void onModeConfigurationsProvided(List<String> modeConfigurations) {

        if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
            String selection = null;
            // Runs only in mining mode: one configuration is taken directly, several open a picker
            // that defaults to the first, and cancelling the picker returns before any XCal event
            // is posted; no configurations, or a mode that is not mining, fall through with
            // selection null.
            if (BaseFrame.isMining() && modeConfigurations != null) {
                if (modeConfigurations.size() == 1) {
                    mGlobalEventBus.post(new ModelSelectedEvent(BaseFrame.mAppType, modeConfigurations.get(0), this));
                } else if (modeConfigurations.size() > 1) {
                    selection = PBOptionPane.showModeConfigSelection(BaseFrame.mLayeredPane, modeConfigurations, modeConfigurations.get(0));
                    if (selection == null) {
                        return;
                    }
                    mGlobalEventBus.post(new ModelSelectedEvent(BaseFrame.mAppType, selection, this));
                }
            }
            // selection is also null after the single-configuration branch, since that
            // configuration went out as a ModelSelectedEvent instead.
            mGlobalEventBus.post(new XCalModeEvent(XCalModeEvent.XCAL_SETFACTOR_MODE, selection));
            mGlobalEventBus.post(new SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_XCAL_ACQUIRE_SPECTRA));
            mGlobalEventBus.post(new BaseSelectedEvent());
        }
    }

    private void doExportCalibrationTemplate() {
        mController.onActionEvent(BaseControllerInterface.ActionEvent.ON_EXPORT_CALIBRATION_TEMPLATE_CLICKED, null);
    }

    private void doImportCalibrationTemplate() {
        mController.onActionEvent(BaseControllerInterface.ActionEvent.ON_IMPORT_CALIBRATION_TEMPLATE_CLICKED, null);
    }

    /**
     * On connect, the app type is forced to LithiumBrines and only that button stays enabled and
     * selected; after login the change is posted, so the other screens (calibrations, title)
     * follow it. Before login, the login's default layout picks LithiumBrines. On disconnect, all
     * buttons are enabled and the selection follows BaseFrame.mAppType.
     */
    @Subscribe
    public void onBrineBoxConnectedEvent(BrineBoxConnectedEvent event) {

        if (event.mBrineBoxConnected) {
            BaseFrame.mAppType = ApplicationType.LithiumBrines;
            if (BaseFrame.mWasLoggedIn) {
                mGlobalEventBus.post(new SelectedModelTypeEvent(ApplicationType.LithiumBrines, this));
            }
        }

        for (PBButton button : mModeButtons) {
            boolean isLithiumBrinesButton = button.getValue() == ApplicationType.LithiumBrines;
            // This reduces to: when connected, only the LithiumBrines button is enabled; when
            // disconnected, every button is enabled.
            boolean isEnabled = !event.mBrineBoxConnected || isLithiumBrinesButton == event.mBrineBoxConnected;
            button.setEnabled(isEnabled);

            // While we're here, make sure the right button is selected based on the current mode
            // and whether or not the brinebox is still connected
            if (isLithiumBrinesButton) {
                button.setSelected(event.mBrineBoxConnected);
            } else {
                // Example: disconnected with mAppType Turnings, only the Turnings button stays
                // selected.
                button.setSelected(!event.mBrineBoxConnected && button.getValue() == BaseFrame.mAppType);
            }
        }
    }

}
