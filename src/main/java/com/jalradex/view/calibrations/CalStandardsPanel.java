/*
 * Shows the standards of one calibration model in a sortable, filterable Swing table and lets the
 * user add, edit, remove, import, export and reorder them, choose the calibration unit, and show
 * or hide per-element columns. Guava EventBus subscribers drive the state: a calibration selection
 * clears the panel, a base selection loads the model for that base and its unit category, and
 * element selections add or drop columns. onDisplay builds the table and controls on its first
 * call and refreshes from the controller on every call, so setController must run before
 * onDisplay. Every change to a model goes through updateModel, which saves it via the controller
 * and posts a BaseSelectedEvent tagged with this class's name; this panel ignores that event while
 * other subscribers reload. mModel, mListOfExistingStandards and mTableColumns hold the state that
 * the actions and subscribers share.
 */
package com.jalradex.view.calibrations;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.common.DoubleTableCellEditor;
import com.jalradex.common.NoGroupingTableCellRenderer;
import com.jalradex.common.UnitTypeComboRenderer;
import com.jalradex.components.ChooseStandardPanel;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalElementSelectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.utils.StandardUtils;
import com.jalradex.uimodel.CalStandardsTableModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.FixedColumnTable;
import com.jalradex.IOUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.StandardImportExportUtils;
import com.jalradex.utils.StandardTypeUtils;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;
import com.jalradex.view.standards.StandardEditPanel;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a DisplayInterface, so onDisplay and onHide are called as the panel is shown and hidden,
 * and as the callback of its own ElementControlPanel, whose element toggles arrive in
 * onElementSelected.
 */
