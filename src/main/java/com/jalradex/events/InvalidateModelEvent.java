package com.jalradex.events;

/**
 * Names the model to invalidate, stored exactly as given.
 */
public class InvalidateModelEvent {
    public String mModelName;

    public InvalidateModelEvent(String modelName) {
        mModelName = modelName;
    }
}
