/*
 * Adds a setup step and a compatibility check between calibration and user database versions.
 */
package com.jalradex.interfaces;

import com.jalradex.utils.LoginCompatibilityStates;

public interface LoginControllerInterface extends BaseControllerInterface {
    void doSetup();

    LoginCompatibilityStates checkCompatibility(int calDbVersion, int userDbVersion);

}
