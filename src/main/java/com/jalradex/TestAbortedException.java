/*
 * Checked exception for an aborted test; its public mMissingFiles array is set only by the
 * two-argument constructor and otherwise stays null.
 */
package com.jalradex;

public class TestAbortedException extends Exception {
    public String[] mMissingFiles;

    public TestAbortedException(){

    }

    public TestAbortedException(String message ){
        super(message);
    }

    public TestAbortedException(String message, String[] missingFiles ){
        super(message);
        mMissingFiles = missingFiles;
    }
}
