/*
 * Shows the grade libraries of the current application type as a Swing panel and edits them in
 * place. A combo picks the library, a filter field narrows the table by the text in column 0, and
 * the table rows are that library's grades. loadGradeLibraries reads the library names and the
 * selected library's grades on a background task, then refills the combo and table in its onAfter
 * step; onDisplay, combo picks, new libraries and imports all end in it. Grade edits, additions
 * and deletions are written back at once by saveGradeLibrary. Actions come from Alt-key shortcuts
 * or from GradeLibraryPanelEvents on the injected EventBus, which must be set before the first
 * load because every load posts on it.
 */
package com.jalradex.view.gradelibraries;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;
import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.GradeObj;
import com.jalradex.components.ElementTableColumnPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.events.GradeLibraryPanelEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.exception.ConfigFileException;
import com.jalradex.ngdata.GradeEntity;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.ngdata.model.IGradeLibFile;
import com.jalradex.ngdata.model.IGradeLibProvider;
import com.jalradex.ngdata.model.IGradeLibrary;
import com.jalradex.serialize.GradeLibFile;
import com.jalradex.serializer.CSVGradeTableSerializer;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.ConfigFileUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.FixedColumnTable;
import com.jalradex.utils.GradeImportExportCSV;
import com.jalradex.utils.GradeLibraryUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own IGradeLibProvider, so the file-location methods below are the same ones the load
 * and save paths use, always resolved against MainFrame.mAppType.
 */
public class GradeLibraryManager extends JPanel implements DisplayInterface, IGradeLibProvider {

    static Logger logger = LoggerFactory.getLogger(GradeLibraryManager.class);
    /**
     * Posted with false just before a background load or import starts and again with true at the
     * end of its onAfter step, so each start has a matching end even when the import fails.
     */
    private final String WIP_LOADING_MSG = "Loading Grade Library ...";
    private final String WIP_SAVING_MSG = "Saving Grade Library ...";
    /**
     * Added to exported file names and removed from imported ones; replace removes every
     * occurrence, so "A_GradeLibB.csv" imports under the name "AB".
     */
    private final String FILE_POSTFIX = "_GradeLib";
    //UI components
    private GradeTableModel mGradeTableModel;
    private JTable mGradeTable;
    /**
     * Sorts by column 0 and holds the name filter, so view row indices differ from model indices
     * and every use of selected rows converts them first.
     */
    private TableRowSorter<GradeTableModel> mTableRowSorter;
    /**
     * Bound to the grade table once and reused; the show-columns actions fill it, and
     * doSetColumnVisibility puts it into a dialog only while that dialog is open.
     */
    private ElementTableColumnPanel mGradeTableColSettingPanel;
    private PBLabel mReadOnlyLabel;
    /**
     * Set by every load's onAfter step from the selected library; doAddGrade and doDeleteGrade
     * refuse to run while it is true.
     */
    private boolean mIsReadOnly = false;
    private JTextField mSearchTextField;
    /**
     * Refilled only in loadGradeLibraries' onAfter step, which rebuilds it from the full name set
     * on each load.
     */
    private final DefaultComboBoxModel<String> mLibraryComboBoxModel = new DefaultComboBoxModel<String>();
    private PBComboBox<String> mLibraryComboBox;
    /**
     * Target of every save and the library a load tries to show; a combo pick, addGradeLibrary,
     * and the background step of a load (when the name is missing or unknown) all write it.
     */
    private String mSelectedLibraryName;
    // Set while the library list is refilled, so the combo's selection events load nothing.
    private boolean mSettingLibraries;
    /**
     * Stays null until setGlobalEventBus runs, so any load, import or export before injection
     * fails on its first post.
     */
    EventBus mGlobalEventBus;

    /**
     * Registering here is what lets OnGradeLibraryPanelEvent receive events; the panel gets none
     * until the injector calls this setter.
     */
    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    /**
     * Builds the widgets only; nothing is loaded until onDisplay runs.
     */
    public GradeLibraryManager() {
        this.setLayout(new MigLayout("fill"));
        JPanel controlPanel = createControlPanel();
        JScrollPane scrollPane = createContentScrollPanel();
        add(controlPanel, "pushx, growx, wrap");
        add(scrollPane, "grow, push");
        // Hidden until a load finds that the shown library is read-only.
        mReadOnlyLabel.setVisible(false);
    }

