/*
 * Immutable grade name and match score; getName and toString show the name through
 * GradeDisplayUtils, while sorting uses the raw name.
 */
package com.jalradex.ngdata;

import com.jalradex.displayutils.GradeDisplayUtils;
import com.jalradex.ngdata.model.IGradeMatch;

import java.util.Locale;

public class GradeMatchEntity implements IGradeMatch, Comparable<GradeMatchEntity> {
	
	private final String mName;
	private final double mMatchScore;
	
	public GradeMatchEntity(String name, double score){
		mName = name;
		mMatchScore = score;
	}
	
	@Override
	public String getName(){
		return GradeDisplayUtils.getGradeNameExcludeBase(mName);
	}
	
	@Override
	public double getMatchScore(){
		return mMatchScore;
	}
	
	@Override
	public String toString(){
		return String.format(Locale.US, "[%s %.1f]", getName(), mMatchScore);
	}

	@Override
	public int compareTo(GradeMatchEntity o) {
		
		// The arguments are swapped so higher scores sort first: 92.0 comes before 85.5, and ties
		// fall back to the raw name.
		int result = Double.compare(o.mMatchScore, mMatchScore);
		if(result != 0)
			return result;

		return mName.compareTo(o.mName);
		
	}
	
	

}
