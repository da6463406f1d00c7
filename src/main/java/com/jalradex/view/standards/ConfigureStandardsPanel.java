/*
 * Shows the calibration standards of the current application type in a sortable, filterable table
 * with a frozen first column, and lets the user add, edit, duplicate, delete, import and export
 * them. setController must run first, because it stores the controller and builds the table, model
 * and row sorter that every other method uses. onDisplay reloads data through loadStandards, which
 * fills mStandards and the tag maps on a background task and then hands them to the table model.
 * The add, import and delete paths keep mStandards, the tag maps and the table model in step.
 * Actions arrive from Alt shortcuts, clicks on the table and StandardPanelEvent messages on the
 * global event bus, and longer database or file work runs through BackgroundTask.
 */
package com.jalradex.view.standards;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.DoubleTableCellEditor;
import com.jalradex.common.NoGroupingTableCellRenderer;
import com.jalradex.components.ElementTableColumnPanel;
import com.jalradex.components.EnterStandardNamePanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.StandardPanelEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITag;
import com.jalradex.ngdata.utils.StandardUtils;
import com.jalradex.uimodel.ConfiguresStandardTableModel;
import com.jalradex.uimodel.UnitCellEditor;
import com.jalradex.uimodel.UnitCellRenderer;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.FixedColumnTable;
import com.jalradex.IOUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.StandardImportExportUtils;
import com.jalradex.utils.StandardTypeUtils;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public final class ConfigureStandardsPanel extends BasePanel implements DisplayInterface, BaseControllerInterface.ControllerInterface ,UnitCellEditor.UnitCellEditorInterface
{

    /**
     * Identity stamped on every StandardPanelEvent this panel posts, so onStandardPanelEvent can
     * drop its own messages instead of acting on them a second time.
     */
    private final Object mPostOriginator = this;
    private static final String STANDARD_EXPORT_FILENAME = "StandardAssayValues.csv";
    /**
     * First entry of the location combo; while it is selected the location filter lets every row
     * through. loadStandards inserts the same text literally when it rebuilds the combo.
     */
    public static final String SHOW_ALL = "Show All";
    static Logger logger = LoggerFactory.getLogger(ConfigureStandardsPanel.class);
    /**
     * Set by setController; every database read and write made by this panel goes through it.
     */
    private StandardControllerInterface mController;
    private PBTable mStandardsTable;
    /**
     * Table holding the frozen first column, created by FixedColumnTable, which is handed the same
     * sorter as mStandardsTable so both show rows in one order.
     */
    private JTable mFixedColumnTable;
    private final JTextField mSearchTextField;
    private final PBComboBox<String> mLocationFilter;
    private final PBComboBox<String> mCalibrationModelFilter;
    /**
     * Sorter and filter for mStandardsTable; createTable sorts it by column 0 ascending and
     * filterTable replaces its RowFilter.
     */
    private TableRowSorter<ConfiguresStandardTableModel> mTableRowSorted;
    private ConfiguresStandardTableModel mStandardsModel;
    private ElementTableColumnPanel mTableColView;
    /**
     * Standards loaded for the current application type; the add, edit, import and delete paths
     * keep it in step with the table model. Null until the first load.
     */
    private List<IStandard> mStandards;
    /**
     * Tag id to tag, rebuilt by loadStandards and extended by updateTagsMapping; its tag names
     * feed the location combo and the location dialog.
     */
    private Map<Integer, ITag> mTagsById;
    /**
     * Standard id to the ids of the tags attached to that standard, rebuilt by loadStandards and
     * patched per standard by updateTagsMapping.
     */
    private Map<Integer, List<Integer>> mTagsByStandard;
    /**
     * Standard id to acquisition count, fetched in loadStandards and passed to the table model.
     */
    private Map<Integer, Integer> mNumTestsByStandard;
    /**
     * Set only by onSelectedModelTypeEvent, so it stays null until that event arrives; used when
     * adding, duplicating and importing.
     */
    private ApplicationType mApplicationType;

    private final KeyAdapter mKeyAdapter = new KeyAdapter()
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
            if(e.isAltDown()) {
                if (e.getKeyCode() == KeyEvent.VK_A)
                {
                    doAddStandard();
                }
                else if (e.getKeyCode() == KeyEvent.VK_D)
                {
                    doDeleteStandards();
                }
                else if (e.getKeyCode() == KeyEvent.VK_C)
                {
                    doDuplicateStandard();
                }
                else if (e.getKeyCode() == KeyEvent.VK_I)
                {
                    doImport();
                }
                else if (e.getKeyCode() == KeyEvent.VK_E)
                {
                    doExport();
                }
                else if (e.getKeyCode() == KeyEvent.VK_T)
                {
                    doShowTableColumns();
                }
                else if (e.getKeyCode() == KeyEvent.VK_Y)
                {
                    doShowSelectedStandardAssays();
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
     * Builds only the filter bar: a search field, a location combo shown only in LIBZ mode, a
     * calibration combo and a clear button. The table is created later in setController, so the
     * filter controls rely on that having run before they trigger filterTable.
     */
    public ConfigureStandardsPanel()
    {
        super(new MigLayout("fill", "", "[][grow]"));

        mSearchTextField = (JTextField) UiUtils.getTextComponentWithHint("Search",
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(1, 1, 1, 1, Color.lightGray), BorderFactory.createEmptyBorder(0, 5, 0, 5)),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(BaseFrame.FOCUSED_HIGHLIGHT, 2),
                        BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BaseFrame.FOCUSED_BORDER),
                                BorderFactory.createEmptyBorder(0, 5, 0, 5))));

        // Every insert, removal or attribute change of the search text refilters at once, so the
        // table narrows while the user types.
        mSearchTextField.getDocument().addDocumentListener(new DocumentListener()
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

        // The location combo starts with SHOW_ALL alone; loadStandards replaces its model with the
        // tag names once data is loaded.
        List<String> locationNames = new ArrayList<>();
        locationNames.add(0, SHOW_ALL);

        mLocationFilter = new PBComboBox<>(new DefaultComboBoxModel(locationNames.toArray(new String[0])));
        mLocationFilter.setFont(BaseFrame.PLAIN_HELVETICA_SIZE_12);
        mLocationFilter.addActionListener(e -> filterTable());
        PBLabel locationLabel = new PBLabel("Location");
        // Label and combo are hidden outside LIBZ; hidemode 3 in their layout constraints makes
        // the hidden pair take no space in the filter bar.
        locationLabel.setVisible(BaseFrame.isLIBZ());
        mLocationFilter.setVisible(BaseFrame.isLIBZ());

        // Filled by onDisplay with an empty first entry and by loadStandards with the model names;
        // the empty entry means no calibration filter.
        mCalibrationModelFilter = new PBComboBox<>(new DefaultComboBoxModel());
        mCalibrationModelFilter.setFont(BaseFrame.PLAIN_HELVETICA_SIZE_12);
        mCalibrationModelFilter.addActionListener(e -> filterTable());

        PBButton clearFilterButton = new PBButton("Clear Filters");

        // Resets all three filters to their neutral values (SHOW_ALL, empty text, empty
        // calibration) and reapplies the combined filter.
        clearFilterButton.addActionListener(actionEvent -> {
            mLocationFilter.setSelectedIndex(0);
            mSearchTextField.setText("");
            mCalibrationModelFilter.setSelectedItem("");
            filterTable();
        });
        // Not focusable, so clicking it leaves keyboard focus where it was.
        clearFilterButton.setFocusable(false);

        JPanel searchPanel = new JPanel(new MigLayout("fill"));
        searchPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true),
                "Table Filters:", TitledBorder.LEFT, TitledBorder.TOP, searchPanel.getFont().deriveFont(Font.BOLD)));
        // The first grid row holds the three captions and the second the matching inputs, each 200
        // pixels wide, so each caption sits above its field.
        searchPanel.add(new PBLabel("Name"), "split, w 200");
        searchPanel.add(locationLabel, "hidemode 3, w 200");
        searchPanel.add(new PBLabel("Calibration"), "w 200, wrap");
        searchPanel.add(mSearchTextField, "split, w 200, h 41");
        searchPanel.add(mLocationFilter, "hidemode 3, w 200, h 40");
        searchPanel.add(mCalibrationModelFilter, "w 200, h 40");
        searchPanel.add(clearFilterButton, "h 40");
        add(searchPanel, "growx, wrap");
    }

    /**
     * Builds the standards table and everything attached to it: renderers and editors,
     * scroll-follow on header drag, selection and click handlers, the name-ascending sorter,
     * column widths, the frozen first column with its own resize handle, the column chooser and
     * the fixed 25-pixel row height. Called from setController, so mController must already be
     * set.
     */
    private void createTable()
    {
        mStandardsModel = new ConfiguresStandardTableModel(mController, mController.getColumnNames());
        mStandardsTable = new PBTable(mStandardsModel)
        {
            // Forces every rendered cell to left alignment, numbers included; the cast expects
            // each renderer to produce a JLabel, which DefaultTableCellRenderer does.
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
            {
                Component comp = super.prepareRenderer(renderer, row, col);
                ((JLabel)comp).setHorizontalAlignment(JLabel.LEFT);
                return comp;
            }
        };
        mStandardsTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer());
        // Double cells render and edit through the no-grouping renderer and DoubleTableCellEditor.
        mStandardsTable.setDefaultRenderer(Double.class, new NoGroupingTableCellRenderer());
        mStandardsTable.setDefaultEditor(Double.class, new DoubleTableCellEditor());

        // Unit Column
        TableColumn dataTypeColumn = mStandardsTable.getColumnModel().getColumn(3);
        // Column 3 of the column model shows and edits the unit; its editor receives this panel,
        // whose getDimensionByRowIndex supplies the dimension of a row.
        dataTypeColumn.setCellRenderer(new UnitCellRenderer());
        dataTypeColumn.setCellEditor(new UnitCellEditor(this));

        JScrollPane scrollPane = new JScrollPane(mStandardsTable);
        add(scrollPane, "span, grow");

        // Keep the dragged header area and the table scrolled into view.
        MouseMotionListener doScrollRectToVisible = new MouseMotionAdapter()
        {
            @Override
            public void mouseDragged(MouseEvent e)
            {
                // A 1x1 rectangle at the drag point is scrolled into view on both header and
                // table, so dragging past the edge scrolls the view along.
                Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
                ((JTableHeader) e.getSource()).scrollRectToVisible(r);
                mStandardsTable.scrollRectToVisible(r);
            }
        };
        mStandardsTable.getTableHeader().addMouseMotionListener(doScrollRectToVisible);

        // Keyboard navigation can change the selection, so every key release reposts the selection
        // event and lets a type cell that was reached open its dialog.
        mStandardsTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                doOnTableSelectionChanged();
                doOnTypeClicked();
            }
        });

        mStandardsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click may change the selection and may land on the type or location cell; each
                // handler checks its own column and mode conditions and otherwise does nothing.
                doOnTableSelectionChanged();
                doOnTypeClicked();
                doOnLocationClicked();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }
        });

        // Initial sort is column 0 ascending; the same sorter is handed to FixedColumnTable below
        // and gets its filter from filterTable.
        mTableRowSorted = new TableRowSorter<>(mStandardsModel);
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        mTableRowSorted.setSortKeys(sortKeys);
        mStandardsTable.setRowSorter(mTableRowSorted);
        // With auto-creation off, a later model change does not replace this sorter with a new
        // one, so the sort keys and filter stay in place.
        mStandardsTable.setAutoCreateRowSorter(false);

        // Auto-resize off keeps the assigned widths and adds a horizontal scroll bar instead of
        // squeezing columns into the viewport.
        mStandardsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Column 1 gets 90 pixels, the other columns before the model's column offset get 150, and
        // every column from the offset on gets 70. With an offset of 6, for example, columns 0 and
        // 2 to 5 get 150 and columns 6 onward get 70.
        for(int i = 0; i< mStandardsModel.getColumnCount(); i++)
        {
            TableColumn tableColumn = mStandardsTable.getColumnModel().getColumn(i);
            if(i == 1){
                tableColumn.setPreferredWidth(90);
            }
            else if(i< mStandardsModel.getColumnOffset())
            {
                tableColumn.setPreferredWidth(150);
            }else {
                tableColumn.setPreferredWidth(70);
            }
        }

        // Splits one leading column off into a separate frozen table that shares mTableRowSorted,
        // so its rows line up with the main table.
        FixedColumnTable fct = new FixedColumnTable(1, scrollPane, mTableRowSorted);
        mFixedColumnTable = fct.getFixedTable();
        mFixedColumnTable.setAutoCreateRowSorter(false);

        // The frozen table only reports selection changes; type and location clicks are handled on
        // the main table.
        mFixedColumnTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                doOnTableSelectionChanged();
            }
        });

        mFixedColumnTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                doOnTableSelectionChanged();
            }
        });

        // Add a mouse listener to the table header.
        mFixedColumnTable.getTableHeader().addMouseListener(new MouseAdapter()
        {

            // Drag state, valid only between a press that started a resize and the matching
            // release: the column being resized, its width at press time and the press x position.
            TableColumn column;

            int columnWidth;

            int pressedX;

            @Override
            public void mousePressed(MouseEvent e)
            {
                JTableHeader header = (JTableHeader) e.getComponent();

                TableColumnModel columnModel = header.getColumnModel();

                int columnIndex = columnModel.getColumnIndexAtX(e.getX());

                Cursor cursor = header.getCursor();
                // A resize starts only when the press falls on the last column of the frozen
                // header while the mouseMoved handler below shows the resize cursor, that is
                // within 3 pixels of the header's right edge.
                if (columnIndex == columnModel.getColumnCount() - 1 && cursor.getType() == Cursor.E_RESIZE_CURSOR)
                {

                    // The adapter registers itself as motion listener on such a press, so
                    // mouseDragged fires only during a resize; mouseReleased removes it again.
                    column = columnModel.getColumn(columnIndex);

                    // Record the column width.
                    columnWidth = column.getWidth();

                    // Record the x position of the mouse press event on the
                    // table header.
                    pressedX = e.getX();

                    // Add a mouse motion listener to the table header.
                    header.addMouseMotionListener(this);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {

                JTableHeader header = (JTableHeader) e.getComponent();

                // Removing a listener that was never added does nothing in AWT, so releases
                // without a resize need no check.
                header.removeMouseMotionListener(this);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                // Calculate the new width of the column.
                int width = columnWidth - pressedX + e.getX();

                // The width follows the drag offset: a 150-pixel column pressed at x=148 and
                // dragged to x=190 becomes 150 - 148 + 190 = 192 pixels.
                column.setPreferredWidth(width);

                // Now resize the table and enclosing scroll pane to accommodate
                // column width changes.
                JTableHeader header = (JTableHeader) e.getComponent();
                JTable table = header.getTable();

                // The frozen table's viewport is set to its new preferred size and the scroll pane
                // two parents up is revalidated, so the frozen area actually widens or narrows.
                table.setPreferredScrollableViewportSize(table.getPreferredSize());

                JScrollPane scrollPane = (JScrollPane) table.getParent().getParent();
                scrollPane.revalidate();
            }
        });

        mFixedColumnTable.getTableHeader().addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                // The resize cursor appears within the last 3 pixels of the frozen header; for a
                // 150-pixel header that is x from 147 to 150.
                if (e.getX() >= mFixedColumnTable.getTableHeader().getWidth() - 3 && e.getX() <= mFixedColumnTable.getTableHeader().getWidth())
                {
                    mFixedColumnTable.getTableHeader().setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
                }
                else
                {
                    mFixedColumnTable.getTableHeader().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });

        // Column chooser shown by doShowTableColumns; doShowSelectedStandardAssays and
        // doShowAllStandardAssays pass it the element lists to display.
        mTableColView = new ElementTableColumnPanel();
        mTableColView.setData(mStandardsTable, mStandardsModel.getColumnOffset() - 1);

        // Every model change rechecks the row height and sets both tables to 25 pixels together,
        // so rows in the frozen and main tables keep the same height and stay aligned.
        mStandardsModel.addTableModelListener(e -> {

            if (mStandardsTable.getRowHeight() != 25)
            {
                mStandardsTable.setRowHeight(25);
                fct.getFixedTable().setRowHeight(25);
            }
        });

        // The shortcut adapter goes on both tables and on the panel, so the Alt keys work wherever
        // focus sits among them.
        mStandardsTable.addKeyListener(mKeyAdapter);
        mFixedColumnTable.addKeyListener(mKeyAdapter);
        addKeyListener(mKeyAdapter);
    }

    /**
     * Stores the controller, which must be a StandardControllerInterface, and builds the table
     * that all other methods depend on.
     */
    @Override
    public void setController(BaseControllerInterface controller)
    {
        mController = (StandardControllerInterface) controller;
        createTable();
    }

    /**
     * Opens the column chooser in a borrowed modal dialog sized to 90% of the root pane.
     * setVisible blocks until Done hides the dialog; the panel is then emptied, releasing
     * mTableColView from it, and the dialog goes back to DialogManager.
     */
    private void doShowTableColumns()
    {
        JPanel panel = new JPanel(new MigLayout("fill"));
        PBButton closeButton = new PBButton("Done");
        panel.add(mTableColView, "push, grow, wrap");
        panel.add(closeButton, "align right");

        JDialog dialog = DialogManager.borrowAModalDialog();

        closeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                dialog.setVisible(false);
            }
        });
        dialog.getContentPane().add(panel);
        mTableColView.mSearchTextField.requestFocus();
        dialog.setModal(true);

        // Example: a 1000x800 root pane gives a 900x720 chooser panel.
        int w = (int) (getRootPane().getWidth() * 0.90);
        int h = (int) (getRootPane().getHeight() * 0.90);

        panel.setPreferredSize(new Dimension(w, h));

        dialog.setTitle("Select Elements");
        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setVisible(true);
        panel.removeAll();
        DialogManager.returnsADialog(dialog);

    }

    /**
     * Rebuilds the row filter from the three filter controls and installs it on the sorter, so a
     * row shows only if it passes all three. Any open cell edit is cancelled first, so no edit
     * stays open on a row that is filtered away.
     */
    private void filterTable()
    {
        disableTableEditingMode();
        try
        {
            // The location is read once per refilter; the calibration selection is read inside its
            // filter, once per row.
            final String locationFilter = (String) mLocationFilter.getSelectedItem();
            String filterString = mSearchTextField.getText();
            // The search text is quoted so every character typed in the search box matches
            // literally.
            filterString = Pattern.quote(filterString);
            Collection<RowFilter<ConfiguresStandardTableModel, Object>> filters = new ArrayList<>();
            // Name filter on column 0, case-insensitive through (?i); RowFilter.regexFilter uses
            // find, so the text matches anywhere in the name.
            filters.add(RowFilter.regexFilter("(?i)" + filterString, 0));

            filters.add(new RowFilter<ConfiguresStandardTableModel, Object>()
            {
                @Override
                public boolean include(Entry<? extends ConfiguresStandardTableModel, ?> entry)
                {
                    // Calibration filter on column 2, which holds a comma-separated list. An empty
                    // selection passes every row, and so does a row whose list is empty. Otherwise
                    // a row passes when one trimmed entry equals the selection exactly: "Cal A,
                    // Cal B" passes for "Cal B" but not for "Cal".
                    String selectedModelFilter = (String) mCalibrationModelFilter.getSelectedItem();
                    if(!StringUtils.isEmptyString(selectedModelFilter)){
                        String calibrations = entry.getStringValue(2);
                        if(!StringUtils.isEmptyString(calibrations))
                        {
                            String[] values = calibrations.split(",");
                            for (String value : values)
                            {
                                if(value.trim().equals(selectedModelFilter))
                                {
                                    return true;
                                }
                            }

                            return false;
                        }
                    }
                    return true;
                }
            });
            filters.add(new RowFilter<ConfiguresStandardTableModel, Object>()
            {
                @Override
                public boolean include(Entry<? extends ConfiguresStandardTableModel, ?> entry)
                {
                    // Location filter on column 5: SHOW_ALL passes everything; otherwise the cell
                    // must contain the selected name as a substring, so a null cell fails and
                    // "Lab" also matches a cell listing "Lab 2".
                    if(locationFilter.equals(SHOW_ALL)){
                        return true;
                    }
                    String value = entry.getStringValue(5);
                    return value != null && value.contains(locationFilter);
                }
            });
            // andFilter includes a row only when every filter in the collection includes it.
            RowFilter<ConfiguresStandardTableModel, Object> rowFilter = RowFilter.andFilter(filters);
            mTableRowSorted.setRowFilter(rowFilter);
        }
        catch (PatternSyntaxException e)
        {
            // Reached if building the filter throws; the error is logged, the user is told, and
            // the previously installed filter stays in place.
            java.util.logging.Logger.getLogger(ConfigureStandardsPanel.class.getName()).log(Level.INFO, null, e);
            BaseFrame.showMessageDialog("Invalid filter string.");
        }
    }

    /**
     * Adds one newly created standard to every in-memory structure: its tag ids on the controller,
     * its entry in mTagsByStandard, mStandards and the table model. Needs a completed
     * loadStandards so mStandards and the tag maps exist. It then selects the last model row,
     * scrolls it into view, reapplies the filters and posts the selection event.
     */
    private void addStandardToModel(IStandard standard)
    {
        mController.updateTagIdsForStandard(standard);
        updateTagsMapping(standard);
        mStandards.add(standard);
        mStandardsModel.addStandard(standard);
        mStandardsModel.fireTableDataChanged();
        if (mStandardsModel.getRowCount() > 0)
        {
            int lastIndex = mStandardsModel.getRowCount() - 1;
            // convertRowIndexToView returns -1 when the current filter hides that row, and the
            // selection step is then skipped.
            int tableIndex = mStandardsTable.convertRowIndexToView(lastIndex);
            if (tableIndex >= 0)
            {
                mStandardsTable.setRowSelectionInterval(tableIndex, tableIndex);
                mStandardsTable.scrollRectToVisible(new Rectangle(mStandardsTable.getCellRect(tableIndex, 0, true)));
            }

            filterTable();
            doOnTableSelectionChanged();
        }
    }

    /**
     * Shows StandardEditPanel in a borrowed modal dialog; setVisible blocks until the user closes
     * it. If the user saved, the edited standard is cloned once per selected calibration model,
     * each clone taking that model's beam times, appended to the model's standards and saved with
     * updateModel. The clones are then added to the table, and only afterwards is
     * createSharedStandards run for each on the database task queue.
     */
    private void doAddStandard()
    {
        disableTableEditingMode();
        final JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setTitle("Add New Standard");
        dialog.setModal(true);
        StandardEditPanel standardEditPanel = new StandardEditPanel(mApplicationType, false);
        standardEditPanel.setController(mController);

        int height = (int) (BaseFrame.mLayeredPane.getHeight() * 0.90);
        int width = (int) (BaseFrame.mLayeredPane.getWidth() * 0.80);

        standardEditPanel.setPreferredSize(new Dimension(width, height));
        standardEditPanel.setDialog(dialog);
        standardEditPanel.setModels(mController.getModelsByApplicationType(mApplicationType));
        standardEditPanel.doAddNewStandard("", mStandards);
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(standardEditPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setVisible(true);
        if (standardEditPanel.isDataSave())
        {
            IStandard selectedStandard = standardEditPanel.getStandard();
            final List<String> selectedModelNames = standardEditPanel.getSelectModelNames();
            List<IStandard> addedStandards = new ArrayList<>();
            // Example: choosing models A and B yields two clones, one saved into A and one into B,
            // and two new table rows.
            for (String modelName : selectedModelNames)
            {
                ICalibrationModel model = mController.getModelByName(mApplicationType, modelName);
                IStandard clonedStandard = mController.cloneStandard(selectedStandard);
                Collection<IStandard> modelStandards = (Collection<IStandard>) model.getStandards();
                clonedStandard.setBeamTimes(mController.getModelBeamTimes(model));
                modelStandards.add(clonedStandard);
                model.setStandards(modelStandards);
                mController.updateModel(model);
                addedStandards.add(clonedStandard);
            }

            for (IStandard dbStandard : addedStandards)
            {
                addStandardToModel(dbStandard);
            }

            // Shared-standard creation is queued on BaseFrame.mDBTaskQueue, so this method returns
            // before that work has run.
            BackgroundTask.runBackgroundTask(new BackgroundTask()
            {
                @Override
                public void onBackground()
                {
                    for (IStandard dbStandard : addedStandards)
                    {
                        mController.createSharedStandards(dbStandard, false);
                    }
                }

            }, BaseFrame.mDBTaskQueue);
        }
        // The dialog goes back to DialogManager whether or not the user saved.
        DialogManager.returnsADialog(dialog);
    }

    /**
     * Edits the standard of the first selected row in StandardEditPanel; further selected rows are
     * ignored. On save, name, unit, required shots and assays are copied onto every standard
     * sharing it and then onto the selected standard, each saved through updateStandard, and the
     * table row is renamed and redrawn.
     */
    private void doEditStandard()
    {
        disableTableEditingMode();
        int[] selectedRows = mStandardsTable.getSelectedRows();
        if (selectedRows.length == 0)
        {
            BaseFrame.showMessageDialog("No standard selected.");
            return;
        }

        int modelRow = mStandardsTable.convertRowIndexToModel(selectedRows[0]);
        ConfiguresStandardTableModel.StandardTableItem selectedStandardItem = mStandardsModel.getStandardItem(modelRow);
        IStandard selectedStandard = selectedStandardItem.mStandard;
        final JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setTitle("Edit Standard");
        dialog.setModal(true);
        // The derivative flag for this standard, taken from the controller, is passed to the edit
        // panel at construction.
        StandardEditPanel standardEditPanel = new StandardEditPanel(mApplicationType, mController.isStandardModelDerivative(selectedStandard));
        standardEditPanel.setController(mController);
        standardEditPanel.doEditStandard(selectedStandard, mStandards);
        int height = (int) (getRootPane().getHeight() * 0.90);
        int width = (int) (getRootPane().getWidth() * 0.8);
        standardEditPanel.setPreferredSize(new Dimension(width, height));
        standardEditPanel.setDialog(dialog);
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(standardEditPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setVisible(true);
        if (standardEditPanel.isDataSave())
        {
            // Captured before setName below overwrites it, so renameStandard receives the previous
            // name alongside the updated standard.
            String existingStandardName = selectedStandard.getName();
            IStandard standard = standardEditPanel.getStandard();

            if (mController.isSharedStandard(selectedStandard))
            {
                List<IStandard> standardsToUpdate = mController.getSharedStandardsList(selectedStandard);
                for (IStandard standardToUpdate : standardsToUpdate)
                {
                    standardToUpdate.setName(standard.getName());
                    standardToUpdate.setUnit(standard.getUnit());
                    standardToUpdate.setNumRequiredShots(standard.getNumRequiredShots());
                    standardToUpdate.setAssays(standard.getAssays());
                    mController.updateStandard(standardToUpdate);
                }
            }

            //Update with editPanel Changes
            selectedStandard.setName(standard.getName());
            selectedStandard.setUnit(standard.getUnit());
            selectedStandard.setNumRequiredShots(standard.getNumRequiredShots());
            selectedStandard.setAssays(standard.getAssays());
            mController.updateStandard(selectedStandard);

            mStandardsModel.renameStandard(existingStandardName, selectedStandard, modelRow);
            // mStandards is replaced by the model's list after the rename.
            mStandards = mStandardsModel.getStandards();

            // The row's cached tag text is refreshed from the model and only that row is
            // repainted.
            selectedStandardItem.mTagNameList = mStandardsModel.getTagListForStandard(selectedStandard.getId());
            mStandardsModel.fireTableRowsUpdated(modelRow, modelRow);
        }
        DialogManager.returnsADialog(dialog);
    }

    /**
     * Duplicates the selected standard under a new name into the calibration models chosen in
     * EnterStandardNamePanel, which offers models matching the original model's dimension and
     * preselects the models already holding the row's standards. Each clone is added to the table
     * straight away; createSharedStandards then runs on the database queue with the
     * spectra-sharing choice.
     */
    private void doDuplicateStandard()
    {

        int selectedRow = mStandardsTable.getSelectedRow();
        if (selectedRow < 0)
        {
            BaseFrame.showMessageDialog("No standard selected");
            return;
        }

        int modelIndex = mStandardsTable.convertRowIndexToModel(selectedRow);
        IStandard originalStandard = mStandardsModel.getStandard(modelIndex);

        ICalibrationModel originalModel = originalStandard.getModel();

        List<ICalibrationModel> models = mController.getModelsByDimension(mApplicationType, originalModel);

        EnterStandardNamePanel namePanel = new EnterStandardNamePanel(models, mApplicationType, mController);
        List<IStandard> standards = mStandardsModel.getStandards(modelIndex);
        namePanel.setSelectedModel(standards.stream().map(IStandard::getModel).collect(Collectors.toList()));
        if (namePanel.isSaved())
        {
            final String newStandardName = namePanel.getStandardName();

            IStandard clonedStandard = null;
            final List<IStandard> addedStandards = new ArrayList<>();

            final boolean shareSpectra = namePanel.shareSpectra();
            // Acquisition sharing starts as the opposite of spectra sharing and becomes true after
            // the first model. With spectra shared and models A, B, C: A is cloned from the
            // original with (true, false), B from A's clone with (true, true) and C from B's
            // clone. Without spectra sharing every model clones the original with (false, true).
            boolean shareAcquisition = !shareSpectra;

            for (final String modelName : namePanel.getSelectedModelsList())
            {
                ICalibrationModel model = mController.getModelByName(mApplicationType, modelName);

                // The null starting value is never used as a source: on the first pass
                // shareAcquisition is false whenever shareSpectra is true, so the original is
                // chosen.
                clonedStandard = mController.cloneStandard((shareSpectra && shareAcquisition) ? clonedStandard : originalStandard, newStandardName, model, shareSpectra, shareAcquisition);
                addStandardToModel(clonedStandard);
                addedStandards.add(clonedStandard);

                shareAcquisition = true;
            }

            BackgroundTask.runBackgroundTask(new BackgroundTask()
            {
                @Override
                public void onBackground()
                {
                    for (IStandard dbStandard : addedStandards)
                    {
                        mController.createSharedStandards(dbStandard, shareSpectra);
                    }
                }

            }, BaseFrame.mDBTaskQueue);
        }
    }

    /**
     * Deletes the standards behind all selected rows after a confirmation; one row may stand for
     * several standards, so each row's full list is collected from the model. A standard whose
     * shared copies span more than one application type also has all those copies deleted. On any
     * exception the error is logged, the user is told and onDisplay reloads the whole table.
     */
    private void doDeleteStandards()
    {
        int[] selectedRows = mStandardsTable.getSelectedRows();
        if (selectedRows.length == 0)
        {
            BaseFrame.showMessageDialog("No standard selected");
            return;
        }

        List<IStandard> standardsToDelete = new ArrayList<>();
        List<IStandard> sharedStandardsToDelete = new ArrayList<>();
        Set<String> affectedModelNamesSet = new HashSet<>();
        Map<String, Set<String>>  sharedStandardsMap = new HashMap();
        int modelIndex = 0;
        for (int tableRowIndex : selectedRows)
        {
            modelIndex = mStandardsTable.convertRowIndexToModel(tableRowIndex);
            List<IStandard> standards = mStandardsModel.getStandards(modelIndex);
            standardsToDelete.addAll(standards);
        }

        for(IStandard standard : standardsToDelete)
        {
            affectedModelNamesSet.add(standard.getModel().getName());
            // Shared standards are only added when their copies cover at least two application
            // types; shared copies within one type are not collected here.
            if (mController.isSharedStandard(standard))
            {
                Set<String> affectedAppTypeNamesSet = new HashSet<>();
                List<IStandard> sharedStandards = mController.getSharedStandardsList(standard);
                for (IStandard sharedStandard : sharedStandards)
                {
                    affectedAppTypeNamesSet.add(sharedStandard.getType().name());
                }

                if (affectedAppTypeNamesSet.size() > 1)
                {
                    sharedStandardsMap.put(standard.getName(), affectedAppTypeNamesSet);
                    sharedStandardsToDelete.addAll(sharedStandards);
                }
            }
        }

        // Message choice: with cross-type shared standards and exactly one such name, the message
        // names it and lists its application types, while several such names keep the generic
        // text. Without cross-type sharing, standards from more than one calibration model switch
        // to the refit warning listing those models; a single model keeps the generic text.
        StringBuilder msg = new StringBuilder();
        msg.append("Are you sure you want to delete\nselected standard(s) from Calibration?")
                .append("\n\nThis action cannot be undone. Proceed with Deletion?");

        if (!sharedStandardsToDelete.isEmpty())
        {
            if(sharedStandardsMap.size() == 1){
                // The name is read from the first collected shared standard and used as the key
                // into sharedStandardsMap.
                String sharedStandardName = sharedStandardsToDelete.get(0).getName();
                StringBuilder affectedAppTypeNames = null;
                // Builds a comma-separated list: for types A and B the text becomes "A, B", in
                // whatever order the HashSet yields them.
                for (String appTypeName : sharedStandardsMap.get(sharedStandardName))
                {
                    if(affectedAppTypeNames == null)
                    {
                        affectedAppTypeNames = new StringBuilder(appTypeName);
                        continue;
                    }
                    affectedAppTypeNames.append(", ").append(appTypeName);
                }

                msg.delete(0, msg.length());
                msg.append("Shared standard ")
                        .append(sharedStandardName)
                        .append(String.format("\nwill be deleted from [ %s ] ", affectedAppTypeNames.toString()))
                        .append("\n\nThis action cannot be undone. Proceed with Deletion?");
            }
        }
        else
        {
            if (affectedModelNamesSet.size() > 1)
            {
                StringBuilder affectedModelNames = null;
                for (String modelName : affectedModelNamesSet)
                {
                    if(affectedModelNames == null)
                    {
                        affectedModelNames = new StringBuilder(modelName);
                        continue;
                    }
                    affectedModelNames.append(", ").append(modelName);
                }
                msg.delete(0, msg.length());
                msg.append("Standard(s) used in:")
                        .append(String.format("\nCalibrations [ %s ] ", affectedModelNames))
                        .append("\n\nRemoving will cause refit. Continue?");
            }
        }

        // Declining the confirmation leaves the database, mStandards and the table untouched.
        if (!BaseFrame.getUserConfirmation(BaseFrame.mLayeredPane, msg.toString()))
        {
            return;
        }

        try
        {
            // Selection is cleared on both tables before their rows are removed from the model.
            mStandardsTable.clearSelection();
            mFixedColumnTable.clearSelection();
            // Row standards are deleted first, then the cross-type shared copies; mStandards and
            // the table model are updated and the filter reapplied only after both database calls
            // return.
            mController.deleteStandards(standardsToDelete);

            if (!sharedStandardsToDelete.isEmpty())
            {
                mController.deleteStandards(sharedStandardsToDelete);
            }

            mStandards.removeAll(standardsToDelete);
            mStandardsModel.removeStandards(standardsToDelete);
            filterTable();
        }
        catch (Exception e)
        {
            logger.error("", e);
            BaseFrame.showMessageDialog("Failed to delete standard(s).");
            onDisplay();
        }
    }

    /**
     * Imports standards from a user-chosen CSV file. The file is parsed on a background task into
     * newStandardsMap; onAfter checks for errors, lets StandardImportExportUtils sort the parsed
     * standards per model into ones to add and ones overriding existing standards, applies both to
     * each affected model, saves the models, refreshes the table and reports counts. A
     * WorkInProgressEvent with false is posted at the start and with true at the end of a run that
     * gets past the error check.
     */
    private void doImport()
    {
        JFileChooser chooser = new JFileChooser(BaseFrame.mConfigs.lastExportDirectory);
        chooser.setMultiSelectionEnabled(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("csv", "csv");
        chooser.setFileFilter(filter);

        int returnVal = chooser.showOpenDialog(BaseFrame.mLayeredPane);

        if (returnVal != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        final File csvFile = chooser.getSelectedFile();
        mGlobalEventBus.post(new WorkInProgressEvent("Importing standards ...", false));

        // The chosen file's folder is remembered so the next import or export chooser opens there.
        BaseFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getParent();
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
        {
            // Task state written in onBackground and read in onAfter: the error text, the
            // offending element text and the parsed standards.
            final StringBuilder errorElement = new StringBuilder();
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
                errorMsg = StandardImportExportUtils.doImport(newStandardsMap, mController, mApplicationType, csvFile, errorElement);
            }

            @Override
            public void onAfter()
            {
                super.onAfter();

                // When checkForErrors reports a problem, it handles the reporting with the event
                // bus it is given and nothing is applied.
                if (StandardImportExportUtils.checkForErrors(errorMsg, errorElement, mGlobalEventBus))
                {
                    return;
                }

                Set<String> importedModelNames = new HashSet<>();
                Map<String, List<IStandard>> standardsToAddMap = new HashMap<>();
                Map<String, List<IStandard>> standardsToOverrideMap = new HashMap<>();
                Set<String> unknownLocations = new HashSet<>();
                // Counters partly filled by handleStandardsReadFromFile; index 0 is also raised
                // here for each standard added or overridden, and indexes 1 and 2 feed the
                // identical-count message. Example: {4, 2, 5} shows "Standards Imported
                // Successfully. 2 out 5 identical."
                int[] numImported = new int[] {0, 0, 0};
                List<IStandard> existedStandards = mController.getStandardsForMode(mApplicationType);
                StandardImportExportUtils.handleStandardsReadFromFile(mController, mApplicationType, newStandardsMap, existedStandards,
                        standardsToAddMap, standardsToOverrideMap, numImported, importedModelNames);

                for (String modelName : importedModelNames)
                {
                    ICalibrationModel model = mController.getModelByName(mApplicationType, modelName);

                    if (model != null)
                    {
                        Collection<IStandard> modelStandards = (Collection<IStandard>) model.getStandards();

                        List<IStandard> standardsToAdd = standardsToAddMap.get(modelName);
                        List<IStandard> standardsToOverride = standardsToOverrideMap.get(modelName);

                        // Each existing standard in the model takes assays, required shots,
                        // import/export locations, type, drift and factory flags from overrides
                        // with the same name, and its shared copies are updated too. Each applied
                        // override is removed from the list, so it reaches at most one existing
                        // standard. The model is saved once after the overrides.
                        if (standardsToOverride != null)
                        {
                            modelStandards.forEach(iStandard -> {
                                Iterator<IStandard> standardsToOverrideItr = standardsToOverride.iterator();
                                while(standardsToOverrideItr.hasNext()) {
                                    IStandard overrideStandard = standardsToOverrideItr.next();
                                    if (overrideStandard.getName().equals(iStandard.getName())) {
                                        iStandard.setAssays(overrideStandard.getAssays());
                                        iStandard.setNumRequiredShots(overrideStandard.getNumRequiredShots());
                                        iStandard.setCalibrationLocationsForImportExport(overrideStandard.getCalibrationLocationsForImportExport());
                                        iStandard.setTypeCalibrationStandard(overrideStandard.isTypeCalibrationStandard());
                                        iStandard.setDriftCorrectionStandard(overrideStandard.isDriftCorrectionStandard());
                                        iStandard.setFactoryStandard(overrideStandard.isFactoryStandard());
                                        mStandardsModel.addStandard(iStandard);
                                        ++numImported[0];
                                        if (mController.isSharedStandard(iStandard))
                                        {
                                            mController.updateSharedStandards(iStandard);
                                        }
                                        standardsToOverrideItr.remove();
                                    }
                                }
                            });
                            mController.updateModel(model);
                        }

                        // New standards take the model's unit and beam times and are saved with
                        // the model first; only after updateModel does each get its tags, share
                        // standards and acquisitions with the standard found under the same name,
                        // enter the tag map, mStandards and the table, and have shared copies
                        // created.
                        if (standardsToAdd != null)
                        {
                            for (IStandard standard: standardsToAdd)
                            {
                                standard.setUnit(model.getUnit());
                                standard.setBeamTimes(mController.getModelBeamTimes(model));
                                modelStandards.add(standard);
                                ++numImported[0];
                            }
                            mController.updateModel(model);
                            for (IStandard standard: standardsToAdd)
                            {
                                mController.updateTagIdsForStandard(standard);
                                IStandard existingStdWithTheSameName = mController.getStandardByName(standard.getName(), mApplicationType);
                                mController.shareStandardsAndAcquisitions(standard, existingStdWithTheSameName.getId());
                                updateTagsMapping(standard);
                                mStandards.add(standard);
                                mStandardsModel.addStandard(standard);
                                mController.createSharedStandards(standard, false);
                            }
                        }

                        // In LIBZ mode drift-correction standards are auto-excluded for each
                        // imported model.
                        if (BaseFrame.isLIBZ()) mController.autoExcludeDriftCorrectionStandards(model);
                    }
                }

                // One data-changed event repaints the table after all models are processed.
                mStandardsModel.fireTableDataChanged();

                if (!unknownLocations.isEmpty())
                {
                    String unknownLocationList = String.join(", ", unknownLocations);
                    BaseFrame.showMessageDialog("Unknown Location(s):\n" + unknownLocationList);
                }

                // Zero in both index 0 and index 1 gives the no-import message; zero in index 1
                // alone gives plain success; otherwise the identical count is appended.
                if (numImported[0] == 0 && numImported[1] == 0) {
                    BaseFrame.showMessageDialog("No Standards Imported.");
                } else if (numImported[1] == 0) {
                    BaseFrame.showMessageDialog("Standards Imported Successfully.");
                } else {
                    BaseFrame.showMessageDialog("Standards Imported Successfully. " + numImported[1] + " out " + numImported[2] + " identical.");
                }

                // The column chooser is reset to every element assayed in any table standard, so
                // the imported elements become visible.
                doShowAllStandardAssays();
                mGlobalEventBus.post(new WorkInProgressEvent("Importing standards ...", true));
            }
        });
    }

    /**
     * Rebuilds one standard's tag id list from scratch: the list is cleared, then each tag of the
     * standard's mode configuration is registered in mTagsById if new and added when the
     * controller lists the standard under it. This makes one getAllStandardsWithTag call per tag
     * and needs both tag maps to exist, i.e. a completed load.
     */
    private void updateTagsMapping(IStandard standard)
    {
        List<Integer> tagIdList = mTagsByStandard.computeIfAbsent(standard.getId(), k -> new ArrayList<>());
        tagIdList.clear();
        for (ITag tag : mController.getAllTags(standard.getModel().getModeConfiguration().getId()))
        {
            if(!mTagsById.containsKey(tag.getId())){
                mTagsById.put(tag.getId(), tag);
            }
            List<Integer> stdList = mController.getAllStandardsWithTag(tag.getId());
            if(stdList.contains(standard.getId())){
                tagIdList.add(tag.getId());
            }
        }
    }

    /**
     * Exports the selected rows, or all rows when none is selected, to a CSV file on a background
     * task: a header row, then one row per table item with name, the item's calibration names
     * joined by ", ", in LIBZ mode the drift, type and shot fields, and one grade column per
     * AtomicElement value. Nothing is asked for when mStandards is empty.
     */
    private void doExport()
    {
        if (mStandards.size() == 0)
        {
            BaseFrame.showMessageDialog("No standard to export");
            return;
        }

        JFileChooser chooser= new JFileChooser (BaseFrame.mConfigs.lastExportDirectory);

        chooser.setFileFilter(new FileNameExtensionFilter("csv", "csv"));

        // The suggested file name is the application type's directory name plus "_standards"; the
        // extension is added on write.
        String defaultFileName = BaseFrame.mAppType.getDirName() + "_standards";
        chooser.setSelectedFile(new File(defaultFileName));

        chooser.setDialogTitle("Select Output Directory");

        int retval = chooser.showDialog(BaseFrame.mLayeredPane, "Select");

        if (retval != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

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
                int[] selectedRows = mStandardsTable.getSelectedRows();
                int modelIndex = 0;

                List<ConfiguresStandardTableModel.StandardTableItem> allStandardsItems = mStandardsModel.getStandardTableItems();
                List<ConfiguresStandardTableModel.StandardTableItem> standardsToExport = new ArrayList<>();
                if(selectedRows.length > 0) {
                    for (int tableRowIndex : selectedRows)
                    {
                        modelIndex = mStandardsTable.convertRowIndexToModel(tableRowIndex);
                        standardsToExport.add(allStandardsItems.get(modelIndex));
                    }
                }else{
                    standardsToExport.addAll(allStandardsItems);
                }
                AtomicElement[] AtomicElements = AtomicElement.values();
                CSVWriter csvWriter = null;
                try
                {
                    final String CSV_EXTENSION = ".csv";
                    // ".csv" is appended when the chosen path lacks it.
                    String path = desiredFileName.getPath();
                    // Example: "out" is written as "out.csv", while "out.CSV" is kept as is
                    // because the check ignores case.
                    OutputStream file = new FileOutputStream(path.toLowerCase().endsWith(CSV_EXTENSION) ? path : path + CSV_EXTENSION);
                    OutputStreamWriter osw = new OutputStreamWriter(file);
                    csvWriter = new CSVWriter(osw);

                    // The header has 2 fixed columns, or 5 in LIBZ mode, plus one per element, and
                    // index ends up at the first element column (2 or 5).
                    String[] headers = new String[AtomicElements.length + (BaseFrame.isLIBZ() ? 5 : 2)];
                    headers[0] = "Name";
                    headers[1] = "Calibration";
                    int index = -1;
                    if( BaseFrame.isLIBZ()){
                        headers[2] = "isDriftCorrectionStandard";
                        headers[3] = "isTypeStandard";
                        headers[4] = "numRequiredShots";
                        index = 5;
                    }else{
                        index = 2;
                    }

                    for(AtomicElement element : AtomicElements)
                    {
                        headers[index++] = element.symbol;
                    }

                    csvWriter.writeNext(headers);

                    // One array is reused for every row; each row rewrites every position from 0,
                    // so no value carries over from the previous row.
                    String[] dataLine = new String[headers.length];

                    for (ConfiguresStandardTableModel.StandardTableItem item : standardsToExport)
                    {
                        index = 0;
                        IStandard standard = item.mStandard;
                        dataLine[index++] = standard.getName();
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String calName : item.mModels)
                        {
                            if(stringBuilder.length() > 0){
                                stringBuilder.append(", ");
                            }
                            stringBuilder.append(calName);
                        }
                        dataLine[index++] = stringBuilder.toString();
                        if(BaseFrame.isLIBZ()) {
                            dataLine[index++] = Boolean.toString(standard.isDriftCorrectionStandard());
                            dataLine[index++] = Boolean.toString(standard.isTypeCalibrationStandard());
                            dataLine[index++] = Integer.toString(standard.getNumRequiredShots());
                        }

                        for(AtomicElement element : AtomicElements)
                        {
                            // Grades equal to -1 are written as empty cells; any other value is
                            // written with Double.toString.
                            double grade = StandardUtils.getAssayByAtomicNumber(standard, element.atomicNumber);
                            if(grade != -1){
                                dataLine[index++] = Double.toString(grade);
                            }else {
                                dataLine[index++] = "";
                            }
                        }

                        csvWriter.writeNext(dataLine);
                    }

                    exportSuccess = true;
                }
                catch (Exception e)
                {
                    // The exception message is kept for onAfter; the finally block still closes
                    // the writer.
                    exportSuccess = false;
                    errorMsg = e.getMessage();
                    return;
                }
                finally
                {
                    IOUtils.safeClose(csvWriter);
                }
            }

            @Override
            public void onAfter()
            {
                super.onAfter();
                // Reports the written path or the error message, then posts the finished
                // WorkInProgressEvent.
                if(exportSuccess){
                    BaseFrame.showMessageDialog("standard exported: " + desiredFileName);
                }else {
                    BaseFrame.showMessageDialog("standard export failed: " + errorMsg);
                }
                mGlobalEventBus.post(new WorkInProgressEvent("Exporting standards ...", true));
            }
        });
    }

    /**
     * Limits the column chooser to the elements assayed in the selected standards. The TreeSet
     * keeps each element once, in AtomicElement's natural order; with no selection an empty list
     * is passed.
     */
    private void doShowSelectedStandardAssays()
    {
        int[] selectedRows = mStandardsTable.getSelectedRows();
        IStandard[] selectedStandards = new IStandard[selectedRows.length];
        int modelIndex;
        for (int i = 0; i < selectedRows.length; i++)
        {
            modelIndex = mStandardsTable.convertRowIndexToModel(selectedRows[i]);
            selectedStandards[i] = mStandardsModel.getStandard(modelIndex);
        }

        TreeSet<AtomicElement> tmpElementList = new TreeSet<>();

        for (IStandard standard : selectedStandards)
        {
            for (IAssay assay : standard.getAssays())
            {
                tmpElementList.add(AtomicElement.getElementByAtomicNum(assay.getAtomicNumber()));
            }
        }

        (this.mTableColView).showElement(new ArrayList<>(tmpElementList));
    }

    /**
     * Same as doShowSelectedStandardAssays but over every standard in the table model; a null list
     * yields an empty element list.
     */
    private void doShowAllStandardAssays()
    {
        TreeSet<AtomicElement> tmpElementList = new TreeSet<>();
        List<IStandard> standards = mStandardsModel.getStandards();
        if(standards != null)
        {
            for (IStandard standard : standards)
            {
                for (IAssay assay : standard.getAssays())
                {
                    tmpElementList.add(AtomicElement.getElementByAtomicNum(assay.getAtomicNumber()));
                }
            }
        }
        (this.mTableColView).showElement(new ArrayList<>(tmpElementList));
    }

    /**
     * Keeps the application type chosen elsewhere; the add, duplicate and import paths use it,
     * while loadStandards uses BaseFrame.mAppType.
     */
    @Subscribe
    public void onSelectedModelTypeEvent(SelectedModelTypeEvent event)
    {
        mApplicationType = event.mSelectedAppType;
    }

    /**
     * Clears the panel, then on a background task gathers the standards of every model and
     * derivative model of BaseFrame.mAppType, sorted by model name, plus acquisition counts and
     * tag maps. onAfter hands them to the table model only if no exception occurred, refreshes the
     * column chooser and, while the location combo is on screen, rebuilds it from tag names.
     */
    private void loadStandards()
    {
        mGlobalEventBus.post(new WorkInProgressEvent("Loading standards ...", false));

        resetToDefault();

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
        {
            boolean success = true;

            @Override
            public void onBefore()
            {
                super.onBefore();
                mLoadingPane.mLabel.setText("Loading ...");
            }

            @Override
            public void onBackground()
            {
                try
                {
                    mStandards = new ArrayList<>();
                    List<ICalibrationModel> models = mController.getModelsByApplicationType(BaseFrame.mAppType);
                    // Include the derivative calibration models as well
                    models.addAll(mController.getDerivativeCalModelsByApplicationType(BaseFrame.mAppType));

                    // Sorting by name fixes the order of the calibration combo entries and of the
                    // standards in mStandards.
                    models.sort(Comparator.comparing(ICalibrationModel::getName));
                    // The first model's mode configuration is kept for the tag lookup of
                    // non-model-based types; with no models it stays null, getId then throws, and
                    // the catch marks the load as failed.
                    IModeConfiguration modeCfg = null;

                    for (ICalibrationModel model : models)
                    {

                        if(modeCfg == null){
                            modeCfg = model.getModeConfiguration();
                        }

                        // Combo updates are posted to the Swing event thread because this loop
                        // runs on the background thread.
                        SwingUtilities.invokeLater(() -> mCalibrationModelFilter.addItem(model.getName()));
                        mStandards.addAll(model.getStandards());
                    }

                    mNumTestsByStandard = mController.getNumberOfAcquisitionsByStandard(BaseFrame.mAppType);

                    mTagsById = new HashMap<>();
                    mTagsByStandard = new HashMap<>();
                    // Model-based types read tags per standard from that standard's own mode
                    // configuration and record a tag only when the controller lists the standard's
                    // id under it, stopping at the first match; other types read one tag set and
                    // map every listed standard id.
                    if(BaseFrame.mAppType.isModelBasedType())
                    {
                        for(IStandard standard:mStandards)
                        {
                            List<ITag> allTags = mController.getAllTags(standard.getModel().getModeConfiguration().getId());
                            for (ITag tag : allTags)
                            {
                                mTagsById.put(tag.getId(), tag);

                                List<Integer> standardsPerTag = mController.getAllStandardsWithTag(tag.getId());
                                for (Integer stdId : standardsPerTag)
                                {
                                    if(stdId == standard.getId())
                                    {
                                        List<Integer> tagIdList = mTagsByStandard.computeIfAbsent(stdId, k -> new ArrayList<>());
                                        tagIdList.add(tag.getId());

                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        for (ITag tag : mController.getAllTags(modeCfg.getId()))
                        {
                            mTagsById.put(tag.getId(), tag);
                            List<Integer> stdList = mController.getAllStandardsWithTag(tag.getId());
                            for (Integer stdId : stdList)
                            {
                                List<Integer> tagIdList = mTagsByStandard.computeIfAbsent(stdId, k -> new ArrayList<>());
                                tagIdList.add(tag.getId());
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    success = false;
                    logger.error("Database Read Error", e);
                }
            }

            @Override
            public void onAfter()
            {
                super.onAfter();
                if (success)
                {
                    // On failure the table stays as resetToDefault left it, cleared.
                    mStandardsModel.setStandards(mStandards, mNumTestsByStandard, mTagsById, mTagsByStandard, false);
                }
                doShowAllStandardAssays();
                // Rebuilt only while the combo is on screen, which the constructor limits to LIBZ
                // mode; tag names are sorted and "Show All", the same text as SHOW_ALL, goes first
                // so the location filter recognises it.
                if(mLocationFilter.isShowing() && mTagsById != null)
                {
                    List<String> locationNames = mTagsById.values()
                                                          .stream()
                                                          .map(ITag::getName)
                                                          .sorted()
                                                          .collect(Collectors.toList());
                    locationNames.add(0, "Show All");
                    mLocationFilter.setModel(new DefaultComboBoxModel<>(locationNames.toArray(new String[0])));
                }

                mGlobalEventBus.post(new WorkInProgressEvent("Loading standards ...", true));
            }
        });
    }

    /**
     * Posts the selection state on the global bus: action 10 when rows are selected, 0 otherwise,
     * stamped with mPostOriginator so this panel ignores its own message.
     */
    private void doOnTableSelectionChanged() {
        if(mStandardsTable.getSelectedRowCount() >0){
            mGlobalEventBus.post(new StandardPanelEvent(10, mPostOriginator));
        }else{
            mGlobalEventBus.post(new StandardPanelEvent(0, mPostOriginator));
        }
    }

    /**
     * Opens the standard type dialog when the selected column is 3, the mode is LIBZ and exactly
     * one row is selected.
     */
    private void doOnTypeClicked() {
        if (mStandardsTable.getSelectedColumn() == 3 && BaseFrame.isLIBZ()
                && mStandardsTable.getSelectedRows().length == 1)
        {
            final int modelIndex = mStandardsTable.convertRowIndexToModel(mStandardsTable.getSelectedRow());
            StandardTypeUtils.showStandardTypeSelectionDialog(mController, mStandardsModel.getStandardItem(modelIndex).mStandard);
        }
    }

    /**
     * For a click on column 4 in LIBZ mode, shows a modal checklist of location tags with the
     * standard's current ones ticked, and once the dialog closes writes the ticked names, joined
     * by ", ", into model column 5 of that row. The value is written back every time the dialog
     * closes.
     */
    private void doOnLocationClicked() {
        if(mStandardsTable.getSelectedColumn() != 4 || !BaseFrame.isLIBZ())
        {
            return;
        }

        int modelIndex = mStandardsTable.convertRowIndexToModel(mStandardsTable.getSelectedRow());

        ConfiguresStandardTableModel.StandardTableItem standardItem = mStandardsModel.getStandardItem(modelIndex);

        JDialog dialog = DialogManager.borrowAModalDialog();

        JPanel panel = new JPanel(new MigLayout("fill, wrap 1"));

        Collection<String> tagNames;
        // Multiple-model types list only the tags of this standard's mode configuration; other
        // types list every tag in mTagsById. Both lists are sorted by name.
        if(BaseFrame.mAppType.isMultipleModelType())
        {
            List<ITag> allTags = mController.getAllTags(standardItem.mStandard.getModel().getModeConfiguration().getId());
            tagNames = allTags.stream().map(ITag::getName).sorted().collect(Collectors.toList());
        }
        else
        {
            tagNames = mTagsById.values()
                                .stream()
                                .map(ITag::getName)
                                .sorted()
                                .collect(Collectors.toList());
        }

        // The stored tag text is split on commas and trimmed, so "Lab, Field" yields Lab and Field
        // for the exact-match check below.
        String[] tagsArray = standardItem.mTagNameList.split(",");
        List<String> tagsList = new ArrayList<>();

        for (String aTagName : tagsArray)
        {
            tagsList.add(aTagName.trim());
        }

        for (String tagName : tagNames)
        {
            boolean isSelected = tagsList.contains(tagName);
            panel.add(new JCheckBox(tagName, isSelected), "push, grow, gapy 5");
        }

        dialog.setTitle("Select Locations");
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setContentPane(panel);
        dialog.setMinimumSize(new Dimension(200, 100));
        dialog.pack();
        dialog.setResizable(false);
        dialog.setVisible(true);
        Collection<String> selectedTagNames = new ArrayList<>();

        // The ticked boxes are read back after setVisible returns, in the same sorted order they
        // were added.
        for (Component component : panel.getComponents())
        {
            if(component instanceof JCheckBox)
            {
                boolean selected = ((JCheckBox) component).isSelected();
                if(selected)
                {
                    selectedTagNames.add(((JCheckBox) component).getText());
                }
            }
        }

        mStandardsTable.getModel().setValueAt(String.join(", ", selectedTagNames), modelIndex, 5);
        DialogManager.returnsADialog(dialog);

    }

    /**
     * Runs actions requested by other senders on the bus; events from this panel or with no
     * originator are ignored. The action runs later on the Swing event thread after any open cell
     * edit is cancelled. Codes: 1 add, 2 duplicate, 3 delete, 4 import, 5 export, 8 selected
     * assays, 9 column chooser, 11 edit, 12 all assays; any other code shows an error message and
     * is logged.
     */
    @Subscribe
    public void onStandardPanelEvent(StandardPanelEvent event){
        if(event.mOriginator == mPostOriginator || event.mOriginator == null)
        {
            return;
        }

        SwingUtilities.invokeLater(()->{
            disableTableEditingMode();
            switch (event.mAction) {
                case 1:
                    doAddStandard();
                    break;
                case 2:
                    doDuplicateStandard();
                    break;
                case 3:
                    doDeleteStandards();
                    break;
                case 4:
                    doImport();
                    break;
                case 5:
                    doExport();
                    break;
                case 8:
                    doShowSelectedStandardAssays();
                    break;
                case 9:
                    doShowTableColumns();
                    break;
                case 11:
                    doEditStandard();
                    break;
                case 12:
                    doShowAllStandardAssays();
                    break;
                default: {
                    String msg = "Invalid standard Panel Action.";
                    BaseFrame.showMessageDialog(msg);
                    logger.error(msg, "e");
                }
            }
        });
    }

    /**
     * Cancels, rather than commits, any open cell edit on either table, so a half-typed value is
     * discarded before filtering, adding or deleting changes the rows.
     */
    private void disableTableEditingMode()
    {
        TableCellEditor cellEdition = mStandardsTable.getCellEditor();
        if(cellEdition != null)
        {
            cellEdition.cancelCellEditing();
        }

        TableCellEditor fixTableCellEdition = mFixedColumnTable.getCellEditor();
        if(fixTableCellEdition != null)
        {
            fixTableCellEdition.cancelCellEditing();
        }
    }

    /**
     * Puts all filters back to their neutral values, empties mStandards when present and clears
     * the table model; setController must have run so the model exists.
     */
    private void resetToDefault()
    {
        mLocationFilter.setSelectedIndex(0);
        mSearchTextField.setText("");
        mCalibrationModelFilter.setSelectedItem("");
        filterTable();

        if(mStandards != null)
        {
            mStandards.clear();
        }
        mStandardsModel.clearAll();
    }

    /**
     * Runs each time the panel is displayed: the calibration combo is emptied down to a single
     * empty entry, meaning no calibration filter, and loadStandards adds the model names after it.
     */
    @Override
    public void onDisplay()
    {
        mCalibrationModelFilter.removeAllItems();
        mCalibrationModelFilter.addItem("");
        loadStandards();
    }

    /**
     * Hiding the panel drops the loaded standards and filter choices; the next onDisplay loads
     * them again.
     */
    @Override
    public void onHide()
    {
        resetToDefault();
    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data)
    {

    }
    /**
     * Callback for UnitCellEditor: converts the view row to a model row and returns the dimension
     * of the calibration model that owns that row's standard.
     */
    @Override
    public String getDimensionByRowIndex(int row)
    {
        int modelIndex = mStandardsTable.convertRowIndexToModel(row);
        IStandard standard = mStandardsModel.getStandard(modelIndex);
        ICalibrationModel model = standard.getModel();
        return model.getDimension();
    }
}
