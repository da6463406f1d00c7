/*
 * Turns spectra and spectrum attachments into SpectraEntity objects and exported files, using one
 * of the SpectraFormat kinds.
 */
package com.jalradex.ngdata.model;

import com.jalradex.AttachmentConstants;
import com.jalradex.ngdata.ExportSpectraData;
import com.jalradex.ngdata.SpectraEntity;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ISpectrumExporter
{
	AttachmentConstants.AttachmentSubtype getExportSpectraSubtype();

	SpectraEntity getSpectraEntity(String name, ISpectrum spectrum, SpectraFormat spectraFormat);

	File exportSpectra(@Nonnull String format, String resultName, String spectraInfo);

    /**
     * The subtype may be null; the attachment list may not.
     */
    List<SpectraEntity> getSpectraEntities(@Nonnull List<IAttachment> attList, @Nullable AttachmentConstants.AttachmentSubtype subtype);

    /**
     * The default returns null, so implementations without template support yield no data and
     * callers must handle null.
     */
    default ExportSpectraData getTemplateSpectraData(@Nonnull List<IAttachment> attList, String ext, AttachmentConstants.AttachmentSubtype type) {
        return null;
    }

    /**
     * This default also returns null, meaning no file, unless an implementation overrides it.
     */
    default File exportMultipleSpectra(@Nonnull Map<String, ExportSpectraData> map, String reportNumber) {
        return null;
    }

	String getDefaultSpectraFormat();

	enum SpectraFormat
	{
		None,
		Raw,
		Interpolated,
		Mca,
		Csv
	}
}
