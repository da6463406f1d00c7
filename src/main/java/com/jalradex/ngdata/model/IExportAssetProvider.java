/*
 * Supplies the images and localized strings used when a single result is exported. These are logos
 * and icons as PdfImageEntity objects, barcode images, photos loaded from file paths, section
 * titles and application names.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.PdfImageEntity;

import java.util.List;

public interface IExportAssetProvider
{
    PdfImageEntity getCompanyLogo();

    PdfImageEntity getDeviceSeriesIcon();
    
    PdfImageEntity getZIcon();
    PdfImageEntity getXIcon();
    PdfImageEntity getRedZIcon();
    PdfImageEntity getBlueLinkIcon();

    /**
     * The barcodeType value here is also what is2DBarcode takes.
     */
    PdfImageEntity getBarcodeImage(String barcode, int barcodeType, int width, int height, float textSize);

    /**
     * Uses the same barcodeType value passed to getBarcodeImage.
     */
    boolean is2DBarcode(int barcodeType);

    /**
     * Takes file paths such as those from IFormattedTestResult.getResultPhotoPaths and returns the
     * matching images as one list.
     */
    List<PdfImageEntity> getResultPhotos(List<String> photoPaths);

    String getHeaderTitle();

    String getFormulasTitle();

    String getMergedSummaryTitle();
    String getChemElementsTitle();
    String getInstrumentInfoTitle();
    String getDisplayPrefsTitle();


    String getTestInfoTitle();
    String getAvgMarkerString();
    /**
     * The same lookup appears on IMultipleExportAssetProvider, so single and multiple exports can
     * name applications alike.
     */
    String getLocalizedApplicationName(ApplicationType type);

    String getBeamTitle();
    String getBeamSettingsTitle();
}
