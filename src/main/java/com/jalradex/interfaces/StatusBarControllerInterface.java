/*
 * Declares a status bar controller whose only added operation returns a serial number string.
 */
package com.jalradex.interfaces;

public interface StatusBarControllerInterface extends BaseControllerInterface
{
    String getSerialNumString();
}
