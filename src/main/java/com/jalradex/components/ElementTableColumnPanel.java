/*
 * Uses an element picker (periodic table or column list) to choose which element columns of a
 * JTable are shown. setData snapshots every column from a fixed offset onward, keys each by the
 * first space-separated word of its header, and shows them all. After that, each element selection
 * adds its column at a position ranked by atomic number, or removes it. Clear All removes all
 * element columns and Select All restores them; columns before the offset are never touched. The
 * snapshot in mTableColumns keeps removed columns so they can be added back. setData must run
 * before any selection or button action, because those use mSrcTable.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class ElementTableColumnPanel extends JPanel
        implements PeriodicTablePanel.PeriodicTablePanelCallback,
        AtomicElementColumnViewPanel.AtomicElementColumnViewCallback {
    private PeriodicTablePanel mPeriodicTableViewPanel;
    private AtomicElementColumnViewPanel mAtomicElementColumnViewPanel;

    private JTable mSrcTable;

    /**
     * Links a header symbol to its column so the column can be removed and re-added.
     */
    private class ColumnObj {
        public String mSymbol;
        public TableColumn mTableColumn;

        public ColumnObj(String symbol, TableColumn tableColumn) {
            mSymbol = symbol;
            mTableColumn = tableColumn;
        }
    }

    private ArrayList<ColumnObj> mTableColumns = new ArrayList<ColumnObj>();

    private PBRadioButton mRadioBtnPeriodTableView;
    private PBRadioButton mRadioBtnColumnView;
    private ButtonGroup mButtonGroup;
    public JTextField mSearchTextField;

    /**
     * Number of leading columns left untouched. For example, offset 2 keeps indexes 0 and 1 in
     * place.
     */
    private int mColumnOffset = 0;

    public ElementTableColumnPanel() {
        mRadioBtnColumnView = new PBRadioButton("Column View");
        mRadioBtnColumnView.addActionListener(mOnViewOptionSeleted);

        mRadioBtnPeriodTableView = new PBRadioButton("Periodic Table View");
        mRadioBtnPeriodTableView.addActionListener(mOnViewOptionSeleted);

        mButtonGroup = new ButtonGroup();
        mButtonGroup.add(mRadioBtnColumnView);
        mButtonGroup.add(mRadioBtnPeriodTableView);

        mSearchTextField = new JTextField();
        mSearchTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                doElementFiltering();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                doElementFiltering();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                doElementFiltering();
            }
        });

        mPeriodicTableViewPanel = new PeriodicTablePanel();
        mPeriodicTableViewPanel.setCallback(this);

        mAtomicElementColumnViewPanel = new AtomicElementColumnViewPanel();
        mAtomicElementColumnViewPanel.setCallback(this);

        PBButton btnClearAll = new PBButton("Clear All");
        btnClearAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doSelectAllClearAllAction(false);
            }
        });

        PBButton btnSelectAll = new PBButton("Select All");
        btnSelectAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doSelectAllClearAllAction(true);
            }
        });

        setLayout(new MigLayout("fill"));

        add(mRadioBtnPeriodTableView, "split");
        add(mRadioBtnColumnView, "");
        add(new PBLabel("Filter:"), "");
        add(mSearchTextField, "growx, pushx, wrap");

        add(mPeriodicTableViewPanel, "hidemode 3, push, grow, wrap");
        add(mAtomicElementColumnViewPanel, "hidemode 3, push, grow, span 2, wrap");

        add(btnClearAll, "split, align left");
        add(btnSelectAll, "align left, gaptop 5");

        mRadioBtnPeriodTableView.setSelected(true);
        mAtomicElementColumnViewPanel.setVisible(false);
    }

    /**
     * Applies to the visible view, then removes every element column. Select All re-adds them in
     * their setData order, not sorted by atomic number.
     */
    public void doSelectAllClearAllAction(boolean selectAll) {
        if(mRadioBtnPeriodTableView.isSelected()) {
            mPeriodicTableViewPanel.doSelectAllClearAllAction(selectAll);
        }
        else {
            mAtomicElementColumnViewPanel.doSelectAllClearAllAction(selectAll);
        }
        doRemoveAllColumn();
        if(selectAll) {
            for (ColumnObj columnObj : mTableColumns) {
                mSrcTable.addColumn(columnObj.mTableColumn);
            }
        }
    }

    public void setData(JTable table, int columnOffset) {
        mSrcTable = table;
        mColumnOffset = columnOffset;
        // If the table has fewer columns than the offset, the negative capacity makes ArrayList
        // throw IllegalArgumentException.
        mTableColumns = new ArrayList<>(mSrcTable.getColumnCount() - mColumnOffset);
        for (int i = mColumnOffset; i < mSrcTable.getColumnCount(); i++) {
            // A header such as "Fe (ppm)" gives the symbol "Fe".
            String symbol = getSymbolName(mSrcTable.getColumnName(i));
            ColumnObj columnObj = new ColumnObj(symbol, mSrcTable.getColumnModel().getColumn(i));
            mTableColumns.add(columnObj);
        }
        // The table starts with every element column shown, and the visible view starts with all
        // elements selected.
        doSelectAllClearAllAction(true);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener exists when
     * the constructor registers it.
     */
    ActionListener mOnViewOptionSeleted = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            doRefresh();
        }
    };

    private void doRefresh() {
        // Returns when visibility already matches the radio choice.
        if (mRadioBtnColumnView.isSelected() == mAtomicElementColumnViewPanel.isVisible()) {
            return;
        }
        // The selection is copied from the outgoing view into the incoming one. The filter text is
        // kept and focus returns to it.
        if (mRadioBtnColumnView.isSelected()) {
            mPeriodicTableViewPanel.setVisible(false);
            List<AtomicElement> currentList = mPeriodicTableViewPanel.getSelected();
            mAtomicElementColumnViewPanel.setElementsSelected(currentList);
            mAtomicElementColumnViewPanel.setVisible(true);

        } else {
            mAtomicElementColumnViewPanel.setVisible(false);
            List<AtomicElement> currentList = mAtomicElementColumnViewPanel.getSelected();
            mPeriodicTableViewPanel.setElementsSelected(currentList);
            mPeriodicTableViewPanel.setVisible(true);
        }
        mSearchTextField.requestFocus();
    }

    private String getSymbolName(String str) {
        // Splits on single spaces. A header without a space is used whole, and a header starting
        // with a space gives an empty symbol.
        String[] strs = str.split(" ");
        return strs[0];
    }

    private void doElementFiltering() {
        final String filterStr = mSearchTextField.getText().toUpperCase();
        mPeriodicTableViewPanel.doElementFiltering(filterStr);
        mAtomicElementColumnViewPanel.doElementFiltering(filterStr);
    }

    /**
     * Columns are cleared and then added one element at a time. Each placement ranks only against
     * columns added earlier in the loop, so the final order follows atomic number whatever the
     * list order. Elements with no matching column add nothing.
     */
    public void showElement(ArrayList<AtomicElement> elements) {
        if (mRadioBtnColumnView.isSelected()) {
            mAtomicElementColumnViewPanel.setElementsSelected(elements);

        } else {
            mPeriodicTableViewPanel.setElementsSelected(elements);
        }
        doRemoveAllColumn();
        for (AtomicElement element : elements) {
            handleElementSelectionChanged(element, true);
        }
    }

    @Override
    public void onPeriodTableElementSelected(AtomicElement element, boolean selected) {
        handleElementSelectionChanged(element, selected);
    }

    @Override
    public void onAtomicElementColumnViewElementSelected(AtomicElement element, boolean selected) {
        handleElementSelectionChanged(element, selected);
    }

    /**
     * Symbols match exactly, including case. An added column is appended and then moved to its
     * rank by atomic number among the selected elements already shown, after the offset. For example, with
     * offset 2 and Fe, Cu and Zn selected, Cu goes to index 3.
     */
    private void handleElementSelectionChanged(AtomicElement element, boolean selected) {
        String symbol = element.symbol;
        // The loop does not stop at the first match, so every snapshot column with this symbol is
        // added or removed.
        for(ColumnObj columnObj: this.mTableColumns){
            if(columnObj.mSymbol.compareTo(symbol) == 0){
                if(selected){
                    mSrcTable.addColumn(columnObj.mTableColumn);
                    // The newly added column is always last, at index count - 1, before it is
                    // moved.
                    mSrcTable.moveColumn(mSrcTable.getColumnCount()-1,
                            getColumnPositionByAtomicNumber(element));
                }
                else{
                    mSrcTable.removeColumn(columnObj.mTableColumn);
                }
            }
        }
    }

    /**
     * The selection is read from the visible view. A shown column whose element is not selected
     * never counts, so it cannot shift the position.
     */
    private int getColumnPositionByAtomicNumber(AtomicElement element){
        final List<AtomicElement> currentList = mRadioBtnColumnView.isSelected()
                ? mAtomicElementColumnViewPanel.getSelected() : mPeriodicTableViewPanel.getSelected();
        // Ranking counts the shown columns, before the appended one, whose element has a lower atomic number.
        int position = mColumnOffset;
        // The upper bound leaves out the column just appended.
        for (int i = mColumnOffset; i < mSrcTable.getColumnCount() - 1; i++) {
            String columnSymbol = getSymbolName(mSrcTable.getColumnName(i));
            for (AtomicElement other : currentList) {
                if (other.symbol.compareTo(columnSymbol) == 0 && other.atomicNumber < element.atomicNumber) {
                    position++;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Columns are collected before any are removed, because removing by index while looping would
     * shift the rest. For example, removing index 2 moves the column at 3 to 2, and it would then
     * be skipped.
     */
    private void doRemoveAllColumn(){
        ArrayList<TableColumn> tableColumns = new ArrayList<>(mSrcTable.getColumnCount()-mColumnOffset);
        for(int i=mColumnOffset; i<mSrcTable.getColumnCount(); i++){
            tableColumns.add(mSrcTable.getColumnModel().getColumn(i));
        }
        for(TableColumn tableColumn : tableColumns){
            mSrcTable.removeColumn(tableColumn);
        }
    }
}
