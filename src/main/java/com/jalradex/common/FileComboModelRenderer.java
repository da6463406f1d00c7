/*
 * Shows a File in a combo list by its bare name, without its directory. Other values go to
 * StringCellRenderer. The no-argument constructor uses a profile-selection placeholder.
 */
package com.jalradex.common;

import java.io.File;

public class FileComboModelRenderer extends StringCellRenderer {
    public FileComboModelRenderer(String defaultText) {
        super(defaultText);
    }
    public FileComboModelRenderer() {
        this("-- Select A Profile --");
    }
    @Override
    protected String getValue(Object value) {
        if( value instanceof File){
            return ((File)value).getName();
        }
        return super.getValue(value);
    }
}
