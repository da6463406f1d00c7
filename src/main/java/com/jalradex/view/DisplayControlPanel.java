/*
 * Swaps the single content area of the main window between the application's pages when a
 * SetDisplayEvent arrives on the global event bus. The constructor fetches every page and
 * navigation panel once from the Guice injector, wires their controllers (some shared between
 * pages), and places mContentPanel in the center of a BorderLayout. Each event is deferred to the
 * Swing event thread, where setDisplay lets the inverse matrix page block the change, calls onHide
 * on the outgoing page, and dispatches to one doShow method. Each doShow method empties
 * mContentPanel, rebuilds the shared mNavPanel around the common PBNavPanel, adds the page,
 * retitles the border and re-lays out; most also record the page in mViewingPanel and call its
 * onDisplay. mIsCurrentDerivativeFlagSet persists across calls, so switching between normal and
 * derivative calibration resets the calibration selection.
 */
package com.jalradex.view;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.components.About;
import com.jalradex.controllers.CalCompareTemplatesController;
import com.jalradex.controllers.CalCurvesController;
import com.jalradex.controllers.CalElementsController;
import com.jalradex.controllers.CalHomeController;
import com.jalradex.controllers.HomeController;
import com.jalradex.controllers.HomeNavController;
import com.jalradex.controllers.LoginController;
import com.jalradex.controllers.RegionManagementController;
import com.jalradex.controllers.StandardController;
import com.jalradex.controllers.ThresholdsController;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.Tutorial.TutorialsPanel;
import com.jalradex.view.acquisitions.AcquisitionAndResultsPanel;
import com.jalradex.view.acquisitions.AcquisitionNavPanel;
import com.jalradex.view.calibrations.CalAcquireSpectraPanel;
import com.jalradex.view.calibrations.CalBasePanel;
import com.jalradex.view.calibrations.CalCompareTemplatesNavPanel;
import com.jalradex.view.calibrations.CalCompareTemplatesPanel;
import com.jalradex.view.calibrations.CalCurvePanel;
import com.jalradex.view.calibrations.CalElementsPanel;
import com.jalradex.view.calibrations.CalHomePanel;
import com.jalradex.view.calibrations.CalInverseMatrixSetupPanel;
import com.jalradex.view.calibrations.CalMiniCurvesPanel;
import com.jalradex.view.calibrations.CalNavPanel;
import com.jalradex.view.calibrations.CalStandardsPanel;
import com.jalradex.view.calibrations.DerivativeCalCurvePanel;
import com.jalradex.view.gradelibraries.GradeLibraryManager;
import com.jalradex.view.gradelibraries.GradeLibraryNavPanel;
import com.jalradex.view.information.InformationNavPanel;
import com.jalradex.view.information.InformationPanel;
import com.jalradex.view.leadpaintexport.LeadPaintExportPanel;
import com.jalradex.view.leadpaintexport.LeadPaintNavPanel;
import com.jalradex.view.liveview.AnalyzerViewNavPanel;
import com.jalradex.view.liveview.AnalyzerViewPanel;
import com.jalradex.view.login.LoginPanel;
import com.jalradex.view.regions.RegionManagementPanel;
import com.jalradex.view.standards.ConfigureStandardsPanel;
import com.jalradex.view.standards.StandardNavPanel;
import com.jalradex.view.ubobjecteditor.StringEditorPanel;
import com.jalradex.view.xcal.CalThresholdPanel;
import com.jalradex.view.xcal.XCalAcquireSpectraPanel;
import com.jalradex.view.xcal.XCalNavPanel;
import com.jalradex.view.xcal.XCalOffsetElementPanel;
import com.jalradex.view.xcal.XCalPostfactorPanel;
import com.jalradex.view.xcal.XCalPrefactorPanel;
import com.jalradex.view.xcal.XCalSetupPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class that controls the states on the content panel.
 * 
 * 
 */
public final class DisplayControlPanel extends BaseDisplayControlPanel {

    /**
     * Static, so it is shared by all instances; in this class only the default branch of
     * setDisplay writes to it.
     */
    private static final Logger logger = LoggerFactory.getLogger(HomePanel.class); // Logger

    /**
     * One border object whose title every doShow method changes; it sits inside the compound
     * border of mContentPanel, so its title is the heading shown above whichever page is up.
     */
    private TitledBorder mTitledBorder; //titled border for the content panel.
    /**
     * Set by most doShow methods; setDisplay reads it to detect leaving the inverse matrix page,
     * and onHideCleanup calls its onHide and then clears it to null.
     */
    private JPanel mViewingPanel; //panel that is currently up and being viewed;
    /**
     * Reused by every page: each create/config method empties it with removeAll and re-adds its
     * parts, so it holds only the layout built last.
     */
    private JPanel mNavPanel;     //A general pointer to the navigation panel that is up.
    /**
     * The only child of this component; emptied and refilled on each page change.
     */
    private JPanel mContentPanel; //container for the pages.
    /**
     * Added first in nearly every nav layout; since a Swing component has only one parent,
     * re-adding it moves it rather than copying it.
     */
    private PBNavPanel mPBNavPanel; //add to all nav panels
    /**
     * One separator instance, re-placed under the nav content by most layouts.
     */
    private JSeparator mSeparator; //just a separator
    private HomePanel mHomePanel; //Home Panel
    private HomeNavPanel mHomeNavPanel; //home nav panel

