/*
 * Lets the user pick chemical elements in one of two interchangeable views, a periodic table or a
 * column list, chosen by radio buttons. Only one view is visible at a time. This panel is the
 * callback of both views and forwards each element selection change to one outside
 * ElementControlInterface callback. Select All and Unselect All act on the visible view and are
 * then forwarded too. Filter text is upper-cased and sent to both views on every edit. Switching
 * views clears the filter and the incoming view, then copies the selection across from the
 * outgoing one.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class ElementControlPanel
        extends JPanel
        implements AtomicElementColumnViewPanel.AtomicElementColumnViewCallback,
        PeriodicTablePanel.PeriodicTablePanelCallback {


    private final PeriodicTablePanel mPeriodicTableViewPanel;
    private final AtomicElementColumnViewPanel mAtomicElementColumnViewPanel;
    private final PBRadioButton mRadioBtnColumnView;
    private final JTextField mSearchTextField;
    private ElementControlPanel.ElementControlInterface mCallback;
    /**
     * Both buttons are always created but are only laid out when selectAllNeeded is true.
     */
    private PBButton mSelectAllElement;
    private PBButton mUnSelectAllElement;

    public ElementControlPanel(boolean selectAllNeeded) {
        setLayout(new MigLayout("fill"));

        mRadioBtnColumnView = new PBRadioButton("Column View");
        mRadioBtnColumnView.addActionListener(mOnViewOptionSelected);

        PBRadioButton radioBtnPeriodTableView = new PBRadioButton("Periodic Table View");
        radioBtnPeriodTableView.addActionListener(mOnViewOptionSelected);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(mRadioBtnColumnView);
        buttonGroup.add(radioBtnPeriodTableView);
        add(radioBtnPeriodTableView, "split");
        add(mRadioBtnColumnView, "");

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
        add(new PBLabel("Filter:"), "");
        mSelectAllElement = new PBButton("Select All");
        mSelectAllElement.addActionListener(e -> doSelectAllClearAllAction(true));


        mUnSelectAllElement = new PBButton("Unselect All");
        mUnSelectAllElement.addActionListener(e -> doSelectAllClearAllAction(false));


        // Without the buttons, the filter field pushes to fill the row and ends it itself.
        if (selectAllNeeded) {
            add(mSearchTextField, "growx");
            add(mSelectAllElement, "");
            add(mUnSelectAllElement, "wrap");
        } else {
            add(mSearchTextField, "growx, pushx, wrap");
        }
        mPeriodicTableViewPanel = new PeriodicTablePanel();
        mPeriodicTableViewPanel.setCallback(this);

        mAtomicElementColumnViewPanel = new AtomicElementColumnViewPanel();
        mAtomicElementColumnViewPanel.setCallback(this);


        // hidemode 3 makes a hidden view take no space, so whichever view is visible fills the
        // area.
        add(mPeriodicTableViewPanel, "span, hidemode 3, push, grow, wrap");
        add(mAtomicElementColumnViewPanel, "span, hidemode 3, push, grow, wrap");
        // setSelected does not fire ActionEvents, so the column view has to be hidden explicitly
        // to match the initial choice.
        radioBtnPeriodTableView.setSelected(true);
        mAtomicElementColumnViewPanel.setVisible(false);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when the constructor registers it on both radio buttons.
     */
    ActionListener mOnViewOptionSelected = actionEvent -> doRefresh();

    private void doSelectAllClearAllAction(boolean selectAll) {
        if (mRadioBtnColumnView.isSelected()) {
            mAtomicElementColumnViewPanel.doSelectAllClearAllAction(selectAll);
        } else {
            mPeriodicTableViewPanel.doSelectAllClearAllAction(selectAll);
        }
        if (mCallback == null) {
            return;
        }
        mCallback.doSelectAllClearAllAction(selectAll);
    }

    private void doRefresh() {
        // Returns when visibility already matches the radio choice, for example when the already
        // selected button is clicked again.
        if (mRadioBtnColumnView.isSelected() == mAtomicElementColumnViewPanel.isVisible()) {
            return;
        }
        // Clearing the text fires the document listener, which refilters both views with an empty
        // string.
        mSearchTextField.setText("");
        if (mRadioBtnColumnView.isSelected()) {
            mAtomicElementColumnViewPanel.clearAll();

            mPeriodicTableViewPanel.setVisible(false);
            mAtomicElementColumnViewPanel.setVisible(true);
            mAtomicElementColumnViewPanel.setElementsSelected(mPeriodicTableViewPanel.getSelected());

        } else {
            mPeriodicTableViewPanel.clearAll();

            mPeriodicTableViewPanel.setVisible(true);
            mAtomicElementColumnViewPanel.setVisible(false);
            mPeriodicTableViewPanel.setElementsSelected(mAtomicElementColumnViewPanel.getSelected());
        }
    }

    private void doElementFiltering() {
        // Both views receive the same upper-cased text, so "fe" and "FE" filter alike.
        final String filterStr = mSearchTextField.getText().toUpperCase();
        mAtomicElementColumnViewPanel.doElementFiltering(filterStr);
        mPeriodicTableViewPanel.doElementFiltering(filterStr);
    }

    public void clearAll() {
        mPeriodicTableViewPanel.clearAll();
        mAtomicElementColumnViewPanel.clearAll();
    }

    public void setSelectionEnable(boolean enable) {
        mPeriodicTableViewPanel.setSelectionEnable(enable);
        mAtomicElementColumnViewPanel.setSelectionEnable(enable);
    }

    public void setCallback(ElementControlPanel.ElementControlInterface callback) {
        mCallback = callback;
    }

    /**
     * Both views are cleared and visibility is set again from the radio choice. Only the visible
     * view receives the new selection.
     */
    public void setSelectedElements(List<AtomicElement> currentlySelectedElements, boolean clearFilter) {
        if (clearFilter) {
            mSearchTextField.setText("");
        }
        clearAll();
        if (mRadioBtnColumnView.isSelected()) {
            mPeriodicTableViewPanel.setVisible(false);
            mAtomicElementColumnViewPanel.setVisible(true);
            mAtomicElementColumnViewPanel.setElementsSelected(currentlySelectedElements);
        } else {
            mPeriodicTableViewPanel.setVisible(true);
            mAtomicElementColumnViewPanel.setVisible(false);
            mPeriodicTableViewPanel.setElementsSelected(currentlySelectedElements);
        }
    }

    /**
     * Shares one monitor with the two synchronized callback overrides; Java monitors are
     * reentrant, so the nested call does not block.
     */
    private synchronized void handleElementSelected(AtomicElement element, boolean selected) {
        if (mCallback == null) {
            return;
        }
        mCallback.onElementSelected(element, selected);
    }

    @Override
    public synchronized void onAtomicElementColumnViewElementSelected(AtomicElement element, boolean selected) {
        handleElementSelected(element, selected);
    }

    @Override
    public synchronized void onPeriodTableElementSelected(AtomicElement element, boolean selected) {
        handleElementSelected(element, selected);
    }

    public void setElementBackgroundColor(Color color, int[] atomicNums) {
        setElementBackgroundColor(color, atomicNums, false);
    }

    /**
     * Both views are coloured, not just the visible one, so they stay in step when the user
     * switches views.
     */
    public void setElementBackgroundColor(Color color, int[] atomicNums, boolean disableUnavailable) {
        mPeriodicTableViewPanel.setElementBackgroundColor(color, atomicNums, disableUnavailable);
        mAtomicElementColumnViewPanel.setElementBackgroundColor(color, atomicNums, disableUnavailable);
    }

    public interface ElementControlInterface {
        void onElementSelected(AtomicElement element, boolean selected);

        void doSelectAllClearAllAction(boolean selected);
    }
}
