/*
 * Shows the calibration regions for the current application type in a sortable table, with filters
 * for calibration model, curve and num/den. setController must run before the panel is displayed,
 * because building the filter panel, the table and the algorithm column all use mController.
 * onDisplay starts loadModels, which fetches models and their regions in a background task and
 * fills the model combo and the table when it finishes. Each load and each onHide bumps a
 * generation counter, so results from a load that was superseded are thrown away. The table model
 * reads cell values back through the RegionTableModelDataInterface methods, which all forward to
 * the controller.
 */
package com.jalradex.view.regions;

import com.google.common.collect.ComparisonChain;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.RegionManagementControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.uimodel.ComboBoxCellEditor;
import com.jalradex.uimodel.ComboBoxTableCellRenderer;
import com.jalradex.uimodel.RegionCurveObj;
import com.jalradex.uimodel.RegionDetailObj;
import com.jalradex.uimodel.RegionTableModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;
import com.jalradex.view.FramePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionManagementPanel extends BasePanel implements DisplayInterface, RegionTableModel.RegionTableModelDataInterface {

    static Logger logger = LoggerFactory.getLogger(RegionManagementPanel.class);
    private final static String WIP_LOADING_ALL_MSG = "Loading Regions ...";
    public FramePanel mFramePanel ;
    private JDialog mDialog;
    private RegionTableModel mRegionTableModel;
    private PBTable mRegionTable;
    /**
     * Regions of every model from the last completed load; onAfter replaces the list, and
     * resetToDefault empties it.
     */
    private List<RegionDetailObj> mAllDetailedRegions = new ArrayList<>();
    private List<ICalibrationModel> mAllModels = new ArrayList<>();
    /**
     * Symbols of every AtomicElement, filled once in createFilterPanel; used to drop unknown
     * symbols when the curve combo lists bare symbols for all models.
     */
    private List<String> mAllElementSymbols = new ArrayList<>();
    /**
     * Holds both the ascending sort on column 0 and the row filter installed by filterTable.
     */
    private TableRowSorter<RegionTableModel> mTableRowSorted;

    private final DefaultComboBoxModel<String> mModelComboModel = new DefaultComboBoxModel();
    private final DefaultComboBoxModel<String> mCurveComboModel = new DefaultComboBoxModel();
    private final DefaultComboBoxModel<String> mNumDenComboModel = new DefaultComboBoxModel();
    public PBComboBox<String> mModelComboBox;
    public PBComboBox<String> mCurveComboBox;
    public PBComboBox<String> mNumDenComboBox;
    /**
     * Cleared while the curve combo is rebuilt, so that the action events fired by
     * removeAllElements, addElement and setSelectedItem do not each re-filter the table.
     */
    private boolean mFilterEnabled = true;
    /**
     * Bumped by resetToDefault; each background load captures the value and drops its results if
     * the value has changed by the time it completes.
     */
    private int mLoadGeneration;
    private RegionManagementControllerInterface mController;
    EventBus mGlobalEventBus;

    /**
     * Registration on the injected bus is undone in doCleanup.
     */
    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    @Override
    public void setController(BaseControllerInterface controller) {
        // The cast throws ClassCastException if the controller does not implement
        // RegionManagementControllerInterface; the panel then hands itself to the controller as
        // the receiving view.
        mController = (RegionManagementControllerInterface) controller;
        mController.setControllerInterface(this);

        JPanel filterPanel = createFilterPanel();
        JPanel regionTablePanel = createRegionTablePanel();

        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(filterPanel, "growx, wrap");
        panel.add(regionTablePanel, "wrap, grow, push");

        mFramePanel = new FramePanel();
        // The content sits on layer 0 of mFramePanel, which is also the component passed to the
        // overlay loading task in loadModels.
        mFramePanel.add(panel, new Integer(0));
        add(mFramePanel, BorderLayout.CENTER);
        // Runs after createRegionTablePanel, because it configures column 6 of the table created
        // there.
        setupAlgorithmRendering();
    }

    public RegionManagementPanel() {
        super(new BorderLayout());
    }

    private JPanel createFilterPanel() {
        mModelComboBox = new PBComboBox(mModelComboModel);
        mModelComboBox.setFont(BaseFrame.PLAIN_HELVETICA_SIZE_12);
        mModelComboBox.addItemListener(itemEvent -> {
            // Each selection change also fires a DESELECTED event; only SELECTED is handled, so
            // the curve list is rebuilt and the table filtered once per change.
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                setElementSymbolsForModelByModelName((String) mModelComboBox.getSelectedItem());
                filterTable();
            }
        });

        AtomicElement atomicElements[] = AtomicElement.values();
        Arrays.sort(atomicElements, AtomicElement.ATOMIC_NUMBER_COMPARATOR);
        // The blank first entry means "no curve filter", in the same way as the blank entries in
        // the other two combos.
        mCurveComboModel.addElement("");
        for (AtomicElement atomicElement : atomicElements) {
            mAllElementSymbols.add(atomicElement.symbol);
        }
        // If no load has run yet, mAllModels is empty, so the curve combo holds only the blank
        // entry until a model selection rebuilds it.
        populateCurveComboModel("", true);

        mCurveComboBox = new PBComboBox(mCurveComboModel);
        mCurveComboBox.setFont(BaseFrame.PLAIN_HELVETICA_SIZE_12);
        mCurveComboBox.addActionListener(actionEvent -> filterTable());

        mNumDenComboModel.addElement("");
        mNumDenComboModel.addElement("num");
        mNumDenComboModel.addElement("den");

        mNumDenComboBox = new PBComboBox(mNumDenComboModel);
        mNumDenComboBox.setFont(BaseFrame.PLAIN_HELVETICA_SIZE_12);
        mNumDenComboBox.addActionListener(actionEvent -> filterTable());

        PBButton clearFilteringButton = new PBButton("Clear Filters");
        clearFilteringButton.setToolTipText("Clear all filter setting");
        // Setting the model combo to blank fires its item listener, which rebuilds the curve list
        // for all models and re-filters the table.
        clearFilteringButton.addActionListener(actionEvent -> {
            mModelComboBox.setSelectedItem("");
            mCurveComboBox.setSelectedItem("");
            mNumDenComboModel.setSelectedItem("");
        });

        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true),
                "Table Filters:", TitledBorder.LEFT, TitledBorder.TOP, panel.getFont().deriveFont(Font.BOLD)));
        panel.add(new PBLabel("Calibration"), "split, w 200");
        panel.add(new PBLabel("Curve"), "w 200");
        panel.add(new PBLabel("Num/Den"), "w 200, wrap");
        panel.add(mModelComboBox, "split, w 200, h 40");
        panel.add(mCurveComboBox, "w 200, h 40");
        panel.add(mNumDenComboBox, "w 200, h 40");
        panel.add(clearFilteringButton, "h 40");
        return panel;
    }

    private JPanel createRegionTablePanel() {
        mRegionTableModel = new RegionTableModel(this);
        mRegionTable = new PBTable(mRegionTableModel);
        mRegionTable.setAutoCreateRowSorter(true);
        // The sorter created by setAutoCreateRowSorter is replaced by this one, so the sort key
        // and the filter from filterTable apply to the visible table.
        mTableRowSorted = new TableRowSorter<>(mRegionTableModel);
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        mTableRowSorted.setSortKeys(sortKeys);
        mRegionTable.setRowSorter(mTableRowSorted);

        //set width of columns
        mRegionTable.getColumnModel().getColumn(0).setMinWidth(150);
        mRegionTable.getColumnModel().getColumn(0).setMaxWidth(350);

        // Caps columns 2 to 5 at 100 pixels; the later call for column 3 raises its cap to 250.
        for (int i = 2; i < 6; i++) {
            mRegionTable.getColumnModel().getColumn(i).setMaxWidth(100);
        }
        mRegionTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        mRegionTable.getColumnModel().getColumn(1).setMaxWidth(200);
        mRegionTable.getColumnModel().getColumn(3).setPreferredWidth(150);
        mRegionTable.getColumnModel().getColumn(3).setMaxWidth(250);
        mRegionTable.getColumnModel().getColumn(7).setPreferredWidth(125);
        mRegionTable.getColumnModel().getColumn(7).setMaxWidth(125);

        JScrollPane scrollPane = new JScrollPane(mRegionTable);
        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(scrollPane, "push, grow");
        return panel;
    }

    /**
     * Builds a RowFilter that ANDs three checks: column 0 against the model, column 1 against the
     * curve and column 2 against num/den. A blank selection passes every row. The selections are
     * read once, when the filter is built, and a new filter is installed on each combo change.
     */
    private void filterTable() {

        if (!mFilterEnabled) {
            return;
        }

        try {
            String modelFilter = (String) mModelComboBox.getSelectedItem();
            String elementFilter = (String) mCurveComboBox.getSelectedItem();
            String numDenFilter = (String) mNumDenComboBox.getSelectedItem();

            RowFilter<Object, Object> rowFilter = new RowFilter<Object, Object>() {
                @Override
                public boolean include(Entry entry) {

                    boolean modelChecked = true;
                    boolean elementChecked = true;
                    boolean numDenChecked = true;

                    if (!StringUtils.isEmptyString(modelFilter)) {
                        String modelName = entry.getStringValue(0);
                        modelChecked = (modelName.compareToIgnoreCase(modelFilter) == 0);
                    }

                    if (!StringUtils.isEmptyString(elementFilter)) {
                        String curveName = entry.getStringValue(1);
                        // With no model chosen, the curve combo lists bare symbols, so a symbol
                        // matches as a prefix followed by a space: "Fe" keeps "Fe x" but not
                        // "Fex". With a model chosen, the combo lists full curve strings, so the
                        // match must be exact, ignoring case.
                        if (StringUtils.isEmptyString(modelFilter)) {
                            elementChecked = curveName.startsWith(elementFilter + " ");
                        } else {
                            elementChecked = (curveName.compareToIgnoreCase(elementFilter) == 0);
                        }
                    }

                    if (!StringUtils.isEmptyString(numDenFilter)) {
                        String numDen = entry.getStringValue(2);
                        numDenChecked = (numDen.compareToIgnoreCase(numDenFilter) == 0);
                    }

                    return modelChecked && elementChecked && numDenChecked;
                }
            };

            mTableRowSorted.setRowFilter(rowFilter);
        } catch (PatternSyntaxException e) {
            java.util.logging.Logger.getLogger(RegionManagementPanel.class.getName()).log(Level.INFO, null, e);
        }
    }

    /**
     * The editor and the renderer share one array of algorithm names from the controller, so
     * column 6 shows the same choices it offers for editing.
     */
    private void setupAlgorithmRendering() {
        // add combobox renderer for alg column
        String algorithms[] = mController.getRegionAlgorithmDisplayNames();
        ComboBoxCellEditor algorithmsComboBoxEditor = new ComboBoxCellEditor(algorithms);
        ComboBoxTableCellRenderer algorithmsComboboxRenderer = new ComboBoxTableCellRenderer(algorithms);
        mRegionTable.getColumnModel().getColumn(6).setCellEditor(algorithmsComboBoxEditor);
        mRegionTable.getColumnModel().getColumn(6).setCellRenderer(algorithmsComboboxRenderer);
    }

    private void showRegionParams(Object region) {
    }

    public void setDialog(JDialog dialog) {
        mDialog = dialog;
    }

    /**
     * Posts the start of the work-in-progress message, clears all state, and loads on a background
     * task. onBackground collects the models for BaseFrame.mAppType and appends the regions of
     * each model; an exception stops the collection and marks the load failed. onAfter applies the
     * results only if no newer reset has happened.
     */
    public void loadModels() {
        mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, false));
        resetToDefault();
        final int generation = mLoadGeneration;
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(mFramePanel) {
            boolean success = true;
            String errMsg = "";
            List<ICalibrationModel> models = new ArrayList<>();
            List<RegionDetailObj> regions = new ArrayList<>();

            @Override
            public void onBackground() {
                try {
                    models = mController.getModelsByApplicationType(BaseFrame.mAppType);
                    for (ICalibrationModel model : models) {
                        regions.addAll(mController.loadRegionsForModel(model));
                    }
                } catch (Exception e) {
                    logger.error("Failed to load models. " + e);
                    success = false;
                    errMsg = e.getMessage();
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // Example: if onHide runs while a load started at generation 1 is in flight, the
                // counter becomes 2, so this task only closes its work-in-progress message and
                // discards its data.
                if (generation != mLoadGeneration) {
                    mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, true));
                    return;
                }
                mAllModels = models;
                mAllDetailedRegions = regions;
                // The blank entry is added even when the load fails, so the model combo always
                // offers "no filter".
                mModelComboModel.addElement("");
                if (success) {
                    for (ICalibrationModel model : mAllModels) {
                        mModelComboModel.addElement(model.getName());
                    }
                    mRegionTableModel.addRegionDetailObj(mAllDetailedRegions);
                } else {
                    JOptionPane.showMessageDialog(getRootPane(),
                            "ERROR: Failed to load Regions. Action aborted.");
                    // When the panel is shown in a dialog, a failed load unregisters from the bus
                    // and hides the dialog; otherwise only the error message appears.
                    if (mDialog != null) {
                        doCleanup();
                        mDialog.setVisible(false);
                    }
                }
                // The end of the work-in-progress message is posted on every path, matching the
                // start posted in loadModels.
                mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, true));
            }
        });
    }

    /**
     * Replaces the curve choices for a model, with filtering suspended during the rebuild; the
     * caller filters once afterwards. A blank or empty model name lists the symbols of all models.
     */
    private void setElementSymbolsForModelByModelName(String modelName) {
        mFilterEnabled = false;
        mCurveComboModel.removeAllElements();
        mCurveComboModel.addElement("");
        populateCurveComboModel(modelName, StringUtils.isEmptyString(modelName));
        mCurveComboBox.setSelectedItem("");
        mFilterEnabled = true;
    }

    /**
     * If isEmptyString is true, gathers the curves of every loaded model and lists each distinct
     * known symbol once, in alphabetical order through the TreeSet; for example, curves for Fe, Cu
     * and Fe give "Cu" and "Fe". Otherwise, the curves of the named model are sorted by symbol and
     * then by priority and listed by their toString text. No curves leaves only the blank entry.
     */
    private void populateCurveComboModel(String modelName, boolean isEmptyString) {
        List<RegionCurveObj> curveObjs;
        if (isEmptyString) {
            curveObjs = new ArrayList<>();
            for (ICalibrationModel calibrationModel : mAllModels) {
                curveObjs.addAll(mController.setElementSymbolsForModelByModelName(mAllModels, calibrationModel.getName()));
            }
        } else {
            curveObjs = mController.setElementSymbolsForModelByModelName(mAllModels, modelName);
        }
        if (!curveObjs.isEmpty()) {
            if (!isEmptyString) {
                curveObjs.sort((o1, o2) -> ComparisonChain.start()
                        .compare(o1.mAtomicSymbol, o2.mAtomicSymbol)
                        .compare(o1.mPriority, o2.mPriority)
                        .result());
                for (RegionCurveObj regionCurveObj : curveObjs) {
                    mCurveComboModel.addElement(regionCurveObj.toString());
                }
            } else {
                Set<String> symbols = new TreeSet<>();
                for (RegionCurveObj regionCurveObj : curveObjs) {
                    if (mAllElementSymbols.contains(regionCurveObj.mAtomicSymbol)) {
                        symbols.add(regionCurveObj.mAtomicSymbol);
                    }
                }
                for (String symbol : symbols) {
                    mCurveComboModel.addElement(symbol);
                }
            }
        }
    }

    /**
     * These callbacks supply cell values to the table model and forward each request to the
     * controller.
     */
    @Override
    public String getRegionName(Object region) {
        return mController.getRegionName(region);
    }

    @Override
    public int getIrCurveAtomicElement(Object irCurve) {
        return mController.getIrCurveAtomicElement(irCurve);
    }

    @Override
    public String getConcentrationRangeString(Object irCurve) {
        return mController.getConcentrationRangeString(irCurve);
    }

    @Override
    public Range<Double> getRegionRange(Object region) {
        return mController.getRegionRange(region);
    }

    @Override
    public Object getRegionClass(Object region) {
        return mController.getRegionClass(region);
    }

    @Override
    public void setRegionClass(Object region, Object regionClass) {
    }

    @Override
    public String getRegionAlgorithmDisplayName(Object region) {
        return mController.getRegionAlgorithmDisplayName(region);
    }

    @Override
    public String getSgolayParamsString(Object region) {
        return mController.getSgolayParamsString(region);
    }

    @Override
    public double getFactor(Object region) {
        return mController.getFactor(region);
    }

    @Override
    public boolean isBaselineSubtraction(Object region) {
        return mController.isBaselineSubtraction(region);
    }

    @Override
    public double getSampleRate(Object region) {
        return mController.getSampleRate(region);
    }

    @Override
    public void setSampleRate(Object region, double sampleRate) {
    }

    /**
     * Puts the table model in view-only mode for use as a region chooser.
     */
    public void doSetupForChooseRegion() {
        mRegionTableModel.mViewOnlyMode = true;
    }

    /**
     * Converts each selected view row to a model index, because sorting and filtering reorder
     * rows. Returns the controller's clones rather than the table's own region objects. An empty
     * selection gives an empty list.
     */
    public List<Object> getCopyOfSelectedRegion() {
        List<Object> regions = new ArrayList<>();
        int[] selectedRows = mRegionTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            int modelIndex = mRegionTable.convertRowIndexToModel(selectedRows[i]);
            RegionDetailObj regionDetailedObj = mRegionTableModel.getRegionDetailObj(modelIndex);
            regions.add(mController.cloneRegion(regionDetailedObj.mRegion));
        }
        return regions;
    }

    /**
     * After this call, bus events no longer reach the panel; a failed load in a dialog also calls
     * it.
     */
    public void doCleanup() {
        mGlobalEventBus.unregister(this);
    }

    /**
     * Bumps the generation first, so any load still in flight discards its results, then clears
     * the model choices, the cached models and regions, and the table rows.
     */
    private void resetToDefault() {
        mLoadGeneration++;
        mModelComboModel.removeAllElements();
        mAllModels.clear();
        mAllDetailedRegions.clear();
        mRegionTableModel.clear();
    }

    @Override
    public void onDisplay() {
        // Each display reloads from scratch, because loadModels starts by resetting.
        loadModels();
    }

    @Override
    public void onHide() {
        resetToDefault();
    }

    @Override
    public String[] getColumnNames() {
        return mController.getColumnNames();
    }
}
