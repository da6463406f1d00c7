/*
 * Shared naming constants for attachments: timestamp patterns, the picture and spectra attachment
 * kinds, and String.format patterns for file names.
 */
package com.jalradex;

public final class AttachmentConstants {

	/**
	 * Pattern letters in SimpleDateFormat style: year, month, day, then hours, minutes, seconds
	 * and milliseconds with no separators.
	 */
	public static final String ATTACHMENT_DATE_FORMAT = "yyyy_MM_dd_HHmmssSSS";
	public static final String ATTACHMENT_SPECTRA_DATE_FORMAT = "yyyy_MM_dd_HHmmssSSS";

	public enum AttachmentType {
		Picture,
		Spectra,
	}

	public enum AttachmentSubtype {
		PictureSample,
		PictureFullView,
		SpectraAvg,
		PictureBefore,
		PictureAfter,
		PictureBeforeCropped,
		PictureAfterCropped,
		WhiteRef,
		WhiteRef2,
		DarkRef,
		CalRef,
		Sample,
		RawReflectance,
		Smoothed,
		Reflectance,
		Absorbance
	}

	public static final String AVG_SPECTRA_NAME_FORMAT = "%s_%s%s%s";

	public static final String MULTI_SPECTRA_NAME_FORMAT = "%s_%s%s_%s%s";

	public static final String SPECTRA_PER_RASTER_NAME_FORMAT = "%s_%s_%d%s%s";

	public static final String NGX_SPECTRA_NAME_FORMAT = "%s_%s_%s%s%s";
	
	public static final String PICTURE_NAME_FORMAT = "%s_%d_%s%s";

	// rough builder for partial spectra area filename prefix
	public static final String PARTIAL_DC_SPECTRA_FORMAT = "%s_%s_Temp=";

	/**
	 * Full form of the partial prefix above, adding an integer temperature and two trailing
	 * strings.
	 */
	public static final String FULL_DC_SPECTRA_FORMAT = "%s_%s_Temp=%d%s%s";

}
