/*
 * Holds one export template: report title and logo, header and footer text, export flags,
 * ColumnItem lists for header, main, other, beam, test-info and section columns, and elemental
 * analysis settings. The constructor fills the basic lists and the spectra format.
 * setElementalAnalysisFields, or the matching setters, must run before beam, element, unit,
 * formula or section data is read, because those fields stay null until then. The derived getters
 * build fresh lists from the stored ones, filtering by selection and sorting by index for the
 * report body. Equality and hashing go by template name alone.
 */
package com.jalradex.export.template;

import com.jalradex.AtomicElement;
import com.jalradex.AttachmentConstants.AttachmentSubtype;
import com.jalradex.export.template.Constants.ChemElementsSortOrderType;
import com.jalradex.export.template.Constants.SpectraExportMethod;
import com.jalradex.ngdata.model.ISpectrumExporter.SpectraFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

public class Template implements Serializable {
    private String mName;
    private String mReportTitle;
    /**
     * The logo string and all header and footer strings start empty rather than null, so their
     * getters return a string even if never set.
     */
    private String mLogoFileName = "";
    private String mLogoFilePath = "";

    private String mHeaderName = "";
    private String mHeaderStreetAddress = "";
    private String mHeaderCity = "";
    private String mHeaderState = "";
    private String mHeaderZipCode = "";

    /**
     * The only boolean field that defaults to true; the export flags and other booleans below
     * start false.
     */
    private boolean mIsFooterBetweenPages = true;
    private String mFooterName = "";
    private String mFooterStreetAddress = "";
    private String mFooterCity = "";
    private String mFooterState = "";
    private String mFooterZipCode = "";
    private String mFooterGeoLocation = "";

    private String mTitle = "";
    private String mReportNum = "";
    private String mAnalyzer = "";
    private String mNotes = "";

    private boolean mIsExportUncertainty;

    private boolean mShowActualChemistryValue;
    private boolean mIsExportSpectra;
    private boolean mIsExportActionLevels;
    private boolean mIsExportFormulas;

    /**
     * The list fields hold the caller's lists by reference with no copy, so changes made to the
     * original list or to a getter's result show up in the template.
     */
    private List<HeaderItem> mHeaderFields;
    private List<ColumnItem> mMainFields;
    private List<ColumnItem> mOtherFields;
    private List<ColumnItem> mBeamFields;
    /**
     * A plain count stored alongside the beam fields; nothing in this class checks or limits it.
     */
    private int mBeamsToExportCount;
    private List<AtomicElement> mChemElements;
    private List<UnitItem> mUnits;
    private List<FormulaItem> mFormulas;
    private List<String> mActionLevelAppTypeNames;
    private ChemElementsSortOrderType mChemElementsSortOrderType;
    /**
     * Null until set, in which case getSpectraExportMethod reports SeparateFile.
     */
    private SpectraExportMethod mSpectraExportMethod;
    private SpectraFormat mSpectraFormat;
    private AttachmentSubtype mSpectraExportSubtype;
    /**
     * Kept apart from the single mSpectraExportSubtype; each has its own getter and setter, and
     * nothing keeps the two in step.
     */
    private List<AttachmentSubtype> mSpectraExportSubtypeList;
    /**
     * Set only through setDefault; no constructor touches it.
     */
    private boolean mIsDefault;
    private boolean mIsSortOrderAscending;

    private List<ColumnItem> mTestInfoFields;
    private List<ColumnItem> mSections;

    private boolean mUseSemicolonAsDelimiter;
    // single csv for each spectrum
    private boolean mIsOneCsvPerSpectrum;

    /**
     * Leaves every list and enum field null, so the setters must be called before the list-reading
     * helpers are used.
     */
    @SuppressWarnings("unused")
    public Template() {
    }

    /**
     * Stores the given lists directly; beam fields, sections, elements, units, formulas and sort
     * settings stay null until setElementalAnalysisFields or their own setters are called.
     */
    public Template(@Nonnull String name, @Nonnull String reportTitle,
                    @Nonnull List<HeaderItem> headerFields,
                    @Nonnull List<ColumnItem> mainFields,
                    @Nonnull List<ColumnItem> otherFields,
                    @Nonnull List<ColumnItem> testInfoFields,
                    @Nonnull SpectraFormat spectraFormat) {
        mName = name;
        mReportTitle = reportTitle;
        mHeaderFields = headerFields;
        mMainFields = mainFields;
        mOtherFields = otherFields;
        mTestInfoFields = testInfoFields;
        // The spectra format is required here, whereas the spectra export method stays unset until
        // setSpectraExportMethod is called.
        mSpectraFormat = spectraFormat;
    }

