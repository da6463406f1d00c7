/*
 * Holds the details of one test for display in a tree and builds its tree label in toString. The
 * int-id constructor delegates to the UUID one with null UUIDs and then stores the integer ids, so
 * on that path resultID and acquisitionID stay null. The label uses the first non-empty of
 * sampleID, displayName and standardName.
 */
package com.jalradex.common;

import com.jalradex.StringUtils;

import java.util.UUID;

public class TreeViewTestInfoObj
{
    private int mResultId;
    private int mAcquisitionId;
    public UUID resultID;
    public final UUID acquisitionID;
    public long testNum = 0;
    public final long time;
    public final int numShots;
    public String sampleID;
    public String displayName;
    public String standardName;
    public final String dateString;

    public TreeViewTestInfoObj(int resultID, int acquisitionID, long testNum, long time, int numShots, String sampleID, String displayName, String standardName, String dateString)
    {
        // Delegating first leaves both UUID fields null, and the integer ids are stored only
        // afterwards.
        this((UUID) null, (UUID) null, testNum, time, numShots, sampleID, displayName, standardName, dateString);
        mResultId = resultID;
        mAcquisitionId = acquisitionID;
    }
    public int getAcquisitionId(){return mAcquisitionId;}
    public TreeViewTestInfoObj(UUID resultID, UUID acquisitionID, long testNum, long time, int numShots, String sampleID, String displayName, String standardName, String dateString)
    {

        this.resultID = resultID;
        this.acquisitionID = acquisitionID;
        this.testNum = testNum;
        this.time = time;

        this.numShots = numShots;
        this.sampleID = sampleID;
        this.displayName = displayName;
        this.standardName = standardName;
        this.dateString = dateString;
    }

    @Override
    public String toString()
    {
        // A non-negative test number goes before the first non-empty name: testNum 5 with an empty
        // sampleID and displayName "Cu" yields "5 Cu", and with no name at all just "5".
        if (testNum >= 0)
        {
            if (!StringUtils.isEmptyString(sampleID))
            {
                return String.format("%d %s", testNum, sampleID);
            }
            if (!StringUtils.isEmptyString(displayName))
            {
                return String.format("%d %s", testNum, displayName);
            }
            if (!StringUtils.isEmptyString(standardName))
            {
                return String.format("%d %s", testNum, standardName);
            }

            return String.format("%d", testNum);
        }
        else
        {

            if (!StringUtils.isEmptyString(sampleID))
            {
                return String.format("%s", sampleID);
            }
            if (!StringUtils.isEmptyString(displayName))
            {
                return String.format("%s", displayName);
            }
            if (!StringUtils.isEmptyString(standardName))
            {
                return String.format("%s", standardName);
            }

            // With a negative test number and no name, the label falls back to the date string.
            return String.format("%s", dateString);
        }
    }

}
