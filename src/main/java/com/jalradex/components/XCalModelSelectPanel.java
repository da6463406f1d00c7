/*
 * Shows a combo box of model names for one mode configuration and application type, with a label
 * giving the XCal reprocessing state. The application type and mode configuration name arrive
 * through event-bus subscriptions and must be set before refresh, which loads the configuration's
 * models in a background task and then, in onAfter, refills the combo sorted by name, restores or
 * auto-selects a model and posts one BaseSelectedEvent. While a refresh runs, mInitializingData
 * suppresses the combo listener and reprocess events; afterwards each user pick posts a
 * BaseSelectedEvent and recomputes the label.
 */
package com.jalradex.components;

import com.google.common.collect.ComparisonChain;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.common.StringCellRenderer;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.XCalModeEvent;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.SqliteDbObjLoader;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XCalModelSelectPanel extends JPanel {

    /**
     * The label text doubles as state: isReprocessed compares it with this constant.
     */
    private static final String REPROCESSING_SUCCESSFUL = "XCal Reprocessing Successful";
    private static final String XCAL_NOT_SHOT = "XCal Shots Required";
    private static final String XCAL_NOT_ALL_SHOT = "XCal Shots Incomplete";
    private static final String NOT_REPROCESSED = "XCal Not Reprocessed";

    static Logger logger = LoggerFactory.getLogger(XCalModelSelectPanel.class);

    private final PBComboBox<String> mModelComboBox;
    private final DefaultComboBoxModel<String> mModelNamesModel = new DefaultComboBoxModel<>();
    private final StringCellRenderer mModelCellRenderer;
    private String mModelName;
    private String mModeCfgName;
    private final PBLabel mReprocessLabel;
    /**
     * Volatile so a write made on one thread is seen on others; refresh sets it and the task's
     * onAfter clears it.
     */
    private volatile boolean mInitializingData;

    private ApplicationType mApplicationType;

    @Inject
    EventBus mGlobalEventBus;

    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    public XCalModelSelectPanel() {
        setLayout(new MigLayout("fill, insets 0"));

        mReprocessLabel = new PBLabel();
        mReprocessLabel.setVisible(true);

        mModelCellRenderer = new StringCellRenderer();

        mModelComboBox = new PBComboBox<String>(mModelNamesModel);
        mModelComboBox.setRenderer(mModelCellRenderer);
        // Only select item events are handled, so one change posts once.
        mModelComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                doComboModelSelected();
            }
        });
        add(mModelComboBox, "push, grow, wrap");
        add(mReprocessLabel, "push, grow");
    }

    /**
     * Ignores selections caused by refresh refilling the combo, since refresh posts its own event
     * when it finishes.
     */
    private void doComboModelSelected() {
        if (mInitializingData) {
            return;
        }

        mModelName = (String) mModelComboBox.getSelectedItem();

        mGlobalEventBus.post(new BaseSelectedEvent(mModeCfgName, mModelName, mApplicationType));
        setReprocessState();
    }

    public void refresh() {

        mInitializingData = true;

        // The loading overlay uses a fully transparent colour.
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane, null, new Color(0, 0, 0, 0)) {

            final Set<NGXModel> modelsSet = new HashSet<>();

            @Override
            public void onBackground() {

                List<String> modeCfgNames = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(mApplicationType);

                if (modeCfgNames == null || modeCfgNames.isEmpty()) {
                    return;
                }

                // With no configuration chosen yet, the first name returned becomes the current
                // one and stays set for later calls.
                if (mModeCfgName == null) {
                    mModeCfgName = modeCfgNames.get(0);
                }

                // Only the configuration named mModeCfgName contributes models; if that name is
                // absent from the list the set stays empty and the combo ends up empty. The set
                // drops models that compare equal.
                for (String modeCfgName : modeCfgNames) {

                    if (modeCfgName.equals(mModeCfgName)) {

                        ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(mApplicationType, modeCfgName);

                        if (modeCfg != null) {
                            Collection<NGXModel> models = modeCfg.getModels();
                            if (models != null && !models.isEmpty()) {
                                modelsSet.addAll(models);
                            }
                        }
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();

                List<NGXModel> modelsList = new ArrayList<NGXModel>(modelsSet);
                // Sorting by name gives a fixed display order, since the HashSet has none.
                modelsList.sort((model1, model2) -> {
                    return ComparisonChain.start().compare(model1.getName(), model2.getName()).result();
                });

                mModelNamesModel.removeAllElements();
                for (NGXModel model : modelsList) {
                    // Models named InverseMatrix are kept out of the list shown.
                    if(!model.getName().equals("InverseMatrix")){
                    mModelNamesModel.addElement(model.getName());
                }
                }

                setReprocessState();

                // A single remaining model is chosen automatically; otherwise the name from the
                // previous selection or setModelName is reselected, and the event below carries
                // that name, which may be null.
                if (mModelNamesModel.getSize() == 1) {
                    mModelName = mModelNamesModel.getElementAt(0);
                }

                mModelComboBox.setSelectedItem(mModelName);

                mGlobalEventBus.post(new BaseSelectedEvent(mModeCfgName, mModelName, mApplicationType));

                mInitializingData = false;
            }
        });
    }

    /**
     * Skipped during refresh because onAfter sets the label itself.
     */
    @Subscribe
    public void onFPReprocessEvent(FPReprocessEvent event) {

        if (mInitializingData) {
            return;
        }

        setReprocessState();
    }

    /**
     * Checks states in order: no XCal shots (red), some but not all shot (blue), all shot and
     * reprocessed (green), otherwise not reprocessed (blue). The models pass through
     * FPComputeProcess's filter first. If the configuration is not found the label keeps its
     * previous text.
     */
    public void setReprocessState() {

        ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(mApplicationType, mModeCfgName);

        if (modeCfg != null) {
            List<NGXModel> models = FPComputeProcess.filterModelsForReprocessState(modeCfg.getModels());
            if (!FPComputeProcess.isXCalShot(models)) {
                mReprocessLabel.setText(XCAL_NOT_SHOT);
                mReprocessLabel.setForeground(Color.RED);
            } else if (!FPComputeProcess.isAllXCalShot(models)) {
                mReprocessLabel.setText(XCAL_NOT_ALL_SHOT);
                mReprocessLabel.setForeground(Color.BLUE);
            } else if (FPComputeProcess.isAllXCalShotAndResultReprocessed(models)) {
                mReprocessLabel.setText(REPROCESSING_SUCCESSFUL);
                mReprocessLabel.setForeground(Color.GREEN);
            } else {
                mReprocessLabel.setText(NOT_REPROCESSED);
                mReprocessLabel.setForeground(Color.BLUE);
            }
        }
    }

    public void clearReprocessingState() {
        mReprocessLabel.setText(NOT_REPROCESSED);
        mReprocessLabel.setForeground(Color.BLUE);
    }


    /**
     * Stores the type only; the combo is reloaded when refresh is next called.
     */
    @Subscribe
    public void onSelectedModelTypeEvent(SelectedModelTypeEvent event) {
        mApplicationType = event.mSelectedAppType;
    }

    @Subscribe
    public void onXCalModeEvent(XCalModeEvent event) {
        mModeCfgName = event.mModeConfig;
    }

    public boolean isReprocessed() {
        return mReprocessLabel.getText().equals(REPROCESSING_SUCCESSFUL);
    }

    /**
     * Takes effect on the next refresh, which selects this name; the combo is not changed now.
     */
    public void setModelName(String modelName) {
        mModelName = modelName;
    }
}
