/*
 * Adds no methods; implementers are used only through the inherited action-event contract.
 */
package com.jalradex.interfaces;

public interface CalCompareTemplatesControllerInterface extends BaseControllerInterface {
}