    /**
     * Sets the whole elemental analysis group in one call; the same fields can also be set one by
     * one through their setters.
     */
    public void setElementalAnalysisFields(@Nonnull List<ColumnItem> beamFields,
                                           int beamsToExportCount,
                                           @Nonnull List<AtomicElement> chemElements,
                                           @Nonnull List<UnitItem> units,
                                           @Nonnull List<FormulaItem> formulas,
                                           @Nonnull List<String> actionLevelAppTypeNames,
                                           @Nonnull ChemElementsSortOrderType chemElementsSortOrderType,
                                           @Nonnull List<ColumnItem> sections) {

        mBeamFields = beamFields;
        mBeamsToExportCount = beamsToExportCount;
        mChemElements = chemElements;
        mUnits = units;
        mFormulas = formulas;
        mActionLevelAppTypeNames = actionLevelAppTypeNames;
        mChemElementsSortOrderType = chemElementsSortOrderType;
        mSections = sections;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getReportTitle() {
        return mReportTitle;
    }

    public void setReportTitle(String reportTitle) {
        mReportTitle = reportTitle;
    }

    public void setIsExportUncertainty(boolean isExportUncertainty) {
        mIsExportUncertainty = isExportUncertainty;
    }

    public boolean isExportUncertainty() {
        return mIsExportUncertainty;
    }

    public void setUseSemicolonAsDelimiter(boolean useSemicolonAsDelimiter) {
        mUseSemicolonAsDelimiter = useSemicolonAsDelimiter;
    }

    public boolean isUsingSemicolonAsDelimiter() {
        return mUseSemicolonAsDelimiter;
    }

    public void setShowActualChemistryValue(boolean showActualChemistryValue) {
        mShowActualChemistryValue = showActualChemistryValue;
    }

    public boolean isShowingActualChemistryValue() {
        return mShowActualChemistryValue;
    }

    public void setIsExportSpectra(boolean exportSpectraValue) {
        mIsExportSpectra = exportSpectraValue;
    }

    public boolean isExportSpectra() {
        return mIsExportSpectra;
    }

    public SpectraExportMethod getSpectraExportMethod() {
        // Falls back to SeparateFile when no method was ever set, so this getter never returns
        // null.
        return mSpectraExportMethod == null ? SpectraExportMethod.SeparateFile : mSpectraExportMethod;
    }

    public void setSpectraExportMethod(SpectraExportMethod method) {
        mSpectraExportMethod = method;
    }

    public AttachmentSubtype getSpectraExportSubtype() {
        return mSpectraExportSubtype;
    }

    public void setSpectraExportSubtype(AttachmentSubtype spectraExportSubtype) {
        this.mSpectraExportSubtype = spectraExportSubtype;
    }

    public void setIsExportActionLevels(boolean isExportActionLevels) {
        mIsExportActionLevels = isExportActionLevels;
    }

    public boolean isExportActionLevels() {
        return mIsExportActionLevels;
    }

    public void setIsExportFormulas(boolean isExportFormulas) {
        mIsExportFormulas = isExportFormulas;
    }

    public boolean isExportFormulas() {
        return mIsExportFormulas;
    }

    public List<HeaderItem> getHeaderFields() {
        return mHeaderFields;
    }

    public void setHeaderFields(List<HeaderItem> headerFields) {
        mHeaderFields = headerFields;
    }

    public List<ColumnItem> getMainFields() {
        return mMainFields;
    }

    public void setMainFields(List<ColumnItem> mainFields) {
        mMainFields = mainFields;
    }

    public List<ColumnItem> getOtherFields() {
        return mOtherFields;
    }

    public void setOtherFields(List<ColumnItem> otherFields) {
        mOtherFields = otherFields;
    }

    /**
     * Null until setElementalAnalysisFields or setBeamFields runs.
     */
    public List<ColumnItem> getBeamFields() {
        return mBeamFields;
    }

    public void setBeamFields(List<ColumnItem> beamFields) {
        mBeamFields = beamFields;
    }

    public int getBeamsToExportCount() {
        return mBeamsToExportCount;
    }

    public void setBeamsToExportCount(int beamsToExportCount) {
        mBeamsToExportCount = beamsToExportCount;
    }

    /**
     * Returns a new list of the selected beam fields in their stored order; mBeamFields must be
     * set first, because it is iterated without a null check.
     */
    public List<ColumnItem> getBeamSelectedFields() {
        List<ColumnItem> beamSelectedFields = new ArrayList<>();
        for (ColumnItem field : mBeamFields) {
            if (field.isSelected()) {
                beamSelectedFields.add(field);
            }
        }
        return beamSelectedFields;
    }

    /**
     * Main fields then other fields, selected or not; test-info fields and sections are not
     * included.
     */
    public List<ColumnItem> getBodyFields() {
        // Copying the main list first makes the result a new list, so adding to it does not change
        // the template.
        List<ColumnItem> bodyFields = new ArrayList<>(mMainFields);
        bodyFields.addAll(mOtherFields);
        return bodyFields;
    }

    /**
     * Gathers the selected items from the main, other, test-info and section lists in that order,
     * skipping any list that is null, then orders them by index.
     */
    public List<ColumnItem> getAllBodySelectedFieldsSortedByIndex() {
        // A fresh list on each call, so sorting it does not reorder the stored lists.
        List<ColumnItem> allSelectedFields = new ArrayList<>();
        addAllSelectedFromList(allSelectedFields, mMainFields);
        addAllSelectedFromList(allSelectedFields, mOtherFields);
        addAllSelectedFromList(allSelectedFields, mTestInfoFields);
        addAllSelectedFromList(allSelectedFields, mSections);

        // Collections.sort is stable, so equal indices keep their gathering order; a main item at
        // index 3, an other item at 1 and a test-info item at 3 come out as other, main,
        // test-info.
        Collections.sort(allSelectedFields, Comparator.comparingInt(ColumnItem::getIndex));
        return allSelectedFields;
    }

    public List<AtomicElement> getChemElements() {
        return mChemElements;
    }

    public void setChemElements(List<AtomicElement> chemElements) {
        mChemElements = chemElements;
    }

    public List<UnitItem> getUnits() {
        return mUnits;
    }

    public void setUnits(List<UnitItem> units) {
        mUnits = units;
    }

    public List<FormulaItem> getFormulas() {
        return mFormulas;
    }

    public void setFormulas(List<FormulaItem> formulas) {
        mFormulas = formulas;
    }

    public List<String> getActionLevelAppTypeNames() {
        return mActionLevelAppTypeNames;
    }

    public void setActionLevelAppTypeNames(List<String> actionLevelAppTypeNames) {
        this.mActionLevelAppTypeNames = actionLevelAppTypeNames;
    }

    public ChemElementsSortOrderType getChemElementsSortOrderType() {
        return mChemElementsSortOrderType;
    }

    /**
     * This setter and getChemElementsSortOrderType use different names; setElementalAnalysisFields
     * also writes the same field.
     */
    public void setChemElementsSortOrder(ChemElementsSortOrderType chemElementsSortOrderType) {
        mChemElementsSortOrderType = chemElementsSortOrderType;
    }

    public SpectraFormat getSpectraFormat() {
        return mSpectraFormat;
    }

    public void setSpectraFormat(SpectraFormat spectraFormat) {
        mSpectraFormat = spectraFormat;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * True means ascending; the field is only stored here and read back.
     */
    public void setSortOrder(boolean mIsAscending) {
        this.mIsSortOrderAscending = mIsAscending;
    }

    public boolean isSortOrderAscending() {
        return mIsSortOrderAscending;
    }

    public List<ColumnItem> getTestInfoFields() {
        return mTestInfoFields;
    }

    public void setTestInfoFields(List<ColumnItem> testInfoFields) {
        this.mTestInfoFields = testInfoFields;
    }

    /**
     * Null until set; getAllBodySelectedFieldsSortedByIndex tolerates a null list, but
     * getAllFields does not.
     */
    public List<ColumnItem> getSections() {
        return mSections;
    }

    public void setSections(List<ColumnItem> sections) {
        this.mSections = sections;
    }

    /**
     * Unlike the selected-fields method, this includes unselected items, does not sort, and adds
     * each list without a null check, so all four lists must be set.
     */
    public List<ColumnItem> getAllFields() {
        // A new list, so the caller may change it without touching the template's own lists; the
        // items themselves are shared.
        List<ColumnItem> fields = new ArrayList<>(mMainFields);
        fields.addAll(mOtherFields);
        fields.addAll(mTestInfoFields);
        fields.addAll(mSections);
        return fields;
    }

    public int getMaxIndex() {
        // Starts at -1, so a template with no fields reports -1; for indices 0, 4 and 2 the loop
        // ends at 4.
        int maxIndex = -1;
        // Scans main, other, test-info and section items, selected or not; header and beam fields
        // are not counted.
        for (ColumnItem item : getAllFields()) {
            maxIndex = Math.max(maxIndex, item.getIndex());
        }
        return maxIndex;
    }

    public void setDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Template)) return false;

