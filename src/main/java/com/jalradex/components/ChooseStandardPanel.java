/*
 * Shows standards in a sortable, text-filtered table with a tick column, and closes a host dialog
 * when one of two add buttons is pressed. setController must come before setStandards, which asks
 * the controller for each standard's acquisition count, groups standards by name into items and
 * starts a background fill of the assay column. Tick state lives on each shared StandardTableItem
 * and is changed by the mouse- and key-release handlers, the bulk buttons and the mode radios.
 * After the dialog closes, callers read getResults and mAddAsCopy; getResults is empty unless an
 * add button was pressed.
 */
package com.jalradex.components;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.OverlayLoadingBackgroundTask;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseStandardPanel extends JPanel {

	/**
	 * Used only to log per-standard failures while assays are read in the background.
	 */
	static Logger logger = LoggerFactory.getLogger(ChooseStandardPanel.class);

	private PBTable mTable;
	private StandardTableModel mTableModel;
	private TableRowSorter<StandardTableModel> mSorter;
	private JTextField mFilterTextField;
	private PBButton mSelectAllButton;
	private PBButton mClearAllButton;
	private PBButton mAddWithDataButton;
	private PBButton mAddWithoutDataButton;
	private JDialog mDialog;

	/**
	 * Set to true by "Add Without Spectra" and to false by "Add With Spectra"; callers read it
	 * after the dialog closes.
	 */
	public boolean mAddAsCopy = false;

	private JPanel mModePanel;
	private PBRadioButton mAllModeRadio;
	private PBRadioButton mAlloyModeRadio;
	private PBRadioButton mGeoChemModeRadio;
	private PBRadioButton mEmpiricalRadio;
	/**
	 * Every item built by setStandards, sorted by name; the table model's list is this list or a
	 * subset of it chosen by mode, and both hold the same item objects, so ticks are seen by both.
	 */
	private final ArrayList<StandardTableItem> mMasterStandardTableItems = new ArrayList<>();

	private boolean mSingleSelection = false;
	
	/**
	 * Set only by the add buttons, so closing the window any other way makes getResults return an
	 * empty list.
	 */
	private boolean mSaved = false;

	private StandardControllerInterface mController;

	public ChooseStandardPanel() {
		doSetup();
	}

	/**
	 * Model row indexes from the last selection handled; used to untick rows dropped from a
	 * multi-row selection and, in single mode, to repaint the row that was ticked before.
	 */
	private final List<Integer> previousSelectedRows = new ArrayList<>();
	/**
	 * The cast means the controller must implement StandardControllerInterface, or a
	 * ClassCastException is thrown here.
	 */
	public void setController(BaseControllerInterface controller) {
		this.mController = (StandardControllerInterface) controller;
	}
	private void doSetup() {

		PBLabel modelLabel = new PBLabel("Mode:");
		mAllModeRadio = new PBRadioButton("All");
		mAllModeRadio.setSelected(true);
		mAllModeRadio.addActionListener(mModeSelectedActionListener);

		mAlloyModeRadio = new PBRadioButton("Alloy");
		mAlloyModeRadio.addActionListener(mModeSelectedActionListener);

		mGeoChemModeRadio = new PBRadioButton("Geo. Chem.");
		mGeoChemModeRadio.addActionListener(mModeSelectedActionListener);

		mEmpiricalRadio = new PBRadioButton("Empirical");
		mEmpiricalRadio.addActionListener(mModeSelectedActionListener);

		ButtonGroup modeButtonGroup = new ButtonGroup();
		modeButtonGroup.add(mAllModeRadio);
		modeButtonGroup.add(mAlloyModeRadio);
		modeButtonGroup.add(mGeoChemModeRadio);
		modeButtonGroup.add(mEmpiricalRadio);

		mModePanel = new JPanel(new MigLayout("fillx, insets 0"));
		mModePanel.add(modelLabel, "split");
		mModePanel.add(mAllModeRadio, "");
		mModePanel.add(mAlloyModeRadio, "");
		mModePanel.add(mGeoChemModeRadio, "");
		mModePanel.add(mEmpiricalRadio, "");

		mTableModel = new StandardTableModel();
		mTable = new PBTable();
		// Ticks change on mouse and key release rather than on selection-model events, so each
		// release re-reads the current selection once.
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				doTableSelectionChanged();
			}
		});
		mTable.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent keyEvent) {

			}

			@Override
			public void keyPressed(KeyEvent keyEvent) {

			}

			@Override
			public void keyReleased(KeyEvent keyEvent) {
				doTableSelectionChanged();
			}
		});
		mTable.setModel(mTableModel);
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Indexes 0 to 4 match the five column names in StandardTableModel.
		mTable.getColumnModel().getColumn(0).setMaxWidth(60);
		mTable.getColumnModel().getColumn(1).setMinWidth(200);
		mTable.getColumnModel().getColumn(2).setMinWidth(50);
		mTable.getColumnModel().getColumn(3).setMinWidth(100);
		mTable.getColumnModel().getColumn(4).setMinWidth(300);

		// Sorting and filtering make view rows differ from model rows, which is why every
		// selection handler converts indexes with convertRowIndexToModel.
		mSorter = new TableRowSorter<>(mTableModel);
		mTable.setRowSorter(mSorter);

		PBLabel filterLabel = new PBLabel("Filter:");
		mFilterTextField = new JTextField();
		mFilterTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {filterTable();}

			@Override
			public void insertUpdate(DocumentEvent e) {filterTable();}

			@Override
			public void removeUpdate(DocumentEvent e) {filterTable();}
		});

		mSelectAllButton = new PBButton("Select All");
		// Select All and Clear All act on the master list, so rows hidden by the filter or mode
		// are ticked or cleared too; the data-changed event repaints the tick column.
		mSelectAllButton.addActionListener(e -> {
			doClearAllSelectAll(true);
			mTableModel.fireTableDataChanged();
		});

		mClearAllButton = new PBButton("Clear All");
		mClearAllButton.addActionListener(e -> {
			doClearAllSelectAll(false);
			mTableModel.fireTableDataChanged();
		});

		mAddWithDataButton = new PBButton("Add With Spectra");
		mAddWithDataButton.addActionListener(e -> doAddWithData());

		mAddWithoutDataButton = new PBButton("Add Without Spectra");
		mAddWithoutDataButton.addActionListener(e -> doAddWithoutData());

		JScrollPane scrollPane = new JScrollPane(mTable);
		setLayout(new MigLayout("fill"));
		add(filterLabel, "split");
		add(mFilterTextField, "growx, wrap");
		// With hidemode 3, hidden components take no space, so hiding the mode panel or buttons
		// collapses their rows.
		add(mModePanel, "hidemode 3, wrap");
		add(scrollPane, "push, grow, wrap");
		add(mClearAllButton, "hidemode 3, split, align left");
		add(mSelectAllButton, "hidemode 3, align left, wrap");
		add(mAddWithoutDataButton, "split, hidemode 3, align right");
		add(mAddWithDataButton, "align right, hidemode 3");

		mModePanel.setVisible(false);
	}

	/**
	 * A one-row selection flips that row's tick and forgets earlier rows. For a multi-row
	 * selection, rows in the previous selection that are no longer selected are unticked, and
	 * every current row is ticked and remembered. Example: previous {2,3,4}, now {3,4,5}: row 2 is
	 * unticked, 3, 4 and 5 are ticked, and previous becomes {3,4,5}. If the previous list was
	 * empty, nothing is unticked.
	 */
	private void doSetSelectedStandards() {
		int[] selectedRows = mTable.getSelectedRows();

		int[] modelRows = new int[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			modelRows[i] = mTable.convertRowIndexToModel(selectedRows[i]);
		}

		if (modelRows.length == 1) {
			previousSelectedRows.clear();
			StandardTableItem item = mTableModel.mStandardTableItems.get(modelRows[0]);
			item.mSelected = !item.mSelected;

			mTableModel.fireTableCellUpdated(modelRows[0], 0);
		} else if (modelRows.length > 1) {
			List<Integer> rowsToDisableSelection = new ArrayList<>();
			if (previousSelectedRows.isEmpty()) {
				for (int selectedRow : modelRows) {
					previousSelectedRows.add(selectedRow);
				}
			} else {
				for (int selectedRow : modelRows) {
					if (previousSelectedRows.contains(selectedRow)) {
						// The Integer cast makes remove take out the value rather than the element
						// at that index.
						previousSelectedRows.remove((Integer) selectedRow);
					}
				}
				rowsToDisableSelection.addAll(previousSelectedRows);
			}
			previousSelectedRows.clear();
			for (int modelRow : modelRows) {
				mTableModel.mStandardTableItems.get(modelRow).mSelected = true;
				mTableModel.fireTableCellUpdated(modelRow, 0);
				previousSelectedRows.add(modelRow);
			}
			for (Integer rowToDisableSelection : rowsToDisableSelection) {
				mTableModel.mStandardTableItems.get(rowToDisableSelection).mSelected = false;
				mTableModel.fireTableCellUpdated(rowToDisableSelection, 0);
			}
		}
	}

	private void doAddWithData() {
		mAddAsCopy = false;
		mSaved = true;
		doClose();
	}

	private void doAddWithoutData() {
		mAddAsCopy = true;
		mSaved = true;
		doClose();
	}

	/**
	 * The listener is removed before hiding, and the field is nulled, so a second call does
	 * nothing.
	 */
	private void doClose() {
		if (mDialog != null) {
			mDialog.removeWindowListener(mWindowAdapter);
			mDialog.setVisible(false);
			mDialog = null;
		}
	}

	/**
	 * One table row per distinct standard name; mModelMap maps each application type to the
	 * comma-joined names of that type's models.
	 */
	public static class StandardTableItem {
		public IStandard mStandard;
		public boolean mSelected = false;
		public String mNumTests = "";
		private String mModels;
		public String mAssay = "";
		public Map<ApplicationType,String> mModelMap = new HashMap<>();

		/**
		 * Computed on first call and cached in mModels, so later changes to mModelMap are not
		 * shown. An empty map gives "N/A". With one entry, the type label is left out when it
		 * equals BaseFrame.mAppType: {Alloy: "M1, M2"} gives "M1, M2" when the app type is Alloy,
		 * and "Alloy: M1, M2" otherwise.
		 */
		public String getModelString() {
			if(StringUtils.isEmptyString(mModels)) {
				if(this.mModelMap.isEmpty()) {
					mModels = "N/A";
				} else {
					StringBuilder sb = new StringBuilder();
					Set<ApplicationType> duplicateTypes = new HashSet<>();
					boolean checkForDuplicates = this.mModelMap.size() > 1;
					for(ApplicationType type : this.mModelMap.keySet()) {
						boolean addType = (checkForDuplicates || !BaseFrame.mAppType.equals(type));
						if(sb.length() > 0) {
							sb.append(" ");
						}
						String modelString = mModelMap.get(type);
						Set<ApplicationType> currentDuplicates = new HashSet<>();
						if(checkForDuplicates && !duplicateTypes.contains(type)) {
							for(ApplicationType typeToCheck : this.mModelMap.keySet()) {
								if(!typeToCheck.equals(type) && !duplicateTypes.contains(typeToCheck)) {
									if(modelString.equals(this.mModelMap.get(typeToCheck))) {
										currentDuplicates.add(typeToCheck);
									}
								}
							}
							duplicateTypes.addAll(currentDuplicates);
						}
						if(addType) {
							sb.append(type.name());
							if(!currentDuplicates.isEmpty()) {
								for(ApplicationType duplicate : currentDuplicates) {
									sb.append(", ").append(duplicate.name());
								}
							}
							sb.append(": ");
						}
						sb.append(String.join(", ", modelString));
					}
					mModels = sb.toString();
				}
			}
			return mModels;
		}
	}

	/**
	 * Read-only: column 0 reports Boolean so the table draws a checkbox, edits are refused and
	 * setValueAt ignores input, so ticks change only through this panel's handlers.
	 */
	private class StandardTableModel extends AbstractTableModel {

		private final String[] mColumnNames = {"Select", "standard", "Tests", "Calibration", "Assays"};

		public List<StandardTableItem> mStandardTableItems = new ArrayList<>();

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() {return mStandardTableItems.size();}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() {return mColumnNames.length;}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int row, int column) {
			StandardTableItem item = mStandardTableItems.get(row);
			switch (column) {
				case 0:
					return item.mSelected;
				case 1:
					return item.mStandard.getName();
					case 2:
					// Empty test counts and assay strings are shown as "N/A".
					return !StringUtils.isEmptyString(item.mNumTests) ? item.mNumTests : "N/A";
					case 3:
						return item.getModelString();
					case 4:
						return !StringUtils.isEmptyString(item.mAssay) ? item.mAssay : "N/A";
			}
			return null;
		}

		@Override
		public String getColumnName(int column) {return mColumnNames[column];}

		public Class<?> getColumnClass(int columnIndex) {
			return columnIndex == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {return false;}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}
	}

	/**
	 * Pattern.quote makes the typed text match literally and (?i) ignores case, so "a.b" matches
	 * only "a.b" in any case. Only the name, tests and calibration columns are searched; the assay
	 * column is not.
	 */
	private void filterTable() {
		try {
			// An empty field gives a filter that matches every row.
			String regex = "(?i)" + Pattern.quote(mFilterTextField.getText());
			RowFilter<StandardTableModel, Object> rowFilter;
				rowFilter = RowFilter.regexFilter(regex, 1, 2, 3);
				mSorter.setRowFilter(rowFilter);
		} catch (PatternSyntaxException e) {
			java.util.logging.Logger.getLogger(ChooseStandardPanel.class.getName()).log(Level.INFO, null, e);
		}
	}

	/**
	 * Hides the bulk buttons and limits the table to one row. In single mode the primary button is
	 * relabelled "Add" and the second button is hidden; passing false later does not undo either
	 * change.
	 */
	public void setSingleSelectOnly(boolean val) {
		mClearAllButton.setVisible(!val);
		mSelectAllButton.setVisible(!val);
		mSingleSelection = val;
		mTable.setRowSelectionAllowed(true);
		if(mSingleSelection) {
			mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mAddWithDataButton.setText("Add");
			mAddWithoutDataButton.setVisible(false);
		} else {
			mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);			
		}
	}

	/**
	 * Leaves only the without-spectra button, so any result comes back with mAddAsCopy true.
	 */
	public void setDerivative() {
		mAddWithDataButton.setVisible(false);
		mAddWithoutDataButton.setText("Add Standards");
	}

	/**
	 * A null list leaves the master list empty and returns before the table's list is touched.
	 * Standards sharing a name merge into one item: the first one's standard and acquisition count
	 * are kept, and each standard adds its model name under its type. Example: two "S1" standards,
	 * both Alloy, with models M1 and M2, give {Alloy: "M1, M2"}.
	 */
	public void setStandards(List<IStandard> standards) {
		mMasterStandardTableItems.clear();
		if (standards == null) return;
		Map<String,StandardTableItem> standardToItemMap = new HashMap<>();
		for(IStandard standard : standards) {
			StandardTableItem item = standardToItemMap.get(standard.getName());
			if(item == null) {
				item = new StandardTableItem();
				long numOfAcqs = mController.getNumberOfAcquisitionsByStandard(standard);
				item.mStandard = standard;
				item.mNumTests = String.valueOf(numOfAcqs);
			}
			item.mModelMap.compute(standard.getType(), (applicationType, s) -> StringUtils.isEmptyString(s) ? standard.getModel().getName() : String.join(", ", s, standard.getModel().getName()));
			standardToItemMap.put(standard.getName(), item);
		}
		// HashMap values come in no fixed order, so the list is sorted by name before it is shown.
		mMasterStandardTableItems.addAll(standardToItemMap.values());
		mMasterStandardTableItems.sort(Comparator.comparing(s -> s.mStandard.getName()));
		mTableModel.mStandardTableItems.clear();
		mTableModel.mStandardTableItems.addAll(mMasterStandardTableItems);
		mTableModel.fireTableDataChanged();
		getStandardUsageInfo();
	}


	/**
	 * Builds each item's assay text off the UI thread as symbol=percent pairs with a comma after
	 * each, such as "Fe=70.0,Ni=30.0,". A failure for one standard is logged and that item keeps
	 * its old assay text; the repaint in onAfter shows the results.
	 */
	private void getStandardUsageInfo() {
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask() {
			public void onBackground() {
				for (StandardTableItem item : mMasterStandardTableItems) {
					try {
						StringBuilder assaysList = new StringBuilder();
						for (IAssay assay : item.mStandard.getAssays()) {
							AtomicElement element = AtomicElement.getElementByAtomicNum(assay.getAtomicNumber());
							assaysList.append(element.symbol).append("=").append(assay.getPercent()).append(",");
						}
						item.mAssay = assaysList.toString();
					}  catch (Exception e) {
						logger.error("Database Read Error", e);
					}
				}
			}

			@Override
			public void onAfter() {
				super.onAfter();
				mTableModel.fireTableDataChanged();
			}
		});
	}

	/**
	 * Reads ticks from the master list, so ticked rows hidden by the text filter are included.
	 */
	public List<IStandard> getResults() {
		List<IStandard> selectedStandards = new ArrayList<>();
		if (mSaved) {
			for (StandardTableItem standardTableItem : mMasterStandardTableItems) {
				if (standardTableItem.mSelected) {
					selectedStandards.add(standardTableItem.mStandard);
				}
			}
		}

		return selectedStandards;
	}


	private void doClearAllSelectAll(boolean val) {
		for (StandardTableItem standardTableItem : mMasterStandardTableItems) {
			standardTableItem.mSelected = val;
		}
	}

	/**
	 * In single mode, clicking a row clears every tick and then flips the clicked row's old value,
	 * so clicking a ticked row leaves nothing ticked. Example: row 3 ticked, click row 5: only 5
	 * is ticked, and rows 5 and 3 are repainted.
	 */
	private void doTableSelectionChanged() {
		if (mSingleSelection) {
			int selectedRow = mTable.getSelectedRow();
			if (selectedRow >= 0) {
				int modelIndex = mTable.convertRowIndexToModel(selectedRow);
				StandardTableItem item = mTableModel.mStandardTableItems.get(modelIndex);
				boolean originVal = item.mSelected;
				doClearAllSelectAll(false);
				item.mSelected = !originVal;
			}
			if (selectedRow < 0) {
				return;
			}
			int modelRow = mTable.convertRowIndexToModel(selectedRow);
			mTableModel.fireTableCellUpdated(modelRow, 0);
			if (previousSelectedRows.size() > 0) {
				mTableModel.fireTableCellUpdated(previousSelectedRows.get(0), 0);
			}
			previousSelectedRows.clear();
			previousSelectedRows.add(modelRow);
		} else {
			doSetSelectedStandards();
		}
	}

	/**
	 * Closing through the window frame detaches this listener and leaves mSaved false, so
	 * getResults returns nothing.
	 */
	private final WindowAdapter mWindowAdapter = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			super.windowClosing(e);
			try {
				mDialog.removeWindowListener(this);
			} catch (Exception ignored) {
			}
		}
	};

	/**
	 * A null dialog is accepted; the add buttons then set mSaved without closing anything.
	 */
	public void setDialog(JDialog dialog) {
		mDialog = dialog;
		if(mDialog != null) {
			mDialog.setTitle("Choose Standards");
			mDialog.addWindowListener(mWindowAdapter);
		}
	}

	/**
	 * The mode panel starts hidden, so mode filtering is off until this is called with true.
	 */
	public void setModeFilterable(boolean filterable) {
		mModePanel.setVisible(filterable);
	}

	private final ActionListener mModeSelectedActionListener = e -> doShowStandardForMode();

	/**
	 * Rebuilds the visible list from the master list. "All" keeps existing ticks, while every
	 * other mode clears the tick on every master item, shown or not, and keeps items whose model
	 * type matches the mode.
	 */
	private void doShowStandardForMode() {
		mTableModel.mStandardTableItems.clear();
		previousSelectedRows.clear();
		if(mAllModeRadio.isSelected()) {
			mTableModel.mStandardTableItems.addAll(mMasterStandardTableItems);
		} else {
			ApplicationType selectedType;
			if(mAlloyModeRadio.isSelected()) {
				selectedType = ApplicationType.Alloy;
			} else if(mGeoChemModeRadio.isSelected()) {
				selectedType = ApplicationType.Geochem;
			} else if(mEmpiricalRadio.isSelected()) {
				selectedType = ApplicationType.Empirical;
			} else {
				selectedType = null;
			}
			ArrayList<StandardTableItem> standardTableItemToShow = new ArrayList<>();
			for(StandardTableItem standardTableItem : mMasterStandardTableItems) {
				standardTableItem.mSelected = false; // Remove selection
				if(isCalibrationModeSet(standardTableItem.mStandard.getModel().getType(), selectedType)) {
					standardTableItemToShow.add(standardTableItem);
				}
			}
			mTableModel.mStandardTableItems.addAll(standardTableItemToShow);
		}
		mTableModel.fireTableDataChanged();
	}

	/**
	 * In Alloy mode a model type matches when it is in a list holding only Alloy; in the other
	 * modes the types must be equal.
	 */
	private boolean isCalibrationModeSet(ApplicationType calibrationType, ApplicationType selectedType) {
		boolean result = false;
		if(selectedType == ApplicationType.Alloy) {
			List<ApplicationType> alloyTypes = new ArrayList<>();
			alloyTypes.add(ApplicationType.Alloy);
			if(alloyTypes.contains(calibrationType)) {
				result = true;
			}
		} else {
			if(selectedType.equals(calibrationType)) {
				result = true;
			}
		}
		return result;
	}
}
