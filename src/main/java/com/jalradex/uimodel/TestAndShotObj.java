/*
 * Plain holder tying a test ID, shot number, result ID and test number together.
 */
package com.jalradex.uimodel;

public class TestAndShotObj
{
    public int mTestID;
    public int mShotNum;
    public int mResultID;
    public long mTestNum;

    public TestAndShotObj(int testID, int shotNum, int resultID, long testNum){
        mTestID = testID;
        mShotNum = shotNum;
        mResultID = resultID;
        mTestNum = testNum;
    }
}
