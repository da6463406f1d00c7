/*
 * Extends the base controller with frame-level setup, database, serial-number, save and
 * calibration-check operations.
 */
package com.jalradex.interfaces;

public interface BaseFrameControllerInterface extends BaseControllerInterface{
    void doAnalyzerTypeSetup();
    void openDatabase();
    void closeDatabase();
    void checkSerialNumber();
    void saveValues();
    String[] checkCalibration();
}
