/*
 * Shows the standards of the model matching the selected base in a sortable table, beside a
 * model-selection panel. Each base event searches the mode configurations of the event's
 * application type in order and keeps the first one that holds a model for that base name. The
 * table is loaded only while the panel is displayed: onDisplay loads it, onHide empties it, and
 * events arriving while hidden only update the stored model.
 */
package com.jalradex.view.xcal;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.Main;
import com.jalradex.common.XCalStandardConfigTableModel;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.components.XCalModelSelectPanel;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.DisplayInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XCalSetupPanel extends JPanel implements DisplayInterface {

    static Logger logger = LoggerFactory.getLogger(XCalSetupPanel.class);

    private final XCalModelSelectPanel mSelectModelPanel;

    private final XCalStandardConfigTableModel mStandardsModel;

    /**
     * Null when no mode configuration of the event's type has a model for the base.
     */
    private NGXModel mModel;

    /**
     * Tracks onDisplay and onHide; events are handled on the Swing thread, where these callbacks
     * are expected to run too.
     */
    private boolean mIsDisplaying = false;

    @Inject
    EventBus mGlobalEventBus;

    /**
     * Subscribes to base events only once the injector supplies the bus.
     */
    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        this.mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    public XCalSetupPanel() {

        mSelectModelPanel = Main.mInjector.getInstance(XCalModelSelectPanel.class);

        mStandardsModel = new XCalStandardConfigTableModel();

        PBTable standardsTable = new PBTable(mStandardsModel);
        standardsTable.setAutoCreateRowSorter(true);

        JScrollPane scrollPane = new JScrollPane(standardsTable);

        setLayout(new MigLayout("fill"));

        add(mSelectModelPanel, "H 30, W 500, wrap");
        add(scrollPane, "push, grow");
    }

    /**
     * Hands the table a copy of the standards list, so the model's own list is not the table's
     * backing data; a missing model or list empties the table.
     */
    private void refresh() {
        if (mModel == null || mModel.getStandards() == null) {
            mStandardsModel.setData(null);
        } else {
            mStandardsModel.setData(new ArrayList<>(mModel.getStandards()));
        }
    }

    @Subscribe
    public void onBaseSelectedEvent(final BaseSelectedEvent event) {
        SwingUtilities.invokeLater(() -> {
            // Cleared first so that a base with no match leaves no stale model from the previous
            // event.
            mModel = null;
            List<String> modeCfgNames = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(event.mApplicationType);
            if (modeCfgNames != null) {
                // Search order follows the loader's list; a later configuration is never consulted
                // once an earlier one yields a model.
                for (String modeCfgName : modeCfgNames) {
                    ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(event.mApplicationType, modeCfgName);
                    mModel = ModeConfigUtils.getModeConfigModel(modeCfg, event.mBaseName);
                    if (mModel != null) {
                        break;
                    }
                }
            }

            mSelectModelPanel.setModelName(event.mBaseName);

            // The table is filled here only while displayed. onHide empties it, and
            // onDisplay reloads it.
            if (mIsDisplaying) {
                refresh();
            }

        });
    }

    @Override
    public void onDisplay() {
        mIsDisplaying = true;
        mSelectModelPanel.refresh();
        refresh();
    }

    @Override
    public void onHide() {
        mIsDisplaying = false;
        // Frees the table's rows while hidden; onDisplay refills them from mModel.
        mStandardsModel.setData(null);
    }

}
