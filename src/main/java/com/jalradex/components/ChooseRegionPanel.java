/*
 * Hosts a tabbed chooser for regions. One tab builds a region from a spectrum view and one picks
 * from a region manager; a third, present only in factory mode, picks from an existing
 * calibration. The constructor creates only the button and two views. setController builds the tab
 * pane, fetches the manager panel from the controller and lays everything out, so it must run
 * before the Create button or doCleanUp is used. Create gathers the active tab's selection into
 * mSelectedRegion and hides the dialog, while closing the window clears that list.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.view.regions.RegionManagementPanel;
import com.jalradex.view.regions.RegionSelectFromCalPanel;
import com.jalradex.view.regions.RegionSpectrumView;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class ChooseRegionPanel extends JPanel {
    /**
     * These indexes match the order in which setController adds the tabs.
     */
    final int REGION_SPECTRUM_VIEW_TAB_INDEX = 0;
    final int REGION_MANAGER_TAB_INDEX = 1;
    final int REGION_SHARE_TAB_INDEX = 2;
    private JTabbedPane mTabbedPane;
    private final RegionSpectrumView mRegionSpectrumView;
    private RegionManagementPanel mRegionManagementPanel;
    private final RegionSelectFromCalPanel mRegionSelectFromCalPanel;
    private final PBButton mSelectedButton;
    /**
     * Holds untyped region objects from whichever tab was used; it is cleared and refilled but
     * never replaced.
     */
    private ArrayList<Object> mSelectedRegion = new ArrayList<>();
    private JDialog mDialog;
    private CalCurvesControllerInterface mController;

    public ChooseRegionPanel() {
        setPreferredSize(new Dimension(800, 600));
        setLayout(new MigLayout("fill"));
        mSelectedButton = new PBButton("Create");
        mSelectedButton.addActionListener(mOnSelected);
        mRegionSpectrumView = new RegionSpectrumView();
        mRegionSelectFromCalPanel = new RegionSelectFromCalPanel();
    }
    private final ActionListener mOnSelected = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            mSelectedRegion.clear();
            // The spectrum tab gives at most one region; the other two tabs may each give several,
            // copied from their panels.
            if (mTabbedPane.getSelectedIndex() == REGION_SPECTRUM_VIEW_TAB_INDEX) {
                Object region = mRegionSpectrumView.getSelectedRegion();
                if (region != null) {
                    mSelectedRegion.add(region);
                }
            } else if (mTabbedPane.getSelectedIndex() == REGION_MANAGER_TAB_INDEX) {
                mSelectedRegion.addAll(mRegionManagementPanel.getCopyOfSelectedRegion());
            } else if (mTabbedPane.getSelectedIndex() == REGION_SHARE_TAB_INDEX) {
                mSelectedRegion.addAll(mRegionSelectFromCalPanel.getCopyOfSelectedRegion());
            }

            // verified selections
            if (mSelectedRegion == null || mSelectedRegion.isEmpty()) {
                // An empty result keeps the dialog open and shows a message instead of closing.
                BaseFrame.showMessageDialog("No region selected.");
            } else {
                doClose();
            }
        }
    };
    public ArrayList<Object> getResult() {
        return mSelectedRegion;
    }

    /**
     * Removes the close listener, hides the dialog and forgets it, so a later window close cannot
     * clear the chosen regions; setDialog is needed again before reuse.
     */
    private void doClose() {
        if (mDialog != null) {
            mDialog.removeWindowListener(mWindowAdapter);
            mDialog.setVisible(false);
            mDialog = null;
        }
    }

    /**
     * Fires when the user closes the window: clears any earlier result so getResult reads as
     * cancelled, then detaches itself and ignores any failure.
     */
    private WindowAdapter mWindowAdapter = new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
            super.windowClosing(e);
            mSelectedRegion.clear();
            try {
                mDialog.removeWindowListener(this);
            } catch (Exception e1) {
                // ignore
            }
        }
    };

    /**
     * Also lets the spectrum view attach its menu to the dialog; a null dialog only clears the
     * reference.
     */
    public void setDialog(JDialog dialog) {
        mDialog = dialog;
        if (mDialog != null) {
            mDialog.setTitle("Choose Region");
            mRegionSpectrumView.setupMenu(mDialog);
            mDialog.addWindowListener(mWindowAdapter);
        }
    }

    public void setData(Collection<? extends IStandard> standards, Object irCurve) {
        mRegionSpectrumView.setData(standards, irCurve);
    }

    public void setSelectElement(AtomicElement element) {
        mRegionSpectrumView.selectElement(element);
    }

    public void setSelectedModel(ICalibrationModel model) {
        mRegionSelectFromCalPanel.setSelectedModel(model);
    }

    public void doCleanUp() {
        mRegionManagementPanel.doCleanup();
    }

    public void setController(CalCurvesControllerInterface controller) {
        mController = controller;

        // The spectrum view gets a separate instance from getNewInstance, while the calibration
        // panel uses the controller itself.
        mRegionSpectrumView.setController(mController.getNewInstance());
        mRegionSelectFromCalPanel.setController(mController);
        mRegionSelectFromCalPanel.loadModels();

        // The manager panel comes from the controller rather than being built here, and it is then
        // set up for choosing regions; doCleanUp acts on this same panel.
        mRegionManagementPanel = mController.getRegionManagementPanel();
        mRegionManagementPanel.setController(mController.getRegionManagementController());
        mRegionManagementPanel.loadModels();

        mRegionManagementPanel.doSetupForChooseRegion();

        // ADD TAB
        mTabbedPane = new JTabbedPane();

        // REGION SPECTRUM VIEW TAB
        String title = BaseFrame.isLIBZ() ? "Create From LIBS/NIST lines" : "Create From XRF Lines";
        mTabbedPane.addTab(title, mRegionSpectrumView);

        // REGION MANAGEMENT TAB
        mTabbedPane.addTab("Region Manager", mRegionManagementPanel);

        // REGION SHARE TAB
        if (BaseFrame.mFactoryMode) {
            mTabbedPane.addTab("Select Region from Existing Calibration", mRegionSelectFromCalPanel);
        }

        // The tab pane and button are added only here, so the panel is empty until setController
        // runs.
        add(mTabbedPane, "grow, push, wrap");
        add(mSelectedButton, "split, H 35, align right");
    }

}
