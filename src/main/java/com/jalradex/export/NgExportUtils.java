/*
 * Static helpers shared by the export code: checking and loading image files for a PDF, making
 * blank white pages, picking the lead (or another element's) entry out of a list of chemistry
 * results, and formatting dates, address lines, lead-paint units, file names and grade-match
 * labels. None of the methods keep state; each works only from its arguments and the class
 * constants. The type codes 0, 1 and 2 returned by getPdfImageType are the same codes
 * isImageFileValidForPdf accepts, so a caller can detect a file's type and then check it. The
 * column titles defined here are the keys the CSV export switches on.
 */
package com.jalradex.export;

import com.google.common.collect.Collections2;
import com.pdfjet.Box;
import com.pdfjet.Color;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.jalradex.ActionLevelResult;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.PassFailResult;
import com.jalradex.Unit;
import com.jalradex.ngdata.PdfImageEntity;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IGradeMatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgExportUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(NgExportUtils.class);

    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_PATTERN_12H = "yyyy-MM-dd hh:mm:ss a";
    public static final String PLUS_MINUS_POSTFIX = "+/-";
    private static final String DATE_FORMAT_SHORT = "MM/dd/yyyy";
    public static final String DATE_FORMAT_FULL = DATE_FORMAT_SHORT + " HH:mm:ss";
    public static final String DATE_FORMAT_SHORT_YEAR = "MM/dd/yy HH:mm:ss";
    /**
     * The size test is strict, so a file of exactly 10485760 bytes is rejected.
     */
    private static final int MAX_IMAGE_FILE_SIZE = 10 * 1024 * 1024; // 10M
    public static final String PNG_EXT = ".png";
    public static final String JPG_EXT = ".jpg";
    public static final String JPEG_EXT = ".jpeg";
    public static final String ROHS_MATRIX_ID_AUTO = "Auto";
    public static final String FORCED_SUFFIX = " Forced";

    private static final String STANDARD_NAME_JPG = "jpg";
    private static final String STANDARD_NAME_JPEG = "jpeg";
    private static final String STANDARD_NAME_PNG = "png";
    private static final String STANDARD_NAME_BMP = "bmp";
    public static final String RESULT_NEGATIVE = "Negative";
    public static final String RESULT_POSITIVE = "Positive";
    /**
     * These titles serve both as header text and as the switch keys in the CSV export, so changing
     * one changes which field gets computed output.
     */
    public static final String COLUMN_TEST_ID = "Test #";
    public static final String COLUMN_RESULT = "Result";
    public static final String COLUMN_LEAD = "Lead";
    public static final String COLUMN_MODE = "Mode";
    public static final String COLUMN_DATE_TIME = "Date/Time";
    public static final String COLUMN_CLASSIFICATION_LEVEL = "Classification Level";
    public static final String COLUMN_ACTION_LEVEL = "Action Level";
    public static final String PCS_CAL_MODEL = "PCS Cal";
    public static final String CAL_SHOT_LABEL = " (CAL)";
    public static final String TEST_INFO_NO_SELECTION = "No Selection";

    private static final String PCS_CAL_PASS = "PCS Pass";
    private static final String PCS_CAL_FAIL = "PCS Fail";

    /**
     * Returns true only when the type code is 0, 1 or 2, the file is a readable regular file under
     * MAX_IMAGE_FILE_SIZE, and its lower-cased name ends in .png, .jpg or .jpeg; the extension is
     * not compared with imageType.
     */
    public static boolean isImageFileValidForPdf(File imageFile, int imageType)
    {
        boolean isImageValid = false;
        // 0 = JPG, 1 = PNG, 2 = BMP
        int [] validTypes = {0, 1, 2};
        // The type check runs first and the null check comes before any call on imageFile, so a
        // null file yields false without throwing.
        if (Arrays.stream(validTypes).anyMatch(i -> i == imageType) && imageFile != null && imageFile.isFile()
                && imageFile.canRead() && imageFile.length() < MAX_IMAGE_FILE_SIZE) {
            isImageValid = StringUtils.endsWithAny(imageFile.getName().toLowerCase(), new String[]{PNG_EXT, JPG_EXT, JPEG_EXT});
        }
        return isImageValid;
    }

    /**
     * Detects the type from the file's contents rather than its name: the first ImageIO reader's
     * format name is mapped to 0 (JPEG), 1 (PNG) or 2 (BMP); any other format, no reader at all,
     * or any exception gives -1.
     */
    public static int getPdfImageType(File imageFile)
    {
        int imageType =-1;
        // Try-with-resources closes the probe stream whether or not a reader is found.
        try (ImageInputStream imageInputStream = ImageIO.createImageInputStream(imageFile)) {
            Iterator<ImageReader> iterator = ImageIO.getImageReaders(imageInputStream);
            if (iterator.hasNext()) {
                ImageReader reader = iterator.next();
                if (reader != null) {
                    // ImageReader format names are not consistently capitalised, so compare in lower case.
                    switch (reader.getFormatName().toLowerCase())
                    {
                        case STANDARD_NAME_JPEG:
                        case STANDARD_NAME_JPG:
                            imageType = 0;
                            break;
                        case STANDARD_NAME_PNG:
                            imageType = 1;
                            break;
                        case STANDARD_NAME_BMP:
                            imageType = 2;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get image type, e = " + e);
        }
        return imageType;
    }

    /**
     * Returns null when the entity or its stream is null or when the PDFjet Image cannot be built;
     * the error is logged, not thrown.
     */
    public static Image createImage(PDF pdf, PdfImageEntity imageEntity) {

        Image pdfImage = null;
        if (imageEntity != null) {
            InputStream is = imageEntity.getInputStream();
            if (is != null) {
                try {
                    pdfImage = new Image(pdf, is, imageEntity.getImageType());
                } catch (Exception e) {
                    LOGGER.error("Error while reading image, e = " + e);
                } finally {
                    // The entity's stream is closed here in every case once it was obtained, so
                    // callers must not read it again afterwards.
                    try {
                        is.close();
                    } catch (IOException e) {
                        LOGGER.error("Error while closing stream, e = " + e);
                    }
                }
            }
        }
        return pdfImage;
    }

    /**
     * Strips the first '#' and parses the rest as base 16, e.g. "#FF8800" gives 16746496; a string
     * with alpha such as "#80FF0000" exceeds int range and throws NumberFormatException, as does
     * any non-hex text.
     */
    public static int getIntColorFromHex(@Nonnull String hexColor) {
        return Integer.parseInt(hexColor.replaceFirst("#",""), 16);
    }

    /**
     * A full-size white box is drawn before the page is returned, giving it an opaque white
     * background that later drawing covers.
     */
    public static Page getEmptyPage(PDF pdf, float[] letter) throws Exception {
        Page page = new Page(pdf, letter, false);
        Box pageBox = new Box();
        pageBox.setPosition(0.0f, 0.0f);
        pageBox.setSize(page.getWidth(), page.getHeight());
        pageBox.setColor(Color.white);
        pageBox.drawOn(page);
        return page;
    }

    /**
     * Uses the first Lead entry in list order, ignoring null entries; with no Lead entry the
     * result is Inactive.
     */
    public static ActionLevelResult getLeadActionLevelResult(List<IFormattedChemResult> formattedChemResults){
        // Collections2.filter is a lazy view, so size() walks the whole list; a null list is
        // rejected by Guava rather than treated as empty.
        Collection<IFormattedChemResult> leads = Collections2.filter(formattedChemResults, input -> input != null && input.getElement() == AtomicElement.Lead);
        if(leads != null && leads.size() > 0) {
            return leads.iterator().next().getActionLevelResult();
        }
        return ActionLevelResult.Inactive;
    }

    /**
     * Gives the first Lead entry's value string, or an empty string when the list has no Lead
     * entry.
     */
    public static String getLeadPercentage(List<IFormattedChemResult> formattedChemResults){
        Collection<IFormattedChemResult> leads = Collections2.filter(formattedChemResults, input -> input != null && input.getElement() == AtomicElement.Lead);
        if(leads != null && leads.size() > 0) {
            return leads.iterator().next().getValueString();
        }
        return "";
    }

    public static IFormattedChemResult getLeadFormattedChemResult(List<IFormattedChemResult> formattedChemResults){
        return getFormattedChemResultByAtomicElement(AtomicElement.Lead, formattedChemResults);
    }

    /**
     * Returns the first non-null entry for the given element, or null when there is none.
     */
    public static IFormattedChemResult getFormattedChemResultByAtomicElement(AtomicElement element, List<IFormattedChemResult> formattedChemResults){
        Collection<IFormattedChemResult> leads = Collections2.filter(formattedChemResults, input -> input != null && input.getElement() == element);
        if(leads != null && leads.size() > 0) {
            return leads.iterator().next();
        }
        return null;
    }

    public static String getDate(long date, String dateFormat) {
        // A new formatter per call keeps SimpleDateFormat out of shared use; the default locale
        // and time zone apply, and lower-casing affects only text fields, e.g.
        // DATE_FORMAT_PATTERN_12H at 15:30 ends in "03:30:00 pm".
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(date)).toLowerCase();
    }

    public static String getDateInterval(long startDate, long endDate){
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_SHORT, Locale.getDefault());
        // Output has a trailing space, e.g. "01/02/2024 - 01/09/2024 ".
        return String.format("%s - %s ", dateFormat.format(new Date(startDate)).toLowerCase(), dateFormat.format(new Date(endDate)).toLowerCase());
    }

    /**
     * Adds a trailing comma only when the street is non-empty and a second address line will
     * follow; e.g. ("1 Main St", "", "OH", "") gives "1 Main St,", while an empty street is
     * returned unchanged.
     */
    public static String getAddressFirstLine(@Nonnull String street, @Nonnull String city, @Nonnull String state, @Nonnull String zipcode) {
        return !StringUtils.isEmpty(street) && (!StringUtils.isEmpty(city) ||
                !StringUtils.isEmpty(state) || !StringUtils.isEmpty(zipcode)) ? String.format("%s,", street) : street;
    }

    public static String getAddressSecondLine(@Nonnull String city, @Nonnull String state, @Nonnull String zipcode) {
        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(city)) {
            // City is followed by ", " when a state or zip follows, otherwise by a space, so
            // ("Springfield", "IL", "62701") gives "Springfield, IL 62701" and ("Springfield", "",
            // "") gives "Springfield ".
            builder.append(city).append(StringUtils.isEmpty(state) && StringUtils.isEmpty(zipcode) ? " " : ", ");
        }
        if (!StringUtils.isEmpty(state)) {
            builder.append(state).append(" ");
        }
        if (!StringUtils.isEmpty(zipcode)) {
            builder.append(zipcode);
        }
        return builder.toString();
    }

    public static String getNameAndAddressLine(@Nonnull String name, @Nonnull String street, @Nonnull String city, @Nonnull String state, @Nonnull String zipcode){
        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(name)) {
            builder.append(name).append(" ");
        }
        if (!StringUtils.isEmpty(street)) {
            builder.append(street).append(", ");
        }
        // Example: ("Site A", "1 Main St", "Springfield", "IL", "62701") gives "Site A 1 Main St,
        // Springfield, IL 62701"; empty parts are dropped with their separators.
        builder.append(getAddressSecondLine(city, state, zipcode));
        return builder.toString();
    }

    public static String getDefaultLeadPaintDisplayUnitString() {
        return String.format("(%s)", Unit.MgPerCmSq.mDisplayString);
    }

    public static String getLeadPaintValueString(String value) {
        // Used for the Lead column header, giving "Lead" followed by the unit in parentheses.
        return String.format("%s %s", value, getDefaultLeadPaintDisplayUnitString());
    }

    public static String formatFileName(@Nonnull String filename){
        // Every space becomes an underscore, e.g. "lead report.csv" gives "lead_report.csv"; other
        // characters are left as they are.
        return filename.replaceAll(" ", "_");
    }

    public static String getPassFailResultString(@Nonnull String passFailResult){
        // Matches the enum constant names exactly and case-sensitively, so only "Pass" or "Fail"
        // produce a label and anything else gives an empty string.
        return PassFailResult.Pass.name().equals(passFailResult) ? PCS_CAL_PASS : PassFailResult.Fail.name().equals(passFailResult) ? PCS_CAL_FAIL : "";
    }

    public static String getGradeMatchValue(int index, ApplicationType appType, IFormattedTestResult formattedResult){
        String gradeMatch = "";

        // Unsupported application types and a null result give an empty string; a null appType
        // throws.
        if(appType.isGradeMatchSupported() && formattedResult != null) {
            List<IGradeMatch> gradeMatches = formattedResult.getGradeMatches();
            // An index past the end falls back to "No Grade Match", but a negative index reaches
            // get() and throws.
            if(gradeMatches != null && !gradeMatches.isEmpty() && index < gradeMatches.size()) {
                IGradeMatch firstGrade = gradeMatches.get(index);
                // The score is rounded to one decimal with the default locale's separator, e.g.
                // "Steel 304 [97.5]" for a score of 97.46.
                gradeMatch = String.format(Locale.getDefault(), "%s [%.1f]", firstGrade.getName(), firstGrade.getMatchScore());
            } else {
                gradeMatch = "No Grade Match";
            }
        }
        return gradeMatch;
    }
}
