/*
 * Shows an editable table of per-element threshold rows for the selected calibration, and lets the
 * user import it from a CSV file, build a default one, apply factors to it or export it to a file.
 * The panel keeps no row data of its own: the table model calls back through the get/set methods
 * at the end, and each of those forwards to the thresholds controller with an opaque table object.
 * setController creates the model, the table and the layout, so nothing is shown until it runs.
 * The Guava event bus supplies the selected base, which the file paths and controller calls rely
 * on. It also clears the table on a base change or on return home, while slow work runs in
 * background tasks whose onAfter updates the model and the Apply Factor button.
 */
package com.jalradex.view.xcal;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.common.CalThresholdTableModel;
import com.jalradex.components.PBButton;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalElementSelectedEvent;
import com.jalradex.events.ReturnHomeEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.ThresholdsControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalThresholdPanel extends BasePanel implements DisplayInterface, BaseControllerInterface.ControllerInterface, CalThresholdTableModel.CalThresholdTableModelInterface
{
    private static final Logger logger = LoggerFactory.getLogger(CalThresholdPanel.class);
    public static final int NUM_ROHS_ALLOY_BEAM = 2;
    public static final double DEFAULT_PERCENT_THRESHOLD_VALUE = 0.0;
    public static final double DEFAULT_NSIGMA_VALUE = 3.0;
    public static final double DEFAULT_CHEM_SLOPE_VALUE = 1.0;
    public static final double DEFAULT_CHEM_OFFSET_VALUE = 0.0;
    public static final double DEFAULT_USER_SLOPE_VALUE = 1.0;
    public static final double DEFAULT_USER_OFFSET_VALUE = 0.0;

    /**
     * Created in setController with a model that reads and writes cells back through this panel;
     * null until then.
     */
    private PBTable mTable;
    private CalThresholdTableModel mThresholdTableModel;

    private PBButton mImport = new PBButton("Import Existing");
    private PBButton mExport;
    private PBButton mImportDefault;
    private PBButton mApplyFactor;

    /**
     * Latest selection from the event bus, null until the first BaseSelectedEvent arrives;
     * doImportDefault and doImport dereference it directly, and the other actions pass it to the
     * controller.
     */
    private BaseSelectedEvent mBaseSelectedEvent;

    /**
     * Base name the current table was built for; only doImportDefault sets it, and
     * onBaseSelectedEvent compares against it to decide whether to clear the table.
     */
    private String mSelectedBaseName;

    /**
     * Set by setController; it also supplies the column names and holds the values behind every
     * table cell.
     */
    private ThresholdsControllerInterface mController;

    @Inject
    EventBus mGlobalEventBus;

    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    /**
     * Only builds and wires the buttons; setController places them on the panel once the table
     * exists. Apply Factor starts disabled until enableApplyFactor sees a table with at least one
     * row.
     */
    public CalThresholdPanel()
    {
        mImport.addActionListener(e -> doImport());

        // The label is fixed from the mode at construction, and refresh relabels it if the mode
        // changes later.
        mImportDefault = new PBButton( BaseFrame.isAlloyBasedMode() ? "Import Default" : "Create New");
        mImportDefault.addActionListener(e -> doImportDefault());

        mExport = new PBButton("Export");
        mExport.addActionListener(e -> doExport());

        mApplyFactor = new PBButton("Apply Factor");
        mApplyFactor.addActionListener(e ->
        {
            //warn if the XCal results have not been reprocessed yet (not checked for LIBZ)
            List<ICalibrationModel> models = mController.getModels(mBaseSelectedEvent);
            // Outside LIBZ, a calibration whose results are not all reprocessed needs an explicit
            // Yes; No, or closing the dialog, skips applying the factors.
            if(!BaseFrame.isLIBZ() && !mController.isAllResultsReprocessed(models))
            {
                //show a dialog box
                String msg = "XCal spectra have not been reprocessed yet, so threshold values may not be correct. Continue?";
                String title = "XCal Not Reprocessed";
                int result = JOptionPane.showConfirmDialog(BaseFrame.mLayeredPane, msg, title, JOptionPane.YES_NO_OPTION);

                if(result==JOptionPane.YES_OPTION) {
                    doApplyFactor();
                }
            }
            else {
                doApplyFactor();
            }
        });
        mApplyFactor.setEnabled(false);
    }

    @Override
    public void setController(BaseControllerInterface controller)
    {
        // The cast means only a ThresholdsControllerInterface is accepted, and the controller gets
        // this panel as its ControllerInterface.
        mController = (ThresholdsControllerInterface) controller;
        mController.setControllerInterface(this);

        mThresholdTableModel = new CalThresholdTableModel(this, mController.getColumnNames());
        mTable               = new PBTable(mThresholdTableModel);
        // Sorting is done by the JTable view, so the rows the user sees may be in a different
        // order from the model's row indexes.
        mTable.setAutoCreateRowSorter(true);
        JScrollPane scrollPane = new JScrollPane(mTable);

        setLayout(new MigLayout("fill"));
        // 'split' keeps the four buttons on one row and 'wrap' after Export ends it, while
        // 'hidemode 3' lets a hidden Import Default or Apply Factor take no space.
        add(mImport, "split, H 30");
        add(mImportDefault, "H 30, hidemode 3");
        add(mApplyFactor, "H 30, hidemode 3");
        add(mExport, "H 30, wrap");
        add(scrollPane, "push, grow");
    }

    private void doApplyFactor()
    {
        // Cancelling an open cell editor throws away an uncommitted edit, so the action works only
        // on values already stored through the setters.
        disableTableEditingMode();
        final Object thresholdTable = mThresholdTableModel.getThresholdTable();
        if (thresholdTable == null)
        {
            BaseFrame.showMessageDialog("No threshold table found! Please import an existing threshold file.");
            return;
        }

        // The table is sorted on the calling thread before the background job starts, and the view
        // is only refreshed later in onAfter.
        mController.sortTable(thresholdTable);

        // Unlike import and export, this uses a plain BackgroundTask, with no loading overlay.
        BackgroundTask.runBackgroundTask(
                new com.jalradex.utils.BackgroundTask()
                {
                    boolean mSuccess = false;
                    @Override
                    public void onBackground()
                    {
                        mSuccess = mController.applyFactors(mBaseSelectedEvent, thresholdTable);
                    }

                    @Override
                    public void onAfter()
                    {
                        if (mSuccess)
                            BaseFrame.showMessageDialog("Factors Applied");
                        else
                            BaseFrame.showMessageDialog("Apply factors to threshold file failed");
                        // Refreshed after both outcomes, so the view shows whatever the
                        // controller's table now holds.
                        mThresholdTableModel.fireTableDataChanged();
                    }
                }
        );
    }

    private void doExport()
    {
        disableTableEditingMode();

        final Object thresholdTable = mThresholdTableModel.getThresholdTable();
        if (thresholdTable == null)
        {
            BaseFrame.showMessageDialog("No threshold to export");
            return;
        }

        // The proposed file is the controller's path for the selected base. Its folder is created
        // first so the chooser can open in it, even on the first export.
        File file = new File(mController.getThresholdsFilePath(mBaseSelectedEvent));

        if (!file.exists())
        {
            //create parent folder (if not exist)
            file.getParentFile().mkdirs();
        }

        JFileChooser chooser = new JFileChooser(file.getParentFile().getAbsolutePath());
        chooser.setSelectedFile(file);
        BaseFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();

        int retval = chooser.showSaveDialog(getRootPane());

        // Cancelling, closing or an error in the dialog returns without saving anything.
        if (retval != JFileChooser.APPROVE_OPTION)
            return;

        BaseFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();
        // The table and file are captured as final locals, so the background save uses what was
        // chosen at this moment.
        final File outFile = chooser.getSelectedFile();

        BackgroundTask.runBackgroundTask(
                new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
                {
                    boolean mSuccess = false;
                    @Override
                    public void onBackground()
                    {
                        mSuccess = mController.saveThresholdsFile(thresholdTable, outFile);
                    }

                    @Override
                    public void onAfter()
                    {
                        super.onAfter();
                        if (mSuccess)
                            BaseFrame.showMessageDialog("Thresholds File Created");
                        else
                            BaseFrame.showMessageDialog("Thresholds File Failed to Generate");
                    }
                }
        );
    }

    private void doImport()
    {
        disableTableEditingMode();
        //start in the folder of the thresholds file, or the app directory if it does not exist
        String thresholdsPath = mController.getThresholdsFilePath(mBaseSelectedEvent);
        File parentDir = new File(thresholdsPath).getParentFile();
        // If the thresholds file's folder is missing, the chooser starts in the app directory for
        // the selected event's application type.
        String dirPath = parentDir.exists() ? parentDir.getAbsolutePath() : BaseFrame.getFullPathToAppDirectory(mBaseSelectedEvent.mApplicationType);

        JFileChooser chooser = new JFileChooser(dirPath);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileNameExtensionFilter("csv", "csv"));
        final int retrival = chooser.showDialog(BaseFrame.mLayeredPane, "Import Threshold");

        if (retrival == JFileChooser.APPROVE_OPTION)
        {
            // Clearing happens as soon as a file is approved, before parsing, so a failed import
            // leaves the previous table cleared and not replaced.
            clearThresholdTable(); //before import we clear the table
            final File file = chooser.getSelectedFile();

            BaseFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();

            BackgroundTask.runBackgroundTask(
                    new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane, null, new Color(0, 0, 0, 0))
                    {
                        boolean mSuccess = false;
                        Object thresholdTable;
                        String mErrorMsg = "";

                        @Override
                        public void onBefore()
                        {
                            super.onBefore();

                        }

                        @Override
                        public void onBackground()
                        {
                            // Each failure path leaves mSuccess false and sets the message onAfter
                            // shows: a null table from the serializer, a table that does not match
                            // the selected calibration, or any exception, which is also logged.
                            try
                            {
                                //create table from thresholds file using serializer
                                thresholdTable = mController.getThresholdsTableFromSerializer(file);

                                if (thresholdTable==null) {
                                    //table has not been created
                                    mErrorMsg = "Failed to create thresholds table from import.";
                                    return;
                                }

                                //check imported table
                                if (!mController.isImportedTableValid(thresholdTable, mBaseSelectedEvent)) {
                                    mErrorMsg = "The imported thresholds file does not match the calibration.";
                                    return;
                                }

                                mSuccess = true;
                            }
                            catch (Exception e)
                            {
                                mErrorMsg = "Import failed.";
                                logger.error("Import threshold failed.", e);
                                mSuccess = false;
                            }
                        }

                        @Override
                        public void onAfter()
                        {
                            super.onAfter();
                            if (!mSuccess)
                                BaseFrame.showMessageDialog(mErrorMsg);
                            else
                            {
                                // Only a successful import replaces the model's data, and the
                                // button is then enabled only if the new table has rows.
                                mThresholdTableModel.setData(thresholdTable); //update the model to be shown
                                //enable/disable Apply Factor button
                                enableApplyFactor(thresholdTable);
                            }
                        }
                    }
            );
        }
    }

    private void onCalCurveElementSelected(AtomicElement element, int beamIndex, boolean isSelected)
    {
        // Element selections reach the controller only outside alloy mode; the table passed may be
        // null if nothing has been imported or created.
        if (!BaseFrame.isAlloyBasedMode())
        {
            Object thresholdTable = mThresholdTableModel.getThresholdTable();
            mController.onCalCurveElementSelected(thresholdTable, mBaseSelectedEvent,  element, beamIndex, isSelected);
        }
    }

    private void doImportDefault()
    {
        //discard existing table
        clearThresholdTable();

        //get cal base name (needed for multiple library)
        mSelectedBaseName = mBaseSelectedEvent.mBaseName;

        // create the default table (will update also the table view, if it can be created correctly!)
        createDefaultThresholdTable();
    }

    private void createDefaultThresholdTable() {
        //create default table and add to data
        disableTableEditingMode();

        BackgroundTask.runBackgroundTask(
                new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
                {
                    boolean mSuccess = false;
                    Object thresholdTable;

                    @Override
                    public void onBefore() {
                        super.onBefore();

                    }

                    @Override
                    public void onBackground()
                    {
                        try
                        {
                            // In multiple-model app types the controller builds the table for the
                            // recorded base name; otherwise it is passed null.
                            thresholdTable = mController.createDefaultThresholdTable(BaseFrame.mAppType.isMultipleModelType() ? mSelectedBaseName : null);
                            mSuccess = true;
                        }
                        catch (Exception e)
                        {
                            logger.error("Thresholds File Failed to Generate", e);
                            mSuccess = false;
                        }
                    }

                    @Override
                    public void onAfter()
                    {
                        super.onAfter();
                        // A null table counts as failure even when no exception was thrown.
                        if (mSuccess && thresholdTable!=null)
                        {
                            mThresholdTableModel.setData(thresholdTable);
                            //enable/disable Apply Factor button
                            enableApplyFactor(thresholdTable);
                        }
                        else {
                            BaseFrame.showMessageDialog("Import default thresholds file failed");
                        }
                    }
                }
        );
    }

    private void enableApplyFactor(Object thresholdTable) {
        // Example: no table, or a table with zero rows, leaves the button disabled; a table with
        // one row enables it.
        mApplyFactor.setEnabled(thresholdTable != null && mController.getRowCount(thresholdTable)>0);
    }

    private void disableTableEditingMode()
    {
        //disable editing mode
        TableCellEditor cellEdition = mTable.getCellEditor();

        if (cellEdition != null)
        {
            cellEdition.cancelCellEditing(); //cancel editing mode
        }
    }

    @Override
    public void onDisplay()
    {
        // the default/create button is only offered in some application modes
        mImportDefault.setVisible(!BaseFrame.isLIBZ() && !BaseFrame.isAlloyBasedMode() && !BaseFrame.isMining() ||
                BaseFrame.isLIBZ() && (BaseFrame.mAppType==ApplicationType.Empirical || BaseFrame.isGeochemMode(BaseFrame.mAppType)));

        // Evaluated each time the panel is shown, so the button matches the table as it is now.
        enableApplyFactor(mThresholdTableModel.getThresholdTable());
    }

    @Override
    public void onHide()
    {
    }

    @Subscribe
    public void onBaseSelectedEvent(BaseSelectedEvent event)
    {
        mBaseSelectedEvent = event;

        // A null base name never clears the table. Example: table built for base A, then B is
        // selected, so it is cleared; since mSelectedBaseName is not updated here, every later
        // event naming a base other than A clears again.
        if (mBaseSelectedEvent.mBaseName != null &&
                !mBaseSelectedEvent.mBaseName.equals(mSelectedBaseName))
        {
            clearThresholdTable();
        }
    }

    @Subscribe
    public void onCurveElementSelectedEvent(CalElementSelectedEvent event)
    {
        onCalCurveElementSelected(event.mElement, event.mBeamIndex, event.mIsSelected);
    }

    @Subscribe
    public void onDisplayHomeEvent(ReturnHomeEvent event)
    {
        clearThresholdTable();
    }

    public void refresh()
    {
        // Apply Factor is offered only outside LIBZ, in alloy or mining mode; this changes
        // visibility, while enableApplyFactor controls whether the button is enabled.
        mApplyFactor.setVisible(!BaseFrame.isLIBZ() && (BaseFrame.isAlloyBasedMode() || BaseFrame.isMining()));
        mImportDefault.setText(BaseFrame.isAlloyBasedMode() ? "Import Default" : "Create New");
    }

    public void clearThresholdTable()
    {
        // Does nothing before setController or while no table is loaded. Clearing goes through the
        // controller, then fireTableStructureChanged makes the view rebuild its columns and rows.
        if (mThresholdTableModel != null && mThresholdTableModel.getThresholdTable() != null) {
            mController.clearTable(mThresholdTableModel.getThresholdTable());
            mThresholdTableModel.fireTableStructureChanged();
        }
    }

    @Override
    public String getBase(Object thresholdTable, int rowIndex)
    {
        return mController.getBase(thresholdTable, rowIndex);
    }

    @Override
    public int getElement(Object thresholdTable, int rowIndex)
    {
        return mController.getElement(thresholdTable, rowIndex);
    }

    @Override
    public double getDouble(Object thresholdTable, int rowIndex, int columnIndex)
    {
        return mController.getDouble(thresholdTable, rowIndex, columnIndex);
    }

    @Override
    public int getRowCount(Object thresholdTable)
    {
        return mController.getRowCount(thresholdTable);
    }

    @Override
    public int getBeamValue(Object thresholdTable, int rowIndex)
    {
        return mController.getBeamValue(thresholdTable, rowIndex);
    }

    @Override
    public double getThresholdValue(Object thresholdTable, int rowIndex)
    {
        return mController.getThresholdValue(thresholdTable, rowIndex);
    }

    @Override
    public double getNSigmaValue(Object thresholdTable, int rowIndex)
    {
        return mController.getNSigmaValue(thresholdTable, rowIndex);
    }

    @Override
    public double getChemAdjustSlopeValue(Object thresholdTable, int rowIndex)
    {
        return mController.getChemAdjustSlopeValue(thresholdTable, rowIndex);
    }

    @Override
    public double getChemAdjustOffsetValue(Object thresholdTable, int rowIndex)
    {
        return mController.getChemAdjustOffsetValue(thresholdTable, rowIndex);
    }

    @Override
    public int getAlgorithm(Object thresholdTable, int rowIndex)
    {
        return mController.getAlgorithm(thresholdTable, rowIndex);
    }

    /**
     * Edits committed in the table go straight to the controller's table, so export and Apply
     * Factor see them without any separate save step.
     */
    @Override
    public void setBeamValue(Object thresholdTable, int rowIndex, int val)
    {
        mController.setBeamValue(thresholdTable, rowIndex, val);
    }

    @Override
    public void setThresholdValue(Object thresholdTable, int rowIndex, double val)
    {
        mController.setThresholdValue(thresholdTable, rowIndex, val);
    }

    @Override
    public void setNSigmaValue(Object thresholdTable, int rowIndex, double val)
    {
        mController.setNSigmaValue(thresholdTable, rowIndex, val);
    }

    @Override
    public void setChemAdjustSlopeValue(Object thresholdTable, int rowIndex, double val)
    {
        mController.setChemAdjustSlopeValue(thresholdTable, rowIndex, val);
    }

    @Override
    public void setChemAdjustOffsetValue(Object thresholdTable, int rowIndex, double val)
    {
        mController.setChemAdjustOffsetValue(thresholdTable, rowIndex, val);
    }

    @Override
    public void setAlgorithm(Object thresholdTable, int rowIndex, int val)
    {
        mController.setAlgorithm(thresholdTable, rowIndex, val);
    }
}
