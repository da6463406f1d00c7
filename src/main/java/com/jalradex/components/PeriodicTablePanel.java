/*
 * Lays out one PeriodicElementPanel per AtomicElement in a MigLayout grid shaped like the periodic
 * table, and tracks which of them are selected. Each element panel reports clicks back through
 * doElementSelected and doElementUnSelected. These update mSelectedElementPanels and forward the
 * change to the single PeriodicTablePanelCallback. mPeriodicElementPanels is indexed by atomic
 * number minus one, so a lookup by element or atomic number goes straight to its panel. The other
 * public methods act on all panels at once: filtering visibility, marking elements unselectable or
 * coloured, and loading, reading or unit-converting assay values from an IStandard.
 */
package com.jalradex.components;

import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.Unit;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.utils.StandardUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class PeriodicTablePanel extends JPanel implements PeriodicElementPanel.ElementSelectionCallback {

	private boolean mSingleSelect;
	/**
	 * Selected panels in the order they were chosen; getSelected returns the elements in this same
	 * order.
	 */
	private final List<PeriodicElementPanel> mSelectedElementPanels = new ArrayList<>();
	/**
	 * Filled in doLayoutSetup; slot atomicNumber - 1 holds that element's panel, and the length
	 * equals the number of AtomicElement values.
	 */
	private PeriodicElementPanel[] mPeriodicElementPanels;
	private PeriodicTablePanelCallback mCallback;
	/**
	 * Passed to every PeriodicElementPanel when it is created, so changing it would need the
	 * panels rebuilt.
	 */
	private final boolean mAssayMode;

	public PeriodicTablePanel() {
		mAssayMode = false;
		doLayoutSetup();
	}

	public PeriodicTablePanel(boolean assayMode) {
		mAssayMode = assayMode;
		doLayoutSetup();
	}

	public void setSelectionEnable(boolean enable) {
		for (PeriodicElementPanel elementPanel : mPeriodicElementPanels) {
			elementPanel.setSelectionEnable(enable);
		}
	}

	public void setSingleSelection(boolean val) {
		mSingleSelect = val;
	}

	private void addElementToUI(AtomicElement atomicElement, int col, int row) {
		// The array slot comes from atomicNumber, while the grid position comes from the caller's
		// col and row, so lookups do not depend on the element's ordinal.
		mPeriodicElementPanels[atomicElement.atomicNumber - 1] = new PeriodicElementPanel(atomicElement, this, mAssayMode);
		add(mPeriodicElementPanels[atomicElement.atomicNumber - 1], "cell " + col + " " + row + ", grow, push, W 20");
	}

	private void doLayoutSetup() {
		setLayout(new MigLayout("fill, gap 3"));
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true),
				"", TitledBorder.LEFT, TitledBorder.TOP, getFont().deriveFont(Font.BOLD)));
		setOpaque(true);

		int row = 0;
		int col = 0;

		AtomicElement[] atomicElements = AtomicElement.values();
		mPeriodicElementPanels = new PeriodicElementPanel[atomicElements.length];

		// Elements are placed by their index in AtomicElement.values(): index 0 at column 0 and
		// index 1 at column 17 of row 0. Rows 1 and 2 each take two elements at columns 0–1 and
		// six at columns 12–17.
		int elementIndex = 0;
		addElementToUI(atomicElements[elementIndex], col, row);
		col = 17;
		elementIndex++;
		addElementToUI(atomicElements[elementIndex], col, row);

		row = 1;
		col = 0;
		elementIndex++;
		addElementToUI(atomicElements[elementIndex], col, row);
		elementIndex++;
		addElementToUI(atomicElements[elementIndex], ++col, row);
		col = 12;
		for (int i = 0; i < 6; i++) {
			elementIndex++;
			addElementToUI(atomicElements[elementIndex], col, row);
			col++;
		}

		row = 2;
		col = 0;
		elementIndex++;
		addElementToUI(atomicElements[elementIndex], col, row);
		elementIndex++;
		addElementToUI(atomicElements[elementIndex], ++col, row);
		col = 12;
		for (int i = 0; i < 6; i++) {
			elementIndex++;
			addElementToUI(atomicElements[elementIndex], col, row);
			col++;
		}

		row = 3;
		col = 0;
		for (int i = 0; i < 18; i++) {
			elementIndex++;
			addElementToUI(atomicElements[elementIndex], col, row);
			col++;
		}

		row = 4;
		col = 0;
		for (int i = 0; i < 18; i++) {
			elementIndex++;
			addElementToUI(atomicElements[elementIndex], col, row);
			col++;
		}

		// In rows 5 and 6 column 2 stays empty and 15 indices are skipped. Row 5 places indices 54
		// and 55, then jumps to 70, so column 3 gets 71 and column 17 gets 85. Row 6 likewise runs
		// 86, 87, then 103 to 117. values() therefore needs at least 118 entries.
		row = 5;
		col = 0;
		for (int i = 0; i < 18; i++) {
			if (col != 2) {
				elementIndex++;
				addElementToUI(atomicElements[elementIndex], col, row);
			} else {
				elementIndex += 15;
			}
			col++;
		}

		row = 6;
		col = 0;
		for (int i = 0; i < 18; i++) {
			if (col != 2) {
				elementIndex++;
				addElementToUI(atomicElements[elementIndex], col, row);
			} else {
				elementIndex += 15;
			}
			col++;
		}

		// The skipped runs are placed here, below an empty row 7: indices 56–70 go to row 8 and
		// 88–102 to row 9, both at columns 2–16.
		row = 8;
		col = 2;
		elementIndex = 56;
		for (int i = 0; i < 15; i++) {
			addElementToUI(atomicElements[elementIndex], col, row);
			elementIndex++;
			col++;
		}

		row = 9;
		col = 2;
		elementIndex = 88;
		for (int i = 0; i < 15; i++) {
			addElementToUI(atomicElements[elementIndex], col, row);
			elementIndex++;
			col++;
		}
	}

	/**
	 * In single-select mode the previously recorded panel is deselected and the list emptied
	 * before the new one is added, so the list holds at most one panel. In multi-select mode
	 * panels accumulate. The listener is called after the list is updated.
	 */
	@Override
	public synchronized void doElementSelected(PeriodicElementPanel periodicElementPanel) {
		if (mSingleSelect) {
			if (!mSelectedElementPanels.isEmpty()) {
				mSelectedElementPanels.get(0).setSelected(false);
			}
			mSelectedElementPanels.clear();
		}

		mSelectedElementPanels.add(periodicElementPanel);

		notifyCallbackListener(periodicElementPanel.mElement, true);
	}

	@Override
	public synchronized void doElementUnSelected(PeriodicElementPanel periodicElementPanel) {
		// Removing a panel that is not in the list changes nothing, but the listener is still told
		// selected=false.
		mSelectedElementPanels.remove(periodicElementPanel);

		notifyCallbackListener(periodicElementPanel.mElement, false);
	}

	private synchronized void notifyCallbackListener(AtomicElement element, boolean selected) {
		if (mCallback != null) {
			mCallback.onPeriodTableElementSelected(element, selected);
		}
	}

	public ArrayList<AtomicElement> getSelected() {
		ArrayList<AtomicElement> list = new ArrayList<>();

		for (PeriodicElementPanel periodicElementPanel : mSelectedElementPanels) {
			list.add(periodicElementPanel.mElement);
		}

		return list;
	}

	/**
	 * Every panel is made selectable again first, so each call replaces the previously disabled
	 * set; an empty array re-enables everything.
	 */
	public void disableElements(AtomicElement[] existingElement) {
		for (PeriodicElementPanel periodicElementPanel : mPeriodicElementPanels) {
			periodicElementPanel.setSelectable(true);
		}

		for (AtomicElement element : existingElement) {
			mPeriodicElementPanels[element.atomicNumber - 1].setSelectable(false);
		}
	}

	/**
	 * Every panel's selected state follows selectAll, but when selecting, panels marked
	 * unselectable still get setSelected(true) while being left out of the list.
	 */
	public void doSelectAllClearAllAction(boolean selectAll) {
		mSelectedElementPanels.clear();

		for (PeriodicElementPanel elementPanel : mPeriodicElementPanels) {
			elementPanel.setSelected(selectAll);
			if (selectAll && elementPanel.mSelectable) {
				mSelectedElementPanels.add(elementPanel);
			}
		}
	}

	/**
	 * clearAll drops the previous selection first. Listed panels are selected whatever their
	 * selectable state, and an element listed twice is added to the list twice.
	 */
	public void setElementsSelected(List<AtomicElement> selectedList) {
		clearAll();
		for (AtomicElement element : selectedList) {
			PeriodicElementPanel elementPanel = mPeriodicElementPanels[element.atomicNumber - 1];
			elementPanel.setSelected(true);
			mSelectedElementPanels.add(elementPanel);
		}
	}

	/**
	 * filterStr is compared as given against the upper-cased symbol and enum name with startsWith,
	 * so lower-case letters never match. A null filterStr throws at isEmpty.
	 */
	public void doElementFiltering(String filterStr) {
		if (filterStr.isEmpty()) {
			for (PeriodicElementPanel periodicElementPanel : mPeriodicElementPanels) {
				periodicElementPanel.setVisible(true);
			}
		} else {
			for (PeriodicElementPanel periodicElementPanel : mPeriodicElementPanels) {
				String symbol = periodicElementPanel.mElement.symbol.toUpperCase();
				String name = periodicElementPanel.mElement.name().toUpperCase();
				periodicElementPanel.setVisible(symbol.startsWith(filterStr) || name.startsWith(filterStr));
			}
		}
	}

	public void setCallback(PeriodicTablePanelCallback callback) {
		mCallback = callback;
	}

	public void clearAll() {
		for (PeriodicElementPanel elementPanel : mPeriodicElementPanels) {
			elementPanel.setSelected(false);
		}
		mSelectedElementPanels.clear();
	}

	public interface PeriodicTablePanelCallback {

		void onPeriodTableElementSelected(AtomicElement atomicElement, boolean selected);
	}

	/**
	 * Returns false at the first panel whose assay is invalid, and true only when every panel
	 * passes.
	 */
	public boolean isAllAssayValide() {
		for (PeriodicElementPanel elementPanel : mPeriodicElementPanels) {
			if (!elementPanel.isAssayValid()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A null standard clears every panel. Otherwise a negative assay from StandardUtils leaves
	 * that panel's current value untouched. A non-negative one is multiplied by the unit's factor
	 * when the unit name resolves, e.g. 2.0 with factor 1000 becomes 2000.0, and is stored as-is
	 * when it does not resolve.
	 */
	public void setStandardAssay(IStandard st) {
		for (PeriodicElementPanel elementPanel : mPeriodicElementPanels) {
			if (st == null) {
				elementPanel.clearAssayValue();
				continue;
			}
			double assayValue = StandardUtils.getAssayByAtomicNumber(st, elementPanel.mElement.atomicNumber);
			if (assayValue >= 0) {
				Unit unit = Unit.getUnitByName(st.getUnit());
				if (unit != null) {
					assayValue *= unit.mConversionFactor;
				}
				elementPanel.setAssayValue(assayValue);
			}

		}
	}

	/**
	 * Builds rows of (atomic number, assay, 0) in atomic-number order, only for panels whose assay
	 * is non-negative; the third column is always 0.
	 */
	public ArrayTable getAssay() {
		ArrayTable assayArrayTable = ArrayTable.createWithColumnTypes(
				new Class[]{int.class, double.class, double.class});

		for (PeriodicElementPanel elementPanel : mPeriodicElementPanels) {
			double assayVal = elementPanel.getAssayValue();
			if (assayVal >= 0) {
				assayArrayTable.addRow(elementPanel.mElement.atomicNumber, assayVal, 0);
			}
		}

		return assayArrayTable;
	}

	/**
	 * A null color or atomicNums resets every panel to white and makes it selectable. Otherwise
	 * listed elements get the color and stay selectable. Unlisted ones keep their current
	 * background and are selectable only when disableUnavailable is false.
	 */
	public void setElementBackgroundColor(Color color, int[] atomicNums, boolean disableUnavailable) {
		if (color == null || atomicNums == null) {
			// reset default background color
			for (PeriodicElementPanel elementPanel : mPeriodicElementPanels) {
				elementPanel.setBackground(Color.WHITE);
				elementPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 5, true));
				elementPanel.setSelectable(true);
			}
		} else {
			for (PeriodicElementPanel elementPanel : mPeriodicElementPanels) {
				boolean enablePanel = !disableUnavailable;

				for (int atomicNum : atomicNums) {
					if (atomicNum == elementPanel.mElement.atomicNumber) {
						elementPanel.setBackground(color);
						elementPanel.setBorder(BorderFactory.createLineBorder(color, 5, true));
						enablePanel = true;
						break;
					}
				}

				elementPanel.setSelectable(enablePanel);
			}
		}
	}

	/**
	 * Only positive assays are converted. When newUnit is its own base unit, the value is divided
	 * by oldUnit's factor, e.g. 2000 with factor 1000 becomes 2.0. Otherwise it is multiplied by
	 * newUnit's factor, e.g. 2.0 becomes 2000.
	 */
	public void doRefresh(com.jalradex.Unit newUnit, com.jalradex.Unit oldUnit) {
		if (newUnit == oldUnit)
			return;

		com.jalradex.Unit baseUnit = newUnit.getBaseUnitType();
		boolean needToConvertToBaseUnit = (newUnit == baseUnit);
		for (PeriodicElementPanel periodicElementPanel : mPeriodicElementPanels) {
			double assayVal = periodicElementPanel.getAssayValue();
			if (assayVal > 0) {
				if (needToConvertToBaseUnit) {
					assayVal /= oldUnit.mConversionFactor;
				} else {
					assayVal *= newUnit.mConversionFactor;
				}
				periodicElementPanel.setAssayValue(assayVal);
			}
		}
	}
}
