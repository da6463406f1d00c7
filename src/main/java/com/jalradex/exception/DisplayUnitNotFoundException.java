/*
 * Unchecked exception whose message is the display unit that could not be found, or a detail
 * message that wraps an underlying cause.
 */
package com.jalradex.exception;

public class DisplayUnitNotFoundException extends RuntimeException {
    public DisplayUnitNotFoundException(String displayUnit){
        super(displayUnit);
    }

    public DisplayUnitNotFoundException(String detailMessage, Exception cause){
        super(detailMessage, cause);
    }
}