public class CalStandardsPanel extends BasePanel implements DisplayInterface, ElementControlPanel.ElementControlInterface
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CalStandardsPanel.class);

    private PBButton mAddNewStandardButton;
    private PBButton mAddFromExistingStandardButton;
    private PBButton mImportFromFileButton;
    private PBButton mExportToFileButton;
    private PBTable mStandardsTable;
    private CalStandardsTableModel mStandardsModel;
    /**
     * Maps an element symbol (the header text before the first space) to its TableColumn. It is
     * filled once in initializeStandardTable, and columns removed from the column model stay here,
     * so they can be re-added later and found again by identity.
     */
    private final Map<String, TableColumn> mTableColumns = new HashMap<>();
    private FixedColumnTable mFixColumnTable;
    private ICalibrationModel mModel;
    /**
     * The element picker shown by doAddAssays; the constructor registers this panel as its
     * callback.
     */
    private final ElementControlPanel mElementControlPanel = new ElementControlPanel(false);
    private PBComboBox<Unit> mUnitCombobox;
    /**
     * True only while onDisplay's refresh or refreshUnitCombobox runs; it stops unit changes from being written to the
     * model.
     */
    private boolean mSettingInitialData;
    /**
     * Set by setDerivative. It is passed to controller lookups and to the edit and choose dialogs,
     * and when true it forces the MassRatio unit category in onBaseSelectedEvent.
     */
    private boolean mIsDerivative;
    /**
     * Local copy of the current model's standards. It is handed to the edit dialogs and rebuilt
     * after every add, edit, delete, import and base selection; doExportToFile uses it only to
     * check whether there is anything to export.
     */
    private final List<IStandard> mListOfExistingStandards = new ArrayList<>();
    private String mBaseName;
    private ApplicationType mApplicationType;
    private String mModeConfigName;
    /**
     * Together with mLastSelectedRow, this is updated by doUpdateCellStandardName on every table
     * model change.
     */
    private String mOldValue = "";
    private int mLastSelectedRow = -1;
    /**
     * Category, units and unit name start at MassRatio and Percent until onBaseSelectedEvent reads
     * them from the selected model.
     */
    private String mSelectedCategory = Dimension.MassRatio.name();
    private Unit[] mSelectedCategoryUnits = Dimension.MassRatio.mUnits.toArray(new Unit[0]);
    private PBLabel mUnitCategoryValue;
    private String mSelectedUnitName = Unit.Percent.mDisplayString;
    /**
     * Set by the sort action and cleared on every base or calibration selection; while it is true,
     * onDisplay sorts the table model again after refreshing.
     */
    private boolean mIsTableSorted;
    private JTextField mSearchBar;
    private StandardControllerInterface mController;
    /**
     * Created in initializeStandardTable and shared with FixedColumnTable and filterTable, so
     * filtering and sorting act on the same view order that row conversions use.
     */
    private TableRowSorter<CalStandardsTableModel> mTableRowSorter;

    /**
     * Only the layout and listeners are set up here; the table and controls are built on the first
     * onDisplay, because the table model needs the controller.
     */
    public CalStandardsPanel()
    {
        setLayout(new MigLayout("fill"));

        mElementControlPanel.setCallback(this);
        addKeyListener(mKeyAdapter);
    }

    @Override
    public void setController(BaseControllerInterface controller)
    {
        // The cast requires the controller to implement StandardControllerInterface, otherwise it
        // throws ClassCastException. The controller is then told to report back to this panel.
        mController = (StandardControllerInterface) controller;
        mController.setControllerInterface(this);
    }

    /**
     * Must run after initializeStandardTable because it wraps mStandardsTable and mTableRowSorter;
     * onDisplay calls the two in that order. It returns the toolbar row and the table scroll pane
     * as one panel.
     */
    private JPanel createStandardPanel()
    {
        PBButton editStandardButton = new PBButton("Edit");
        editStandardButton.setFocusable(false);
        editStandardButton.setToolTipText("Edit standard.");
        editStandardButton.addActionListener(e -> doEditStandard());

        JLabel searchBarLabel = new JLabel("Name:");
        mSearchBar = new JTextField();
        // Every insert, removal or attribute change in the search text calls filterTable again, so
        // the row filter always matches the current text.
        mSearchBar.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                filterTable();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                filterTable();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                filterTable();
            }
        });

        mAddNewStandardButton = new PBButton("Add New");
        mAddNewStandardButton.setFocusable(false);
        mAddNewStandardButton.setToolTipText("Add new standard.");
        mAddNewStandardButton.addActionListener(e -> doAddNewStandard());

        mAddFromExistingStandardButton = new PBButton("Add Existing");
        mAddFromExistingStandardButton.setFocusable(false);
        mAddFromExistingStandardButton.setToolTipText("Add from existing standards.");
        mAddFromExistingStandardButton.addActionListener(e -> doAddFromExistingStandards());

        PBButton addAssay = new PBButton("Table Columns");
        addAssay.setFocusable(false);
        addAssay.setToolTipText("Hide/Show table columns");
        addAssay.addActionListener(e -> doAddAssays());

        mImportFromFileButton = new PBButton("Import");
        mImportFromFileButton.setFocusable(false);
        mImportFromFileButton.setToolTipText("Add from existing standards.");
        mImportFromFileButton.addActionListener(e -> doImportFromFile());

        mExportToFileButton = new PBButton("Export");
        mExportToFileButton.setFocusable(false);
        mExportToFileButton.setToolTipText("Export standards.");
        mExportToFileButton.addActionListener(e -> doExportToFile());

        PBButton deleteStandardButton = new PBButton("Remove");
        deleteStandardButton.setFocusable(false);
        deleteStandardButton.setToolTipText("Remove standards");
        deleteStandardButton.addActionListener(e -> doOnDeleteSelected());

        // The sort, move up and move down buttons are created disabled. They are local variables,
        // so no other method here changes their enabled state.
        PBButton sortStandardsButton = new PBButton("Sort Standards");
        sortStandardsButton.setFocusable(false);
        sortStandardsButton.setEnabled(false);
        sortStandardsButton.setToolTipText("Sort Standards");
        sortStandardsButton.addActionListener(e -> doSortStandardsSelected());

        PBButton moveStandardUpButton = new PBButton("Move Up");
        moveStandardUpButton.setFocusable(false);
        moveStandardUpButton.setEnabled(false);
        moveStandardUpButton.setToolTipText("Move standard up");
        moveStandardUpButton.addActionListener(e -> doMoveStandard(true));

        PBButton moveStandardDownButton = new PBButton("Move Down");
        moveStandardDownButton.setFocusable(false);
        moveStandardDownButton.setEnabled(false);
        moveStandardDownButton.setToolTipText("Move standard down");
        moveStandardDownButton.addActionListener(e -> doMoveStandard(false));

        // The unit combo starts with the MassRatio units from getSelectedCategoryUnits. Each
        // selection change goes to onCalibrationUnitTypeChanged, which does nothing while
        // mSettingInitialData is true.
        mSelectedCategoryUnits = getSelectedCategoryUnits();
        UnitTypeComboRenderer dataUnitTypeComboRenderer = new UnitTypeComboRenderer();
        DefaultComboBoxModel<Unit> unitComboModel = new DefaultComboBoxModel<>(mSelectedCategoryUnits);
        mUnitCombobox = new PBComboBox<>(unitComboModel);
        mUnitCombobox.setRenderer(dataUnitTypeComboRenderer);
        mUnitCombobox.addActionListener(e -> onCalibrationUnitTypeChanged());

        JScrollPane scrollPane = new JScrollPane(mStandardsTable);
        // FixedColumnTable receives the same row sorter as the main table; its fixed table is a
        // second editable table that disableTableEditingMode also stops editing.
        mFixColumnTable = new FixedColumnTable(1, scrollPane, mTableRowSorter);

        PBLabel calibrationUnitLabel = new PBLabel("Unit:");
        mUnitCategoryValue = new PBLabel(mSelectedCategory);
        PBLabel unitCategoryLabel = new PBLabel("Unit Category:");

        JSeparator separator = new JSeparator();
        separator.setOrientation(SwingConstants.VERTICAL);

        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(searchBarLabel, "split");
        panel.add(mSearchBar, "growx, pushx, H 35:35:35");
        panel.add(unitCategoryLabel, "H 35:35:35");
        panel.add(mUnitCategoryValue);
        panel.add(calibrationUnitLabel, "H 35:35:35");
        panel.add(mUnitCombobox, "H 35:35:35");
        panel.add(separator, "H 35:35:35");
        panel.add(editStandardButton, "H 35:35:35");
        panel.add(mAddNewStandardButton, "H 35:35:35");
        panel.add(mAddFromExistingStandardButton, "H 35:35:35");
        panel.add(addAssay, "H 35:35:35");
        panel.add(mImportFromFileButton, "H 35:35:35");
        // The export button is added only when not in LIBZ mode. With MigLayout's "hidemode 3",
        // hiding it through setDerivative frees its space in the row.
        if (!BaseFrame.isLIBZ())
        {
            panel.add(mExportToFileButton, "H 35:35:35, hidemode 3");
        }
        panel.add(deleteStandardButton, "H 35:35:35");
        panel.add(sortStandardsButton, "H 35:35:35");
        panel.add(moveStandardUpButton, "H 35:35:35");
        panel.add(moveStandardDownButton, "H 35:35:35, wrap");

        panel.add(scrollPane, "push, grow");
        return panel;
    }

    /**
     * Builds the table model from the controller and a table whose cells render right-aligned and
     * whose column model keeps element columns in atomic-number order. It then installs the mouse
     * handling and the row sorter, sets the column widths and records every element column in
     * mTableColumns.
     */
    private void initializeStandardTable()
    {
        mStandardsModel = new CalStandardsTableModel(mController);
        mStandardsModel.setFramePane(BaseFrame.mLayeredPane);
        mStandardsTable = new PBTable(mStandardsModel)
        {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
            {
                Component comp = super.prepareRenderer(renderer, row, col);
                ((JLabel) comp).setHorizontalAlignment(SwingConstants.RIGHT);

                return comp;
            }

            @Override
            protected TableColumnModel createDefaultColumnModel()
            {
                // Column model used by this table only. Every addColumn call, whether from the
                // table's own column creation, doRefreshTableColumns, doEditStandard or
                // onElementSelected, goes through the ordering below.
                return new DefaultTableColumnModel()
                {
                    // Keeps element columns ordered by atomic number; other columns are appended.
                    @Override
                    public void addColumn(TableColumn aColumn)
                    {
                        if (aColumn == null)
                        {
                            throw new IllegalArgumentException("Object is null");
                        }

                        // Headers that are not element symbols give -1 and are appended at the
                        // end. For an element, the loop counts the existing columns until the
                        // first one with a larger atomic number, and non-element columns (-1) are
                        // always counted past. Example: with [Name, Type, Fe(26), Cu(29)], adding
                        // Ni(28) counts Name, Type and Fe, stops at Cu, and inserts at 3, giving
                        // [Name, Type, Fe, Ni, Cu].
                        int addedAtomicNumber = AtomicElement.getAtomicNumberBySymbol(aColumn.getHeaderValue().toString());
                        int indexToAdd = 0;
                        if (addedAtomicNumber == -1)
                        {
                            tableColumns.addElement(aColumn);
                            indexToAdd = getColumnCount() - 1;
                        }
                        else
                        {
                            Enumeration<TableColumn> currentColumns = tableColumns.elements();
                            boolean indexFound = false;
                            while (currentColumns.hasMoreElements() && !indexFound)
                            {
                                TableColumn column = currentColumns.nextElement();
                                int atomicNumber = AtomicElement.getAtomicNumberBySymbol(column.getHeaderValue().toString());

                                if (atomicNumber > addedAtomicNumber)
                                {
                                    indexFound = true;
                                    // Setting indexFound makes the while condition false, so this
                                    // continue ends the loop without counting the larger column.
                                    continue;
                                }

                                indexToAdd++;
                            }

                            // When no existing column has a larger atomic number, the counter
                            // already equals the column count; it is set to the count anyway and
                            // the column is appended.
                            if (!indexFound)
                            {
                                indexToAdd = getColumnCount();
                            }
                            tableColumns.add(indexToAdd, aColumn);
                        }

                        // Register for property changes.
                        aColumn.addPropertyChangeListener(this);
                        // Resets the protected cached total width and fires the event with the
                        // actual insertion index, as DefaultTableColumnModel.addColumn does, so
                        // the JTable lays out the new column where it was inserted.
                        totalColumnWidth = -1;
                        fireColumnAdded(new TableColumnModelEvent(this, 0, indexToAdd));
                    }
                };
            }
        };

        mStandardsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer());
        mStandardsTable.setDefaultRenderer(Double.class, new NoGroupingTableCellRenderer());
        mStandardsTable.setDefaultEditor(Double.class, new DoubleTableCellEditor());
        // On each release the row under the pointer becomes the only selection, or the selection
        // is cleared outside the rows. A right click on an empty or zero element cell of a Percent
        // standard opens a "Set Balance" menu, and the model column is then passed to
        // doOnTypeClicked.
        mStandardsTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                int row = mStandardsTable.rowAtPoint(e.getPoint());
                int column = mStandardsTable.columnAtPoint(e.getPoint());

                if (row >= 0 && row < mStandardsTable.getRowCount())
                {
                    mStandardsTable.setRowSelectionInterval(row, row);
                }
                else
                {
                    mStandardsTable.clearSelection();
                }

                int modelRow = mStandardsTable.convertRowIndexToModel(row);
                final int modelColumn = mStandardsTable.convertColumnIndexToModel(column);
                if (SwingUtilities.isRightMouseButton(e))
                {
                    final IStandard standard = mStandardsModel.getStandard(modelRow);
                    // A standard with an unknown unit name is handled as Percent. Right clicks on
                    // model columns 0 and 1 or on non-Percent standards return here, which also
                    // skips doOnTypeClicked.
                    Unit unit = Unit.getUnitByName(standard.getUnit());
                    if (unit == null)
                    {
                        unit = Unit.Percent;
                    }
                    if (modelColumn == 0 || modelColumn == 1 || unit != Unit.Percent)
                    {
                        return;
                    }

                    Double val = null;
                    try
                    {
                        // If the cell value is not a String or does not parse, the exception
                        // leaves val null, and it is handled the same as zero below.
                        val = Double.parseDouble((String) mStandardsModel.getValueAt(modelRow, modelColumn));
                    }
                    catch (Exception e1)
                    {
                    }
                    // A cell that already has a non-zero grade gets no menu, and the return also
                    // skips doOnTypeClicked for this right click.
                    if (val != null && val != 0d)
                    {
                        return;
                    }

                    JPopupMenu balanceMenu = new JPopupMenu();
                    JMenuItem item = new JMenuItem("Set Balance");
                    item.addActionListener(actionEvent ->
                    {
                        StandardUtils.getPercentRemaining(standard);
                        // Model columns from getColumnOffset() onward map to
                        // AtomicElement.values() in enum order, so model column offset + k is
                        // element values()[k]. The controller sets the balance on that element,
                        // and only this row is repainted.
                        AtomicElement element = AtomicElement.values()[modelColumn - mStandardsModel.getColumnOffset()];
                        mController.setStandardsModelAssaysBalance(mModel, standard, element.atomicNumber);
                        mStandardsModel.fireTableRowsUpdated(modelRow, modelRow);
                    });

                    // When getPercentRemaining returns zero or less, the menu is still shown but
                    // its item is disabled.
                    double remainder = StandardUtils.getPercentRemaining(standard);
                    if (remainder <= 0)
                    {
                        item.setEnabled(false);
                    }

                    balanceMenu.add(item);
                    balanceMenu.show(e.getComponent(), e.getX(), e.getY());
                }
                doOnTypeClicked(modelColumn);
            }
        });

        // The sorter is installed explicitly, and auto-creation is turned off so that a later
        // model change on the table does not replace this sorter, which FixedColumnTable and
        // filterTable also hold.
        mTableRowSorter = new TableRowSorter<>(mStandardsModel);
        mStandardsTable.setRowSorter(mTableRowSorter);
        mStandardsTable.setAutoCreateRowSorter(false);

        // JTable.getColumn throws IllegalArgumentException for an unknown header, so the table
        // model must provide "Name", and either the LIBZ columns or "Beam Times", for the current
        // mode.
        mStandardsTable.getColumn("Name").setMinWidth(180);

        if (BaseFrame.isLIBZ())
        {
            mStandardsTable.getColumn("Tests").setPreferredWidth(70);
            mStandardsTable.getColumn("Type").setPreferredWidth(150);
            mStandardsTable.getColumn("ReqShots#").setPreferredWidth(90);
        }
        else
        {
            mStandardsTable.getColumn("Beam Times").setPreferredWidth(120);
        }

        mStandardsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Runs once, from the column offset to the last column present now. Each such column gets
        // width 70 and is stored under its header's first word, so mTableColumns holds exactly the
        // columns the table had when it was built.
        for (int i = mStandardsModel.getColumnOffset(); i < mStandardsTable.getColumnCount(); i++)
        {
            TableColumn tableColumn = mStandardsTable.getColumnModel().getColumn(i);
            tableColumn.setPreferredWidth(70);
            String symbol = getSymbolName(mStandardsTable.getColumnName(i));
            mTableColumns.put(symbol, tableColumn);
        }
    }

    private KeyAdapter mKeyAdapter = new KeyAdapter()
    {
        @Override
        public void keyTyped(KeyEvent e)
        {
            super.keyTyped(e);
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
            super.keyPressed(e);
            if (e.isAltDown())
            {
                if (e.getKeyCode() == KeyEvent.VK_A)
                {
                    doAddNewStandard();
                }
                else if (e.getKeyCode() == KeyEvent.VK_E)
                {
                    doAddFromExistingStandards();
                }
                else if (e.getKeyCode() == KeyEvent.VK_T)
                {
                    doAddAssays();
                }
                else if (e.getKeyCode() == KeyEvent.VK_I)
                {
                    doImportFromFile();
                }
                else if (e.getKeyCode() == KeyEvent.VK_R)
                {
                    doOnDeleteSelected();
                }
            }
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            super.keyReleased(e);
        }
    };

    /**
     * Called from the table model listener on every change. It takes the selected row, using the
     * row above when the selection is at or beyond the row count, and reads its column 0 as the
     * standard name. A selection of row 0 or no selection leaves row 0 and an empty name.
     */
    private void doUpdateCellStandardName()
    {
        String newValue = "";
        String selectedStandard = "";
        int selectedRow = 0;
        if (mStandardsTable.getSelectedRow() > 0)
        {
            if (mStandardsTable.getSelectedRow() >= mStandardsTable.getRowCount())
            {
                selectedRow = mStandardsTable.getSelectedRow() - 1;
            }
            else
            {
                selectedRow = mStandardsTable.getSelectedRow();
            }

            selectedStandard = (String) mStandardsTable.getModel().getValueAt(selectedRow, 0);
        }

        // mOldValue keeps the first name seen for a row, and it is replaced only when it is empty
        // or the row changes, so repeated change events on the same row keep that first name.
        if ((mOldValue != null && mOldValue.isEmpty()) || selectedRow != mLastSelectedRow)
        {
            mOldValue = selectedStandard;
            mLastSelectedRow = selectedRow;
        }
        newValue = selectedStandard;
    }

    /**
     * Any open edit is cancelled before the row set changes under it.
     */
    private void filterTable()
    {
        disableTableEditingMode();
        try
        {
            String filterString = mSearchBar.getText();
            // The search text is quoted so every character matches literally in standard names.
            // "(?i)" makes the match case-insensitive, and the filter applies to column 0 only.
            filterString = Pattern.quote(filterString);

            mTableRowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + filterString, 0));
        }
        catch (PatternSyntaxException e)
        {
            java.util.logging.Logger.getLogger(CalStandardsPanel.class.getName()).log(Level.INFO, null, e);

            BaseFrame.showMessageDialog("Invalid filter string.");
        }
    }

    /**
     * Opens the standard type dialog only when the clicked model column is one the table model
     * marks selectable and exactly one row is selected; the view row is converted to a model row
     * first.
     */
    private void doOnTypeClicked(int modelColumn)
    {
        if (mStandardsModel.isSelectableIndex(modelColumn) && mStandardsTable.getSelectedRows().length == 1)
        {
            int modelIndex = mStandardsTable.convertRowIndexToModel(mStandardsTable.getSelectedRow());
            StandardTypeUtils.showStandardTypeSelectionDialog(mController, mStandardsModel.getStandard(modelIndex));
        }
    }

    /**
     * Needs a selected calibration model. The modal dialog blocks until it closes; on save, the
     * new standard gets the model's beam times, is appended, the model is persisted and shared
     * standards are created, and the local list, the table and the selection are refreshed.
     */
    private void doAddNewStandard()
    {
        //	make sure we are not editing a cell
        disableTableEditingMode();

        if (mModel == null)
        {
            BaseFrame.showMessageDialog("No calibration selected.");
            return;
        }

        // The dialog is borrowed from DialogManager, and every path after this line reaches
        // returnsADialog at the end, so the pool gets it back.
        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setTitle("Add New Standard");
        dialog.setModal(true);

        StandardEditPanel standardEditPanel = new StandardEditPanel(mApplicationType, mIsDerivative);
        standardEditPanel.setController(mController);
        List<ICalibrationModel> models = new ArrayList<>();
        models.add(mModel);
        standardEditPanel.setModels(models);
        standardEditPanel.setUnit(CommonUtils.getModelUnit(mModel));
        // The dialog receives a new list holding the existing standards, so changes it makes to
        // that list do not reach mListOfExistingStandards.
        standardEditPanel.doAddNewStandard(mModel.getName(), new ArrayList<>(mListOfExistingStandards));

        int height = (int) (BaseFrame.mLayeredPane.getHeight() * 0.9);
        int width = (int) (BaseFrame.mLayeredPane.getWidth() * 0.8);
        standardEditPanel.setPreferredSize(new java.awt.Dimension(width, height));

        standardEditPanel.setDialog(dialog);
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(standardEditPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        // The dialog is modal, so setVisible returns only after it closes, and the lines below
        // read its final result.
        dialog.setVisible(true);

        if (standardEditPanel.isDataSave())
        {
            IStandard addedStandard = standardEditPanel.getStandard();
            if (addedStandard != null)
            {
                List<IStandard> newStandards = new ArrayList<>(mModel.getStandards());
                addedStandard.setBeamTimes(mController.getModelBeamTimes(mModel));
                newStandards.add(addedStandard);
                mModel.setStandards(newStandards);
                updateModel(mModel);
                mController.createSharedStandards(addedStandard, false);
                mListOfExistingStandards.clear();
                mListOfExistingStandards.addAll(newStandards);
            }

            mController.updateTagIdsForStandard(addedStandard);
            mStandardsModel.setModel(mModel, false, false);

            // The last model row is the newly appended standard. convertRowIndexToView returns -1
            // when the search filter hides it, and then nothing is selected.
            if (mStandardsModel.getRowCount() > 0)
            {
                int lastIndex = mStandardsModel.getRowCount() - 1;
                lastIndex = mStandardsTable.convertRowIndexToView(lastIndex);
                if (lastIndex > -1)
                {
                    mStandardsTable.setRowSelectionInterval(lastIndex, lastIndex);
                    mStandardsTable.scrollRectToVisible(new Rectangle(mStandardsTable.getCellRect(lastIndex, 0, true)));
                }
            }

        }

        DialogManager.returnsADialog(dialog);
    }

    /**
     * onBackground fetches the candidate standards from the controller, and onAfter shows the
     * chooser and merges the chosen standards into the current model. Chosen standards are added
     * either as renamed copies or as links whose acquisitions follow them.
     */
    private void doAddFromExistingStandards()
    {
        //	make sure we are not editing a cell
        disableTableEditingMode();

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
        {
            final List<IStandard> standardsToChooseFrom = new ArrayList<>();

            @Override
            public void onBefore()
            {
                super.onBefore();
                mLoadingPane.mLabel.setText("Loading ...");
            }

            @Override
            public void onBackground()
            {
                standardsToChooseFrom.addAll(mController.getStandardsModelExistingStandards(mModel, mApplicationType, mIsDerivative));
            }

            @Override
            public void onAfter()
            {
                super.onAfter();
                JDialog dialog = DialogManager.borrowAModalDialog();
                ChooseStandardPanel chooseStandardPanel = new ChooseStandardPanel();
                chooseStandardPanel.setController(mController);
                chooseStandardPanel.setStandards(standardsToChooseFrom);

                if (mIsDerivative)
                {
                    chooseStandardPanel.setDerivative();
                }

                chooseStandardPanel.setDialog(dialog);
                chooseStandardPanel.setPreferredSize(new java.awt.Dimension(500, 600));
                dialog.getContentPane().add(chooseStandardPanel);
                dialog.setModal(true);
                dialog.pack();
                dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
                dialog.setVisible(true);

                List<IStandard> standards = chooseStandardPanel.getResults();
                if (standards != null && !standards.isEmpty())
                {
                    List<IStandard> standardsToAddList = new ArrayList<>();
                    List<Integer> oldIds = new ArrayList<>();
                    // As copies, derivative standards are cloned unchanged. Other standards get
                    // the first free "(i)" suffix, checked against the chosen list for the same
                    // model: "Steel" becomes "Steel(1)", or "Steel(2)" if "Steel(1)" is also among
                    // the chosen standards.
                    if (chooseStandardPanel.mAddAsCopy)
                    {
                        if (mIsDerivative)
                        {
                            for (IStandard standard : standards)
                            {
                                standardsToAddList.add(mController.cloneStandard(standard));
                            }
                        }
                        else
                        {
                            for (IStandard standard : standards)
                            {
                                int i = 1;
                                String newName = standard.getName() + "(" + i + ")";
                                String modelName = standard.getModel().getName();
                                while (mController.getStandardByNameAndModel(standards, newName, modelName) != null)
                                {
                                    i++;
                                    newName = standard.getName() + "(" + i + ")";
                                }
                                IStandard dbStandard = mController.cloneStandard(standard);
                                dbStandard.setName(newName);
                                standardsToAddList.add(dbStandard);
                                oldIds.add(standard.getId());
                            }
                        }
                    }
                    else
                    {
                        standardsToAddList.addAll(standards);
                        for (IStandard standard : standardsToAddList)
                        {
                            oldIds.add(standard.getId());
                        }
                    }

                    // Every standard to add is cloned once more, given the model's unit and type,
                    // and appended to the model's list and the local list. Copies therefore come
                    // from a clone of a clone, while linked standards are cloned once.
                    List<IStandard> newStandards = new ArrayList<>(mModel.getStandards());
                    mListOfExistingStandards.clear();
                    mListOfExistingStandards.addAll(newStandards);
                    String unitName = mModel.getUnit();
                    List<IStandard> clonedStandards = new ArrayList<>();
                    for (IStandard standard : standardsToAddList)
                    {
                        IStandard clonedStandard = mController.cloneStandard(standard);
                        clonedStandard.setUnit(unitName);
                        clonedStandard.setType(mModel.getType());
                        mListOfExistingStandards.add(clonedStandard);
                        newStandards.add(clonedStandard);
                        clonedStandards.add(clonedStandard);
                    }

                    // The model is persisted before the new ids are read, so newIds come from the
                    // clones after updateModel.
                    mModel.setStandards(newStandards);
                    updateModel(mModel);
                    List<Integer> newIds = new ArrayList<>();
                    for (IStandard standard : clonedStandards)
                    {
                        newIds.add(standard.getId());
                        mController.updateTagIdsForStandard(standard);
                    }

                    // Only linked standards move acquisitions. oldIds and newIds were built in the
                    // same order, so each old id pairs with the new id at the same position.
                    if (!chooseStandardPanel.mAddAsCopy)
                    {
                        mController.linkAcquisitionsToStandards(oldIds, newIds, mListOfExistingStandards, mApplicationType.isMultipleModelType());
                    }

                    mStandardsModel.setModel(mModel, false, false);

                    if (mStandardsModel.getRowCount() > 0)
                    {
                        int lastIndex = mStandardsModel.getRowCount() - 1;
                        lastIndex = mStandardsTable.convertRowIndexToView(lastIndex);
                        if (lastIndex > -1)
                        {
                            mStandardsTable.setRowSelectionInterval(lastIndex, lastIndex);
                            mStandardsTable.scrollRectToVisible(new Rectangle(mStandardsTable.getCellRect(lastIndex, 0, true)));
                        }
                    }
                }
                // The chooser's dialog reference is cleared before the dialog goes back to
                // DialogManager.
                chooseStandardPanel.setDialog(null);
                DialogManager.returnsADialog(dialog);
            }
        });
    }

    /**
     * Edits the first selected row. On save, name, unit, required shots and assays are copied to
     * every shared copy, which is persisted through updateStandard, or only to the selected
     * standard. The row is then repainted and columns are added for any element the edited assays
     * now use.
     */
    private void doEditStandard()
    {
        //	make sure we are not editing a cell
        disableTableEditingMode();

        int[] selectedRows = mStandardsTable.getSelectedRows();
        int modelRow = 0;
        IStandard selectedStandard = null;
        if (selectedRows.length > 0)
        {
            modelRow = mStandardsTable.convertRowIndexToModel(selectedRows[0]);
            selectedStandard = mStandardsModel.getStandard(modelRow);
        }

        if (selectedStandard == null)
        {
            BaseFrame.showMessageDialog("No standard selected.");
            return;
        }

        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setTitle("Edit Standard");
        dialog.setResizable(true);
        dialog.setModal(true);

        StandardEditPanel standardEditPanel = new StandardEditPanel(mApplicationType, mIsDerivative);
        standardEditPanel.setController(mController);
        standardEditPanel.doEditStandard(selectedStandard, mListOfExistingStandards);
        int height = (int) (this.getRootPane().getHeight() * 0.90);
        int width = (int) (this.getRootPane().getWidth() * 0.80);

        standardEditPanel.setPreferredSize(new java.awt.Dimension(width, height));

        standardEditPanel.setDialog(dialog);
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(standardEditPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setVisible(true);

        if (standardEditPanel.isDataSave())
        {
            IStandard standard = standardEditPanel.getStandard();
            // For a shared standard, each copy in the controller's shared list is persisted
            // through updateStandard, and the selected standard also receives the four fields
            // directly.
            if (mController.isSharedStandard(selectedStandard))
            {
                for (IStandard standardToUpdate : mController.getSharedStandardsList(selectedStandard))
                {
                    updateStandard(standardToUpdate, standard);
                }

                selectedStandard.setName(standard.getName());
                selectedStandard.setUnit(standard.getUnit());
                selectedStandard.setNumRequiredShots(standard.getNumRequiredShots());
                selectedStandard.setAssays(standard.getAssays());
            }
            else
            {
                updateStandard(selectedStandard, standard);
            }

            mStandardsModel.updateStandard(modelRow, selectedStandard);
            mListOfExistingStandards.clear();
            mListOfExistingStandards.addAll(mStandardsModel.getStandards());
            mStandardsModel.fireTableRowsUpdated(modelRow, modelRow);

            // Collects each edited assay's column that is absent from the column model. The
            // HashSet keeps an element that appears in several assays from being added twice, and
            // the custom column model inserts each one in atomic order.
            Collection<IAssay> assays = (Collection<IAssay>) standard.getAssays();
            Set<TableColumn> columnMissing = new HashSet<>();
            for (IAssay assay : assays)
            {
                AtomicElement element = AtomicElement.getElementByAtomicNum(assay.getAtomicNumber());
                TableColumn tableColumn = mTableColumns.get(element.symbol);

                boolean isPresent = false;
                for (int i = mStandardsModel.getColumnOffset() - 1; i < mStandardsTable.getColumnCount(); i++)
                {
                    TableColumn columnToCheck = mStandardsTable.getColumnModel().getColumn(i);
                    if (columnToCheck == tableColumn)
                    {
                        isPresent = true;
                        break;
                    }
                }
                if (!isPresent)
                {
                    columnMissing.add(tableColumn);
                }
            }

            if (!columnMissing.isEmpty())
            {
                for (TableColumn columnToAdd : columnMissing)
                {
                    mStandardsTable.getColumnModel().addColumn(columnToAdd);
                }
            }
        }

        DialogManager.returnsADialog(dialog);
    }

    /**
     * Copies four fields from the edited standard and persists the target through its own model,
     * which for shared standards can be a model of another base.
     */
    private void updateStandard(IStandard standardToUpdate, IStandard standard)
    {
        standardToUpdate.setName(standard.getName());
        standardToUpdate.setUnit(standard.getUnit());
        standardToUpdate.setNumRequiredShots(standard.getNumRequiredShots());
        standardToUpdate.setAssays(standard.getAssays());
        ICalibrationModel model = standardToUpdate.getModel();
        mController.updateStandardsModelStandard(model, standardToUpdate);
    }

    /**
     * Does nothing when there is no model or it has no standards. After confirmation, every
     * selected row is resolved to model indices and standards; alloy shared standards ask whether
     * to delete from this base or from the whole calibration.
     */
    private void doOnDeleteSelected()
    {
        //	make sure we are not editing a cell
        disableTableEditingMode();

        List<IStandard> modelStds = mModel != null ? new ArrayList<>(mModel.getStandards()) : new ArrayList<>();
        if (modelStds.isEmpty())
        {
            return;
        }

        int[] selectedRows = mStandardsTable.getSelectedRows();
        if (selectedRows.length > 0)
        {
            String msg = "Are you sure you want to remove selected standard(s)?";
            msg += isInverseMatrixStandard() ? "\n\nInverse Matrix may need to be re-calculated after this action." : "";
            if (BaseFrame.getUserConfirmation(BaseFrame.mLayeredPane, msg))
            {
                List<IStandard> standardsToDelete = new ArrayList<>();
                Integer[] modelIndices = new Integer[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++)
                {
                    int modelIndex = mStandardsTable.convertRowIndexToModel(selectedRows[i]);
                    modelIndices[i] = modelIndex;
                    IStandard standardToDelete = mStandardsModel.getStandard(modelIndex);

                    if (mApplicationType.isAlloyType() && mController.isSharedStandard(standardToDelete))
                    {
                        msg = standardToDelete.getName() + " is shared with other bases. How to delete it?";
                        String[] options = {"From the current base", "From the Calibration"};
                        // Option 0 ("From the current base") comes back as YES_OPTION (0) and
                        // deletes this standard only. Option 1 ("From the Calibration") comes back
                        // as NO_OPTION (1) and deletes every shared copy. Closing the dialog gives
                        // CLOSED_OPTION (-1) and returns before anything is deleted, including
                        // rows already decided.
                        int userSelection = JOptionPane.showOptionDialog(BaseFrame.mLayeredPane, msg, "Delete a standard", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                        if (userSelection == JOptionPane.NO_OPTION)
                        {
                            standardsToDelete.addAll(mController.getSharedStandardsList(standardToDelete));
                        }
                        else if (userSelection == JOptionPane.YES_OPTION)
                        {
                            standardsToDelete.add(standardToDelete);
                        }
                        else
                        {
                            return;
                        }
                    }
                    else
                    {
                        standardsToDelete.add(standardToDelete);
                    }
                }

                // Rows are removed from the table model first and the standards deleted through
                // the controller. Then the model is loaded again by base name, so the local list
                // and the table reflect what the controller now holds.
                mStandardsModel.doDeleteRows(modelIndices);
                mController.deleteStandards(standardsToDelete);
                mModel = mController.getModelByBaseName(mApplicationType, mModeConfigName, mBaseName, mIsDerivative);
                mListOfExistingStandards.clear();
                mListOfExistingStandards.addAll(mModel.getStandards());
                mStandardsModel.setModel(mModel, false, false);
            }
        }
        else
        {
            BaseFrame.showMessageDialog("No standard selected.");
        }
    }

    /**
     * Seeds the element picker with the symbols of the columns currently shown and opens it in a
     * modal dialog. Each toggle made in the dialog arrives right away through onElementSelected,
     * so columns change while the dialog is still open.
     */
    private void doAddAssays()
    {
        //	make sure we are not editing a cell
        disableTableEditingMode();

        int columnCount = mStandardsTable.getColumnCount();
        ArrayList<AtomicElement> currentList = new ArrayList<>(columnCount);
        for (int i = mStandardsModel.getColumnOffset() - 1; i < columnCount; i++)
        {
            String symbol = getSymbolName(mStandardsTable.getColumnName(i));
            currentList.add(AtomicElement.getElementBySymbol(symbol));
        }

        mElementControlPanel.setSelectedElements(currentList, true);

        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setModal(true);

        int w = (int) (this.getRootPane().getWidth() * 0.9);
        int h = (int) (this.getRootPane().getHeight() * 0.9);
        mElementControlPanel.setPreferredSize(new java.awt.Dimension(w, h));

        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(mElementControlPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setVisible(true);

        DialogManager.returnsADialog(dialog);
    }

    /**
     * Exports the selected rows, or all displayed standards when none are selected, to a CSV file
     * with a Name column, a Calibration column and one column per element. The file chooser starts
     * in the last export directory and suggests the application's directory name plus
     * "_standards".
     */
    private void doExportToFile()
    {
        if (mListOfExistingStandards.size() == 0)
        {
            BaseFrame.showMessageDialog("No standard to export");
            return;
        }

        final JFileChooser chooser = new JFileChooser(BaseFrame.mConfigs.lastExportDirectory);
        chooser.setFileFilter(new FileNameExtensionFilter("csv", "csv"));

        String defaultFileName = BaseFrame.mAppType.getDirName() + "_standards";
        chooser.setSelectedFile(new File(defaultFileName));
        chooser.setDialogTitle("Select Output Directory");

        int retval = chooser.showDialog(BaseFrame.mLayeredPane, "Select");
        if (retval != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        // The WorkInProgressEvent with false is posted before the export, and the matching event
        // with true is posted in onAfter on both the success and the failure path.
        mGlobalEventBus.post(new WorkInProgressEvent("Exporting standards ...", false));
        BaseFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getParent();
        final File desiredFileName = chooser.getSelectedFile();
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
        {
            boolean exportSuccess = false;
            String errorMsg = "";

            @Override
            public void onBefore()
            {
                super.onBefore();
                mLoadingPane.mLabel.setText("Exporting ...");
            }

            @Override
            public void onBackground()
            {
                // Selected view rows are converted to model indices and used to index
                // getDisplayingStandards, so that list must be in model row order.
                int[] selectedRows = mStandardsTable.getSelectedRows();

                int modelIndex = 0;
                List<IStandard> allStandardsItems = mStandardsModel.getDisplayingStandards();
                List<IStandard> standardsToExport = new ArrayList<>();
                if (selectedRows.length > 0)
                {
                    for (int tableRowIndex : selectedRows)
                    {
                        modelIndex = mStandardsTable.convertRowIndexToModel(tableRowIndex);
                        standardsToExport.add(allStandardsItems.get(modelIndex));
                    }
                }
                else
                {
                    standardsToExport.addAll(allStandardsItems);
                }

                final AtomicElement[] AtomicElements = AtomicElement.values();

                CSVWriter csvWriter = null;
                try
                {
                    final String CSV_EXTENSION = ".csv";

                    // The ".csv" extension is appended when the chosen path lacks it, so choosing
                    // "std" writes "std.csv".
                    final String path = desiredFileName.getPath();
                    // The ".csv" check ignores case, so "std.CSV" is kept as it is.
                    final OutputStream file = new FileOutputStream(path.toLowerCase().endsWith(CSV_EXTENSION) ? path : path + CSV_EXTENSION);
                    final OutputStreamWriter osw = new OutputStreamWriter(file);
                    csvWriter = new CSVWriter(osw);

                    // With N enum elements each line has N + 2 cells. dataLine is reused for every
                    // standard, and all cells are overwritten each time because index starts again
                    // at 0.
                    String[] headers = new String[AtomicElements.length + 2 /* name + calibration */];
                    headers[0] = "Name";
                    headers[1] = "Calibration";
                    int index = 2;
                    for (AtomicElement element : AtomicElements)
                    {
                        headers[index++] = element.symbol;
                    }
                    csvWriter.writeNext(headers);

                    String[] dataLine = new String[headers.length];
                    for (IStandard standard : standardsToExport)
                    {
                        index = 0;
                        dataLine[index++] = standard.getName();
                        StringBuilder stringBuilder = new StringBuilder();
                        if (stringBuilder.length() > 0)
                        {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(standard.getModel().getName());
                        // The Calibration cell holds the name of the standard's model.
                        dataLine[index++] = stringBuilder.toString();

                        for (AtomicElement element : AtomicElements)
                        {
                            double grade = StandardUtils.getAssayByAtomicNumber(standard, element.atomicNumber);
                            // getAssayByAtomicNumber returns -1.0 for an element the standard
                            // lacks; that gives an empty cell, while a real zero grade is written
                            // as "0.0".
                            if (grade != -1.0)
                            {
                                dataLine[index++] = Double.toString(grade);
                            }
                            else
                            {
                                dataLine[index++] = "";
                            }
                        }
                        csvWriter.writeNext(dataLine);
                    }
                    exportSuccess = true;
                }
                catch (Exception e)
                {
                    exportSuccess = false;
                    errorMsg = e.getMessage();
                }
                finally
                {
                    // Called in finally, so the writer is closed after both a full write and an
                    // exception.
                    IOUtils.safeClose(csvWriter);
                }
            }

            @Override
            public void onAfter()
            {
                super.onAfter();
                if (exportSuccess)
                {
                    BaseFrame.showMessageDialog("standard exported: " + desiredFileName);
                }
                else
                {
                    BaseFrame.showMessageDialog("standard export failed: " + errorMsg);
                }

                mGlobalEventBus.post(new WorkInProgressEvent("Exporting standards ...", true));
            }
        });
    }

    /**
     * doImport reads the chosen CSV in the background, filling newStandardsMap and errorStandards
     * and returning an error message. onAfter stops if checkForErrors reports a problem. Otherwise
     * it splits the read standards per model into additions and overrides, applies both to every
     * model found by name, persists, and finally reloads the panel.
     */
    private void doImportFromFile()
    {
        //	make sure we are not editing a cell
        disableTableEditingMode();

        final JFileChooser chooser = new JFileChooser(BaseFrame.mConfigs.lastExportDirectory);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileNameExtensionFilter("csv", "csv"));

        if (chooser.showOpenDialog(BaseFrame.mLayeredPane) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        final File csvFile = chooser.getSelectedFile();
        BaseFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getParent();

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
        {
            final StringBuilder errorStandards = new StringBuilder();
            String errorMsg = "";
            final Map<IStandard, String> newStandardsMap = new HashMap<>();

            @Override
            public void onBefore()
            {
                super.onBefore();
                mLoadingPane.mLabel.setText("Importing ...");
            }

            @Override
            public void onBackground()
            {
                errorMsg = StandardImportExportUtils.doImport(newStandardsMap, mController, mApplicationType, csvFile, errorStandards);
            }

            @Override
            public void onAfter()
            {
                super.onAfter();
                if (StandardImportExportUtils.checkForErrors(errorMsg, errorStandards, mGlobalEventBus))
                {
                    return;
                }

                Set<String> importedModelNames = new HashSet<>();
                Map<String, List<IStandard>> standardsToAddMap = new HashMap<>();
                Map<String, List<IStandard>> standardsToOverrideMap = new HashMap<>();

                // The three counters are filled by handleStandardsReadFromFile, and slot 0 also
                // counts each override and addition applied below. The closing message reads slot
                // 1 as the number of identical standards out of slot 2.
                int[] numImported = new int[]{0, 0, 0};
                List<IStandard> existedStandards = mController.getStandardsForMode(mApplicationType);

                StandardImportExportUtils.handleStandardsReadFromFile(mController, mApplicationType, newStandardsMap, existedStandards, standardsToAddMap, standardsToOverrideMap, numImported, importedModelNames);
                for (String modelName : importedModelNames)
                {
                    ICalibrationModel model = mController.getModelByName(mApplicationType, modelName);
                    if (model != null)
                    {
                        final Collection<IStandard> modelStandards = (Collection<IStandard>) model.getStandards();
                        List<IStandard> standardsToAdd = standardsToAddMap.get(modelName);
                        List<IStandard> standardsToOverride = standardsToOverrideMap.get(modelName);
                        if (standardsToOverride != null)
                        {
                            // Overrides match by name. A matched override is removed from the
                            // iterator, so it is applied to at most one model standard, the first
                            // with that name. Shared standards also push the new values to their
                            // copies.
                            modelStandards.forEach(iStandard ->
                            {
                                Iterator<IStandard> standardsToOverrideItr = standardsToOverride.iterator();
                                while (standardsToOverrideItr.hasNext())
                                {
                                    IStandard overrideStandard = standardsToOverrideItr.next();
                                    if (overrideStandard.getName().equals(iStandard.getName()))
                                    {
                                        iStandard.setAssays(overrideStandard.getAssays());
                                        iStandard.setNumRequiredShots(overrideStandard.getNumRequiredShots());
                                        iStandard.setCalibrationLocationsForImportExport(overrideStandard.getCalibrationLocationsForImportExport());
                                        iStandard.setTypeCalibrationStandard(overrideStandard.isTypeCalibrationStandard());
                                        iStandard.setDriftCorrectionStandard(overrideStandard.isDriftCorrectionStandard());
                                        iStandard.setFactoryStandard(overrideStandard.isFactoryStandard());
                                        numImported[0]++;

                                        if (mController.isSharedStandard(iStandard))
                                        {
                                            mController.updateSharedStandards(iStandard);
                                        }

                                        standardsToOverrideItr.remove();
                                    }
                                }
                            });
                            // Persists the model and, through updateModel, posts the
                            // BaseSelectedEvent for other subscribers.
                            updateModel(model);
                            // When the updated model is the one on display, the current model
                            // takes its standards.
                            if (mModel.getId() == model.getId())
                            {
                                mModel.setStandards(model.getStandards());
                            }
                        }

                        // New standards receive the target model's beam times and unit and are
                        // added to the collection returned by model.getStandards() before the
                        // model is persisted. Shared standards are created only after updateModel.
                        if (standardsToAdd != null)
                        {
                            for (IStandard standard : standardsToAdd)
                            {
                                standard.setBeamTimes(mController.getModelBeamTimes(model));
                                standard.setUnit(model.getUnit());
                                modelStandards.add(standard);
                                numImported[0]++;
                            }

                            updateModel(model);
                            for (IStandard standard : standardsToAdd)
                            {
                                mController.createSharedStandards(standard, false);
                            }

                            // When the imported model is the one on display, mModel becomes that
                            // object and the local list is rebuilt from it.
                            if (mModel.getId() == model.getId())
                            {
                                mModel = model;
                                mListOfExistingStandards.clear();
                                mListOfExistingStandards.addAll(mModel.getStandards());
                            }

                            for (IStandard standard : model.getStandards())
                            {
                                mController.updateTagIdsForStandard(standard);
                            }
                        }
                        if (BaseFrame.isLIBZ())
                        {
                            mController.autoExcludeDriftCorrectionStandards(model);
                        }
                    }
                }

                // Example: slots {3, 1, 4} show "Standards Imported Successfully. 1 out 4
                // identical."; slots {0, 0, x} show "No Standards Imported.".
                if ((numImported[0] == 0) && (numImported[1] == 0))
                {
                    BaseFrame.showMessageDialog("No Standards Imported.");
                }
                else if (numImported[1] == 0)
                {
                    BaseFrame.showMessageDialog("Standards Imported Successfully.");
                }
                else
                {
                    BaseFrame.showMessageDialog("Standards Imported Successfully. " + numImported[1] + " out " + numImported[2] + " identical.");
                }

                // doRefresh reloads the current model, so rows changed by the import show up in
                // the table.
                doRefresh();
            }
        });
    }

    /**
     * The combo is filled with the current category's units, and the saved unit is selected with
     * mSettingInitialData set, so that selection is not written to the model. While the old items
     * are removed the selection can become null, which onCalibrationUnitTypeChanged ignores.
     */
    private void refreshUnitCombobox()
    {
        if (mUnitCombobox != null)
        {
            mUnitCombobox.removeAllItems();
            DefaultComboBoxModel unitComboModel = new DefaultComboBoxModel(mSelectedCategoryUnits);
            mUnitCombobox.setModel(unitComboModel);
            mSettingInitialData = true;
            mUnitCombobox.setSelectedItem(Unit.getUnitByName(mSelectedUnitName));
            mSettingInitialData = false;
        }
    }

    /**
     * Applies a unit chosen by the user to the current model. The names of standards whose data
     * type does not fit the new unit's dimension are listed for confirmation; on OK the model's
     * dimension and unit change, are persisted, and the table is rebuilt.
     */
    private void onCalibrationUnitTypeChanged()
    {
        if (mSettingInitialData)
        {
            return;
        }

        Unit unit = (Unit) mUnitCombobox.getSelectedItem();
        if (unit == null)
        {
            return;
        }

        final Dimension calibrationDimension = unit.getDimension();

        if (mModel != null)
        {
            StringBuilder incompatibleStr = new StringBuilder();
            for (IStandard standard : mModel.getStandards())
            {
                if (!mController.isStandardDataUnitTypeCompatible(standard, calibrationDimension))
                {
                    incompatibleStr.append(standard.getName()).append("\n");
                }
            }

            if (incompatibleStr.length() != 0)
            {
                incompatibleStr.insert(0, "Incompatible Data Type:\n");
                int response = JOptionPane.showConfirmDialog(BaseFrame.mLayeredPane, incompatibleStr.toString(), "Incompatible Standards", JOptionPane.OK_CANCEL_OPTION);
                if (response != JOptionPane.OK_OPTION)
                {
                    // Cancelling selects the model's own unit, and that selection runs this method
                    // again with the original unit, which goes through the same check and is
                    // written back.
                    mUnitCombobox.setSelectedItem(CommonUtils.getModelUnit(mModel));
                    return;
                }
            }

            // The model stores the dimension's enum name and the unit's enum name, not the unit's
            // display string.
            mModel.setDimension(calibrationDimension.name());
            mModel.setUnit(unit.name());
            updateModel(mModel);
            mStandardsModel.setModel(mModel, false, false);
        }
    }

    /**
     * Removes the columns from one before the column offset to the end. They are collected first
     * and removed afterwards, because removing inside the index loop would shift the later
     * columns.
     */
    private void doRemoveAllTableColumns()
    {
        disableTableEditingMode();

        if (mStandardsTable == null || mStandardsTable.getColumnCount() == 0 || mStandardsModel == null)
        {
            return;
        }

        ArrayList<TableColumn> tableColumnsToRemove = new ArrayList<>(mStandardsTable.getColumnCount());
        for (int i = mStandardsModel.getColumnOffset() - 1; i < mStandardsTable.getColumnModel().getColumnCount(); i++)
        {
            tableColumnsToRemove.add(mStandardsTable.getColumnModel().getColumn(i));
        }

        for (TableColumn tableColumn : tableColumnsToRemove)
        {
            mStandardsTable.getColumnModel().removeColumn(tableColumn);
        }
    }

    /**
     * Adds the column of each element the controller reports for the model when that column is not
     * shown; it never removes columns. The custom column model inserts each one in atomic-number
     * order.
     */
    private void doRefreshTableColumns()
    {
        disableTableEditingMode();

        Set<TableColumn> columnMissing = new HashSet<>();

        if (mModel != null)
        {
            Set<AtomicElement> elementList = mController.getElementSet(mModel);
            for (AtomicElement atomicElement : elementList)
            {
                TableColumn tableColumn = mTableColumns.get(atomicElement.symbol);
                boolean isPresent = false;

                for (int i = mStandardsModel.getColumnOffset() - 1; i < mStandardsTable.getColumnCount(); i++)
                {
                    TableColumn columnToCheck = mStandardsTable.getColumnModel().getColumn(i);
                    if (columnToCheck == tableColumn)
                    {
                        isPresent = true;
                        break;
                    }
                }

                if (!isPresent)
                {
                    columnMissing.add(tableColumn);
                }
            }

            if (!columnMissing.isEmpty())
            {
                for (TableColumn columnToAdd : columnMissing)
                {
                    mStandardsTable.getColumnModel().addColumn(columnToAdd);
                }
            }
        }
    }

    /**
     * Sorts the table model and copies the new order into mModel's standards without calling
     * updateModel. The flag makes onDisplay sort again after its refresh.
     */
    private void doSortStandardsSelected()
    {
        mStandardsModel.doSort();

        if (mModel != null)
        {
            mModel.setStandards(new ArrayList<>(mStandardsModel.getStandards()));
        }

        mIsTableSorted = true;
    }

    /**
     * Swaps the selected standard with the row above or below in view order and moves the
     * selection with it. The neighbour's range is checked on the model index ± 1, the swap uses
     * view index ± 1. Example: view row 2 moving up swaps with view row 1, which is then selected.
     */
    private void doMoveStandard(boolean doMoveUp)
    {
        int index = mStandardsTable.getSelectedRow();
        int modelIndex = -1;
        if (index >= 0)
        {
            modelIndex = mStandardsTable.convertRowIndexToModel(index);
        }

        if (isIndexOutOfRange(modelIndex))
        {
            BaseFrame.showMessageDialog("Must select a standard to move.");
            return;
        }

        int swapIndex = -1;
        if (doMoveUp && !isIndexOutOfRange(modelIndex - 1))
        {
            swapIndex = index - 1;
        }
        else if (!doMoveUp && !isIndexOutOfRange(modelIndex + 1))
        {
            swapIndex = index + 1;
        }

        if (swapIndex >= 0)
        {
            int swapModelIndex = mStandardsTable.convertRowIndexToModel(swapIndex);
            mStandardsModel.doStandardMove(doMoveUp, modelIndex, swapModelIndex);
            mStandardsTable.setRowSelectionInterval(swapIndex, swapIndex);
        }

        // The model's standards take the table model's new order whether or not a swap happened.
        mModel.setStandards(new ArrayList<>(mStandardsModel.getStandards()));
    }

    /**
     * Valid indices are 0 to rowCount - 1; with 4 rows, both -1 and 4 are out of range.
     */
    private boolean isIndexOutOfRange(int index)
    {
        return index > mStandardsModel.getRowCount() - 1 || index < 0;
    }

    /**
     * The add and import buttons stay disabled and the search text is cleared (which calls
     * filterTable) while the model is loaded again. The buttons come back, columns are restored
     * and the unit is selected only when a model exists for the current base.
     */
    private void doRefresh()
    {
        disableTableEditingMode();

        mAddFromExistingStandardButton.setEnabled(false);
        mAddNewStandardButton.setEnabled(false);
        mImportFromFileButton.setEnabled(false);
        mSearchBar.setText("");

        mModel = mController.getModelByBaseName(mApplicationType, mModeConfigName, mBaseName, mIsDerivative);
        mStandardsModel.setModel(mModel, false, true);
        if (mModel != null)
        {
            mAddFromExistingStandardButton.setEnabled(true);
            mAddNewStandardButton.setEnabled(true);
            mImportFromFileButton.setEnabled(true);
            doRefreshTableColumns();
            mUnitCombobox.setSelectedItem(CommonUtils.getModelUnit(mModel));
        }
    }

    //*********************************************//
    //				Subscribers					   //
    //*********************************************//
    @Subscribe
    public void onCalibrationSelectedEvent(final CalibrationSelectedEvent event)
    {
        SwingUtilities.invokeLater(() ->
        {
            mModeConfigName = event.mModeCfgName;
            mApplicationType = event.mApplicationType;
            resetToDefault();
        });
    }

    @Subscribe
    public void onBaseSelectedEvent(final BaseSelectedEvent event)
    {
        // Events posted by this panel's own updateModel carry its class name and are ignored, so
        // its own saves do not reload it.
        if (event.mOriginator != null && event.mOriginator.equals(CalStandardsPanel.class.getSimpleName()))
        {
            return;
        }

        SwingUtilities.invokeLater(() ->
        {
            try
            {
                // When mRefreshModels is set, the current base name is kept and only the
                // application type and model are reloaded.
                if (!event.mRefreshModels)
                {
                    mBaseName = event.mBaseName;
                }
                mApplicationType = event.mApplicationType;
                mIsTableSorted = false;

                mModel = mController.getModelByBaseName(mApplicationType, mModeConfigName, mBaseName, mIsDerivative);
                if (!mIsDerivative)
                {
                    if (mModel != null)
                    {
                        mSelectedCategory = mModel.getDimension();
                        com.jalradex.Dimension dimension = Dimension.getDimensionByName(mSelectedCategory);
                        if (dimension != null)
                        {
                            // MassRatio uses the PPB-filtered list from getSelectedCategoryUnits,
                            // and other dimensions list all their units. A dimension name that is
                            // not found falls back to MassRatio.
                            mSelectedCategoryUnits = dimension == Dimension.MassRatio ? getSelectedCategoryUnits() : dimension.mUnits.toArray(new Unit[0]);
                        }
                        else
                        {
                            mSelectedCategoryUnits = getSelectedCategoryUnits();
                            mSelectedCategory = Dimension.MassRatio.name();
                        }
                        Unit unit = CommonUtils.getModelUnit(mModel);
                        mSelectedUnitName = unit.mDisplayString;
                    }
                }
                else
                {
                    mSelectedCategoryUnits = getSelectedCategoryUnits();
                    mSelectedCategory = Dimension.MassRatio.name();
                }

                if (mUnitCategoryValue != null)
                {
                    mUnitCategoryValue.setText(mSelectedCategory);
                }
                // The combo is refilled and element columns are cleared; the table model itself is
                // not reset here, and onDisplay's doRefresh does that.
                refreshUnitCombobox();
                mListOfExistingStandards.clear();
                doRemoveAllTableColumns();
                final Collection<? extends IStandard> stdList = mModel != null ? mModel.getStandards() : new ArrayList<>();
                mListOfExistingStandards.addAll(stdList);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on the posting thread. A deselected element's column is removed only when the element
     * is not in the model's element set; a selection re-adds every missing column of the model.
     */
    @Subscribe
    public void onCalElementSelectedEvent(final CalElementSelectedEvent event)
    {
        if (!event.mIsSelected)
        {
            Set<AtomicElement> elementList = mController.getElementSet(mModel);
            boolean elementIsInList = false;
            for (AtomicElement atomicElement : elementList)
            {
                if (atomicElement.atomicNumber == event.mElement.atomicNumber)
                {
                    elementIsInList = true;
                    break;
                }
            }
            if (!elementIsInList)
            {
                mStandardsTable.getColumnModel().removeColumn(mTableColumns.get(event.mElement.symbol));
            }
            return;
        }

        doRefreshTableColumns();
    }
    //*********************************************//
    // 				UTILITIES					   //
    //*********************************************//

    private String getSymbolName(String str)
    {
        String[] strs = str.split(" ");
        return strs[0];
    }

    //*********************************************//
    //			ElementControlInterface			   //
    //*********************************************//
    @Override
    public void onElementSelected(AtomicElement element, boolean selected)
    {
        TableColumn tableColumn = mTableColumns.get(element.symbol);

        if (tableColumn != null)
        {
            if (selected)
            {
                mStandardsTable.getColumnModel().addColumn(tableColumn);

                int index = mStandardsTable.getSelectedRow();
                if (index >= 0)
                {
                    mStandardsTable.clearSelection();
                    mStandardsTable.setRowSelectionInterval(index, index);
                }
            }
            else
            {
                mStandardsTable.getColumnModel().removeColumn(tableColumn);
            }
        }
    }

    @Override
    public void doSelectAllClearAllAction(boolean selectAll)
    {
    }

    /**
     * Drops the current model, empties the table and its element columns, and clears the sort
     * flag. Before the table exists, only mModel and the flag change.
     */
    private void resetToDefault()
    {
        disableTableEditingMode();

        mModel = null;
        if (mStandardsModel != null)
        {
            mStandardsModel.setModel(null, false, true);
            doRemoveAllTableColumns();
        }
        mIsTableSorted = false;
    }

    /**
     * Edits open in the main table or in the fixed-column table are cancelled, so the typed value
     * is discarded instead of being committed to a row that the caller is about to change.
     */
    private void disableTableEditingMode()
    {
        //	make sure we are not editing a cell
        TableCellEditor cellEdition = mStandardsTable != null ? mStandardsTable.getCellEditor() : null;
        if (cellEdition != null)
        {
            cellEdition.cancelCellEditing();
        }

        TableCellEditor fixTableCellEdition = mFixColumnTable != null ? mFixColumnTable.getFixedTable().getCellEditor() : null;
        if (fixTableCellEdition != null)
        {
            fixTableCellEdition.cancelCellEditing();
        }
    }

    /**
     * The first call builds the table and then the panel, in that order, and registers the table
     * model listener. Every call schedules a refresh with mSettingInitialData set, so selecting
     * the model's unit does not write it back to the model, and it sorts again if the user sorted
     * earlier.
     */
    @Override
    public void onDisplay()
    {
        if (mStandardsModel == null)
        {
            initializeStandardTable();
            add(createStandardPanel(), "push, grow");
            // On every table model change, the selection name is tracked, both tables keep a row
            // height of 25, and element columns the model needs are added again.
            mStandardsModel.addTableModelListener(e ->
            {
                doUpdateCellStandardName();

                if (mStandardsTable.getRowHeight() != 25)
                {
                    mStandardsTable.setRowHeight(25);
                    mFixColumnTable.getFixedTable().setRowHeight(25);
                }

                doRefreshTableColumns();
            });
        }

        SwingUtilities.invokeLater(() ->
        {
            mSettingInitialData = true;
            doRefresh();
            mSettingInitialData = false;

            if (mIsTableSorted)
            {
                mStandardsModel.doSort();
            }
        });
    }

    /**
     * The export button is visible only for derivative panels; this takes effect on the button
     * only once createStandardPanel has created it.
     */
    public void setDerivative(boolean isDerivative)
    {
        mIsDerivative = isDerivative;

        if (mExportToFileButton != null)
        {
            mExportToFileButton.setVisible(mIsDerivative);
        }
    }

    @Override
    public void onHide()
    {

    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data)
    {

    }

    /**
     * True when not in LIBZ mode and either the application is model-based and not LeadPaint, or
     * the base is named "InverseMatrix"; the delete prompt then adds a recalculation warning.
     */
    private boolean isInverseMatrixStandard()
    {
        return ((mApplicationType.isModelBasedType() && mApplicationType != ApplicationType.LeadPaint) || mBaseName.equals("InverseMatrix")) && !BaseFrame.isLIBZ();
    }

    /**
     * Persists the model and posts a BaseSelectedEvent with the refresh flag set, so the base name
     * is kept. The originator tag makes this panel skip the event while other subscribers reload.
     */
    private void updateModel(ICalibrationModel model)
    {
        mController.updateModel(model);
        BaseSelectedEvent baseSelectedEvent = new BaseSelectedEvent(mModeConfigName, mBaseName, mApplicationType, true);
        baseSelectedEvent.mOriginator = CalStandardsPanel.class.getSimpleName();
        mGlobalEventBus.post(baseSelectedEvent);
    }

    /**
     * Returns the MassRatio units, dropping PPB unless the running application type is Water.
     */
    private Unit[] getSelectedCategoryUnits()
    {
        Unit[] units = Dimension.MassRatio.mUnits.toArray(new Unit[0]);

        return BaseFrame.mAppType != ApplicationType.Water ? Arrays.stream(units).filter(unit -> unit != Unit.PPB).toArray(Unit[]::new) : units;
    }
}
