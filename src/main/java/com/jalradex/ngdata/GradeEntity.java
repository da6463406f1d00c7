/*
 * Holds a material grade as an ArrayTable of per-element rows (atomic number, minimum and maximum
 * percent, match weight), plus name, UNS, enabled flag and comments. addGradeAssay re-sorts the
 * table by column 0 after each append. That keeps the rows in the order that getRowForElement's
 * binary search on that column relies on. The row-indexed setters and removeAssay ignore negative
 * indices, and getCopy builds an independent table copy.
 */
package com.jalradex.ngdata;

import com.jalradex.ArrayTable;
import com.jalradex.ngdata.model.IGrade;

public class GradeEntity implements IGrade {
	
	/**
	 * The constructor sets no table, so setGradeTable must supply one before size, lookups or
	 * edits are used.
	 */
	private ArrayTable mGradeTable;
	
	private String mName;
	
	// The grade's UNS number, kept in a library file's reference column; its enabled flag and
	// comments, kept in the enabled and comments columns.
	private String mUns;
	/**
	 * A new grade starts enabled.
	 */
	private boolean mEnabled = true;
	private String mComments;
	
	
	/**
	 * One static search key is shared by all instances, and getRowForElement writes into it, so
	 * lookups hold its lock while they use it.
	 */
	private static final ArrayTable.MultikeyBinarySearch ELEMENT_SEARCH_KEY = 
			new ArrayTable.MultikeyBinarySearch.Builder().
			addIntAsc(0).
			build();

	public GradeEntity(){
		
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public ArrayTable getGradeTable(){
		return mGradeTable;
	}
	
	@Override
	public int size(){
		return mGradeTable.rows();
	}
	
	@Override
	public int getAtomicElement(int gradeEntry) {
		return mGradeTable.getInt(gradeEntry, COLUMN_ATOMIC_NUMBER);
	}

	@Override
	public double getMinPercent(int gradeEntry) {
		return mGradeTable.getDouble(gradeEntry, COLUMN_MIN_PERCENT);
	}

	@Override
	public double getMaxPercent(int gradeEntry) {
		return mGradeTable.getDouble(gradeEntry, COLUMN_MAX_PERCENT);
	}

	@Override
	public double getMWValue(int gradeEntry) {
		return mGradeTable.getDouble(gradeEntry, COLUMN_WEIGHT);
	}

	@Override
	public void setMinPercent(int gradeEntry, double minPercent) {
		// Negative rows are ignored here; an index past the end is passed to the table unchecked.
		if(gradeEntry < 0) {
			return;
		}
		mGradeTable.setDouble(gradeEntry, COLUMN_MIN_PERCENT, minPercent);
	}

	@Override
	public void setMaxPercent(int gradeEntry, double maxPercent) {
		if(gradeEntry < 0) {
			return;
		}
		mGradeTable.setDouble(gradeEntry, COLUMN_MAX_PERCENT, maxPercent);
	}

	@Override
	public void setMWValue(int gradeEntry, double matchWeight) {
		if(gradeEntry < 0) {
			return;
		}
		mGradeTable.setDouble(gradeEntry, COLUMN_WEIGHT, matchWeight);
	}

	@Override 
	public IGrade getCopy(){
		GradeEntity copyGrade = new GradeEntity();
		copyGrade.setName(mName);
		copyGrade.setUns(mUns);
		copyGrade.setComments(mComments);
		copyGrade.setEnabled(mEnabled);

		// The table is copied into a fresh one, so edits to the copy leave this grade's rows
		// untouched.
		ArrayTable copyTable = ArrayTable.createWithColumns();
		copyTable.copy(mGradeTable);

		copyGrade.setGradeTable(copyTable);

		return copyGrade;
	}

	@Override
	public int getRowForElement(int atomicElement){

		synchronized(ELEMENT_SEARCH_KEY){
			// Column 0 is the only search key, and the sort in addGradeAssay uses the same column,
			// which is the one addRow fills with the atomic number.
			ELEMENT_SEARCH_KEY.setKey(0, atomicElement);
			return ELEMENT_SEARCH_KEY.search(mGradeTable);
		}
	}

	@Override
	public void addGradeAssay(int atomicElement, double minPercent,
			double maxPercent, double mw) {
		// Appending puts the new element last, so the sort restores ascending atomic order; a row
		// index held from before an add can point to a different element afterwards.
		mGradeTable.addRow(atomicElement, minPercent, maxPercent, mw);
		// Resort order
		mGradeTable.sort(new ArrayTable.AscIntRowComparator(0));
	}
	
	@Override
	public void removeAssay(int gradeEntry){
		// Rows outside 0 to rows()-1 are ignored.
		if(gradeEntry <= -1 || gradeEntry >= mGradeTable.rows()) {
			return;
		}
		mGradeTable.deleteRow(gradeEntry);
	}

	public void setGradeTable(ArrayTable table) {
		mGradeTable = table;
	}

	public String getUns() {
		return mUns;
	}

	public void setUns(String uns) {
		mUns = uns;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public String getComments() {
		return mComments;
	}

	public void setComments(String comments) {
		mComments = comments;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}

	@Override
	public int hashCode(){
		// Only the name and atomic numbers feed the hash; equal grades share both, so this stays
		// consistent with equals.
		int hash = mName == null ? 0 : mName.hashCode();
		if(mGradeTable != null){
			for(int row=0; row<mGradeTable.rows(); row++)
				hash = 31 * hash + mGradeTable.getInt(row, COLUMN_ATOMIC_NUMBER);
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof GradeEntity))
			return false;
		
		GradeEntity grade = (GradeEntity)obj;
		
		String g1Name = grade.getName();
		if((g1Name != null || mName != null) && (g1Name == null || !g1Name.equals(mName)))
			return false;
		
		ArrayTable g1Table = grade.getGradeTable();
		// UNS, enabled flag and comments take no part in equality; two grades with equal names and
		// no table are equal.
		if(g1Table == null && mGradeTable == null)
			return true;
		else
			if(g1Table == null || mGradeTable == null || g1Table.rows() != mGradeTable.rows())
				return false;
		
		for(int row=0; row<g1Table.rows(); row++){
			// Rows are compared position by position with exact double equality.
			if(g1Table.getInt(row, COLUMN_ATOMIC_NUMBER) != mGradeTable.getInt(row, COLUMN_ATOMIC_NUMBER) 
				|| g1Table.getDouble(row, COLUMN_MIN_PERCENT) != mGradeTable.getDouble(row, COLUMN_MIN_PERCENT)
				|| g1Table.getDouble(row, COLUMN_MAX_PERCENT) != mGradeTable.getDouble(row, COLUMN_MAX_PERCENT) 
				|| g1Table.getDouble(row, COLUMN_WEIGHT) != mGradeTable.getDouble(row, COLUMN_WEIGHT)) {
					return false;
			}
		}
		
		return true;
	}

}
