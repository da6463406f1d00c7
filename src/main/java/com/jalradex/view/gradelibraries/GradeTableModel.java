/*
 * Adapts an array of grades to a Swing table with five fixed columns (name, base, UNS number,
 * enabled flag, comments) followed by a min and a max percent column for every AtomicElement
 * value. Each element column is read from or written to the grade's own ArrayTable row, found by
 * atomic number. Element edits are checked against 0 to 100 and against the partner bound, may add
 * or remove the element's row, and fire a row update only when a change is accepted.
 */
package com.jalradex.view.gradelibraries;

import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.GradeEntity;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.utils.GradeUtils;

import java.text.DecimalFormat;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradeTableModel extends AbstractTableModel {
	static Logger logger = LoggerFactory.getLogger(GradeTableModel.class);

	private final int COLUMNS_PER_ELEMENT = 2;
	private String[] mColNames = { "Grade Name", "Base", "UNS#", "Enabled", "Comments" };
	/**
	 * Formats without grouping and with up to four decimals, e.g. 12.345678 becomes 12.3457.
	 */
	private DecimalFormat mAssayValueFormatter = new DecimalFormat("0");
	private boolean mReadOnly = false;
	private IGrade[] mGrades = new IGrade[0];

	public GradeTableModel() {
		mAssayValueFormatter.setMaximumFractionDigits(4);
	}

	@Override
	public int getRowCount() {
		return mGrades.length;
	}

	@Override
	public int getColumnCount() {
		return (AtomicElement.values().length * COLUMNS_PER_ELEMENT) + mColNames.length;
	}

	/**
	 * Count of fixed columns, which is also the index of the first element column.
	 */
	public int getOffsetValue() {
		return mColNames.length;
	}

	@Override
	public Object getValueAt(int row, int col) {

		GradeEntity grade = getGrade(row);

		if (col < mColNames.length) {
			switch (col) {
			case 0:
				if (StringUtils.isEmptyString(grade.getName())) {
					return "";
				}
				String name = GradeUtils.getDisplayName(grade);
				// A display name of "_" clears the stored name during the read, so the cell shows
				// empty from then on.
				if (name.compareTo("_") == 0) {
					grade.setName("");
					return "";
				}
				return name;
			case 1:
				if (StringUtils.isEmptyString(grade.getName())) {
					return "";
				}
				String base = GradeUtils.getBase(grade);
				if (base.compareTo("_") == 0) {
					grade.setName("");
					return "";
				}
				// A base equal to the whole name means there is no separate base, so the cell
				// stays blank.
				if (base.compareTo(grade.getName()) == 0) {
					return "";
				}
				return base;
			case 2:
				return grade.getUns();
			case 3:
				return grade.isEnabled();
			case 4:
				return grade.getComments();
			}
		} else {
			col -= mColNames.length;
			// Example: column 8 minus 5 fixed columns is 3, giving element index 3 / 2 = 1 and
			// sub-column 3 % 2 = 1, the second element's Max.
			int elementIndex = col / COLUMNS_PER_ELEMENT;
			int colIndex = col % COLUMNS_PER_ELEMENT;

			// A grade without a table gets an empty one with an int column and three double
			// columns before the lookup.
			if (grade.getGradeTable() == null) {
				grade.setGradeTable(ArrayTable.createWithColumnTypes(new Class[] { int.class, double.class, double.class, double.class }));
			}

			AtomicElement element = AtomicElement.values()[elementIndex];

			int index = GradeUtils.getElementIndex(grade, element.atomicNumber);

			// The grade lacks this element, so the cell is blank rather than 0.
			if (index == -1) {
				return null;
			}

			if (colIndex == 0) {
				return grade.getGradeTable().getDouble(index, IGrade.COLUMN_MIN_PERCENT);
			} else if (colIndex == 1) {
				return grade.getGradeTable().getDouble(index, IGrade.COLUMN_MAX_PERCENT);
			}

		}
		return null;
	}

	@Override
	public String getColumnName(int col) {
		if (col < mColNames.length) {
			return mColNames[col];
		}

		col -= mColNames.length;

		int elementIndex = col / COLUMNS_PER_ELEMENT;
		int colIndex = col % COLUMNS_PER_ELEMENT;

		AtomicElement element = AtomicElement.values()[elementIndex];

		String header = "";
		if (colIndex == 0) {
			header = String.format("%s Min", element.symbol);
		} else {
			header = String.format("%s Max", element.symbol);
		}
		return header;
	}

	public GradeEntity getGrade(int row) {
		// Every stored grade must be a GradeEntity, or this cast fails.
		return (GradeEntity) mGrades[row];
	}

	public IGrade[] getGrades() {
		return mGrades;
	}

	public void setGrades(IGrade[] grades) {
		// Stores the caller's array reference, and the event makes the view reread every row.
		mGrades = grades;
		fireTableDataChanged();
	}

	@Override
	public Class<?> getColumnClass(int col) {
		if (col < mColNames.length) {
			if (col == 3) {
				return Boolean.class;
			}
			return String.class;
		}

		return Double.class;
	}

	@Override
	public void setValueAt(Object aValue, int row, int col) {

		GradeEntity grade = getGrade(row);

		if (col == 0) {
			String name = (String) aValue;
			// A value already at the end of the name after an underscore counts as unchanged.
			// Otherwise a distinct base is kept as a prefix, e.g. base X and value Y give X_Y.
			if (grade.getName().endsWith("_" + name)) {
				return;
			}
			String base = GradeUtils.getBase(grade);
			if (!StringUtils.isEmptyString(base) && base.compareTo(grade.getName()) != 0) {
				grade.setName(String.format("%s_%s", base, aValue));
			} else {
				grade.setName((String) aValue);
			}

		} else if (col == 1) {
			String newbase = (String) aValue;
			// A new base is prefixed to the display name, and an empty base leaves the display
			// name alone, dropping any old prefix.
			if (grade.getName().startsWith(newbase + "_")) {
				return;
			}
			if (!StringUtils.isEmptyString(newbase)) {
				grade.setName(String.format("%s_%s", newbase, GradeUtils.getDisplayName(grade)));
			} else {
				grade.setName(GradeUtils.getDisplayName(grade));
			}
		} else if (col == 2) {
			grade.setUns((String) aValue);
		} else if (col == 3) {
			grade.setEnabled((Boolean) aValue);
		} else if (col == 4) {
			grade.setComments((String) aValue);
		} else {
			col -= mColNames.length;
			int elementIndex = col / COLUMNS_PER_ELEMENT;
			int colIndex = col % COLUMNS_PER_ELEMENT;

			AtomicElement element = AtomicElement.values()[elementIndex];
			int index = GradeUtils.getElementIndex(grade, element.atomicNumber);

			if (colIndex == 0 || colIndex == 1) {
				try {
					double val = (Double) aValue;
					if (val < 0 || val > 100) {
						MainFrame.showMessageDialog("Invalid value, must be 0 >= and <= 100");
						return;
					}
					// A missing element is added once the value is in range. This assumes it is
					// appended as the last table row.
					if (index == -1) {
						GradeUtils.addElementToGrade(grade, element.atomicNumber);
						index = grade.getGradeTable().rows() - 1;
					}

					ArrayTable gradeTable = grade.getGradeTable();

					double currentMin = gradeTable.getDouble(index, IGrade.COLUMN_MIN_PERCENT);
					double currentMax = gradeTable.getDouble(index, IGrade.COLUMN_MAX_PERCENT);
					if (colIndex == 0) {
						// Min must stay below the current max unless max is 0. With max 10, a min
						// of 12 is refused, but with max 0 it is stored.
						if (!(val < currentMax) && currentMax != 0) {
							MainFrame.showMessageDialog("Max must be greater than min.");
							return;
						}
						if (currentMin == val) {
							return;
						}
						gradeTable.setDouble(index, IGrade.COLUMN_MIN_PERCENT, val);
					} else {
						// Max 0 while min is 0 removes the element's row. Otherwise max must
						// exceed min, so min 5 refuses max 5 but takes 6.
						if (currentMin == 0 && val == 0) {
							GradeUtils.removeElementFromGrade(grade,element.atomicNumber);
						}
						else if(!(val > currentMin)) {
							MainFrame.showMessageDialog("Max must be greater than min.");
							return;
							}
						else {
							if (currentMax == val) {
								return;
							}
							gradeTable.setDouble(index, IGrade.COLUMN_MAX_PERCENT, val);
						}
					}
				} catch (Exception e) {
					// A null or non-Double value fails the cast or unboxing, and like any other
					// failure in this block it is logged without a row update.
					logger.error("Invalid value string to convert to double.", e);
					return;
				}
			}
		}

		// Reached only when no early return fired, so listeners hear nothing about refused or
		// unchanged edits.
		fireTableRowsUpdated(row, row);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return !mReadOnly;
	}

	public void clearAll() {
		// Only tells listeners to reread; the grade array itself is left as it was.
		fireTableDataChanged();
	}

	public void setReadOnly(boolean val) {
		mReadOnly = val;
	}
}
