package com.jalradex.ngdata.model;

import com.jalradex.ArrayTable;
import com.jalradex.exception.ConfigFileException;

import java.io.File;

public interface IGradeLibFile
{
    /**
     * load signals failure by throwing ConfigFileException, while save returns false.
     */
    IGradeLibrary load() throws ConfigFileException;

    boolean save();

    IGrade getGrade(String gradeName);

    void deleteGrade(String name);

    File copyLibrary(String name);

    boolean deleteLibrary();

    File renameLibrary(String newName, String existingPath);

    int createGrade(String gradeName, String base, boolean fromFactoryGrades, ArrayTable factGradTable, String fileName, boolean enabled);

    void resortByGradeName();
}
