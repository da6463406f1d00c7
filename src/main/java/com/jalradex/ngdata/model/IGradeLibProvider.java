/*
 * Finds grade library CSV files for an application type and turns their file names into display
 * names. Implementations supply the directory and per-file access, and the default methods build
 * on provideGradeLibDir. provideGradeLibNames lists the .csv files and shortens each name through
 * alterGradeLibraryName. provideDefaultGradeLibName picks the type's master file, or else the
 * first file listed. isFactoryGradeLibrary checks for a matching custom file.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public interface IGradeLibProvider
{

    /**
     * File names join the application's directory name and these words with underscores, such as
     * Metal_Master.csv or Metal_custom_myFile.csv.
     */
    public static final String MASTER_GRADE_NAME = "Master";
    public static final String CUSTOM_GRADE_LIBRARIES_PREFIX = "custom";


    IGradeLibFile provideGradeLibFile(ApplicationType appType, String gradeLibName);

    File provideGradeLibDir(ApplicationType appType);

    boolean gradeLibExists(ApplicationType appType, String gradeLibName);

    default Set<String> provideGradeLibNames(ApplicationType appType)
    {
        File gradeLibraryDir;
        // The comparator is plain String.compareTo, so names sort case-sensitively, and two files
        // that shorten to the same name, such as Metal_A.csv and Metal_custom_A.csv, appear only
        // once.
        Set<String> retval = new TreeSet<String>((lhs, rhs) -> lhs.compareTo(rhs));

        gradeLibraryDir = provideGradeLibDir(appType);
        // A missing directory yields an empty set, and listFiles can still return null on an I/O
        // error, which the next check handles.
        if (gradeLibraryDir.exists())
        {
            File[] files = gradeLibraryDir.listFiles(f -> f.getName().endsWith(".csv"));
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    String alteredName = alterGradeLibraryName(appType, fileName);
                    // Names that match neither convention shorten to an empty string and are left
                    // out.
                    if (!StringUtils.isEmpty(alteredName)) {
                        retval.add(alteredName);
                    }
                }
            }
        }

        return retval;
    }

    default String provideDefaultGradeLibName(ApplicationType appType)
    {
        // For a directory name of Metal this builds Metal_Master, the name the master library file
        // is expected to contain.
        String masterAppBasedGradeLib = appType.getDirName() + "_"+MASTER_GRADE_NAME;

        String defaultName = "";
        File dir = provideGradeLibDir(appType);

        FileFilter csvFileFilter = (File file) ->  file.getName().endsWith(".csv");

        // A missing directory makes listFiles return null, so the result stays an empty string.
        File[] gradeFiles = dir.listFiles(csvFileFilter);

        if(gradeFiles != null)
        {
            if(gradeFiles.length > 0)
            {
                // check if there's a master in this app specific folder first
                for(File file : gradeFiles)
                {
                    String fileName = file.getName();

                    // The match is a case-insensitive contains, so Metal_Master.csv gives
                    // Metal_Master, while Metal_Master_old.csv gives Metal_Master_old.
                    if(fileName.toLowerCase().contains(masterAppBasedGradeLib.toLowerCase()))
                    {
                        defaultName = fileName.replace(".csv", "");
                        break;
                    }
                }

                // otherwise, take the first on in the folder
                if(!defaultName.toLowerCase().contains(masterAppBasedGradeLib.toLowerCase()))
                {
                    // With no master present, the first entry is taken; File.listFiles guarantees
                    // no order, so which file that is can vary.
                    String fileName = gradeFiles[0].getName();
                    defaultName = fileName.replace(".csv", "");
                }
            }

        }
        // This restores the canonical case: metal_master becomes Metal_Master. Unlike
        // alterGradeLibraryName, the returned name keeps its directory prefix.
        if(defaultName.equalsIgnoreCase(masterAppBasedGradeLib))
        {
            defaultName = masterAppBasedGradeLib;
        }

        return defaultName;
    }

    // alters the grade library name to make it more readable; handles older names, also
    default String alterGradeLibraryName(ApplicationType appType, String fullGradeLibraryName)
    {
        String result = "";

        // A null or empty name, or a null type, leaves the result as an empty string.
        if(!com.jalradex.StringUtils.isEmptyString(fullGradeLibraryName) && (appType != null))
        {
            String stringToCut = appType.getDirName()+"_"+CUSTOM_GRADE_LIBRARIES_PREFIX+"_";
            // new naming convention, i.e. Metal_custom_myFile
            int index = fullGradeLibraryName.indexOf(stringToCut);
            if(index != -1)
            {
                 result = fullGradeLibraryName.substring((index+stringToCut.length()));
            }
            else
            {
                // older naming convention, i.e. Metal_myFile, or Beryllium_ or any other folder name with the app name at the beginning
                stringToCut = appType.getDirName()+"_";
                // For example, Metal_Master.csv gives Master.csv; metal_master.csv matches neither
                // prefix and yields an empty string.
                index = fullGradeLibraryName.indexOf(stringToCut);
                if(index != -1)
                {
                    result = fullGradeLibraryName.substring((index+stringToCut.length()));
                }
            }

            if(!com.jalradex.StringUtils.isEmptyString(result))
            {
                // replace removes every occurrence of .csv, not only a trailing one.
                result = result.replace(".csv", "");
            }

            // Only the exact word master, in any case, is normalised to Master; other names keep
            // the case they had.
            if(result.equalsIgnoreCase(MASTER_GRADE_NAME))
            {
                result = MASTER_GRADE_NAME;
            }
        }

        return result;
    }

    default boolean isFactoryGradeLibrary(ApplicationType appType, String libraryName)
    {
    	// For the library myFile under Metal this checks for Metal_custom_myFile.csv. A name with
    	// no such custom file counts as factory, even if no file by that name exists at all.
    	String name = appType.getDirName() + "_" + CUSTOM_GRADE_LIBRARIES_PREFIX + "_" + libraryName + ".csv";
        File gradeLibFile = new File(provideGradeLibDir(appType), name);
        return !gradeLibFile.exists();
    }


}
