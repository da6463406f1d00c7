/*
 * A Swing panel for picking two calibration template files and comparing them. Choosing a file
 * stores it in mFile1 or mFile2 and resets the results. The action button then asks the controller
 * to load the first file alone, or to compare both. Results come back as a CalibrationDiffEvent
 * through a Guava EventBus subscription; it is rebuilt into a tree of group folders and entity
 * nodes. Selecting tree nodes calls onNodeSelected, which fills the colored result table with the
 * matching field differences. The button does nothing until setController has supplied a
 * controller.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.Subscribe;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.components.CalTemplateDiffTreeNode;
import com.jalradex.components.CalTemplateDiffTreeViewPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBLabel;
import com.jalradex.events.CalibrationDiffEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCompareTemplatesControllerInterface;
import com.jalradex.uimodel.CalibrationCompareResultTableModel;
import com.jalradex.utils.DiffUtils;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Acts as its own tree-view callback, so that selections in mTreeViewPanel come back to
 * onNodeSelected in this class.
 */
public class CalCompareTemplatesPanel extends BasePanel
        implements DisplayInterface, BaseControllerInterface.ControllerInterface, CalTemplateDiffTreeViewPanel.CalTemplateDiffTreeViewCallback {

    /**
     * Created when the field is initialised, so the constructor can register the listener and set
     * the placeholder root before anything else runs; being final, it is never null in
     * doResultCleanup.
     */
    private final CalTemplateDiffTreeViewPanel mTreeViewPanel = new CalTemplateDiffTreeViewPanel();
    /**
     * Each wraps one path label, so a long path can scroll inside a fixed-height box;
     * setScrollPaneRightAlignment uses them to show the end of the path.
     */
    private JScrollPane mScrollPane1, mScrollPane2;
    private PBLabel mFilePath1Label, mFilePath2Label;
    /**
     * A null file means that slot has not been chosen yet. mFile1 alone means load; mFile1
     * together with mFile2 means compare.
     */
    private File mFile1, mFile2;
    /**
     * Both its label and its enabled state are derived from mFile1 and mFile2, in doSelectFile and
     * onHide.
     */
    private PBButton mActionButton;
    private CalibrationCompareResultTableModel mResultModel;
    private CalCompareTemplatesControllerInterface mController;
    /**
     * Used as a tree folder label, as a marker in addFieldsRootNode that suppresses child field
     * nodes, and in the summary row label in onNodeSelected; keep all three uses in step.
     */
    private static final String CALIBRATION_LOCATIONS_ROOT_NAME = "Calibration Locations";

    public CalCompareTemplatesPanel() {
        super(new MigLayout("fill"));

        mTreeViewPanel.addListener(this);

        // initially show a placeholder root node
        mTreeViewPanel.setRootNode(new CalTemplateDiffTreeNode("Choose files to compare  ->"));

        // "split 2, flowy" stacks the file row and the result table vertically in one cell, and
        // only the table pushes to take the spare height.
        JPanel rightPanel = new JPanel(new MigLayout("fill, insets 0"));
        rightPanel.add(createChooseFilesPanel(), "growx, split 2, flowy");
        rightPanel.add(createResultPanel(), "push, grow, flowy");

        // The tree is on the left and the file row plus table on the right; the true flag turns on
        // continuous layout while dragging the divider.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, mTreeViewPanel, rightPanel);
        // A weight of 0.2 gives the tree 20% of any extra width when the split pane is resized,
        // and the right side 80%.
        splitPane.setResizeWeight(0.2f);

        add(splitPane, "push, grow");
    }

    @Override
    public void setController( BaseControllerInterface cntrl ) {
        // The cast requires the comparison controller type; any other controller throws
        // ClassCastException here. Registering back lets the controller call into this panel.
        mController = (CalCompareTemplatesControllerInterface) cntrl;
        mController.setControllerInterface(this);
    }

    @Override
    public void onDisplay() {
        // nothing to do
    }

    /**
     * Returns the panel to its starting state (no files, disabled "Compare" button, placeholder
     * tree, empty table), so reopening it never shows an old comparison.
     */
    @Override
    public void onHide() {
        if (mFilePath1Label != null)
            mFilePath1Label.setText("");
        if (mFilePath2Label != null)
            mFilePath2Label.setText("");
        mFile1 = null;
        mFile2 = null;
        mActionButton.setEnabled(false);
        mActionButton.setText("Compare");
        doResultCleanup();
    }

    private JPanel createChooseFilesPanel() {
        JPanel panel = new JPanel(new MigLayout("fill, ins 0"));

        mFilePath1Label = new PBLabel("");
        mFilePath2Label = new PBLabel("");

        // The gray line and the 10px side padding go on the scroll panes rather than the labels,
        // so the frame stays fixed while the path text scrolls inside it.
        Border labelBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.lightGray),
                BorderFactory.createEmptyBorder(0, 10, 0, 10));
        mFilePath1Label.setBorder(BorderFactory.createEmptyBorder());
        mFilePath2Label.setBorder(BorderFactory.createEmptyBorder());

        mScrollPane1 = UiUtils.addScrollPane(mFilePath1Label);
        mScrollPane2 = UiUtils.addScrollPane(mFilePath2Label);
        mScrollPane1.setBorder(labelBorder);
        mScrollPane2.setBorder(labelBorder);

        PBButton chooseFile1Button = new PBButton("Choose File 1");
        PBButton chooseFile2Button = new PBButton("Choose File 2");
        chooseFile1Button.addActionListener(e -> doSelectFile(true));
        chooseFile2Button.addActionListener(e -> doSelectFile(false));

        mActionButton = new PBButton("Compare");
        mActionButton.setBackground(BaseFrame.ICE_BLUE);
        mActionButton.setForeground(Color.WHITE);
        mActionButton.setFont(new Font("Helvetica", Font.BOLD, 12));
        mActionButton.setEnabled(false);
        // Both files set means compare, and only File 1 set means load it. With File 1 missing
        // nothing happens; doSelectFile keeps the button disabled in that case anyway.
        mActionButton.addActionListener(e -> {
            if (mFile1 != null) {
                if (mFile2 != null) {
                    doCompareTemplates();
                } else {
                    doLoadTemplate(mFile1);
                }
            }
        });

        // All five controls share one 30px-high row: path 1, its chooser, the stretching action
        // button, path 2, its chooser. Each path box is at least 13% and at most 33% wide.
        panel.add(mScrollPane1, "h 30:30:30, w 13%:33%:33%");
        panel.add(chooseFile1Button, "h 30:30:30");
        panel.add(mActionButton, "pushx, growx, h 30:30:30");
        panel.add(mScrollPane2, "h 30:30:30, w 13%:33%:33%");
        panel.add(chooseFile2Button, "h 30:30:30");

        return panel;
    }

    private JPanel createResultPanel() {
        mResultModel = new CalibrationCompareResultTableModel();
        // prepareRenderer is overridden so every cell is colored by the DiffType of its row's
        // DiffItem.
        JTable table = new JTable(mResultModel) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                // The casts rely on the cell renderers being JLabel-based, as
                // DefaultTableCellRenderer is. The first column (the name) is left-aligned and the
                // value columns are centered.
                Component comp = super.prepareRenderer(renderer, row, col);
                ((JLabel) comp).setHorizontalAlignment((col == 0) ? SwingConstants.LEFT : SwingConstants.CENTER);
                ((JLabel) comp).setBorder(new EmptyBorder(0, 10, 0, 10));

                // set colors
                DiffUtils.DiffItem diffItem = mResultModel.getDiffItemAt(row);
                // A row with no DiffItem keeps the renderer's default colors. Otherwise Identical
                // gets a pale green background and every other type pale red; text is medium green
                // for Added, medium red for Deleted and black otherwise. Example: a Changed row
                // shows black text on pale red.
                if (diffItem != null) {
                    DiffUtils.DiffType diffType = diffItem.mDiffType;
                    comp.setBackground((diffType == DiffUtils.DiffType.Identical) ? BaseFrame.PALE_GREEN : BaseFrame.PALE_RED);
                    comp.setForeground((diffType == DiffUtils.DiffType.Added) ? BaseFrame.MEDIUM_GREEN :
                            (diffType == DiffUtils.DiffType.Deleted) ? BaseFrame.MEDIUM_RED : Color.BLACK);
                }
                return comp;
            }
        };
        // Column widths follow the panel width, and the 30px header height matches the 30px row
        // height.
        table.setAutoCreateColumnsFromModel(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.getTableHeader().setFont(new Font("Helvetica", Font.BOLD, 11));
        table.getTableHeader().setPreferredSize(new Dimension(0, 30));
        table.setRowHeight(30);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.lightGray));

        // The 10px top inset separates the table from the file row above it.
        JPanel panel = new JPanel(new MigLayout("fill, insets 10 0 0 0"));
        panel.add(scrollPane, "push, grow");

        return panel;
    }

    /**
     * Called from onHide and after every accepted file choice, so results of an earlier pair never
     * sit next to newly chosen paths.
     */
    private void doResultCleanup() {
        if (mTreeViewPanel != null) {
            mTreeViewPanel.clearAll();
            mTreeViewPanel.setRootNode(new CalTemplateDiffTreeNode("Choose files to compare  ->"));
        }
        if (mResultModel != null) {
            mResultModel.setItems(new ArrayList<>());
        }
    }

    private void doSelectFile(boolean firstFile) {
        // Starts in the directory remembered in the shared configs, which is updated below after
        // each accepted choice.
        JFileChooser chooser = new JFileChooser(BaseFrame.mConfigs.lastCalTemplateCompareDirectory);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(firstFile ? "Select File 1" : "Select File 2");
        int retval = chooser.showDialog(BaseFrame.mLayeredPane, "Select");

        // Cancel or an error leaves the files, labels and current results untouched.
        if (retval != JFileChooser.APPROVE_OPTION) return;

        doResultCleanup();
        if (firstFile) {
            mFile1 = chooser.getSelectedFile();
            mFilePath1Label.setText(mFile1.getAbsolutePath());
            // Scrolls the label to its right end so the file name, not the start of the directory
            // path, is visible.
            setScrollPaneRightAlignment(mScrollPane1);
            BaseFrame.mConfigs.lastCalTemplateCompareDirectory = mFile1.getParent();
        } else {
            mFile2 = chooser.getSelectedFile();
            mFilePath2Label.setText(mFile2.getAbsolutePath());
            setScrollPaneRightAlignment(mScrollPane2);
            BaseFrame.mConfigs.lastCalTemplateCompareDirectory = mFile2.getParent();
        }
        // Example: choosing File 2 first leaves the button disabled with "Compare"; choosing File
        // 1 alone gives "Load"; with both chosen it is enabled and reads "Compare".
        mActionButton.setEnabled(mFile1 != null);
        mActionButton.setText((mFile1 != null && mFile2 == null) ? "Load" : "Compare");
    }

    /**
     * Sends a single File as the payload of the load action; it is silently skipped while no
     * controller is set.
     */
    private void doLoadTemplate(File file) {
        if (mController != null && file != null) {
            mController.onActionEvent(BaseControllerInterface.ActionEvent.ON_LOAD_CALIBRATION_TEMPLATE_CLICKED, file);
        }
    }

    /**
     * Sends a two-element File array in chooser order, File 1 then File 2, with the compare
     * action.
     */
    private void doCompareTemplates() {
        if (mController != null) {
            File[] files = {mFile1, mFile2};
            mController.onActionEvent(BaseControllerInterface.ActionEvent.ON_COMPARE_CALIBRATION_TEMPLATES_CLICKED, files);
        }
    }

    /**
     * Rebuilds the whole tree on each event. A null event or null diff leaves only the "Comparison
     * result:" root. The order is top-level fields, Models (each with fields, Standards, Curves,
     * Result IDs, FP Elements, XCal offsets, beam priorities, inverse matrix setups), Acquisition
     * Parameters, then Beam Settings.
     */
    @Subscribe
    public void CalibrationDiffEvent(CalibrationDiffEvent event) {
        mTreeViewPanel.clearAll();
        CalTemplateDiffTreeNode rootNode = new CalTemplateDiffTreeNode("Comparison result:");

        if (event != null && event.mDiff != null) {
            DiffUtils.TemplateDiff diff = event.mDiff;
            addFieldNodes(rootNode, diff.mItems);

            // Models
            if (diff.mModels != null) {
                // Only null is checked here, so an empty model list still produces a "Models"
                // folder with no children. The folder's BaseDiff carries one summary row per
                // model, which is what selecting it shows.
                DiffUtils.BaseDiff modelsDiffRoot = getRootBaseDiffItem("Models", diff.mModels);
                CalTemplateDiffTreeNode modelsRootNode = new CalTemplateDiffTreeNode(modelsDiffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, modelsDiffRoot.mName);

                for (DiffUtils.ModelDiff modelDiff : diff.mModels) {
                    CalTemplateDiffTreeNode modelNode = new CalTemplateDiffTreeNode(modelDiff, true, CalTemplateDiffTreeNode.NodeType.Model, modelDiff.mName);
                    addFieldNodes(modelNode, modelDiff.mItems);

                    // Standards
                    if (modelDiff.mStandards != null && !modelDiff.mStandards.isEmpty()) {
                        DiffUtils.BaseDiff standardsDiffRoot = getRootBaseDiffItem("Standards", modelDiff.mStandards);
                        CalTemplateDiffTreeNode standardsRootNode = new CalTemplateDiffTreeNode(standardsDiffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, standardsDiffRoot.mName);

                        for (DiffUtils.StandardDiff standardDiff : modelDiff.mStandards) {
                            CalTemplateDiffTreeNode standardNode = new CalTemplateDiffTreeNode(standardDiff, true, CalTemplateDiffTreeNode.NodeType.Standard, standardDiff.mName);
                            addFieldNodes(standardNode, standardDiff.mItems);

                            // Assays
                            addLastLevelRootNode(standardNode, "Assays", CalTemplateDiffTreeNode.NodeType.Assay, standardDiff.mAssays);

                            // Calibration Locations
                            addFieldsRootNode(standardNode, CALIBRATION_LOCATIONS_ROOT_NAME, standardDiff.mCalibrationLocations);

                            standardsRootNode.add(standardNode);
                        }
                        modelNode.add(standardsRootNode);
                    }

                    // Curves
                    if (modelDiff.mCurves != null && !modelDiff.mCurves.isEmpty()) {
                        // The folder label depends on BaseFrame.isLIBZ(): "Curves" versus
                        // "Empirical Curves". Region labels below switch the same way, and
                        // onNodeSelected uses matching "[]" labels.
                        DiffUtils.BaseDiff curvesDiffRoot = getRootBaseDiffItem(BaseFrame.isLIBZ() ? "Curves" : "Empirical Curves", modelDiff.mCurves);
                        CalTemplateDiffTreeNode curvesRootNode = new CalTemplateDiffTreeNode(curvesDiffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, curvesDiffRoot.mName);

                        for (DiffUtils.CurveDiff curveDiff : modelDiff.mCurves) {
                            CalTemplateDiffTreeNode curveNode = new CalTemplateDiffTreeNode(curveDiff, true, CalTemplateDiffTreeNode.NodeType.Curve, curveDiff.mName);
                            addFieldNodes(curveNode, curveDiff.mItems);

                            // Regions
                            if (curveDiff.mRegions != null && !curveDiff.mRegions.isEmpty()) {
                                DiffUtils.BaseDiff regionsDiffRoot = getRootBaseDiffItem("Regions", curveDiff.mRegions);
                                CalTemplateDiffTreeNode regionsRootNode = new CalTemplateDiffTreeNode(regionsDiffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, regionsDiffRoot.mName);

                                for (DiffUtils.RegionDiff regionDiff : curveDiff.mRegions) {
                                    CalTemplateDiffTreeNode regionNode = new CalTemplateDiffTreeNode(regionDiff, true, CalTemplateDiffTreeNode.NodeType.Region, regionDiff.mName);
                                    addFieldNodes(regionNode, regionDiff.mItems);

                                    addFieldsRootNode(regionNode, (BaseFrame.isLIBZ() ? "Coefficients" : "SGolay Coefficients"), regionDiff.mCoefficients);
                                    addFieldsRootNode(regionNode, (BaseFrame.isLIBZ() ? "Wave Length Range" : "Range"), regionDiff.mWaveLengthRange);

                                    // SGolay Params
                                    addFieldsRootNode(regionNode, "SGolay Params", regionDiff.mSgolayParams);

                                    regionsRootNode.add(regionNode);
                                }
                                curveNode.add(regionsRootNode);
                            }

                            // Coefficients
                            addFieldsRootNode(curveNode, "Coefficients", curveDiff.mCoefficients);
                            addFieldsRootNode(curveNode, "irRange", curveDiff.mIrRange);

                            // Excluded Standards
                            addFieldsRootNode(curveNode, "Excluded Standards", curveDiff.mExcludedStandards);

                            curvesRootNode.add(curveNode);
                        }

                        modelNode.add(curvesRootNode);
                    }

                    // Result ids
                    if (modelDiff.mResultIds != null && !modelDiff.mResultIds.isEmpty()) {
                        addFieldsRootNode(modelNode, "Results IDs", modelDiff.mResultIds);
                    }

                    // FP elements
                    if (modelDiff.mFpElements != null && !modelDiff.mFpElements.isEmpty()) {
                        addFieldsRootNode(modelNode, "FP Elements", modelDiff.mFpElements);
                    }

                    // Xcal offset elements
                    if (modelDiff.mXcalOffsetElements != null && !modelDiff.mXcalOffsetElements.isEmpty()) {
                        addLastLevelRootNode(modelNode, "XCal Offset Elements", CalTemplateDiffTreeNode.NodeType.XcalOffsetElements, modelDiff.mXcalOffsetElements);
                    }

                    // Element Beam Priorities
                    if (modelDiff.mElementBeamPriorities != null && !modelDiff.mElementBeamPriorities.isEmpty()) {
                        addLastLevelRootNode(modelNode, "Element Beam Priorities", CalTemplateDiffTreeNode.NodeType.ElementBeamPriority, modelDiff.mElementBeamPriorities );
                    }

                    // Inverse Matrix Setups
                    if (modelDiff.mInverseMatrixSetups != null && !modelDiff.mInverseMatrixSetups.isEmpty()) {
                        DiffUtils.BaseDiff inverseMatrixDiffRoot = getRootBaseDiffItem("Inverse Matrix Setups", modelDiff.mInverseMatrixSetups);
                        CalTemplateDiffTreeNode inverseMatrixRootNode = new CalTemplateDiffTreeNode(inverseMatrixDiffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, inverseMatrixDiffRoot.mName);

                        for (DiffUtils.InverseMatrixSetupsDiff inverseMatrixDiff : modelDiff.mInverseMatrixSetups) {
                            CalTemplateDiffTreeNode inverseMatrixNode = new CalTemplateDiffTreeNode(inverseMatrixDiff, true, CalTemplateDiffTreeNode.NodeType.InverseMatrixSetups, inverseMatrixDiff.mName);
                            addFieldNodes(inverseMatrixNode, inverseMatrixDiff.mItems);

                            // Inverse Matrix Params
                            if (inverseMatrixDiff.mInverseMatrixParams != null && !inverseMatrixDiff.mInverseMatrixParams.isEmpty()) {
                                DiffUtils.BaseDiff imParamsDiffRoot = getRootBaseDiffItem("Params", inverseMatrixDiff.mInverseMatrixParams);
                                CalTemplateDiffTreeNode imParamsRootNode = new CalTemplateDiffTreeNode(imParamsDiffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, imParamsDiffRoot.mName);

                                for (DiffUtils.InverseMatrixParamsDiff imParamsDiff : inverseMatrixDiff.mInverseMatrixParams) {
                                    CalTemplateDiffTreeNode imParamsNode = new CalTemplateDiffTreeNode(imParamsDiff, true, CalTemplateDiffTreeNode.NodeType.InverseMatrixParams, imParamsDiff.mName);
                                    addFieldNodes(imParamsNode, imParamsDiff.mItems);
                                    imParamsRootNode.add(imParamsNode);
                                }
                                inverseMatrixNode.add(imParamsRootNode);
                            }

                            // Matrix
                            addFieldsRootNode(inverseMatrixNode, "Matrix", inverseMatrixDiff.mMatrix);

                            // Air Rates
                            addFieldsRootNode(inverseMatrixNode, "Air Rates", inverseMatrixDiff.mAirRates);

                            inverseMatrixRootNode.add(inverseMatrixNode);
                        }
                        modelNode.add(inverseMatrixRootNode);
                    }

                    modelsRootNode.add(modelNode);
                }
                rootNode.add(modelsRootNode);
            }

            // Acquisition Parameters
            addFieldsRootNode(rootNode, "Acquisition Parameters", diff.mAcquisitionParameters);

            // Beam Settings
            if (diff.mBeamSettings != null && !diff.mBeamSettings.isEmpty()) {
                DiffUtils.BaseDiff beamSettingsDiffRoot = getRootBaseDiffItem("Beam Settings", diff.mBeamSettings);
                CalTemplateDiffTreeNode beamSettingsRootNode = new CalTemplateDiffTreeNode(beamSettingsDiffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, beamSettingsDiffRoot.mName);

                for (DiffUtils.BeamSettingsDiff beamSettingsDiff : diff.mBeamSettings) {
                    CalTemplateDiffTreeNode beamSettingsNode = new CalTemplateDiffTreeNode(beamSettingsDiff, true, CalTemplateDiffTreeNode.NodeType.BeamSettings, beamSettingsDiff.mName);
                    addFieldNodes(beamSettingsNode, beamSettingsDiff.mItems);
                    beamSettingsRootNode.add(beamSettingsNode);
                }
                rootNode.add(beamSettingsRootNode);
            }
        }
        mTreeViewPanel.setRootNode(rootNode);
    }

    /**
     * Builds the table from every selected node, in selection order; a parent and its child both
     * selected give repeated rows. Field nodes add their own DiffItem. BaseDiff nodes add their
     * items, plus one "[]" summary row per non-empty child group for known kinds. Any other node
     * adds nothing, and a null or empty selection leaves the table as it was.
     */
    @Override
    public void onNodeSelected(ArrayList<CalTemplateDiffTreeNode> selectedNodes) {
        if(selectedNodes != null && !selectedNodes.isEmpty()) {
            List<DiffUtils.DiffItem> diffList = new ArrayList<>();

            for (CalTemplateDiffTreeNode selectedNode : selectedNodes) {
                if (selectedNode.getType() == CalTemplateDiffTreeNode.NodeType.Field) {
                    // Field nodes always carry a DiffItem, because addFieldNodes is the only place
                    // that creates them.
                    DiffUtils.DiffItem diffItem = (DiffUtils.DiffItem) selectedNode.getUserObject();
                    diffList.add(diffItem);
                } else if (selectedNode.getUserObject() instanceof DiffUtils.BaseDiff) {
                    // For a folder built by getRootBaseDiffItem, these items are the per-child
                    // summaries; for an entity node they are its own field differences.
                    diffList.addAll((((DiffUtils.BaseDiff)selectedNode.getUserObject()).mItems));

                    if (selectedNode.getUserObject() instanceof DiffUtils.ModelDiff) {
                        DiffUtils.ModelDiff diff = (DiffUtils.ModelDiff) selectedNode.getUserObject();
                        addBaseDiffItemsIfExists(diffList, diff.mStandards, "Standards []");
                        addBaseDiffItemsIfExists(diffList, diff.mCurves, BaseFrame.isLIBZ() ? "Curves []" : "Empirical Curves []");
                        addDiffItemsIfExists(diffList, diff.mResultIds, "Result IDs []");
                        addDiffItemsIfExists(diffList, diff.mFpElements, "FP Elements []");
                        addBaseDiffItemsIfExists(diffList, diff.mXcalOffsetElements, "XCal Offset Elements []");
                        addBaseDiffItemsIfExists(diffList, diff.mElementBeamPriorities, "Element Beam Priorities []");
                        addBaseDiffItemsIfExists(diffList, diff.mInverseMatrixSetups, "Inverse Matrix Setups []");

                    } else if (selectedNode.getUserObject() instanceof DiffUtils.StandardDiff) {
                        DiffUtils.StandardDiff diff = (DiffUtils.StandardDiff) selectedNode.getUserObject();
                        addBaseDiffItemsIfExists(diffList, diff.mAssays, "Assays []");
                        addDiffItemsIfExists(diffList, diff.mCalibrationLocations, CALIBRATION_LOCATIONS_ROOT_NAME + " []");

                    } else if (selectedNode.getUserObject() instanceof DiffUtils.CurveDiff) {
                        DiffUtils.CurveDiff diff = (DiffUtils.CurveDiff) selectedNode.getUserObject();
                        addBaseDiffItemsIfExists(diffList, diff.mRegions, "Regions []");
                        addDiffItemsIfExists(diffList, diff.mCoefficients, "Coefficients []");
                        addDiffItemsIfExists(diffList, diff.mIrRange, "irRange []");
                        addDiffItemsIfExists(diffList, diff.mExcludedStandards, "Excluded Standards []");

                    } else if (selectedNode.getUserObject() instanceof DiffUtils.RegionDiff) {
                        DiffUtils.RegionDiff diff = (DiffUtils.RegionDiff) selectedNode.getUserObject();
                        addDiffItemsIfExists(diffList, diff.mWaveLengthRange, (BaseFrame.isLIBZ() ? "Wave Length Range []" : "Range []"));
                        addDiffItemsIfExists(diffList, diff.mCoefficients, (BaseFrame.isLIBZ() ? "Coefficients []" : "SGolay Coefficients []"));
                        addDiffItemsIfExists(diffList, diff.mSgolayParams, "SGolay Params []");

                    } else if (selectedNode.getUserObject() instanceof DiffUtils.InverseMatrixSetupsDiff) {
                        DiffUtils.InverseMatrixSetupsDiff diff = (DiffUtils.InverseMatrixSetupsDiff) selectedNode.getUserObject();
                        addBaseDiffItemsIfExists(diffList, diff.mInverseMatrixParams, "Inverse Matrix Params []");
                        addDiffItemsIfExists(diffList, diff.mMatrix, "Matrix []");
                        addDiffItemsIfExists(diffList, diff.mAirRates, "Air Rates []");
                    }
                }
            }
            mResultModel.setItems(diffList);
        }
    }

    /**
     * Adds a single summary row named name, with empty values, typed by getBaseDiffItemType over
     * the group; a null or empty group adds nothing.
     */
    private void addBaseDiffItemsIfExists(List<DiffUtils.DiffItem> diffListOriginal, List<? extends DiffUtils.BaseDiff> diffListToAdd, String name) {
        if (diffListToAdd != null && !diffListToAdd.isEmpty()) {
            diffListOriginal.add(getDiffItem(name, getBaseDiffItemType(diffListToAdd)));
        }
    }

    private void addDiffItemsIfExists(List<DiffUtils.DiffItem> diffListOriginal, List<DiffUtils.DiffItem> diffListToAdd, String name) {
        if (diffListToAdd != null && !diffListToAdd.isEmpty()) {
            diffListOriginal.add(getDiffItem(name, getDiffItemType(diffListToAdd)));
        }
    }

    /**
     * Both value strings are empty, so a summary row shows only its name and its status color.
     */
    private DiffUtils.DiffItem getDiffItem(String name, DiffUtils.DiffType type) {
        return new DiffUtils.DiffItem(name, "", "", type);
    }

    /**
     * Returns Identical when every entry is Identical, or when the list is null or empty.
     * Otherwise it returns Added if all are Added, Deleted if all are Deleted, else Changed.
     * Example: [Added, Added] gives Added; [Added, Identical] gives Changed; [Deleted, Added]
     * gives Changed.
     */
    private DiffUtils.DiffType getBaseDiffItemType(List<? extends DiffUtils.BaseDiff> diffList) {
        DiffUtils.DiffType diffType = DiffUtils.DiffType.Identical;
        if (diffList != null) {
            for (DiffUtils.BaseDiff diff : diffList) {
                if (diff.mType != DiffUtils.DiffType.Identical) {
                    diffType = DiffUtils.DiffType.Changed;
                    break;
                }
            }
        }
        diffType = (diffType == DiffUtils.DiffType.Changed) ? checkAllAddedOrDeletedForBaseDiff(diffList) : diffType;
        return diffType;
    }

    /**
     * Same rule as getBaseDiffItemType, applied to DiffItem.mDiffType instead of BaseDiff.mType.
     */
    private DiffUtils.DiffType getDiffItemType(List<DiffUtils.DiffItem> diffList) {
        DiffUtils.DiffType diffType = DiffUtils.DiffType.Identical;
        if (diffList != null) {
            for (DiffUtils.DiffItem diff : diffList) {
                if (diff.mDiffType != DiffUtils.DiffType.Identical) {
                    diffType = DiffUtils.DiffType.Changed;
                    break;
                }
            }
        }
        diffType = (diffType == DiffUtils.DiffType.Changed) ? checkAllAddedOrDeletedForDiffItems(diffList) : diffType;
        return diffType;
    }

    /**
     * Adds one Field node per item, labelled with the item's field name; these are the only nodes
     * onNodeSelected treats as single rows.
     */
    private void addFieldNodes(CalTemplateDiffTreeNode node, List<DiffUtils.DiffItem> items) {
        if (items != null && !items.isEmpty()) {
            for (DiffUtils.DiffItem diffItem : items ) {
                node.add(new CalTemplateDiffTreeNode(diffItem, false, CalTemplateDiffTreeNode.NodeType.Field, diffItem.mFieldName));
            }
        }
    }

    /**
     * The folder's BaseDiff holds all the items, so selecting it lists them even for calibration
     * locations. Those get no child field nodes and stay a single folder entry in the tree.
     */
    private void addFieldsRootNode(CalTemplateDiffTreeNode rootNode, String rootName, List<DiffUtils.DiffItem> items) {
        if (items != null && !items.isEmpty()) {
            DiffUtils.BaseDiff diffRoot = getRootBaseDiffItemSimple(rootName, items);
            CalTemplateDiffTreeNode fieldsRootNode = new CalTemplateDiffTreeNode(diffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, diffRoot.mName);

            if (!rootName.equals(CALIBRATION_LOCATIONS_ROOT_NAME)) {
                addFieldNodes(fieldsRootNode, items);
            }
            rootNode.add(fieldsRootNode);
        }
    }

    /**
     * The summary root is built even for an empty list, but it is attached to parentNode only when
     * the list is non-empty. Every child gets the given node type and its own field leaves.
     */
    private void addLastLevelRootNode(CalTemplateDiffTreeNode parentNode, String name, CalTemplateDiffTreeNode.NodeType type, List<? extends DiffUtils.BaseDiff> diffList) {
        DiffUtils.BaseDiff diffRoot = getRootBaseDiffItem(name, diffList);
        CalTemplateDiffTreeNode rootNode = new CalTemplateDiffTreeNode(diffRoot, true, CalTemplateDiffTreeNode.NodeType.Root, diffRoot.mName);

        if (diffList != null && !diffList.isEmpty()) {
            for (DiffUtils.BaseDiff diff : diffList) {
                CalTemplateDiffTreeNode node = new CalTemplateDiffTreeNode(diff, true, type, diff.mName);
                addFieldNodes(node, diff.mItems);
                rootNode.add(node);
            }
            parentNode.add(rootNode);
        }
    }

    /**
     * Makes one summary DiffItem per child. value1 is empty and value2 holds the type name for
     * non-identical children. Example: A Identical and B Deleted give (A,"","",Identical) and
     * (B,"","Deleted",Deleted); the folder becomes Changed because only one of the two is Deleted.
     */
    private DiffUtils.BaseDiff getRootBaseDiffItem(String rootName, List<? extends DiffUtils.BaseDiff> diffList) {
        boolean isIdentical = true;
        List<DiffUtils.DiffItem> items = new ArrayList<>();

        if (diffList != null) {
            for (DiffUtils.BaseDiff diff : diffList) {
                String value1 = "", value2 = "";

                if (diff.mType != DiffUtils.DiffType.Identical) {
                    isIdentical = false;
                    value2 = diff.mType.name();
                }

                String displayName = diff.mName;
                // Assay rows instead show their field values joined with ", ", skipping
                // atomicNumber. Example: items atomicNumber, 1, 2 give "1, 2". Each assay name
                // must parse as an integer atomic number, or parseInt throws
                // NumberFormatException.
                if (rootName.equals("Assays") && !diff.mItems.isEmpty()) {
                    StringBuilder sb1 = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();
                    int size = diff.mItems.size();
                    int i = 0;

                    for (DiffUtils.DiffItem item : diff.mItems) {
                        i++;
                        if (item.mFieldName.equals("atomicNumber")) continue;

                        if (!item.mValue1.isEmpty()) {
                            sb1.append(item.mValue1);
                            if (i < size) sb1.append(", ");
                        }

                        if (!item.mValue2.isEmpty()) {
                            sb2.append(item.mValue2);
                            if (i < size) sb2.append(", ");
                        }
                    }

                    // An Added assay has no value in the first template and a Deleted one none in
                    // the second, so that column is blanked.
                    value1 = diff.mType == DiffUtils.DiffType.Added ? "" : sb1.toString();
                    value2 = diff.mType == DiffUtils.DiffType.Deleted ? "" : sb2.toString();

                    // sb1 is reused for the display name, for example "<name> (<element>)", only
                    // after its joined values have been copied into value1.
                    sb1.delete(0, sb1.length());
                    sb1.append(diff.mName).append( " (" ).append(AtomicElement.getElementByAtomicNum(Integer.parseInt(diff.mName))).append(")");
                    displayName = sb1.toString();
                }

                items.add(new DiffUtils.DiffItem(displayName, value1, value2, diff.mType));
            }
        }

        DiffUtils.DiffType diffType = DiffUtils.DiffType.Identical;
        if (!isIdentical) {
            diffType = checkAllAddedOrDeletedForBaseDiff(diffList);
        }
        return getRootBaseDiffItem(rootName, items, diffType);
    }

    /**
     * diffList is iterated without a null check; the only caller, addFieldsRootNode, passes
     * non-empty lists only.
     */
    private DiffUtils.BaseDiff getRootBaseDiffItemSimple(String rootName, List<DiffUtils.DiffItem> diffList) {
        boolean isIdentical = true;

        for (DiffUtils.DiffItem diff : diffList) {
            if (diff.mDiffType != DiffUtils.DiffType.Identical) {
                isIdentical = false;
                break;
            }
        }

        DiffUtils.DiffType diffType = DiffUtils.DiffType.Identical;
        if (!isIdentical) {
            diffType = checkAllAddedOrDeletedForDiffItems(diffList);
        }

        return getRootBaseDiffItem(rootName, diffList, diffType);
    }

    /**
     * Wraps the items in a new BaseDiff under the given name and type; this synthetic object is
     * the user object of every folder node in the tree.
     */
    private DiffUtils.BaseDiff getRootBaseDiffItem(String rootName, List<DiffUtils.DiffItem> items, DiffUtils.DiffType diffType) {
        DiffUtils.BaseDiff baseDiff = new DiffUtils.BaseDiff();
        baseDiff.mName = rootName;
        baseDiff.mType = diffType;
        baseDiff.mItems.addAll(items);
        return baseDiff;
    }

    /**
     * Callers only get here after finding a non-Identical entry, so the list is non-empty. For an
     * empty list both counts would equal 0 and the result would be Added. Example: 3 items with 3
     * Added give Added; 2 Deleted and 1 Added give Changed.
     */
    private DiffUtils.DiffType checkAllAddedOrDeletedForDiffItems(List<DiffUtils.DiffItem> diffList) {
        DiffUtils.DiffType diffType = DiffUtils.DiffType.Changed;

        int totalSize = diffList.size(), addedCount = 0, deletedCount = 0;
        for (DiffUtils.DiffItem diff : diffList) {
            if (diff.mDiffType == DiffUtils.DiffType.Added) addedCount++;
            if (diff.mDiffType == DiffUtils.DiffType.Deleted) deletedCount++;
        }
        boolean allAdded = addedCount == totalSize, allDeleted = deletedCount == totalSize;

        if (allAdded) diffType = DiffUtils.DiffType.Added;
        else if (allDeleted) diffType = DiffUtils.DiffType.Deleted;

        return diffType;
    }

    /**
     * The same counting rule as checkAllAddedOrDeletedForDiffItems, applied to BaseDiff.mType;
     * both callers reach it only after finding a non-Identical entry.
     */
    private DiffUtils.DiffType checkAllAddedOrDeletedForBaseDiff(List<? extends DiffUtils.BaseDiff> diffList) {
        DiffUtils.DiffType diffType = DiffUtils.DiffType.Changed;

        int totalSize = diffList.size(), addedCount = 0, deletedCount = 0;
        for (DiffUtils.BaseDiff diff : diffList) {
            if (diff.mType == DiffUtils.DiffType.Added) addedCount++;
            if (diff.mType == DiffUtils.DiffType.Deleted) deletedCount++;
        }
        boolean allAdded = addedCount == totalSize, allDeleted = deletedCount == totalSize;
        if (allAdded) diffType = DiffUtils.DiffType.Added;
        else if (allDeleted) diffType = DiffUtils.DiffType.Deleted;

        return diffType;
    }

    /**
     * Deferred with invokeLater so the scroll bar has been laid out for the new path text first.
     * Setting it at once could use the maximum left over from the previous text.
     */
    private void setScrollPaneRightAlignment(JScrollPane scrollPane) {
        SwingUtilities.invokeLater(() -> {
            JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
            horizontalScrollBar.setValue(horizontalScrollBar.getMaximum());
        });
    }
}
