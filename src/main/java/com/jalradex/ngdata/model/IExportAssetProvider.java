package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.PdfImageEntity;

import java.util.List;

/**
 * Supplies images and titles for a single-result PDF export.
 */
public interface IExportAssetProvider
{
    PdfImageEntity getCompanyLogo();

    PdfImageEntity getDeviceSeriesIcon();
    
    PdfImageEntity getZIcon();
    PdfImageEntity getXIcon();
    PdfImageEntity getRedZIcon();
    PdfImageEntity getBlueLinkIcon();

    /**
     * Barcode content arrives as base64. The direction value here is also what is2DBarcode takes.
     */
    PdfImageEntity getBarcodeImage(String base64, int scale, int thickness, int direction, float rotation);

    /**
     * Uses the same direction value passed to getBarcodeImage.
     */
    boolean is2DBarcode(int direction);

    List<PdfImageEntity> getResultPhotos(List<String> photoIds);

    String getHeaderTitle();

    String getFormulasTitle();

    String getMergedSummaryTitle();
    String getChemElementsTitle();
    String getInstrumentInfoTitle();
    String getDisplayPrefsTitle();


    String getTestInfoTitle();
    String getAvgMarkerString();
    String getLocalizedApplicationName(ApplicationType type);

    String getBeamTitle();
    String getBeamSettingsTitle();
}
