/*
 * Supplies header data for a report that covers several results. This includes a company logo,
 * start and end dates as long values, action and classification levels, report title and number,
 * analyzer info and notes. It also gives inspection company and site names, their addresses split
 * into street, city, state and zip code, the site geolocation as a string, and localized
 * application names.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.PdfImageEntity;

public interface IMultipleExportAssetProvider
{
    PdfImageEntity getCompanyLogo();

    long getStartDate();

    long getEndDate();

    String getActionLevel();

    String getClassificationLevel();

    String getReportTitle();

    String getReportNumber();

    String getAnalyzerInfo();

    String getNotes();

    String getInspectionCompanyName();

    String getInspectionCompanyAddressStreet();

    String getInspectionCompanyAddressCity();

    String getInspectionCompanyAddressState();

    String getInspectionCompanyAddressZipCode();

    String getInspectionSiteName();

    String getInspectionSiteAddressStreet();

    String getInspectionSiteAddressCity();

    String getInspectionSiteAddressState();

    String getInspectionSiteAddressZipCode();

    String getInspectionSiteGeoLocation();

    String getLocalizedApplicationName(ApplicationType type);
}
