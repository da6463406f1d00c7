/*
 * Returns a new grade array with one grade appended or removed, and never changes the array passed
 * in.
 */
package com.jalradex.utils;

import com.jalradex.ngdata.GradeEntity;
import com.jalradex.ngdata.model.IGrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GradeLibraryUtils
{

	public static IGrade[] getGradeAddedList(IGrade[] grades, IGrade grade)
	{
	    IGrade[] newGrades=null;
        // Null or empty input gives a new one-element array typed as GradeEntity; otherwise
        // Arrays.copyOf keeps the input's component type and puts the grade in the extra last
        // slot.
        if( grades == null || grades.length == 0 ) {
            newGrades = new GradeEntity[1];
            newGrades[0] = grade;            
        } else {
            newGrades =  Arrays.copyOf(grades, grades.length + 1);
            newGrades[grades.length] = grade;
        }	    	    
	    
        return newGrades;
	}	
	   
    /**
     * Matches by reference and drops every occurrence. With no match the same array comes back, so
     * a caller can compare identities to see whether anything changed.
     */
    public static IGrade[] getGradeRemovedList(IGrade[] grades, IGrade grade)
    {
        if( grades == null ) return null;
                
        List<IGrade> newGrades = new ArrayList<IGrade>();
        
        boolean foundMatch = false;
        for(IGrade g : grades) {
            if( g != grade ) {
                newGrades.add(g);
            } else {
                foundMatch = true;
            }
        }
        
        if( foundMatch ) {
            return newGrades.toArray(new IGrade[0]);
        } else {
            return grades;
        }
    }
}
