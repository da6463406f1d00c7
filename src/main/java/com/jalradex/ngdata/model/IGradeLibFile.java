/*
 * Operations on one grade library file. load builds an IGradeLibrary and throws
 * ConfigFileException when it cannot. save and deleteLibrary return a boolean for success, grades
 * are read or deleted by name, createGrade adds one, and copy and rename return the resulting
 * File.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ArrayTable;
import com.jalradex.exception.ConfigFileException;

import java.io.File;

public interface IGradeLibFile
{
    IGradeLibrary load() throws ConfigFileException;

    boolean save();

    IGrade getGrade(String gradeName);

    void deleteGrade(String name);

    File copyLibrary(String name);

    boolean deleteLibrary();

    File renameLibrary(String currentName, String newName);

    int createGrade(String baseName, String gradeName, boolean enable, ArrayTable gradeTable, String beams, boolean autoStop);

    void resortByGradeName();
}