    private JPanel createControlPanel() {
        PBLabel label = new PBLabel("Select Library:");
        mReadOnlyLabel = new PBLabel("Read Only");
        mReadOnlyLabel.setOpaque(true);
        mReadOnlyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        mReadOnlyLabel.setBackground(Color.ORANGE);
        mSearchTextField = new JTextField();
        mLibraryComboBox = new PBComboBox<String>(mLibraryComboBoxModel);
        // Fires for every selection change, including those loadGradeLibraries makes on the model;
        // doLibrarySelected checks mSettingLibraries so a refill does not start another load.
        mLibraryComboBox.addActionListener(e -> doLibrarySelected());
        // Reapplies the filter on every insert, removal or attribute change of the search text, so
        // the table narrows as the user types.
        mSearchTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                filterTable();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                filterTable();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filterTable();
            }
        });
        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Grade Libraries",
                TitledBorder.LEFT, TitledBorder.TOP,
                panel.getFont().deriveFont(Font.BOLD)));
        // With hidemode 3 the hidden label takes no space, so the control row moves up when the
        // library is editable.
        panel.add(mReadOnlyLabel, "hidemode 3, growx, wrap");
        // "split" keeps the library label, combo, filter label and filter field in one row, with
        // the field taking the rest of the width.
        panel.add(label, "split");
        panel.add(mLibraryComboBox, "w 200");
        panel.add(new PBLabel("Filter Grade Name:"), "");
        panel.add(mSearchTextField, "pushx, growx");
        return panel;
    }

    private JScrollPane createContentScrollPanel() {
        mGradeTableModel = new GradeTableModel();
        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
        // Starts sorted by column 0, the same column the filter field matches.
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        mTableRowSorter = new TableRowSorter<GradeTableModel>(mGradeTableModel);
        mTableRowSorter.setSortKeys(sortKeys);
        // Selects the editor's whole text when editing starts, so typing replaces the old value.
        // For a mouse-started edit the selection is deferred with invokeLater, so it runs after
        // the click that opened the editor has been handled.
        mGradeTable = new PBTable(mGradeTableModel) {
            @Override
            public boolean editCellAt(int row, int column, java.util.EventObject e) {
                boolean result = super.editCellAt(row, column, e);
                final java.awt.Component editor = getEditorComponent();
                if (editor != null && editor instanceof javax.swing.text.JTextComponent) {
                    if (e instanceof java.awt.event.MouseEvent) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                ((javax.swing.text.JTextComponent) editor).selectAll();
                            }
                        });
                    } else {
                        ((javax.swing.text.JTextComponent) editor).selectAll();
                    }
                    return result;
                }
                return result;
            }
        };
        // Without auto-resize, columns keep the widths set below and the table scrolls sideways
        // instead of squeezing them.
        mGradeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        mGradeTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        mGradeTable.getColumnModel().getColumn(0).setMinWidth(100);
        mGradeTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        mGradeTable.getColumnModel().getColumn(1).setMinWidth(100);
        mGradeTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        mGradeTable.getColumnModel().getColumn(2).setMinWidth(100);
        // Min, preferred and max width are all 75, so column 3 cannot be resized.
        mGradeTable.getColumnModel().getColumn(3).setPreferredWidth(75);
        mGradeTable.getColumnModel().getColumn(3).setMinWidth(75);
        mGradeTable.getColumnModel().getColumn(3).setMaxWidth(75);
        // Ends a pending edit when the table loses focus, so the typed value reaches the model
        // instead of staying in the editor.
        mGradeTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        mGradeTable.setRowSorter(mTableRowSorter);
        JScrollPane scrollPane = new JScrollPane(mGradeTable);
        // Uses the same model offset and sorter as the main table; the listener below keeps its
        // row height equal to the main table's.
        FixedColumnTable fct = new FixedColumnTable(mGradeTableModel.getOffsetValue(), scrollPane, mTableRowSorter);
        mGradeTableColSettingPanel = new ElementTableColumnPanel();
        mGradeTableColSettingPanel.setData(mGradeTable, 0);
        // Resets the row height to 25 on both tables after any model change, so rows in the fixed
        // table line up with those in the main table.
        mGradeTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (mGradeTable.getRowHeight() != 25) {
                    mGradeTable.setRowHeight(25);
                    fct.getFixedTable().setRowHeight(25);
                }
            }
        });
        // A single-row update comes from a cell edit, which is written to the library at once.
        mGradeTableModel.addTableModelListener(e -> {
            // Events other than a one-row update, such as those after setGrades, do not save here;
            // doAddGrade and doDeleteGrade save for themselves.
            if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == e.getLastRow()) {
                saveGradeLibrary(mSelectedLibraryName, mGradeTableModel.getGrades());
            }
        });
        // The same adapter is attached to the main table, the fixed table and the panel, so the
        // shortcuts work whichever one has focus.
        mGradeTable.addKeyListener(mKeyAdapter);
        fct.getFixedTable().addKeyListener(mKeyAdapter);
        this.addKeyListener(mKeyAdapter);
        return scrollPane;
    }
    /**
     * A field initializer runs before the constructor body, so this adapter already exists when
     * createContentScrollPanel attaches it.
     */
    private java.awt.event.KeyAdapter mKeyAdapter = new java.awt.event.KeyAdapter() {

        @Override
        public void keyTyped(java.awt.event.KeyEvent e) {
            super.keyTyped(e);
        }

        @Override
        public void keyPressed(java.awt.event.KeyEvent e) {
            super.keyPressed(e);
            // Only Alt combinations are handled; other keys go on to the table's normal handling.
            if (e.isAltDown()) {
                if (e.getKeyCode() == java.awt.event.KeyEvent.VK_A) { // Add
                    doAddGrade();
                } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_D) { // Delete
                    doDeleteGrade();
                } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_C) {
                } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_S) { // Show Column
                    doShowColumnsForSelectedGrade();
                } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_T) { // seT column visibility
                    doSetColumnVisibility();
                } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_I) { // import
                    doImport();
                } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_E) { // export
                    doExport();
                } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_L) { // add Library
                    doAddLibrary();
                } else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_B) {
                }
            }
        }

        @Override
        public void keyReleased(java.awt.event.KeyEvent e) {
            super.keyReleased(e);
        }
    };

    /**
     * Called on every change to the search text; the filter is reset each time rather than
     * combined with the previous one.
     */
    private void filterTable() {
        try {
            String filterString = mSearchTextField.getText();
            // The search text is quoted so it matches literally, on column 0 only, and an empty
            // string matches every row.
            RowFilter<GradeTableModel, Object> rowFilter = RowFilter.regexFilter(java.util.regex.Pattern.quote(filterString), 0);
            mTableRowSorter.setRowFilter(rowFilter);
        } catch (java.util.regex.PatternSyntaxException e) {
            java.util.logging.Logger.getLogger(GradeLibraryManager.class.getName()).log(Level.INFO, null, e);
            MainFrame.showMessageDialog("Invalid filter string.");
        }
    }

    /**
     * Asks again, with the last attempt filled in, until the trimmed name is non-empty and not in
     * the name list; Cancel at any prompt creates nothing.
     */
    private void doAddLibrary() {
        String newName = "";
        boolean nameIsGood = true;
        do {
            newName = JOptionPane.showInputDialog(MainFrame.mLayeredPane, "Library Name:", newName);
            if (newName == null) {
                return;
            }
            newName = newName.trim();
            nameIsGood = !newName.isEmpty() && !gradeLibExists(MainFrame.mAppType, newName);
            if (!nameIsGood) {
                MainFrame.showMessageDialog("Library name is empty or already in use.");
            }
        } while (!nameIsGood);
        // Saving an empty grade array creates the library's file, so the following load lists the
        // new name.
        addGradeLibrary(newName, new IGrade[0]);
    }

    /**
     * Writes the grades as the library's whole content, then shows that library.
     */
    private void addGradeLibrary(String libName, IGrade[] grades) {
        // The save must come first: if the load ran before the file existed, the new name would
        // not be in the list and the load would fall back to the default library.
        saveGradeLibrary(libName, grades);
        mSelectedLibraryName = libName;
        loadGradeLibraries();
    }

    /**
     * Creates the library directory if needed, then adds a record to the file object for each
     * grade, with its reference value and comments as metadata. Each grade must be a GradeEntity
     * or the casts throw. A failed save is reported in a dialog, not thrown.
     */
    private void saveGradeLibrary(String libName, IGrade[] grades) {
        provideGradeLibDir(MainFrame.mAppType).mkdirs();
        GradeLibFile gradeLibFile = (GradeLibFile) provideGradeLibFile(MainFrame.mAppType, libName);
        for (IGrade grade : grades) {
            int index = gradeLibFile.createGrade(null, grade.getName(), ((GradeEntity) grade).isEnabled(), grade.getGradeTable(), null, false);
            gradeLibFile.gradeMetaData(index, Collections.singletonMap(CSVGradeTableSerializer.REFERENCE_COLUMN_HEADER, ((GradeEntity) grade).getUns()));
            gradeLibFile.gradeMetaData(index, Collections.singletonMap(CSVGradeTableSerializer.COMMENTS_COLUMN_HEADER, ((GradeEntity) grade).getComments()));
        }
        if (!gradeLibFile.save()) {
            MainFrame.showMessageDialog("Unable to save Grade Library: " + libName);
        }
    }

    /**
     * A null selection leaves mSelectedLibraryName null, which makes the load fall back to the
     * default library.
     */
    private void doLibrarySelected() {
        if (mSettingLibraries) {
            return;
        }
        mSelectedLibraryName = (String) mLibraryComboBox.getSelectedItem();
        loadGradeLibraries();
    }

    @Override
    public File provideGradeLibDir(ApplicationType appType) {
        // Every library file of an application type lives in this one directory under that type's
        // app directory.
        return new File(MainFrame.getFullPathToAppDirectory(appType), ConfigFileUtils.GRADETABLES_BASE_DIR);
    }

    /**
     * A custom library is "<dir>_custom_<name>.csv" and a factory one "<dir>_<name>.csv"; a name
     * with neither file gets the custom one.
     */
    @Override
    public IGradeLibFile provideGradeLibFile(ApplicationType appType, String gradeLibName) {
        File factoryFile = new File(provideGradeLibDir(appType), appType.getDirName() + "_" + gradeLibName + ConfigFileUtils.EXT_CSV);
        File customFile = new File(provideGradeLibDir(appType), appType.getDirName() + "_" + CUSTOM_GRADE_LIBRARIES_PREFIX + "_" + gradeLibName + ConfigFileUtils.EXT_CSV);
        // The factory path is used only when the name counts as a factory library and its file
        // exists; every other case, including a factory name whose file is missing, gets the
        // custom path.
        return new GradeLibFile((isFactoryGradeLibrary(appType, gradeLibName) && factoryFile.exists() ? factoryFile : customFile).getPath());
    }

    /**
     * Checks against the same name list the combo shows, so add and import reject exactly the
     * names already listed.
     */
    @Override
    public boolean gradeLibExists(ApplicationType appType, String gradeLibName) {
        return provideGradeLibNames(appType).contains(gradeLibName);
    }

    /**
     * Picks one file, derives a new library name from it, and imports it as a new library; the
     * existing libraries are never changed.
     */
    private void doImport() {
        JFileChooser chooser = new JFileChooser(MainFrame.mConfigs.lastExportDirectory);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileNameExtensionFilter("json, csv", "json", "csv"));
        int retrival = chooser.showOpenDialog(this);
        if (retrival != JFileChooser.APPROVE_OPTION) {
            return;
        }
        MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getParent();
        boolean isJsonFile = false;
        File file = chooser.getSelectedFile();
        // Only all-lower or all-upper extensions are accepted, so "grades.Csv" is rejected as
        // unsupported.
        if (file.getName().endsWith(".json") || file.getName().endsWith(".JSON")) {
            isJsonFile = true;
        } else if (file.getName().endsWith(".csv") || file.getName().endsWith(".CSV")) {
            isJsonFile = false;
        } else {
            MainFrame.showMessageDialog("File type not supported: " + file.getName());
            return;
        }
        // The extension checks above guarantee a dot, so i is never -1 here.
        int i = file.getName().lastIndexOf('.');
        String newName = file.getName().substring(0, i);
        newName = newName.replace(FILE_POSTFIX, "");// remove the export postfix from the name
        boolean nameIsGood = true;
        // The derived name is used as-is when it is free; the user is asked only when it is empty
        // or taken, and each typed name is checked again.
        do {
            nameIsGood = !newName.isEmpty() && !gradeLibExists(MainFrame.mAppType, newName);
            if (!nameIsGood) {
                newName = JOptionPane.showInputDialog(MainFrame.mLayeredPane, "Library name is empty or already in use. Library Name:", newName);
                if (newName == null) {
                    return;
                }
                newName = newName.trim();
            }
        } while (!nameIsGood);
        if (isJsonFile) {
            importJsonFile(newName, file);
        } else {
            importCSVFile(newName, file);
        }
    }

    /**
     * Parses the file on the background task and creates the library in onAfter on the event
     * thread. Any exception while reading or converting is caught and its message stored; the
     * import then fails with that message. A file whose content is JSON null leaves grades null
     * and also fails.
     */
    private void importJsonFile(String libName, File jsonfile) {
        mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_MSG, false));
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            String errorMsg;
            List<IGrade> grades;

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Import ...");
            }

            @Override
            public void onBackground() {
                try (JsonReader reader = new JsonReader(new FileReader(jsonfile))) {
                    Gson gson = new GsonBuilder().create();
                    final List<com.jalradex.common.GradeObj> gradeObjs = gson.fromJson(reader, new TypeToken<List<GradeObj>>() {
                    }.getType());
                    if (gradeObjs != null) {
                        grades = new ArrayList<IGrade>(gradeObjs.size());
                        for (GradeObj obj : gradeObjs) {
                            // The reverse of exportJson: one table row per element spec.
                            GradeEntity grade = new GradeEntity();
                            grade.setName(obj.name);
                            grade.setUns(obj.uns);
                            grade.setEnabled(obj.enabled);
                            grade.setComments(obj.comments);
                            // Four typed columns, one int and three double, the same layout
                            // doAddGrade uses; doShowColumnsForSelectedGrade relies on the int
                            // column when it casts it to int[].
                            grade.setGradeTable(ArrayTable.createWithColumnTypes(new Class[] { int.class, double.class, double.class, double.class }));
                            for (Map.Entry<AtomicElement, GradeObj.Spec> entry : obj.spec.entrySet()) {
                                grade.addGradeAssay(entry.getKey().atomicNumber, entry.getValue().min, entry.getValue().max, entry.getValue().weight);
                            }
                            grades.add(grade);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    errorMsg = e.getMessage();
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                if (!StringUtils.isEmptyString(errorMsg) || grades == null) {
                    MainFrame.showMessageDialog("Import Failed: " + errorMsg);
                } else {
                    addGradeLibrary(libName, grades.toArray(new IGrade[0]));
                }
                mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_MSG, true));
            }
        });
    }

    /**
     * Reads the CSV on the background task. GradeImportExportCSV.doImport returns null on failure,
     * and its mErrorMsg then gives the reason shown in onAfter.
     */
    private void importCSVFile(String libName, File csvfile) {
        mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_MSG, false));
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            GradeImportExportCSV gradeImportExportCSV;
            List<IGrade> grades;

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Importing ...");
            }

            @Override
            public void onBackground() {
                gradeImportExportCSV = new GradeImportExportCSV();
                grades = gradeImportExportCSV.doImport(csvfile);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // On success the grades become a new library, which is also selected and loaded.
                if (grades != null) {
                    addGradeLibrary(libName, grades.toArray(new IGrade[0]));
                    MainFrame.showMessageDialog("Grade library imported successfully.");
                } else {
                    MainFrame.showMessageDialog("Import Failed: " + gradeImportExportCSV.mErrorMsg);
                }
                mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_MSG, true));
            }
        });
    }

    /**
     * The file type is asked first; a cancelled choice comes back null and returns at once.
     */
    private void doExport() {
        final String[] exportOptions = {"csv", "json"};
        String fileType = (String) JOptionPane.showInputDialog(MainFrame.mLayeredPane, "File Type", "Export Options", JOptionPane.QUESTION_MESSAGE, null, exportOptions, exportOptions[0]);
        if (StringUtils.isEmptyString(fileType)) {
            return;
        }
        // A library must be selected, because the suggested file name is built from
        // mSelectedLibraryName.
        if (mLibraryComboBox.getSelectedItem() == null) {
            MainFrame.showMessageDialog("No grade library selected.");
            return;
        }
        // The postfix added here is the one doImport strips, e.g. "Steel_GradeLib.csv".
        JFileChooser chooser = new JFileChooser(MainFrame.mConfigs.lastExportDirectory);
        chooser.setSelectedFile(new File(mSelectedLibraryName + FILE_POSTFIX + "." + fileType));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getParent();
        if (fileType.equals("csv")) {
            // Exports the model's grades, so rows hidden by the filter are included too.
            exportCSV(chooser.getSelectedFile(), Arrays.asList(mGradeTableModel.getGrades()));
        } else {
            exportJson(chooser.getSelectedFile(), Arrays.asList(mGradeTableModel.getGrades()));
        }
    }

    /**
     * Runs GradeImportExportCSV.doExport on the background task and reports its result, with
     * mErrorMsg on failure.
     */
    private void exportCSV(File dir, List<IGrade> grades) {
        mGlobalEventBus.post(new WorkInProgressEvent(WIP_SAVING_MSG, false));
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            GradeImportExportCSV gradeImportExportCSV;
            boolean mSuccess;

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Exporting ...");
            }

            @Override
            public void onBackground() {
                gradeImportExportCSV = new GradeImportExportCSV();
                mSuccess = gradeImportExportCSV.doExport(dir, grades);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                if (mSuccess) {
                    MainFrame.showMessageDialog("Grade library exported successfully.");
                } else {
                    MainFrame.showMessageDialog("Export Failed.\n" + gradeImportExportCSV.mErrorMsg);
                }
                mGlobalEventBus.post(new WorkInProgressEvent(WIP_SAVING_MSG, true));
            }
        });
    }

    /**
     * Builds one GradeObj per grade on the background task and writes them as one JSON array, the
     * format importJsonFile reads back.
     */
    private void exportJson(File dir, List<IGrade> grades) {
        mGlobalEventBus.post(new WorkInProgressEvent(WIP_SAVING_MSG, false));
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            String errMsg;

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Exporting ...");
            }

            @Override
            public void onBackground() {
                ArrayList<GradeObj> gradeObjs = new ArrayList<GradeObj>();
                for (IGrade grade : grades) {
                    GradeObj gradeObj = new GradeObj();
                    gradeObj.name = grade.getName();
                    gradeObj.uns = ((GradeEntity) grade).getUns();
                    gradeObj.enabled = ((GradeEntity) grade).isEnabled();
                    gradeObj.comments = ((GradeEntity) grade).getComments();
                    ArrayTable gradeTable = grade.getGradeTable();
                    for (int row = 0; row < gradeTable.rows(); ++row) {
                        GradeObj.Spec spec = new GradeObj.Spec();
                        AtomicElement element = AtomicElement.getElementByAtomicNum(gradeTable.getInt(row, IGrade.COLUMN_ATOMIC_NUMBER));
                        spec.min = gradeTable.getDouble(row, IGrade.COLUMN_MIN_PERCENT);
                        spec.max = gradeTable.getDouble(row, IGrade.COLUMN_MAX_PERCENT);
                        spec.weight = gradeTable.getDouble(row, IGrade.COLUMN_WEIGHT);
                        // The spec is a map keyed by element, so when a grade has two rows for the
                        // same atomic number, the later row replaces the earlier one.
                        gradeObj.spec.put(element, spec);
                    }
                    gradeObjs.add(gradeObj);
                }
                Gson gson = new GsonBuilder().create();
                String jsonStr = gson.toJson(gradeObjs);
                FileWriter writer = null;
                try {
                    writer = new FileWriter(dir);
                    writer.write(jsonStr);
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.error(e.getMessage());
                    errMsg = e.getMessage();
                } finally {
                    try {
                        writer.close();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // An empty error message counts as success, so the outcome depends only on whether
                // an IOException was caught.
                if (StringUtils.isEmptyString(errMsg)) {
                    MainFrame.showMessageDialog("Grade library exported successfully.");
                } else {
                    MainFrame.showMessageDialog("Export Failed.\n" + errMsg);
                }
                mGlobalEventBus.post(new WorkInProgressEvent(WIP_SAVING_MSG, true));
            }
        });
    }

    /**
     * Adds a grade with an empty four-column table, refreshes the model, and saves the whole
     * library explicitly, since the table listener saves only single-row updates.
     */
    private void doAddGrade() {
        if (mIsReadOnly) {
            MainFrame.showMessageDialog("This library is read only.");
            return;
        }
        String name = JOptionPane.showInputDialog(MainFrame.mLayeredPane, "Grade Name:");
        // A cancelled or empty prompt adds nothing.
        if (StringUtils.isEmptyString(name)) {
            return;
        }
        GradeEntity grade = new GradeEntity();
        grade.setName(name.trim());
        grade.setGradeTable(ArrayTable.createWithColumnTypes(new Class[] { int.class, double.class, double.class, double.class }));
        mGradeTableModel.setGrades(GradeLibraryUtils.getGradeAddedList(mGradeTableModel.getGrades(), grade));
        saveGradeLibrary(mSelectedLibraryName, mGradeTableModel.getGrades());
    }

    /**
     * The selected rows are turned into model indexes and then grade objects before the filter is
     * cleared, because clearing it renumbers the view rows. Deletion then goes by grade object.
     * With nothing selected the user is still asked; the filter is cleared and the unchanged
     * library is saved.
     */
    private void doDeleteGrade() {
        int[] selectedRows = mGradeTable.getSelectedRows();
        if (mIsReadOnly) {
            MainFrame.showMessageDialog("This library is read only.");
            return;
        }
        int response = JOptionPane.showConfirmDialog(MainFrame.mLayeredPane, "Sure to delete selected grade(s)?");
        if (response != JOptionPane.YES_OPTION) {
            return;
        }
        int modelIndex[] = new int[selectedRows.length];
        for (int i = 0; i < selectedRows.length; ++i) {
            modelIndex[i] = mGradeTable.convertRowIndexToModel(selectedRows[i]);
        }
        IGrade[] gradesToDelete = new GradeEntity[modelIndex.length];
        for (int i = 0; i < modelIndex.length; ++i) {
            gradesToDelete[i] = mGradeTableModel.getGrade(modelIndex[i]);
        }

        mSearchTextField.setText("");
        filterTable();
        IGrade[] grades = mGradeTableModel.getGrades();
        for (IGrade grade : gradesToDelete) {
            grades = GradeLibraryUtils.getGradeRemovedList(grades, grade);
        }
        mGradeTableModel.setGrades(grades);
        saveGradeLibrary(mSelectedLibraryName, grades);
    }

    /**
     * Collects each element that appears in the atomic-number column of any selected grade. The
     * TreeSet keeps one entry per element, in the elements' natural order, even when several
     * grades list it.
     */
    private void doShowColumnsForSelectedGrade() {
        int[] selectedRows = mGradeTable.getSelectedRows();
        if (selectedRows.length <= 0) {
            MainFrame.showMessageDialog("No grade selected");
            return;
        }
        IGrade[] selectedGrades = new GradeEntity[selectedRows.length];
        for (int i = 0; i < selectedRows.length; ++i) {
            int modelIndex = mGradeTable.convertRowIndexToModel(selectedRows[i]);
            selectedGrades[i] = mGradeTableModel.getGrade(modelIndex);
        }
        TreeSet<AtomicElement> tmpElementList = new TreeSet<AtomicElement>();
        for (IGrade grade : selectedGrades) {
            ArrayTable gradeSpec = grade.getGradeTable();
            int[] atomicNums = (int[]) gradeSpec.getColumn(IGrade.COLUMN_ATOMIC_NUMBER);
            for (int atomicNum : atomicNums) {
                tmpElementList.add(AtomicElement.getElementByAtomicNum(atomicNum));
            }
        }
        ArrayList<AtomicElement> elementList = new ArrayList<AtomicElement>();
        elementList.addAll(tmpElementList);
        mGradeTableColSettingPanel.showElement(elementList);
    }

    /**
     * Passes every element, whatever the grades contain.
     */
    private void doShowColumnsForAllGrade() {
        ArrayList<AtomicElement> elementList = new ArrayList<AtomicElement>(Arrays.asList(AtomicElement.values()));
        mGradeTableColSettingPanel.showElement(elementList);
    }

    /**
     * Shows the column panel in a pooled modal dialog at 90% of the root pane, e.g. 900×720 for a
     * 1000×800 pane. setVisible(true) blocks until Done hides it. The panel is then emptied so the
     * shared column panel is detached before the dialog goes back to the pool.
     */
    private void doSetColumnVisibility() {
        final javax.swing.JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setModal(true);
        dialog.setTitle("Select Elements");
        final int w = (int) (getRootPane().getWidth() * 0.90);
        final int h = (int) (getRootPane().getHeight() * 0.90);
        dialog.setSize(w, h);
        JPanel panel = new JPanel(new MigLayout("fill"));
        PBButton closeButton = new PBButton("Done");
        panel.add(mGradeTableColSettingPanel, "push, grow, wrap");
        panel.add(closeButton, "align right");
        closeButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                dialog.setVisible(false);
            }
        });
        dialog.getContentPane().add(panel);
        dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
        mGradeTableColSettingPanel.mSearchTextField.requestFocus();
        dialog.setVisible(true);
        panel.removeAll();
        DialogManager.returnsADialog(dialog);
    }

    @Override
    public void onDisplay() {
        // Reloads each time the panel is shown, so library files changed elsewhere appear.
        loadGradeLibraries();
    }

    /**
     * All file access runs in onBackground; the combo, table and read-only state change only in
     * onAfter, on the event thread.
     */
    private void loadGradeLibraries() {
        mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_MSG, false));
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
            boolean dbError = false;
            Set<String> libraryNames;
            IGrade[] grades = new IGrade[0];

            @Override
            public void onBefore() {
                super.onBefore();
                mLoadingPane.mLabel.setText("Loading ...");
            }

            @Override
            public void onBackground() {
                libraryNames = provideGradeLibNames(MainFrame.mAppType);
                // The selected library stays selected while it exists; otherwise, or when none is
                // selected yet (the name set's comparator takes no null), the default one is shown.
                if (mSelectedLibraryName == null || !libraryNames.contains(mSelectedLibraryName)) {
                    mSelectedLibraryName = alterGradeLibraryName(MainFrame.mAppType, provideDefaultGradeLibName(MainFrame.mAppType));
                }
                // Checked again because the default name may itself be missing; then grades stays
                // empty and the table shows no rows.
                if (libraryNames.contains(mSelectedLibraryName)) {
                    try {
                        IGradeLibrary library = provideGradeLibFile(MainFrame.mAppType, mSelectedLibraryName).load();
                        grades = new IGrade[library.size()];
                        for (int i = 0; i < grades.length; ++i) {
                            grades[i] = library.getGrade(i);
                        }
                    } catch (ConfigFileException e) {
                        logger.error(e.getMessage());
                        dbError = true;
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // Guards the refill so the selection events fired by the model do not call
                // doLibrarySelected and start another load.
                mSettingLibraries = true;
                mLibraryComboBoxModel.removeAllElements();
                mLibraryComboBoxModel.addAll(libraryNames);
                // An unknown name leaves the combo with no selection instead of a stale entry.
                mLibraryComboBoxModel.setSelectedItem(libraryNames.contains(mSelectedLibraryName) ? mSelectedLibraryName : null);
                mSettingLibraries = false;
                // Factory libraries, and no library at all, can't be edited.
                mIsReadOnly = isFactoryGradeLibrary(MainFrame.mAppType, mSelectedLibraryName);
                mReadOnlyLabel.setVisible(mIsReadOnly);
                mGradeTableModel.setReadOnly(mIsReadOnly);
                // Grades are set after the read-only flag, so the model already knows whether rows
                // may be edited when they appear.
                mGradeTableModel.setGrades(grades);
                mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_MSG, true));
                if (dbError) {
                    MainFrame.showMessageDialog("Database Read Error. Unable to load Grade Library");
                }
            }
        });
    }

    /**
     * Ignores events this panel posted and events with no originator. The action runs later on the
     * event thread, so dialogs and table changes never run on the thread that posted the event.
     */
    @Subscribe
    public void OnGradeLibraryPanelEvent(final GradeLibraryPanelEvent event) {
        if (event.mOriginator == this || event.mOriginator == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Any cell edit in progress is dropped first, so a half-typed value is not written
                // after the action changes the grades.
                disableTableEditingMode();
                switch (event.mAction) {
                    case 2:
                        doAddLibrary();
                        break;
                    case 6:
                        doAddGrade();
                        break;
                    case 7:
                        doDeleteGrade();
                        break;
                    case 8:
                        doShowColumnsForSelectedGrade();
                        break;
                    case 9:
                        doShowColumnsForAllGrade();
                        break;
                    case 10:
                        doSetColumnVisibility();
                        break;
                    case 5:
                        doExport();
                        break;
                    case 4:
                        doImport();
                        break;
                    // These codes are accepted and do nothing; any code not listed is reported in
                    // a dialog and logged.
                    case 1:
                    case 3:
                    case 11:
                        break;
                    default:
                        String msg = "Invalid Grade Library Panel Action: " + event.mAction;
                        MainFrame.showMessageDialog(msg);
                        logger.error(msg, "e");
                }
            }
        });
    }

    /**
     * Nothing is released on hide; the loaded library stays until the next onDisplay reloads it.
     */
    @Override
    public void onHide() {
    }

    /**
     * Cancels rather than stops editing, so the typed value is discarded, setValueAt is not
     * called, and no single-row update reaches the saving listener.
     */
    private void disableTableEditingMode() {
        TableCellEditor cellEdition = mGradeTable.getCellEditor();
        if (cellEdition != null) {
            cellEdition.cancelCellEditing();
        }
    }
}