    private CalHomePanel mCalHomePanel; //Cal Home Panel
    /**
     * Shares calHomeController with mCalHomePanel and mCalNavPanel.
     */
    private CalBasePanel mCalBasePanel; //Cal Base Panel
    /**
     * Shown by configNavPanelForCalHome and configNavPanelForCalBase; told which page is up
     * through setPanel and which mode through setDerivative.
     */
    private CalNavPanel mCalNavPanel; //cal nav panel
    private LeadPaintNavPanel mLeadPaintNavPanel;
    private CalElementsPanel mCalElementsPanel; // cal elements panel
    /**
     * Shares one StandardController with mStandardsPanel.
     */
    private CalStandardsPanel mCalStandardsPanel; //standards setup page
    private AcquisitionNavPanel mAcquisitionNavPanel; //navPanel for acquisition
    private CalAcquireSpectraPanel mCalAcquireSpectraPanel;//acquire spectra page
    /**
     * The only page that can stop a page change, through promptFixInvalidSetups in setDisplay.
     */
    private CalInverseMatrixSetupPanel mCalInverseMatrixPanel; //setup S-Matrix Panel
    private CalMiniCurvesPanel mCalMiniCurvesPanel; //visualize the curves
    /**
     * Used for non-derivative curves; doShowCalCurve picks between this and mDerivCalCurvePanel.
     */
    private CalCurvePanel mCalCurvePanel;
    /**
     * A CalCurvePanel subtype with its own CalCurvesController, shown when the derivative flag is
     * set.
     */
    private DerivativeCalCurvePanel mDerivCalCurvePanel;

    private StandardNavPanel mStandardNavPanel; //nav panel for standards library
    /**
     * Shares its StandardController with mCalStandardsPanel.
     */
    private ConfigureStandardsPanel mStandardsPanel; //standards page
    private GradeLibraryNavPanel mGradeLibraryNavPanel;
    private GradeLibraryManager mGradeLibraryManager; //grade libraries page
    private RegionManagementPanel mRegionManager;
    private LoginPanel mLoginPanel;
    /**
     * Acquisitions page, shown with mAcquisitionNavPanel docked above it.
     */
    private AcquisitionAndResultsPanel mTestAndResultPanel;
    private InformationNavPanel mInformationNavPanel;
    private InformationPanel mInformationPanel;
    private StringEditorPanel mStringEditorPanel; //UBObject Editor
    
    private AnalyzerViewNavPanel mAnalyzerViewNavPanel; //nav panel for the analyzer view
	private AnalyzerViewPanel mAnalyzerViewPanel; //content panel for the analyzer view
	
    private XCalNavPanel mXCalNavPanel;
	private XCalSetupPanel mXCalStandardConfigPanel;
	private XCalAcquireSpectraPanel mXCalAcquireSpectraPanel;
	private XCalPrefactorPanel mXCalPrefactorPanel;
	private XCalPostfactorPanel mXCalPostfactorPanel;
	/**
	 * Shown by the XCal export page; refreshed before each display.
	 */
	private CalThresholdPanel mXCalThresholdPanel;
    private XCalOffsetElementPanel mXCalOffsetElementPanel;

    private TutorialsPanel mTutorialPanel;
    private LeadPaintExportPanel mLeadPaintExport; //Lead paint export page
    /**
     * Final, so it is assigned once in the constructor and never replaced.
     */
    private final CalCompareTemplatesPanel mCalCompareTemplatesPanel;
	private final CalCompareTemplatesNavPanel mCalCompareTemplatesNavPanel;
    //End panels
    private boolean mIsCurrentDerivativeFlagSet; //attempting to track the last kind of calibration the user
    //was running
    EventBus mGlobalEventBus;

    /**
     * Guice method injection, so it runs after the constructor when the injector builds this
     * panel. It must run before the derivative mode changes on the calibration home page, since
     * doShowCalHome posts on mGlobalEventBus.
     */
    @Inject
    void setGlobalEventBus(EventBus eb) {
        mGlobalEventBus = eb;
        // Registering subscribes onSetDisplayEvent; until this runs, no SetDisplayEvent reaches
        // this panel.
        mGlobalEventBus.register(this);
    }


