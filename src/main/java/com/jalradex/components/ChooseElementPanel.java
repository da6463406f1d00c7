/*
 * Lets the user pick atomic elements in either a periodic-table view or a column view, with one
 * text filter applied to both views. Radio buttons switch which view is visible, and doRefresh
 * carries the current selection across so switching keeps the picks. The Add button copies the
 * visible view's selection into mSelectedElements and hides the hosting dialog. Closing the dialog
 * window instead clears that list, so getResult is empty after a cancel. setDialog must be given
 * the hosting dialog for either close path to act on it.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class ChooseElementPanel extends JPanel {

	private PeriodicTablePanel mPeriodicTableViewPanel;
	private AtomicElementColumnViewPanel mAtomicElementColumnViewPanel;
	/**
	 * Result list returned by getResult; the same instance is cleared and refilled, never
	 * replaced, so a caller holding it sees later changes.
	 */
	private ArrayList<AtomicElement> mSelectedElements = new ArrayList<AtomicElement>();
	private JRadioButton mRadioBtnPeriodTableView, mRadioBtnColumnView;
	private ButtonGroup mButtonGroup;

	public JTextField mSearchTextField;

	boolean mSingleSelect = false;

	private JDialog mDialog;

	public ChooseElementPanel() {
		setLayout(new MigLayout("fill"));
		setPreferredSize(new Dimension(950, 700));

		mRadioBtnColumnView = new JRadioButton("Column View");
		// Both buttons share one listener, and doRefresh works out the target view from the radio
		// state rather than from the event source.
		mRadioBtnColumnView.addActionListener(mOnViewOptionSelected);
		mRadioBtnPeriodTableView = new JRadioButton("Periodic Table View");
		mRadioBtnPeriodTableView.addActionListener(mOnViewOptionSelected);
		mButtonGroup = new ButtonGroup();
		mButtonGroup.add(mRadioBtnColumnView);
		mButtonGroup.add(mRadioBtnPeriodTableView);

		add(mRadioBtnPeriodTableView, "split");
		add(mRadioBtnColumnView, "");

		mSearchTextField = new JTextField();
		// Any edit to the filter text, including deleting it back to empty, re-filters both views
		// so they stay in step whichever one is shown.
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
		add(mSearchTextField, "growx, pushx, wrap");

		mPeriodicTableViewPanel = new PeriodicTablePanel();
		mAtomicElementColumnViewPanel = new AtomicElementColumnViewPanel();
		// hidemode 3 makes an invisible view take no layout space, so the hidden view leaves no
		// gap.
		add(mPeriodicTableViewPanel, "span, hidemode 3, push, grow, wrap");
		add(mAtomicElementColumnViewPanel, "span, hidemode 3, push, grow, wrap");

		PBButton addButton = new PBButton("Add");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cleared first so a second press after an empty selection does not keep stale
				// elements.
				mSelectedElements.clear();
				if (mRadioBtnPeriodTableView.isSelected()) {
					mSelectedElements.addAll(mPeriodicTableViewPanel.getSelected());
				} else {
					mSelectedElements.addAll(mAtomicElementColumnViewPanel.getSelected());
				}

				// With nothing picked the dialog stays open and a message is shown instead.
				if (mSelectedElements.isEmpty()) {
					BaseFrame.showMessageDialog("No element selected.");
				} else {
					doClose();
				}
			}
		});
		add(addButton, "span, align right, wrap");

		// setSelected fires no ActionListener, so doRefresh does not run here and the column view
		// is hidden explicitly on the next line.
		mRadioBtnPeriodTableView.setSelected(true);
		mAtomicElementColumnViewPanel.setVisible(false);
	}

	/**
	 * Removes the close listener so a later close of that dialog cannot clear the result, then
	 * hides it and drops the reference; setDialog is needed again before reuse.
	 */
	private void doClose() {
		if (mDialog != null) {
			mDialog.removeWindowListener(mWindowAdapter);
			mDialog.setVisible(false);
			mDialog = null;
		}
	}

	public void disableElements(AtomicElement[] existinglist) {
		mAtomicElementColumnViewPanel.disableElements(existinglist);
		mPeriodicTableViewPanel.disableElements(existinglist);
	}

	public ArrayList<AtomicElement> getResult() {
		return mSelectedElements;
	}

	ActionListener mOnViewOptionSelected = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			doRefresh();
		}
	};

	private void doRefresh() {
		// Returns early when the column view's visibility already matches the radio state, for
		// example when the already-selected button is clicked again.
		if (mRadioBtnColumnView.isSelected() == mAtomicElementColumnViewPanel.isVisible()) {
			return;
		}
		if (mRadioBtnColumnView.isSelected()) {
			mPeriodicTableViewPanel.setVisible(false);

			// The outgoing view's selection is pushed into the incoming view, so picks carry over
			// on each switch.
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

	private void doElementFiltering() {
		// Upper-cased once here, and both views receive the same string.
		String filterStr = mSearchTextField.getText().toUpperCase();
		mAtomicElementColumnViewPanel.doElementFiltering(filterStr);
		mPeriodicTableViewPanel.doElementFiltering(filterStr);
	}

	public void clearAllSelection() {
		// Only the visible view is cleared; the hidden view's selection is overwritten from the
		// visible one on the next switch.
		if (mRadioBtnColumnView.isSelected()) {
			mAtomicElementColumnViewPanel.doSelectAllClearAllAction(false);
		} else {
			mPeriodicTableViewPanel.doSelectAllClearAllAction(false);
		}
	}

	public void setSingleSelection(boolean val) {
		mSingleSelect = val;
		mPeriodicTableViewPanel.setSingleSelection(val);
		mAtomicElementColumnViewPanel.setSingleSelection(val);
	}

	/**
	 * Runs when the user closes the dialog window: clears the result so getResult reports no
	 * choice, then detaches itself, swallowing any exception from the removal.
	 */
	private WindowAdapter mWindowAdapter = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			super.windowClosing(e);
			mSelectedElements.clear();
			try {
				mDialog.removeWindowListener(this);
			} catch (Exception e1) {
				// ignore
			}
		}
	};

	/**
	 * Sets the title and attaches the close listener; passing null only clears the reference.
	 */
	public void setDialog(JDialog dialog) {
		mDialog = dialog;
		if (mDialog != null) {
			mDialog.setTitle("Choose Elements");
			mDialog.addWindowListener(mWindowAdapter);
		}
	}
}
