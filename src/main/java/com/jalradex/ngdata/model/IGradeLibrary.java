/*
 * An ordered table of grade rows, each holding a name, an enabled flag, an IGrade, a beams string
 * and an auto-stop flag. Rows are addressed by index, and getRowForGrade maps a grade name to its
 * row.
 */
package com.jalradex.ngdata.model;

public interface IGradeLibrary
{
    int size();

    String getName(int row);

    void setName(int row, String name);

    boolean getEnabled(int row);

    void setEnabled(int row, boolean enabled);

    IGrade getGrade(int row);

    void setGrade(int row, IGrade grade);

    String getBeams(int row);

    void setBeams(int row, String beams);

    boolean getAutoStop(int row);

    void setAutoStop(int row, boolean autoStop);

    int getRowForGrade(String gradeName);
}