    /**
     * Constructor
     */
    public DisplayControlPanel(){
        // The title starts as Home before any page has been shown.
        mTitledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.DARK_GRAY), "Home");
        mTitledBorder.setTitleJustification(TitledBorder.CENTER);

        // Font constant shared from MainFrame.
        mTitledBorder.setTitleFont(MainFrame.ROBOTO_BLACK_14);
        mSeparator = new JSeparator();

        //Do necessary instantiation.
        mNavPanel    = new JPanel(new MigLayout("fill, insets 2"));
        // The fill constraint lets the pages added below stretch to the panel's size.
        mContentPanel = new JPanel(new MigLayout("fill") );
        // An empty border of 3 pixels on top and 1 on the other sides sits outside the titled line
        // border.
        mContentPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3,1,1,1),mTitledBorder ));

        //Add component all so that they know about each other.
        //If a component does not change, and it is used by all controllers place it here also
        //No need to compute this each time is displays as it causes a bit of lag.
        mPBNavPanel          = Main.mInjector.getInstance(PBNavPanel.class);
        // Every page is fetched here, before any page is shown, so setDisplay only moves existing
        // components around. Main.mInjector must already exist when this constructor runs.
        mHomePanel           = Main.mInjector.getInstance(HomePanel.class);
        mHomeNavPanel        = Main.mInjector.getInstance(HomeNavPanel.class);
        mCalHomePanel        = Main.mInjector.getInstance(CalHomePanel.class);
        mCalBasePanel        = Main.mInjector.getInstance(CalBasePanel.class);
        mCalNavPanel         = Main.mInjector.getInstance(CalNavPanel.class);
        mLeadPaintNavPanel   = Main.mInjector.getInstance(LeadPaintNavPanel.class);
        mCalElementsPanel    = Main.mInjector.getInstance(CalElementsPanel.class);
        mCalStandardsPanel   = Main.mInjector.getInstance(CalStandardsPanel.class);
        mCalAcquireSpectraPanel    = Main.mInjector.getInstance(CalAcquireSpectraPanel.class);
        mCalCurvePanel  = Main.mInjector.getInstance(CalCurvePanel.class);
        mDerivCalCurvePanel = Main.mInjector.getInstance(DerivativeCalCurvePanel.class);
        mCalMiniCurvesPanel = Main.mInjector.getInstance(CalMiniCurvesPanel.class);
        mStandardNavPanel    = Main.mInjector.getInstance(StandardNavPanel.class);
        mStandardsPanel      = Main.mInjector.getInstance(ConfigureStandardsPanel.class);

        // Library, acquisition, region, information, login and editor pages follow the same
        // one-time fetch.
        mGradeLibraryNavPanel = Main.mInjector.getInstance(GradeLibraryNavPanel.class);
        mGradeLibraryManager = Main.mInjector.getInstance(GradeLibraryManager.class);
        mAcquisitionNavPanel = Main.mInjector.getInstance(AcquisitionNavPanel.class);
        mRegionManager = Main.mInjector.getInstance(RegionManagementPanel.class);
        mTestAndResultPanel = Main.mInjector.getInstance(AcquisitionAndResultsPanel.class);
        mInformationNavPanel = Main.mInjector.getInstance(InformationNavPanel.class);
        mLoginPanel = Main.mInjector.getInstance(LoginPanel.class);
        mInformationPanel = Main.mInjector.getInstance(InformationPanel.class);
        mStringEditorPanel = Main.mInjector.getInstance(StringEditorPanel.class);
        mAnalyzerViewNavPanel = Main.mInjector.getInstance(AnalyzerViewNavPanel.class);
        mAnalyzerViewPanel    = Main.mInjector.getInstance(AnalyzerViewPanel.class);
        
		// XCal workflow pages, each shown with mXCalNavPanel above it.
		mXCalNavPanel= Main.mInjector.getInstance(XCalNavPanel.class);
		mXCalStandardConfigPanel= Main.mInjector.getInstance(XCalSetupPanel.class);
		mXCalAcquireSpectraPanel= Main.mInjector.getInstance(XCalAcquireSpectraPanel.class);
		mXCalPrefactorPanel= Main.mInjector.getInstance(XCalPrefactorPanel.class);
		mXCalPostfactorPanel= Main.mInjector.getInstance(XCalPostfactorPanel.class);
		mXCalThresholdPanel= Main.mInjector.getInstance(CalThresholdPanel.class);
        mXCalOffsetElementPanel= Main.mInjector.getInstance(XCalOffsetElementPanel.class);

        // Fetched here but first shown only by SHOW_CAL_INVERSE_MATRIX.
        mCalInverseMatrixPanel = Main.mInjector.getInstance(CalInverseMatrixSetupPanel.class);

        mTutorialPanel = Main.mInjector.getInstance(TutorialsPanel.class);

        mLeadPaintExport = Main.mInjector.getInstance(LeadPaintExportPanel.class);
        // Final fields must be assigned in the constructor, so these two are fetched here too.
        mCalCompareTemplatesPanel = Main.mInjector.getInstance(CalCompareTemplatesPanel.class);
		mCalCompareTemplatesNavPanel = Main.mInjector.getInstance(CalCompareTemplatesNavPanel.class);
		
        //End components

        //Set the controller accordingly, each will handle its self certainly differently.
        mLoginPanel.setController(new LoginController());
        // Each of these pages gets its own controller instance.
        mHomePanel.setController(new HomeController());
        mHomeNavPanel.setController(new HomeNavController());
        mRegionManager.setController(new RegionManagementController());

        //Reuse the standard control for two components.
        StandardController standardController = new StandardController();
        // The same StandardController instance serves both standards pages.
        mStandardsPanel.setController(standardController);
        mCalStandardsPanel.setController(standardController);

        // One CalHomeController serves the calibration home page, the base page and the
        // calibration nav panel.
        CalHomeController calHomeController = new CalHomeController();
        mCalHomePanel.setController(calHomeController);
        mCalBasePanel.setController(calHomeController);
        mCalElementsPanel.setController(new CalElementsController());
        mCalNavPanel.setController(calHomeController);
        // Each curves page gets its own CalCurvesController instance, so the three share no
        // controller.
        mCalMiniCurvesPanel.setController(new CalCurvesController());
        mCalCurvePanel.setController(new CalCurvesController());
        mDerivCalCurvePanel.setController(new CalCurvesController());

        // Controllers for the XCal threshold page and the template comparison page.
        mXCalThresholdPanel.setController(new ThresholdsController());
		mCalCompareTemplatesPanel.setController(new CalCompareTemplatesController());
        //Show the logo when instantiated.
        mPBNavPanel.initJalraDexLogo();

        //Layout these components using the border layout.
        setLayout(new BorderLayout());
        // The BorderLayout center gives mContentPanel all the space of this component.
        add(mContentPanel, BorderLayout.CENTER);

        //Re-setting the title makes the border refresh its area when the panel is resized or moved.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent componentEvent) {
                String t = mTitledBorder.getTitle();
                mTitledBorder.setTitle(t);
            }

            @Override
            public void componentMoved(ComponentEvent componentEvent) {
                // Same title refresh as on resize, run when the panel is moved.
                String t = mTitledBorder.getTitle();
                mTitledBorder.setTitle(t);
            }

        });
    }//EOM

    /**
     * Event sets the display to the ViewingPanel(s).
     * @param event the Which Panel/and handling parameters.
     */
    @Subscribe
    public void onSetDisplayEvent(final SetDisplayEvent event)
    {
        // Page changes run on the Swing event thread, as Swing requires, whatever thread posted
        // the event. Because the switch is queued, code right after the post still sees the old
        // page.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The display ID is read from the captured event only when the runnable runs.
                setDisplay(event.mDisplayID);
            }
        });
    }

    /**
     * Cleanup objects when the panels are hidden, generally this will make removing listeners easier
     * for components selectively used. Defer it to the OnHide for the Panel.
     */
    private void onHideCleanup() {

        //Only fire the event when the panel is changed focus. This will then signal any library components to
        //stop there listeners.
        if(mViewingPanel instanceof DisplayInterface)
        {
            ((DisplayInterface) mViewingPanel).onHide();
            // Clearing the field keeps onHide from running twice for one page. A page that does
            // not implement DisplayInterface is left in the field untouched.
            mViewingPanel = null;
        }
    }

    /**
     * Method that displays the panel.
     * @param displayID display the panel.
     */
    private void setDisplay(DisplayControlPanelAction displayID)
    {
        //When leaving the inverse matrix panel, let it prompt the user to fix invalid setups first.
        if( mViewingPanel == mCalInverseMatrixPanel
                && mCalInverseMatrixPanel.promptFixInvalidSetups() ) {
            // The request is dropped, not queued: nothing is hidden and the page stays. Example:
            // on the inverse matrix page, SHOW_HOME arrives and promptFixInvalidSetups returns
            // true, so home is not shown. The && skips the prompt when any other page is up.
            return;
        }

        // This must run after the inverse matrix check and before the switch. Every doShow method
        // overwrites mViewingPanel, and the old page's onHide must be called first. Pages that
        // never assign mViewingPanel (information fields, about, blank, analyzer view) leave it at
        // whatever this cleanup left behind. The standard libraries page runs this cleanup itself,
        // only once it knows it will replace the page on screen.
        if (displayID != DisplayControlPanelAction.SHOW_STANDARD_LIBRARIES) {
            onHideCleanup();
        }
        // Each display ID maps to one doShow method. A normal and a derivative ID share a method
        // and differ only in its boolean argument.
        switch (displayID)
        {

            case SHOW_HOME:
                doShowHome();
                break;
            case SHOW_CAL_HOME:  //calibration base
                // false selects the normal calibration workflow and true the derivative one, which
                // doShowCalHome compares with the stored flag.
                doShowCalHome(false);
                break;
            case SHOW_CAL_BASE:
            	doShowCalBase();
            	break;
            case SHOW_DERIVATIVE_CAL_HOME:
                doShowCalHome(true);
                break;
            case SHOW_CAL_ELEMENTS:
                doShowCalElements(false);
                break;
            case SHOW_DERIVATIVE_CAL_ELEMENTS:
                doShowCalElements(true);
                break;
            case SHOW_CAL_STANDARDS:
                doShowCalStandards(false);
                break;
            case SHOW_DERIVATIVE_CAL_STANDARDS:
                doShowCalStandards(true);
                break;
            case SHOW_DERIVATIVE_CAL_ACQUIRE_SPECTRA:
                doShowCalAcquireSpectra(true);
                break;
            case SHOW_CAL_ACQUIRE_SPECTRA:
                doShowCalAcquireSpectra(false);
                break;
            case SHOW_DERIVATIVE_CAL_CURVES:
                doShowCalCurves(true);
                break;
            case SHOW_DERIVATIVE_CAL_CURVE:
                doShowCalCurve(true);
                break;
            case SHOW_CAL_CURVES:
                doShowCalCurves(false);
                break;
            case SHOW_CAL_CURVE:
                doShowCalCurve(false);
                break;
            case SHOW_TESTING_AND_RESULTS:
                doShowTestAndResults();
                break;
            case SHOW_STANDARD_LIBRARIES:
                doShowStandardLibraries();
                break;
            case SHOW_INFO_FIELDS:
                doShowInformationFields();
                break;
            case SHOW_ABOUT:
                doShowAbout();
                break;
            case SHOW_BLANK:
                doShowBlank();
                break;
            case SHOW_LOGIN:
                doShowLogin();
                break;

            case SHOW_REGION_MANAGER:
                doShowRegionManager();
                break;
            case SHOW_UBOBJECT_EDITOR:
                doShowUBObjectEditor();
                break;
            case SHOW_ANALYZER_VIEW:
                doShowAnalyzerView();
                break;
            case SHOW_XCAL_STANDARD_CONFIG:
            	doShowXCalStandardConfigPanel();
            	break;
            case SHOW_XCAL_ACQUIRE_SPECTRA:
            	// Resetting the flag here means the next visit to derivative calibration home sees
            	// a mode change and posts the reset events, while a visit to normal calibration
            	// home does not.
            	mIsCurrentDerivativeFlagSet = false;
            	doShowXCalAcquireSpectraPanel();
            	break;
            case SHOW_XCAL_PRE_FACTOR_RESULTS:
            	doShowXCalPrefactorPanel();
            	break;
            case SHOW_XCAL_POST_FACTOR_SET:
            	doShowXCalPostfactorPanel();
            	break;
            case SHOW_XCAL_EXPORT:
            	doShowXCalExport();
            	break;
                case SHOW_XCAL_OFFSET_ELEMENTS:
                    doShowXCalOffsetElements();
                    break;
                case SHOW_CAL_INVERSE_MATRIX:
                    doShowCalInverseMatrix();
                    break;
                case SHOW_TUTORIALS:
                    doShowTutorialPanel();
                    break;

                case SHOW_LEAD_PAINT_EXPORT:
                    doShowLeadPaintExport();
                    break;
                case SHOW_COMPARE_CAL_TEMPLATES:
                    doShowCompareCalTemplates();
                    break;
                case SHOW_GRADE_LIBRARY_EDITOR:
                    doShowGradeLibraries();
                    break;
            // Reached for any display ID without a case. The dialog and log entry are the only
            // output. onHideCleanup has already run, so the previous page has had onHide while it
            // stays on screen.
            default: {
                String errMsg = "Invalid Display ID: " + displayID;
                MainFrame.showMessageDialog(errMsg);
                logger.error(errMsg);
                break;
            }
        }//EOSwitch
    }//EOM


    private void createHomeNavPanel() {
        mNavPanel.removeAll();
        // The sg navPanel size group makes the logo and the home nav panel the same size; the gap
        // puts 50lp after the logo.
        mNavPanel.add(mPBNavPanel, "gapx 0 50lp, sg navPanel");
        // Height is the preferred height plus 15lp; wrap starts a new row for the separator.
        mNavPanel.add(mHomeNavPanel, "growx, sg navPanel, h pref + 15lp, wrap");
        mNavPanel.add(mSeparator, "growx");
    }

    /**
     * Creates a new page for display to the user that does the Welcome inital screen
     * of the application.
     */
    private void doShowHome() {
        // Emptied before the nav is rebuilt, so the home layout starts from nothing.
        mContentPanel.removeAll();
        createHomeNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mHomePanel, "align center, pushy, growy, wrap");
        mTitledBorder.setTitle("Home");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        // onDisplay runs after revalidate and repaint, once the page is in place; the field is set
        // last.
        mHomePanel.onDisplay();
        mViewingPanel = mHomePanel;
    }

    /**
     * Grid layout: logo in column 0, calibration nav in column 1 at a fixed height of 70,
     * separator spanning both columns on row 1.
     */
    private void configNavPanelForCalHome(boolean isDerivative) {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        mNavPanel.add(mCalNavPanel, "cell 1 0, H 70:70:70, pushx, growx");
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
        // Passes the mode only to the nav panel; the page panels get their mode from
        // doShowCalHome.
        mCalNavPanel.setDerivative(isDerivative);
    }

    /**
     * Same grid as configNavPanelForCalHome but without setDerivative, so the nav keeps the mode
     * it was last given.
     */
    private void configNavPanelForCalBase() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        mNavPanel.add(mCalNavPanel, "cell 1 0, H 70:70:70, pushx, growx");
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
    }

    /**
     * Displays the calibration home page. This is the window where the user can setup a calibration
     */
    private void doShowCalHome(boolean isDerivative)
    {
        //Make sure we clear our calibration and select a model!
        if( mIsCurrentDerivativeFlagSet != isDerivative )
        {
            // Posted only when the requested mode differs from the last one. Example: the flag is
            // false and SHOW_DERIVATIVE_CAL_HOME arrives, so the three events are posted and the
            // flag becomes true. A second SHOW_DERIVATIVE_CAL_HOME posts nothing.
            mGlobalEventBus.post(new BaseSelectedEvent());
            mGlobalEventBus.post(new CalibrationSelectedEvent());
            // Carries the current application type and this panel as its arguments.
            mGlobalEventBus.post(new SelectedModelTypeEvent(MainFrame.mAppType, this));
            mIsCurrentDerivativeFlagSet = isDerivative;
        }

        mContentPanel.removeAll();
        //Configure the Nav panel for a work flow and the enable/disable button state associated with the proper
        configNavPanelForCalHome(isDerivative);
        // Tells the nav panel which page is up.
        mCalNavPanel.setPanel(mCalHomePanel);

        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mCalHomePanel, "align center, pushy, growy");
        mTitledBorder.setTitle("Calibration Home");
        mContentPanel.revalidate();
        mContentPanel.repaint();

        //Pass the derivative flag on to the panels.
        mCalHomePanel.setDerivative(isDerivative);
        // The element, standards, acquisition and curve pages get their mode only here. Their own
        // doShow methods pass the flag to the nav panel alone, so they keep the mode set on the
        // last visit to calibration home.
        mCalElementsPanel.setDerivative(isDerivative);
        mCalStandardsPanel.setDerivative(isDerivative);
        mCalAcquireSpectraPanel.setDerivative(isDerivative);
        mCalMiniCurvesPanel.setDerivativeEnabled(isDerivative);
        // onDisplay runs after the derivative flags are set, so the page sees the new mode.
        mCalHomePanel.onDisplay();
        mViewingPanel = mCalHomePanel;
    }

    /**
     * Unlike doShowCalHome, this posts no events and passes no derivative flag to any panel.
     */
    private void doShowCalBase() {
    	mContentPanel.removeAll();
    	//Configure the Nav panel for a work flow and the enable/disable button state associated with the proper
    	configNavPanelForCalBase();
    	// The nav panel is pointed at the base page rather than the home page.
    	mCalNavPanel.setPanel(mCalBasePanel);
    	mContentPanel.add(mNavPanel, "pushx, growx, wrap");
    	mContentPanel.add(mCalBasePanel, "align center, pushy, growy");
    	mTitledBorder.setTitle("Calibration Home");
    	mContentPanel.revalidate();
    	mContentPanel.repaint();
        mCalBasePanel.onDisplay();
        mViewingPanel = mCalBasePanel;
    }

    /**
     * Show the calibration elements panel allowing the user to setup and select the elements.
     */
    private void doShowCalElements(boolean isDerivative) {

        mContentPanel.removeAll();
        // Rebuilds the calibration nav with the requested mode.
        configNavPanelForCalHome(isDerivative);
        mContentPanel.add(mNavPanel,"pushx, growx, wrap");
        mContentPanel.add(mCalElementsPanel,"push, grow");
        mTitledBorder.setTitle("Calibration: Elements");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        // Here the field is set before onDisplay.
        mViewingPanel = mCalElementsPanel;
        mCalElementsPanel.onDisplay();
    }

    /**
     * Shows the calibration standards panel where the user is able to refine end set there standards for calibration
     */
    private void doShowCalStandards(boolean isDerivative) {
        mContentPanel.removeAll();
        configNavPanelForCalHome(isDerivative);
        mContentPanel.add(mNavPanel,"pushx, growx, wrap");
        mContentPanel.add(mCalStandardsPanel,"push, grow");
        mTitledBorder.setTitle("Calibration: Standards");
        // This method calls onDisplay before revalidate and repaint.
        mViewingPanel = mCalStandardsPanel;
        mCalStandardsPanel.onDisplay();
        mContentPanel.revalidate();
        mContentPanel.repaint();
    }

    /**
     * Case statement called when acquiring spectra for a calibration
     */
    private void doShowCalAcquireSpectra(boolean isDerivative) {
        mContentPanel.removeAll();
        configNavPanelForCalHome(isDerivative);
        mContentPanel.add(mNavPanel,"pushx, growx, wrap");
        mContentPanel.add(mCalAcquireSpectraPanel,"align center, push, grow");
        mTitledBorder.setTitle("Calibration: Acquisitions");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mCalAcquireSpectraPanel;
        mCalAcquireSpectraPanel.onDisplay();
    }

    private void doShowCalInverseMatrix() {
        mContentPanel.removeAll();
        // Always builds the nav in non-derivative mode.
        configNavPanelForCalHome(false);
        mContentPanel.add(mNavPanel,"pushx, growx, wrap");
        mContentPanel.add(mCalInverseMatrixPanel,"align center, push, grow");
        mTitledBorder.setTitle("Calibration: Inverse Matrix");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mCalInverseMatrixPanel;
        mCalInverseMatrixPanel.onDisplay();
    }

    /**
     * Case statement that shows the calibration curves page in the app
     */
    private void doShowCalCurve(boolean isDerivative) {

        // Example: isDerivative true selects mDerivCalCurvePanel; false selects mCalCurvePanel.
        // Each has its own controller.
        CalCurvePanel ccp = isDerivative ? mDerivCalCurvePanel : mCalCurvePanel;

    	mContentPanel.removeAll();
        configNavPanelForCalHome(isDerivative);
        mContentPanel.add(mNavPanel,"pushx, growx, wrap");
        mContentPanel.add(ccp,"align center, push, grow");
        mTitledBorder.setTitle("Calibration: Curves");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = ccp;
        ccp.onDisplay();
    }

    /**
     * Shows the overview of all curves in mCalMiniCurvesPanel.
     */
    private void doShowCalCurves(boolean isDerivative) {
        mContentPanel.removeAll();
        configNavPanelForCalHome(isDerivative);
        mContentPanel.add(mNavPanel,"pushx, growx, wrap");
        mContentPanel.add(mCalMiniCurvesPanel,"align center, push, grow");
        mTitledBorder.setTitle("Calibration: Curves");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mCalMiniCurvesPanel;
        mCalMiniCurvesPanel.onDisplay();
    }


    /**
     * The standards nav panel stretches both ways in column 1 instead of taking a fixed height.
     */
    private void createStandardLibrariesNavPanel() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        mNavPanel.add(mStandardNavPanel, "cell 1 0, push, grow");
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
    }

    /**
     * Shows standard library information into the content panel.
     */
    private void doShowStandardLibraries() {
        // Models are looked up for the current application type in MainFrame.mAppType.
        List<NGXModel> modelsAvailableForSelectedAppMode =
                SqliteDbObjLoader.getInstance().getModelsForMode(MainFrame.mAppType);
        // A null or empty list shows the dialog and leaves the content panel as it was.
        // onHideCleanup runs only when the page is replaced, so the page on screen stays active
        // otherwise.
        if(modelsAvailableForSelectedAppMode != null && modelsAvailableForSelectedAppMode.size() > 0) {
            onHideCleanup();
            mContentPanel.removeAll();
            createStandardLibrariesNavPanel();
            mContentPanel.add(mNavPanel, "pushx, growx, wrap");
            mContentPanel.add(mStandardsPanel, "align center, push, grow");
            mTitledBorder.setTitle("Standard Libraries");
            // The nav layout depends on MainFrame.mFactoryMode and is set each time the page is
            // shown.
            mStandardNavPanel.setLayoutForFactoryMode(MainFrame.mFactoryMode);
            mContentPanel.revalidate();
            mContentPanel.repaint();
            mViewingPanel = mStandardsPanel;
            mStandardsPanel.onDisplay();
        }
        else {
            // No page change happens on this path.
            MainFrame.showMessageDialog("The selected mode should contain at least one calibration", "Standard Library",
                                        JOptionPane.OK_OPTION);
        }
    }


    private void createGradeLibrariesNavPanel() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        // Same grid as the calibration nav, with the grade library nav in column 1.
        mNavPanel.add(mGradeLibraryNavPanel, "cell 1 0, H 70:70:70, pushx, growx");
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
    }

    private void doShowGradeLibraries() {
        // Grade library page, managed by mGradeLibraryManager.
        mContentPanel.removeAll();
        createGradeLibrariesNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mGradeLibraryManager, "align center, push, grow");
        mTitledBorder.setTitle("Grade Libraries");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mGradeLibraryManager;
        mGradeLibraryManager.onDisplay();
    }


    private void createTestAndResultNavPanel() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        // The acquisition nav panel grows both ways in column 1.
        mNavPanel.add(mAcquisitionNavPanel, "cell 1 0, pushx, grow");
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
    }


    private void doShowTestAndResults() {
        mContentPanel.removeAll();
        createTestAndResultNavPanel();
        // dock north with h pref! pins the nav strip to the top at exactly its preferred height,
        // leaving the rest of the space to the page.
        mContentPanel.add(mNavPanel, "pushx, growx, h pref!, dock north, wrap");
        mContentPanel.add(mTestAndResultPanel, "push, grow");
        mTitledBorder.setTitle("Acquisitions");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mTestAndResultPanel;
        mTestAndResultPanel.onDisplay();
    }

    private void createInformationFieldNavPanel() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        // Information nav at a fixed height of 70 in column 1.
        mNavPanel.add(mInformationNavPanel, "cell 1 0, H 70:70:70, pushx, growx");
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
    }

    /**
     * Neither onDisplay nor a mViewingPanel assignment happens here, so the page is shown as last
     * built.
     */
    private void doShowInformationFields() {
        mContentPanel.removeAll();
        createInformationFieldNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mInformationPanel, "align center, push, grow");
        mTitledBorder.setTitle("Information Fields");
        mContentPanel.revalidate();
        mContentPanel.repaint();
    }


    /**
     * Logo and separator only; the tutorials page reuses this layout.
     */
    private void createAboutNavPanel(){
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
    }


    private void doShowAbout() {
        mContentPanel.removeAll();
        // A new About is built and filled on every visit; the earlier one is dropped by removeAll.
        About aboutPanel = new About();
        aboutPanel.doInitializeData();
        createAboutNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(aboutPanel, "align center, pushy");
        mTitledBorder.setTitle("About");
        mContentPanel.revalidate();
        mContentPanel.repaint();
    }

    private void doShowBlank() {
        mContentPanel.removeAll();
        // The blank page keeps the calibration nav in non-derivative mode.
        configNavPanelForCalHome(false);
        mContentPanel.add(mNavPanel,"pushx, growx, wrap");
        // An empty label fills the content area.
        mContentPanel.add(new JLabel(),"align center, pushy");

        mTitledBorder.setTitle("Calibration");
        mContentPanel.revalidate();
        mContentPanel.repaint();
    }

    private void doShowLogin(){
        mContentPanel.removeAll();
        // The login page is shown with no nav panel; mNavPanel keeps its old contents but is not
        // added.
        mContentPanel.add(mLoginPanel,"push, grow, wrap");
        mTitledBorder.setTitle("Login");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mLoginPanel;
        mLoginPanel.onDisplay();
    }

    private void createRegionManagerNavPanel() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        // A new empty JPanel fills column 1 at height 70, so the region manager nav matches the
        // calibration layout.
        mNavPanel.add(new JPanel(), "cell 1 0, H 70:70:70, pushx, growx");
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
    }

    private void doShowRegionManager() {
        mContentPanel.removeAll();
        createRegionManagerNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mRegionManager, "align center, push, grow");
        mTitledBorder.setTitle("Region Manager");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mRegionManager;
        mRegionManager.onDisplay();
    }

    private void createUBObjectEditNavPanel() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        // Logo and separator only, the same as createAboutNavPanel.
        mNavPanel.add(mSeparator, "cell 0 1 2, pushx, growx");
    }
    private void doShowUBObjectEditor() {
        mContentPanel.removeAll();
        createUBObjectEditNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mStringEditorPanel, "align center, push, grow");
        mTitledBorder.setTitle("UB Object Editor");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mStringEditorPanel;
        mStringEditorPanel.onDisplay();
    }
    
    private void createAnalyzerViewNavPanel() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        // The empty label in column 1 takes the spare width, pushing the analyzer nav to the right
        // in column 2. The separator spans all three columns.
        mNavPanel.add(new JLabel(), "cell 1 0, pushx, growx");
        mNavPanel.add(mAnalyzerViewNavPanel, "cell 2 0, H 70:70:70");
        mNavPanel.add(mSeparator, "cell 0 1 3, pushx, growx");
    }


    /**
     * Shown without onDisplay and without setting mViewingPanel.
     */
    private void doShowAnalyzerView() {
        mContentPanel.removeAll();
        createAnalyzerViewNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mAnalyzerViewPanel, "push, grow, wrap");
        mTitledBorder.setTitle("Analyzer View");
        mContentPanel.revalidate();
        mContentPanel.repaint();
    }
    
    private void createXCalNavPanel() {
        mNavPanel.removeAll();
        mNavPanel.add(mPBNavPanel, "cell 0 0");
        // Same right-aligned pattern as the analyzer view nav.
        mNavPanel.add(new JLabel(), "cell 1 0, pushx, growx");
        mNavPanel.add(mXCalNavPanel, "cell 2 0, H 70:70:70");
        mNavPanel.add(mSeparator, "cell 0 1 3, pushx, growx");
    }

    private void doShowXCalStandardConfigPanel() {
        mContentPanel.removeAll();
        createXCalNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mXCalStandardConfigPanel, "push, grow, wrap");
        mTitledBorder.setTitle("XCal Setup View");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        // Each XCal page sets mViewingPanel and then calls onDisplay.
        mViewingPanel = mXCalStandardConfigPanel;
        mXCalStandardConfigPanel.onDisplay();
    }
    
    private void doShowXCalAcquireSpectraPanel() {
        mContentPanel.removeAll();
        createXCalNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mXCalAcquireSpectraPanel, "push, grow, wrap");
        mTitledBorder.setTitle("XCal Acquire Spectra View");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mXCalAcquireSpectraPanel;
        mXCalAcquireSpectraPanel.onDisplay();
    }
    
    private void doShowXCalPrefactorPanel() {
        mContentPanel.removeAll();
        createXCalNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mXCalPrefactorPanel, "push, grow, wrap");
        mTitledBorder.setTitle("XCal Prefactor View");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mXCalPrefactorPanel;
        mXCalPrefactorPanel.onDisplay();
    }

    private void doShowXCalPostfactorPanel() {
        mContentPanel.removeAll();
        createXCalNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mXCalPostfactorPanel, "push, grow, wrap");
        mTitledBorder.setTitle("XCal Postfactor View");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mXCalPostfactorPanel;
        mXCalPostfactorPanel.onDisplay();
    }
    private void doShowXCalExport() {
        mContentPanel.removeAll();
        // The XCal nav is rebuilt only in alloy-based mode; otherwise mNavPanel is added with
        // whatever layout was built last.
        if(MainFrame.isAlloyBasedMode()){
        	createXCalNavPanel();
        }
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        // Refreshed before it is added and again told onDisplay below.
        mXCalThresholdPanel.refresh();
        mContentPanel.add(mXCalThresholdPanel, "push, grow, wrap");
        mTitledBorder.setTitle("XCal Export View");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mXCalThresholdPanel;
        mXCalThresholdPanel.onDisplay();
    }

    private void doShowXCalOffsetElements() {
        mContentPanel.removeAll();
        createXCalNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        // The beam part of the offset page is visible only for the RohsAlloy application type.
        if (MainFrame.mAppType == ApplicationType.RohsAlloy)
            mXCalOffsetElementPanel.setVisibilityBeam(true);
        else
            mXCalOffsetElementPanel.setVisibilityBeam(false);
        mContentPanel.add(mXCalOffsetElementPanel, "push, grow, wrap");
        mTitledBorder.setTitle("XCal Offset Element View");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mXCalOffsetElementPanel;
        mXCalOffsetElementPanel.onDisplay();
    }

    private void createLeadPaintNavPanel() {
        mNavPanel.removeAll();
        // split puts the logo and the lead paint nav in the same cell, with no horizontal gap.
        mNavPanel.add(mPBNavPanel, "split, gapx 0 0");
        mNavPanel.add(mLeadPaintNavPanel, "growx, wrap");
        mNavPanel.add(mSeparator, "growx");
    }

    /**
     * Show lead paint export page
     */
    private void doShowLeadPaintExport() {
        mContentPanel.removeAll();
        createLeadPaintNavPanel();
        // Templates are loaded before the page is shown.
        mLeadPaintNavPanel.loadTemplates();
        mContentPanel.add(mNavPanel, "growx, h pref!, dock north, wrap");
        mContentPanel.add(mLeadPaintExport, "grow");
        mTitledBorder.setTitle("Lead Export");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        // Only the export page is tracked, so onHideCleanup later calls onHide on it but not on
        // the nav panel, even though both got onDisplay.
        mViewingPanel = mLeadPaintExport;
        mLeadPaintExport.onDisplay();
        mLeadPaintNavPanel.onDisplay();
    }

    private void doShowTutorialPanel() {
        mContentPanel.removeAll();
        // Reuses the about layout: logo and separator only.
        createAboutNavPanel();
        mContentPanel.add(mNavPanel, "pushx, growx, wrap");
        mContentPanel.add(mTutorialPanel, "push, grow");
        mTitledBorder.setTitle("Tutorials");
        mContentPanel.revalidate();
        mContentPanel.repaint();
        mViewingPanel = mTutorialPanel;
        mTutorialPanel.onDisplay();
    }
    private void createCalCompareTemplatesNavPanel() {
    	mNavPanel.removeAll();
    	mNavPanel.add(mPBNavPanel, "cell 0 0");
    	// No separator is added in this layout.
    	mNavPanel.add(mCalCompareTemplatesNavPanel, "cell 1 0, pushx, grow");
    }
    
    private void doShowCompareCalTemplates() {
    	mContentPanel.removeAll();
    	createCalCompareTemplatesNavPanel();
    	mContentPanel.add(mNavPanel, "pushx, growx, wrap");
    	mContentPanel.add(mCalCompareTemplatesPanel, "align center, push, grow");
    	mTitledBorder.setTitle("Compare Calibration Templates");
    	mContentPanel.revalidate();
    	mContentPanel.repaint();
        // onDisplay runs before the field is set.
        mCalCompareTemplatesPanel.onDisplay();
    	mViewingPanel = mCalCompareTemplatesPanel;
    }
}