        Template template = (Template) o;

        // Only the name counts, so two templates with the same name but different settings are
        // equal, and hashCode below matches that.
        return mName.equals(template.mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    /**
     * Appends to allFields in place, keeping the source order; a null source list is treated as
     * empty.
     */
    private void addAllSelectedFromList(@Nonnull List<ColumnItem> allFields, List<ColumnItem> fields) {
        if (fields == null) {
            return;
        }

        for (ColumnItem field : fields) {
            // Unselected items are dropped here, which is what separates the body list from
            // getAllFields.
            if (field.isSelected()) {
                allFields.add(field);
            }
        }
    }

    public String getLogoFileName() {
        return mLogoFileName;
    }

    public void setLogoFileName(String logoFileName) {
        mLogoFileName = logoFileName;
    }

    public String getLogoFilePath() {
        return mLogoFilePath;
    }

    public void setLogoFilePath(String logoFilePath) {
        mLogoFilePath = logoFilePath;
    }

    public String getHeaderName() {
        return mHeaderName;
    }

    public void setHeaderName(String headerName) {
        mHeaderName = headerName;
    }

    public String getHeaderStreetAddress() {
        return mHeaderStreetAddress;
    }

    public void setHeaderStreetAddress(String headerStreetAddress) {
        mHeaderStreetAddress = headerStreetAddress;
    }

    public String getHeaderCity() {
        return mHeaderCity;
    }

    public void setHeaderCity(String headerCity) {
        mHeaderCity = headerCity;
    }

    public String getHeaderState() {
        return mHeaderState;
    }

    public void setHeaderState(String headerState) {
        mHeaderState = headerState;
    }

    public String getHeaderZipCode() {
        return mHeaderZipCode;
    }

    public void setHeaderZipCode(String headerZipCode) {
        mHeaderZipCode = headerZipCode;
    }

    public boolean isFooterBetweenPages() {
        return mIsFooterBetweenPages;
    }

    public void setFooterBetweenPages(boolean isFooterBetweenPages) {
        mIsFooterBetweenPages = isFooterBetweenPages;
    }

    public String getFooterName() {
        return mFooterName;
    }

    public void setFooterName(String footerName) {
        mFooterName = footerName;
    }

    public String getFooterStreetAddress() {
        return mFooterStreetAddress;
    }

    public void setFooterStreetAddress(String footerStreetAddress) {
        mFooterStreetAddress = footerStreetAddress;
    }

    public String getFooterCity() {
        return mFooterCity;
    }

    public void setFooterCity(String footerCity) {
        mFooterCity = footerCity;
    }

    public String getFooterState() {
        return mFooterState;
    }

    public void setFooterState(String footerState) {
        mFooterState = footerState;
    }

    public String getFooterZipCode() {
        return mFooterZipCode;
    }

    public void setFooterZipCode(String footerZipCode) {
        mFooterZipCode = footerZipCode;
    }

    public String getFooterGeoLocation() {
        return mFooterGeoLocation;
    }

    public void setFooterGeoLocation(String footerGeoLocation) {
        mFooterGeoLocation = footerGeoLocation;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getReportNum() {
        return mReportNum;
    }

    public void setReportNum(String reportNum) {
        mReportNum = reportNum;
    }

    public String getAnalyzer() {
        return mAnalyzer;
    }

    public void setAnalyzer(String analyzer) {
        mAnalyzer = analyzer;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    /**
     * May be null; no default is applied here, unlike getSpectraExportMethod.
     */
    public List<AttachmentSubtype> getSpectraExportSubtypeList() {
        return mSpectraExportSubtypeList;
    }

    public void setSpectraExportSubtypeList(List<AttachmentSubtype> spectraExportSubtypeList) {
        this.mSpectraExportSubtypeList = spectraExportSubtypeList;
    }

    public boolean isOneCsvPerSpectrum() {
        return mIsOneCsvPerSpectrum;
    }

    public void setIsOneCsvPerSpectrum(boolean isOneCsvPerSpectrum) {
        this.mIsOneCsvPerSpectrum = isOneCsvPerSpectrum;
    }
}
