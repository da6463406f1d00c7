/*
 * Event carrying the name of a template in a public string field.
 */
package com.jalradex.events;

public class SaveTemplateEvent {
    public String mTemplateName;
    public SaveTemplateEvent(String templateName) {
        mTemplateName = templateName;
    }
}
