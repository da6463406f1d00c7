/*
 * Returns a two-dimensional array of application types from getButtonLayout.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;

public interface HomeControllerInterface extends BaseControllerInterface {
    ApplicationType[][] getButtonLayout();
}
