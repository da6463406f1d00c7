/*
 * Static helper that returns the "export templates" folder under MainFrame.getProfileBuilderDir(),
 * creating it and any missing parents on first use; the private constructor blocks instances.
 */
package com.jalradex.view.leadpaintexport;

import com.jalradex.MainFrame;

import java.io.File;

public class LeadPaintExportUtils {

    private LeadPaintExportUtils() {
    }

    public static File getExportDir() {
        String exportFolderName = "export templates";
        File exportTemplateDir = new File(MainFrame.getProfileBuilderDir() + File.separator + exportFolderName);
        if (!exportTemplateDir.exists()) {
            exportTemplateDir.mkdirs();
        }

        return exportTemplateDir;
    }
}
