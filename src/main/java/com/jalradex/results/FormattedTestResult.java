/*
 * Wraps an IAnalysisResult and a picture directory and exposes them through IFormattedTestResult.
 * The constructor reads the result items once and sorts them into per-kind lists. Which list is
 * filled depends on the analysis flags and application type: mineralogical fingerprint matches and
 * scalars, calibration details, or a plated flag. Most getters then delegate to the wrapped result
 * or convert its values: coordinates are parsed from strings, scores formatted, grade matches
 * collected and a photo path built. The list getters return the internal lists themselves, and any
 * list whose branch did not run stays empty.
 */
package com.jalradex.results;

import com.jalradex.ApplicationType;
import com.jalradex.FlagUtil;
import com.jalradex.PassFailResult;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.FingerprintMatchResult;
import com.jalradex.ngdata.FlagManager;
import com.jalradex.ngdata.GradeMatchEntity;
import com.jalradex.ngdata.NGXResultItemType;
import com.jalradex.ngdata.NIRResultItemType;
import com.jalradex.ngdata.RangeSelector;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IBeamMetadata;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IGradeMatch;
import com.jalradex.ngdata.model.IResultItem;
import com.jalradex.ngdata.model.ITestInfoField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class FormattedTestResult implements IFormattedTestResult {

    private final IAnalysisResult mResult;
    private final String mPicturePath;
    private final List<IResultItem> mSWIRMatches;
    private final List<IResultItem> mVNIRMatches;
    private final List<IResultItem> mScalars;

    /**
     * Filled only when the calibration flag is set and the mineralogical flag is not.
     */
    private final List<IResultItem> mECalDetails;
    /**
     * Set only in the mineralogical branch; otherwise it stays null.
     */
    private String mLibraryName;
    /**
     * Stays null unless a precious-metals result carries an IsPlated item, which lets callers tell
     * "not reported" from false.
     */
    private Boolean mIsPlated = null;

    FormattedTestResult(IAnalysisResult testResult, String picturePath) {
        mResult = testResult;
        mPicturePath = picturePath;

        mScalars = new ArrayList<>(0);
        mVNIRMatches = new ArrayList<>(0);
        mSWIRMatches = new ArrayList<>(0);
        mECalDetails = new ArrayList<>(0);

        // Runs after the four lists are allocated, because parsing appends to them.
        parseResultItemData();
    }

    private void parseResultItemData() {
        // NIR Result
        int flags = mResult.getAnalysisFlags();
        // The branches are exclusive and checked in order, so a result flagged both mineralogical
        // and calibration is treated as mineralogical.
        if (FlagUtil.isFlagSet(flags, FlagManager.MINERALOGICAL)) {
            mLibraryName = mResult.getModelName();
            List<FingerprintMatchResult> fingerprintMatches = new ArrayList<>();
            for (IResultItem resultItem : mResult.getResultItems()) {
                // Item types are stored as ints and compared with enum ordinals, so the enum order
                // must match the stored codes.
                if (resultItem.getType() == NIRResultItemType.FingerprintMatchResult.ordinal()) {
                    fingerprintMatches.add(FingerprintMatchResult.fromResultItem(resultItem));
                } else if (resultItem.getType() == NIRResultItemType.ScalarResult.ordinal()) {
                    mScalars.add(resultItem);
                }
            }
            // Orders matches from highest score to lowest; List.sort is stable, so equal scores
            // keep their item order, and this order carries into both range lists.
            fingerprintMatches.sort(Comparator.comparingDouble(FingerprintMatchResult::getMatchScore).reversed());
            populateMineralogicalCollections(fingerprintMatches);
        } else if (FlagUtil.isFlagSet(flags, FlagManager.CALIBRATION)) { // ECal Details
            // Copies every item unfiltered, whatever its type.
            mECalDetails.addAll(mResult.getResultItems());
        } else if (mResult.getType() == ApplicationType.PreciousMetals) { //NGX IsPlated result item
            for (IResultItem item : mResult.getResultItems()) {
                if(item.getType() == NGXResultItemType.IsPlated.ordinal()) {
                    // Takes the first IsPlated item only; an IValue1 of 1 means plated, and any
                    // other value means not plated.
                    mIsPlated = item.getIValue1() == 1;
                    break;
                }
            }
        }
    }

    /**
     * Fills mVNIRMatches and mSWIRMatches from the given matches.
     *
     * @param matches fingerprint matches, each sorted into the list of its wavelength range.
     */
    private void populateMineralogicalCollections(List<FingerprintMatchResult> matches) {

        for (FingerprintMatchResult match : matches) {

            // A match whose range code matches none of the three branches is dropped from both
            // lists.
            if (match.getWlRange() == RangeSelector.SWIR.getCode()) {
                mSWIRMatches.add(match.toResultItem());
            } else if (match.getWlRange() == RangeSelector.VNIR.getCode()) {
                mVNIRMatches.add(match.toResultItem());
            } else if (match.getWlRange() == RangeSelector.getBothCode()) {
                // A match covering both ranges is converted twice, so each list gets its own item.
                mSWIRMatches.add(match.toResultItem());
                mVNIRMatches.add(match.toResultItem());
            }
        }
    }

    @Override
    public ApplicationType getType() {
        return mResult.getType();
    }

    @Override
    public long getTestId() {
        return mResult.getTestId();
    }

    @Override
    public long getTestTimestamp() {
        return mResult.getDate();
    }

    @Override
    public String getSerialNumber() {
        return mResult.getSerialNumber();
    }

    @Override
    public Map<String, String> getTestInfo() {
        // Returns null when the result has no field vector. Null fields are skipped, and a
        // repeated field name keeps its last value.
        Map<String, String> testInfo = null;
        Vector<ITestInfoField> testInfoFields = mResult.getTestInfoFields();
        if (testInfoFields != null) {
            testInfo = new HashMap<>(testInfoFields.capacity());

            for (ITestInfoField field : testInfoFields) {
                if (field != null) {
                    String name = field.getName();
                    String value = field.getTestInfoFieldValue();
                    testInfo.put(name, value);
                }
            }
        }

        return testInfo;
    }

    @Override public Vector<ITestInfoField> getTestInfoFields() {
        return mResult.getTestInfoFields();
    }

    @Override
    public double getLatitude() {
        // A null latitude yields 0.0, which cannot be told apart from a real zero; a non-numeric
        // string makes parseDouble throw NumberFormatException.
        return (mResult.getLatitude() != null) ? Double.parseDouble(mResult.getLatitude()) : 0.0d;
    }

    @Override
    public double getLongitude() {
        return (mResult.getLongitude() != null) ? Double.parseDouble(mResult.getLongitude()) : 0.0d;
    }

    @Override
    public List<IGradeMatch> getGradeMatches() {
        // Returns null rather than an empty list when all three grade slots are empty. Otherwise
        // it keeps slot order and skips empty slots, e.g. first and third set give a list of two.
        List<IGradeMatch> mMatchedGrades = null;
        if ((StringUtils.isEmptyString(mResult.getFirstGradeMatch()) == false)
            || (StringUtils.isEmptyString(mResult.getSecondGradeMatch()) == false)
            || (StringUtils.isEmptyString(mResult.getThirdGradeMatch()) == false)) {
            mMatchedGrades = new ArrayList<>();

            if (StringUtils.isEmptyString(mResult.getFirstGradeMatch()) == false) {
                mMatchedGrades
                        .add(new GradeMatchEntity(mResult.getFirstGradeMatch(), mResult.getFirstGradeMatchScore()));
            }
            if (StringUtils.isEmptyString(mResult.getSecondGradeMatch()) == false) {
                mMatchedGrades
                        .add(new GradeMatchEntity(mResult.getSecondGradeMatch(), mResult.getSecondGradeMatchScore()));
            }
            if (StringUtils.isEmptyString(mResult.getThirdGradeMatch()) == false) {
                mMatchedGrades
                        .add(new GradeMatchEntity(mResult.getThirdGradeMatch(), mResult.getThirdGradeMatchScore()));
            }
        }

        return mMatchedGrades;
    }

    @Override
    public boolean isAverageResult() {
        // True when either the averaged-result or the averaged-spectra flag is set.
        return mResult.isAverageResult() || mResult.isSpectraAvg();
    }

    @Override
    public boolean isCalCheck() {
        return mResult.isCalCheck();
    }

    @Override
    public List<String> getResultPhotoPaths() {
        List<String> photoFiles = null;
        final String pictureName = mResult.getPictureName();

        // Builds a single path by joining directory and picture name with "/"; returns null if
        // either is empty.
        if (!StringUtils.isEmptyString(mPicturePath) && !StringUtils.isEmptyString(pictureName)) {
            photoFiles = new ArrayList<>();
            photoFiles.add(mPicturePath + "/" + pictureName);
        }

        return photoFiles;
    }

    @Override
    public String getBase() {
        return mResult.getBase();
    }

    @Override
    public String getModelName() {
        return mResult.getModelName();
    }

    @Override
    public String getPassFailResult() {
        // A missing pass/fail result is reported as the name of PassFailResult.Inactive.
        return (mResult.getPassFailResult() != null) ? mResult.getPassFailResult().name() : PassFailResult.Inactive.name();
    }

    @Override
    public String getPassFailGrade() {
        return mResult.getPassFailGrade();
    }

    @Override
    public String getPassFailScore() {
        // One decimal with the US locale, so the separator is always '.', e.g. 87.46 becomes
        // "87.5".
        return String.format(Locale.US, "%.1f", mResult.getPassFailGradeMatchScore());
    }

    @Override
    public String getPassFailThreshold() {
        return String.valueOf(mResult.getPassFailThreshold());
    }

    @Override
    public List<IBeamMetadata> getBeamMetadata() {
        return mResult.getBeamsMetadata();
    }

    @Override
    public String getUserName() {
        return mResult.getUserName();
    }

    @Override
    public String getUserEmail() {
        return mResult.getUserEmail();
    }

    @Override
    public int getAnalysisFlags() {
        return mResult.getAnalysisFlags();
    }
    @Override
    public List<IResultItem> getSWIRMatches() {
        return mSWIRMatches;
    }

    @Override
    public List<IResultItem> getVNIRMatches() {
        return mVNIRMatches;
    }

    @Override
    public List<IResultItem> getScalars() {
        return mScalars;
    }

    @Override
    public List<IResultItem> getEcalDetails() {
        return mECalDetails;
    }

    @Override public String getLibraryName() {
        return mLibraryName;
    }

    @Override public Boolean isPlated() {
        return mIsPlated;
    }
}
