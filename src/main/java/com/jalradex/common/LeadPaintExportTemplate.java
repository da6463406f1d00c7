/*
 * Mutable settings for a lead paint report export: logo file, header and footer name and address,
 * report title, number, analyzer and notes, and a set of boolean switches. Every switch defaults
 * to true and every string to empty, except both zip codes, which start as "12345".
 */
package com.jalradex.common;

public class LeadPaintExportTemplate {
    public String logoFileName = "";
    public String logoFilePath = "";

    public String headerName = "";
    public String headerStreetAddress = "";
    public String headerCity = "";
    public String headerState = "";
    public String headerZipCode = "12345";

    public boolean isFooterBetweenPages = true;

    public String footerName = "";
    public String footerStreetAddress = "";
    public String footerCity = "";
    public String footerState = "";
    public String footerZipCode = "12345";

    public String reportTitle = "";
    public String reportNum = "";
    public String analyzer = "";
    public String notes = "";

    /**
     * The class only stores these flags; it holds no logic that reads them.
     */
    public boolean isTestNumEnabled = true;
    public boolean isTestModeEnabled = true;
    public boolean isTestResultEnabled = true;
    public boolean isTestLeadEnabled = true;
    public boolean isTestDateTimeEnabled = true;
    public boolean isClassificationLevelEnabled = true;
    public boolean isActionLevelEnabled = true;
    public boolean isColorizeEnabled = true;
    public boolean isPositiveEnabled = true;
    public boolean isNegativeEnabled = true;
    public boolean isInconclusiveEnabled = true;
    public boolean isPcsCalEnabled = true;

}
