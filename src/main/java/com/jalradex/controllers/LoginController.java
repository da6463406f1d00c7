package com.jalradex.controllers;

import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.LoginControllerInterface;
import com.jalradex.utils.LoginCompatibilityStates;
import com.jalradex.view.login.LoginPanel;
import com.jalradex.xrfnative.XRFFunk;

import java.io.File;

public class LoginController extends BaseController implements LoginControllerInterface {

    @Override
    public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {

    }

    /**
     * Assumes the controller interface is a LoginPanel; any other implementation fails on the
     * cast.
     */
    @Override
    public void doSetup() {
        // point the native library at the jalradex directory under the database directory
        XRFFunk.setJalradexRoot(((LoginPanel)mControllerInterface).getDbDir()+ File.separator+"jalradex");
    }

    /**
     * Both versions must match exactly to be compatible. Examples: 16/22 gives COMPATIBLE. 17/22
     * or 16/23 gives INCOMPATIBLE, meaning a newer application is needed. 15/23 gives
     * UPGRADE_REQUIRED because one database is older.
     */
    @Override
    public LoginCompatibilityStates checkCompatibility(int calDbVersion, int userDbVersion) {
        // Application wants calDb version 16 and userDb version 22
        // if both are compatible.
        if (calDbVersion == 16 && userDbVersion == 22) {
            return LoginCompatibilityStates.COMPATIBLE;
        }
        // if either userDB or calDB are not compatible, and they
        // are both versions at least 16 and 22, then it is
        // incompatible and new release needs to be installed
        else if (calDbVersion >= 16 && userDbVersion >= 22) {
            return LoginCompatibilityStates.INCOMPATIBLE;
        }
        // else either user db or cal db are older and upgrade required
        else {
            return LoginCompatibilityStates.UPGRADE_REQUIRED;
        }
    }
}
