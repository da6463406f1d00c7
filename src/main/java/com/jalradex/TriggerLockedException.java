/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.jalradex;

public class TriggerLockedException extends Exception {
    public TriggerLockedException() {
        super();
    }

    public TriggerLockedException(String message) {
        super(message);
    }
}
