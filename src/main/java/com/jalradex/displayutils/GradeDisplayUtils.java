package com.jalradex.displayutils;

import org.apache.commons.lang3.StringUtils;

public class GradeDisplayUtils {

    /**
     * Strips the base prefix (text up to the first underscore) from a grade name.
     * @param gradeNameFull full grade name
     * @return grade name without its base prefix
     */
    public static String getGradeNameExcludeBase(String gradeNameFull) {
        if (gradeNameFull != null) {
            // With no underscore, indexOf is -1, so the whole trimmed name is returned.
            gradeNameFull = gradeNameFull.substring(gradeNameFull.indexOf("_") + 1).trim();
        }
        return gradeNameFull;
    }

    public static String getGradeBaseFromDisplayName(String gradeNameFull) {
        if (gradeNameFull != null) {
            int underscorePosition = gradeNameFull.indexOf("_");
            // A leading underscore or no underscore leaves the name whole, although
            // getGradeNameExcludeBase strips a leading underscore.
            if (underscorePosition > 0){
                gradeNameFull = gradeNameFull.substring(0,underscorePosition);
            }
        }
        return gradeNameFull;
    }

    public static String getGradeDisplayName(String gradeNameBase, String gradeNameExcludeBase) {
        // Joins with an underscore, e.g. "A" and "B" give "A_B". A null or empty base gives just
        // the second part.
        return StringUtils.isEmpty(gradeNameBase) ? gradeNameExcludeBase: gradeNameBase + "_"+ gradeNameExcludeBase;
    }

}
