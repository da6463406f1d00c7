/*
 * Static helpers over standards and assays that derive a parent base name and read assay
 * percentages, with -1 marking a missing assay.
 */
package com.jalradex.ngdata.utils;

import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.IStandard;

import java.util.Collection;

public class StandardUtils {
    /**
     * Returns the part before the last hyphen, so "ab-cd-ef" gives "ab-cd"; a string with no
     * hyphen, or with its only hyphen at index 0, gives null, and a null argument throws.
     */
    public static String getParentBase(String baseString)
    {
        int separatorIndex = baseString.lastIndexOf('-');
        return  separatorIndex > 0 ? baseString.substring(0, separatorIndex) : null;
    }

    public static double getAssayByAtomicNumber(IStandard standard, int atomicNumber)
    {
        double percent = -1;
        IAssay assay = standard.getAssayFor(atomicNumber);

        if(assay != null)
            percent = assay.getPercent();

        return percent;
    }

    /**
     * Returns the percent of the first matching assay; a null collection or no match gives -1, the
     * same value as the IStandard overload.
     */
    public static double getAssayByAtomicNumber(Collection<? extends IAssay> assays, int atomicNumber)
    {
        double percent = -1;
        IAssay assayForAtomicNumber = null;
        if(assays != null)
        {
            for (IAssay assay : assays)
            {
                if(assay.getAtomicNumber() == atomicNumber)
                {
                    assayForAtomicNumber = assay;
                    break;
                }
            }
        }
        if(assayForAtomicNumber != null)
            percent = assayForAtomicNumber.getPercent();

        return percent;
    }



    /**
     * Subtracts the sum of the assay percents from 100, so assays of 60 and 25 leave 15; the
     * result is negative when the percents total more than 100.
     */
    public static double getPercentRemaining(IStandard std) {
        double percent = 0;
        Collection<? extends IAssay> assays = std.getAssays();
        for(IAssay a: assays)
            percent += a.getPercent();
        return 100.0 - percent;
    }
}
