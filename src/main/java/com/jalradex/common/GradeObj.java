/*
 * Describes a grade with a name, a UNS string, an enabled flag, comments, and a min, max and
 * weight spec for each element. Identity rests on name alone: equals, hashCode, toString and
 * ALPHA_COMPARATOR all use only the name, so two grades with the same name but different specs
 * count as equal.
 */
package com.jalradex.common;

import com.jalradex.AtomicElement;
import com.jalradex.utils.StandardUtils;

import java.util.Comparator;
import java.util.TreeMap;

public class GradeObj {
    public static class Spec{

        public double min;
        public double  max;

        public double weight = 1.0;

    }

    public String name = "";
    public String uns = "";
    public boolean enabled = true;

    /**
     * Keeps elements in AtomicElement's natural order, so AtomicElement must be comparable for
     * insertion to work.
     */
    public TreeMap<AtomicElement, Spec> spec = new TreeMap<>();

    public String comments = "";

    public String getBase(){
        return StandardUtils.getBaseFromName(name);
    }

    public String getDisplayName()
    {
        String retval = name;

        // Drops everything up to the first underscore, so "A_B_C" becomes "B_C". A name with no
        // underscore, or one starting with an underscore (index 0), is returned unchanged.
        int i = name.indexOf("_");
        if(i > 0)
        {
            retval = name.substring(i + 1);
        }

        return retval;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean retval = false;
        if(obj instanceof GradeObj)
        {
            retval = name.equals(((GradeObj) obj).name);
        }

        return retval;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public static final Comparator<GradeObj> ALPHA_COMPARATOR = (grade, grade2) -> {
        return grade.name.compareTo(grade2.name);
    };
}
