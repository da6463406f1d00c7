/*
 * Mutable holder of a test ID, shot number, result ID and test number, with a beam name list that
 * starts empty.
 */
package com.jalradex.common;

import java.util.ArrayList;
import java.util.List;

public class TestAndShotObj {
    public int mTestID;
    public int mShotNum;
    public int mResultID;
    public long mTestNum;
    public List<String> mBeamNames;


    public TestAndShotObj(int testID, int shotNum, int resultID, long testNum) {
        mTestID = testID;
        mShotNum = shotNum;
        mResultID = resultID;
        mTestNum = testNum;
        mBeamNames = new ArrayList<>();
    }
}
