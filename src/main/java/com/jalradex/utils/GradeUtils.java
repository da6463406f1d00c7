/*
 * Reads a grade's name parts and edits its element table, whose column 0 holds atomic numbers and
 * is searched row by row.
 */
package com.jalradex.utils;

import com.jalradex.ArrayTable;
import com.jalradex.ngdata.model.IGrade;

public class GradeUtils {

	public static String getBase(IGrade grade){
		return StandardUtils.getBaseFromName(grade.getName());
	}
	
	/**
	 * Takes the part after the first underscore unless the underscore comes first: "Steel_A36"
	 * gives "A36", "A_B_C" gives "B_C", and "_A36" or "A36" stay unchanged.
	 */
	public static String getDisplayName(IGrade grade){
		String name = grade.getName();
		String retval = name;
		int i = name.indexOf("_");
		if(i > 0){
			retval = name.substring(i+1,name.length());
		}
		return retval;
	}
	
	/**
	 * Returns the first row whose column 0 equals atomicNum, or -1 when the table is missing or
	 * empty.
	 */
	public static int getElementIndex(IGrade grade, int atomicNum) {
        ArrayTable gradeTable = grade.getGradeTable();
        if (gradeTable == null || gradeTable.rows() == 0)
            return -1;
        for (int i = 0; i < gradeTable.rows(); i++) {
            if (gradeTable.getInt(i, 0) == atomicNum) {
                return i;
            }
        }
        return -1;
    }
	
	/**
	 * Adds a row of the atomic number, 0 and 0 only when the element is absent; the grade's table
	 * must not be null.
	 */
	public static void addElementToGrade(IGrade grade, int atomicNum) {
        int index = getElementIndex(grade, atomicNum);
        if (index == -1) {
            Object[] dataRow = new Object[3];
            dataRow[0] = atomicNum;
            dataRow[1] = 0;
            dataRow[2] = 0;
            grade.getGradeTable().addRow(dataRow);
        }
    }

    /**
     * Deletes only the first row that matches.
     */
    public static void removeElementFromGrade(IGrade grade, int atomicNum) {
        int index = getElementIndex(grade, atomicNum);
        if (index != -1) {
        	grade.getGradeTable().deleteRow(index);
        }
    }
    
}
