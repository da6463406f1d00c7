/*
 * Event carrying the selected template's name as a string.
 */
package com.jalradex.events;

public class LoadSelectedTemplateEvent {
    public String mSelectedTemplate;

    public LoadSelectedTemplateEvent(String selectedTemplate) {
        mSelectedTemplate = selectedTemplate;
    }
}
