/*
 * Declares nothing beyond the inherited action-event and controller contract.
 */
package com.jalradex.interfaces;

public interface HomeNavControllerInterface extends BaseControllerInterface {

}
